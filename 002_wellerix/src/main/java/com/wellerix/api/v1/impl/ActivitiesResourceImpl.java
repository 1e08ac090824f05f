/*
 * Serves activity reads for one service by filling in paging defaults and delegating each call to
 * an activity monitor DAO that is created fresh per call. List results are wrapped in
 * ApiActivityList. A metric read first parses its time window and looks up the service, and only
 * then asks the metrics provider.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiActivityList;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.v1.ActivitiesResource;

import java.util.Date;
import java.util.List;

public class ActivitiesResourceImpl implements ActivitiesResource {
  /**
   * Defaults stand in for null paging arguments, so a request that gives neither reaches the DAO
   * with maxResults 100 and offset 0.
   */
  private static final int DEFAULT_MAX_RESULTS = 100;
  private static final int DEFAULT_OFFSET = 0;

  private final DAOFactory daoFactory;
  private final String clusterName;
  private final String serviceName;

  public ActivitiesResourceImpl(DAOFactory daoFactory,
      String clusterName, String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  @Override
  public ApiActivityList readActivities(String clusterName,
      String serviceName, Integer maxResults, Integer resultOffset,
      String query, DataView dataView) {
    // Null paging values are replaced before the DAO call, so the DAO always receives non-null
    // maxResults and resultOffset.
    if (maxResults == null) {
      maxResults = DEFAULT_MAX_RESULTS;
    }
    if (resultOffset == null) {
      resultOffset = DEFAULT_OFFSET;
    }

    return new ApiActivityList((daoFactory.newActivityMonitorDao().queryActivities(
        clusterName, serviceName, maxResults, resultOffset, query, dataView)));
  }

  @Override
  public ApiActivity readActivity(String clusterName,
      String serviceName, String activityId, DataView dataView) {
    return daoFactory.newActivityMonitorDao().getActivity(
        clusterName, serviceName, activityId, dataView);
  }

  @Override
  public ApiActivityList readChildActivities(String clusterName,
      String serviceName, String activityId, Integer maxResults,
      Integer resultOffset, DataView dataView) {
    // Child listing uses the same paging defaults as readActivities.
    if (maxResults == null) {
      maxResults = DEFAULT_MAX_RESULTS;
    }
    if (resultOffset == null) {
      resultOffset = DEFAULT_OFFSET;
    }
    return new ApiActivityList(daoFactory.newActivityMonitorDao().getChildren(clusterName, serviceName,
        activityId, maxResults, resultOffset, dataView));
  }

  @Override
  public ApiActivityList readSimilarActivities(String clusterName,
      String serviceName, String activityId, DataView dataView) {
    return new ApiActivityList(daoFactory.newActivityMonitorDao()
        .getSimilarActivities(clusterName, serviceName, activityId, dataView));
  }

  @Override
  public ApiMetricList getMetrics(String clusterName, String serviceName,
      String activityId, String from, String to, List<String> metrics, DataView dataView) {
    // The end date is parsed first because the start of the window is checked against it.
    Date toDate = ApiUtils.newDateFromString(to);
    // Window validation is shared with the host metrics path through ServicesResourceImpl.
    Date fromDate = ServicesResourceImpl.validateMetricWindow(from, toDate);
    // The returned service is discarded, so this lookup only makes an unknown service fail before
    // any metrics are fetched.
    daoFactory.newServiceManager().getService(clusterName, serviceName, dataView);  // validate the service
    return daoFactory.newMetricsProvider().getActivityMetrics(clusterName, serviceName, activityId,
        fromDate, toDate, metrics, dataView);
  }

}
