/*
 * Describes the refresh step for one JobTracker role, which the refresh base class runs as the
 * mapreduce/mapreduce.sh program under the process name PROC_NAME. Instances come only from the
 * static of factory, which validates the role and keeps just its id. getArguments asks the service
 * handler whether JobTracker HA is on for the role's service and passes that flag plus a per-role
 * name to the script. No special files are attached.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWork;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Command that execute the mapreduce job tracker refresh command.
 */
public class JobTrackerRefreshCmdWork extends
  AbstractRefreshCmdWork<JobTrackerRoleHandler> {

  @VisibleForTesting
  public static final String PROC_NAME = "mapred-JOBTRACKER-refresh";

  private JobTrackerRefreshCmdWork(
          @JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  protected String getProgram() {
    return "mapreduce/mapreduce.sh";
  }

  @Override
  protected List<String> getArguments(JobTrackerRoleHandler rh,
      DbRole role) {
    boolean isHa = rh.getServiceHandler().isJobTrackerHA(role.getService());
    // Example: role id 7 with HA off gives the arguments RefreshQueuesAndNodes, false,
    // jobtracker7.
    return ImmutableList.of("RefreshQueuesAndNodes", Boolean.valueOf(isHa).toString(),
        String.format("jobtracker%d", role.getId()));
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(
      ScmParamTrackerStore scmParamTrackerStore,
      DbRole role,
      JobTrackerRoleHandler rh,
      Map<String, Object> confData) {
    return ImmutableList.of();
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.mapreduce.jobTrackerRefresh.help");
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  /**
   * Create and validate this object.
   */
  public static JobTrackerRefreshCmdWork of(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    // Throws IllegalArgumentException for any role whose type string is not exactly the JOBTRACKER
    // enum name; the two checks above throw NullPointerException for a null role or a null id.
    Preconditions.checkArgument(MapReduceServiceHandler.RoleNames.JOBTRACKER.name().equals(
            role.getRoleType()));
    return new JobTrackerRefreshCmdWork(role.getId());
  }
}
