/*
 * Runs an inspector process on a single host and turns the JSON file it writes into the command's
 * result data. makeProcess builds the process: it runs mgmt/mgmt.sh as root with the inspection as
 * an argument, and ships the caller's inspector input zipped as configuration data. Once the
 * process exits, processExited uses the agent's latest heartbeat to fetch output_<hostId>.json
 * from the process's file area. Subclasses supply the process name, expected exit code, texts and
 * unavailable message through the constructor, and the commands run non-exclusively on hosts of
 * GOOD health.
 */
package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.inspector.InspectorInput;
import com.wellerix.cmf.inspector.InspectorSerialization;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffHostCommand;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base class for host inspector commands. These commands are non-exclusive.
 */
abstract class AbstractHostInspectorCommand extends AbstractOneOffHostCommand<CmdArgs> {
  /**
   * Used as the command's process name and as the name of the DbProcess created in makeProcess, so
   * the two always match.
   */
  private final String processName;
  /**
   * Handed to setResultDataFromURL in processExited, which uses it to judge whether the inspector
   * run succeeded.
   */
  private final int expectedExitCode;
  private final String helpString;
  private final String commandName;
  private final String displayName;
  private final MessageWithArgs unavailableMessage;

  public AbstractHostInspectorCommand(HostHandler hostHandler,
                                      ServiceDataProvider sdp,
                                      String processName,
                                      int expectedExitCode,
                                      String helpString,
                                      String commandName,
                                      String displayName,
                                      MessageWithArgs unavailableMessage) {
    super(hostHandler, sdp);
    this.processName = processName;
    this.expectedExitCode = expectedExitCode;
    this.helpString = helpString;
    this.commandName = commandName;
    this.displayName = displayName;
    this.unavailableMessage = unavailableMessage;
  }

  @Override
  protected String getProcessName() {
    return processName;
  }

  @Override
  protected int getExpectedExitCode() {
    return expectedExitCode;
  }

  @Override
  public String getHelp() {
    return helpString;
  }

  @Override
  public String getName() {
    return commandName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public Enums.ScmHealth getRequiredHostHealth() {
    return Enums.ScmHealth.GOOD;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return unavailableMessage;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Starts from 120 seconds and passes the 0.05 factor to getSizeAdjustedTimeout, which computes
   * the final timeout.
   */
  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Base timeout of 2 minutes, adjusted for size.
    return getSizeAdjustedTimeout(120, .05);
  }

  /**
   * The path names the agent-side file area of this process; for example, process 42 named
   * cluster-host-inspector on host 7 gives "process/42-cluster-host-inspector/files/inspector" and
   * the file output_7.json.
   */
  @Override
  protected void processExited(DbCommand command,
      DbProcess process,
      ProcessStatus ps) {
    DbHost host = command.getHost();
    String pathComponent = "process/" + process.getId() + "-"
        + process.getName() + "/files/inspector";

    DbHostHeartbeat hb =
        CommandHelpers.getAgentHostHeartBeat(command);
    // Without a heartbeat or its host status there is nothing to build the fetch on, so the
    // command finishes as failed instead of attempting the download.
    if (hb == null) {
      failCommand(command);
      return;
    }

    HostStatus status = hb.getHostStatus();
    if (status == null) {
      failCommand(command);
      return;
    }

    // Stores the fetched JSON as the command's result and picks the success or failure message
    // from the exit code check.
    CommandHelpers
        .setResultDataFromURL(
            command,
            ps,
            getExpectedExitCode(),
            hb,
            pathComponent,
            String.format("output_%s.json", host.getId()),
            "text/json",
            "Inspector ran successfully.",
            "Inspector did not run successfully.");
  }

  /**
   * Marks the command FINISHED with success false, so callers gathering results see this host as
   * missing.
   */
  private void failCommand(DbCommand command) {
    command.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, false,
        "Agent unavailable to fetch inspector result data.");
  }

  @Override
  protected DbProcess makeProcess(DbHost host,
                                  CmdArgs arg) {
    // The file names input.json and output.json are positional arguments to the inspector;
    // input.json matches the single zip entry written by getConfigurationData.
    List<String> processArgs = Lists.newArrayList("inspector", "input.json",
        "output.json");

    // Host Inspector requires arguments from the caller.
    Preconditions.checkState(arg instanceof HostInspectorCmdArgs,
        "CmdArgs should be an instance of HostInspectorCmdArgs");

    // The cast is guarded by the checkState above, which throws IllegalStateException for any
    // other CmdArgs type.
    HostInspectorCmdArgs arguments = (HostInspectorCmdArgs) arg;
    // The requested inspection becomes the fourth process argument.
    processArgs.add(arguments.getInspection());

    // Create and initialize the DbProcess.
    DbProcess process = new DbProcess(processName);
    setUserGroup(process, "root", "root");
    process.setProgram("mgmt/mgmt.sh");
    process.setArguments(processArgs);
    process.setConfigurationData(getConfigurationData(arguments));
    // Passes the host's Java home override, if any, as the process environment.
    process.setEnvironment(CommandHelpers.getJavaHomeOverride(host));
    return process;
  }

  /**
   * Transforms the supplied arguments into a zipped input file for the
   * inspector.
   */
  private byte[] getConfigurationData(HostInspectorCmdArgs cmdArgs) {
    // Serializes the input to JSON and zips it as one entry named input.json, which the process
    // reads via its first file argument.
    InspectorInput in = cmdArgs.populateInspectorInput();
    return ZipUtil.toZip(ImmutableMap.of("input.json",
        InspectorSerialization.INSTANCE.toJson(in)));
  }

  /**
   * The same authority as the cluster-level inspector command, so one permission covers both
   * levels.
   */
  @Override
  public String getAuthority() {
    return "AUTH_INSPECT_HOSTS";
  }

}
