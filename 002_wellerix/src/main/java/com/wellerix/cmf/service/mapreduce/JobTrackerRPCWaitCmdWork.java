/*
 * Runs a one-off "jtRpcWait" process on a JobTracker's host and leaves the role marked RUNNING
 * afterward. The process runs the mapreduce script, passing it the JMX URL of the JobTracker web
 * UI. The JobTracker role handler supplies the config bytes, environment, user and group.
 * Instances come from of(), which checks that the role is a JobTracker; the private constructor
 * takes the role id through a Jackson @JsonProperty.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.KerberosAuthentication;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class JobTrackerRPCWaitCmdWork extends OneOffRoleProcCmdWork {

  private static final String PROC_NAME = "mapreduce-JOBTRACKER-jtRpcWait";

  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    // Work descriptions
    DESCRIPTION("desc");

    private final String key;

    I18nKeys(String key) {
      // The key has a fixed prefix, so DESCRIPTION becomes
      // "message.command.service.mapreduce.jobtrackerRpcWait.desc".
      this.key = "message.command.service.mapreduce.jobtrackerRpcWait." + key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      // The description message takes no arguments, which matches MessageWithArgs.of being called
      // with the key alone.
      return 0;
    }
  }

  private JobTrackerRPCWaitCmdWork(
      @JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION);
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    // leave role in running state
    return RoleState.RUNNING;
  }

  private JobTrackerRoleHandler getJobTrackerRoleHandler(CmdWorkCtx ctx, DbRole jt) {
    RoleHandler rh = ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(jt);
    // If the registry returns any other handler type, an IllegalStateException is thrown before
    // the cast.
    Preconditions.checkState(rh instanceof JobTrackerRoleHandler);
    return (JobTrackerRoleHandler)rh;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    JobTrackerRoleHandler jtRH = getJobTrackerRoleHandler(ctx, role);
    // The same configuration data feeds both the generated config bytes and the environment, so
    // the two stay consistent.
    Map<String, Object> confData = jtRH.prepareConfiguration(role);
    byte[] configBytes = jtRH.generateConfiguration(role, confData);
    Map<String, String> env = jtRH.getEnvironment(role, confData);
    // With a secure web UI, the Kerberos entries are set for the HTTP principal. Without it, the
    // principal entry that getEnvironment may have set is removed.
    if (SecurityParams.SECURE_WEB_UI.extract(confData)) {
      HadoopCommonHelpers.addKerberosEnvironments(jtRH, role, env,
          KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL);
    } else {
      env.remove("SCM_KERBEROS_PRINCIPAL");
    }
    env.put("SET_PYTHON_PATH", "true");

    proc.setUser(jtRH.getProcessUser(confData));
    proc.setGroup(jtRH.getProcessGroup(confData));
    proc.setProgram("mapreduce/mapreduce.sh");
    // The arguments are derived from the role's web UI base URL, not from its config data.
    proc.setArguments(getArguments(role, jtRH));
    proc.setConfigurationData(configBytes);
    proc.setEnvironment(env);
  }

  @VisibleForTesting
  static List<String> getArguments(DbRole jt, JobTrackerRoleHandler jtRH) {
    String baseUrl = HandlerUtil.formatDaemonWebUIBaseUrl(jt, jtRH);
    // A null base URL fails fast here instead of producing the text "nulljmx".
    Preconditions.checkNotNull(baseUrl);
    // "jmx" is appended with no separator, so a base URL that ends in "/" gives base + "jmx".
    String jmxUrl = String.format("%sjmx", baseUrl);
    return ImmutableList.of("jtRpcWait", jmxUrl);
  }

  public static JobTrackerRPCWaitCmdWork of(DbRole jt) {
    Preconditions.checkNotNull(jt);
    Preconditions.checkNotNull(jt.getId());
    // The role's type string must equal the JOBTRACKER enum name exactly; otherwise an
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(((MapReduceServiceHandler.RoleNames.JOBTRACKER.name().equals(jt.getRoleType()))));
    return new JobTrackerRPCWaitCmdWork(jt.getId());
  }
}
