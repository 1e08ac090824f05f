/*
 * Declares utilization report queries for a named cluster and service over a from/to range given
 * as strings, filtered by a list of user names and paged by offset and length. One call returns a
 * combined ApiClusterUtilization whose YARN and Impala parts are chosen by two booleans, while the
 * other two return ApiYarnUtilization or ApiImpalaUtilization alone.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiYarnUtilization;

import java.util.List;

public interface UtilizationReportsDao {
  ApiClusterUtilization getUtilizationReports(String clusterName,
                                              String service,
                                              String from,
                                              String to,
                                              List<String> user,
                                              int offset,
                                              int length,
                                              boolean includeYARN,
                                              boolean includeImpala);

  /**
   * Unlike the combined call, the YARN-only report takes an includeSummary flag, placed before
   * offset and length.
   */
  ApiYarnUtilization getYarnUtilizationReports(String clusterName,
                                               String service,
                                               String from,
                                               String to,
                                               List<String> user,
                                               boolean includeSummary,
                                               int offset,
                                               int length);

  /**
   * Only the Impala report takes a filter string, which sits between the time range and the user
   * list.
   */
  ApiImpalaUtilization getImpalaUtilizationReports(String clusterName,
                                                   String service,
                                                   String from,
                                                   String to,
                                                   String filter,
                                                   List<String> user,
                                                   int offset,
                                                   int length);
}
