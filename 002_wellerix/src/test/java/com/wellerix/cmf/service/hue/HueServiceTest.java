/*
 * Tests Hue configuration generation and Hue dependency rules. clusterSetup feeds CLI commands
 * into the shared sdp to build a one-host cluster with HDFS, MapReduce, Hive, Oozie, Impala, YARN,
 * ZooKeeper and a Hue service named myservice. It points hive1's mapreduce_yarn_service at yarn1
 * or mapreduce1 and can add Hue's Hive dependency. verifyConfigGeneration builds the cluster
 * without that dependency, then runs ConfigValidator in a transaction. ConfigValidator first
 * expects generation to fail, adds the link, and checks the unzipped hue.ini and resource counts.
 * The Oozie tests check HueParams.OOZIE.isRequired at three releases, and cleanup wipes the
 * database after each test.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HueServiceTest extends AbstractServiceTest {

  private final static String HIVE_METASTORE_PORT = "1234";
  private final static String METASTORE_THRIFT_URI = "thrift://myhost:" +
      HIVE_METASTORE_PORT;

  /**
   * setHiveDependency adds hive_service hive1 on myservice; useYARN points hive1's
   * mapreduce_yarn_service at yarn1 rather than mapreduce1.
   */
  public static void clusterSetup(final Release clusterVersion,
                                  boolean setHiveDependency,
                                  boolean useYARN) {
    // Commands run in order, and later ones name services and roles created above, such as
    // hdfs_service hdfs1, so additions must follow whatever they reference.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 myhost 5.5.5.5 /default",
        "createcluster test " + clusterVersion.major(),
        "createservice hdfs1 HDFS test",
        "createrole hdfs1_nn hdfs1 h1 NAMENODE",
        "createrole hdfs1_dn hdfs1 h1 DATANODE",
        "createconfig dfs_name_dir_list /nn1 hdfs1 NAMENODE",
        "createservice mapreduce1 MAPREDUCE test",
        "createrole mapreduce_jobtracker mapreduce1 h1 JOBTRACKER",
        "createrole mapreduce_tt1 mapreduce1 h1 TASKTRACKER",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createservice hive1 HIVE test",
        "createrole hm1 hive1 h1 HIVEMETASTORE",
        "createrole hs2 hive1 h1 HIVESERVER2",
        TestUtils.createConfigString(
            HiveParams.HIVE_METASTORE_PORT.getTemplateName(), HIVE_METASTORE_PORT, "hive1", "hm1"),
        "createservice oozie1 OOZIE test",
        "createrole oozie_server1 oozie1 h1 OOZIE_SERVER",
        "createservice impala1 IMPALA test",
        "createrole ss1 impala1 h1 STATESTORE",
        "createrole impalad1 impala1 h1 IMPALAD",
        "createservice yarn1 YARN test",
        "createrole yarm_rm yarn1 h1 RESOURCEMANAGER",
        "createrole yarm_nm yarn1 h1 NODEMANAGER",
        "createrole yarm_jh yarn1 h1 JOBHISTORY",
        "createconfig hdfs_service hdfs1 yarn1",
        "createservice myservice HUE test",
        "createrole myservice_host1_hueserver myservice h1 HUE_SERVER",
        "createconfig hue_http_port 1234 myservice HUE_SERVER",
        "createconfig ssl_enable true myservice HUE_SERVER",
        "createconfig ssl_certificate /foo/cert myservice HUE_SERVER",
        "createconfig ssl_private_key /foo/key myservice HUE_SERVER",
        "createconfig oozie_service oozie1 myservice",
        "createconfig impala_service impala1 myservice",
        "createconfig hue_webhdfs hdfs1_nn myservice"
    ));
    // use_start_tls is set true here, yet ConfigValidator expects it to be absent from hue.ini.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig ldap_url ldap://foo myservice",
        "createconfig create_users_on_login true myservice",
        "createconfig use_start_tls true myservice",
        "createservice zk1 ZOOKEEPER",
        "createrole zks1 zk1 h1 SERVER",
        "createconfig zookeeper_service zk1 myservice"
    ));
    // This hive1 setting is the only YARN-or-MapReduce choice the setup makes, and ConfigValidator
    // expects it to decide between the yarn-conf and hadoop-conf files in Hue's output.
    if (useYARN) {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig mapreduce_yarn_service yarn1 hive1"
      ));
    } else {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig mapreduce_yarn_service mapreduce1 hive1"
      ));
    }

    if (setHiveDependency) {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig hive_service hive1 myservice"
      ));
    }
  }

  @Test
  public void testConfigGenerationCDH5MR1() throws Exception {
    verifyConfigGeneration(CdhReleases.CDH5_0_0, false);
  }

  @Test
  public void testConfigGenerationCDH5YARN() throws Exception {
    verifyConfigGeneration(CdhReleases.CDH5_0_0, true);
  }

  @SuppressWarnings("unchecked")
  private void verifyConfigGeneration(final Release version, final boolean useYARN)
      throws Exception {
    // Passes false for the Hive dependency; ConfigValidator relies on that to see generation fail
    // before it adds the dependency itself.
    clusterSetup(version, false, useYARN);

    runInTransaction(false, new ConfigValidator(version, useYARN));
  }

  private static class ConfigValidator implements AbstractBaseTest.RunnableWithCmfEM {
    private final Release version;
    private final boolean useYARN;

    ConfigValidator(final Release version, final boolean useYARN) {
      this.version = version;
      this.useYARN = useYARN;
    }

    @Override
    public void run(CmfEntityManager cmfEM) {
      // Only the HDFS, MapReduce and metastore roles are started; the YARN, Impala, Oozie and
      // HiveServer2 roles are not.
      TestUtils.initHost(cmfEM, "h1", Enums.HostCDHVersion.CDH5);
      // start hdfs and mapreduce roles
      TestUtils.startRole(cmfEM, "hdfs1_nn");
      TestUtils.startRole(cmfEM, "hdfs1_dn");
      TestUtils.startRole(cmfEM, "mapreduce_jobtracker");
      TestUtils.startRole(cmfEM, "mapreduce_tt1");
      // start the hive metastore
      TestUtils.startRole(cmfEM, "hm1");

      DbService hueService = cmfEM.findServiceByName("myservice");
      DbRole hueServerRole = cmfEM.findRoleByName("myservice_host1_hueserver");
      Assert.assertNotNull(hueServerRole);
      HueServiceHandler hueServiceHandler =
          (HueServiceHandler) sdp.getServiceHandlerRegistry().get(hueService);

      // Assert.fail throws AssertionError, which is not a RuntimeException, so it escapes this
      // catch and fails the test if generation succeeds without Hive.
      try {
        hueServiceHandler.getHueServerRoleHandler().createConfiguration(hueServerRole);
        Assert.fail("should not be reached as dependency is missing");
      } catch (RuntimeException ignored) { /* Hue requires a hive dependency */ }

      DbService hive1 = cmfEM.findServiceByName("hive1");
      // Config changes happen inside the config work begun here; the raw ParamSpec cast lets the
      // DbService hive1 be passed as the value set on hueService.
      om.beginConfigWork(cmfEM, "Set Hue->Hive dependency");
      om.setConfig(cmfEM, (ParamSpec) HueParams.HIVE, hive1, hueService, null, null, null, null);

      HueServerRoleHandler hueServerRH = hueServiceHandler.getHueServerRoleHandler();
      Assert.assertNotNull(hueServerRH.getConfigSpec());

      byte[] zipbuf = null;
      Map<String, String> conf;

      try {
        zipbuf = hueServerRH.createConfiguration(hueServerRole);
        conf = ZipUtil.unzip(zipbuf);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      Assert.assertTrue(conf.containsKey("hue.ini"));
      Assert.assertFalse("Nothing unsubstituted should make it into hue.ini.",
              conf.get("hue.ini").contains("$"));
      // Ensure the conf is creatable by the agent.
      Assert.assertEquals(4, hueServerRH.makeResources(hueServerRole,
          hueServerRH.prepareConfiguration(hueServerRole)).size());

      // Setting DATABASE_TYPE to MYSQL must drop the resource count from 4 to 3;
      // prepareConfiguration is rerun so the count reflects the new value.
      om.setConfig(cmfEM, HueParams.DATABASE_TYPE, DatabaseParamSpecs.DBType.MYSQL,
          hueService, null, null, null, null);
      Assert.assertEquals(3, hueServerRH.makeResources(hueServerRole,
          hueServerRH.prepareConfiguration(hueServerRole)).size());

      // hueIni comes from the zip built before the MYSQL change, so these checks cover that
      // earlier output.
      String hueIni = conf.get("hue.ini");
      Assert.assertTrue(hueIni.contains("ssl_certificate=/foo/cert"));
      Assert.assertTrue(hueIni.contains("ssl_private_key=/foo/key"));
      Assert.assertTrue(hueServerRH.isWebUISSLEnabled(hueServerRole));
      Assert.assertTrue(hueIni.contains("ldap_url=ldap://foo"));
      Assert.assertTrue(hueIni.contains("create_users_on_login=true"));
      Assert.assertFalse("LDAP is not using SSL so use_start_tls shouldn't show up",
          hueIni.contains("use_start_tls"));
      // No setup line sets a HiveServer2 port or a timeout, so 10000 and 120 are what generation
      // yields unconfigured; myhost is h1's hostname.
      Assert.assertTrue(hueIni.contains("hive_server_host=myhost"));
      Assert.assertTrue(hueIni.contains("hive_server_port=10000"));
      Assert.assertTrue(hueIni.contains("server_conn_timeout=120"));
      // The {{HUE_CONF_DIR}} token must stay as written; the $ check above does not catch this
      // form.
      Assert.assertTrue(hueIni.contains(
          "hive_conf_dir={{HUE_CONF_DIR}}/hive-conf"));

      // Only the presence of the three API URL keys is checked, not their values.
      if (useYARN) {
        Assert.assertTrue(conf.containsKey("yarn-conf/hdfs-site.xml"));
        Assert.assertTrue(conf.containsKey("yarn-conf/mapred-site.xml"));
        Assert.assertTrue(hueIni.contains("resourcemanager_api_url="));
        Assert.assertTrue(hueIni.contains("proxy_api_url="));
        Assert.assertTrue(hueIni.contains("history_server_api_url="));
      } else {
        Assert.assertTrue(conf.containsKey("hadoop-conf/hdfs-site.xml"));
        Assert.assertTrue(conf.containsKey("hadoop-conf/mapred-site.xml"));
      }
      // Needs server_host and server_port on consecutive lines right after the [impala] header,
      // with the port equal to IMPALAD_HS2_PORT's default for Hue's service version.
      Assert.assertTrue(hueIni.contains("[impala]\nserver_host=myhost\nserver_port=" +
          ImpalaParams.IMPALAD_HS2_PORT.getDefaultValue(hueService.getServiceVersion())));
    }
  }

  /**
   * Together, the three Oozie tests pin the switch: Oozie is required at CDH5_0_0 and CDH6_2_0 and
   * optional at CDH6_2_1.
   */
  @Test
  public void testOozieRequiredForCDH5() {
    Assert.assertTrue(HueParams.OOZIE.isRequired(CdhReleases.CDH5_0_0));
  }

  @Test
  public void testOozieRequiredForCDH62() {
    Assert.assertTrue(HueParams.OOZIE.isRequired(CdhReleases.CDH6_2_0));
  }

  @Test
  public void testOozieOptionalForPostCDH62() {
    Assert.assertFalse(HueParams.OOZIE.isRequired(CdhReleases.CDH6_2_1));
  }

  /**
   * Tests reuse fixed names such as h1 and myservice, so the database is wiped after each one.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }
}
