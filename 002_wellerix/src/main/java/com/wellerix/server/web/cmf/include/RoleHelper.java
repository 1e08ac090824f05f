/*
 * Turns a role's live status into a short translated suffix naming its active or standby state,
 * for the role types that have one. getActiveState picks a branch from the role type, casts the
 * status to the matching status class and passes its state to an overloaded getStatusString. Every
 * non-empty result comes from bracket, so callers get either an empty string or text that starts
 * with a space and is wrapped in parentheses, ready to append to a role name.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.KafkaBrokerStatus;
import com.wellerix.cmf.protocol.firehose.status.LlamaApplicationMasterStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.ResourceManagerStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.impala.LlamaApplicationMasterHAState;
import com.wellerix.cmon.kaiser.kafka.KafkaBrokerControllerStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.server.web.common.I18n;

/**
 * A helper class for roles.
 */
public class RoleHelper {
  /**
   * Returns a translated string indicating the currently active state of the role (e.g. "active" or "standby"), or the
   * empty string if the role has no such state.
   *
   * @param status role status information
   * @param role instance for which state is requested
   * @return active state of role, or empty string if the role of the instance does not have any states
   */
  public static String getActiveState(RoleStatus status, DbRole role) {
    // Branches test role types in order and the first match wins. The status must be the subclass
    // for that type, or the cast throws ClassCastException.
    if (role.getRoleType().equals(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
      NameNodeStatus nameNodeStatus = (NameNodeStatus) status;
      return getStatusString(nameNodeStatus.getHAState());
    } else if (role.getRoleType().equals(MapReduceServiceHandler.RoleNames.JOBTRACKER.name())) {
      JobTrackerStatus jobTrackerStatus = (JobTrackerStatus) status;
      return getStatusString(jobTrackerStatus.getJTHAServiceState());
    } else if (role.getRoleType().equals(HbaseServiceHandler.RoleNames.MASTER.name())) {
      MasterStatus masterStatus = (MasterStatus) status;
      return getStatusString(masterStatus.getMasterRoleStatus());
    } else if (role.getRoleType().equals(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name())) {
      ResourceManagerStatus resourceManagerStatus = (ResourceManagerStatus) status;
      return getStatusString(resourceManagerStatus.getHAState());
    }  else if (role.getRoleType().equals(ImpalaServiceHandler.RoleNames.LLAMA.name())) {
      LlamaApplicationMasterStatus llamaStatus = (LlamaApplicationMasterStatus) status;
      return getStatusString(llamaStatus.getLlamaApplicationMasterHAState());
    } else if (role.getService().getServiceType().equals("KAFKA") &&
             role.getRoleType().equals("KAFKA_BROKER")) {
      return getStatusString(((KafkaBrokerStatus)status).getControllerStatus(), role);
    } else {
      // Any other role type returns an empty string without reading the status.
      return "";
    }
  }

  private static String getStatusString(NameNodeHAState haState) {
    // A null or UNKNOWN state gives an empty string, and any other state gives its resource id
    // translated and bracketed; the overloads below follow the same rule.
    return haState == null || haState == NameNodeHAState.UNKNOWN ? "" : getBracketedLocalizedString(haState.resourceId);
  }

  private static String getStatusString(JTHAServiceState haState) {
    return haState == null || haState == JTHAServiceState.UNKNOWN ? "" :
        getBracketedLocalizedString(haState.resourceId);
  }

  private static String getStatusString(MasterRoleStatus mode) {
    return mode == null || mode == MasterRoleStatus.UNKNOWN ? "" :
        getBracketedLocalizedString(mode.resourceId);
  }

  private static String getStatusString(ResourceManagerHAState mode) {
    return mode == null || mode == ResourceManagerHAState.UNKNOWN ? "" :
        getBracketedLocalizedString(mode.resourceId);
  }

  private static String getStatusString(LlamaApplicationMasterHAState haState) {
    return haState == null || haState == LlamaApplicationMasterHAState.UNKNOWN ? "" :
        getBracketedLocalizedString(haState.resourceId);
  }

  private static String getStatusString(KafkaBrokerControllerStatus status, DbRole role) {
    String brokerId = getBrokerId(role);
    // Only ACTIVE adds a controller label, and any other status, including null, adds nothing. For
    // example, an ACTIVE broker with id 5 gives " (id: 5)" followed by the bracketed translation
    // of ACTIVE.
    String controllerStatus =
      status == KafkaBrokerControllerStatus.ACTIVE ? getBracketedLocalizedString(status.resourceId) : "";
    return brokerId + controllerStatus;
  }

  private static String getBrokerId(DbRole role) {
    String brokerId =
      role.getConfig(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_ID.getTemplateName(), "");
    // getConfig falls back to an empty string, which drops the id part.
    return !brokerId.isEmpty() ? bracket("id: " + brokerId) : "";
  }

  private static String getBracketedLocalizedString(String resourceId) {
    return bracket(I18n.t(resourceId));
  }

  private static String bracket(String str) {
    // Null or empty input yields an empty string so no empty parentheses appear, while "standby"
    // becomes " (standby)" with a leading space.
    return str == null || str.isEmpty() ? "" : " (" + str + ")";
  }
}
