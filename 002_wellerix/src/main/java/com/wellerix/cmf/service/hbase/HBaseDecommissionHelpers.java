/*
 * Two checks for decommissioning HBase region servers. hbaseDecommissionAvailable reports whether
 * every given role is RUNNING or STOPPED. preProcessRegionServersBeforeDecom decommissions the
 * stopped ones at once and returns the running ones, and requires the same states the first method
 * checks, throwing IllegalArgumentException otherwise.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public class HBaseDecommissionHelpers {

  /**
   * Can decommission only if every region server is running or stopped.
   */
  static boolean hbaseDecommissionAvailable(
      ServiceDataProvider sdp,
      DbService service,
      Set<DbRole> roles) {
    Preconditions.checkArgument("HBASE".equals(service.getServiceType()));

    // An empty set yields true; a role that is not a region server throws
    // IllegalArgumentException, unless an earlier role already made the method return false.
    for (DbRole role : roles) {
      Preconditions.checkArgument(
          HbaseServiceHandler.RoleNames.REGIONSERVER.name().equals(role.getRoleType()));

      RoleState rs = role.getConfiguredStatusEnum();

      if (rs != RoleState.RUNNING
          && rs != RoleState.STOPPED) {
        return false;
      }
    }
    return true;
  }


  /**
   * Decommissions stopped region servers right away and returns the running ones.
   */
  static Set<DbRole> preProcessRegionServersBeforeDecom(
      CmfEntityManager cmfEM,
      OperationsManager om,
      Set<DbRole> roles) {

    Set<DbRole> runningRoles = Sets.newHashSet();
    for (DbRole r : roles) {
      Preconditions.checkArgument(
          HbaseServiceHandler.RoleNames.REGIONSERVER.name().equals(r.getRoleType()));

      RoleState rs = r.getConfiguredStatusEnum();
      Preconditions.checkArgument(
          rs == RoleState.STOPPED || rs == RoleState.RUNNING);
      // A stopped server goes through start and finish of decommissioning back to back, while
      // running servers are only collected for the caller.
      if (rs == RoleState.STOPPED) {
        om.startDecommissioning(cmfEM, r);
        om.finishDecommissioning(cmfEM, r);
      } else {
        runningRoles.add(r);
      }
    }
    return runningRoles;
  }
}
