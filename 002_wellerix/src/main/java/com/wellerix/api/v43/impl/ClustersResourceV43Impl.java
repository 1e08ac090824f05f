/*
 * Implements the version 43 clusters interface by inheriting all behavior from the version 42
 * implementation.
 */
package com.wellerix.api.v43.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v42.impl.ClustersResourceV42Impl;
import com.wellerix.api.v43.ClustersResourceV43;

/**
 * Version 43 clusters resource; serves what version 42 does.
 */
public class ClustersResourceV43Impl extends ClustersResourceV42Impl
    implements ClustersResourceV43 {

  /**
   * Protected no-argument constructor that passes a null DAOFactory to the parent.
   */
  protected ClustersResourceV43Impl() {
    this(null);
  }

  public ClustersResourceV43Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }
}
