/*
 * Serves the version 6 Impala queries interface with the inherited version 4 implementation
 * unchanged, passing the DAO factory to its constructor.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v4.impl.ImpalaQueriesResourceImpl;
import com.wellerix.api.v6.ImpalaQueriesResourceV6;

public class ImpalaQueriesResourceV6Impl extends ImpalaQueriesResourceImpl
    implements ImpalaQueriesResourceV6 {

  public ImpalaQueriesResourceV6Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }
}
