/*
 * Builds the model behind the wizard's role-assignment page. It holds a list of hosts, each with
 * its existing roles sorted into ignored, dependency and other lists, and a list of services, each
 * with per-role-type host assignments plus minimum and maximum counts, all exposed to JSON through
 * @JsonProperty. The add-service factory takes proposed Assignments per service type, while the
 * add-role factories take an existing service and derive its current roles from the hosts. Every
 * factory creates an empty instance, fills hosts through addHosts, then builds Service objects
 * from role-type maps made by the buildEmptyMap helpers.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.web.common.CurrentUser;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that encapsulates data that is used as model in the wizard role
 * assignment page. This simplifies templating logic by moving some logic in
 * java.
 */
public class WizardRoleAssignmentData {

  /**
   * Input for one service in the add-service path. Null dependency names or assignment lists
   * become empty immutable collections, so later loops need no null checks; non-null arguments are
   * stored as given, not copied.
   */
  public static class Assignment {
    public final String serviceType;
    public final Set<String> dependencyNames;
    public final List<ServiceRoleHost> srhList;

    public Assignment(String serviceType, Set<String> dependencyNames, List<ServiceRoleHost> srhList) {
      // A null service type fails here with NullPointerException.
      Preconditions.checkNotNull(serviceType);
      this.serviceType = serviceType;

      if (dependencyNames != null)
        this.dependencyNames = dependencyNames;
      else
        this.dependencyNames = ImmutableSet.of();

      if (srhList != null)
        this.srhList = srhList;
      else
        this.srhList = ImmutableList.of();
    }
  };

  /**
   * Copies the service name, service type and role type of one role at construction, for JSON
   * output.
   */
  static class ServiceRoleType {
    @JsonProperty
    public final String serviceName;
    @JsonProperty
    public final String serviceType;
    @JsonProperty
    public final String roleType;

    ServiceRoleType(DbRole role) {
      this.serviceName = role.getService().getName();
      this.serviceType = role.getService().getServiceType();
      this.roleType = role.getRoleType();
    }
  }

  /**
   * Represent a host workflow can assign roles to
   */
  static class Host {
    @JsonProperty
    public final long id;
    @JsonProperty
    public final String hostId; 
    @JsonProperty
    public final String hostName;
    @JsonProperty
    public final String health;
    @JsonProperty
    public final String rackId;
    @JsonProperty
    public final String ipAddress;
    @JsonProperty
    public final Long numCores;
    @JsonProperty
    public final Long totalPhysMemBytes;
    @JsonProperty
    public final List<ServiceRoleType> depList = Lists.newArrayList();
    @JsonProperty
    public final List<ServiceRoleType> ndpList = Lists.newArrayList();
    @JsonProperty
    public final List<ServiceRoleType> ignList = Lists.newArrayList();

    Host(DbHost dbHost, HostHandler hh, Set<String> dependencyNames, Set<String> ignored) {
      this.id = dbHost.getId();
      this.hostId = dbHost.getHostId();
      // Health is stored as the enum constant's name.
      this.health = hh.health(dbHost).name();
      this.hostName = dbHost.getName();
      this.rackId = dbHost.getRackId();
      this.ipAddress = dbHost.getIpAddress();
      this.numCores = dbHost.getNumCores();
      this.totalPhysMemBytes = dbHost.getTotalPhysMemBytes();
      // Each role lands in exactly one list, and ignored is checked first: with ignored {S} and
      // dependencies {S, D}, a role of S goes to ignList, one of D to depList, and one of E to
      // ndpList.
      for (DbRole role : dbHost.getRoles()) {
        String serviceName = role.getService().getName();
        ServiceRoleType srt = new ServiceRoleType(role);
        if (ignored.contains(serviceName)) {
          ignList.add(srt);
        } else if (dependencyNames.contains(serviceName)) {
          depList.add(srt);
        } else {
          ndpList.add(srt);
        }
      }
    }
  }

  /**
   * For specific role type, store the list of selected hosts.
   */
  static class RoleTypeAssignment {
    @JsonProperty
    public final List<String> oldHostAssignments = Lists.newArrayList();
    @JsonProperty
    public final List<String> newHostAssignments = Lists.newArrayList();
    @JsonProperty
    public final boolean isSlave;
    @JsonProperty
    public final String roleType;
    @JsonProperty
    public final int minCount;
    @JsonProperty
    public final int maxCount;

    /**
     * Both lists are reduced to host ids in their given order; duplicates are kept.
     */
    RoleTypeAssignment(List<ServiceRoleHost> newSrhList,
        List<ServiceRoleHost> oldSrhList,
        RoleHandler rh,
        int minCount,
        int maxCount) {
      this.isSlave = rh.isSlave();
      this.roleType = rh.getRoleName();
      this.minCount = minCount;
      this.maxCount = maxCount;

      for (ServiceRoleHost srh : newSrhList) {
        this.newHostAssignments.add(srh.getHostId());
      }

      for (ServiceRoleHost srh : oldSrhList) {
        this.oldHostAssignments.add(srh.getHostId());
      }
    }
  }

  /**
   * Immutable count range. Every constructor call checks min <= max, so atLeast(5) on a range of 0
   * to 3 throws IllegalArgumentException.
   */
  public static class RoleTypeLimits {
    private final int min;
    private final int max;

    public RoleTypeLimits(int min, int max) {
      Preconditions.checkArgument(min <= max, "min must be <= max");
      this.min = min;
      this.max = max;
    }

    /**
     * The default range is unbounded: zero up to Integer.MAX_VALUE.
     */
    public RoleTypeLimits() {
      this.min = 0;
      this.max = Integer.MAX_VALUE;
    }

    public RoleTypeLimits atLeast(int min) {
      return new RoleTypeLimits(min, this.max);
    }

    public RoleTypeLimits atMost(int max) {
      return new RoleTypeLimits(this.min, max);
    }

  }

  /**
   * For each service, store the host assignments of each role type.
   */
  public static class Service {
    // cluster name associated with the service, cluster may not exist at this time
    @JsonProperty
    public final String clusterName;
    // service type (HDFS, ...)
    @JsonProperty
    public final String serviceType;
    // service name (mandatory for Add Role)
    @JsonProperty
    public final String serviceName;
    // host assignments per role type
    @JsonProperty
    public final List<RoleTypeAssignment> roleTypeAssignments = Lists.newArrayList();


    Service(
        String clusterName,
        String serviceName,
        String serviceType,
        ServiceHandler sh,
        Map<String, List<ServiceRoleHost>> newSrhListByRoleType,
        Map<String, List<ServiceRoleHost>> oldSrhListByRoleType,
        boolean useIsSingletonForWizard,
        boolean canAddNavigatorRole,
        Map<String, RoleTypeLimits> limitsByRoleType) {
      this.clusterName = clusterName;
      this.serviceName = serviceName;
      this.serviceType = serviceType;

      // Only role types that are keys of newSrhListByRoleType are considered, in that map's order.
      // A role type is added only if it passes the navigator check, the current user has
      // add/remove authority for it on this cluster, and its handler is among the licensed ones.
      Collection<RoleHandler> lrhs = sh.getLicensedRoleHandlers();
      for (Map.Entry<String, List<ServiceRoleHost>> e : newSrhListByRoleType.entrySet()) {
        String roleType = e.getKey();
        // Because && binds tighter than ||, this reads: the role type is neither NAVIGATOR nor
        // NAVIGATORMETASERVER, or canAddNavigatorRole is true.
        if (!MgmtServiceHandler.RoleNames.NAVIGATOR.name().equals(roleType) &&
            !MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name().equals(roleType) ||
            canAddNavigatorRole) {
          RoleHandler rh = sh.getRoleHandler(roleType);
          if (CurrentUser.hasAuthorityForClusterWithName(clusterName,
              rh.getAuthorityForAddRemove()) &&
              lrhs.contains(rh)) {
            List<ServiceRoleHost> newSrhList = e.getValue();
            // Old lists are looked up by the same key, so old role types absent from the new map
            // are never shown.
            List<ServiceRoleHost> oldSrhList = oldSrhListByRoleType.get(roleType);
            // Missing lists become empty so RoleTypeAssignment can iterate them.
            if (newSrhList == null)
              newSrhList = ImmutableList.of();
            if (oldSrhList == null)
              oldSrhList = ImmutableList.of();

            int minCount = rh.getMinInstanceCount();
            int maxCount = rh.getMaxInstanceCount();

            RoleTypeLimits limits = limitsByRoleType.get(roleType);
            if (limits != null) {
              // Limits can only narrow the handler's range: a handler range of 1..3 with limits of
              // 2..10 gives 2..3.
              minCount = Math.max(limits.min, minCount);
              maxCount = Math.min(limits.max, maxCount);
            }

            // Only the add-service factory passes true. For a role that is a singleton for wizards
            // but not a strict singleton, this replaces any earlier max; with no existing roles,
            // the max becomes 1.
            if (useIsSingletonForWizard) {
              if (rh.isSingletonForWizards() && !rh.isSingleton()) {
                // Allow at most one role beyond the existing ones
                maxCount = oldSrhList.size() + 1;
              }
            }

            RoleTypeAssignment assignment = new RoleTypeAssignment(
                newSrhList,
                oldSrhList,
                rh,
                minCount,
                maxCount);
            this.roleTypeAssignments.add(assignment);
          }
        }
      }
    }
  }

  @JsonProperty
  public final List<Service> services = Lists.newArrayList();
  @JsonProperty
  public final List<Host> hosts = Lists.newArrayList();

  /**
   * Construct the model data for the build-in add service wizard.
   */
  public static WizardRoleAssignmentData of(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      List<DbHost> hosts,
      DbCluster cluster,
      List<Assignment> assignments,
      boolean canAddNavigatorRole) {
    // A null release makes the main factory resolve each service handler by cluster.
    return of(cmfEM, shr, hosts, cluster, null, assignments, canAddNavigatorRole);
  }

  public static WizardRoleAssignmentData of(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      List<DbHost> hosts,
      DbCluster cluster,
      Release serviceVersion,
      List<Assignment> assignments,
      boolean canAddNavigatorRole) {
    // create the object
    WizardRoleAssignmentData result = new WizardRoleAssignmentData();
    // No service is ignored here, so every host role falls into depList or ndpList.
    Set<String> ignored = ImmutableSet.of();
    HostHandler hh = shr.getHostHandler();

    // build list of all dependencies of the services being displayed
    Set<String> allDependencyNames = Sets.newLinkedHashSet();
    // Dependencies of all services are merged into one ordered set, so a host role counts as a
    // dependency if any displayed service depends on its service.
    for (Assignment assignment : assignments) {
      allDependencyNames.addAll(assignment.dependencyNames);
    }

    // build the host list
    result.addHosts(hosts, allDependencyNames, ignored, hh);

    // build each service
    boolean showAllRoles = false;
    // Caps the wizard-singleton role types at one new instance each, since the old assignments
    // below are empty.
    boolean useIsSingletonForWizard = true;
    for (Assignment assignment : assignments) {
      // Every service built here gets an empty name; only the type identifies it.
      String serviceName = "";
      String serviceType = assignment.serviceType;
      // The handler comes from the cluster unless a release is given, in which case the release
      // picks it.
      ServiceHandler sh = 
          serviceVersion == null ? 
              shr.get(serviceType, cluster) :
                shr.get(serviceType, serviceVersion);

      // list the roles assigned to this service on each host
      List<ServiceRoleHost> srhList = assignment.srhList;
      // With showAllRoles false, only role types offered by the add wizard become keys, and
      // proposed assignments of other role types are dropped.
      Map<String, List<ServiceRoleHost>> newSrhListByRoleType = buildSrhListByRoleType(sh,
          srhList,
          showAllRoles);
      // No existing roles are taken into account, so each old list resolves to empty in Service.
      Map<String, List<ServiceRoleHost>> oldSrhListByRoleType = ImmutableMap.of();

      Service service = new Service(
          cluster == null ? null : cluster.getName(),
          serviceName,
          serviceType,
          sh,
          newSrhListByRoleType,
          oldSrhListByRoleType,
          useIsSingletonForWizard,
          canAddNavigatorRole,
          ImmutableMap.<String, RoleTypeLimits>of());
      result.services.add(service);
    }

    return result;
  }

  /**
   * For the "add role" use case, role type limits can be specified to ensure that the UI
   * allows to configure only valid counts.
   */
  public static WizardRoleAssignmentData of(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      List<DbHost> hosts,
      DbService dbService,
      List<String> roleTypes) {
    // Builds limits equal to each handler's own min and max, skipping role types with no handler.
    // Service then intersects them with the same range, so the net effect is choosing which role
    // types appear, in the given order.
    ServiceHandler sh = shr.get(dbService);
    Map<String, RoleTypeLimits> limitsByRoleType = Maps.newLinkedHashMap();
    for (String roleType : roleTypes) {
      // get min/max limit on role count
      RoleHandler rh = sh.getRoleHandler(roleType);
      if (rh != null) {
        RoleTypeLimits limits = new RoleTypeLimits(rh.getMinInstanceCount(), rh.getMaxInstanceCount());
        limitsByRoleType.put(roleType, limits);
      }
    }

    return of(cmfEM, shr, hosts, dbService, limitsByRoleType);
  }

  /**
   * Construct model data for add role wizard.
   */
  public static WizardRoleAssignmentData of(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      List<DbHost> hosts,
      DbService dbService,
      Map<String, RoleTypeLimits> limitsByRoleType) {
    // create the object
    WizardRoleAssignmentData result = new WizardRoleAssignmentData();

    // compute dependencies
    List<DbService> deps = DependencyUtils.getAllDependencies(dbService, shr, cmfEM, false).getSatisfied();
    // Names of the satisfied dependencies decide which host roles go to depList.
    Set<String> dependencyNames = Sets.newHashSet(DependencyUtils.servicesToNameList(deps));
    
    // The service itself is ignored, so its own existing roles go to ignList rather than to the
    // dependency lists.
    Set<String> ignored = ImmutableSet.of(dbService.getName());
    HostHandler hh = shr.getHostHandler();

    // build the host list
    result.addHosts(hosts, dependencyNames, ignored, hh);

    // build the service
    ServiceHandler sh = shr.get(dbService);

    // list the roles assigned to this service on each host
    List<String> roleTypes = Lists.newArrayList(limitsByRoleType.keySet());
    // Proposed assignments start empty, one per key of limitsByRoleType, and those keys are the
    // only role types Service shows.
    Map<String, List<ServiceRoleHost>> newSrhListByRoleType = buildEmptyMap(roleTypes);

    // Existing roles of every role type are collected, and the wizard-singleton cap is off, so
    // maxCount comes only from the handler and the limits.
    boolean showAllRoles = true;
    boolean useIsSingletonForWizard = false;
    Map<String, List<ServiceRoleHost>> oldSrhListByRoleType = buildSrhListByRoleTypeFromHosts(
        sh,
        hosts,
        dbService,
        showAllRoles);

    // get clusterName
    DbCluster cluster = dbService.getCluster();

    // Unlike the add-service path, this service carries its real name.
    Service service = new Service(
        cluster != null ? cluster.getName() : null,
            dbService.getName(),
            dbService.getServiceType(),
            sh,
            newSrhListByRoleType,
            oldSrhListByRoleType,
            useIsSingletonForWizard,
            true, // navigator roles are always allowed here
            limitsByRoleType);
    result.services.add(service);

    return result;
  }

  /**
   * Build a map of role type -> List<srh> using a list of service role hosts. Roles without
   * host assignment are displayed.
   */
  private static Map<String, List<ServiceRoleHost>> buildSrhListByRoleType(
      ServiceHandler sh,
      List<ServiceRoleHost> srhList,
      boolean showAllRoles) {
    // build empty list
    Map<String, List<ServiceRoleHost>> result = buildEmptyMap(sh, showAllRoles);

    // build list of roles for srt
    for (ServiceRoleHost srh : srhList) {
      // Entries whose role type is not a key are dropped: with keys A and B, an entry of type C is
      // skipped.
      List<ServiceRoleHost> outputList = result.get(srh.getRoleType());
      if (outputList != null) {
        outputList.add(srh);
      }
    }

    return result;
  }

  /**
   * Build a map of role type -> List<srh> from the roles of the given service found on the
   * hosts.
   */
  private static Map<String, List<ServiceRoleHost>> buildSrhListByRoleTypeFromHosts(
      ServiceHandler sh,
      List<DbHost> hosts,
      DbService service,
      boolean showAllRoles) {
    // build empty list
    Map<String, List<ServiceRoleHost>> result = buildEmptyMap(sh, showAllRoles);

    // build list of roles for srt
    for (DbHost host : hosts) {
      for (DbRole role : host.getRoles()) {
        // Only roles of the given service count; each becomes a ServiceRoleHost built from the
        // service name, role type and host.
        if (role.getService().equals(service)) {
          List<ServiceRoleHost> outputList = result.get(role.getRoleType());
          if (outputList != null) {
            outputList.add(new ServiceRoleHost(service.getName(), role.getRoleType(), host));
          }
        }
      }
    }

    return result;
  }

  /**
   * showAllRoles picks every role handler of the service, or only those for the add wizard.
   */
  private static Map<String, List<ServiceRoleHost>> buildEmptyMap(ServiceHandler sh,
      boolean showAllRoles) {
    Collection<RoleHandler> rhs = showAllRoles ? sh.getRoleHandlers() : sh
        .getRoleHandlersForAddWizard();

    List<String> roleTypes = Lists.newArrayList();
    for (RoleHandler rh : rhs) {
      roleTypes.add(rh.getRoleName());
    }

    return buildEmptyMap(roleTypes);
  }

  private static Map<String, List<ServiceRoleHost>> buildEmptyMap(List<String> roleTypes) {
    // The linked map keeps the input order, which becomes the order of roleTypeAssignments; a
    // repeated role type keeps one key with a single empty list.
    Map<String, List<ServiceRoleHost>> result = Maps.newLinkedHashMap();
    for (String roleType : roleTypes) {
      List<ServiceRoleHost> srhList = Lists.newArrayList();
      result.put(roleType, srhList);
    }
    return result;
  }

  private void addHosts(List<DbHost> hosts,
      Set<String> dependencyNames,
      Set<String> ignoredNames,
      HostHandler hh) {
    for (DbHost dbHost : hosts) {
      // Creates one Host per DbHost in list order, all classified with the same dependency and
      // ignored sets.
      this.hosts.add(new Host(
          dbHost,
          hh,
          dependencyNames,
          ignoredNames));
    }
  }
}
