package com.wellerix.api.v11.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.v1.impl.NameservicesResourceImpl;
import com.wellerix.api.v11.NameservicesResourceV11;

/**
 * V11 Implementation of the
 * /v11/clusters/clustername/services/servicename/nameservices/ interface
 *
 */
public class NameservicesResourceV11Impl extends NameservicesResourceImpl
implements NameservicesResourceV11 {

  /**
   * The no-arg constructor leaves the DAO factory, cluster and service null.
   */
  @SuppressWarnings("unused")
  protected NameservicesResourceV11Impl() {
    this(null, null, null);
  }

 /**
  * Constructs a new {@link NameservicesResourceV11Impl}.
  *
  * @param daoFactory the DAOFactory
  * @param serviceName the name of the service containing the nameservice
  * @param clusterName the name of the cluster containing the service instance
  */
  public NameservicesResourceV11Impl(DAOFactory daoFactory, String clusterName,
          String serviceName) {
      // Arguments are passed on as cluster name then service name, matching the parameter order
      // rather than the javadoc order.
      super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiNameservice readNameservice(String nameservice, DataView dataView) {
    // The lookup is scoped to this resource's cluster and service, with the caller's chosen data
    // view.
    return daoFactory.newServiceManager().getNameservice(clusterName, serviceName, nameservice, dataView);
  }
}
