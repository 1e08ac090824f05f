/*
 * Builds a one-off process that runs zookeeper/zk-client.sh on a YARN ResourceManager role,
 * passing a fixed action word followed by three arguments from the caller. The static resetAcls
 * factory resolves a ResourceManager role id through CommandUtils.findRoleSkipDecommissioned, then
 * validates and assembles the argument list and stores it with the process name and description.
 * The Jackson-annotated constructor lets those same four values be restored from JSON. When the
 * framework creates the process, beforeProcessCreation sets the user, group, program, arguments,
 * configuration data and resources from the role's service and the ResourceManager role handler,
 * and accepts only exit code 0.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnZkClientCmdWork extends OneOffRoleProcCmdWork {

  private static Logger LOG = LoggerFactory.getLogger(YarnZkClientCmdWork.class);

  private static final String REMOVE_YARN_ACLS_SHELL_CMD = "removeYarnACLs";

  /**
   * Full argument vector given to the script: the action first, then the quorum, auth and znode
   * list, in that order.
   */
  private final List<String> args;
  private final String processName;
  private final MessageWithArgs description;

  /**
   * Private, so code outside this class builds the work through resetAcls; the JsonProperty names
   * map each stored field back to its constructor parameter.
   */
  private YarnZkClientCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("processName") String processName,
      @JsonProperty("description") MessageWithArgs description) {
    super(roleId);
    this.args = args;
    this.processName = processName;
    this.description = description;
  }

  /**
   * Rejects an empty action and any argument count other than three; for example
   * ("removeYarnACLs", [q, a, z]) becomes [removeYarnACLs, q, a, z]. A null list fails with
   * NullPointerException at isEmpty, before either message check.
   */
  private static List<String> createArgsList(String action, List<String> actionArgs) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(action));
    Preconditions.checkArgument(!actionArgs.isEmpty(), "Argument list should not be empty!");
    Preconditions.checkArgument(actionArgs.size() == 3, String.format(
        "Expected 3 arguments: <zkQuorum>, <zkAuth>, <znodes>. Got arguments: %s", actionArgs));

    ImmutableList.Builder<String> args = ImmutableList.builder();
    args.add(action);
    for (String actionArg : actionArgs) {
      args.add(actionArg);
    }
    return args.build();
  }

  /**
   * The description is fixed to the reset-ACLs help key. If the service has no qualifying
   * ResourceManager role, getRMRole throws, so no work is built without a role id.
   */
  static YarnZkClientCmdWork resetAcls(DbService yarn, String processName, SvcCmdArgs args) {
    MessageWithArgs description =
        MessageWithArgs.of(YarnZkResetAclsCommand.I18nKeys.HELP);

    List<String> argsStr = createArgsList(REMOVE_YARN_ACLS_SHELL_CMD, args.args);
    return new YarnZkClientCmdWork(getRMRole(yarn), argsStr, processName, description);
  }

  @Override
  public String getProcessName() {
    return processName;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return RoleState.RUNNING;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return description;
  }

  @Override
  protected final void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    DbService service = role.getService();
    ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
    Map<String, String> serviceConfigs = service.getServiceConfigsMap();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    RoleHandler roleHandler = sdp.getServiceHandlerRegistry()
        .getRoleHandler(service, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    Map<String, Object> configData = roleHandler.prepareConfiguration(role);

    String program = "zookeeper/zk-client.sh";
    LOG.debug("Setting up program {}", program);

    proc.setUser(sh.getProcessUserFromStringMap(serviceConfigs));
    proc.setGroup(sh.getProcessGroupFromStringMap(serviceConfigs));
    proc.setProgram(program);
    proc.setArguments(args);
    proc.setConfigurationData(roleHandler.generateConfiguration(role, configData));
    proc.setResources(roleHandler.makeResources(role, configData));
    proc.setExpectedExitCodes(Collections.singleton(0));
  }

  /**
   * Fails with a NullPointerException reading "No RESOURCEMANAGER roles found" when the lookup
   * returns null.
   */
  private static Long getRMRole(DbService yarn) {
    String roleType = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
    DbRole role = CommandUtils.findRoleSkipDecommissioned(yarn, roleType);
    return Preconditions.checkNotNull(role, String.format("No %s roles found", roleType)).getId();
  }

  @VisibleForTesting
  public List<String> getArgs() {
    return args;
  }
}
