/*
 * Runs a one-off hbase/hbase.sh process on an HBase role with the given arguments, as the user and
 * group configured for the service. Before the process is created, beforeProcessCreation builds a
 * client configuration with keytab for the master role type, merges in any extra zipped config
 * from a subclass, and attaches it together with an environment map. Subclasses supply the
 * arguments, description and process name suffix, and may override the two getAdditional hooks.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Command work for running one-off HBase commands as the HBase user.
 */
public class HBaseCmdWork extends OneOffRoleProcCmdWork {

  /**
   * Joined with the suffix in getProcessName; for example, suffix "snapshot" gives
   * "hbase-snapshot".
   */
  private static final String PROC_NAME_PREFIX = "hbase-";
  protected final List<String> args;
  private final MessageWithArgs description;
  private final String processNameSuffix;

  /**
   * Jackson maps the named JSON properties to these parameters, so the work can be rebuilt from
   * its serialized form.
   */
  protected HBaseCmdWork(@JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("description") MessageWithArgs description) {
    super(roleId);
    this.processNameSuffix = processNameSuffix;
    this.args = args;
    this.description = description;
  }

  @Override
  public String getProcessName() {
    return PROC_NAME_PREFIX + processNameSuffix;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // The role is reported as RUNNING whatever the process output was.
    return RoleState.RUNNING;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return description;
  }

  @Override
  protected final void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    // The same map goes to buildClientConfigWithKeytab and getAdditionalConfig before it is set as
    // the process environment, so entries either one adds reach the process.
    Map<String, String> env = Maps.newHashMap();
    byte[] clientConfig =
        CommandUtils.buildClientConfigWithKeytab(ctx.getServiceDataProvider(), ctx.getCmfEM(),
            role.getService(),
            HbaseServiceHandler.RoleNames.MASTER.name(), env, "",
            getAdditionalConfigMap(ctx, role));
    byte[] extraConfig = getAdditionalConfig(ctx, role, env);
    // A null extra config leaves the client config unchanged; otherwise both zip buffers are
    // merged, client config first in the list.
    if (extraConfig != null) {
      clientConfig =
          ZipUtil.mergeZipBuffers(Arrays.asList(clientConfig, extraConfig));
    }

    DbService service = role.getService();
    Map<String, String> serviceConfigs = service.getServiceConfigsMap();
    ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
    proc.setUser(sh.getProcessUserFromStringMap(serviceConfigs));
    proc.setGroup(sh.getProcessGroupFromStringMap(serviceConfigs));

    proc.setProgram("hbase/hbase.sh");
    proc.setArguments(args);
    proc.setConfigurationData(clientConfig);
    proc.setEnvironment(env);
  }

  /**
   * Overrides to provide additional zipped configs merged into the client config.
   */
  protected byte[] getAdditionalConfig(CmdWorkCtx ctx, DbRole role, Map<String, String> env) {
    return null;
  }

  /**
   * Overrides to provide additional configs. The keys are config file
   * names, and the values are the configs and their values.
   */
  protected Map<String, Map<String, String>> getAdditionalConfigMap(CmdWorkCtx ctx, DbRole role) {
    return null;
  }

  /**
   * Returns the id of the master role chosen by CommandUtils.findTargetRole; when none is found,
   * checkNotNull throws a NullPointerException with the formatted message.
   */
  protected static Long getRole(DbService hbase) {
    String roleType = HbaseServiceHandler.RoleNames.MASTER.name();
    DbRole role = CommandUtils.findTargetRole(hbase, roleType);
    return Preconditions.checkNotNull(role,
        String.format("No commissioned %s roles found", roleType)).getId();
  }
}
