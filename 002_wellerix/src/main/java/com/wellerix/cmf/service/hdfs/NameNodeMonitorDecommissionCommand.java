/*
 * Builds the one-off process that watches a decommission run on a NameNode until it finishes, by
 * running hdfs/hdfs.sh with the "monitor-decommission" subcommand. makeProcess turns the role IDs
 * it receives into a pipe-joined list of host names and IP addresses. It also picks a filesystem
 * URI, either the HA nameservice or the NameNode's own host and port. The role handler supplies
 * the configuration bytes, environment, user and group. The remaining overrides fix the command's
 * name, messages, event code, required RUNNING state and flags, and they accept only exit code 0
 * from the script.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NameNodeMonitorDecommissionCommand extends AbstractOneOffRoleCommand<CmdArgs> {

  /**
   * Supplies the configuration, environment, process user and group, nameservice and port for the
   * NameNode role that the process runs against.
   */
  private NameNodeRoleHandler roleHandler;

  public static final String COMMAND_NAME = "HdfsMonitorDecommission";
  private static final String PROCESS_NAME = "hdfs-NAMENODE-monitor-decommissioning";

  public NameNodeMonitorDecommissionCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 from the monitor script is expected.
    return Collections.singleton(0);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // The NameNode role this command targets must be in the RUNNING state.
    return RoleState.RUNNING;
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return "Failed to monitor decommissioning to completion.";
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return "Successfully monitored decommissioning to completion.";
  }

  /**
   * The arguments are the IDs of the roles whose hosts are involved in the
   * decommission operation.
   */
  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // The current entity manager is used below to look up the role behind each argument ID.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    // The configuration map is prepared once and then passed to generateConfiguration,
    // getEnvironment, getProcessUser and getProcessGroup, so all four work from the same data.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);
    byte[] configBytes = roleHandler.generateConfiguration(role, confData);
    Map<String, String> env = roleHandler.getEnvironment(role, confData);

    // We need the slave host names in order to know what we're decommissioning.
    List<String> hostnames = Lists.newLinkedList();

    // Each argument must parse as a long, or Long.parseLong throws NumberFormatException. An ID
    // that matches no role, or a role with no host, is skipped rather than failing the command.
    for (String id : arguments) {
      DbRole target = em.findRole(Long.parseLong(id));
      if (target == null) {
        continue;
      }

      DbHost host = target.getHost();
      if (host == null) {
        continue;
      }

      // Put the names and IP addresses on the list.
      hostnames.add(host.getName());
      // Both the name and the IP address are added, so a host named "dn1" adds two entries.
      // Duplicates are not removed, so a host passed twice appears four times.
      hostnames.add(host.getIpAddress());
    }

    // This is reached when no arguments were given or when every ID was skipped above.
    if (hostnames.isEmpty()) {
      throw new IllegalArgumentException("No valid hosts specified");
    }

    // Create the parameter: a list of valid hosts delimited by a pipe between
    // them.
    String hosts = Joiner.on('|').join(hostnames);

    String fsArg;
    // A blank value (null, empty or whitespace) means there is no HA nameservice.
    String haNameservice = roleHandler.getNameservice(role);

    // If there is an HA nameservice name, we have to connect to the abstract filesystem abstraction
    // instead of to the individual NameNode.
    if (StringUtils.isBlank(haNameservice)) {
      fsArg = String.format("hdfs://%s:%d", role.getHost().getName(),
          roleHandler.getPort(role));
    } else {
      fsArg = String.format("hdfs://%s", haNameservice);
    }

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(roleHandler.getProcessUser(confData));
    process.setGroup(roleHandler.getProcessGroup(confData));
    process.setProgram("hdfs/hdfs.sh");
    // The script receives, in this order: the subcommand, the pipe-joined host list, and the
    // filesystem URI.
    process.setArguments(Lists.newArrayList("monitor-decommission", hosts, fsArg));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);

    return process;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.nameNodeMonitorDecommission.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.nameNodeMonitorDecommission.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_MONITOR_DECOMMISSION;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    return 0;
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
  protected boolean isRoleBusyDuringCommand() {
    return false;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs
        .of("message.command.service.hdfs.nameNodeMonitorDecommission.unavailable");
  }

}
