/*
 * Checks that the navigator.client.properties file produced for roles is empty while the
 * management service has no Navigator role, and filled once one exists. setupTest builds a cluster
 * of services whose management service holds only a Reports Manager, then starts the hosts and the
 * NameNode in a committed transaction. Each test adds or deletes a Navigator role through the CLI.
 * It then regenerates every role's configuration to inspect that file's contents.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorRoleHandlerTest extends AbstractBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Runs the base class setup once with false before any test in the class.
    AbstractBaseTest.setup(false);
  }

  @Before
  public void setupTest() throws Exception {
    // The management service gets only a REPORTSMANAGER role, so before a test adds one there is
    // no NAVIGATOR role and client properties start empty.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice zoo1 ZOOKEEPER cluster1",
        "createservice hdfs1 HDFS cluster1",
        "createconfig zookeeper_service zoo1 hdfs1",
        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole dn1 hdfs1 h1 DATANODE",
        "createrole snn1 hdfs1 h1 SECONDARYNAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createservice hbase1 HBASE cluster1",
        "createconfig hdfs_service hdfs1 hbase1",
        "createrole master1 hbase1 h1 MASTER",
        "createrole rs1 hbase1 h1 REGIONSERVER",
        "createservice mapreduce1 MAPREDUCE cluster1",
        "createrole jt1 mapreduce1 h1 JOBTRACKER",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createservice hive1 HIVE cluster1",
        "createconfig mapreduce_yarn_service mapreduce1 hive1",
        "createservice oozie1 OOZIE cluster1",
        "createrole oozie_server1 oozie1 h1 OOZIE_SERVER",
        "createservice hue1 HUE cluster1",
        "createconfig hive_service hive1 hue1",
        "createconfig hue_webhdfs nn1 hue1",
        "createconfig oozie_service oozie1 hue1",
        "createrole hueserver1 hue1 h1 HUE_SERVER",
        "createservice impala1 IMPALA cluster1",
        "createconfig hive_service hive1 impala1",
        "createrole ss1 impala1 h1 STATESTORE",
        "createrole impalad1 impala1 h1 IMPALAD",
        "createconfig hdfs_service hdfs1 impala1",
        "createservice mgmt MGMT",
        "createrole rman mgmt h1 REPORTSMANAGER"));

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Hosts are started at the CDH5 level, and nn1 is the only role started.
      TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH5);
      // Start all dependent services
      TestUtils.startRole(em, "nn1");
      em.commit();
    } catch (RuntimeException e) {
      // Any runtime failure rolls back the half-done setup and is rethrown, so the test fails
      // instead of running on partial state; the finally block always closes the manager.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  @After
  public void after() {
    // Clears the database so the Navigator role one test creates does not affect the other.
    cleanDatabase();
  }

  /**
   * Test that the navigator client config is refreshed when a navigator is
   * added.
   */
  @Test
  public void testNavClientConfigRefreshWhenNavAdded() throws Exception {
    // Baseline: no Navigator role yet, so every generated client properties file must be empty.
    checkNavigatorClientProperties(true);
    // Add a Navigator role and check the config refreshes
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nav mgmt h1 NAVIGATOR"));
    checkNavigatorClientProperties(false);
  }

  /**
   * Test that the navigator client config is refreshed when a navigator is
   * deleted.
   */
  @Test
  public void testNavClientConfigRefreshWhenNavDeleted() throws Exception {
    checkNavigatorClientProperties(true);
    // Add a Navigator role and check the config refreshes
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nav1 mgmt h1 NAVIGATOR"));
    checkNavigatorClientProperties(false);
    // Remove the role and check the config refreshes
    TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nav1"));
    // Deleting nav1 must bring the file back to empty, proving the config is refreshed on removal
    // as well as on creation.
    checkNavigatorClientProperties(true);
  }

  /**
   * For every role, finds each generator that outputs navigator.client.properties, builds that
   * role's configuration archive, unzips it and asserts whether the file is empty. Roles without
   * such a generator are skipped, so if no role has one the method asserts nothing.
   */
  private void checkNavigatorClientProperties(boolean isEmpty) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // Read-only rollback transaction: preparing and generating configuration here leaves nothing
    // in the database.
    cmfEM.beginForRollbackAndReadonly();
    try {
      for (DbRole role : cmfEM.findAllRoles()) {
        RoleHandler rh = shr.getRoleHandler(role);
        // Search for navigator.client.properties configuration file
        for (ConfigFileGenerator generator :
            rh.getConfigSpec().getAllGenerators()) {
          if ("navigator.client.properties".equals(
              generator.getOutputFileName())) {
            // Read the zipped up contents and check whether it is empty
            Map<String, Object> confData = rh.prepareConfiguration(role);
            byte[] zipbuf = rh.generateConfiguration(role, confData);
            Map<String, String> zipData = ZipUtil.unzip(zipbuf);
            // The archive must contain an entry with exactly this name, or get returns null and
            // the isEmpty call fails.
            String navClientConfig = zipData.get(
                "navigator.client.properties");
            Assert.assertEquals(isEmpty, navClientConfig.isEmpty());
          }
        }
      }
    } catch (IOException e) {
      // Wraps the checked IOException from generation or unzipping so the helper needs no throws
      // clause.
      throw new RuntimeException(e);
    } finally {
      cmfEM.close();
    }
  }
}
