package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;

/**
 * Monitor offline commands on HDFS NameNodes.
 */
public class NameNodeMonitorOfflineCommand
    extends AbstractRoleCmdWorkCommand<CmdArgs> {
  /**
   * Takes exactly one argument, the DataNode role ID as a string, and builds the work item for the
   * target NameNode.
   */
  public static final String COMMAND_NAME = "NameNodeMonitorOffline";

  public NameNodeMonitorOfflineCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_MONITOR_OFFLINE;
  }

  /**
   * Generates a NameNodeMonitorOfflineCmdWork work item to monitor DataNode offlining operations. The
   * passed in arguments should contain only the DataNode ID for which to monitor the offlining
   * operation. The method fails if the arguments do not select a specific DataNode.
   */
  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {
    // Zero or several arguments fail here; a non-numeric argument makes Long.valueOf throw
    // NumberFormatException.
    Preconditions.checkArgument(args.getArgs().size() == 1);
    Long slaveId = Long.valueOf(args.getArgs().get(0));
    return NameNodeMonitorOfflineCmdWork.of(target.getId(), slaveId);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.nameNodeMonitorOffline";
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Available only while the NameNode's configured status is RUNNING.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_MONITOR_OFFLINE;
  }
}
