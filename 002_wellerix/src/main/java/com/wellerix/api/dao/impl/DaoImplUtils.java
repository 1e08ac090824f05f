/*
 * Runs rules-engine sessions that recommend role assignments and configuration for one cluster's
 * services, or for non-cluster services when the cluster is null, and persists the outcome through
 * OperationsManager. createRulesSession seeds facts that both flows need: hosts with heartbeats,
 * services, Impala-on-YARN facts and management-service facts. Each public flow then adds its own
 * facts, fires agenda groups in a fixed order, reads results back from the session and disposes
 * the session in a finally block. Role assignment creates only roles that did not exist before
 * firing. Configuration moves every role into a private group, lets RoleConfigGroupMerger combine
 * the recommendations, then maps merged groups onto existing base or same-named groups before
 * saving configs.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleConfigGroupMerger;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.AlwaysWithAssignment;
import com.wellerix.cmf.rules.CdxAssignment;
import com.wellerix.cmf.rules.ImpalaUsesYarnFact;
import com.wellerix.cmf.rules.KerberizedCluster;
import com.wellerix.cmf.rules.ManagementService;
import com.wellerix.cmf.rules.MgmtAssignment;
import com.wellerix.cmf.rules.NavigatorAssignment;
import com.wellerix.cmf.rules.ReportsManagerAssignment;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.rules.ServiceAssignment;
import com.wellerix.cmf.rules.ServiceConfiguration;
import com.wellerix.cmf.rules.YarnAutoConfig;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DaoImplUtils {
  private static final Logger LOG =
          LoggerFactory.getLogger(DaoImplUtils.class);

  /**
   * Supplies the rules engine, feature manager, current-user checks and parameter store; session
   * globals and the Kerberos check take the handler registry from here, while the injected
   * serviceHandlerRegistry field serves assignment construction and param-spec lookup.
   */
  private final ServiceDataProvider sdp;
  private final OperationsManager operationsManager;
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  @Autowired
  public DaoImplUtils(ServiceDataProvider sdp,
                      OperationsManager operationsManager,
                      ServiceHandlerRegistry serviceHandlerRegistry) {
    this.sdp = sdp;
    this.operationsManager = operationsManager;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  /**
   * Initializes a rules session with common facts, such as the list of hosts,
   * the list of services and heartbeats.
   */
  private RulesEngine.RulesSession createRulesSession(CmfEntityManager cmfEM,
          DbCluster cluster) {
    // The session is begun outside the try, so only failures while seeding dispose it; on success
    // the caller owns the session and must dispose it.
    RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
    try {
      session.setGlobal("shr", sdp.getServiceHandlerRegistry());
      Collection<DbHost> hosts = getHosts(cmfEM, cluster);
      // The global carries the hosts in the order ClusterUtils.getSortedHosts returns, while the
      // facts below are inserted in the collection's own order.
      List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
      session.setGlobal("sortedHosts", sortedHosts);
      for (DbHost host : hosts) {
        session.insert(host);
        session.insert(host.getHeartbeat());
      }
      List<DbService> services = getServices(cmfEM, cluster);
      for (DbService service : services) {
        if (service.getServiceType().equals("IMPALA")) {
          try {
            // Insert a fact when an Impala service uses a YARN service
            // that is among the session's services.
            DbService yarn = ImpalaParams.YARN_FOR_RM.extractFromStringMap(
                service.getServiceConfigsMap(), service.getServiceVersion());
            // The fact is inserted only when the referenced YARN service is one of this session's
            // services; a null reference or a YARN service outside the list adds nothing.
            if (yarn != null && services.contains(yarn)) {
              session.insert(new ImpalaUsesYarnFact(service));
            }
          } catch (ParamParseException e) {
            // A parse failure is only logged, so the Impala service is still inserted below, just
            // without the fact.
            LOG.error("Unable to parse param spec: {}", e);
          }
        } else if (service.getServiceType().equals("MGMT")) {
          // Tell the management service whether navigator can be added.
          boolean canAddNav = sdp.getFeatureManager().hasFeature(
                  ProductState.Feature.NAVIGATOR)
                  && sdp.getCurrentUserManager().hasAuthority(
                  "AUTH_NAVIGATOR");
          ManagementService mgmtServiceFact = new ManagementService();
          mgmtServiceFact.setHasNavRole(canAddNav);
          session.insert(mgmtServiceFact);

          // Use the boolean parameters to indicate that
          // roles should be assigned to hosts.
          // Check the various feature flags.
          if (canAddNav && sdp.getScmParamTrackerStore().get(ScmParams.AUTOASSIGN_NAV)) {
            session.insert(new NavigatorAssignment());
          }
          if (sdp.getFeatureManager().hasFeature(ProductState.Feature.OPERATIONAL_REPORTS)
              && sdp.getScmParamTrackerStore().get(ScmParams.AUTOASSIGN_RMAN)) {
            session.insert(new ReportsManagerAssignment());
          }
          // The telemetry flag is read as a nullable Boolean, so an unset value counts as
          // disabled.
          Boolean enableDataCollection = sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_MASTER_TELEMETRY);
          if (enableDataCollection != null && enableDataCollection.booleanValue()) {
            session.insert(new CdxAssignment());
          }
        }
        // Every service is inserted whatever its type, after any type-specific facts.
        session.insert(service);
      }
      return session;
    } catch (RuntimeException e) {
      // The session is disposed before the exception is rethrown, because the caller never
      // receives it and cannot dispose it itself.
      LOG.error("Exception while generating recommendations: {}", e);
      session.dispose();
      throw e;
    }
  }

  public void runRoleAssignmentRules(CmfEntityManager cmfEM) {
    // A null cluster selects non-cluster services and all hosts, through getServices and getHosts.
    runRoleAssignmentRules(cmfEM, null);
  }

  public void runRoleAssignmentRules(CmfEntityManager cmfEM, DbCluster cluster) {
    Instant start = new Instant();
    RulesEngine.RulesSession session = createRulesSession(cmfEM, cluster);

    try {
      // Comes from the same getServices call that seeded the session, so existingRoles covers the
      // services the rules see.
      List<DbService> services = getServices(cmfEM, cluster);
      // Set existing roles to find the difference when we generate all roles
      // in the rules engine.
      Set<DbRole> existingRoles = Sets.newHashSet();
      for (DbService service : services) {
        session.insert(new ServiceAssignment(service));
        for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
          session.insert(group);
          for (DbRole role : group.getRoles()) {
            session.insert(role);
          }
        }
        existingRoles.addAll(service.getRoles());
      }
      // One fact per assignment that AlwaysWithAssignment.constructAll derives from the registry
      // and the service list.
      for (AlwaysWithAssignment assignment : AlwaysWithAssignment.constructAll(
              serviceHandlerRegistry, services)) {
        session.insert(assignment);
      }
      // Management role assignment facts are added only for users with ROLE_ADMIN.
      if (sdp.getCurrentUserManager().hasAuthority("ROLE_ADMIN")) {
        session.insert(new MgmtAssignment());
      }

      // ROLE_ASSIGNMENT fires before POST_ROLE_ASSIGNMENT.
      session.fireRules(RulesEngine.AgendaGroup.ROLE_ASSIGNMENT);
      session.fireRules(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT);
      // Built after the rules fire, mapping each service to its base groups keyed by role type; a
      // new role is placed using this map.
      Map<DbService, Map<String, DbRoleConfigGroup>> service2Roletype2BaseRCG =
          Maps.newHashMap();
      for (DbService service : services) {
        Map<String, DbRoleConfigGroup> roletype2BaseRCG = Maps.newHashMap();
        for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
          if (group.isBase()) {
            roletype2BaseRCG.put(group.getRoleType(), group);
          }
        }
        service2Roletype2BaseRCG.put(service, roletype2BaseRCG);
      }
      // Assign non-existing roles to hosts.
      for (DbRole role : session.findAllRoles()) {
        if (!existingRoles.contains(role)) {
          // Put the new role into the base group of its role type.
          role.setRoleConfigGroup(
                  service2Roletype2BaseRCG.get(role.getService()).get(role.getRoleType()));
          operationsManager.createRole(cmfEM, role);
        }
      }
    } finally {
      session.dispose();
    }
    // Joda treats a null end instant as now, so this logs the time elapsed since start.
    LOG.info("Generating role assignment recommendations took {} to run",
      new Duration(start, null));
  }

  public void runConfigurationRules(CmfEntityManager cmfEM) {
    runConfigurationRules(cmfEM, null);
  }

  /**
   * Unlike runConfigurationRules, custom groups are filtered out here instead of making the run
   * fail.
   */
  public void runConfigurationRulesSkipNonBase(CmfEntityManager cmfEM,
          DbCluster cluster) {
    internalRunConfigurationRules(cmfEM, cluster, true);
  }

  public void runConfigurationRules(CmfEntityManager cmfEM, DbCluster cluster) {
    internalRunConfigurationRules(cmfEM, cluster, false);
  }

  private void internalRunConfigurationRules(CmfEntityManager cmfEM,
          DbCluster cluster, boolean skipNonBase) {
    Instant start = new Instant();
    // Of the environment values, only PUBLIC_CLOUD changes behaviour, by enabling the YARN
    // auto-config fact.
    ScmParams.CdpEnv env =
            ScmHandler.getScmConfigValue(ScmParams.CDP_ENV, cmfEM.getScmConfigProvider());
    Collection<DbService> services = getServices(cmfEM, cluster);
    cmfEM.findAllUsers();

    RulesEngine.RulesSession session = createRulesSession(cmfEM, cluster);

    try {
      for (DbService service : services) {
        Set<DbRoleConfigGroup> roleConfigGroups = service.getRoleConfigGroups();
        if (skipNonBase) {
          // The filter yields a new set, so the service's own group set is left unchanged and the
          // check below passes for every group that remains.
          roleConfigGroups = Sets.newHashSet(Collections2.filter(roleConfigGroups,
                  new Predicate<DbRoleConfigGroup>() {
                    @Override
                    public boolean apply(
                            DbRoleConfigGroup input) {
                      return input.isBase();
                    }
                  }));
        }
        for (DbRoleConfigGroup group : roleConfigGroups) {
          // Without skipNonBase, any custom group throws IllegalArgumentException naming it; the
          // check runs per service, so services earlier in the loop already have their roles moved
          // into private groups when it fails.
          Preconditions.checkArgument(group.isBase(),
                  "Custom role config groups cannot be automatically configured: "
                          + group.getDisplayName());
        }

        // Move each role into its own private role config group.
        for (DbRole role : service.getRoles()) {
          // The role leaves its old group first so it sits in exactly one group; the private group
          // takes the role's type and name and at this point exists only in the session.
          role.getRoleConfigGroup().removeRole(role);
          DbRoleConfigGroup newGroup = new DbRoleConfigGroup(role.getRoleType(), role.getName());
          newGroup.setService(service);
          newGroup.addRole(role);
          session.insert(newGroup);
          session.insert(role);
        }
        // The service's own groups go in beside the private ones, so the session holds both.
        for (DbRoleConfigGroup group : roleConfigGroups) {
          session.insert(group);
        }
      }
      for (DbService service : services) {
        session.insert(new ServiceConfiguration(service));
      }
      // Throws IllegalArgumentException when the services include more than one HDFS service.
      if (isClusterKerberized(cmfEM, services)) {
        session.insert(new KerberizedCluster());
      }
      // Management services are looked up across the whole entity manager, not just the services
      // list; the fact is inserted only if one exists, marking Navigator present when any of them
      // has a Navigator role and the feature is on.
      Collection<DbService> mgmtServices = cmfEM.findServicesByType("MGMT");
      if (!mgmtServices.isEmpty()) {
        ManagementService mgmtServiceFact = new ManagementService();
        String navRoleType = MgmtServiceHandler.RoleNames.NAVIGATOR.name();
        for (DbService service : mgmtServices) {
          if (!service.getRolesWithType(navRoleType).isEmpty() &&
                  sdp.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)) {
            mgmtServiceFact.setHasNavRole(true);
            break;
          }

        }
        session.insert(mgmtServiceFact);
      }
      // YarnAutoConfig is inserted only in a public-cloud environment that has a YARN service.
      if (env == ScmParams.CdpEnv.PUBLIC_CLOUD && services.stream().anyMatch(s -> "YARN"
              .equals(s.getServiceType()))) {
        session.insert(new YarnAutoConfig());
      }
      // The stored AUTO_TLS_SERVICES value itself is inserted as a fact.
      session.insert(sdp.getScmParamTrackerStore().get(ScmParams.AUTO_TLS_SERVICES));
      // Groups fire one after another in this order, starting at POST_ROLE_ASSIGNMENT because this
      // flow does not run ROLE_ASSIGNMENT.
      session.fireRules(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT);
      session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_CONFIGURATION);
      session.fireRules(RulesEngine.AgendaGroup.SERVICE_DEPENDENCY);
      session.fireRules(RulesEngine.AgendaGroup.POST_CONFIGURATION);

      // Move the recommendations to the DAO domain model and create
      // the updates to persist.
      RoleConfigGroupMerger merger = new RoleConfigGroupMerger(
              RoleConfigGroupUtils.HUMANIZED_GENERATOR);
      // The merger receives the services plus the session's groups, configs and merge directives,
      // and returns the groups and configs to persist.
      RoleConfigGroupMerger.Results results = merger.merge(services,
              session.findAllRoleConfigGroups(),
              session.findAllConfigs(),
              session.findAllMergeIntoExistingGroupDirectives());
    /*
     * The roles may currently be assigned to roleConfigGroups
     * that are private to the role.  So, for each group, find a
     * common group for any roles that are associated to the group.
     */
      // The roles of merged base groups point at the service's own base group at once: a new
      // group's persist below cascades through the service's roles, and would otherwise save the
      // merged base group as a second base group.
      for (DbRoleConfigGroup group : results.getGroups()) {
        if (group.isBase()) {
          for (DbRole role : group.getRoles()) {
            role.setRoleConfigGroup(
                group.getService().getBaseRoleConfigGroup(group.getRoleType()));
          }
        }
      }
      // Keyed by the persistent target group; the linked multimap keeps the order of the results,
      // so roles move in that order.
      Multimap<DbRoleConfigGroup, DbRole> group2Roles =
              LinkedHashMultimap.create();
      Map<DbRoleConfigGroup, DbRoleConfigGroup> newGroup2ExistingGroup =
              Maps.newHashMap();
      for (DbRoleConfigGroup group : results.getGroups()) {
        Set<DbRole> groupRoles = group.getRoles();
        // The merged group's roles are detached here and re-attached below to the target group, so
        // a merged group persisted as new starts empty.
        group.setRoles(Sets.<DbRole>newHashSet());
        DbRoleConfigGroup existingGroup;
        // For example, a merged base DATANODE group holding dn1 and dn2 maps to the service's base
        // DATANODE group, which then receives both roles.
        if (group.isBase()) {
          existingGroup = group.getService().getBaseRoleConfigGroup(group.getRoleType());
        } else {
          // Reuse an existing group with the same name, if any.
          existingGroup = findExistingGroup(group);
          if (existingGroup == null) {
            existingGroup = group;
            // A new non-base group is persisted before any role is moved into it or any config
            // points at it.
            operationsManager.createRoleConfigGroup(cmfEM, group, null);
          }
        }
        // This mapping redirects each config from its merged group to the persistent target.
        newGroup2ExistingGroup.put(group, existingGroup);
        group2Roles.putAll(existingGroup, groupRoles);
      }
      for (Map.Entry<DbRoleConfigGroup, DbRole> e : group2Roles.entries()) {
        DbRoleConfigGroup group = e.getKey();
        DbRole role = e.getValue();
        // Roles bound for a base group move in memory only; roles bound for other groups move
        // through OperationsManager one at a time.
        if (group.isBase()) {
          role.getRoleConfigGroup().removeRole(role);
          group.addRole(role);
          continue;
        }
        operationsManager.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), group);
      }

      for (DbConfig config : results.getConfigs()) {
        // A config whose merged group is not among the results groups gets a null group here.
        config.setRoleConfigGroup(
                newGroup2ExistingGroup.get(config.getRoleConfigGroup()));
        operationsManager.setConfig(cmfEM,
                serviceHandlerRegistry.getParamSpecFatal(config),
                config);
      }
    } finally {
      session.dispose();
    }
    LOG.info("Generating configuration recommendations took {} to run",
      new Duration(start, null));
  }

  private DbRoleConfigGroup findExistingGroup(final DbRoleConfigGroup group) {
    // Returns the first group of the same role type in the service whose name equals the merged
    // group's name, or null when none matches.
    return Iterables.find(
            group.getService().getRoleConfigGroups(group.getRoleType()),
            new Predicate<DbRoleConfigGroup>() {
              @Override
              public boolean apply(DbRoleConfigGroup input) {
                return input.getName().equals(group.getName());
              }
            }, null);
  }

  private List<DbService> getServices(CmfEntityManager cmfEM,
          DbCluster cluster) {
    // A null cluster returns the non-cluster services, copied into a new list.
    if (cluster == null) {
      // Cover the special case of non-cluster services.
      return Lists.newArrayList(ServiceHandlerRegistry.getNonClusterDbServices(cmfEM));
    }
    List<DbService> services = cmfEM.findServicesInCluster(cluster);
    return services;
  }

  private Collection<DbHost> getHosts(CmfEntityManager cmfEM,
          DbCluster cluster) {
    // A null cluster means every host known to the entity manager is used.
    return cluster == null ? cmfEM.findAllHosts() : cluster.getHosts();
  }

  /**
   * Determines whether the cluster is kerberized.
   *
   * @return whether the cluster's HDFS service requires credentials.
   */
  private boolean isClusterKerberized(CmfEntityManager cmfEM,
          Collection<DbService> services) {
    // A set gathers the HDFS services; none gives false, more than one throws
    // IllegalArgumentException, and exactly one leaves the answer to that service's handler.
    Set<DbService> hdfsServices = Sets.newHashSet();
    for (DbService service : services) {
      if ("HDFS".equals(service.getServiceType())) {
        hdfsServices.add(service);
      }
    }
    Preconditions.checkArgument(hdfsServices.size() <= 1,
            "Cluster cannot have more than one HDFS service.");
    if (hdfsServices.isEmpty()) {
      return false;
    }

    DbService hdfs = Iterables.getOnlyElement(hdfsServices);
    ServiceHandler hdfsServiceHandler = sdp.getServiceHandlerRegistry().get(hdfs);
    return hdfsServiceHandler.requiresCredentials(cmfEM, hdfs);
  }
}
