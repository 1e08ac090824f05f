/*
 * Runs a one-off process on a running RegionServer role that calls hbase.sh with region_mover and
 * that role's host name. makeProcess prepares the role's configuration once and reuses it three
 * ways: for the config bundle plus an extra excludes.txt built from the command arguments, for the
 * environment, and for the process user and group. Only exit code 0 counts as success. The role
 * must be RUNNING, and the unavailable, failure and success messages are fixed strings.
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
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Attempts to gracefully decommission a set of RegionServer roles.
 * 
 */
public class HbaseDecommissionRegionServerCommand extends
    AbstractOneOffRoleCommand<CmdArgs> {
  public static final String COMMAND_NAME = "HbaseDecommissionRegionServer";
  public static final String PROCESS_NAME = "hbase-REGIONSERVER-decommission";

  /**
   * Supplies configuration and environment for the role in makeProcess.
   */
  private RegionServerRoleHandler roleHandler;

  public HbaseDecommissionRegionServerCommand(
      RegionServerRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Any exit code other than 0 is treated as failure.
    return Collections.singleton(0);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return RoleState.RUNNING;
  }

  @Override
  protected String getUnavailableMessage() {
    return "Can only decommission running RegionServers";
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return "Failed to decommission RegionServers";
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return "Successfully decommissioned RegionServers";
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    Map<String, String> env = null;
    byte[] configBytes = null;
    // Prepared once, so config generation, the environment and the user and group lookups all read
    // the same data.
    Map<String, Object> confData = roleHandler.prepareConfiguration(role);

    // Here we're generating the excludes file for the decommissioning process
    // as well as generating the config files.
    try {
      // Each argument becomes one line of excludes.txt. For example, arguments ["rs1", "rs2"]
      // yield "rs1\nrs2" with no trailing newline, and an empty list yields an empty file.
      ConfigFileGenerator excludeGen = new TextConfigFileGenerator(
          new HardcodedConfigEvaluator(null, Joiner.on('\n')
              .join(arguments), null), "excludes.txt");
      // The excludes file is generated alongside the role's regular config files, and all of them
      // come back as one byte array.
      configBytes = HandlerUtil.generateConfigsPlus(sdp, role, roleHandler,
          confData, ImmutableSet.of(excludeGen));
    } catch (ConfigGenException e) {
      // The checked ConfigGenException is rethrown unchecked, so a config failure aborts process
      // creation without makeProcess declaring it.
      throw new RuntimeException(e);
    }

    // Get the environment, passing in the pre-generated config data.
    env = roleHandler.getEnvironment(role, confData);

    // The cast requires the role's service to be handled by HbaseServiceHandler; any other handler
    // type throws ClassCastException.
    HbaseServiceHandler hbaseSH = (HbaseServiceHandler) sdp
        .getServiceHandler(role.getService());
    // Kerberos variables are added to env by the helper only when the service requires
    // authentication, which is why env is computed before this point.
    if (hbaseSH.requiresAuthentication(role.getService())) {
      HadoopCommonHelpers.addKerberosEnvironments(
          sdp.getServiceHandlerRegistry()
              .getRoleHandler(role), role, env);
    }

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser(HbaseParams.HBASE_PROCESS_USER_NAME.extract(confData));
    process.setGroup(HbaseParams.HBASE_PROCESS_GROUP_NAME.extract(confData));
    process.setProgram("hbase/hbase.sh");
    // The command arguments are not passed here; they reach the process only as the excludes.txt
    // entry in the configuration data.
    process.setArguments(Lists.newArrayList("region_mover",
        role.getHost().getName()));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    return process;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseDecommissionRegionServer.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseDecommissionRegionServer.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DECOMMISSION;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
