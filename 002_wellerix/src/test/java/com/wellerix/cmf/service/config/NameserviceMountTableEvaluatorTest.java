/*
 * Builds one HDFS service with two nameservices and checks the viewfs mount table the evaluator
 * produces. ns1 is served by two NameNodes, nn1a and nn1b, and mounts /foo and /bar; ns2 has a
 * single NameNode, nn2 on host3, plus a secondary, and mounts /tmp and /user. The evaluator runs
 * for the gateway role handler, and its name/value pairs are gathered into a map keyed by property
 * name and compared with expected link URIs. The cluster is rebuilt before the test and the
 * database wiped after it.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for {@link NameserviceMountTableEvaluator}.
 */
public class NameserviceMountTableEvaluatorTest extends AbstractServiceTest {
  @Before
  public void setupCluster() {
    // Two NameNodes share ns1, so its links use the bare nameservice name; ns2 has one NameNode,
    // so its links carry host and port.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster 5",
        "createservice hdfs1 HDFS",
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createhost host3 host3 127.0.0.3 /default",
        "createrole nn1a hdfs1 host1 NAMENODE",
        "createrole nn1b hdfs1 host2 NAMENODE",
        "createrole nn2 hdfs1 host3 NAMENODE",
        "createrole snn2 hdfs1 host3 SECONDARYNAMENODE",
        "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns1 hdfs1 nn1a",
        "createconfig " + HdfsParams.NAMESERVICE_MOUNTPOINTS.getTemplateName() + " /foo,/bar hdfs1 nn1a",
        "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns1 hdfs1 nn1b",
        "createconfig " + HdfsParams.NAMESERVICE_MOUNTPOINTS.getTemplateName() + " /foo,/bar hdfs1 nn1b",
        "createconfig " + HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName() + " ns2 hdfs1 nn2",
        "createconfig " + HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.getTemplateName() + " ns2 hdfs1 snn2",
        "createconfig " + HdfsParams.NAMESERVICE_MOUNTPOINTS.getTemplateName() + " /tmp,/user hdfs1 nn2"));
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testMountableEntries() throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService hdfs = cmfEM.findServiceByName("hdfs1");
      // Nulls stand in for the role and other inputs this evaluator does not need for a
      // service-level mount table.
      NameserviceMountTableEvaluator ev = new NameserviceMountTableEvaluator(null);
      List<EvaluatedConfig> ecs = ev.evaluateConfig(sdp, hdfs, null,
          sdp.getServiceHandlerRegistry().get(hdfs).getRoleHandler(
              HdfsServiceHandler.RoleNames.GATEWAY.name()),
          null);
      Map<String, String> mountTable = Maps.newHashMap();
      for (EvaluatedConfig ec : ecs) {
        mountTable.put(ec.getName(), ec.getValue());
      }

      // Six entries: a /nameservices link for each of the two nameservices plus the four mount
      // points.
      Assert.assertEquals(mountTable.size(), 6);
      DfsConnector connector = sdp.getServiceHandlerRegistry()
          .createServiceConnector(DfsConnector.TYPE, hdfs);
      String clusterID = connector.getFederatedClusterID();
      // The non-HA links embed the NameNode port; none is configured, so the expected value is the
      // default for that release.
      Long nnPort = HdfsParams.NAMENODE_HDFS_PORT
          .getDefaultValue(CdhReleases.CDH4_0_0);

      Assert.assertEquals(
          mountTable.get(String.format(
              "fs.viewfs.mounttable.%s.link./nameservices/%s", clusterID, "ns1")),
          String.format("hdfs://%s%s", "ns1", "/"));

      assertMounttableEntryExists(mountTable, clusterID, "ns1", null, null,
          "/nameservices/ns1", "/", true);
      assertMounttableEntryExists(mountTable, clusterID, "ns2", "host3", nnPort,
          "/nameservices/ns2", "/", false);

      assertMounttableEntryExists(mountTable, clusterID, "ns1", null, null, "/foo", "/foo", true);
      assertMounttableEntryExists(mountTable, clusterID, "ns1", null, null, "/bar", "/bar", true);
      // /user and /tmp come from nn2's mount points, so they resolve to host3 with the default
      // port.
      assertMounttableEntryExists(mountTable, clusterID, "ns1", "host3", nnPort, "/user", "/user", false);
      assertMounttableEntryExists(mountTable, clusterID, "ns1", "host3", nnPort, "/tmp", "/tmp", false);
    } finally {
      // Closed in finally so the entity manager is released even when an assertion fails.
      cmfEM.close();
    }
  }

  /**
   * Builds the expected URI and compares it with the link property for the mount point.
   */
  private void assertMounttableEntryExists(Map<String, String> mountTable,
      String clusterID, String ns, String namenode, Long port,
      String mountPoint, String nsPath, boolean ha) {
    String uri;
    if (ha) {
      uri = String.format("hdfs://%s%s", "ns1", nsPath);
    } else {
      uri = String.format("hdfs://%s:%d%s", namenode, port, nsPath);
    }
    Assert.assertEquals(uri,
        mountTable.get(String.format("fs.viewfs.mounttable.%s.link.%s",
            clusterID, mountPoint)));
  }

}
