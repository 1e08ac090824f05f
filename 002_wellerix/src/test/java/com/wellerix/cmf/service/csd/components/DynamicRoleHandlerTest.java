/*
 * Checks the role handlers that the echo service bundle builds from its descriptor, against a
 * small cluster that setupCluster creates before every test. The cluster's CLI script creates two
 * hosts, HDFS and ZooKeeper services that the echo service depends on, and four echo roles with
 * safety-valve configs. Each test looks up a role by name inside a transaction, gets its handler
 * from shr, and asserts on what that handler produces: processes, environment, config files,
 * status links, logging parameters, TLS parameter labels, authorities or rule-engine output. Tests
 * that only read state use runInRollbackTransaction, while the start and stop tests commit. After
 * each test, clear wipes the database and removes the echo handler from shr.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rman.GroupResourceShare;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.rules.ServiceConfiguration;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ParamSpecTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.TLSCipherParamSpec;
import com.wellerix.cmf.service.config.TLSProtocolParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.CsdLoggingType;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.validation.SdlTestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DynamicRoleHandlerTest extends BaseTest {
  /**
   * The four topology outputs: the map and the script, each under the yarn-conf and hadoop-conf
   * prefixes. testMakeProcess skips these when it requires every HDFS gateway generator output to
   * appear in the webserver's configuration data.
   */
  private static final ImmutableSet<String> ALL_TOPOLOGY_FILES = ImmutableSet.of(
      "yarn-conf/" + CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName(),
      "yarn-conf/" + CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName(),
      "hadoop-conf/" + CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName(),
      "hadoop-conf/" + CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName()
  );

  /**
   * setupCluster reassigns this and the next two fields before every test, and clear removes this
   * handler from shr after each test.
   */
  private DynamicServiceHandler echoService;
  private CsdBundle echoBundle;
  private ServiceDescriptor echoDescriptor;

  /**
   * Builds the echo handler and the cluster from the same cdhVersion, so the handler and the
   * cluster are created with the same major version.
   */
  @Before
  public void setupCluster() {
    final long cdhVersion = 5L;
    echoBundle = CsdTestUtils.getEchoServiceBundle();
    echoService = CsdTestUtils.createEchoServiceHandler(shr, sdp, cdhVersion);
    echoDescriptor = echoBundle.getServiceDescriptor();

    // Each command refers to entities made by earlier ones, so the order matters: hosts, then
    // cluster, then services, then roles, then role configs. webserver2 is the only role on foo2,
    // and the service-level FOO value is later overridden by webserver1's role-level FOO.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost foo2 foo2 1.1.1.2 /default",
        "createcluster cluster " + cdhVersion,
        "createservice echoservice1 ECHO cluster",
        "createservice hdfs1 HDFS cluster",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createconfig hdfs_service hdfs1 echoservice1",
        "createservice zk1 ZOOKEEPER cluster",
        "createrole zks1 zk1 foo SERVER",
        "createconfig zookeeper_service zk1 echoservice1",
      "createrole webserver1 echoservice1 foo ECHO_WEBSERVER",
      "createrole webserver2 echoservice1 foo2 ECHO_WEBSERVER",
      "createconfig ECHO_service_env_safety_valve \"SERVICE=ECHO\\nFOO=SERVICE_BAR\" echoservice1",
      "createconfig ECHO_WEBSERVER_role_env_safety_valve \"ROLE=WEB\\nFOO=BAR\" echoservice1 webserver1",
      "createconfig ECHO_WEBSERVER_role_env_safety_valve \"ROLE=WEB\\nFOO=BAR\" echoservice1 webserver1",
      "createconfig some_aux_file.sh_role_safety_valve \"safety-valve\" echoservice1 webserver1",
      "createconfig some_aux_file_empty.sh_role_safety_valve \"safety-valve\" echoservice1 webserver1",
      "createrole apiServer1 echoservice1 foo ECHO_APISERVER",
      "createrole masterServer1 echoservice1 foo ECHO_MASTER_SERVER"
    ));
  }

  /**
   * Runs after every test, including the committing ones, so rows written by runInTransaction do
   * not leak into the next test's setup.
   */
  @After
  public void clear() {
    cleanDatabase();
    shr.remove(echoService);
  }

  /**
   * Asserts success first, then active, and passes the command's result message as the failure
   * text so a broken command reports its reason. Every caller passes active=true and
   * success=false, meaning the command is still running and not yet successful when inspected.
   */
  protected void check(DbCommand cmd, boolean active, boolean success) {
    assertEquals(cmd.getResultMessage(), success, cmd.isSuccess());
    assertEquals(cmd.getResultMessage(), active, cmd.isActive());
  }

  @Test
  public void testUniqueIdParameter() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r1 = cmfEM.findRoleByName("webserver1");
        assertEquals(r1.getId().toString(),r1.getConfig("role_uniqueId").getValue());
        DbRole r2 = cmfEM.findRoleByName("webserver2");
        assertEquals(r2.getId().toString(), r2.getConfig("role_uniqueId").getValue());
      }
    });
  }

  @Test
  public void testRandomBase64Parameter() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r1 = cmfEM.findRoleByName("webserver1");
        String r1rand = r1.getConfig("role_random_b64").getValue();
        assertEquals(30,r1rand.length());
        DbRole r2 = cmfEM.findRoleByName("webserver2");
        String r2rand = r2.getConfig("role_random_b64").getValue();
        assertEquals(30,r2rand.length());
        assertFalse(r1rand.equals(r2rand));
      }
    });
  }

  @Test
  public void testMakeMasterServerProcess() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          Map<String, RoleDescriptor> rds =
              SdlTestUtils.makeRoleMap(echoDescriptor.getRoles());
          RoleDescriptor rDesc = rds.get("ECHO_MASTER_SERVER");
          RunnerDescriptor sRunner = rDesc.getStartRunner();
          String program = sRunner.getProgram();
          echoBundle.getData().getDataFileAsString(program);

          // The host must be initialised before Start, because the command builds a process for
          // the role on host foo.
          TestUtils.initHost(cmfEM, "foo", Enums.HostCDHVersion.CDH5);

          DbRole role = cmfEM.findRoleByName("masterServer1");
          DbCommand cmd = shr.executeRoleCommand(role, "Start",
              BasicCmdArgs.of());
          // The Start command is expected to be still active and not yet successful at this point,
          // because nothing reports the process as running.
          check(cmd, true, false);

          Set<DbProcess> processes = role.getImmutableProcesses();
          assertEquals(1, processes.size());
          DbProcess process = Iterables.getOnlyElement(processes);
          assertNotNull(process);

          // The master server exposes two status links, which are the same two that
          // testGetStatusLinks resolves, while testMakeProcess expects zero for the webserver.
          assertEquals(2, process.getStatusLinks().size());

          // Unlike the webserver in testMakeProcess, the master server's process carries both the
          // topology map and the topology script.
          assertTrue("process directory contains rack assignment mapping file and script",
                     process.getConfigurationFiles().containsAll(ImmutableSet.of("topology.map",
                          "topology.py")));

          // CSD_JAVA_OPTS is not set for the master server
          assertFalse(process.getEnvironment().containsKey("CSD_JAVA_OPTS"));
        } catch (Exception e) {
          // Checked exceptions from reading bundle data are rethrown unchecked so that the
          // transaction callback can propagate them and fail the test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Tests that a role with a topology is limited to exactly one instance.
   */
  @Test
  public void testTopologyRestrictions() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          Map<String, RoleDescriptor> rds =
              SdlTestUtils.makeRoleMap(echoDescriptor.getRoles());
          RoleDescriptor rDesc =
              rds.get("ECHO_MASTER_SERVER");
          rDesc.getTopology();

          DbRole role = cmfEM.findRoleByName("masterServer1");
          // The handler for masterServer1 must report both a minimum and a maximum of one
          // instance.
          RoleHandler handler = shr.getRoleHandler(role);

          assertEquals(1, handler.getMinInstanceCount());
          assertEquals(1, handler.getMaxInstanceCount());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }


  @Test
  public void testMakeProcess() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          Map<String, RoleDescriptor> rds =
              SdlTestUtils.makeRoleMap(echoDescriptor.getRoles());
          RoleDescriptor rDesc = rds.get("ECHO_WEBSERVER");
          RunnerDescriptor sRunner = rDesc.getStartRunner();
          String program = sRunner.getProgram();
          // Kept so that the start script packed into the process configuration can be compared
          // byte for byte further down.
          String programContents = echoBundle.getData().getDataFileAsString(program);

          // The host is initialised as CDH4 here, while the master server test uses CDH5.
          TestUtils.initHost(cmfEM, "foo", Enums.HostCDHVersion.CDH4);

          cmfEM.findServiceByName("echoservice1");
          DbRole role = cmfEM.findRoleByName("webserver1");
          RoleHandler handler = shr.getRoleHandler(role);
          DbCommand cmd = shr.executeRoleCommand(role, "Start",
              BasicCmdArgs.of());
          check(cmd, true, false);

          Set<DbProcess> processes = role.getImmutableProcesses();
          assertEquals(1, processes.size());
          DbProcess process = Iterables.getOnlyElement(processes);

          // The webserver declares no status links, in contrast to the two links on the master
          // server.
          assertEquals(0, process.getStatusLinks().size());

          assertEquals(1, handler.getMinInstanceCount());

          Map<String, String> env = process.getEnvironment();
          // SERVICE and ROLE come from the service and role environment safety valves set up in
          // setupCluster. FOO is BAR rather than SERVICE_BAR, so the role-level valve wins over
          // the service-level one.
          assertEquals("ECHO", env.get("SERVICE"));
          assertEquals("WEB", env.get("ROLE"));
          assertEquals("BAR", env.get("FOO"));
          assertEquals("Hello there people", env.get("TEST_MESSAGE"));

          // Test that the subsitution of helper variables worked correctly.
          assertNotNull(env.get("SSL_KEYSTORE_FILE"));
          // These only need to be present; their values depend on the helper variables that were
          // substituted.
          assertNotNull(env.get("SSL_KEYSTORE_THING"));
          assertNotNull(env.get("PASSWORD_THING"));
          assertNotNull(env.get("SSL_KEYSTORE_PASSWORD"));

          // Test that variable was substituted.
          assertEquals("role_var1_default", env.get("ROLE_VAR1"));
          assertEquals("hello fooString", env.get("SERVICE_VAR1"));
          assertTrue(env.containsKey("CDH_VERSION"));

          // CSD_JAVA_OPTS and CM_USER are set for the webserver.
          assertNotNull(env.get("CSD_JAVA_OPTS"));
          // The test only checks that these variables are present, not their values;
          // testGracefulStopRoleByCommonScript checks an exact CM_USER value after creating an
          // internal user.
          assertNotNull(env.get("CM_USER"));

          // Redaction returns a separate map in which the three TLS or password keys and
          // CM_PASSWORD are each replaced by eight asterisks; the unredacted env is not asserted
          // on afterwards.
          Map<String, String> envRedacted = handler.redactEnvironment(env);
          assertEquals(
              "********", envRedacted.get("SSL_KEYSTORE_THING"));
          assertEquals("********",
              envRedacted.get("SSL_KEYSTORE_PASSWORD"));
          assertEquals("********", envRedacted.get("PASSWORD_THING"));
          assertEquals("********", envRedacted.get("CM_PASSWORD"));

          // Only the third argument, at index 2, is checked, and it must be the string "true".
          List<String> args = process.getArgumentsAsList();
          assertEquals("true", args.get(2));

          // Check the generated configuration files.
          Map<String, String> configData = ZipUtil.unzip(
              process.getConfigurationDataCoercingNull());
          assertTrue("The start script should be in configuration",
                     configData.containsKey(program));
          assertTrue("The contents of the startProgram are what it should be",
                     configData.get(program).equals(programContents));

          // The webserver must get neither topology file, while the master server must get both.
          assertFalse("process directory should not contain rack assignment mapping file",
              process.getConfigurationFiles().contains("topology.map"));

          assertFalse("process directory should not contain rack assignment mapping script",
              process.getConfigurationFiles().contains("topology.py"));
          // XML and properties files are compared by their parsed content against expected copies
          // in the bundle, so differences in ordering or formatting do not fail the test.
          TestUtils.assertXmlEqual(echoBundle.getData().getDataFileAsString(
              "expected/sample_xml_file.xml"),
              configData.get("sample_xml_file.xml"));

          TestUtils.assertPropertiesEqual(
              echoBundle.getData().getDataFileAsString("expected/sample_props_file.properties"),
              configData.get("sample_props_file.properties"));

          TestUtils.assertPropertiesEqual(
              echoBundle.getData().getDataFileAsString("expected/webserver-log4j.properties"),
              configData.get("webserver-log4j.properties"));

          // Check other config files
          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          // Because echoservice1 depends on hdfs1 through hdfs_service, every file the HDFS
          // gateway generates must also appear in the webserver's configuration. The only
          // exceptions are ozone-site.xml and the four topology outputs.
          for (ConfigFileGenerator cfg :
              shr.get(hdfs).getRoleHandler("GATEWAY").getConfigSpec().getAllGenerators()) {
            // ozone-site.xml and the topology files are not expected here
            if (cfg.getOutputFileName().equals("hadoop-conf/ozone-site.xml") ||
                ALL_TOPOLOGY_FILES.contains(cfg.getOutputFileName())) {
              continue;
            }
            assertTrue(configData.containsKey(cfg.getOutputFileName()));
          }
          // The aux JSON file must match the bundle's own aux/someconfig.json, so it is expected
          // to come out with the same content as the bundle file.
          TestUtils.assertJsonEqual(
              echoBundle.getData().getDataFileAsString("aux/someconfig.json"),
              configData.get("aux/someconfig.json"));


          // The peer and master-peer files are built from the other roles in the cluster and are
          // compared against expected properties files in the bundle.
          TestUtils.assertPropertiesEqual(
              echoBundle.getData().getDataFileAsString("expected/sample_peer_configs.properties"),
              configData.get("sample_peer_configs.properties"));
          TestUtils.assertPropertiesEqual(
              echoBundle.getData().getDataFileAsString("expected/sample_master_peer_file.properties"),
              configData.get("sample_master_peer_file.properties"));


          // Check the parameter substitution in the aux file.
          assertEquals(echoBundle.getData().getDataFileAsString("expected/sample_some_aux_file.sh"),
              configData.get("some_aux_file.sh") + "\n");
          // The empty aux file gets the contents of its role safety valve.
          assertEquals("safety-valve", configData.get("some_aux_file_empty.sh"));
        } catch (Exception e) {
          // Any checked exception is wrapped so that the callback signature is satisfied and the
          // test fails with the original cause.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testGetStatusLinks() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        // The returned map is not used here.
        SdlTestUtils.makeRoleMap(echoDescriptor.getRoles());

        DbRole role = cmfEM.findRoleByName("masterServer1");
        DynamicDaemonRoleHandler rh = (DynamicDaemonRoleHandler) shr.getRoleHandler(role);

        // Both links use host foo, where masterServer1 was created. The master_web_ui2 link is the
        // status link with /host2 appended.
        Map<String, String> stLinks = rh.getStatusLinks(role);
        assertEquals(2, stLinks.size());
        assertEquals("http://foo:80/20", stLinks.get("status"));
        assertEquals("http://foo:80/20/host2", stLinks.get("master_web_ui2"));

      }
    });
  }

  @Test
  public void testLogDir() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<String, RoleDescriptor> rds =
            SdlTestUtils.makeRoleMap(echoDescriptor.getRoles());
        RoleDescriptor rDesc = rds.get("ECHO_WEBSERVER");
        DbRole role = cmfEM.findRoleByName("webserver1");
        RoleHandler rh = shr.getRoleHandler(role);

        assertEquals(rDesc.getLogging().getDir(), rh.getLogDirectory(role));
        ParamSpec<?> ps = rh.getConfigSpec().getParam("log_dir");
        assertNotNull(ps);
        assertEquals("webserver.log.dir", ps.getPropertyName(CdhReleases.CDH4_0_0));
        assertFalse(ps.isHidden());

        // foo is the host that webserver1 was created on, and it appears in the expected file name
        // webserver-foo.log.
        assertEquals("webserver-foo.log", rh.getLogFileName(role));
      }
    });
  }

  @Test
  public void testGlogLoggingVariables() {
    runInRollbackTransaction(em -> {
      DbRole role = em.findRoleByName("masterServer1");
      DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(role);
      CsdVariableProvider vp = CsdVariableProvider.of(sdp, role, rh, null);

      // The INFO level is compared in its config-file string form, as produced by EnumParamSpec,
      // rather than as a literal.
      String infoLevel = EnumParamSpec.getEnumConfigFileString(
          DynamicDaemonRoleHandler.GLogLevel.INFO);

      assertEquals(LogSearcher.LogFileType.GLOG,
          rh.getLogFileType());
      assertEquals(infoLevel, vp.provide("glog_logbuflevel"));
      assertEquals("1800", vp.provide("glog_maxlogsize"));
      assertEquals(infoLevel, vp.provide("glog_minloglevel"));
      assertEquals("0", vp.provide("glog_verbose"));
    });
  }

  @Test
  public void testLog4jLoggingVariables() {
    runInRollbackTransaction(em -> {
      DbRole role = em.findRoleByName("webserver1");
      DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(role);
      CsdVariableProvider vp = CsdVariableProvider.of(sdp, role, rh, null);

      assertEquals(LogSearcher.LogFileType.LOG4J,
          rh.getLogFileType());
      assertEquals("INFO", vp.provide("log_threshold"));
      assertEquals("200", vp.provide("max_log_size"));
      assertEquals("10", vp.provide("max_log_backup_index"));
    });
  }

  @Test
  public void testLogbackLoggingVariables() {
    runInRollbackTransaction(em -> {
      DbRole role = em.findRoleByName("apiServer1");
      DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(role);
      CsdVariableProvider vp = CsdVariableProvider.of(sdp, role, rh, null);

      assertEquals(LogSearcher.LogFileType.LOGBACK,
          rh.getLogFileType());
      assertEquals("INFO", vp.provide("log_threshold"));
      assertEquals("200", vp.provide("max_log_size"));
      assertEquals("10", vp.provide("max_log_backup_index"));
    });
  }

  @Test
  public void testGlogging() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Map<String, RoleDescriptor> rds =
            SdlTestUtils.makeRoleMap(echoDescriptor.getRoles());
        RoleDescriptor rDesc = rds.get("ECHO_MASTER_SERVER");
        DbRole role = cmfEM.findRoleByName("masterServer1");
        RoleHandler rh = shr.getRoleHandler(role);

        assertNotNull(rDesc.getLogging());
        assertEquals(CsdLoggingType.GLOG,
            rDesc.getLogging().getLoggingType());
        // Counts parameters whose template name starts with glog_, plus log_dir. The total must
        // equal ALL_GLOG_TEMPLATE_NAMES, so log_dir is counted as one of those names.
        int numGlogParamsFoundInConfigSpec = 0;
        for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
          if (ps.getTemplateName().startsWith("glog_")
              || ps.getTemplateName().equals("log_dir")) {
            numGlogParamsFoundInConfigSpec++;
          }
        }

        assertEquals(DynamicDaemonRoleHandler.ALL_GLOG_TEMPLATE_NAMES.size(),
            numGlogParamsFoundInConfigSpec);

        DaemonRoleHandler drh = (DaemonRoleHandler) rh;
        int numGlogParamsFoundInEnv = 0;
        // Passing an empty map builds the environment from the role alone. It must contain exactly
        // as many GLOG_ keys as there are glog template names.
        Map<String, String> env = drh.getEnvironment(role,
            ImmutableMap.of());
        for (String key : env.keySet()) {
          if (key.startsWith("GLOG_")) {
            numGlogParamsFoundInEnv++;
          }
        }
        assertEquals(DynamicDaemonRoleHandler.ALL_GLOG_TEMPLATE_NAMES.size(),
            numGlogParamsFoundInEnv);

        // The search pattern is applied with find, so it may match anywhere in a name.
        Pattern pattern = Pattern.compile(rh.getLogFileNameSearchPattern(role));
        String[] logFilesToMatch = new String[] {
            "echo-master.INFO",
            "echo-master.WARNING",
            "echo-master.ERROR",
            "echo-master.hostname.echo.log.INFO.20150515-060422.24390",
            "echo-master.hostname.echo.log.INFO.20150515-062031.30121",
            "echo-master.hostname.echo.log.WARNING.20150515-060422.24390",
            "echo-master.hostname.echo.log.WARNING.20150515-062031.30121",
            "echo-master.hostname.echo.log.ERROR.20150515-060422.24390",
            "echo-master.hostname.echo.log.ERROR.20150515-062031.30121"
        };
        // Only indices 3 and 4, the two long INFO file names, may match. The short names and every
        // WARNING and ERROR file must not match.
        for (int i = 0; i < logFilesToMatch.length; i++) {
          boolean found = pattern.matcher(logFilesToMatch[i]).find();
          if (i == 3 || i == 4) {
            assertTrue(found);
          } else {
            assertFalse(found);
          }
        }

        rDesc = rds.get("ECHO_WEBSERVER");
        role = cmfEM.findRoleByName("webserver1");
        rh = shr.getRoleHandler(role);
        // For the log4j webserver, the search pattern is just the plain log file name.
        assertEquals(rh.getLogFileName(role), rh.getLogFileNameSearchPattern(role));
      }
    });
  }

  @Test
  public void testAuthorities() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Use webserver1, which is in the echo service.
        DbRole role = cmfEM.findRoleByName("webserver1");
        RoleHandler rh = shr.getRoleHandler(role);
        AbstractServiceHandler sh = (AbstractServiceHandler) rh.getServiceHandler();

        ParamSpecTest.testConfigSpecAuthorities(
            "echo service",
            sh.getConfigSpec(),
            sh.getDefaultAuthorityForParamSpecs(),
            sh.getAuthorityForPowerState(),
            true);
        ParamSpecTest.testConfigSpecAuthorities(
            "webserver1",
            rh.getConfigSpec(),
            sh.getDefaultAuthorityForParamSpecs(),
            rh.getAuthorityForPowerState(),
            false);
      }
    });
  }

  @Test
  public void testGracefulStopRoleByCustomProgram() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          TestUtils.initHost(cmfEM, "foo", Enums.HostCDHVersion.CDH4);
          TestUtils.startRole(cmfEM, "webserver1", shr);

          DbRole role1 = cmfEM.findRoleByName("webserver1");
          DynamicDaemonRoleHandler rh =
              (DynamicDaemonRoleHandler) shr.getRoleHandler(role1);
          // The handler's process factory is registered in the application context before Stop is
          // issued.
          appCtxUtil.addBean(RunnerDescriptorProcessFactory.class,
              rh.getProcessFactory());

          DbCommand cmd =
              shr.executeRoleCommand(role1, "Stop",
                  BasicCmdArgs.of());
          check(cmd, true, false);

          Set<DbProcess> processes = cmd.getProcesses();
          assertEquals(1, processes.size());
          DbProcess process = Iterables.getOnlyElement(processes);
          // While the stop process runs, the role's configured status is BUSY.
          assertEquals(RoleState.BUSY, role1.getConfiguredStatusEnum());

          assertEquals("GracefulRoleStopRunner", process.getName());
          assertEquals("csd/csd.sh",
              process.getProgram());
          // The stop process runs csd/csd.sh with a single stopRole argument, stored as a JSON
          // array string.
          assertEquals("[\"stopRole\"]", process.getArguments());

          // The expected PID is 10000 plus the running daemon process's id; for example, a daemon
          // process with id 7 gives PID_TO_STOP "10007".
          Integer expectedPid = 10000 +
              role1.getFirstDaemonProcess().getId().intValue();
          Map<String, String> env = process.getEnvironment();
          assertEquals(expectedPid.toString(), env.get("PID_TO_STOP"));
          // A custom stop points CM_CSD_SCRIPT at the role's scripts/control.sh and leaves
          // RUN_COMMON_CM_SCRIPT unset, unlike the common-script case.
          assertEquals("scripts/control.sh", env.get("CM_CSD_SCRIPT"));
          assertNull(env.get("RUN_COMMON_CM_SCRIPT"));

          assertEquals("Custom role stop process", env.get("CUSTOM_STOP"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testGracefulStopRoleByCommonScript() {
    // Start the role with an internal user's credentials
    runInTransaction(em -> {
      try {
        DbRole role = em.findRoleByName("masterServer1");
        DynamicDaemonRoleHandler rh =
          (DynamicDaemonRoleHandler) shr.getRoleHandler(role);
        TestUtils.initHost(em, "foo", Enums.HostCDHVersion.CDH4);
        // The internal user is created before the start, so the daemon's environment receives
        // CM_USER and a non-empty CM_PASSWORD.
        HandlerUtil.createOrUpdateInternalUser(em, rh, sdp, role);
        TestUtils.startRoleWithRealConfig(em, role, shr);
        DbProcess process = role.getFirstDaemonProcess();
        Map<String, String> env = process.getEnvironment();
        assertEquals("__cloudera_internal_user__masterServer1", env.get("CM_USER"));
        assertFalse(env.get("CM_PASSWORD").isEmpty());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbRole role = cmfEM.findRoleByName("masterServer1");
          DynamicDaemonRoleHandler rh =
              (DynamicDaemonRoleHandler) shr.getRoleHandler(role);
          // As in the custom-program test, the process factory is registered as a bean before Stop
          // runs.
          appCtxUtil.addBean(RunnerDescriptorProcessFactory.class,
              rh.getProcessFactory());

          DbCommand cmd =
              shr.executeRoleCommand(role, "Stop",
                  BasicCmdArgs.of());
          check(cmd, true, false);

          Set<DbProcess> processes = cmd.getProcesses();
          assertEquals(1, processes.size());
          DbProcess process = Iterables.getOnlyElement(processes);
          assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());

          assertEquals("GracefulRoleStopRunner", process.getName());
          assertEquals("csd/csd.sh",
              process.getProgram());

          Integer expectedPid = 10000 +
              role.getFirstDaemonProcess().getId().intValue();
          Map<String, String> env = process.getEnvironment();
          assertEquals(expectedPid.toString(), env.get("PID_TO_STOP"));
          // The common graceful_stop_role.sh script is selected, and RUN_COMMON_CM_SCRIPT is
          // "true". The stop process gets neither CM_USER nor CM_PASSWORD, even though the daemon
          // it stops had both.
          assertEquals("csd/graceful_stop_role.sh", env.get("CM_CSD_SCRIPT"));
          assertEquals("true", env.get("RUN_COMMON_CM_SCRIPT"));
          assertNull(env.get("CM_USER"));
          assertNull(env.get("CM_PASSWORD"));

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Make sure TLS tags are applied in the right circumstances.
   */
  @Test
  public void testAutoTlsTags() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        // Check server TLS tags on webserver1
        verifyAutoTlsTags(shr.getRoleHandler(cmfEM.findRoleByName("webserver1")),
            true /*verifyServer*/);

        // Check client TLS tags on masterServer1
        verifyAutoTlsTags(shr.getRoleHandler(cmfEM.findRoleByName("masterServer1")),
            false /*verifyServer*/);
      }
    });
  }

  /**
   * The server keystore checks (ssl_enabled and the keystore password and location) run only when
   * verifyServer is true, while the truststore checks run for every role. Each label set must
   * contain its specific TLS label plus TLS_AUTO; because containsAll is used, extra labels are
   * allowed.
   */
  private void verifyAutoTlsTags(RoleHandler rh, boolean verifyServer) {
    if (verifyServer) {
      ParamSpec<?> ps = rh.getConfigSpec().getParam("ssl_enabled");
      assertTrue(ps.getLabels().containsAll(ImmutableSet.of(
          ParamSpecLabel.TLS_ENABLED, ParamSpecLabel.TLS_AUTO)));

      ps = rh.getConfigSpec().getParam("ssl_server_keystore_password");
      assertTrue(ps.getLabels().containsAll(ImmutableSet.of(
          ParamSpecLabel.TLS_KS_PASSWORD, ParamSpecLabel.TLS_AUTO)));

      ps = rh.getConfigSpec().getParam("ssl_server_keystore_location");
      assertTrue(ps.getLabels().containsAll(ImmutableSet.of(
          ParamSpecLabel.TLS_KEYSTORE, ParamSpecLabel.TLS_AUTO)));
    }

    final ParamSpec<?> ps = rh.getConfigSpec().getParam("ssl_client_truststore_password");
    assertTrue(ps.getLabels().containsAll(ImmutableSet.of(
        ParamSpecLabel.TLS_TS_PASSWORD, ParamSpecLabel.TLS_AUTO)));

    ParamSpec<?> ps2 =
        rh.getConfigSpec().getParam("ssl_client_truststore_location");
    assertTrue(ps2.getLabels().containsAll(ImmutableSet.of(
        ParamSpecLabel.TLS_TRUSTSTORE, ParamSpecLabel.TLS_AUTO)));
  }

  @Test
  public void testTlsProtoCiphers() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("webserver1");
        RoleHandler rh = shr.getRoleHandler(role);
        ParamSpec<?> ps = rh.getConfigSpec().getParam("supported_tls_versions");
        assertNotNull(ps);
        assertTrue(ps instanceof TLSProtocolParamSpec);
        assertTrue(ps.getLabels().contains(ParamSpecLabel.TLS_PROTOCOL));
        assertEquals("tls_protocol_here", ps.getPropertyName(Constants.SERVICE_CDH_LATEST_VERSION));

        ps = rh.getConfigSpec().getParam("tls_ciphers");
        assertNotNull(ps);
        assertTrue(ps instanceof TLSCipherParamSpec);
        assertTrue(ps.getLabels().contains(ParamSpecLabel.TLS_CIPHER_SUITE));
        assertEquals("tls_cipher_suite_here", ps.getPropertyName(Constants.SERVICE_CDH_LATEST_VERSION));
      }
    });
  }

  /**
   * Verify that the Drools resource management can introspect CSD parameters.
   */
  @Test
  public void testCsdResourceManager() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Teach drools about Java-land.
        RulesEngine re = new RulesEngine();
        // The facts inserted below are webserver1's base config group, the echo service, its
        // ServiceConfiguration, and a GroupResourceShare for that group on host foo with the value
        // 40.
        RulesEngine.RulesSession session = re.begin();

        DbService dynamicService = cmfEM.findServiceByName("echoservice1");
        DbRoleConfigGroup g = dynamicService.getBaseRoleConfigGroup("ECHO_WEBSERVER");
        session.insert(g);
        session.insert(dynamicService);
        session.insert(new ServiceConfiguration(dynamicService));
        DbHost h = cmfEM.findHostByHostName("foo");
        GroupResourceShare grs = new GroupResourceShare(g, 40, h);
        session.insert(grs);

        // The handler is looked up for the config group and inserted as a fact, and shr is set as
        // a rules global.
        RoleHandler rh = DynamicRoleHandlerTest.shr.getRoleHandler(g);
        session.insert(rh);
        session.setGlobal("shr", shr);
        // Only the resource-management agenda group is fired.
        session.fireRules(RulesEngine.AgendaGroup.RESOURCE_MANAGEMENT);

        Collection<DbConfig> allConfigs = session.findAllConfigs();
        // Exactly two configs are expected as the output of the rules run.
        assertEquals(2, allConfigs.size());
      }
    });
  }

}
