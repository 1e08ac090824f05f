/*
 * Exercises the client-configuration handler of a dynamically defined ECHO service against a small
 * cluster rebuilt for every test. setupCluster registers the ECHO handler and runs CLI commands
 * that create two hosts, a cluster, HDFS and ZooKeeper services wired to the echo service, and
 * webserver, gateway and master roles. clear wipes the database and unregisters the handler
 * afterwards. Each test runs in a transaction, looks entities up by name, and checks metadata,
 * availability flags or the generated archive against the echo bundle's service descriptor,
 * wrapping any exception in RuntimeException.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for DynamicClientConfigHandler.
 */
public class DynamicClientConfigHandlerTest extends BaseTest {
  /**
   * Handler registered by setupCluster and removed again in clear, so each test works with a fresh
   * registration.
   */
  private DynamicServiceHandler echoService;
  private CsdBundle echoBundle;
  /**
   * Expected values for the gateway's script runner and alternatives name are read from this
   * descriptor rather than hard-coded.
   */
  private ServiceDescriptor echoDescriptor;

  @Before
  public void setupCluster() {
    // Create the ECHO service
    long cdhVersion = 5L;
    echoBundle = CsdTestUtils.getEchoServiceBundle();
    echoService =
        CsdTestUtils.createEchoServiceHandler(shr, sdp, cdhVersion);
    echoDescriptor = echoBundle.getServiceDescriptor();

    // Order matters: hosts and cluster come before services, and services before the roles and
    // configs that name them; hdfs_service and zookeeper_service on echoservice1 point it at hdfs1
    // and zk1, and webservers and gateways are spread over foo and foo2.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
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
        "createrole gateway1 echoservice1 foo GATEWAY",
        "createrole gateway2 echoservice1 foo2 GATEWAY",
        "createrole masterServer1 echoservice1 foo ECHO_MASTER_SERVER"));
  }

  @After
  public void clear() {
    cleanDatabase();
    shr.remove(echoService);
  }

  @Test
  public void testMetadata() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbRole role = cmfEM.findRoleByName("gateway1");

          ClientConfigHandler clientCfg =
              echoService.getClientConfigHandler();
          Assert.assertNotNull(clientCfg);

          // The cast is needed because getClientConfigMetadata is called on the concrete handler,
          // not through ClientConfigHandler.
          ClientConfigMetadata meta = ((DynamicClientConfigHandler)clientCfg)
              .getClientConfigMetadata(role.getService(), role);
          Assert.assertEquals("echo-conf", meta.altName);
          Assert.assertEquals("echo-conf", meta.srcName);
          Assert.assertEquals("client_config_root_dir",
              meta.rootDir.getTemplateName());
          Assert.assertNotNull(meta.optionalScript);

          RunnerDescriptor runner =
              echoDescriptor.getGateway().getScriptRunner();
          Assert.assertEquals(runner.getProgram(),
              meta.optionalScript.getProgram());
          // Args and environment are compared with literal values, while the program above is
          // compared with the descriptor's runner.
          Assert.assertEquals(ImmutableList.of("arg1", "arg2 fooString"),
              meta.optionalScript.getArgs());
          Assert.assertEquals(
              ImmutableMap.of("ENV1", "Hello", "ENV2", "Hi fooString"),
              meta.optionalScript.getEnvironmentVariables());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testIsAvailable() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService svc = cmfEM.findServiceByName("echoservice1");

          ClientConfigHandler clientCfg =
              echoService.getClientConfigHandler();
          // Creating a client config is expected to be available for the service even though
          // downloading is not (see testIsDownloadable).
          Assert.assertTrue(clientCfg.isCreateClientConfigAvailable(cmfEM, svc));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testIsDownloadable() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService svc = cmfEM.findServiceByName("echoservice1");

          ClientConfigHandler clientCfg =
              echoService.getClientConfigHandler();
          Assert.assertFalse(clientCfg.isDownloadable(cmfEM, svc));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testCreateClientConfig() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService svc = cmfEM.findServiceByName("echoservice1");

          ClientConfigHandler clientCfg =
              echoService.getClientConfigHandler();
          DbClientConfig cc = clientCfg.createClientConfig(svc);
          // The archive name is derived from the service name, e.g.
          // "echoservice1-clientconfig.zip".
          Assert.assertEquals(svc.getName() + "-clientconfig.zip",
              cc.getFilename());

          Map<String, byte[]> files = ZipUtil.unzipToBytes(cc.getConfigArchive());

          // The XML file is expected inside a directory named after the gateway alternatives name,
          // joined with the platform File.separator; the properties file sits at the archive root
          // and control.sh under scripts/.
          String dir = echoDescriptor.getGateway().getAlternatives().getName() +
              File.separator;
          Assert.assertTrue(files.containsKey(dir + "echo_client.xml"));
          Assert.assertTrue(files.containsKey("echo_client.properties"));
          Assert.assertTrue(files.containsKey("scripts/control.sh"));

          ClientConfigMetadata cchMetadata =
              ((DynamicClientConfigHandler)clientCfg)
              .getClientConfigMetadata(svc, null /* role */);
          Map<String, String> metadata = cc.getMetadata();
          Assert.assertEquals(cchMetadata.optionalScript.getProgram(),
              metadata.get("runner_program"));
          // runner_args holds the args joined by single spaces; args of ["arg1", "arg2 fooString"]
          // would give "arg1 arg2 fooString".
          Assert.assertEquals(
              Joiner.on(' ').join(cchMetadata.optionalScript.getArgs()),
              metadata.get("runner_args"));

          Map<String, String> env =
              cchMetadata.optionalScript.getEnvironmentVariables();
          // Each runner environment variable is stored as its own top-level metadata key next to
          // runner_program and runner_args.
          for (String k : env.keySet()) {
            Assert.assertEquals(env.get(k), metadata.get(k));
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
