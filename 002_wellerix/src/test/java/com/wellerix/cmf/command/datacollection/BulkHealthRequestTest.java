/*
 * Builds a fixed HDFS layout once for the class, maps every persisted service, role and host into
 * a BulkHealthRequest, and checks that its service-and-role and host subject lists hold exactly
 * the expected AvroHealthSubject values. It then adds nameservice configs to both NameNodes and
 * rebuilds the request from the same database to see how the HDFS subjects change.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the mapping of entities to bulk health requests. Service and role
 * entities are flattened to service and role health subjects, and host
 * entities to host health subjects.
 */
public class BulkHealthRequestTest extends BaseTest {
  /**
   * Runs once before any test, so these entities persist across the whole class; both NameNodes
   * sit on h1 and the DataNode on h2.
   */
  @BeforeClass
  public static void setUp() {
    TestUtils.createHost(emf, sdp, "h1", "h1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "h2", "h2", "1.1.1.2");
    TestUtils.createCluster(emf, sdp, "cluster", "5.7.0");

    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster");
    TestUtils.createRole(emf, sdp, "nn1", "hdfs", "h1", "NAMENODE");
    TestUtils.createRole(emf, sdp, "nn2", "hdfs", "h1", "NAMENODE");
    TestUtils.createRole(emf, sdp, "dn1", "hdfs", "h2", "DATANODE");
  }

  @Test
  public void testFromEntities() {
    // The first request sees one service and three roles, giving four service-and-role subjects,
    // while the two hosts give two host subjects.
    BulkHealthRequest request = invokeFromEntities();
    // Service and role subjects carry the oldest supported CDH release as their version rather
    // than the cluster's 5.7.0, and use the entity name as both context and config key.
    AvroHealthSubject hdfs = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HDFS_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString())
        .setContextKey("hdfs")
        .setConfigKey("hdfs")
        .build();
    AvroHealthSubject nn1 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.NAMENODE_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString())
        .setContextKey("nn1")
        .setConfigKey("nn1")
        .build();
    AvroHealthSubject nn2 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.NAMENODE_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString())
        .setContextKey("nn2")
        .setConfigKey("nn2")
        .build();
    AvroHealthSubject dn1 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.DATANODE_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString())
        .setContextKey("dn1")
        .setConfigKey("dn1")
        .build();
    // Host subjects are versioned with the management release instead of a CDH release.
    AvroHealthSubject h1 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HOST_SUBJECT_TYPE.toString())
        .setSubjectVersion(CmReleases.MGMT.toString())
        .setContextKey("h1")
        .setConfigKey("h1")
        .build();
    AvroHealthSubject h2 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HOST_SUBJECT_TYPE.toString())
        .setSubjectVersion(CmReleases.MGMT.toString())
        .setContextKey("h2")
        .setConfigKey("h2")
        .build();
    checkSubjects(request.getServiceAndRoleSubjects(),
        Lists.newArrayList(hdfs, nn1, nn2, dn1));
    checkSubjects(request.getHostSubjects(), Lists.newArrayList(h1, h2));

    // Set up the nameservice
    TestUtils.createConfig(emf, sdp,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "nameservice1", "hdfs", "nn1");
    TestUtils.createConfig(emf, sdp,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "nameservice2", "hdfs", "nn2");

    // Nameservices add two new HDFS subjects
    request = invokeFromEntities();
    AvroHealthSubject nameservice1 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HDFS_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString())
        .setContextKey("hdfs:nameservice2")
        .setConfigKey("hdfs")
        .build();
    AvroHealthSubject nameservice2 = AvroHealthSubject.newBuilder()
        .setSubjectType(MonitoringTypes.HDFS_SUBJECT_TYPE.toString())
        .setSubjectVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString())
        .setContextKey("hdfs:nameservice2")
        .setConfigKey("hdfs")
        .build();
    // Once nameservices exist the plain hdfs subject is no longer expected: the five entries are
    // the two nameservice subjects, whose context key adds a colon and a nameservice name to the
    // service name while the config key stays hdfs, plus the three unchanged role subjects.
    checkSubjects(request.getServiceAndRoleSubjects(),
        Lists.newArrayList(nameservice1, nameservice2, nn1, nn2, dn1));
    // Host subjects do not depend on HDFS configuration, so the same two are expected again.
    checkSubjects(request.getHostSubjects(), Lists.newArrayList(h1, h2));
  }

  /**
   * Asserts equal sizes, then that each element of the second list is contained in the first using
   * AvroHealthSubject equality, so order is ignored.
   */
  private void checkSubjects(List<AvroHealthSubject> expected,
      List<AvroHealthSubject> actual) {
    Assert.assertEquals(expected.size(), actual.size());
    // Check that the lists contain the same elements, ignoring order
    for (AvroHealthSubject actualSubject : actual) {
      Assert.assertTrue(expected.contains(actualSubject));
    }
  }

  /**
   * Reads all services, roles and hosts inside a begun transaction and passes them, services
   * first, as one concatenated iterable to fromEntities; the entity manager is closed in finally
   * even if a lookup or the mapping throws.
   */
  private BulkHealthRequest invokeFromEntities() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      List<DbService> services = em.findAllServices();
      List<DbRole> roles = em.findAllRoles();
      List<DbHost> hosts = em.findAllHosts();
      return BulkHealthRequest.fromEntities(shr,
          Iterables.concat(services, roles, hosts));
    } finally {
      em.close();
    }
  }
}
