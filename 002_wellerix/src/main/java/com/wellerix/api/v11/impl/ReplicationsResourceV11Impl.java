/*
 * Version 11 replication resource for one cluster and service. Reading schedules first validates
 * each optional limit in the request, then hands the limits to the replication manager.
 * Diagnostics collection for a schedule id is passed straight to the manager under the BDR admin
 * role.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.v11.ReplicationsResourceV11;
import com.wellerix.api.v4.impl.ReplicationsResourceV4Impl;

import javax.annotation.security.RolesAllowed;

public class ReplicationsResourceV11Impl extends ReplicationsResourceV4Impl
    implements ReplicationsResourceV11 {

  public ReplicationsResourceV11Impl() {
    this(null, null, null);
  }

  public ReplicationsResourceV11Impl(DAOFactory daoFactory,
                                     String clusterName,
                                     String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiReplicationScheduleList
      readSchedules(ApiReplicationScheduleDataLimits limits) {
    // A null limits object skips validation and is passed on as null. Otherwise each of the three
    // limits goes through ApiUtils.checkLimit before any schedule is loaded.
    if (limits != null) {
      ApiUtils.checkLimit(limits.getMaxCommandsPerSchedule());
      ApiUtils.checkLimit(limits.getMaxTablesPerResult());
      ApiUtils.checkLimit(limits.getMaxErrorsPerResult());
    }
    // Schedules are read with the full view in this method; only the limits vary between calls.
    return daoFactory.newReplicationManager().getAllSchedules(
        clusterName, serviceName, DataView.FULL, limits);
  }

  @RolesAllowed("AUTH_BDR_ADMIN")
  @Override
  public ApiCommand
      collectDiagnosticData(long scheduleId, ApiReplicationDiagnosticsCollectionArgs args,
                            DataView view) {
    return daoFactory.newReplicationManager().collectDiagnosticsData(
        clusterName, serviceName, scheduleId, args, view);
  }
}
