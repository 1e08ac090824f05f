/*
 * Runs a one-off process on a running HBase master role that turns the balancer on or off.
 * makeProcess checks that the single argument is "true" or "false" and prepares the master's
 * configuration through the role handler. That one prepared data map feeds both the generated
 * config bytes and the environment, and the process launches hbase/hbase.sh with toggle_balancer
 * and the argument. The process succeeds only on exit code 0, and its timeout starts from 60
 * seconds adjusted by getHBAdjustedTimeout.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CmdArgs;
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
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HbaseToggleBalancerCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  private static final String PROCESS_NAME = "hbase-MASTER-togglebalancer";
  public static final String NAME = "ToggleBalancer";
  /**
   * Master role handler whose configuration, environment, user and group are reused for the
   * one-off process.
   */
  private MasterRoleHandler roleHandler;

  public HbaseToggleBalancerCommand(MasterRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Any exit code other than 0 counts as failure.
    return Collections.singleton(0);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // The command requires the master role to be RUNNING.
    return RoleState.RUNNING;
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return "Failed to toggle balancer";
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return "Successfully toggled balancer";
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // Exactly one argument is accepted, and zero or several throw before anything is prepared.
    if (arguments.size() != 1) {
      throw new IllegalArgumentException("Command takes one argument.");
    }
    String arg = arguments.get(0);
    // Any other string, including "TRUE" or "on", fails with IllegalArgumentException.
    Preconditions.checkArgument(arg.equals("true") || arg.equals("false"));
    // The prepared data is computed once and passed to both config generation and the environment,
    // so both are built from the same map.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hbase/hbase.sh");
    // The script arguments are toggle_balancer followed by the validated flag, for example
    // "toggle_balancer", "true".
    List<String> fullArgs = Lists.newArrayList("toggle_balancer", arg);
    process.setArguments(fullArgs);
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);

    return process;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseToggleBalancer.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseToggleBalancer.help");
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_TOGGLE_BALANCER;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // 60 seconds is the base value passed to getHBAdjustedTimeout.
    return getHBAdjustedTimeout(60L);
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hbase.hbaseToggleBalancer.name.unavailable");
  }

}
