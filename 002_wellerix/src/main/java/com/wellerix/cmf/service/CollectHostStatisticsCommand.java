/*
 * Describes a one-off host command that runs the collect_host_stats.py script with python, as user
 * and group hdfs. It supplies the values the one-off host base class works from: the process from
 * makeProcess, the expected exit code, the required host health with its message, and a
 * heartbeat-adjusted timeout.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * One-off host command that collects data about a host for support purposes.
 */
public class CollectHostStatisticsCommand extends AbstractOneOffHostCommand
    implements ServiceHandler.HostCommand {

  private static final String COMMAND_NAME = "collect-host-statistics";

  public CollectHostStatisticsCommand(HostHandler hostHandler) {
    super(hostHandler);
  }

  @Override
  protected String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  protected int getExpectedExitCode() {
    // Exit code 0 is the result the run is expected to return.
    return 0;
  }

  @Override
  public String getHelp() {
    return "Collect data about this host for support purposes.";
  }

  @Override
  public String getName() {
    // Same string as COMMAND_NAME, which also names the process; change both together.
    return "collect-host-statistics";
  }

  @Override
  public String getDisplayName() {
    return "Collect Host Statistics";
  }

  @Override
  public Enums.Health getRequiredHostHealth() {
    // Paired with getUnavailableMessage, which says the host must be healthy.
    return Enums.Health.GOOD;
  }

  @Override
  protected String getUnavailableMessage() {
    return "Can only collect host statistics when the host is healthy.";
  }

  @Override
  protected DbProcess makeProcess(DbHost host, List<String> arguments) {
    DbProcess process = new DbProcess();
    process.setUser("hdfs");
    process.setGroup("hdfs");
    process.setName(COMMAND_NAME);
    process.setProgram("python");
    // Only the script name is passed; arguments given to the command never reach the process.
    process.setArguments(Lists.newArrayList("collect_host_stats.py"));
    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Starts from a base of 120 seconds, which getHBAdjustedTimeout turns into the final value.
    return getHBAdjustedTimeout(120L);
  }
}
