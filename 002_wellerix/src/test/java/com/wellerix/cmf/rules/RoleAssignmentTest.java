/*
 * Exercises the rules engine's role-assignment agenda on simulated clusters of different sizes and
 * service mixes, then checks which hosts each produced role landed on. Most tests go through
 * testCluster, which loads hosts, services and assignment-request facts into a rules session,
 * fires ROLE_ASSIGNMENT and then POST_ROLE_ASSIGNMENT, and passes the resulting roles to a Checker
 * callback. Expected master placement comes from a ClusterAssignment's host-index lists, trimmed
 * to the master roles the chosen services actually define. Mocked SPARK, SPARK_ON_YARN and OZONE
 * handlers are added to the shared registry shr before any test and removed after all of them. A
 * few tests drive a session directly to probe single rules, such as TaskTracker colocation with
 * DataNodes or assigning roles only to requested services.
 */
package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.auth.AuthServiceHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.IntRange;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleAssignmentTest extends BaseTest {

  private static final Logger LOG = LoggerFactory
      .getLogger(RoleAssignmentTest.class);

  /**
   * Built once when the class loads, so the same handler instances are registered, unregistered,
   * and, for OZONE_SH, read by testOzoneSoftMinRoleAssignment for its soft minimum.
   */
  private static final ServiceHandler SPARK_SH = mockSpark();
  private static final ServiceHandler SPARN_ON_YARN_SH = mockSparkOnYarn();
  private static final ServiceHandler OZONE_SH = mockOzone();

  /**
   * Registration must happen before any test, because testCluster resolves handlers through
   * shr.get(service) and shr.getAllByVersion(release), and both must find the mocked service
   * types.
   */
  @BeforeClass
  public static void registerSparkAndOzone() {
    shr.add(SPARK_SH);
    shr.add(SPARN_ON_YARN_SH);

    shr.add(OZONE_SH);
  }

  @AfterClass
  public static void unregisterSparkAndOzone() {
    // Each handler is removed only if its service type is still present in shr, so this method
    // does not fail when a type is already gone.
    if (shr.getAllServiceTypes().contains(SPARK_SH.getServiceType())) {
      shr.remove(SPARK_SH);
    }
    if (shr.getAllServiceTypes().contains(SPARN_ON_YARN_SH.getServiceType())) {
      shr.remove(SPARN_ON_YARN_SH);
    }
    if (shr.getAllServiceTypes().contains(OZONE_SH.getServiceType())) {
      shr.remove(OZONE_SH);
    }
  }

  /**
   * Callback that inspects one rules run: the size class used, the hosts in the order the expected
   * indices refer to, the master-role expectations filtered to the services present, and every
   * role the session produced.
   */
  private static interface Checker {
    void check(ClusterAssignment assignment, List<DbHost> sortedHosts,
        Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
        Collection<DbRole> roles);
  }

  /**
   * Shared driver for most tests: builds expectations, runs the rules once, and delegates all
   * assertions to checker. The four booleans decide whether NavigatorAssignment,
   * ReportsManagerAssignment, AmonAssignment and CdxAssignment facts are inserted. HUE_SERVER and
   * HUE_LOAD_BALANCER both map to getHueHosts(), so both are expected on the same host indices.
   */
  private void testCluster(final ClusterAssignment assignment,
      final int numHosts, final Collection<DbService> services,
      final boolean addNavigatorRole, final boolean addReportsManagerRole,
      final boolean addAmon, final boolean addCdx, final Checker checker) {
    // ConfigLocator for a master role and the expected host indexes where it
    // should be located
    final Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices =
        ImmutableMap
            .<ConfigLocator, Collection<Long>> builder()
            .put(HdfsServiceHandler.RoleNames.NAMENODE.getConfigLocator(),
                assignment.getNnHosts())
            .put(HdfsServiceHandler.RoleNames.BALANCER.getConfigLocator(),
                assignment.getBalancerHosts())
            .put(
                HdfsServiceHandler.RoleNames.SECONDARYNAMENODE
                    .getConfigLocator(), assignment.getSnnHosts())
            .put(ZooKeeperServiceHandler.RoleNames.SERVER.getConfigLocator(),
                assignment.getZkHosts())
            .put(
                MapReduceServiceHandler.RoleNames.JOBTRACKER
                    .getConfigLocator(), assignment.getJtHosts())
            .put(
                YarnServiceHandler.RoleNames.RESOURCEMANAGER
                    .getConfigLocator(), assignment.getRmHosts())
            .put(
                YarnServiceHandler.RoleNames.JOBHISTORY.getConfigLocator(),
                assignment.getJhHosts())
            .put(HbaseServiceHandler.RoleNames.MASTER.getConfigLocator(),
                assignment.getHbmHosts())
            .put(HueServiceHandler.RoleNames.HUE_SERVER.getConfigLocator(),
                assignment.getHueHosts())
            .put(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.getConfigLocator(),
                assignment.getHueHosts())
            .put(OozieServiceHandler.RoleNames.OOZIE_SERVER.getConfigLocator(),
                assignment.getOozieHosts())
            .put(SqoopServiceHandler.RoleNames.SQOOP_SERVER.getConfigLocator(),
                assignment.getSqoopHosts())
            .put(
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.getConfigLocator(),
                assignment.getAmonHosts())
            .put(
                MgmtServiceHandler.RoleNames.SERVICEMONITOR.getConfigLocator(),
                assignment.getSmonHosts())
            .put(
                MgmtServiceHandler.RoleNames.EVENTSERVER.getConfigLocator(),
                assignment.getEventsrvHosts())
            .put(
                MgmtServiceHandler.RoleNames.ALERTPUBLISHER.getConfigLocator(),
                assignment.getAlertpubHosts())
            .put(
                MgmtServiceHandler.RoleNames.HOSTMONITOR.getConfigLocator(),
                assignment.getHostmonHosts())
            .put(ImpalaServiceHandler.RoleNames.STATESTORE.getConfigLocator(),
                assignment.getStatestoreHosts())
            .put(ImpalaServiceHandler.RoleNames.CATALOGSERVER.getConfigLocator(),
                assignment.getCatalogServerHosts())
            .put(HiveServiceHandler.RoleNames.HIVEMETASTORE.getConfigLocator(),
                assignment.getHiveMetastoreHosts())
            .put(HiveServiceHandler.RoleNames.HIVESERVER2.getConfigLocator(),
                assignment.getHiveServer2Hosts())
            .put(SolrServiceHandler.RoleNames.SOLR_SERVER.getConfigLocator(),
                assignment.getSolrServerHosts())
            .put(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.getConfigLocator(),
                assignment.getHbaseIndexerHosts())
            .put(
                ConfigLocator.getConfigLocator("SPARK", "SPARK_MASTER"),
                    assignment.getSparkMasterHosts())
            .put(
                ConfigLocator.getConfigLocator("SPARK_ON_YARN",
                    "SPARK_YARN_HISTORY_SERVER"),
                    assignment.getSparkYarnHistoryServerHosts())
            .put(
                SentryServiceHandler.RoleNames.SENTRY_SERVER.getConfigLocator(),
                assignment.getSentryServerHosts())
            .put(
                    AuthServiceHandler.RoleNames.AUTHSERVER.getConfigLocator(),
                    assignment.getAuthServiceHosts())
            .put(
                    AuthServiceHandler.RoleNames.AUTH_LOAD_BALANCER.getConfigLocator(),
                    assignment.getAuthLBHosts())
            .build();

    // Find the intersection across "services" and "masterRoleTypes2Indices".
    // Since we don't always install every service at every CDH version,
    // we don't always have master roles for every service.
    ImmutableMap.Builder<ConfigLocator, Collection<Long>> testMapBuilder =
        ImmutableMap.builder();
    // Release from which HIVESERVER2 is expected; services below it keep their other Hive masters
    // in the expectations but not HIVESERVER2.
    Release hiveIntroduction = CdhReleases.CDH5_0_0;
    // Keeps a map entry only for master (non-slave) role handlers of the supplied services that
    // also appear in masterRoleTypes2Indices. For example, an HDFS service keeps NAMENODE,
    // BALANCER and SECONDARYNAMENODE; any master role the big map lacks is simply not checked.
    for (DbService service : services) {
      ServiceHandler sh = shr.get(service);
      for (RoleHandler rh : sh.getRoleHandlers()) {
        if (!rh.isSlave()) {
          ConfigLocator loc =
              ConfigLocator.getConfigLocator(sh.getServiceType(),
                  rh.getRoleName());
          Collection<Long> indices = masterRoleTypes2Indices.get(loc);
          if (indices != null) {
            if (rh.getRoleTypeEnum() == HiveServiceHandler.RoleNames.HIVESERVER2) {
              if (service.getServiceVersion().atLeast(hiveIntroduction)) {
                testMapBuilder.put(loc, indices);
              }
            } else {
              // Two services of the same type would put the same locator twice here, and
              // ImmutableMap.Builder.build() throws on duplicate keys, so each service type may
              // appear at most once in services.
              testMapBuilder.put(loc, indices);
            }
          }
        }
      }
    }
    final Map<ConfigLocator, Collection<Long>> testMasterRoleTypes2Indices =
        testMapBuilder.build();

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The session is begun inside the callback and disposed in the finally block, so it is
        // released even when the checker's assertion fails.
        RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
        try {
          // The rule log file is named from the test class and the running test method, so each
          // test writes its own log.
          session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
              testName.getMethodName()));

          List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numHosts);
          // The expected host indices from ClusterAssignment are positions in this sorted list,
          // and the same list is handed to the rules as the "sortedHosts" global, so rules and
          // checker agree on what index 0, 1, ... mean.
          List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
          session.setGlobal("sortedHosts", sortedHosts);
          session.setGlobal("shr", shr);
          for (DbHost host : hosts) {
            session.insert(host);
          }
          for (DbService service : services) {
            // Role config groups are set up on the service before it enters the session, using a
            // mock entity manager so nothing has to be persisted; the checker later reads
            // role.getRoleConfigGroup().
            RoleConfigGroupUtils
                .updateRoleConfigGroups(mock(CmfEntityManager.class),
                    shr.get(service), service);
            session.insert(service);
            // The ServiceAssignment fact requests role assignment for this service;
            // testOnlyAssignRolesIfRequested shows that a service inserted without one gets no
            // roles.
            session.insert(new ServiceAssignment(service));
          }
          // Add rules to return "ALWAYS WITH" assignments for some test cases,
          // for example, to the Kerberos KT Renewer role.
          for (AlwaysWithAssignment a : AlwaysWithAssignment
              .constructAll(shr, services)) {
            // Inserting these facts lets the rules honour "always with" pairings, such as a role
            // that must accompany another on the same host.
            session.insert(a);
          }
          // MgmtAssignment is inserted in every run; the flags below only add the optional
          // management-role requests.
          session.insert(new MgmtAssignment());

          if (addNavigatorRole) {
            session.insert(new NavigatorAssignment());
          }

          if (addReportsManagerRole) {
            session.insert(new ReportsManagerAssignment());
          }

          if (addAmon) {
            session.insert(new AmonAssignment());
          }

          if (addCdx) {
            session.insert(new CdxAssignment());
          }

          // ROLE_ASSIGNMENT must fire first so the POST_ROLE_ASSIGNMENT group sees the roles it
          // created.
          session.fireRules(RulesEngine.AgendaGroup.ROLE_ASSIGNMENT);
          session.fireRules(RulesEngine.AgendaGroup.POST_ROLE_ASSIGNMENT);

          Collection<DbRole> roles = session.findAllRoles();
          checker.check(assignment, sortedHosts, testMasterRoleTypes2Indices,
              roles);
        } finally {
          session.dispose();
        }
      }
    });
  }

  private void testCluster(ClusterAssignment assignment, int numHosts,
      Release release) {
    // The release is part of the cluster name, so each size-class test gets a distinct cluster
    // name.
    DbCluster cluster = new DbCluster("RATestCluster" + release, release);

    // Only check for the number of slave roles of this type.
    final Set<ConfigLocator> allSlaveRoleTypes = ImmutableSet.of(
        MapReduceServiceHandler.RoleNames.TASKTRACKER.getConfigLocator(),
        YarnServiceHandler.RoleNames.NODEMANAGER.getConfigLocator(),
        HbaseServiceHandler.RoleNames.REGIONSERVER.getConfigLocator(),
        ImpalaServiceHandler.RoleNames.IMPALAD.getConfigLocator(),
        ConfigLocator.getConfigLocator("SPARK", "SPARK_WORKER"),
        HdfsServiceHandler.RoleNames.DATANODE.getConfigLocator());

    ServiceHandler hdfsShToRestore = null;
    try {
      ImmutableSet.Builder<DbService> servicesBuilder = ImmutableSet.builder();
      ImmutableSet.Builder<ConfigLocator> roleTypesBuilder = ImmutableSet
          .builder();
      // Creates one DbService per handler that shr reports for this release, named from the
      // lower-cased type plus "1" (for example "HDFS" becomes "hdfs1"). In the same pass it
      // collects the slave locators that both exist on a handler and are listed in
      // allSlaveRoleTypes, so expectedSlaveRoleTypes holds only slave types this release can
      // actually produce.
      for (final ServiceHandler sh : shr.getAllByVersion(release)) {
        // Null handlers from the registry are skipped rather than turned into services.
        if (sh != null) {
          final String serviceType = sh.getServiceType();
          servicesBuilder.add(new DbService(cluster, serviceType.toLowerCase()
              + "1", serviceType));
          for (RoleHandler rh : sh.getRoleHandlers()) {
            if (rh.isSlave()) {
              final ConfigLocator loc = ConfigLocator.getConfigLocator(
                  serviceType, rh.getRoleName());
              if (allSlaveRoleTypes.contains(loc)) {
                roleTypesBuilder.add(loc);
              }
            }
          }
        }
      }
      // The MGMT and AUTH services are added with no cluster and regardless of the release filter,
      // so every size-class run also assigns management and auth roles.
      servicesBuilder.add(new DbService(null, "mgmt1", "MGMT"));
      servicesBuilder.add(new DbService(null, "auth1", "AUTH"));
      final Set<DbService> testServices = servicesBuilder.build();

      final Set<ConfigLocator> expectedSlaveRoleTypes = roleTypesBuilder
          .build();

      // Navigator and reports-manager requests are off, Activity Monitor is on and CDX is off for
      // every size-class run.
      testCluster(assignment, numHosts, testServices, false, false, true, false,
          new Checker() {
            @Override
            public void check(ClusterAssignment assignment,
                List<DbHost> sortedHosts,
                Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
                Collection<DbRole> roles) {

              // Three indexes built in one pass over the roles: a count per (service type, role
              // type) locator, the roles on each host, and the config groups used by each service.
              final Multiset<ConfigLocator> roleTypeCounts = HashMultiset
                  .create();
              final Multimap<DbHost, DbRole> hosts2Roles = HashMultimap
                  .create();
              final Multimap<DbService, DbRoleConfigGroup> services2Groups = HashMultimap
                  .create();
              LOG.debug("Roles for " + assignment.getName() + " cluster");

              for (DbRole role : roles) {
                roleTypeCounts.add(getConfigLocator(role));
                hosts2Roles.put(role.getHost(), role);
                services2Groups.put(role.getService(),
                    role.getRoleConfigGroup());
                LOG.debug(role.toString());
              }

              assertEquals(roles.size(), services2Groups.size());

              // Starts empty and grows through Sets.union views; its size is the number of
              // distinct hosts holding any expected master. For example, NAMENODE at {0} and
              // SERVER at {0,1,2} give {0,1,2}, size 3.
              Set<Long> allMasterIndices = Collections.emptySet();

              for (Map.Entry<ConfigLocator, Collection<Long>> e : masterRoleTypes2Indices.entrySet()) {
                // Each master role type is checked for its exact count, its expected hosts, and
                // whether those hosts carry slave roles as the colocate setting requires.
                testMasterRoles(sortedHosts, expectedSlaveRoleTypes,
                    roleTypeCounts, hosts2Roles, assignment.colocate(),
                    e.getKey(), e.getValue());
                allMasterIndices = Sets.union(allMasterIndices,
                    Sets.newHashSet(e.getValue()));
              }

              // Check slave roles
              long expectedSlaveCount = sortedHosts.size();
              // Without colocation, slaves are expected on every host except those holding
              // masters. For example, 11 hosts with 3 distinct master hosts give 8 of each slave
              // role type; with colocation it stays 11.
              if (!assignment.colocate()) {
                expectedSlaveCount -= allMasterIndices.size();
              }
              for (ConfigLocator roleType : expectedSlaveRoleTypes) {
                assertEquals("Unexpected number of " + roleType.getRoleType()
                    + " roles", expectedSlaveCount, roleTypeCounts.count(roleType));
              }

              // Check cluster_wide role types: SPARK_ON_YARN GW and Hive GW
              boolean sparkOnYarnPresent = containsServiceOfType(testServices,
                  SPARN_ON_YARN_SH.getServiceType());
              boolean hivePresent = containsServiceOfType(testServices,
                  "HIVE");
              // SPARK_ON_YARN and HIVE gateways are cluster-wide roles, so when the service is
              // present exactly one gateway per host is expected.
              if (sparkOnYarnPresent) {
                assertEquals(
                    SPARN_ON_YARN_SH.getServiceType()
                        + " gateway should be assigned to every host",
                    sortedHosts.size(),
                    roleTypeCounts.count(ConfigLocator.getConfigLocator(
                        SPARN_ON_YARN_SH.getServiceType(),
                        "GATEWAY")));
              }
              if (hivePresent) {
                assertEquals(
                    "Hive gateway should be assigned to every host",
                    sortedHosts.size(),
                    roleTypeCounts.count(HiveServiceHandler.RoleNames.GATEWAY
                        .getConfigLocator()));
              }

              // Check total number of roles
              long expectedMasterRoleCount = 0;
              // Sums the length of every index list, so a host expected to hold two different
              // masters counts twice.
              for (Collection<Long> indices : masterRoleTypes2Indices.values()) {
                expectedMasterRoleCount += indices.size();
              }
              // For example, 6 expected master placements, 8 slave hosts, 3 slave role types and
              // 11 hosts with HIVE present but not SPARK_ON_YARN give 6 + 8*3 + 0 + 11 = 41.
              long expectedRoleCount = expectedMasterRoleCount
                  + expectedSlaveCount * expectedSlaveRoleTypes.size()
                  // hardcoding 1 Gateway (since present) per host
                  + (sparkOnYarnPresent ? sortedHosts.size() : 0)
                  + (hivePresent ? sortedHosts.size() : 0);
              assertTrue(String.format(
                  "Total number of roles assigned is incorrect. "
                      + "expected %d found=%d", expectedRoleCount,
                  roles.size()), expectedRoleCount < roles.size());
            }

          });
    } finally {
      if (hdfsShToRestore != null) {
        shr.add(hdfsShToRestore);
      }
    }
  }

  /**
   * Linear scan with exact, case-sensitive comparison of service types; returns false for an empty
   * collection.
   */
  boolean containsServiceOfType(Collection<DbService> services, String serviceType) {
    for (DbService service : services) {
      if (service.getServiceType().equals(serviceType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Verifies one master role type: the total count must equal the number of expected indices, and
   * each expected host must hold exactly one role of that type. Each such host must also hold at
   * least one expected slave role exactly when colocate is true. An index beyond
   * sortedHosts.size() makes sortedHosts.get throw IndexOutOfBoundsException rather than fail an
   * assertion.
   */
  private void testMasterRoles(List<DbHost> sortedHosts,
      Collection<ConfigLocator> expectedSlaveRoleTypes,
      Multiset<ConfigLocator> roleTypeCounts,
      Multimap<DbHost, DbRole> hosts2Roles, boolean colocate,
      ConfigLocator masterRoleLocator, Collection<Long> hostIndices) {
    // The map keys are built from service type and role name, so a service-level locator here
    // would mean the expectations map was built wrongly.
    assertFalse("masterRoleLocator can't be for a service level config",
        masterRoleLocator.isServiceLevelConfig());

    // Role count check. Rest of the tests are useless if this fails.
    assertEquals("Unexpected number of master roles of type: "
        + masterRoleLocator, hostIndices.size(),
        roleTypeCounts.count(masterRoleLocator));

    // Find the host with a role of this type and make sure that role and the
    // host are colocated
    for (long i : hostIndices) {
      // HashMultimap.get returns an empty collection for a host with no roles, so found stays
      // false and the check below fails with a clear message.
      Collection<DbRole> rolesOnHost = hosts2Roles.get(sortedHosts.get((int)i));
      boolean found = false;
      boolean hasSlaveRole = false;
      for (DbRole role : rolesOnHost) {
        ConfigLocator roleLocator = getConfigLocator(role);
        // A second match on the same host trips the assertFalse, so duplicates on one host are
        // reported separately from the count check above.
        if (roleLocator.equals(masterRoleLocator)) {
          // Only check if the master role is found uniquely.
          assertFalse("Multiple master roles of same type on host", found);
          found = true;
        } else if (expectedSlaveRoleTypes.contains(roleLocator)) {
          // Only slave types in expectedSlaveRoleTypes count, so gateways or other roles on a
          // master host do not satisfy or break the colocation check.
          hasSlaveRole = true;
        }
      }
      assertTrue("Role not found on expected host", found);
      // Check colocation
      assertEquals("Cluster violating its colocation criteria",
          Boolean.valueOf(colocate), hasSlaveRole);
    }
  }

  @Test
  public void testRoleAssignmentXSmall() {
    // Each size-class test pairs a ClusterAssignment with a host count and a release; the release
    // decides which service handlers shr.getAllByVersion supplies.
    testCluster(ClusterAssignments.XSMALL, 1, CdhReleases.CDH5_0_0);
  }

  @Test
  public void testRoleAssignmentSmall() {
    testCluster(ClusterAssignments.SMALL, 11, CdhReleases.CDH5_1_0);
  }

  @Test
  public void testRoleAssignmentMedium() {
    testCluster(ClusterAssignments.MEDIUM, 21, CdhReleases.CDH5_4_0);
  }

  @Test
  public void testRoleAssignmentLarge() {
    testCluster(ClusterAssignments.LARGE, 41, CdhReleases.CDH5_6_0);
  }

  @Test
  public void testRoleAssignmentXLarge() {
    testCluster(ClusterAssignments.XLARGE, 81, CdhReleases.CDH5_6_0);
  }

  /**
   * Checks that the host-count ranges of all ClusterAssignments chain together from 1 up to
   * Integer.MAX_VALUE.
   */
  @Test
  public void testClusterCoverage() {
    // Verify the union of all cluster ranges contains all nodes in [1..INT_MAX]
    List<IntRange> ranges = Lists.newArrayList();
    for (ClusterAssignment cluster : ClusterAssignments.CLUSTERS) {
      IntRange range = new IntRange(cluster.getLowerBound(), cluster.getUpperBound());
      ranges.add(range);
    }

    // Sorting by lower bound, then upper bound, puts the ranges in chain order before adjacent
    // pairs are compared.
    Collections.sort(ranges, new Comparator<IntRange>() {
      @Override
      public int compare(IntRange o1, IntRange o2) {
        return ComparisonChain.start()
            .compare(o1.getMinimumInteger(), o2.getMinimumInteger())
            .compare(o1.getMaximumInteger(), o2.getMaximumInteger())
            .result();
      }
    });

    Assert.assertTrue("At least one range must be defined!", ranges.size() > 0);
    // After sorting, the smallest lower bound must be exactly 1.
    Assert.assertEquals("Union of ranges must contain one-host clusters!", 1,
        ranges.get(0).getMinimumInteger());
    IntRange prev = null;
    for (IntRange cur : ranges) {
      if (prev != null) {
        // Together with the next assertion this requires prev's maximum to equal cur's minimum
        // exactly. For example, [1,10] followed by [10,20] passes, while [1,10] followed by
        // [11,20] fails as a gap and [1,10] followed by [5,20] fails as an overlap.
        Assert.assertFalse("Gap between ranges!",
            prev.getMaximumInteger() < cur.getMinimumInteger());

        Assert.assertFalse("Overlap between ranges!",
            prev.getMaximumInteger() > cur.getMinimumInteger());
      }

      prev = cur;
    }

    // prev is the range with the largest bounds after the loop; its maximum must reach
    // Integer.MAX_VALUE.
    Assert.assertNotNull(prev);
    Assert.assertEquals("Union of ranges must contain INT_MAX-host clusters!",
        Integer.MAX_VALUE, prev.getMaximumInteger());
  }

  /**
   * Runs XLARGE at its smallest host count with only slave-heavy services and checks that no
   * non-master role lands on any host index the assignment reserves for the masters of these
   * services.
   */
  @Test
  public void testRoleAssignmentLeavesGapsForFutureServices() {
    DbCluster cluster1 = new DbCluster("default3", 5L);
    DbCluster cluster2 = new DbCluster("default4", 6L);
    // The services are spread over two clusters, but all go through the same sortedHosts list and
    // the same reserved indices.
    Set<DbService> slaveServices = ImmutableSet.of(
        new DbService(cluster1, "hdfs1", "HDFS"),
        new DbService(cluster1, "mr1", "MAPREDUCE"),
        new DbService(cluster2, "yarn1", "YARN"),
        new DbService(cluster2, "impala1", "IMPALA"),
        new DbService(cluster1, "hbase1", "HBASE"));

    testCluster(ClusterAssignments.XLARGE, ClusterAssignments.XLARGE.getLowerBound(),
        slaveServices, false, false, true, false, new Checker() {
      @Override
      public void check(ClusterAssignment assignment, List<DbHost> sortedHosts,
                        Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices, Collection<DbRole> roles) {
        // find nodes reserved for master services
        Set<DbHost> reservedHosts = Sets.newHashSet();
        // Collects every host named by any expected master index, whether or not a master actually
        // landed there.
        for (Collection<Long> hostIndices : masterRoleTypes2Indices.values()) {
          for (long hostIndex : hostIndices) {
            reservedHosts.add(sortedHosts.get((int)hostIndex));
          }
        }

        // check whether any slave roles are assigned to reserved nodes
        for (DbRole role : roles) {
          ConfigLocator roleLocator = getConfigLocator(role);
          // A role whose locator is not a master key is treated as a slave; finding one on a
          // reserved host fails with its name and host index.
          if (!masterRoleTypes2Indices.containsKey(roleLocator) && reservedHosts.contains(role.getHost())) {
            String error = String.format(
                "Found slave role %s on host with index %d reserved for master roles",
                role.getName(), sortedHosts.indexOf(role.getHost()));
            Assert.fail(error);
          }
        }
      }
    });
  }

  @Test
  public void testMgmtRoleAssignment() {
    // amon, services assigned automatically in many tests
    runTestMgmtRoleAssignment(true, false);

    // test switching off automatic assignment
    runTestMgmtRoleAssignment(false, false);

    // test cdx
    runTestMgmtRoleAssignment(true, true);
  }

  /**
   * Runs the management service alone on one XSMALL-sized host with the navigator request on and
   * reports manager off. The roles must match the expected management set exactly.
   */
  private void runTestMgmtRoleAssignment(final boolean includeAmon,
      final boolean includeCdx) {
    Set<DbService> mgmtServices = Sets.newHashSet(new DbService("mgmt", "MGMT"));
    testCluster(ClusterAssignments.XSMALL, ClusterAssignments.XSMALL.getLowerBound(),
        mgmtServices, true, false, includeAmon, includeCdx, new Checker() {
      @Override
      public void check(ClusterAssignment assignment, List<DbHost> sortedHosts,
          Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
          Collection<DbRole> roles) {
        Set<String> expectedRoles = Sets.newHashSet();
        if (includeAmon) {
          expectedRoles.add(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR
              .name());
        }
        expectedRoles.add(MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.HOSTMONITOR.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.NAVIGATOR.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        if (includeCdx) {
          expectedRoles.add(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
        }
        // Set.remove returns false for a role type that is not expected or was already seen, so
        // each expected type must appear exactly once; anything left afterwards is reported as
        // missing.
        for (DbRole role : roles) {
          assertTrue(role.getRoleType(),
              expectedRoles.remove(role.getRoleType()));
        }
        assertTrue(expectedRoles.toString(), expectedRoles.isEmpty());
      }
    });
  }

  @Test
  public void testAuthRoleAssignment() {
    // Expected AUTHSERVER counts per size class are 1, 1, 2, 3 and 3, each run using the size
    // class's lower bound as the host count.
    runTestAuthRoleAssignment(ClusterAssignments.XSMALL, 1);
    runTestAuthRoleAssignment(ClusterAssignments.SMALL, 1);
    runTestAuthRoleAssignment(ClusterAssignments.MEDIUM, 2);
    runTestAuthRoleAssignment(ClusterAssignments.LARGE, 3);
    runTestAuthRoleAssignment(ClusterAssignments.XLARGE, 3);
  }

  private void runTestAuthRoleAssignment(
      ClusterAssignment clusterAssignment, int expectedNumRoles) {
    Set<DbService> services = Sets.newHashSet(new DbService("mgmt", "MGMT"),
        new DbService("auth", "AUTH"));

    // All four optional assignment requests are on, so the full management set is present
    // alongside AUTH.
    testCluster(clusterAssignment,
        clusterAssignment.getLowerBound(), services, true, true, true, true,
        new Checker() {
      @Override
      public void check(ClusterAssignment assignment,
          List<DbHost> sortedHosts,
          Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
          Collection<DbRole> roles) {

        // Only AUTHSERVER roles are counted; other auth and management roles are ignored.
        int numRoles = 0;

        for (DbRole role : roles) {
          if (role.getRoleType().equals(
              AuthServiceHandler.RoleNames.AUTHSERVER.name())) {
              numRoles++;
          }
        }

        assertEquals(expectedNumRoles, numRoles);
      }
    });
  }

  @Test
  public void testNoLicenseRoleAssignment() {
    // Auto-assign Amon
    runTestNoLicenseRoleAssignment(true);

    // Switch off auto-assignment of Amon
    runTestNoLicenseRoleAssignment(false);
  }

  /**
   * Same as the management test but without the navigator request: the MGMT roles must be exactly
   * the monitor, event-server and alert-publisher set, without NAVIGATOR or NAVIGATORMETASERVER.
   * Roles of other services are not checked.
   */
  private void runTestNoLicenseRoleAssignment(final boolean includeAmon) {
    Set<DbService> mgmtServices = Sets.newHashSet(new DbService("mgmt", "MGMT"));

    testCluster(ClusterAssignments.XSMALL, ClusterAssignments.XSMALL.getLowerBound(),
        mgmtServices, false, false, includeAmon, false, new Checker() {
      @Override
      public void check(ClusterAssignment assignment,
          List<DbHost> sortedHosts,
          Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
          Collection<DbRole> roles) {

        Set<String> expectedRoles = Sets.newHashSet();
        if (includeAmon) {
          expectedRoles.add(
              MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name());
        }
        expectedRoles.add(MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.HOSTMONITOR.name());
        expectedRoles.add(MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());

        for (DbRole role : roles) {
          if (role.getService().getServiceType().equals("MGMT")) {
            assertTrue(expectedRoles.remove(role.getRoleType()));
          }
        }
        assertTrue(expectedRoles.isEmpty());
      }
    });
  }

  /**
   * Convenience overload that turns a numeric version into a Release with CdhReleases.of and
   * delegates.
   */
  private void assertServiceRoleAssignment(final String serviceType,
      long cdhVersion, final boolean isEmptyExpected,
      final String... roleTypes) {
    assertServiceRoleAssignment(serviceType, CdhReleases.of(cdhVersion),
        isEmptyExpected, roleTypes);
  }

  /**
   * Assigns roles for one service named "bunkers" on a single XSMALL host with every optional
   * request off, then checks the roles with checkRoles using isEmptyExpected as its mode flag.
   */
  private void assertServiceRoleAssignment(final String serviceType,
      final Release cdhVersion, final boolean isEmptyExpected,
      final String... roleTypes) {
    DbCluster cluster = new DbCluster("default", cdhVersion);
    Set<DbService> services = ImmutableSet
        .of(new DbService(cluster, "bunkers", serviceType));
    testCluster(ClusterAssignments.XSMALL, ClusterAssignments.XSMALL.getLowerBound(),
        services, false, false, false, false, new Checker() {
      @Override
      public void check(ClusterAssignment assignment,
          List<DbHost> sortedHosts,
          Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
          Collection<DbRole> roles) {
        checkRoles(isEmptyExpected, roles, roleTypes);
      }
    });
  }

  /**
   * Exact-match form of checkRoles: the produced role types must be exactly the given names, each
   * once.
   */
  private static void checkRolesExpected(
      Collection<DbRole> roles, String... expected) {
    checkRoles(true, roles, expected);
  }

  /**
   * Two modes. With expected true, every produced role type must be in rolesChecked, no type may
   * repeat, and none may be missing. With expected false, only absence is checked: for example,
   * rolesChecked {HIVESERVER2} with roles [GATEWAY, HIVEMETASTORE] passes.
   */
  private static void checkRoles(boolean expected,
      Collection<DbRole> roles, String... rolesChecked) {
    Set<String> expectedRoles = Sets.newHashSet(rolesChecked);
    for (DbRole role : roles) {
      if (expected) {
        assertTrue("Found extra role " + role.getRoleType(),
            expectedRoles.remove(role.getRoleType()));
      } else {
        assertFalse("Found unexpected role " + role.getRoleType(),
            expectedRoles.contains(role.getRoleType()));
      }
    }
    if (expected) {
      assertTrue("Expected roles: " + expectedRoles + " missing.",
          expectedRoles.isEmpty());
    }
  }

  @Test
  public void testHueRoleAssignmentWithCDH5() {
    // Versions 5 and CDH5_4_0 must produce only HUE_SERVER; the load balancer is expected from
    // CDH5_5_0 onward.
    assertServiceRoleAssignment("HUE", 5, true,
        HueServiceHandler.RoleNames.HUE_SERVER.name());
    assertServiceRoleAssignment("HUE", CdhReleases.CDH5_4_0, true,
        HueServiceHandler.RoleNames.HUE_SERVER.name());

    // Only enable LB for CDH 5.5+
    assertServiceRoleAssignment("HUE", CdhReleases.CDH5_5_0, true,
        HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name(),
        HueServiceHandler.RoleNames.HUE_SERVER.name());

    assertServiceRoleAssignment("HUE", CdhReleases.CDH5_12_0, true,
        HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name(),
        HueServiceHandler.RoleNames.HUE_SERVER.name());
  }

  @Test
  public void testHiveRoleAssignmentWithCDH5() {
    // On a single host, Hive at version 5 must yield exactly one gateway, one metastore and one
    // HiveServer2.
    assertServiceRoleAssignment("HIVE", 5, true,
        HiveServiceHandler.RoleNames.GATEWAY.name(),
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name(),
        HiveServiceHandler.RoleNames.HIVESERVER2.name());
  }

  @Test
  public void testHiveExecutionRoleAssignment() {
    // The HIVE_EXEC service type is expected to produce exactly one role, of the HiveServer2 role
    // type.
    assertServiceRoleAssignment("HIVE_EXEC", 5, true,
        HiveServiceHandler.RoleNames.HIVESERVER2.name());
  }

  @Test
  public void testHiveServer2RoleAssignmentWithCDH7() {
    // Absence mode: HIVE at version 7 may produce other roles, but no HIVESERVER2.
    assertServiceRoleAssignment("HIVE", 7, false,
        HiveServiceHandler.RoleNames.HIVESERVER2.name());
  }

  @Test
  public void testLlamaRoleAssignmentWithCDH5NoYARN() {
    // Absence mode: IMPALA alone at version 5 must not produce LLAMA.
    assertServiceRoleAssignment("IMPALA", 5, false,
        ImpalaServiceHandler.RoleNames.LLAMA.name());
  }

  /**
   * Runs one service on SMALL's largest host count and asserts that the number of roles of
   * roleType equals softMinInstanceCount exactly.
   */
  private void assertServiceSoftMinRoleAssignment(final String serviceType,
      final Release cdhVersion,
      final String roleType, final int softMinInstanceCount) {

    DbCluster cluster = new DbCluster("default", cdhVersion);
    Set<DbService> services = ImmutableSet
        .of(new DbService(cluster, "bunkers", serviceType));
    testCluster(ClusterAssignments.SMALL,
        ClusterAssignments.SMALL.getUpperBound(), services,
        false, false, false, false, new Checker() {
          @Override
          public void check(ClusterAssignment assignment,
              List<DbHost> sortedHosts,
              Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices,
              Collection<DbRole> roles) {
            // Count the number of roles of the given type assigned
            int roleCount = 0;
            for (DbRole role : roles) {
              if (roleType.equals(role.getRoleType())) {
                roleCount++;
              }
            }
            assertEquals(softMinInstanceCount, roleCount);
          }
        });
  }

  @Test
  public void testOzoneSoftMinRoleAssignment() {
    // The expected count is read from the mocked handler, which returns 3 for the soft minimum and
    // 1 for the hard minimum.
    assertServiceSoftMinRoleAssignment("OZONE", CdhReleases.CDH7_0_2,
        "OZONE_DATANODE", OZONE_SH.getRoleHandler("OZONE_DATANODE").getSoftMinInstanceCount());
  }

  @Test
  public void testLlamaRoleAssignmentWithCDH5AndYarn() {
    // With YARN and IMPALA together at version 5, the roles must be exactly these six; LLAMA is
    // not listed, so producing it fails the exact match.
    DbCluster cluster = new DbCluster("default", 5L);
    Set<DbService> services = ImmutableSet.of(
        new DbService(cluster, "yarn-cdh5", "YARN"),
        new DbService(cluster, "impala-cdh5", "IMPALA"));
    testCluster(ClusterAssignments.XSMALL, ClusterAssignments.XSMALL.getLowerBound(),
        services, false, false, false, false, new Checker() {
      @Override
      public void check(ClusterAssignment assignment, List<DbHost> sortedHosts,
          Map<ConfigLocator, Collection<Long>> masterRoleTypes2Indices, Collection<DbRole> roles) {
        checkRolesExpected(roles,
            YarnServiceHandler.RoleNames.JOBHISTORY.name(),
            YarnServiceHandler.RoleNames.NODEMANAGER.name(),
            YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(),
            ImpalaServiceHandler.RoleNames.CATALOGSERVER.name(),
            ImpalaServiceHandler.RoleNames.STATESTORE.name(),
            ImpalaServiceHandler.RoleNames.IMPALAD.name());
      }
    });
  }

  @Test
  public void testCatalogServerRoleAssignmentWithCDH5() {
    assertServiceRoleAssignment("IMPALA", 5, true,
        ImpalaServiceHandler.RoleNames.CATALOGSERVER.name(),
        ImpalaServiceHandler.RoleNames.STATESTORE.name(),
        ImpalaServiceHandler.RoleNames.IMPALAD.name()
    );
  }

  @Test
  public void testCore() {
    // CORE_SETTINGS at version 7 must produce exactly a gateway and a storage-operations role.
    assertServiceRoleAssignment("CORE_SETTINGS", 7, true,
        CoreSettingsServiceHandler.RoleNames.GATEWAY.name(),
        CoreSettingsServiceHandler.RoleNames.STORAGEOPERATIONS.name()
    );
  }

  /**
   * Inserts HDFS and MAPREDUCE but requests assignment only for HDFS, then fires ROLE_ASSIGNMENT
   * and requires at least one role, all belonging to hdfs.
   */
  @Test
  public void testOnlyAssignRolesIfRequested() {
    RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
          testName.getMethodName()));

      // Iterables.getFirst returns the null default for an empty list, which the assertNotNull
      // below turns into a clear failure.
      DbHost host = Iterables.getFirst(TestClusterSetupUtils.setupHosts(1), null);
      Assert.assertNotNull(host);
      session.setGlobal("sortedHosts", ImmutableList.of(host));
      session.setGlobal("shr", shr);

      // A mock entity manager is enough because updateRoleConfigGroups is only used here to
      // prepare the services' config groups.
      CmfEntityManager cmfEM = mock(CmfEntityManager.class);
      session.insert(host);

      DbCluster cluster = new DbCluster("default", 5L);
      DbService hdfs = new DbService(cluster, "hdfs1", "HDFS");
      RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(hdfs), hdfs);
      session.insert(hdfs);
      DbService mr = new DbService(cluster, "mr1", "MAPREDUCE");
      RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(mr), mr);
      session.insert(mr);
      session.insert(new ServiceAssignment(hdfs));

      session.fireRules(RulesEngine.AgendaGroup.ROLE_ASSIGNMENT);

      Collection<DbRole> roles = session.findAllRoles();
      Assert.assertFalse(roles.isEmpty());

      for (DbRole r : roles) {
        Assert.assertEquals(hdfs, r.getService());
      }
    } finally {
      session.dispose();
    }
  }

  @Test
  public void testKerberosHueRoleAssignment() {
    // The CLI commands create a host, a cluster and HDFS plus MAPREDUCE services, so the Kerberos
    // setting below has an HDFS service to apply to.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h2 myhost2 5.5.5.6 /default",
        "createcluster testcluster 5",
        "createservice hdfs HDFS testcluster",
        "createservice mr MAPREDUCE testcluster",
        "createconfig hdfs_service hdfs mr"
    ));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("testcluster");
        DbService hue1 = RulesTestUtils.createService(shr, cluster,
            "hue1", "HUE");

        List<DbService> services = Lists.newLinkedList();
        RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
        DbHost host = cmfEM.findHostByHostName("myhost2");
        session.insert(host);
        session.insert(hue1);
        session.insert(new ServiceAssignment(hue1));
        services.add(hue1);

        // Before Kerberos is enabled, a lone Hue service has no "always with" pairings.
        Collection<AlwaysWithAssignment> alwaysRoles =
            AlwaysWithAssignment.constructAll(shr, services);
        assertEquals(0, alwaysRoles.size());

        // Setting SECURE_AUTHENTICATION to "kerberos" on the hdfs service makes constructAll
        // produce one pairing, checked below.
        om.setConfigUnsafe(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("hdfs"), null, null, null, null);

        alwaysRoles = AlwaysWithAssignment.constructAll(shr, services);
        assertEquals(1, alwaysRoles.size());
        AlwaysWithAssignment alwaysWithAssignment = alwaysRoles.iterator().next();
        ConfigLocator expectedToAssignConfigLocator = ConfigLocator.getConfigLocator("HUE",
            HueServiceHandler.RoleNames.KT_RENEWER.name());
        ConfigLocator expectedAlwaysWithConfigLocator = ConfigLocator.getConfigLocator("HUE",
            HueServiceHandler.RoleNames.HUE_SERVER.name());
        // The single pairing assigns KT_RENEWER and ties it to HUE_SERVER.
        assertEquals(alwaysWithAssignment.getToAssign(),
            expectedToAssignConfigLocator);
        assertEquals(alwaysWithAssignment.getAlwaysWith(),
            expectedAlwaysWithConfigLocator);
      }
    });
  }

  /**
   * Ten hosts, DataNodes pre-placed on the hosts whose id exceeds numHosts / 2 = 5, and only
   * MAPREDUCE requested; each TASKTRACKER must land on a DataNode host, and every DataNode host
   * must get one.
   */
  @Test
  public void testColocateSlavesWithDNs() {
    RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
          testName.getMethodName()));

      int numHosts = 10;

      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numHosts);
      // Here the unsorted host list is given as "sortedHosts", since this test checks placement by
      // DataNode presence rather than by index.
      session.setGlobal("sortedHosts", hosts);
      session.setGlobal("shr", shr);
      CmfEntityManager cmfEM = mock(CmfEntityManager.class);

      DbCluster cluster = new DbCluster("default", 5L);
      DbService hdfs = new DbService(cluster, "hdfs1", "HDFS");
      session.insert(hdfs);
      RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(hdfs), hdfs);
      DbService mr = new DbService(cluster, "mr1", "MAPREDUCE");
      session.insert(mr);
      RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, shr.get(mr), mr);
      // heed mapreduce
      session.insert(new ServiceAssignment(mr));

      Set<DbHost> expectedHostsForTTs = Sets.newHashSet();
      for (DbHost host : hosts) {
        session.insert(host);
        // The same hosts that get a DataNode are recorded as the expected TaskTracker hosts.
        if (host.getId() > numHosts / 2) {
          // Add a DN on second half hosts
          DbRole dn =
              DbTestUtils.createRole("dn" + host.getId(), host,
                  HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs);
          session.insert(dn);
          expectedHostsForTTs.add(host);
        }
      }

      session.fireRules(RulesEngine.AgendaGroup.ROLE_ASSIGNMENT);

      // For basic setup, count number of TTs assigned
      for (DbRole r : session.findAllRoles()) {
        if (!r.getRoleType().equals(
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name())) {
          continue;
        }
        // if present on a host, the host should have a DN on it also
        assertTrue(expectedHostsForTTs.remove(r.getHost()));
      }
      assertTrue(expectedHostsForTTs.isEmpty());
    } finally {
      session.dispose();
    }
  }

  /**
   * Builds the (service type, role type) key in the same form as the master and slave expectation
   * keys.
   */
  private static ConfigLocator getConfigLocator(DbRole role) {
    return ConfigLocator.getConfigLocator(role.getService().getServiceType(),
        role.getRoleType());
  }

  /**
   * Mocked handler with one master (SPARK_MASTER) and one slave (SPARK_WORKER), an empty config
   * spec, and support from CDH5_0_0 upward.
   */
  private static ServiceHandler mockSpark() {
    ServiceHandler spark = mock(ServiceHandler.class);
    when(spark.getServiceType()).thenReturn("SPARK");
    when(spark.getVersion()).thenReturn(CdhReleases.CDH5_0_0);
    when(spark.getSupportedReleaseRange()).thenReturn(Range.atLeast(CdhReleases.CDH5_0_0));
    when(spark.getConfigSpec()).thenReturn(
        new ConfigSpecImpl(ImmutableSet.<ParamSpec<?>> of(),
            ImmutableSet.of(), CdhReleases.CDH5_0_0));
    Set<RoleHandler> rhs = ImmutableSet
        .of(mockRh("SPARK_MASTER", false), mockRh("SPARK_WORKER", true));
    when(spark.getRoleHandlers()).thenReturn(rhs);
    return spark;
  }

  /**
   * Mocked handler with only the SPARK_YARN_HISTORY_SERVER master role, supported from CDH5_1_0
   * upward.
   */
  private static ServiceHandler mockSparkOnYarn() {
    ServiceHandler sparkOnYarn = mock(ServiceHandler.class);
    when(sparkOnYarn.getServiceType()).thenReturn("SPARK_ON_YARN");
    when(sparkOnYarn.getVersion()).thenReturn(CdhReleases.CDH5_1_0);
    when(sparkOnYarn.getSupportedReleaseRange()).thenReturn(Range.atLeast(CdhReleases.CDH5_1_0));
    when(sparkOnYarn.getConfigSpec()).thenReturn(
        new ConfigSpecImpl(ImmutableSet.<ParamSpec<?>> of(),
            ImmutableSet.of(), CdhReleases.CDH5_1_0));
    Set<RoleHandler> rhs = ImmutableSet
        .of(mockRh("SPARK_YARN_HISTORY_SERVER", false));
    when(sparkOnYarn.getRoleHandlers()).thenReturn(rhs);
    return sparkOnYarn;
  }

  /**
   * Mocked handler whose only role, OZONE_DATANODE, is flagged as non-slave and given a hard
   * minimum of 1 and a soft minimum of 3. getRoleHandler is stubbed so the soft-min test can read
   * the value back.
   */
  private static ServiceHandler mockOzone() {
    ServiceHandler ozone = mock(ServiceHandler.class);
    when(ozone.getServiceType()).thenReturn("OZONE");
    when(ozone.getVersion()).thenReturn(CdhReleases.CDH7_0_2);
    when(ozone.getSupportedReleaseRange()).thenReturn(Range.atLeast(CdhReleases.CDH7_0_2));
    when(ozone.getConfigSpec()).thenReturn(
        new ConfigSpecImpl(ImmutableSet.<ParamSpec<?>> of(),
                ImmutableSet.of(), CdhReleases.CDH7_0_2));
    RoleHandler dn = mockRh("OZONE_DATANODE", false);
    when(dn.getMinInstanceCount()).thenReturn(1);
    when(dn.getSoftMinInstanceCount()).thenReturn(3);
    when(ozone.getRoleHandler("OZONE_DATANODE")).thenReturn(dn);
    Set<RoleHandler> rhs = ImmutableSet.of(dn);
    when(ozone.getRoleHandlers()).thenReturn(rhs);

    return ozone;
  }

  /**
   * Only getRoleName and isSlave are stubbed; every other RoleHandler method returns Mockito
   * defaults such as 0, false or null.
   */
  private static RoleHandler mockRh(String roleType, boolean isSlave) {
    RoleHandler rh = mock(RoleHandler.class);
    when(rh.getRoleName()).thenReturn(roleType);
    when(rh.isSlave()).thenReturn(isSlave);
    return rh;
  }
}
