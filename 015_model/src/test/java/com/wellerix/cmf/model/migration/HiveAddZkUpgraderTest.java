/*
 * Tests HiveAddZkUpgrader.pickBestZkPerCluster, which takes a multimap from service summaries to
 * their role summaries and returns one chosen service per cluster id. The single test fills one
 * shared multimap through four add helpers, each building a cluster under its own id. It runs the
 * picker once and then checks each cluster with the matching test helper through testResult. The
 * clusters cover a lone service, a service with only stopped roles, a running service against a
 * stopped one, and three services that differ in running-role count and id.
 */
package com.wellerix.cmf.model.migration;

import com.wellerix.cmf.model.DbBaseTest;
import com.wellerix.cmf.model.migration.models.RoleSummary;
import com.wellerix.cmf.model.migration.models.ServiceSummary;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HiveAddZkUpgraderTest extends DbBaseTest {

  /**
   * These ids are used both as service ids and as cluster ids, so they must stay distinct across
   * all four clusters and below 1000 for makeRole's id scheme.
   */
  private static final Long VANILLA_ID = 2L;
  private static final Long STOPPED_ID = 3L;
  private static final Long TWO_ZK_CLUSTER_ID = 4L;
  private static final Long TWO_ZK_RUNNING_ID = 5L;
  private static final Long THREE_ZK_CLUSTER_ID = 6L;
  private static final Long THREE_ZK_WINNER_SVC_ID = 7L;
  private static final Long THREE_ZK_HIGHEST_SVC_ID = 8L;

  private static final String VANILLA_SVC_NAME = "VanillaZk";
  private static final String STOPPED_SVC_NAME = "StoppedRoleZk";
  private static final String TWO_ZK_STOPPED_SVC_NAME = "TwoZkOneRunning_Stopped";
  private static final String TWO_ZK_RUNNING_SVC_NAME = "TwoZkOneRunning_Running";
  private static final String THREE_ZK_LOWEST_ID_SVC_NAME = "ThreeZk_LowestId";
  private static final String THREE_ZK_WINNER_SVC_NAME = "ThreeZk_Winner";
  private static final String THREE_ZK_HIGHEST_ID_SVC_NAME = "ThreeZk_HighestId";

  @Test
  public void testPickBesZkPerCluster() throws SQLException {
    HiveAddZkUpgrader upgrader = new HiveAddZkUpgrader();

    Multimap<ServiceSummary, RoleSummary> zkToRoles = HashMultimap.create();
    addVanillaCluster(zkToRoles);
    addStoppedRoleCluster(zkToRoles);
    addTwoZkOneRunningCluster(zkToRoles);
    addThreeZkCluster(zkToRoles);

    // One call covers every cluster at once, so the picker has to group services by cluster id
    // rather than treat the map as a single cluster.
    Map<Long, ServiceSummary> results = upgrader.pickBestZkPerCluster(zkToRoles);

    testVanillaCluster(results);
    testStoppedRoleCluster(results);
    testTwoZkOneRunningCluster(results);
    testThreeZkCluster(results);
  }

  private static void addVanillaCluster(
      Multimap<ServiceSummary, RoleSummary> toUpdate) {
    ServiceSummary zk = makeService(VANILLA_ID, VANILLA_ID, VANILLA_SVC_NAME);
    toUpdate.put(zk, makeRunningRole(zk, 0));
  }

  private static void testVanillaCluster(Map<Long, ServiceSummary> results) {
    testResult(results, VANILLA_ID, VANILLA_SVC_NAME);
  }

  private static void addStoppedRoleCluster(
      Multimap<ServiceSummary, RoleSummary> toUpdate) {
    ServiceSummary zk = makeService(STOPPED_ID, STOPPED_ID, STOPPED_SVC_NAME);
    toUpdate.put(zk, makeStoppedRole(zk, 0));
  }

  /**
   * A cluster whose only service has no running role is still expected in the results, not
   * dropped.
   */
  private static void testStoppedRoleCluster(Map<Long, ServiceSummary> results) {
    testResult(results, STOPPED_ID, STOPPED_SVC_NAME);
  }

  private static void addTwoZkOneRunningCluster(
      Multimap<ServiceSummary, RoleSummary> toUpdate) {
    ServiceSummary stoppedZk = makeService(TWO_ZK_CLUSTER_ID, TWO_ZK_CLUSTER_ID, TWO_ZK_STOPPED_SVC_NAME);
    toUpdate.put(stoppedZk, makeStoppedRole(stoppedZk, 0));

    ServiceSummary runningZk = makeService(TWO_ZK_RUNNING_ID, TWO_ZK_CLUSTER_ID, TWO_ZK_RUNNING_SVC_NAME);
    toUpdate.put(runningZk, makeRunningRole(runningZk, 0));
  }

  /**
   * The running service (id 5) is expected to win over the stopped one even though the stopped
   * service has the lower id (4).
   */
  private static void testTwoZkOneRunningCluster(Map<Long, ServiceSummary> results) {
    testResult(results, TWO_ZK_CLUSTER_ID, TWO_ZK_RUNNING_SVC_NAME);
  }

  /**
   * Service 6 has one running and two stopped roles, while services 7 and 8 each have three
   * running roles.
   */
  private static void addThreeZkCluster(
      Multimap<ServiceSummary, RoleSummary> toUpdate) {
    ServiceSummary lowestZk = makeService(THREE_ZK_CLUSTER_ID, THREE_ZK_CLUSTER_ID, THREE_ZK_LOWEST_ID_SVC_NAME);
    toUpdate.put(lowestZk, makeRunningRole(lowestZk, 0));
    toUpdate.put(lowestZk, makeStoppedRole(lowestZk, 1));
    toUpdate.put(lowestZk, makeStoppedRole(lowestZk, 2));

    ServiceSummary winnerZk = makeService(THREE_ZK_WINNER_SVC_ID, THREE_ZK_CLUSTER_ID, THREE_ZK_WINNER_SVC_NAME);
    toUpdate.put(winnerZk, makeRunningRole(winnerZk, 0));
    toUpdate.put(winnerZk, makeRunningRole(winnerZk, 1));
    toUpdate.put(winnerZk, makeRunningRole(winnerZk, 2));

    ServiceSummary highestZk = makeService(THREE_ZK_HIGHEST_SVC_ID, THREE_ZK_CLUSTER_ID, THREE_ZK_HIGHEST_ID_SVC_NAME);
    toUpdate.put(highestZk, makeRunningRole(highestZk, 0));
    toUpdate.put(highestZk, makeRunningRole(highestZk, 1));
    toUpdate.put(highestZk, makeRunningRole(highestZk, 2));
  }

  /**
   * Expecting service 7 means more running roles beat service 6, and on the tie between 7 and 8
   * the lower id wins.
   */
  private static void testThreeZkCluster(Map<Long, ServiceSummary> results) {
    testResult(results, THREE_ZK_CLUSTER_ID, THREE_ZK_WINNER_SVC_NAME);
  }

  /**
   * containsKey is asserted first so that a missing cluster fails as an assertion rather than as a
   * NullPointerException on the name lookup.
   */
  private static void testResult(Map<Long, ServiceSummary> results, Long clusterId, String expectedSvcName) {
    Assert.assertTrue(results.containsKey(clusterId));
    Assert.assertEquals(expectedSvcName, results.get(clusterId).name);
  }

  /**
   * The same id is passed as both the first and the last constructor argument, and every service
   * gets the same type string.
   */
  private static ServiceSummary makeService(Long svcAndRevisionId, Long clusterId, String svcName) {
    return new ServiceSummary(svcAndRevisionId, svcName, "ZOOKEEPER",
        clusterId, svcAndRevisionId);
  }

  private static RoleSummary makeRunningRole(ServiceSummary svc, long offset) {
    return makeRole(svc, offset, "RUNNING");
  }

  private static RoleSummary makeStoppedRole(ServiceSummary svc, long offset) {
    return makeRole(svc, offset, "STOPPED");
  }

  private static RoleSummary makeRole(ServiceSummary svc, long offset, String status) {
    /*
      The id generation here is a little hacky, but works for our purposes.
      It relies on generating unique ids for roleIds by taking the svc id
      times some larger constant (based on what we want to be able to handle)
      plus some offset.  Currently the test has fewer than 1000 services.
      So, the roleIds are unique for the test applications.
     */
    Assert.assertTrue("unique id guarantee broken if svcid >= 1000", svc.id < 1000);

    // For example, service 7 with offset 2 gets role id 7002; offsets here are at most 2, so the
    // role ranges of different services never overlap.
    return new RoleSummary(svc.id * 1000L + offset, svc.id, svc.name + "_role_" + offset, status);
  }
}
