/*
 * Builds a Drools rules session from a cluster's eligible hosts, services, role config groups and
 * roles, fires a fixed sequence of agenda groups, and turns what the rules produced into a
 * plain-text CLI script stored as the command's result. executeImpl does all the work in one pass:
 * it inserts facts, detaches each role, group and service from the entity manager once inserted,
 * and adds optional assignment facts based on the current user's authorities and feature flags.
 * The FeatureManager and CurrentUserManager beans are looked up lazily and cached in fields. The
 * session is disposed in a finally block, and update and abort do nothing.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.cluster.AbstractClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleConfigGroupMerger;
import com.wellerix.cmf.persist.CliUtil;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimizeClusterCommand extends AbstractClusterCommandHandler<CmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(
      OptimizeClusterCommand.class);

  @VisibleForTesting
  public static final String NAME = "OptimizeCluster";

  /**
   * Null until the first getFeatureManager call, which fills it from the application context; um
   * follows the same pattern.
   */
  private FeatureManager fm;

  private CurrentUserManager um;

  public OptimizeClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Each call starts a fresh session from the engine's knowledge base; being package-private and
   * overridable, a subclass can supply its own session.
   */
  @VisibleForTesting
  RulesEngine.RulesSession createRulesSession() {
    return sdp.getRulesEngine().begin();
  }

  @VisibleForTesting
  FeatureManager getFeatureManager() {
    if (fm == null) {
      fm = AppContext.getBeanByClass(FeatureManager.class);
    }
    return fm;
  }

  @VisibleForTesting
  CurrentUserManager getCurrentUserManager() {
    if (um == null) {
      um = AppContext.getBeanByClass(CurrentUserManager.class);
    }
    return um;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbCluster cluster, CmdArgs arg) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    Instant start = new Instant();
    RulesEngine.RulesSession session = createRulesSession();
    // Computed once, before the try; ROLE_ADMIN gates the management, Reports Manager, activity
    // monitoring and CDX assignment facts below.
    boolean canAddMgmt = getCurrentUserManager().hasAuthority("ROLE_ADMIN");

    try {
      ScmParams.CdpEnv env = ScmHandler.getScmConfigValue(ScmParams.CDP_ENV,
          cmfEM.getScmConfigProvider());
      // Hosts go into a HashSet so duplicates collapse; services then gain the non-cluster
      // services whose roles all sit on these hosts.
      Set<DbHost> hosts = Sets.newHashSet(
          cmfEM.findEligibleHostsForCluster(cluster));
      Set<DbService> services = Sets.newHashSet(
          cmfEM.findServicesInCluster(cluster));
      services.addAll(RulesUtils.getEligibleNonClusterServices(cmfEM, hosts));

      // Record the groups and roles that existed before the rules ran, so that after merging only
      // newly created ones are written to the script.
      Set<DbRoleConfigGroup> groups = Sets.newHashSet();
      Set<DbRole> roles = Sets.newHashSet();

      session.setGlobal("shr", this.sdp.getServiceHandlerRegistry());

      // Expose the hosts to the rules in sorted order
      final List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
      session.setGlobal("sortedHosts", sortedHosts);

      // Needs both the NAVIGATOR feature and the AUTH_NAVIGATOR authority; the flag is passed to
      // the ManagementService fact and also gates NavigatorAssignment.
      boolean canAddNav = getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)
          && getCurrentUserManager().hasAuthority("AUTH_NAVIGATOR");
      if (!cmfEM.findServicesByType("MGMT").isEmpty()) {
        ManagementService mgmtServiceFact = new ManagementService();
        mgmtServiceFact.setHasNavRole(canAddNav);
        session.insert(mgmtServiceFact);
      }
      for (DbHost host : hosts) {
        session.insert(host);
        // Each host's heartbeat is inserted as a separate fact alongside the host, so rules can
        // match on it directly.
        session.insert(host.getHeartbeat());
      }
      for (AlwaysWithAssignment fact : AlwaysWithAssignment
          .constructAll(this.sdp.getServiceHandlerRegistry(), services)) {
        session.insert(fact);
      }
      for (DbService service : services) {
        // Load the immutable configs before the service is detached
        service.getImmutableConfigs();
        session.insert(service);
        session.insert(new ServiceAssignment(service));
        session.insert(new ServiceConfiguration(service));

        for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
          session.insert(group);
          groups.add(group);
          for (DbRole role : group.getRoles()) {
            session.insert(role);
            roles.add(role);
            // Children are detached before their parent: roles, then their group, then the
            // service. The rules then work on objects detached from the entity manager.
            cmfEM.detach(role);
          }
          cmfEM.detach(group);
        }
        cmfEM.detach(service);
      }

      if (canAddMgmt) {
        // Management roles are only assigned if the user has admin
        // privileges
        session.insert(new MgmtAssignment());
      }
      if (canAddNav
          && sdp.getScmParamTrackerStore().get(ScmParams.AUTOASSIGN_NAV).booleanValue()) {
        session.insert(new NavigatorAssignment());
      }
      if (canAddMgmt && getFeatureManager()
          .hasFeature(ProductState.Feature.OPERATIONAL_REPORTS)
          && sdp.getScmParamTrackerStore().get(ScmParams.AUTOASSIGN_RMAN).booleanValue()) {
        session.insert(new ReportsManagerAssignment());
      }
      if (!cmfEM.findServicesByType("MAPREDUCE")
          .isEmpty() && canAddMgmt) {
        // Activity monitoring is only relevant when MapReduce is present
        session.insert(new AmonAssignment());
      }
      // Add CDX assignment
      final Boolean enableDataCollection =
          sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_MASTER_TELEMETRY);
      // The parameter may be unset and come back null; the null check avoids an unboxing failure
      // and treats null as disabled.
      if (enableDataCollection != null && enableDataCollection) {
        if (canAddMgmt) {
          session.insert(new CdxAssignment());
        }
      }
      // YarnAutoConfig is only inserted in the public cloud environment, and only when at least
      // one collected service has type YARN.
      if (env == ScmParams.CdpEnv.PUBLIC_CLOUD) {
        if (services.stream().anyMatch(
            s -> "YARN".equals(s.getServiceType()))) {
          session.insert(new YarnAutoConfig());
        }
      }
      // The AUTO_TLS_SERVICES value itself is inserted as a fact for the rules to match on.
      session.insert(sdp.getScmParamTrackerStore()
          .get(ScmParams.AUTO_TLS_SERVICES));

      // Each call focuses one agenda group and fires until no rules are left, so the order
      // matters: roles are assigned before aggregation, memory allocation precedes memory
      // configuration, and post-configuration runs last. MEMORY_ALLOCATION_RM and
      // RESOURCE_MANAGEMENT are not fired here.
      session.fireRules(RulesEngine.AgendaGroup.ROLE_ASSIGNMENT);
      session.fireRules(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT);
      session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION);
      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_CONFIGURATION);
      session.fireRules(RulesEngine.AgendaGroup.SERVICE_DEPENDENCY);
      session.fireRules(RulesEngine.AgendaGroup.POST_CONFIGURATION);

      RoleConfigGroupMerger merger = new RoleConfigGroupMerger();
      // findAllConfigs marks each config whose value differs from what was inserted with the
      // AUTO_CONFIG update context before the merger combines it with the groups and merge
      // directives.
      RoleConfigGroupMerger.Results results = merger.merge(
          services, session.findAllRoleConfigGroups(),
          session.findAllConfigs(), session.findAllMergeIntoExistingGroupDirectives());
      StringBuilder sb = new StringBuilder();
      // In the script, each new group's line comes before its new roles, and all configs follow
      // all groups. For example, if the rules add role R to an existing group G, only R's line is
      // written.
      for (DbRoleConfigGroup group : results.getGroups()) {
        if (!groups.contains(group)) {
          CliUtil.appendCLI(sb, group.toCLI());
        }
        for (DbRole role : group.getRoles()) {
          if (!roles.contains(role)) {
            CliUtil.appendCLI(sb, role.toCLI());
          }
        }
      }
      for (DbConfig config : results.getConfigs()) {
        CliUtil.appendCLI(sb, config.toCLI());
      }

      // The script is stored as UTF-8 bytes with type text/plain and file name
      // optimize_script.txt.
      cmd.setResultData(Utf8Utils.getBytes(sb.toString()));
      cmd.setResultDataMimeType("text/plain");
      cmd.setResultDataFilename("optimize_script.txt");
      cmd.succeed(I18n.t("message.command.optimizeCluster.success"));
    } finally {
      session.dispose();
    }
    // This runs only when executeImpl did not throw; a null end instant makes the Joda Duration
    // measure up to now.
    LOG.info("{} took {} to run", getName(), new Duration(start, null));
  }

  /**
   * The command is offered for every cluster, with no precondition.
   */
  @Override
  public boolean isAvailable(DbCluster target) {
    return true;
  }

  /**
   * Nothing runs after executeImpl, so there is no progress to update and nothing to abort.
   */
  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_OPTIMIZED;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.optimizeCluster.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.optimizeCluster.help");
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
