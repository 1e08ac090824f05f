/*
 * Defines an internal, non-exclusive one-off command that runs a host statistics script as root on
 * a single host and attaches the zip it produces as the command's result. makeProcess builds the
 * process: it ships a zip holding the configured redaction policy and passes the output directory
 * name, the rules file name and a timeout through the environment. processExited builds the URL of
 * the produced zip under the process's files and hands it to CommandHelpers. update aborts the
 * command once the host's health is BAD instead of running the inherited update.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffHostCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This command collects miscellaneous host statistics to include in diagnostic
 * bundles. More detail can be found under the
 * message.command.datacollection.collectHostStatistics.help property.
 */
public class CollectHostStatisticsCommand extends
    AbstractOneOffHostCommand<CmdArgs> {
  private static final Logger LOG =
      LoggerFactory.getLogger(CollectHostStatisticsCommand.class);

  public static final String COMMAND_NAME = "collectHostStatistics";

  /**
   * Used both as the DbProcess name and by getProcessName, and it reappears in the result URL
   * through process.getName().
   */
  private static final String PROCESS_NAME = "collect-host-statistics";

  /**
   * The script is told to read its rules from this name, so it must stay equal to the entry key
   * written by getConfigurationData.
   */
  private static final String REDACTION_RULES_FILENAME = "redaction-rules.json";

  public CollectHostStatisticsCommand(HostHandler hostHandler,
      ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected int getExpectedExitCode() {
    // Only exit code 0 counts as success when processExited fetches the result file.
    return 0;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.datacollection.collectHostStatistics.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_COLLECT_HOST_STATS;
  }

  @Override
  public String getDisplayName() {
    return I18n
        .t("message.command.datacollection.collectHostStatistics.name");
  }

  @Override
  public Enums.ScmHealth getRequiredHostHealth() {
    return Enums.ScmHealth.GOOD;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs
        .of("message.command.datacollection.collectHostStatistics.unavailable");
  }

  /**
   * Takes the entity manager from currentCmfEntityManager rather than from a parameter, so
   * makeProcess depends on that context; the zip carries the policy as its single entry.
   */
  private byte[] getConfigurationData() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();

    String redactionPolicy = ScmHandler.getScmConfigValue(
        ScmParams.DIAG_BUNDLE_REDACTION_POLICY, provider);

    return ZipUtil.toZip(ImmutableMap.of("redaction-rules.json",
        redactionPolicy));
  }

  @Override
  protected DbProcess makeProcess(DbHost host, CmdArgs arg) {
    DbProcess process = new DbProcess(PROCESS_NAME);

    setUserGroup(process, "root", "root");
    process.setProgram("support/collect_host_stats.sh");
    process.setArguments(new ArrayList<String>());
    process.setConfigurationData(getConfigurationData());

    // For host h1 with id 7 and address a, the directory is h1-7-a-host-statistics, the same stem
    // that processExited extends with .zip, so the two names stay in step.
    process.getEnvironment().put("CM_HOST_NAME", host.getName());
    process.getEnvironment()
        .put("HOST_STATISTICS_DIR", getHostStatisticsDirname(host));
    process.getEnvironment().put("SET_PYTHON_PATH", "true");
    process.getEnvironment().put("REDACTION_RULES_FILE",
        REDACTION_RULES_FILENAME);
    process.getEnvironment().put("TIMEOUT", "60");

    // The Java home override entries are added last, so they replace any same-named key set above.
    process.getEnvironment().putAll(CommandHelpers.getJavaHomeOverride(host));

    return process;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The base timeout is 3600 seconds (one hour), adjusted by the inherited heartbeat-based
    // helper.
    return getHBAdjustedTimeout(3600);
  }

  @Override
  protected void processExited(DbCommand command, DbProcess process,
      ProcessStatus ps) {
    DbHost host = command.getHost();
    DbHostHeartbeat hb = host.getHeartbeat();

    String hostStatisticsFilename = getHostStatisticsFilename(host);
    // For process id 12 the URL is
    // process/12-collect-host-statistics/files/host_statistics/h1-7-a-host-statistics.zip, and it
    // is fetched through the host's heartbeat.
    String hostStatisticsUrl =
        "process/" + process.getId() + "-" + process.getName()
            + "/files/host_statistics/" + hostStatisticsFilename;
    CommandHelpers.setResultFileFromURL(CmfEntityManager
        .currentCmfEntityManager(), command, ps, getExpectedExitCode(), hb,
        hostStatisticsUrl, hostStatisticsFilename, "application/zip",
        I18n.t("message.command.datacollection.collectHostStatistics.success"),
        I18n.t("message.command.datacollection.collectHostStatistics.fail"));
  }

  /**
   * Joins the host name, host id and address with hyphens; it is the shared stem for the
   * environment variable and the result file.
   */
  private String getHostStatisticsDirname(DbHost host) {
    return host.getName() + "-" + host.getHostId() + "-" + host.getAddress()
        + "-host-statistics";
  }

  private String getHostStatisticsFilename(DbHost host) {
    return getHostStatisticsDirname(host) + ".zip";
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Health is checked on each update call. A BAD host aborts the command and returns without
    // calling super.update, while any other health continues normally.
    Enums.ScmHealth health = getHostHandler().health(command.getHost());
    if (Enums.ScmHealth.BAD == health) {
      abort(command);
      LOG.info(
          "Aborting {} on host {} (id: {}) due to bad host health",
          new Object[] { COMMAND_NAME, command.getHost().getDisplayName(),
              command.getId() });
      return;
    }

    super.update(cmfEM, command);
  }
}
