/*
 * Runs a one-off process that initializes the failover controller's ZNode for one stopped Failover
 * Controller role. checkAvailabilityImpl gates the command, and its first failing check decides
 * the message shown. makeProcess builds the process from one configuration snapshot, taken from
 * the role handler that registered this command. The only user argument accepted is "force", which
 * becomes the process flag "-force". Only exit status 0 is listed as expected, and success and
 * failure text both name the role.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Initializes the failover controller's ZNode by running the initialize-znode
 * process for a stopped Failover Controller role.
 */
public class FailoverControllerInitializeZNodeCommand
        extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "FailoverControllerInitializeZNodeCommand";

  /**
   * Used both as the name given by getProcessName and as the DbProcess name in makeProcess, which
   * keeps the two in step.
   */
  private static final String PROCESS_NAME = "failover-controller-initialize-znode";

  /**
   * The handler that registered this command; it supplies the nameservice lookup, the service
   * handler and every piece of the process configuration.
   */
  private final FailoverControllerRoleHandler roleHandler;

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
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_INITIALIZE_ZNODE;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.initializeZNode.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.initializeZNode.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_INITIALIZE_FAILOVER_CONTROLLER;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit status 0 is listed as expected, so any non-zero status from the process does not
    // count as success.
    return Lists.newArrayList(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.hdfs.initializeZNode.success",
        command.getRole().getDisplayName());
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    // Appends the tail of the process's stderr, so the operator sees the last error output next to
    // the role name.
    return I18n.t("message.command.service.hdfs.initializeZNode.failure",
        command.getRole().getDisplayName(), ps.getStderrTail().toString());
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.initializeZNode.unavailable");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // Also read by checkAvailabilityImpl, so the gate and the command agree on the stopped state.
    return RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    Preconditions.checkNotNull(role);
    // Arguments must be empty or exactly ["force"]: getOnlyElement throws for two or more
    // elements, and ["other"] fails checkArgument.
    Preconditions.checkArgument(
        arguments.isEmpty() || "force".equals(Iterables.getOnlyElement(arguments)));

    // Prepared once and passed to every later handler call, so user, group, files, environment and
    // resources all come from the same configuration.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");

    List<String> processArgs = Lists.newArrayList();
    processArgs.add("initialize-znode");
    // Because of the precondition, a non-empty list here can only be ["force"]; that yields the
    // arguments [initialize-znode, -force].
    if (!arguments.isEmpty()) {
      processArgs.add("-force");
    }
    process.setArguments(processArgs);
    process.setConfigurationData(roleHandler.generateConfiguration(role, confData));

    Map<String, String> env = roleHandler.getEnvironment(role, confData);
    process.setEnvironment(env);
    process.setResources(roleHandler.makeResources(role, confData));
    return process;
  }

  /**
   * Checks if things are set up to allow initialization of ZNode
   *
   * - The target is a stopped FC role.
   * - Auto failover is enabled in the nameservice configuration.
   * - The Zookeeper service dependency is set.
   */
  @Override
  public MessageWithArgs checkAvailabilityImpl(DbRole target) {
    // Checks run in order: role type, then configured state, nameservice, auto failover and
    // ZooKeeper dependency.
    if (!HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name()
          .equals(target.getRoleType())) {
      return getUnavailableMessage();
    } else if (target.getConfiguredStatusEnum() != getRequiredRoleState()) {
      // A stopped-state mismatch gets a message that names the required state, unlike the generic
      // unavailable message.
      return getUnavailableMessageForRoleState(getRequiredRoleState(), target);
    }

    String nameservice = roleHandler.getNameservice(target);
    // Null when the role's host runs no NameNode of this service; see getNameservice.
    if (nameservice == null) {
      return getUnavailableMessage();
    }

    HdfsConnector hdfs = roleHandler.getServiceHandler().createConnector(HdfsConnector.TYPE,
        target.getService());
    // Auto failover is checked per nameservice, through a connector created for the role's
    // service.
    if (!hdfs.isAutoFailoverEnabled(nameservice)) {
      return getUnavailableMessage();
    }

    // The ZooKeeper dependency is a service-level config keyed by the parameter's template name;
    // an absent key means no dependency is set.
    String zkName =
        target.getService()
              .getServiceConfigsMap()
              .get(HdfsParams.ZOOKEEPER.getTemplateName());
    if (zkName == null) {
      return getUnavailableMessage();
    }

    // Null signals that the command is available for this role.
    return null;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A base of 120 seconds, passed through getHBAdjustedTimeout rather than used directly.
    return getHBAdjustedTimeout(120);
  }
}
