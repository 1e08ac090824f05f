/*
 * Builds a one-off process on a Ranger admin role that runs ranger/ranger-create-repo.sh to create
 * a repository for one plugin type and target service. The static create method supplies the
 * "create" arguments and checks the role and repository name. The JSON-bound constructor rebuilds
 * the work from its stored fields. Before the process is made, beforeProcessCreation takes the
 * configuration, user, group and environment from the role's handler. It then adds the ZooKeeper
 * quorum, the plugin's Ranger REST URL, the cluster and service names and the repository name as
 * environment variables.
 */
package com.wellerix.cmf.service.ranger;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.csd.components.DependencyExtensionHelper;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Creates a repo in Ranger Admin for a specific plugin/service combination
 *
 */
public class RangerAdminCreateRepoCmdWork extends OneOffRoleProcCmdWork {

  private static final String PROC_NAME = "ranger-ADMIN-create-repo";
  /**
   * Command-line arguments handed to the script unchanged; create always supplies -c create.
   */
  private final List<String> arg;
  /**
   * Plugin type kept as a string and parsed back with PluginType.of when the REST URL is
   * evaluated, so it must be a value that method accepts.
   */
  private final String pluginType;
  /**
   * Id of the service the repository is for, which can differ from the Ranger service owning the
   * role; it is looked up again when the process is built.
   */
  private final Long serviceId;
  private final String repoName;

  private RangerAdminCreateRepoCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("arg") List<String> arg,
      @JsonProperty("pluginType") String pluginType,
      @JsonProperty("serviceId") Long serviceId,
      @JsonProperty("repoName") String repoName
  ) {
    super(roleId);
    this.arg = arg;
    this.pluginType = pluginType;
    this.serviceId = serviceId;
    this.repoName = repoName;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    // The cast requires the handler for the admin role to be an AbstractDaemonRoleHandler; any
    // other handler type fails with ClassCastException.
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(role);
    // The prepared map feeds the generated config files, the process user and group, and the
    // environment, so it is computed once and reused for each of them.
    Map<String, Object> confData = rh.prepareConfiguration(role);
    proc.setConfigurationData(rh.generateConfiguration(role, confData));
    proc.setArguments(arg);
    proc.setUser(rh.getProcessUser(confData));
    proc.setGroup(rh.getProcessGroup(confData));
    proc.setProgram("ranger/ranger-create-repo.sh");
    Map<String, String> env = rh.getEnvironment(role, confData);
    // Kerberos variables go into the same map that becomes the process environment, so they must
    // be added before setEnvironment at the end.
    HadoopCommonHelpers.addKerberosEnvironments(rh, role, env);

    DbService service = role.getService();

    ZKQuorumPeersEvaluator zkeval = new ZKQuorumPeersEvaluator("unused_prop_name");
    // The quorum is evaluated inline in the admin role's context.
    String zkquorum = DependencyExtensionHelper.evaluateInline(zkeval,
        ConfigEvaluationContext.of(sdp, role));
    env.put("ZK_QUORUM", zkquorum);

    ConfigEvaluator restUrlEvaluator = RangerPluginConfigGenerators.getRestUrlEvaluator(
        RangerPluginParams.PluginType.of(pluginType));
    String rangerRestUrl = DependencyExtensionHelper.evaluateInline(restUrlEvaluator,
        ConfigEvaluationContext.of(sdp, role));
    env.put("RANGER_REST_URL", rangerRestUrl);
    env.put("CLUSTER_NAME", service.getCluster().getName());

    DbService targetService = CmfEntityManager.currentCmfEntityManager().findService(serviceId);
    // The type is lower-cased before export, so an upper-case type name reaches the script in
    // lower case.
    env.put("SERVICE_TYPE", targetService.getServiceType().toLowerCase());

    // RANGER_SERVICE names the service that owns the admin role, while SERVICE_TYPE above comes
    // from the target service.
    env.put("RANGER_SERVICE", service.getName());
    env.put("RANGER_REPO_NAME", repoName);

    proc.setEnvironment(env);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.ranger.adminCmdWork.desc");
  }

  private static RangerAdminCreateRepoCmdWork of(DbRole admin, List<String> arg, String pluginType,
      Long serviceId,
      String repoName) {
    // The role and its id must be set because the work stores only the id; arg, pluginType and
    // serviceId are not checked here.
    Preconditions.checkNotNull(admin);
    Preconditions.checkNotNull(admin.getId());
    Preconditions.checkNotNull(repoName);
    return new RangerAdminCreateRepoCmdWork(admin.getId(), arg, pluginType, serviceId,
        repoName);
  }

  public static RangerAdminCreateRepoCmdWork create(DbRole admin,
      String pluginType, Long serviceId, String repoName) {
    // Fixes the script arguments to "-c create"; the private of method is the only path that can
    // set other arguments.
    return of(admin, ImmutableList.of("-c", "create"), pluginType, serviceId, repoName);
  }

}
