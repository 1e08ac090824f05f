/*
 * One-off process work that runs the HBase upgrade tool on a master role, in either "check" or
 * "execute" mode. Only the two factories can create it. They validate the role and store its id
 * with the mode. Before the process is created, the master role handler supplies configuration,
 * user, group and environment. The mode goes into the arguments, process name and description key.
 * The role is recorded as stopped after the process ends.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Command work which constructs a process that runs the HBase upgrade
 * tool on the master.
 */
public class HBaseUpgradeProcCmdWork extends OneOffRoleProcCmdWork {
  private static final String PROC_NAME = "hbase-MASTER-upgrade";
  /**
   * Either "check" or "execute". It sets the description key, the process name suffix and the tool
   * argument.
   */
  private final String upgradeArg;

  private HBaseUpgradeProcCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("upgradeArg") String upgradeArg) {
    super(roleId);
    this.upgradeArg = upgradeArg;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // For example, "check" gives "message.command.service.hbase.upgradeCmdWork.check.desc".
    return MessageWithArgs.of(
        "message.command.service.hbase.upgradeCmdWork." + upgradeArg + ".desc");
  }

  @Override
  public String getProcessName() {
    // For example, "hbase-MASTER-upgrade-execute".
    return PROC_NAME + "-" + upgradeArg;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
    // The cast needs a MasterRoleHandler; the factory's role-type check keeps this to master
    // roles.
    MasterRoleHandler rh = (MasterRoleHandler)ctx.getServiceDataProvider()
        .getServiceHandlerRegistry()
        .getRoleHandler(role);
    // The same prepared data feeds the configuration, user, group and environment below.
    Map<String, Object> confData = rh.prepareConfiguration(role);
    proc.setConfigurationData(rh.generateConfiguration(role, confData));
    // For example, check mode passes "upgrade" and "-check".
    proc.setArguments(ImmutableList.of("upgrade", "-" + upgradeArg));
    proc.setUser(rh.getProcessUser(confData));
    proc.setGroup(rh.getProcessGroup(confData));
    proc.setProgram("hbase/hbase.sh");
    Map<String, String> env = rh.getEnvironment(role, confData);
    // The root directory is taken from the prepared configuration data, not from the service.
    env.put("HBASE_ROOTDIR",
        HbaseParams.HDFS_ROOTDIR.extract(confData));
    // Kerberos entries go into the same map before it is set on the process.
    HadoopCommonHelpers.addKerberosEnvironments(rh, role, env);
    proc.setEnvironment(env);
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // The role is always recorded as STOPPED, whatever the process output.
    return RoleState.STOPPED;
  }

  private static HBaseUpgradeProcCmdWork of(DbRole master, String upgradeArg) {
    Preconditions.checkNotNull(master);
    Preconditions.checkNotNull(master.getId());
    // The service version must share its major release with CdhReleases.CDH5_0_0, or
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(
        master.getService().getServiceVersion().sameMajor(CdhReleases.CDH5_0_0));
    Preconditions.checkArgument(
        master.getRoleType().equals(
            HbaseServiceHandler.RoleNames.MASTER.name()));
    // Only the role id and mode are kept in the work.
    return new HBaseUpgradeProcCmdWork(master.getId(), upgradeArg);
  }

  public static HBaseUpgradeProcCmdWork check(DbRole master) {
    return of(master, "check");
  }

  public static HBaseUpgradeProcCmdWork execute(DbRole master) {
    return of(master, "execute");
  }
}
