/*
 * Builds an internal command that watches a set of NodeManager roles while they are
 * decommissioned, with one step per role in a scatter. Its arguments are role ids as strings;
 * constructWork loads those roles, orders them by host name and wraps each one in a pass-through
 * step whose output names the role's process. The command timeout and the step timeouts both come
 * from the ResourceManager refresh timeout, so monitoring lasts at least as long as that refresh.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

// CHECKSTYLE_OFF: LineLength
/**
 *
 * Monitors the decommissioning of NodeManagers.
 *
 */
public class ResourceManagerMonitorDecommissionCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {

  public final static String COMMAND_NAME = "YarnMonitorDecommission";

  /**
   * Handler of the ResourceManager role; used here only to read the refresh timeout.
   */
  private ResourceManagerRoleHandler rmRoleHandler;

  public final static Logger Log = Logger.getLogger(ResourceManagerMonitorDecommissionCommand.class);

  @VisibleForTesting
  enum I18nKeys implements I18nKey {

    HELP("message.command.service.yarn.resourceManagerMonitorDecommission.help",
         0),
    DESCRIPTION("message.command.service.yarn.resourceManagerMonitorDecommission.description",
                0),
    NAME("message.command.service.yarn.resourceManagerMonitorDecommission.name",
         0),
    SUCCESS(
        "message.command.service.yarn.resourceManagerMonitorDecommission.success",
        0),
    FAILURE(
        "message.command.service.yarn.resourceManagerMonitorDecommission.failure",
        0),
    NO_SLAVES_TO_MONITOR("message.command.service.yarn.resourceManagerMonitorDecommission.no_slaves_to_monitor", 0),
    /**
     * Takes one argument, the display name of the monitored role.
     */
    MONITOR_NODE_MANAGER("message.command.service.yarn.resourceManagerMonitorDecommission.monitor_node_manager", 1);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public ResourceManagerMonitorDecommissionCommand(ResourceManagerRoleHandler rmRoleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.rmRoleHandler = rmRoleHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_MONITOR_DECOMMISSION;
  }

  /**
   * E.g. a 300-second refresh timeout gives 360 seconds for the whole command.
   */
  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    /*
     * Ensure we're at least beyond the refresh timeout. We add a small buffer
     * to the timeout so we don't terminate the command too early.
     */
    return ResourceManagerRefreshCommand.getTimeoutInSeconds(rmRoleHandler,
        command.getRole()) + 60;
  }

  @Override
  public CmdWork constructWork(DbRole masterRole, CmdArgs args)
      throws CmdNoopException {

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    List<DbRole> slaveRoles = Lists.newArrayList();

    // Get the slaves we're supposed to be monitoring.
    for (String id : args.getArgs()) {
      // Each argument must be a decimal role id, or Long.parseLong throws NumberFormatException;
      // ids with no matching role are skipped rather than failing the command.
      Long targetId = Long.parseLong(id);
      DbRole target = em.findRole(targetId);
      if (target == null) {
        continue;
      }
      slaveRoles.add(target);
    }

    // Sort the slaves by hostname.
    slaveRoles = Util.sortRolesByHostNames(slaveRoles);

    // Checked after filtering, so an empty argument list and a list of only unknown ids both end
    // here.
    if (slaveRoles.isEmpty()) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.NO_SLAVES_TO_MONITOR));
    }

    // Unlike the command timeout, each step gets the bare refresh timeout, converted to
    // milliseconds below, e.g. 300 s becomes 300000 ms.
    long timeout = ResourceManagerRefreshCommand
        .getTimeoutInSeconds(rmRoleHandler, masterRole);
    Log.debug("Timeout: " + String.valueOf(timeout));
    List<CmdStep> cmdSteps = Lists.newArrayList();
    for (DbRole slave : slaveRoles) {
      RoleHandler slaveRh = sdp.getServiceHandlerRegistry()
          .getRoleHandler(slave);
      // Assumes every monitored role's handler is an AbstractDaemonRoleHandler; any other handler
      // makes this cast throw ClassCastException.
      String targetProcessName = ((AbstractDaemonRoleHandler) slaveRh)
          .makeProcessName(slave);
      Log.debug("TargetProcessName: " + targetProcessName);
      // The step passes through a bring-down output naming the service, role id, role name and
      // process, and uses the same message for its work and for the step description.
      cmdSteps.add(CmdStep.of(PassThruCmdWork
          .of(new GenericBringDownRoleCommand.RoleBringDownWorkOutput(slave.getService().getName(), slave
              .getId(), slave.getName(), targetProcessName, false),
              MessageWithArgs.of(I18nKeys.MONITOR_NODE_MANAGER,
                  slave.getDisplayName())), MessageWithArgs.of(
          I18nKeys.MONITOR_NODE_MANAGER, slave.getDisplayName()), true,
          TimeUnit.SECONDS.toMillis(timeout)));
    }

    // On failure, don't immediately stop the monitoring. Allow any sub-command
    // that hasn't failed to complete monitoring before failing the parent.
    return ScatterCmdWork.of(cmdSteps, true, true);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.resourceManagerMonitorDecommission";
  }

  /**
   * Marked internal, and offered for every target role without any check.
   */
  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbRole target) {
    return true;
  }
}
