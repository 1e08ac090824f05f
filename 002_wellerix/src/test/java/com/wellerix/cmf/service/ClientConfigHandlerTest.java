/*
 * Builds clusters with CLI scripts and generates client configs through the handler shr returns
 * for a service. The first test asks the HDFS handler for a service-level and a role-level config
 * and checks their metadata, file name and archive contents. The second creates an HBASE client
 * config through an AuthFilterEntityManager whose session is stubbed as authenticated with no
 * current user, and passes if nothing is thrown. The database is wiped after each test so the CLI
 * scripts can recreate the same names.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsClientConfigHandler;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.components.CurrentUserManagerImpl;
import com.wellerix.server.web.cmf.AuthFilterEntityManager;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ClientConfigHandlerTest extends BaseTest {

  /**
   * The value is wrapped in double quotes so the CLI takes the whole XML snippet as a single
   * argument; the property name is what the test later looks for in hdfs-site.xml.
   */
  private static final String TEST_CLIENT_SAFETY_VALVE =
      "\"<property>" +
      "<name>gateway.safety.valve</name>" +
      "<value>1337</value>" +
      "<final>true</final>" +
      "</property>\"";

  private void setupCluster() {
    // gw1 gets priority 100 and root directory /foo/bar, which are the values the role-level
    // assertions expect.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole gw1 hdfs1 foo GATEWAY",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createconfig client_config_priority 100 hdfs1 gw1",
        "createconfig client_config_root_dir /foo/bar hdfs1 gw1",
        "createconfig hdfs_client_config_safety_valve " + TEST_CLIENT_SAFETY_VALVE + " hdfs1 gw1"));
  }

  private void setupClusterWithDependencies() {
    // hbase1 is configured to point at zk1 and hdfs1 through zookeeper_service and hdfs_service,
    // and hdfs1 has a NAMENODE with its name directory set.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 7.0.0",
        "createservice hbase1 HBASE cluster1",
        "createservice hdfs1 HDFS cluster1",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createconfig zookeeper_service zk1 hbase1",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig hdfs_rootdir /foo hbase1"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testClientConfigGeneration() {
    setupCluster();

    // run declares no checked exceptions, so failures inside it are wrapped in RuntimeException
    // for runInTransaction to see.
    final AbstractBaseTest.RunnableWithCmfEM test = new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService s = cmfEM.findServiceByName("hdfs1");
          ClientConfigHandler cch = shr.get(s).getClientConfigHandler();

          // Generate client config for service.
          DbClientConfig cc = cch.createClientConfig(s);
          // No priority or root directory is set at service level, so the expected 90 and
          // /etc/hadoop/conf.cloudera.hdfs1 are the values used when nothing is configured.
          assertMetaData(cc, cch, 90, "/etc/hadoop/conf.cloudera.hdfs1");
          Assert.assertEquals(s.getName() + "-clientconfig.zip", cc.getFilename());

          // Generate client config for role. Check if config priority was set correctly.
          DbRole r = cmfEM.findRoleByName("gw1");
          // For the gateway role the priority is 100 and the destination is built from its root
          // directory: /foo/bar plus /conf.cloudera.hdfs1.
          cc = cch.createClientConfig(r);
          assertMetaData(cc, cch, 100, "/foo/bar/conf.cloudera.hdfs1");

          // Check if safety valve applied.
          Map<String, String> files = ZipUtil.unzip(cc.getConfigArchive());
          // ZipUtil.unzip maps each archive entry path to its contents; the safety valve property
          // must appear in hadoop-conf/hdfs-site.xml.
          Assert.assertTrue(files.get("hadoop-conf/hdfs-site.xml").contains("gateway.safety.valve"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };

    runInTransaction(test);
  }

  @Test
  public void testClientConfigGenerationIsPrivileged() {
    // A spy keeps the real CurrentUserManagerImpl behaviour except for the two methods stubbed
    // below.
    CurrentUserManagerImpl userMgrSpy = Mockito.spy(new CurrentUserManagerImpl());
    CmfEntityManager cmfEM = new AuthFilterEntityManager(new CmfEntityManager(emf), userMgrSpy, shr);

    setupClusterWithDependencies();

    try {
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hbase1");

      ClientConfigHandler cch = shr.get(s).getClientConfigHandler();

      // Generate client config for service as an authenticated session without a current user.
      Mockito.doReturn(true).when(userMgrSpy).isAuthenticated();
      Mockito.doReturn(null).when(userMgrSpy).getCurrentUser();
      cch.createClientConfig(s);
    } catch (Exception e) {
      // On failure the transaction is rolled back and the exception rethrown; on success nothing
      // is committed, and the manager is closed in finally on both paths.
      cmfEM.rollback();
      throw new RuntimeException(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * alt_name, alt_link and directory_name are compared with metadata built from mocked service and
   * role, so those three values must not depend on either argument; dest_path is compared
   * directly, and priority as its decimal string, e.g. 100 becomes "100".
   */
  private void assertMetaData(DbClientConfig cc, ClientConfigHandler cch, Integer priority, String destPath) {
    Map<String, String> metadata = cc.getMetadata();
    HdfsClientConfigHandler hdfsCCH = (HdfsClientConfigHandler) cch;
    DbRole role = Mockito.mock(DbRole.class);
    DbService service = Mockito.mock(DbService.class);
    ClientConfigMetadata ccMetadata = hdfsCCH.getClientConfigMetadata(service, role);
    Assert.assertEquals(ccMetadata.altName, metadata.get("alt_name"));
    Assert.assertEquals(ccMetadata.altLink, metadata.get("alt_link"));
    Assert.assertEquals(ccMetadata.srcName, metadata.get("directory_name"));
    Assert.assertEquals(destPath, metadata.get("dest_path"));
    Assert.assertEquals(priority.toString(), metadata.get("priority"));
  }
}
