package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Rules test utilities.
 */
public class RulesTestUtils {
  /**
   * Utility to construct a rules log file name from a test class and method.
   *
   * @param clazz the test class
   * @param methodName the test method
   * @return the generated log file path
   */
  public static String constructLogFileName(Class<?> clazz, String methodName) {
    // The resulting path is relative, for example
    // target/surefire-reports/com.example.FooTest.testBar-drools, so it depends on the working
    // directory.
    File path = new File("target");
    path = new File(path, "surefire-reports");
    path = new File(path, clazz.getName() + '.' + methodName + "-drools");
    return path.getPath();
  }

  /**
   * Create a simple cluster from the given roles, returning the set of role types it actually
   * creates. Uses CDH 5 for the cluster, creates services and roles of each role type on the
   * given host.
   *
   * @param shr rules service handler registry
   * @param session rules session to insert things into
   * @param host host to associate all the roles with
   * @param roleTypes list of role types to create
   * @return set of role types actually created
   */
  public static Set<Enum<?>> createCluster(ServiceHandlerRegistry shr,
      RulesEngine.RulesSession session, DbHost host, Set<Enum<?>> roleTypes) {
    // Defaults to CDH major version 5.
    return createCluster(shr, session, host, roleTypes, 5L);
  }

  /**
   * Create a simple cluster from the given roles, returning the set of role types it actually
   * creates. Uses the specified CDH version, creates services and roles of each role type on the
   * given host.
   *
   * @param shr rules service handler registry
   * @param session rules session to insert things into
   * @param host host to associate all the roles with
   * @param roleTypes list of role types to create
   * @param cdhVersion major version of CDH to use
   * @return set of role types actually created
   */
  public static Set<Enum<?>> createCluster(ServiceHandlerRegistry shr,
      RulesEngine.RulesSession session, DbHost host, Set<Enum<?>> roleTypes, Long cdhVersion) {
    return createCluster(shr, session, host, roleTypes, CdhReleases.of(cdhVersion));
  }

  /**
   * Create a simple cluster from the given roles, returning the set of role types it actually
   * creates. Uses the specified CDH version, creates services and roles of each role type on the
   * given host.
   *
   * @param shr rules service handler registry
   * @param session rules session to insert things into
   * @param host host to associate all the roles with
   * @param roleTypes list of role types to create
   * @param cdhVersion cdh version to use for the cluster
   * @return set of role types actually created
   */
  public static Set<Enum<?>> createCluster(ServiceHandlerRegistry shr,
      RulesEngine.RulesSession session, DbHost host, Set<Enum<?>> roleTypes, Release cdhVersion) {
    // The cluster is only built in memory and given to the session; it is never persisted, and its
    // name includes the release, e.g. default-CDH followed by the version.
    DbCluster cluster = new DbCluster("default-CDH" + cdhVersion, cdhVersion);

    Set<Enum<?>> createdRts = Sets.newHashSet();
    // First process the cluster handlers, then the MGMT handler.
    List<ServiceHandler> shs = Lists.newArrayList();
    // Cluster handlers come first and the management handler comes last, so services are inserted
    // in this order.
    shs.addAll(shr.getAllByVersion(cluster.getCdhVersion()));
    shs.add(shr.getMgmtHandler());
    for (ServiceHandler sh : shs) {
      // A service is created lazily, only when at least one of its role types was requested, so
      // handlers with no requested role add nothing.
      DbService s = null;
      for (RoleHandler rh : sh.getRoleHandlers()) {
        // Role types not supported by any handler for this version are skipped silently, which is
        // why the returned set can be smaller than roleTypes.
        if (!roleTypes.contains(rh.getRoleTypeEnum())) {
          continue;
        }
        if (s == null) {
          // Create service. Use null cluster to get a mgmt service.
          DbCluster c = ServiceHandlerRegistry.isNonClusterService(sh.getServiceType())
                  ? null : cluster;
          // Names take the form lowercase service type plus the digit 1, e.g. hdfs1.
          s = createService(shr, c, sh.getServiceType().toLowerCase() + 1,
                  sh.getServiceType());
          session.insert(s);
          // The service's configuration and every role config group go into the session together
          // with the service, so rules can match against them.
          session.insert(new ServiceConfiguration(s));
          for (DbRoleConfigGroup g : s.getRoleConfigGroups()) {
            session.insert(g);
          }
        }
        // Role names join the service name, a dash, the lowercased role name and 1, e.g.
        // hdfs1-datanode1; all roles share the one host.
        DbRole r = DbTestUtils.createRole(s.getName() + "-" + rh.getRoleName().toLowerCase() + 1,
            host, rh.getRoleName(), s);
        session.insert(r);
        createdRts.add(rh.getRoleTypeEnum());
      }
    }

    return createdRts;
  }

  /**
   * Creates a service along with a role config group for each of its role types.
   */
  public static DbService createService(ServiceHandlerRegistry shr, DbCluster cluster,
      String serviceName, String serviceType) {
    DbService s = new DbService(cluster, serviceName, serviceType);
    // Creates a group for every role type of the service, not just the requested ones.
    for (RoleHandler rh : shr.get(s).getRoleHandlers()) {
      s.getOrCreateRoleConfigGroup(rh.getRoleName());
    }
    return s;
  }

  public static final SlotsFunctor MAP_SLOTS_FUNCTOR = new SlotsFunctor() {
    @Override
    public long computeSlots(long numCores) {
      return ComputationFunctions.calculateMapSlots(numCores);
    }
  };

  public static final SlotsFunctor REDUCE_SLOTS_FUNCTOR = new SlotsFunctor() {
    @Override
    public long computeSlots(long numCores) {
      return ComputationFunctions.calculateReduceSlots(numCores);
    }
  };

  /**
   * Interface for testing map/reduce slots.
   *
   */
  public interface SlotsFunctor {
    long computeSlots(long numCores);
  }
}
