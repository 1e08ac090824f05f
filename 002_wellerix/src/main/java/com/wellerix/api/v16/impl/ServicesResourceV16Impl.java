/*
 * Adds no behaviour: it inherits every method from the v15 services resource and exposes it under
 * the v16 interface.
 */
package com.wellerix.api.v16.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v15.impl.ServicesResourceV15Impl;
import com.wellerix.api.v16.ServicesResourceV16;

public class ServicesResourceV16Impl extends ServicesResourceV15Impl
    implements ServicesResourceV16 {

  protected ServicesResourceV16Impl() {
    super(null, null);
  }

  public ServicesResourceV16Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

}
