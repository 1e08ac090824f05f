/*
 * Formats the ZooKeeper ZNode for JobTracker automatic failover by running mapreduce.sh with
 * mrzkfc -formatZK -nonInteractive as a one-off process on a failover controller role.
 * checkAvailabilityImpl requires a FAILOVERCONTROLLER role that is configured as stopped, in a
 * service where JobTracker HA is on. makeProcess takes the process user, group, configuration and
 * environment from the role handler, and adds -force when its single argument parses as true. Only
 * exit code 0 counts as success.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Initialize the ZNode used for automatic JT high availability.
 */
public class FailoverControllerInitializeZNodeCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "FailoverControllerInitializeZNodeCommand";

  /**
   * The same name is reported by getProcessName and given to the DbProcess built in makeProcess.
   */
  private static final String PROCESS_NAME = "failover-controller-initialize-znode";

  private final FailoverControllerRoleHandler roleHandler;

  public enum I18nKeys implements I18nKey {
    NAME ("message.command.service.mapreduce.initializeZNode.name", 0),
    HELP ("message.command.service.mapreduce.initializeZNode.help", 0),
    SUCCESS ("message.command.service.mapreduce.initializeZNode.success", 1),
    FAILURE ("message.command.service.mapreduce.initializeZNode.failure", 2);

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

  public FailoverControllerInitializeZNodeCommand(
      FailoverControllerRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_INITIALIZE_ZNODE;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.key);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.key);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Any exit code other than 0, including one from an existing ZNode that was not forced, is
    // treated as failure.
    return Lists.newArrayList(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t(I18nKeys.SUCCESS.key, command.getRole().getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // FAILURE takes two arguments, the role display name and the tail of the process stderr, which
    // matches its argument count.
    return I18n.t(I18nKeys.FAILURE.key, command.getRole().getDisplayName(),
        ps.getStderrTail().toString());
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // The controller must be stopped while its ZNode is formatted; checkAvailabilityImpl reads
    // this state.
    return RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    Preconditions.checkNotNull(role);
    // Exactly one argument is expected, the force flag string sent by InitializeZNode.
    Preconditions.checkArgument(arguments.size() == 1);
    // The configuration map is built once and reused for the user, group, generated configuration
    // and environment, so they all agree.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("mapreduce/mapreduce.sh");

    List<String> processArgs =
        Lists.newArrayList("mrzkfc", "-formatZK", "-nonInteractive");
    // argument passed from the client will be true if forceZNodeInit is true. That argument needs
    // to be passed to the mrzkfc command by adding -force argument.
    if (Boolean.valueOf(arguments.get(0))) {
      processArgs.add("-force");
    }
    process.setArguments(processArgs);
    process.setConfigurationData(roleHandler.generateConfiguration(role, confData));
    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    process.setEnvironment(env);
    return process;
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbRole target) {
    // Checks run in order: role type first, then configured state, then HA on the owning service;
    // the first failure returns its message and null means available.
    if (!MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name().equals(
        target.getRoleType())) {
      return getUnavailableMessage();
    }
    // Compares the configured status, not the running process state, against STOPPED.
    if (target.getConfiguredStatusEnum() != getRequiredRoleState()) {
      return getUnavailableMessageForRoleState(getRequiredRoleState(), target);
    }
    DbService service = target.getService();
    if (!roleHandler.getServiceHandler().isJobTrackerHA(service)) {
      return getUnavailableMessage();
    }
    return null;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // 120 seconds is the base timeout, adjusted by the heartbeat-aware helper.
    return getHBAdjustedTimeout(120);
  }
}
