/*
 * Builds a one-off process that runs hdfs/hdfs.sh with "failover" and four arguments against a
 * running NameNode role. makeProcess accepts either the full four arguments or just a forceActive
 * flag. From the flag alone it derives the nameservice, the HA partner's id as the "from" node and
 * this role's id as the "to" node. Exit codes 0 and 2 both count as success, and getSuccessMessage
 * tells them apart. The static generateArgs helpers produce the two argument shapes that
 * makeProcess accepts.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command to perform a manual failover of HA NameNodes.
 */
public class NameNodesFailoverCommand extends
    AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * Supplies the HA partner, nameservice, NameNode ids, configuration, environment, user and group
   * that makeProcess needs.
   */
  private final NameNodeRoleHandler roleHandler;

  public static final String COMMAND_NAME = "NameNodesFailover";
  private static final String PROCESS_NAME = "namenodes-failover";

  public NameNodesFailoverCommand(NameNodeRoleHandler roleHandler,
    ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public String getHelp() {
    return "Manual Failover of Highly Available NameNodes";
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_NN_FAILOVER;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return "Manual NameNode Failover";
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING; // NNs can be STANDBY or ACTIVE
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.nameNodeFailover.unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return "Unable to failover at " + command.getRole().getName();
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    return Lists.newArrayList(0 /* success */, 2 /* no-op */);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    if (ps.getExitCode() == 0) { // success is 0, 2 is no-op
      return "Successfully failed over.";
    } else {
      return "Failover unnecessary as state is already as desired";
    }
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // If we get 1 argument, then it's just the "forceActive" flag.  Otherwise we
    // should get 4 arguments: the nameservice name, the nn ids of the from vs
    // to nodes, and the "forceActive" flag.
    if ((arguments.size() != 4) && (arguments.size() != 1)) {
      // Any other size, such as 0 or 2, is rejected here before any role lookup happens.
      throw new IllegalArgumentException("Command takes 1 or 4 arguments.");
    }

    // If only 1 argument, then we need to get the other 3.
    List<String> args = arguments;
    if (arguments.size() == 1) {
      String forceActive = arguments.get(0);
      // The comparison is case-sensitive against the strings "true" and "false", so "TRUE" or
      // "yes" are rejected.
      if ((forceActive == null) ||
          (!Boolean.FALSE.toString().equals(forceActive) &&
           !Boolean.TRUE.toString().equals(forceActive))) {
        throw new IllegalArgumentException("Invalid value for forceActive: " +
            ((forceActive == null) ? "null" : forceActive));
      }

      // The partner becomes the "from" node and the role this command runs on becomes the "to"
      // node, so the argument order fixes the failover direction.
      DbRole fromNN = roleHandler.getHAPartner(role);
      if (fromNN == null) {
        throw new IllegalArgumentException("No HA partner found for " +
            role.getDisplayName());
      }
      // For example, a role nn2 whose partner is nn1 in nameservice ns1, with flag "true", yields
      // [ns1, nn1's id, nn2's id, "true"].
      args = ImmutableList.of(roleHandler.getNameservice(role),
          roleHandler.getNameNodeId(fromNN), roleHandler.getNameNodeId(role),
          forceActive);
    }

    // The same confData map feeds the configuration bytes, the environment, the user and the
    // group, so all four come from one prepared configuration.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);

    Map<String, String> env = roleHandler.getEnvironment(role, confData);

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    // The final argument list is "failover" followed by the four arguments, e.g. ["failover", ns1,
    // nn1, nn2, "true"].
    List<String> procArgs = Lists.newArrayList("failover");
    procArgs.addAll(args);
    process.setArguments(procArgs);
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);

    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The 60-second base is passed through getHBAdjustedTimeout rather than used directly.
    return getHBAdjustedTimeout(60L);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Returning an empty set means no configuration scopes are validated before the command runs.
    return Collections.emptySet();
  }

  /**
   * Produces the same order that makeProcess builds, taking the nameservice from toNN.
   */
  static List<String> generateArgs(NameNodeRoleHandler nnRH, DbRole fromNN, DbRole toNN,
      boolean forceActive) {
    return ImmutableList.of(nnRH.getNameservice(toNN), nnRH.getNameNodeId(fromNN),
        nnRH.getNameNodeId(toNN), String.valueOf(forceActive));
  }

  /**
   * The single-flag form, which makeProcess expands itself. String.valueOf yields lowercase "true"
   * or "false", so the result passes the forceActive check.
   */
  static List<String> generateArgs(boolean forceActive) {
    return ImmutableList.of(String.valueOf(forceActive));
  }
}
