/*
 * Returns a usage report for one cluster, service and nameservice over a start and end date,
 * aggregated at the given time granularity.
 */
package com.wellerix.api.dao;

import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.model.ApiHdfsUsageReport;

import java.util.Date;

public interface HeadlampDao {
  ApiHdfsUsageReport getHdfsUsageReport(String cluster, String service, String nameservice,
      Date startDate, Date endDate, ApiTimeAggregation timeAggregation);
}
