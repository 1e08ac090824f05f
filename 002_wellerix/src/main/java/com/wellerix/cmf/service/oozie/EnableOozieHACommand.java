/*
 * Builds the sequential workflow that turns a single-server Oozie service into an HA one.
 * constructWork takes ZooKeeper from the stored dependency, or from the argument id when none is
 * set, and validateArgs checks it along with the hosts, role names and load balancer settings
 * before any step is built. The steps then stop running dependents, set the ZooKeeper dependency
 * and load balancer values where needed, and delete the existing server's keytab when credentials
 * are required. Next they create one server role per host, wait for credentials, add the HA
 * plugins to the base role config group and the existing role, and restart the dependents.
 * checkAvailabilityImpl requires a running ZooKeeper, a non-HA service with a server present, and
 * a non-Derby database.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.EnableOozieHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Command to enable Oozie HA
 */
public class EnableOozieHACommand extends AbstractServiceCmdWorkCommand<EnableOozieHaCmdArgs> {

  /**
   * Message keys for the step labels and errors; the second constructor argument, where given, is
   * the number of message arguments, such as the server display name for DELETE_KEYTAB.
   */
  public static enum I18nKeys implements I18nKey {
    ADD_NEW_ROLES("message.command.service.oozie.enableHA.addNewRoles.name"),
    DELETE_KEYTAB("message.command.service.oozie.enableHA.deleteKeytab.name", 1),
    SET_LOAD_BALANCER("message.command.service.oozie.enableHA.setLoadBalancer.name"),
    SET_HA_PLUGINS("message.command.service.oozie.enableHA.setHaPlugins.name"),
    SET_ZOOKEEPER_DEPENDENCY("message.command.service.oozie.enableHA.setZkDependency.name"),
    WAIT_FOR_GENERATE_CREDENTIALS("message.command.service.oozie.enableHA.waitForGenerateCredentials.name"),
    BAD_ZOOKEEPER_DEPENDENCY("message.command.service.oozie.enableHA.badZkDependency.name"),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1),
    REVISION_MESSAGE("message.configureForDisableOozieHa.warning");

    private final String key;
    private final int argc;

    private I18nKeys(String key) {
      this.key= key;
      this.argc = 0;
    }

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Revision message attached to every configuration change this command makes.
   */
  private static final MessageWithArgs REV_MSG = MessageWithArgs.of(I18nKeys.REVISION_MESSAGE);

  private static final String OS = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();
  public static final String COMMAND_NAME = "EnableOozieHA";

  private final OozieServiceHandler sh;

  protected EnableOozieHACommand(OozieServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_OOZIE_ENABLE_HA;
  }

  /**
   * Each failed check throws, so constructWork stops before it assembles any step.
   */
  private void validateArgs(DbService oozie, DbService zk, EnableOozieHaCmdArgs args) {
    HaUtils.validateZk(sdp, zk, oozie);
    for (String hostId : args.getNewOozieServerHostIds()) {
      HaUtils.validateHost(hostId, oozie, OS);
    }

    // If we've specified any role names then we need an explicit one for each host
    List<String> roleNames = args.getNewOozieServerRoleNames();
    // An empty or null name list means no names are given; otherwise the counts must match. For
    // example, two host ids with one name is rejected, while two ids with two names passes.
    if (roleNames != null && !roleNames.isEmpty() &&
        roleNames.size() != args.getNewOozieServerHostIds().size()) {
      throw new IllegalArgumentException("Number of provided role names is not same as host IDs");
    }

    try {
      String currentHostname = OozieParams.OOZIE_LOAD_BALANCER.extract(oozie);
      Long port = OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.extract(oozie);
      Long sslPort = OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.extract(oozie);
      Boolean useSsl = OozieParams.OOZIE_USE_SSL.extract(oozie);

      // Each load balancer value may come either from the stored configuration or from the
      // arguments. A stored hostname of null is fine when the arguments supply one, but fails when
      // both are missing.
      if (currentHostname == null && args.getLoadBalancerHostname() == null) {
        throw new IllegalArgumentException("Oozie load balancer is required");
      }
      if (port == null && args.getLoadBalancerPort() == null) {
        throw new IllegalArgumentException("Oozie load balancer port is required");
      }
      // The SSL port is required only when SSL is enabled; with SSL off, a missing HTTPS port is
      // accepted.
      if (useSsl && sslPort == null && args.getLoadBalancerSslPort() == null) {
        throw new IllegalArgumentException(
            "Oozie load balancer SSL port is required");
      }
    } catch (ParamParseException e) {
      // A configuration value that cannot be parsed is rethrown unchecked with only its message,
      // so the cause is not kept.
      throw new RuntimeException(e.getMessage());
    }
  }

  @Override
  public CmdWork constructWork(DbService oozie, EnableOozieHaCmdArgs args) throws CmdNoopException {
    String serviceName = oozie.getName();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbService zk = null;
    boolean needZkStep;

    // A missing stored dependency (null) is the case that triggers taking ZooKeeper from the
    // arguments and adding a step to record it; a value that cannot be parsed aborts the command.
    try {
      zk = OozieParams.ZOOKEEPER.extractFromStringMap(
          oozie.getServiceConfigsMap(), oozie.getServiceVersion());
      needZkStep = (zk == null);
    } catch (ParamParseException e) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.BAD_ZOOKEEPER_DEPENDENCY));
    }

    if (needZkStep) {
      // Looked up by the id in the arguments; validateArgs then checks whichever service was
      // found.
      zk = em.findService(args.getZkServiceId());
    }

    validateArgs(oozie, zk, args);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<DbService> services = HaUtils.getRunningDependents(oozie, em, shr, false);
    List<CmdStep> steps = Lists.newLinkedList();

    // Dependents are stopped only if some are running, and the same list is restarted at the end.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStopWork(oozie.getCluster(), services),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, serviceName)));
    }

    if (needZkStep) {
      steps.add(CmdStep.of(SetConfigCmdWork.forService(oozie, OozieParams.ZOOKEEPER, zk, REV_MSG),
          MessageWithArgs.of(I18nKeys.SET_ZOOKEEPER_DEPENDENCY)));
    }

    // Whenever a hostname is given it is set, along with each port that is given as an argument;
    // a port not given keeps its stored value.
    if (args.getLoadBalancerHostname() != null) {
      // Set load balancer details
      List<CmdStep> loadBalancerSteps = Lists.newArrayList();
      // The hostname is always written first; each port follows only when supplied, and all of
      // them run in order inside one labelled step.
      loadBalancerSteps.add(CmdStep.of(
          SetConfigCmdWork.forService(oozie, OozieParams.OOZIE_LOAD_BALANCER,
              args.getLoadBalancerHostname(), REV_MSG)));
      if (args.getLoadBalancerPort() != null) {
        loadBalancerSteps.add(CmdStep.of(
            SetConfigCmdWork.forService(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT,
                args.getLoadBalancerPort(), REV_MSG)));
      }
      if (args.getLoadBalancerSslPort() != null) {
        loadBalancerSteps.add(CmdStep.of(
            SetConfigCmdWork.forService(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT,
                args.getLoadBalancerSslPort(), REV_MSG)));
      }
      steps.add(CmdStep.of(
          SeqCmdWork.of(loadBalancerSteps),
          MessageWithArgs.of(I18nKeys.SET_LOAD_BALANCER)));
    }

    // Delete the existing server's keytab so that it gets re-created
    DbRole oozieServer = Iterables.getOnlyElement(sh.getOozieServers(oozie));
    if (sh.requiresCredentials(em, oozie)) {
      steps.add(CmdStep.of(
          DeleteKeytabCmdWork.of(oozieServer),
          MessageWithArgs.of(I18nKeys.DELETE_KEYTAB, oozieServer.getDisplayName())));
    }

    List<String> roleNames = args.getNewOozieServerRoleNames();
    boolean roleNamesSpecified = (roleNames != null && !roleNames.isEmpty());
    // The counter advances only when names were given, which pairs the i-th host id with the i-th
    // name: hosts [h1, h2] with names [a, b] produce h1→a and h2→b. Without names, each role is
    // created with a null name.
    int i = 0;
    List<CmdWork> createRoleWorks = Lists.newArrayList();
    for (String hId : args.getNewOozieServerHostIds()) {
      createRoleWorks.add(
          CreateRoleCmdWork.of(oozie,
              em.findHostByHostId(hId),
              OozieServiceHandler.RoleNames.OOZIE_SERVER.name(),
              roleNamesSpecified ? roleNames.get(i++) : null));
    }
    // Role creations are scattered, and this step runs after the keytab deletion, so the later
    // credential wait covers the new roles as well.
    steps.add(CmdStep.of(ScatterCmdWork.of(createRoleWorks),
        MessageWithArgs.of(I18nKeys.ADD_NEW_ROLES)));

    // Once added, we should wait until the new servers have received their credentials
    if (sh.requiresCredentials(em, oozie)) {
      // Runs the global wait command with GenerateCredentials as its argument, placed right after
      // role creation and before the plugin change.
      ExecGlobalCmdWork waitForCredentials = ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials,
          MessageWithArgs.of(I18nKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }

    // The plugin list is built fresh, starting from the existing server's prepared configuration
    // (nothing when that is null) and then appending the HA set for the version. For example, an
    // existing list [P] on 5.4 or later becomes P followed by OOZIE_HA_PLUGINS.
    List<String> ooziePlugins = Lists.newArrayList();
    RoleHandler rh = sh.getRoleHandler(OS);
    List<String> existingPlugins = OozieParams.OOZIE_PLUGINS.extract(
        rh.prepareConfiguration(oozieServer));

    if (existingPlugins != null) {
      ooziePlugins.addAll(existingPlugins);
    }

    if (oozie.getServiceVersion().lessThan(CdhReleases.CDH5_4_0)) {
      // Versions before CDH 5.4 use a different set of HA plugins
      ooziePlugins.addAll(OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
    } else {
      ooziePlugins.addAll(OozieParams.OOZIE_HA_PLUGINS);
    }

    List<CmdStep> setPluginsSteps = Lists.newArrayList();
    // Add the HA plugins on the base role config group and the existing server.
    DbRoleConfigGroup baseOozieRcg = oozie.getBaseRoleConfigGroup(OS);
    // The list is written to the base group so that the new roles inherit it, and to the existing
    // role so that its own override also picks up the HA plugins.
    setPluginsSteps.add(CmdStep.of(
        SetConfigCmdWork.forRCG(baseOozieRcg, OozieParams.OOZIE_PLUGINS, ooziePlugins, REV_MSG)));

    setPluginsSteps.add(CmdStep.of(SetConfigCmdWork.forRole(
        oozieServer, OozieParams.OOZIE_PLUGINS, ooziePlugins, REV_MSG)));
    steps.add(CmdStep.of(
        SeqCmdWork.of(setPluginsSteps), MessageWithArgs.of(I18nKeys.SET_HA_PLUGINS)));

    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStartWork(oozie.getCluster(), services),
          MessageWithArgs.of(I18nKeys.START_SERVICES, serviceName)));
    }

    // Steps run strictly in the order added, so every configuration change and role addition
    // happens while the dependents are stopped.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.oozie.enableHA";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.OOZIE_ENABLE_HA;
  }

  /**
   * This command is available provided ZooKeeper is running in the cluster, Oozie is not already
   * HA enabled and the service does have at least one Oozie server configured.
   *
   * This also checks for the Oozie DB type: in case of derby, Oozie HA should be disallowed.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // The checks run in a fixed order and the first failing one decides the message returned:
    // ZooKeeper, then HA state, then server presence, then database type.
    MessageWithArgs zkAvailMsg = HaUtils.checkServiceRunningInCluster(
        service.getCluster(), sdp, "ZOOKEEPER");
    if (zkAvailMsg != null) {
      return zkAvailMsg;
    }

    if (sh.isOozieHA(service)) {
      return MessageWithArgs.of("message.command.service.oozie.enableHA.oozieAlreadyHA");
    }

    // The emptiness check comes first, so the getOnlyElement call below never sees an empty
    // collection.
    if (CollectionUtils.isEmpty(sh.getOozieServers(service))) {
      return MessageWithArgs.of("message.command.service.oozie.enableHA.noOozieServersPresent");
    }

    // This command is not available when the Oozie DB type is 'derby'.
    DbRole oozie = Iterables.getOnlyElement(sh.getOozieServers(service));
    // The database type is read from the single server's prepared configuration, so a role-level
    // override counts.
    DatabaseParamSpecs.DBType dbType = OozieParams.OOZIE_DATABASE_TYPE.extract(
        sh.getRoleHandler(OS).prepareConfiguration(oozie));
    if (DatabaseParamSpecs.DBType.DERBY == dbType) {
      return MessageWithArgs.of("message.command.service.oozie.enableHA.derbyNotAllowed");
    }

    // Null means the command is available.
    return null;
  }
}
