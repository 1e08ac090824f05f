/*
 * Exposes the nameservices of one service in one cluster. Listing and reading go to a new service
 * manager on each call, and metrics go to the metrics provider. All of these are scoped by the
 * cluster and service names fixed at construction.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.model.ApiNameserviceList;
import com.wellerix.api.v1.NameservicesResource;

import java.util.Date;
import java.util.List;

/**
 * Implementation of the Nameservices resource.
 */
public class NameservicesResourceImpl implements NameservicesResource {

  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String serviceName;

  public NameservicesResourceImpl(DAOFactory daoFactory, String clusterName,
      String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  @Override
  public ApiNameserviceList listNameservices(DataView view) {
    return daoFactory.newServiceManager().getNameservices(clusterName, serviceName, view);
  }

  @Override
  public ApiNameservice readNameservice(String ns) {
    return daoFactory.newServiceManager()
        .getNameservice(clusterName, serviceName, ns, DataView.FULL);
  }

  @Override
  public ApiMetricList getMetrics(String ns, String from, String to,
      List<String> metrics, DataView view) {
    // The end of the window is parsed first because the start is checked against it; the shared
    // check in ServicesResourceImpl returns the start date to use.
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = ServicesResourceImpl.validateMetricWindow(from, toDate);
    return daoFactory.newMetricsProvider().getNameserviceMetrics(
        clusterName, serviceName, ns, fromDate, toDate, metrics, view);
  }


}
