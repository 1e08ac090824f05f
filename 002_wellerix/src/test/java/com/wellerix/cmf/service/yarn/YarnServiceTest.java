/*
 * Checks that the YARN service handler turns stored configuration values into the right generated
 * files for each role and for the client configuration. setUp runs CLI commands to build a
 * two-host cluster with HDFS and YARN roles, then, in its own transaction, marks both hosts CDH5
 * and starts every role. testConfigurationGeneration adds configs inside an open transaction and
 * asks role handlers for zipped config archives. It unzips each archive into a
 * file-name-to-content map and checks substrings with the assertFileContent helpers, then rolls
 * back so its configs are never committed. testRMSchMemoryMin compares the scheduler memory
 * minimum default against the MR2 memory defaults.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.MR2ConfigFileDefinitions;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for YarnServiceHandler.
 */
public class YarnServiceTest extends AbstractServiceTest {

  /**
   * Every test sets up this cluster:
   *
   * hdfs1:
   *   nn1 (foo)
   *   snn1 (foo)
   *   dn1 (foo)
   *   dn2 (bar)
   * yarn1:
   *   rm1 (foo)
   *   jh1 (foo)
   *   nm1 (foo)
   *   nm2 (bar)
   */
  @Before
  public void setUp() {
    // Hosts and the cluster are created before the services and roles that reference them, and
    // each role is placed on a named host. The final two service configs are set on yarn1, one of
    // them pointing yarn1 at hdfs1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 6",
        // HDFS
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole dn2 hdfs1 bar DATANODE",
        // YARN
        "createservice yarn1 YARN cluster1",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createrole nm1 yarn1 foo NODEMANAGER",
        "createrole nm2 yarn1 bar NODEMANAGER",
        // service configs
        "createconfig hdfs_service hdfs1 yarn1",
        "createconfig yarn_hadoop_mapreduce_version 6 yarn1"));

    // A separate transaction persists host versions and started role states; close runs in finally
    // even if commit throws.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      TestUtils.initHost(cmfEM, "foo", Enums.HostCDHVersion.CDH5);
      TestUtils.initHost(cmfEM, "bar", Enums.HostCDHVersion.CDH5);
      TestUtils.startRole(cmfEM, "nn1");
      TestUtils.startRole(cmfEM, "snn1");
      TestUtils.startRole(cmfEM, "dn1");
      TestUtils.startRole(cmfEM, "dn2");
      TestUtils.startRole(cmfEM, "rm1");
      TestUtils.startRole(cmfEM, "jh1");
      TestUtils.startRole(cmfEM, "nm1");
      TestUtils.startRole(cmfEM, "nm2");
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @After
  public void tearDown() {
    // Each test therefore starts from only what setUp creates, never from configs left by an
    // earlier test.
    cleanDatabase();
  }

  /**
   * All configs added below stay in the uncommitted transaction that is rolled back in the finally
   * block, so generation reads them only through this entity manager's session.
   */
  @Test
  public void testConfigurationGeneration() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("yarn1");
      DbRole rmRole = cmfEM.findRoleByName("rm1");
      DbRole nmRole = cmfEM.findRoleByName("nm1");
      DbRole jhRole = cmfEM.findRoleByName("jh1");

      // Set up the configs.
      // The RM port.
      String rmPort = "12345";
      // The RM port is a role-level config on rm1, while the admin ACL below is attached to the
      // service; both must reach the RM's yarn-site.xml.
      service.addConfig(new DbConfig(
          rmRole, YarnParams.RM_PORT.getTemplateName(), rmPort));
      // The YARN superuser.
      String adminAcl = "superman";
      service.addConfig(new DbConfig(
          service, YarnParams.YARN_ADMIN_ACL.getTemplateName(), adminAcl));
      // The RM capacity scheduler configuration.
      String capacitySched = "this_is_supposed_to_be_a_xml";
      service.addConfig(new DbConfig(
          rmRole, YarnParams.RM_CAPACITY_SCHEDULER_CONFIG.getTemplateName(),
          capacitySched));
      // FairScheduler specific safety valve
      String fairSched = "<?xml version=\"1.0\"?><allocations></allocations>";
      service.addConfig(new DbConfig(
          rmRole, YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.getTemplateName(),
          fairSched));
      // Local Dirs
      String nmLocalDirs = "/test/nm/local/dir1,/test/nm/local/dir2";
      // NM local dirs are set on nm1 only; the RM yarn-site.xml check asserts they do not appear
      // there, and the monitored-directory check expects both paths in this order.
      service.addConfig(new DbConfig(
          nmRole, YarnParams.NM_LOCAL_DIRS.getTemplateName(), nmLocalDirs));
      String nmAdminEnv = "deadbeef";
      service.addConfig(new DbConfig(
          nmRole, YarnParams.NM_ADMIN_ENV.getTemplateName(), nmAdminEnv));
      // MapReduce configs
      String mrStagingDir = "/non-default/staging";
      // Attached to the JOBHISTORY role config group, so it is checked later in the JobHistory
      // archive's mapred-site.xml.
      service.addConfig(new DbConfig(service,
          service.getSingleRoleConfigGroup(
              YarnServiceHandler.RoleNames.JOBHISTORY.name()),
          MR2Params.AM_STAGING_DIR.getTemplateName(),
          mrStagingDir));
      String mrFramework = "yawn";
      // The gateway group configs below are verified in the client configuration archive, not in
      // any role archive.
      service.addConfig(new DbConfig(service,
          service.getSingleRoleConfigGroup(
              YarnServiceHandler.RoleNames.GATEWAY.name()),
          MR2Params.FRAMEWORK_NAME.getTemplateName(),
          mrFramework));
      String mrIoSortFactor = "183723";
      service.addConfig(new DbConfig(service,
          service.getSingleRoleConfigGroup(YarnServiceHandler.RoleNames.GATEWAY.name()),
          MR2Params.CLIENT_IO_SORT_FACTOR.getTemplateName(),
          mrIoSortFactor));

      // The registry returns a generic handler for the service; the cast relies on yarn1 being a
      // YARN service.
      YarnServiceHandler serviceHandler =
          (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(service);

      byte[] zipbuf = null;
      Map<String, String> configFiles = null;
      RoleHandler rh = null;

      // Test the ResourceManager role.
      rh = serviceHandler.getResourceManagerRoleHandler();
      // Each role archive is built in two steps, prepareConfiguration then generateConfiguration,
      // and yields zip bytes that ZipUtil.unzip maps from file name to content.
      zipbuf = rh.generateConfiguration(rmRole, rh.prepareConfiguration(rmRole));
      configFiles = ZipUtil.unzip(zipbuf);
      Assert.assertNotNull(serviceHandler.getResourceManagerRoleHandler().getConfigSpec());
      // core-site.xml
      assertFileContent(configFiles,
          CoreConfigFileDefinitions.CORE_SITE_XML.getOutputFileName(),
          Lists.<String>newArrayList(
              cmfEM.findRoleByName("nn1").getHost().getName()));
      // Only the key names are checked, so any proxy-user values pass.
      verifyProxyUserConfig(configFiles,
          CoreConfigFileDefinitions.CORE_SITE_XML.getOutputFileName());
      // yarn-site.xml
      assertFileContent(configFiles,
          YarnConfigFileDefinitions.YARN_SITE_XML.getOutputFileName(),
          Lists.newArrayList(rmPort, adminAcl),
          Lists.newArrayList(nmLocalDirs));
      // capacity-scheduler.xml
      assertFileContent(configFiles,
          YarnConfigFileDefinitions.CAPACITY_SCHED_XML.getOutputFileName(),
          Lists.newArrayList(capacitySched));
      // FairScheduler specific safety valve
      assertFileContent(configFiles,
          YarnConfigFileDefinitions.FAIR_SCHED_XML.getOutputFileName(),
          Lists.newArrayList(fairSched));
      // nodes_allow.txt
      assertFileContent(configFiles,
          YarnConfigFileDefinitions.NODES_ALLOW_TXT.getOutputFileName(),
          Lists.newArrayList(
              nmRole.getHost().getName(),
              nmRole.getHost().getIpAddress()));
      // The exclude file must exist in the RM archive, but its content is not checked.
      Assert.assertTrue(configFiles.containsKey(
          YarnConfigFileDefinitions.NODES_EXCLUDE_TXT.getOutputFileName()));

      // Test the NodeManager role.
      rh = serviceHandler.getNodeManagerRoleHandler();
      zipbuf = rh.generateConfiguration(nmRole, rh.prepareConfiguration(nmRole));
      configFiles = ZipUtil.unzip(zipbuf);
      // Called before the other checks so a wrong directory list fails first; it reads the monitor
      // properties file from this NM archive.
      checkMonitoredDirectories(configFiles);
      Assert.assertNotNull(serviceHandler.getNodeManagerRoleHandler().getConfigSpec());
      // yarn-site.xml is in the NodeManager archive.
      Assert.assertTrue(configFiles.containsKey(
          YarnConfigFileDefinitions.YARN_SITE_XML.getOutputFileName()));
      // Unlike the RM archive, the NM yarn-site.xml must contain the NM local dirs and the NM
      // admin env value.
      assertFileContent(configFiles,
          YarnConfigFileDefinitions.YARN_SITE_XML.getOutputFileName(),
          Lists.newArrayList(rmPort, nmLocalDirs, nmAdminEnv));
      // The node allow and exclude files are not in the NodeManager archive.
      Assert.assertTrue(!configFiles.containsKey(
          YarnConfigFileDefinitions.NODES_ALLOW_TXT.getOutputFileName()));
      Assert.assertTrue(!configFiles.containsKey(
          YarnConfigFileDefinitions.NODES_EXCLUDE_TXT.getOutputFileName()));

      // Test the client config.
      zipbuf = serviceHandler.getClientConfigHandler()
          .createClientConfig(service)
          .getConfigArchive();
      // Client archive entries sit under a directory prefix, so the file name below is prefixed
      // with yarn-conf/.
      configFiles = ZipUtil.unzip(zipbuf);
      String mapredFilename = "yarn-conf/" +
          MR2ConfigFileDefinitions.MAPRED_SITE_XML.getOutputFileName();
      // The MR2 property name must appear as exact element text, while the older MapReduce
      // property name for the same setting must not appear at all.
      assertFileContent(configFiles,
          mapredFilename,
          Lists.newArrayList(mrFramework, mrIoSortFactor, xml(MR2Params.CLIENT_IO_SORT_FACTOR.getPropertyName(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE))),
          Lists.newArrayList(xml(MapReduceParams.CLIENT_IO_SORT_FACTOR.getPropertyName(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE))));

      // Test the JobHistory role.
      rh = serviceHandler.getJobHistoryRoleHandler();
      // The JobHistory archive is where the staging dir set on the JOBHISTORY group must show up.
      zipbuf = rh.generateConfiguration(jhRole, rh.prepareConfiguration(jhRole));
      configFiles = ZipUtil.unzip(zipbuf);
      Assert.assertNotNull(serviceHandler.getJobHistoryRoleHandler().getConfigSpec());
      // core-site.xml
      verifyProxyUserConfig(configFiles,
          CoreConfigFileDefinitions.CORE_SITE_XML.getOutputFileName());
      // mapred-site.xml
      assertFileContent(configFiles,
          MR2ConfigFileDefinitions.MAPRED_SITE_XML.getOutputFileName(),
          Lists.newArrayList(mrStagingDir));
    } finally {
      // Rollback discards every config added by this test.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /** Verifies the json directories */
  private void checkMonitoredDirectories(Map<String, String> configFiles)
      throws IOException {
    // If the archive has no such file, monitorConf is null and constructing the StringReader
    // throws NullPointerException instead of an assertion failure.
    String monitorConf = configFiles.get("cloudera-monitor.properties");
    Properties monitorProperties = new Properties();
    monitorProperties.load(new StringReader(monitorConf));
    // The property holds a JSON array of path and type objects, compared below as one exact
    // string.
    String json = monitorProperties.getProperty("monitored_directories_with_types");
    // Expected order is the two configured local dirs as given, then the container log dir and the
    // recovery dir; any reordering or added entry fails the exact comparison.
    Assert.assertEquals(
        json,
        "[{\"path\":\"/test/nm/local/dir1\",\"type\":\"yarn_nodemanager_local_dirs\"}," +
         "{\"path\":\"/test/nm/local/dir2\",\"type\":\"yarn_nodemanager_local_dirs\"}," +
         "{\"path\":\"/var/log/hadoop-yarn/container\",\"type\":\"yarn_nodemanager_log_dirs\"}," +
         "{\"path\":\"/var/lib/hadoop-yarn/yarn-nm-recovery\",\"type\":\"yarn_nodemanager_recovery_dir\"}]");
  }

  /**
   * Wrapping a value in > and < makes a match only where it is the whole text between two tags.
   * For example, xml("a.b") gives ">a.b<", which does not match inside ">a.b.c<".
   */
  private String xml(String value) {
    return ">" + value + "<";
  }

  /**
   * Asserts that the named file is in the archive, contains every string in
   * {@code contains} and none of the strings in {@code notContains}.
   */
  private void assertFileContent(Map<String, String> files,
      String filename,
      List<String> contains,
      List<String> notContains) {
    // Presence is asserted first, so content is never null in the loops below.
    Assert.assertTrue(files.containsKey(filename));
    String content = files.get(filename);
    // A null list skips that set of checks; an empty list likewise checks nothing.
    if (contains != null) {
      for (String expected : contains) {
        checkContains(content, expected);
      }
    }
    if (notContains != null) {
      for (String expected : notContains) {
        checkNotContains(content, expected);
      }
    }
  }

  /**
   * Convenience form with no forbidden strings.
   */
  private void assertFileContent(Map<String, String> files,
      String filename,
      List<String> contains) {
    assertFileContent(files, filename, contains, null);
  }

  /**
   * The failure message includes the whole file text to help diagnose which value was missing.
   */
  private void checkContains(String text, String expected) {
    Assert.assertTrue(String.format("Could not find [%s] in %s", expected, text),
        text.contains(expected));
  }

  private void checkNotContains(String text, String expected) {
    Assert.assertTrue(String.format("Found [%s] in %s", expected, text),
        !text.contains(expected));
  }

  private void verifyProxyUserConfig(Map<String, String> files,
      String fileName) {
    // Eight keys, a groups and a hosts entry for each of four users.
    List<String> proxyUserConfigKeys = Lists.newArrayList(
        "hadoop.proxyuser.hdfs.groups", "hadoop.proxyuser.hdfs.hosts",
        "hadoop.proxyuser.hive.groups", "hadoop.proxyuser.hive.hosts",
        "hadoop.proxyuser.hue.groups", "hadoop.proxyuser.hue.hosts",
        "hadoop.proxyuser.oozie.groups", "hadoop.proxyuser.oozie.hosts");
    assertFileContent(files, fileName, proxyUserConfigKeys);
  }

  @Test
  public void testRMSchMemoryMin() throws Exception {
    // Expected value is the smallest of the AM, map and reduce memory defaults. The map and reduce
    // defaults are taken for the CDH 5.4.0 release and the AM default without a version. For
    // example, defaults of 1024, 1024 and 2048 give 1024.
    long expectedVal =
        Math.min(MR2Params.AM_RESOURCE_MB.getDefaultValueNoVersion().longValue(),
                 Math.min(MR2Params.MAP_MEMORY_MB.getDefaultValue(
                     CdhReleases.CDH5_4_0).longValue(),
                          MR2Params.REDUCE_MEMORY_MB.getDefaultValue(
                          CdhReleases.CDH5_4_0).longValue()));
    // The scheduler minimum default must equal that smallest value, so changing any of these
    // defaults can break the test.
    Assert.assertEquals(
        YarnParams.RM_SCHEDULER_MEMORY_MIN.getDefaultValueNoVersion()
        .longValue(), expectedVal);
  }
}
