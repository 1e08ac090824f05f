/*
 * Tests the command work that applies automatic TLS settings to services, against a database
 * seeded with a management service and two clusters that each hold one HDFS service with a
 * NameNode. Each test builds a DbCommand and picks a scope through a static factory: all services,
 * the management service only, one cluster, or disabling one cluster. It then runs doWork inside a
 * rollback transaction and checks the output type. Finally it calls verifyServiceTlsConfig for
 * each service, which compares stored configs on the service, its roles and its role config groups
 * with what the handlers report as the auto-TLS changes.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigureAutoTlsServicesCmdWorkTest extends BaseTest {

  @Before
  public void beforeTest() throws InterruptedException {
    // Seeds mgmt with a host monitor on foo1, and clusters c1 and c2 each with one HDFS NameNode
    // on its own host; the last line turns auto TLS on for all services, which every test except
    // testDoWorkFailure relies on.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createservice mgmt MGMT",
        "createrole hm1 mgmt foo1 HOSTMONITOR",

        "createcluster c1 6",
        "createservice hdfs1 HDFS c1",
        "createrole nn1 hdfs1 foo2 NAMENODE",

        "createcluster c2 6",
        "createservice hdfs2 HDFS c2",
        "createrole nn2 hdfs2 foo3 NAMENODE",

        "setsettings AUTO_TLS_TYPE ALL"
    ));
    // Pauses five seconds after seeding, which adds that much to the run time of every test.
    Thread.sleep(5*1000);
  }

  @After
  public void cleanupTest() {
    // The seed data is written by interpretCli outside the rollback transactions, so it is cleared
    // here to let the next setup start again.
    cleanDatabase();
  }

  @Test
  public void testDoWorkFailure() {
    // With AUTO_TLS_TYPE set to NONE, doWork is expected to return FAILURE with the NOT_ENABLED
    // message and leave every service unconfigured.
    TestUtils.interpretCli(sdp, ImmutableList.of("setsettings AUTO_TLS_TYPE NONE"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = CommandUtils.createCommand("ConfigureAutoTlsServices");
        ConfigureAutoTlsServicesCmdWork cmdWork = ConfigureAutoTlsServicesCmdWork.forAllServices();
        CmdWorkCtx cmdWorkCtx =  CmdWorkCtx.of(command, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.FAILURE, output.getType());
        // Both sides go through I18n.t, so the translated texts are compared rather than the
        // message objects.
        assertEquals(I18n.t(ConfigureAutoTlsServicesCommand.I18nKeys.NOT_ENABLED),
                I18n.t(output.getMessage()));

        verifyServiceTlsConfig(em, "mgmt", false);
        verifyServiceTlsConfig(em, "hdfs1", false);
        verifyServiceTlsConfig(em, "hdfs2", false);
      }
    });
  }

  @Test
  public void testDoWorkForAllServices() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = CommandUtils.createCommand("ConfigureAutoTlsServices");
        ConfigureAutoTlsServicesCmdWork cmdWork = ConfigureAutoTlsServicesCmdWork.forAllServices();
        CmdWorkCtx cmdWorkCtx =  CmdWorkCtx.of(command, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.SUCCESS, output.getType());

        // The all-services scope covers the management service as well as the services in both
        // clusters.
        verifyServiceTlsConfig(em, "mgmt", true);
        verifyServiceTlsConfig(em, "hdfs1", true);
        verifyServiceTlsConfig(em, "hdfs2", true);
      }
    });
  }

  @Test
  public void testDoWorkForMgmt() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = CommandUtils.createCommand("ConfigureAutoTlsServices");
        // The management-only scope must leave both HDFS services in the unconfigured state.
        ConfigureAutoTlsServicesCmdWork cmdWork = ConfigureAutoTlsServicesCmdWork.forMgmt();
        CmdWorkCtx cmdWorkCtx =  CmdWorkCtx.of(command, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.SUCCESS, output.getType());

        verifyServiceTlsConfig(em, "mgmt", true);
        verifyServiceTlsConfig(em, "hdfs1", false);
        verifyServiceTlsConfig(em, "hdfs2", false);
      }
    });
  }

  @Test
  public void testDoWorkForSingleCluster() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = CommandUtils.createCommand("ConfigureAutoTlsServices");
        // forCluster takes the cluster's database id, looked up by name, so only hdfs1 in c1
        // should change.
        ConfigureAutoTlsServicesCmdWork cmdWork = ConfigureAutoTlsServicesCmdWork.forCluster(
                em.findClusterByName("c1").getId());
        CmdWorkCtx cmdWorkCtx =  CmdWorkCtx.of(command, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.SUCCESS, output.getType());

        verifyServiceTlsConfig(em, "hdfs1", true);
        verifyServiceTlsConfig(em, "mgmt", false);
        verifyServiceTlsConfig(em, "hdfs2", false);
      }
    });
  }

  /**
   * Finds services by exact name and requires at least one match. For each match it asks the
   * handlers for the changes expected under AutoTLSServicesType.ALL, whatever the current setting
   * is. When verifyEnabled is true, each expected config must exist with exactly the expected
   * value; when false, it must be absent or hold the string "false". The same check runs for
   * service configs, for the configs of each role, and for each role config group.
   */
  protected void verifyServiceTlsConfig(CmfEntityManager em, final String serviceName, boolean verifyEnabled) {
    List<DbService> services = em.findAllServicesMatchingFilter(new Predicate<DbService>() {
      @Override
      public boolean apply(@Nullable DbService dbService) {
        return dbService.getName().equals(serviceName);
      }
    });
    assertTrue(services.size() > 0);
    for (DbService service: services) {
      ServiceHandler serviceHandler = shr.get(service);
      Map<ParamSpec<?>, String> expectedServiceConfigs =
              serviceHandler.getConfigChangesForAutoTls(
                      ScmParams.AutoTLSServicesType.ALL, service);
      // Requiring at least one expected service change keeps the check from passing with nothing
      // compared.
      assertTrue(expectedServiceConfigs.size() > 0);
      for (Map.Entry<ParamSpec<?>, String> expectedConfig: expectedServiceConfigs.entrySet()) {
        DbConfig config = service.getServiceConfig(expectedConfig.getKey().getTemplateName());
        if (verifyEnabled) {
          assertNotNull(config);
          assertEquals(expectedConfig.getValue(), config.getValue());
        } else {
          assertTrue(config == null ||
                  StringUtils.equals(config.getValue(), "false"));
        }
      }
      for (DbRole role: service.getRoles()) {
        // The expected changes come from the handler for the role's type, but they are still
        // computed against the owning service.
        RoleHandler roleHandler = serviceHandler.getRoleHandler(role.getRoleType());
        Map<ParamSpec<?>, String> expectedRoleConfigs =
                roleHandler.getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType.ALL, service);
        for (Map.Entry<ParamSpec<?>, String> expectedConfig : expectedRoleConfigs.entrySet()) {
          DbConfig config = role.getConfig(expectedConfig.getKey().getTemplateName());
          if (verifyEnabled) {
            assertNotNull(config);
            assertEquals(expectedConfig.getValue(), config.getValue());
          } else {
            assertTrue(config == null ||
                    StringUtils.equals(config.getValue(), "false"));
          }
        }
      }

      for (DbRoleConfigGroup rcg: service.getRoleConfigGroups()) {
        // Base groups are checked even when they have no roles, so the expected role configs must
        // also be present on them.
        if (rcg.getRoles().isEmpty() && !rcg.isBase()) {
          continue; // skip non-base groups that have no roles
        }
        RoleHandler roleHandler = serviceHandler.getRoleHandler(rcg.getRoleType());
        Map<ParamSpec<?>, String> expectedRoleConfigs =
                roleHandler.getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType.ALL, service);
        for (Map.Entry<ParamSpec<?>, String> expectedConfig : expectedRoleConfigs.entrySet()) {
          DbConfig config = rcg.getConfig(expectedConfig.getKey().getTemplateName());
          if (verifyEnabled) {
            assertNotNull(config);
            assertEquals(expectedConfig.getValue(), config.getValue());
          } else {
            assertTrue(config == null ||
                    StringUtils.equals(config.getValue(), "false"));
          }
        }
      }
    }

  }

  @Test
  public void testDoWorkDisableSingleCluster() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = new DbCommand("ConfigureAutoTlsServices");
        ConfigureAutoTlsServicesCmdWork cmdWork = ConfigureAutoTlsServicesCmdWork.forAllServices();
        CmdWorkCtx cmdWorkCtx =  CmdWorkCtx.of(command, sdp, em);
        WorkOutput output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.SUCCESS, output.getType());

        // All services are enabled first, then c1 is disabled in the same transaction; this checks
        // that disabling reverses only c1's services.
        command = new DbCommand("ClusterDisableTls");
        cmdWork = ConfigureAutoTlsServicesCmdWork.disableCluster(
                em.findClusterByName("c1").getId());
        cmdWorkCtx =  CmdWorkCtx.of(command, sdp, em);
        output = cmdWork.doWork(cmdWorkCtx);
        assertEquals(WorkOutputType.SUCCESS, output.getType());

        // hdfs1 must end with each expected config absent or "false", while mgmt and hdfs2 keep
        // their enabled values.
        verifyServiceTlsConfig(em, "hdfs1", false);
        verifyServiceTlsConfig(em, "mgmt", true);
        verifyServiceTlsConfig(em, "hdfs2", true);
      }
    });
  }
}
