/*
 * Builds a two-host HDFS cluster in the test database with the NameNode RPC bind wildcard switched
 * on, then generates the NameNode and DataNode configuration zips and checks the addresses written
 * to core-site.xml and hdfs-site.xml. The cluster is created before each test and the whole
 * database is wiped after it. The non-HA test uses the single NameNode nn1. The HA test first adds
 * a second NameNode, nn2, so the handler reports HA and the per-NameNode keys carry a nameservice
 * suffix. All reads and config generation run inside runInRollbackTransaction.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.DATANODE;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.NAMENODE;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.SECONDARYNAMENODE;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests NameNode/DataNode configuration with NameNode RPC bind wildcard enabled
 * for both nonHA and HA.
 */
public class HdfsWildcardTest extends CmfEmBaseTest {

  /**
   * Places nn1 on host1 and both snn1 and dn1 on host2, so the DataNode's view of the NameNode can
   * be told apart from the NameNode's own. Configs are set per role type; the nameservice "ns1" is
   * what the HA test expects to see in fs.defaultFS and in the key suffixes.
   */
  @Before
  public void createCluster() {
    TestUtils.createCluster(emf, sdp, "cluster", 5L);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "2.2.2.2");
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster");
    TestUtils.createRole(emf, sdp, "nn1", "hdfs", "host1",
        NAMENODE.name());
    TestUtils.createRole(emf, sdp, "snn1", "hdfs", "host2",
        SECONDARYNAMENODE.name());
    TestUtils.createRole(emf, sdp, "dn1", "hdfs", "host2",
        DATANODE.name());
    // Enable NameNode RPC bind wildcard
    TestUtils.createConfig(emf, sdp, "namenode_bind_wildcard",
        "true", "hdfs", NAMENODE.name());
    TestUtils.createConfig(emf, sdp, "dfs_federation_namenode_nameservice",
        "ns1", "hdfs", NAMENODE.name());
    TestUtils.createConfig(emf, sdp, "dfs_name_dir_list",
        "/dfs/nn", "hdfs", NAMENODE.name());
    TestUtils.createConfig(emf, sdp, "dfs_data_dir_list",
        "/dfs/dn", "hdfs", DATANODE.name());
    TestUtils.createConfig(emf, sdp, "fs_checkpoint_dir_list",
        "/dfs/snn", "hdfs", SECONDARYNAMENODE.name());
  }

  @After
  public void teardownCluster() {
    // Runs after every test, so the next createCluster, which reuses the same cluster, host and
    // role names, starts from an empty database.
    cleanDatabase();
  }

  /**
   * Resolves the HDFS service handler through shr, takes its NAMENODE role handler, and always
   * generates for nn1, even when nn2 exists. prepareConfiguration must run first because its
   * result is passed to generateConfiguration, which returns the zip bytes.
   */
  private byte[] getNameNodeConfigZip(ServiceDataProvider sdp, DbService hdfs) {
    HdfsServiceHandler shandler = (HdfsServiceHandler) shr.get(hdfs);
    NameNodeRoleHandler nnrh = (NameNodeRoleHandler) shandler
        .getRoleHandler(NAMENODE.toString());
    DbRole nn = hdfs.getRoleWithName("nn1");
    return nnrh.generateConfiguration(nn, nnrh.prepareConfiguration(nn));
  }

  private byte[] getDataNodeConfigZip(ServiceDataProvider sdp, DbService hdfs) {
    HdfsServiceHandler shandler = (HdfsServiceHandler) shr.get(hdfs);
    DataNodeRoleHandler dnrh = (DataNodeRoleHandler) shandler
        .getRoleHandler(DATANODE.toString());
    // Takes the first DataNode from the role set; setup creates only dn1, so the choice is
    // deterministic.
    DbRole dn = hdfs.getRolesWithType(dnrh.getRoleName()).iterator().next();
    return dnrh.generateConfiguration(dn, dnrh.prepareConfiguration(dn));
  }

  @Test
  public void testNonHAWildcard() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService hdfs = cmfEM.findServiceByName("hdfs");
          HdfsServiceHandler shandler = (HdfsServiceHandler) shr.get(hdfs);
          DfsConnector connector = shandler.createConnector(
              DfsConnector.TYPE, hdfs);
          // Fails with IllegalStateException if the connector reports HA or federation; the catch
          // below turns it into a RuntimeException, so the test fails.
          Preconditions.checkState(!connector.isHAOrFederation());

          // NameNode configuration
          Map<String, String> unzipped =
              ZipUtil.unzip(getNameNodeConfigZip(sdp, hdfs));
          HadoopConfParser coreSite =
              new HadoopConfParser(unzipped.get("core-site.xml"));
          HadoopConfParser hdfsSite =
              new HadoopConfParser(unzipped.get("hdfs-site.xml"));
          // Configured NameNode address
          assertEquals("hdfs://host1:8020", coreSite.getRaw("fs.defaultFS"));
          assertEquals("host1:8020",
              hdfsSite.getRaw("dfs.namenode.rpc-address"));
          assertEquals("0.0.0.0",
              hdfsSite.getRaw("dfs.namenode.rpc-bind-host"));
          // WebUI address
          assertEquals("0.0.0.0:50070",
              hdfsSite.getRaw("dfs.namenode.http-address"));


          // DataNode configuration
          unzipped = ZipUtil.unzip(getDataNodeConfigZip(sdp, hdfs));
          coreSite = new HadoopConfParser(
              unzipped.get("core-site.xml"));
          hdfsSite = new HadoopConfParser(
              unzipped.get("hdfs-site.xml"));
          assertEquals("hdfs://host1:8020", coreSite.getRaw("fs.defaultFS"));
          assertEquals("host1:50070",
              hdfsSite.getRaw("dfs.namenode.http-address"));
        } catch (Exception ex) {
          // Wraps checked exceptions, such as those that ZipUtil.unzip may throw, because run
          // cannot declare them.
          throw new RuntimeException(ex);
        }
      }
    });
  }

  @Test
  public void testHAWildcard() {
    // Enable HA
    TestUtils.createRole(emf, sdp, "nn2", "hdfs", "host2", NAMENODE.name());

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService hdfs = cmfEM.findServiceByName("hdfs");
          DbRole nn = hdfs.getRoleWithName("nn1");
          // Per-NameNode keys end in nameservice plus role id; for example, if nn1's id is 3 the
          // suffix is ".ns1.namenode3" and the key becomes
          // "dfs.namenode.rpc-address.ns1.namenode3".
          String nsSuffix = ".ns1.namenode" + nn.getId();
          HdfsServiceHandler shandler = (HdfsServiceHandler) shr.get(hdfs);
          Preconditions.checkState(shandler.isHA(hdfs));

          // Configured cluster address
          Map<String, String> unzipped =
              ZipUtil.unzip(getNameNodeConfigZip(sdp, hdfs));
          HadoopConfParser coreSite =
              new HadoopConfParser(unzipped.get("core-site.xml"));
          HadoopConfParser hdfsSite =
              new HadoopConfParser(unzipped.get("hdfs-site.xml"));
          // With HA, the default filesystem names the nameservice rather than a single host:port.
          assertEquals("hdfs://ns1", coreSite.getRaw("fs.defaultFS"));
          assertEquals("host1:8020",
              hdfsSite.getRaw("dfs.namenode.rpc-address" + nsSuffix));
          // The bind-host key is read without the suffix here, unlike the rpc-address and
          // http-address keys.
          assertEquals("0.0.0.0",
              hdfsSite.getRaw("dfs.namenode.rpc-bind-host"));
          // WebUI address
          assertEquals("0.0.0.0:50070",
              hdfsSite.getRaw("dfs.namenode.http-address" + nsSuffix));

          // DataNode configuration
          unzipped = ZipUtil.unzip(getDataNodeConfigZip(sdp, hdfs));
          coreSite = new HadoopConfParser(
              unzipped.get("core-site.xml"));
          hdfsSite = new HadoopConfParser(
              unzipped.get("hdfs-site.xml"));
          assertEquals("hdfs://ns1", coreSite.getRaw("fs.defaultFS"));
          // The DataNode resolves nn1's web UI to the real host under the same suffixed key, while
          // the NameNode itself got the wildcard.
          assertEquals("host1:50070",
              hdfsSite.getRaw("dfs.namenode.http-address" + nsSuffix));
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }

}
