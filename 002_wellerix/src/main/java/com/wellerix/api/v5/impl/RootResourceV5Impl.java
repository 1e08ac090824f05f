/*
 * Version 5 root implementation that adds nothing to the version 4 one; its only constructor hands
 * the DAO factory and SSL helper to the parent.
 */
package com.wellerix.api.v5.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v4.impl.RootResourceV4Impl;
import com.wellerix.api.v5.RootResourceV5;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Root resource for API version 5.
 */
public class RootResourceV5Impl extends RootResourceV4Impl implements RootResourceV5 {

  public RootResourceV5Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }
}
