package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.MergeIntoExistingGroupDirective;
import com.wellerix.cmf.model.RoleConfigGroupMerger;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.AlwaysWithAssignment;
import com.wellerix.cmf.rules.AmonAssignment;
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
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knowledge about the cluster. In order to avoid hard-coding any assumptions
 * about host services here, this information comes from the rules which are
 * used to determine the existence of certain services in the cluster. This
 * class is essentially a wrapper around a rules session so we can output some
 * intermediate information (for later editing) to allow for the selective
 * dropping of host services.
 *
 * Note that this class opens a rules session in order to perform both the role
 * assignment and the service configuration. In order to clean up resources, the
 * methods which affect the rules session should be called in the following
 * order:
 *
 * <ol>
 *   <li>{@link #computeServiceRoleHostMap() }</li>
 *   <li>{@link #assignRole(String, String, DbHost)}
 *   <li>{@link #createAndConfigureServices(CmfEntityManager, OperationsManager) }</li>
 *   <li>Calls such as {@link #getAutoConfigs()},return the created services,
 *       and other "getter" calls</li>
 * </ol>
 */
public class RulesCluster implements Cluster {
  private static final Logger LOG = LoggerFactory.getLogger(RulesCluster.class);

  public static final String SOLR_SERVICE = "solr_service";
  private final ServiceDataProvider sdp;
  private final DbCluster cluster;
  private final Collection<DbHost> hosts;

  private final List<String> newServiceTypes;
  private final boolean addNavigatorRole;
  private final boolean canAddMgmt;
  private final Map<String, String> dependencies;
  private final Release serviceVersion;

  // The services created by the rules.
  private Map<String, DbService> createdServicesByType;

  // The roles created by the rules.
  private Set<DbRole> createdRoles = Sets.newLinkedHashSet();

  // Created roles which will be consumed by the role config group merger,
  // rather than directly placed into a role config group.
  private Set<DbRole> directiveRoles = Sets.newLinkedHashSet();

  // The rules session used to house all the logic for this class.
  private RulesEngine.RulesSession rulesSession;

  // The configs fired by the rules.
  private List<AutoConfig> autoconfigs;

  // Flag which determines whether or not role assignment has been computed yet.
  private boolean assigned;

  // Flag which determines whether or not this cluster has been auto-configured.
  private boolean persisted;

  // Force the use of serviceVersion while creating new services
  private boolean useServiceVersionForNewServices;

  public RulesCluster(ServiceDataProvider sdp,
      DbCluster cluster,
      Collection<DbHost> allHosts, List<String> serviceTypes,
      boolean addNavigatorRole, Release serviceVersion,
      Map<String, String> dependencies) {
    this(sdp, cluster, allHosts, serviceTypes, addNavigatorRole, serviceVersion,
        dependencies, false);
  }

  public RulesCluster(ServiceDataProvider sdp,
      DbCluster cluster,
      Collection<DbHost> allHosts, List<String> serviceTypes, 
      boolean addNavigatorRole, Release serviceVersion,
      Map<String, String> dependencies, 
      boolean useServiceVersionForNewServices) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(allHosts);
    Preconditions.checkNotNull(serviceTypes);
    Preconditions.checkNotNull(serviceVersion);
    Preconditions.checkNotNull(dependencies);
    // If the user gives us dependencies then he must give us exactly
    // one service type. Otherwise it's ambiguous as to which service
    // gets the dependency relationship.
    Preconditions.checkArgument(
        dependencies.isEmpty() ? true : serviceTypes.size() == 1);
    this.sdp = sdp;
    this.cluster = cluster;
    this.hosts = allHosts;
    this.newServiceTypes = serviceTypes;
    this.addNavigatorRole = addNavigatorRole;
    this.canAddMgmt = sdp.getCurrentUserManager()
        .hasAuthority(AuthScope.global(), "ROLE_ADMIN");
    this.dependencies = dependencies;
    this.serviceVersion = serviceVersion;
    this.useServiceVersionForNewServices = useServiceVersionForNewServices;
  }

  private RulesEngine.RulesSession createRulesSession(final CmfEntityManager cmfEM) {
    RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
    try {
      session.setGlobal("shr", sdp.getServiceHandlerRegistry());

      // We make the sorted host list available for role label assignment.
      List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
      session.setGlobal("sortedHosts", sortedHosts);

      // Add services. We can't set global roles here yet because we need
      // to know about all roles.
      Set<DbService> services = Sets.newHashSet();
      for (DbService newService : createdServicesByType.values()) {
        services.add(newService);
        session.insert(new ServiceConfiguration(newService));
        session.insert(new ServiceAssignment(newService));
      }

      // Without a cluster, every service is considered. MGMT and AUTH services are added only for
      // admins, matching the mgmt assignments in doRoleAssignment.
      services.addAll(cluster != null
          ? cmfEM.findServicesInCluster(cluster)
          : cmfEM.findAllServices());
      if (canAddMgmt) {
        services.addAll(cmfEM.findServicesByType("MGMT"));
        services.addAll(cmfEM.findServicesByType("AUTH"));
      }

      for (AlwaysWithAssignment fact : AlwaysWithAssignment.constructAll(
          sdp.getServiceHandlerRegistry(), services)) {
        session.insert(fact);
      }
      for (DbHost host : hosts) {
        session.insert(host);
        session.insert(host.getHeartbeat());
      }

      // Insert the data context along with the role config groups and roles
      // of its base services.
      if (cluster != null && cluster.getFromDataContext() != null) {
        session.insert(cluster.getFromDataContext());

        for (DbService service : cluster.getFromDataContext().getBaseServices()) {
          for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
            session.insert(group);
            for (DbRole role : group.getRoles()) {
              session.insert(role);
            }
          }
        }
      }

      // Insert facts for all known services.
      for (DbService service : services) {
        if (service.getServiceType().equals("MGMT") && canAddMgmt) {
          ManagementService mgmtServiceFact = new ManagementService();

          String navRoleType = MgmtServiceHandler.RoleNames.NAVIGATOR.name();
          boolean hasNavRole = !service.getRolesWithType(navRoleType).isEmpty();

          // A navigator role counts if the MGMT service already has one or if an earlier role
          // assignment created one in this instance. The flag is still set only when the feature
          // is present and the user holds the navigator authority.
          if (!hasNavRole) {
            for (DbRole role : createdRoles) {
              if (navRoleType.equals(role.getRoleType())) {
                hasNavRole = true;
                break;
              }
            }
          }
          if ((hasNavRole || addNavigatorRole)
              && sdp.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)
              && sdp.getCurrentUserManager().hasAuthority("AUTH_NAVIGATOR")) {
              mgmtServiceFact.setHasNavRole(true);
            
          }
          session.insert(mgmtServiceFact);
        } else if (service.getServiceType().equals("IMPALA")) {
          try {
            DbService yarn = ImpalaParams.YARN_FOR_RM.extractFromStringMap(
                service.getServiceConfigsMap(), service.getServiceVersion());
            // The Impala fact is inserted only when the referenced YARN service is among the known
            // services. A config value that fails to parse simply yields no fact.
            if (yarn != null && services.contains(yarn)) {
              session.insert(new ImpalaUsesYarnFact(service));
            }
          } catch (ParamParseException e) {
            // Nothing to do.
          }
        }

        // The service is inserted after its service-specific facts.
        session.insert(service);
        for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
          session.insert(group);
          for (DbRole role : group.getRoles()) {
            session.insert(role);
          }
        }
      }

      // Check if the cluster is kerberized or not.
      if (isClusterKerberized(cmfEM, services)) {
        session.insert(new KerberizedCluster());
      }

      for (DbRole role : createdRoles) {
        session.insert(role);
        session.insert(role.getRoleConfigGroup());
      }

      session.insert(sdp.getScmParamTrackerStore().get(ScmParams.AUTO_TLS_SERVICES));

      return session;
    } catch (RuntimeException e) {
      session.dispose();
      throw e;
    }
  }

  private boolean isClusterKerberized(final CmfEntityManager cmfEM,
      Collection<DbService> services) {
    List<DbService> secure = Lists.newArrayList();
    List<DbService> unsecure = Lists.newArrayList();
    for (DbService service : services) {
      ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
      if (sh.supportsConnectorType(DfsConnector.TYPE, ConnectorContext.of(service))) {
        List<DbService> category = sh.requiresCredentials(cmfEM, service)
            ? secure : unsecure;
        category.add(service);
      }
    }
    // A mix of secure and unsecure DFS services is logged and treated as kerberized.
    if (!secure.isEmpty() && !unsecure.isEmpty()) {
      LOG.warn("There exists both kerberized and non-kerberized DFS services"
          + " in cluster " + cluster);
      return true;
    }
    // Only DFS-capable services are counted. With no DFS service at all, both lists are empty and
    // this returns false, so a cluster without DFS is not treated as kerberized. With only secure
    // DFS services it is true; any unsecure one alone makes it false.
    return !secure.isEmpty();
  }

  /**
   * Create rules session and use it to compute role assignments.
   */
  private void doRoleAssignment(final CmfEntityManager cmfEM) {
    LOG.info("Beginning automatic role assignment");

    // Create the new services so that the rules session can process them.
    createServicesIfNeeded(cmfEM);

    rulesSession = createRulesSession(cmfEM);

    // This is a bit inefficient, but if this is called multiple times, we want
    // to guarantee that the roles which should be added are only added once.
    Set<DbRole> existingRoles = Sets.newHashSet(rulesSession.findAllRoles());

    if (addNavigatorRole) {
      rulesSession.insert(new NavigatorAssignment());
    }

    if (AppContext.getBeanByClass(FeatureManager.class)
        .hasFeature(ProductState.Feature.OPERATIONAL_REPORTS) && canAddMgmt) {
      rulesSession.insert(new ReportsManagerAssignment());
    }

    if (canAddMgmt) {
      LOG.info("Adding mgmt assignment");
      rulesSession.insert(new MgmtAssignment());
    }

    // Allow AmonAssignment only if MAPREDUCE is new or Already Present
    if (canAddMgmt &&
      (createdServicesByType.containsKey("MAPREDUCE") ||
      !cmfEM.findServicesByType("MAPREDUCE").isEmpty())) {
      rulesSession.insert(new AmonAssignment());
    }

    Boolean enableDataCollection = sdp.getScmParamTrackerStore().get(
        ScmParams.ENABLE_MASTER_TELEMETRY);
    // A null telemetry setting counts as disabled.
    if (enableDataCollection != null && enableDataCollection && canAddMgmt) {
      rulesSession.insert(new CdxAssignment());
    }

    rulesSession.fireRules(RulesEngine.AgendaGroup.ROLE_ASSIGNMENT);

    // Roles found after firing but missing from the snapshot are the new ones. createdRoles is a
    // linked set, so repeats collapse and insertion order is kept.
    for (DbRole role : rulesSession.findAllRoles()) {
      if (!existingRoles.contains(role)) {
        createdRoles.add(role);
      }
    }
    assigned = true;
    LOG.info("Ending automatic role assignment");
  }

  /**
   * Builds the dependency configs of the single newly created service from the
   * service names given by the caller, falling back to the cluster's data
   * context connector for required dependencies.
   */
  private Collection<DbConfig> doManualServiceDependencies(final CmfEntityManager cmfEM) {
    // The constructor allows dependencies only with exactly one service type, so the first created
    // service is the only one.
    DbService service = Iterables.getFirst(createdServicesByType.values(), null);
    Preconditions.checkNotNull(service);
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    ServiceHandler.DependencyList deps =
        sh.getDependencies(cmfEM, service, false);
    // Manual dependencies apply only to a service with nothing satisfied yet and at least one
    // unsatisfied dependency. Otherwise an IllegalArgumentException is thrown.
    Preconditions.checkArgument(deps.getSatisfied().size() == 0);
    Preconditions.checkArgument(deps.getUnsatisfied().size() != 0 ||
        deps.getUnsatisfiedOptional().size() != 0);
    Set<DbConfig> configs = Sets.newHashSet();
    for (ServiceParamSpec sps :
      sh.getConfigSpec().getServiceParams(service.getServiceVersion())) {
      DbConfig c = null;
      Set<String> serviceTypes = sps.getValidServiceTypes(
          sdp.getServiceHandlerRegistry(), serviceVersion,
          ConnectorContext.of(service));
      for (String serviceType : serviceTypes) {
        String serviceName = dependencies.get(serviceType);
        if (serviceName == null) {
          continue;
        }
        // At most one caller-supplied dependency may match a given parameter; a second match for
        // the same parameter throws.
        Preconditions.checkArgument(c == null);
        c = new DbConfig(service, sps.getTemplateName(), serviceName);
        configs.add(c);
      }
      // A required parameter with no caller-supplied value falls back to the cluster's single
      // DATA_CONTEXT_CONNECTOR, if there is one. If neither exists, the check below fails.
      if (sps.isRequired(serviceVersion)) {
        if (c == null) {
          DbService dataContextSvc = Iterables.getOnlyElement(cmfEM
              .findServicesInClusterByType(service.getCluster(),
                  "DATA_CONTEXT_CONNECTOR"), null);
          if (dataContextSvc != null) {
            c = new DbConfig(service, sps.getTemplateName(),
                dataContextSvc.getName());
            configs.add(c);
          }
        }
        Preconditions.checkNotNull(c);
      }
    }
    return configs;
  }

  @Override
  public void computeServiceRoleHostMap() {
    Preconditions.checkArgument(!assigned,
        "Role assignments have already been computed");
    Preconditions.checkArgument(!persisted,
        "Cluster has already been autoconfigured");
    Preconditions.checkArgument(rulesSession == null,
        "Rules session is already open");

    // The session is always disposed and cleared, even on failure, so createAndConfigureServices
    // later opens a fresh one instead of reusing this one.
    try {
      doRoleAssignment(CmfEntityManager.currentCmfEntityManager());
    } finally {
      if (rulesSession != null) {
        rulesSession.dispose();
        rulesSession = null;
      }
    }
  }

  private void createServicesIfNeeded(final CmfEntityManager cmfEM) {
    // Idempotent: the first call fixes the set of new services for the lifetime of this instance.
    if (createdServicesByType != null) {
      return;
    }
    createdServicesByType = Maps.newLinkedHashMap();

    final boolean useServiceVersionForNewServices = this.useServiceVersionForNewServices;

    // Create the set of services which will be included in this cluster. Note
    // that we do not commit the created services to the database here. This
    // allows us to discard any role assignments made for the services in the
    // cluster should something fail during auto-configuration.
    AuthScopeContext.privilegedMode(new Runnable() {
      @Override
      public void run() {
        // Non-cluster services such as MGMT are not attached to the cluster.
        for (String serviceType : newServiceTypes) {
          // Tries "hdfs", "hdfs2", "hdfs3", ... until both the name and the display name are free.
          // Suffix 1 is left off, so the first candidate is the bare lowercased type and the
          // display name is the plain humanized type. The loop has no upper bound; it ends at the
          // first unused pair.
          for (int i = 1;; i++) {
            String serviceName = StringUtils.lowerCase(serviceType) + (i == 1 ? "" : String.valueOf(i));
            DbService service = cmfEM.findServiceByName(serviceName);
            if (service != null) {
              // DB already contains a service with the same name.
              continue;
            }
            // Non-cluster services are looked up and created with a null cluster, so display-name
            // uniqueness is checked in that scope.
            DbCluster clusterToUse =
              ServiceHandlerRegistry.isNonClusterService(serviceType)
              ? null : cluster;
            String displayName = Humanize.humanizeServiceType(serviceType)
                + (i == 1 ? "" : "-" + String.valueOf(i));
            DbService existingService = cmfEM
              .findServiceByDisplayName(clusterToUse, displayName);
            if (existingService != null) {
              // DB already contains a service with the same display name.
              continue;
            }
            service = new DbService(clusterToUse, serviceName, serviceType);
            if (useServiceVersionForNewServices) {
              service.setServiceVersion(serviceVersion);
            }
            service.setDisplayName(displayName);
            RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM,
                sdp.getServiceHandlerRegistry().get(service), service);
            createdServicesByType.put(serviceType, service);
            break;
          }
        }
      }
    });
  }

  @Override
  public void assignRole(String serviceType, String roletype, DbHost host) {
    Preconditions.checkArgument(!persisted,
        "Cluster has already been autoconfigured");
    Preconditions.checkArgument(rulesSession == null,
        "Rules session is already open");

    final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    createServicesIfNeeded(cmfEM);
    // Null if serviceType was not among the requested service types; the role name and handler
    // lookups below then receive a null service.
    DbService service = createdServicesByType.get(serviceType);
    String name = DbRoleNameGenerator.generate(service, host, roletype);
    DbRoleConfigGroup group;
    // Gateway roles share the base group. Any other manually assigned role gets its own group
    // named after the role.
    if (sdp.getServiceHandlerRegistry().get(service).getRoleHandler(roletype)
        instanceof AbstractGatewayRoleHandler) {
      // Gateway roles go into the base role config group.
      group = service.getBaseRoleConfigGroup(roletype);
    } else {
      group = new DbRoleConfigGroup(roletype, name);
      group.setService(service);
    }
    DbRole role = new DbRole(name, roletype);
    role.setHost(host);
    role.setService(service);
    // Only the group takes the role in: the service does when the role is created.
    group.getRoles().add(role);
    role.setRoleConfigGroup(group);
    createdRoles.add(role);
    assigned = true;
  }

  @Override
  public Map<String, List<ServiceRoleHost>> getServiceRoleHostListByServiceType() {
    Preconditions.checkState(assigned,
        "Role assignments have not yet been computed");
    Map<String, List<ServiceRoleHost>> srhs = Maps.newHashMap();
    for (String serviceType : createdServicesByType.keySet()) {
      srhs.put(serviceType, Lists.<ServiceRoleHost>newArrayList());
    }
    for (DbRole role : createdRoles) {
      String serviceType = role.getService().getServiceType();
      // Roles consumed by merge directives are excluded, as are roles of services not created
      // here. Every created service type gets an entry, even if it has no roles.
      if (!directiveRoles.contains(role) && srhs.containsKey(serviceType)) {
        srhs.get(serviceType).add( new ServiceRoleHost(role.getService().getName(),
            role.getRoleType(), role.getHost()));
      }
    }
    return srhs;
  }

  @Override
  public List<ServiceRoleHost> getServiceRoleHostList() {
    Preconditions.checkState(assigned,
      "Role assignments have not yet been computed");
    List<ServiceRoleHost> srhs = Lists.newArrayListWithExpectedSize(createdRoles.size());
    for (DbRole role : createdRoles) {
      if (directiveRoles.contains(role)) {
        continue;
      }
      srhs.add(new ServiceRoleHost(role.getService().getName(),
        role.getRoleType(), role.getHost()));
    }
    return srhs;
  }

  @Override
  public void createAndConfigureServices(final CmfEntityManager cmfEM,
      final OperationsManager om) {
    Preconditions.checkArgument(!persisted,
        "Cluster has already been autoconfigured");
    Preconditions.checkArgument(rulesSession == null,
        "Rules session is already open");
    ScmParams.CdpEnv env = ScmHandler.getScmConfigValue(ScmParams.CDP_ENV, cmfEM.getScmConfigProvider());

    // Without prior assignment, roles are computed now and the session is kept open for
    // configuration. After computeServiceRoleHostMap, whose session was already disposed, a fresh
    // one is built.
    if (!assigned) {
      doRoleAssignment(cmfEM);
    } else if (rulesSession == null){
      // If we've already computed services and role assignments, just start
      // a new rules session.
      rulesSession = createRulesSession(cmfEM);
    }

    // Must run after the session exists so the dependency configs are inserted before the
    // configuration rules fire.
    if (!dependencies.isEmpty()) {
      for (DbConfig c: doManualServiceDependencies(cmfEM)) {
        rulesSession.insert(c);
      }
    }

    try {
      Preconditions.checkNotNull(createdServicesByType);
      Preconditions.checkNotNull(rulesSession);

      // Adding resource management rules if necessary
      if (env == ScmParams.CdpEnv.PUBLIC_CLOUD && createdServicesByType.get("YARN") != null) {
        rulesSession.insert(new YarnAutoConfig());
      }

      // Storing a copy of roles to detect roles added by the remaining rules
      Set<DbRole> existingRoles = Sets.newHashSet(rulesSession.findAllRoles());

      // Now begin adding configs and creating DB entities.
      LOG.info("Beginning service and role creation");

      LOG.info("Firing remaining rules");

      // The agenda groups fire in this order because later groups depend on facts produced by
      // earlier ones, such as memory allocation before memory configuration.
      rulesSession.fireRules(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT);
      rulesSession.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      rulesSession.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION);
      rulesSession.fireRules(RulesEngine.AgendaGroup.MEMORY_CONFIGURATION);
      rulesSession.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
      // Dependency wiring by the rules is skipped only when the caller supplied the dependencies
      // manually.
      if (dependencies.isEmpty()) {
        rulesSession.fireRules(RulesEngine.AgendaGroup.SERVICE_DEPENDENCY);
      }
      rulesSession.fireRules(RulesEngine.AgendaGroup.POST_CONFIGURATION);

      for (DbRole role : rulesSession.findAllRoles()) {
        if (!existingRoles.contains(role)) {
          createdRoles.add(role);
        }
      }

      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

      List<AutoConfig> acs = Lists.newArrayList();
      Set<DbService> createdServices = Sets.newHashSet(createdServicesByType.values());

      // Now extract the config delta from working memory.
      Set<DbRoleConfigGroup> groups = Sets.newHashSet();
      Set<DbConfig> configs = Sets.newHashSet();
      LOG.info("Extracting config changes");

      // Put the service configs in place.
      configs.addAll(rulesSession.findAllConfigs());

      for (DbService service : createdServices) {
        for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
          groups.add(group);
        }
      }

      // Add all the role config groups for all the newly created roles.
      groups.addAll(Collections2.transform(createdRoles,
          new Function<DbRole, DbRoleConfigGroup>() {
        @Override
        public DbRoleConfigGroup apply(DbRole in) {
          return in.getRoleConfigGroup();
        }
      }));

      // Roles with merge directives are merged into existing role config
      // groups rather than placed into new ones.
      Set<MergeIntoExistingGroupDirective> mergerDirectives =
          Sets.newHashSet(rulesSession.findAllMergeIntoExistingGroupDirectives());
      for (MergeIntoExistingGroupDirective directive : mergerDirectives) {
        directiveRoles.add(directive.getRole());
      }

      RoleConfigGroupMerger merger = new RoleConfigGroupMerger(
          RoleConfigGroupUtils.HUMANIZED_GENERATOR);
      RoleConfigGroupMerger.Results results =
          merger.merge(createdServices, groups, configs, mergerDirectives);

      // Now commit to the database.
      LOG.info("Persisting services, role config groups, and roles");

      for (DbService newService : createdServices) {
        om.createService(cmfEM, newService);
      }
      for (DbRoleConfigGroup newGroup : results.getGroups()) {
        // Detach the roles from the group and create them one by one once
        // the group itself exists. A group of a service not created here keeps
        // its roles: only the roles created here are detached and created.
        Set<DbRole> roles = newGroup.getRoles();
        if (!createdServices.contains(newGroup.getService())) {
          roles = Sets.newHashSet(Sets.intersection(roles, createdRoles));
          if (roles.isEmpty()) {
            continue;
          }
          newGroup.getRoles().removeAll(roles);
        } else {
          newGroup.setRoles(Sets.<DbRole>newHashSet());
        }

        // Handle base role config group separately because we don't persist
        // base role config groups (they're auto-created), nor a group the
        // service has already.
        if (!newGroup.isBase()
            && !newGroup.getService().getRoleConfigGroups().contains(newGroup)) {
          om.createRoleConfigGroup(cmfEM, newGroup, null);
        }

        for (DbRole newRole : roles) {
          // Base groups are auto-created with the service, so their roles are re-pointed to the
          // service's own base group for that role type.
          if (newGroup.isBase()) {
            newRole.setRoleConfigGroup(
                newRole.getService().getBaseRoleConfigGroup(newRole.getRoleType()));
          }
          om.createRole(cmfEM, newRole);
        }
      }

      // Runs after persistence and looks the Solr service up by the name held in the config value.
      // A config naming no existing service would make solr null here.
      setDisplayNameForInfraSolr(cmfEM, om, configs);

      LOG.info("Creating autoconfigs");

      AutoConfigAdapter aca =
        new AutoConfigAdapter(shr, sdp.getFeatureManager(),
            createdServices, createdRoles);
      acs.addAll(aca.adapt(results.getConfigs()));
      acs.addAll(aca.getEditableConfigs(results.getConfigs()));

      this.autoconfigs =  acs;

      LOG.info("Done with service and role creation");

    } finally {
      rulesSession.dispose();
      rulesSession = null;
    }
    // Marks configuration as done; this and the getters depend on it to enforce the call order.
    persisted = true;
  }

  /**
   * Ranger and Atlas share a Solr service named CDP-INFRA-SOLR. This method
   * finds the Solr service they are configured to use and sets its display
   * name accordingly.
   */
  private void setDisplayNameForInfraSolr(final CmfEntityManager cmfEM,
                                          final OperationsManager om,
                                          final Set<DbConfig> configs) {

    for (DbConfig config : configs) {
      String serviceType = config.getService().getServiceType();
      if (!"ATLAS".equals(serviceType)
        && !"RANGER".equals(serviceType)) {
        continue;
      }

      if (!SOLR_SERVICE.equals(config.getAttr())) {
        continue;
      }

      DbService solr = om.getService(cmfEM, config.getValue());
      if (!"CDP-INFRA-SOLR".equals(solr.getDisplayName())) {
        solr.setDisplayName("CDP-INFRA-SOLR");
      }

    }
  }

  @Override
  public ImmutableList<AutoConfig> getAutoConfigs() {
    Preconditions.checkArgument(persisted,
        "Cluster has not yet been autoconfigured");
    Preconditions.checkArgument(rulesSession == null,
        "Rules session is already open");
    // autoconfigs is null after clearAutoConfigs, which makes copyOf throw here.
    return ImmutableList.copyOf(autoconfigs);
  }

  @Override
  public void clearAutoConfigs() {
    Preconditions.checkArgument(persisted,
        "Cluster has not yet been autoconfigured");
    Preconditions.checkArgument(rulesSession == null,
        "Rules session is already open");
    this.autoconfigs = null;
  }

  @Override
  public List<Long> getCreatedServiceIds(final CmfEntityManager cmfEM) {
    Preconditions.checkArgument(persisted,
        "Cluster has not yet been autoconfigured");

    // IDs come from the services persisted by createAndConfigureServices.
    return Lists.newArrayList(Collections2.transform(createdServicesByType.values(),
        new Function<DbService, Long>() {
      @Override
      public Long apply(DbService input) {
        return input.getId();
      }
    }));
  }

  @Override
  public Collection<String> getHostNames() {
    return Lists.newArrayList(
        Collections2.transform(hosts, new Function<DbHost, String>() {
      @Override
      public String apply(DbHost input) {
        return input.getName();
      }
    }));
  }

  @Override
  public void assignServiceDisplayName(String serviceType, String displayName) {
    // Meant to be called before persistence; throws a NullPointerException for a type that was not
    // created, or before services exist.
    createdServicesByType.get(serviceType).setDisplayName(displayName);
  }
}
