/*
 * Reads activity records for one service of a cluster: paged and filtered queries, an activity's
 * children, similar activities, a single activity by id, and a usage report bucketed over a date
 * range at a chosen time aggregation. Each read except the report takes a DataView.
 */
package com.wellerix.api.dao;

import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiMrUsageReport;

import java.util.Date;
import java.util.List;

public interface ActivityMonitorDao {

    List<ApiActivity> queryActivities(String clusterName, String serviceName,
            int startIndex, int numResults, String filterString,
            DataView view);

    List<ApiActivity> getChildren(String clusterName, String serviceName,
            String activityId, int offset, int limit, DataView view);

    List<ApiActivity> getSimilarActivities(String clusterName,
            String serviceName, String activityId, DataView view);

    ApiActivity getActivity(String clusterName,
            String serviceName, String activityId, DataView view);

    ApiMrUsageReport getMrUsageReport(String clusterName, String serviceName,
            Date bucketStart, Date bucketEnd, ApiTimeAggregation aggregation);
}
