/*
 * Tests that the evaluator derives an Impala daemon's local_nodemanager_url from a NodeManager on
 * the daemon's own host. The single test builds cluster state through CLI commands sent by
 * runCommands. After each change it calls checkConfig, which evaluates daemon1 of impala1 and
 * compares the result to an expected list. State builds up across the steps, and the class-level
 * cleanup wipes it afterwards.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.config.TemplateConstants;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link ImpaladNodeManagerUrlEvaluator}.
 */
public class ImpaladNodeManagerUrlEvaluatorTest extends BaseTest {

  /**
   * Expected result while no NodeManager shares daemon1's host: the evaluator yields no configs at
   * all.
   */
  private static final List<EvaluatedConfig> EMPTY_LIST = Collections.emptyList();

  @AfterClass
  public static void cleanup() {
    // The CLI commands persist their cluster, hosts, services and roles, so they must be removed
    // once every test in the class has run.
    cleanDatabase();
  }

  /**
   * Each step depends on the one before. daemon1 sits on host2 with no NodeManager until nm2 is
   * added. SSL is then enabled on hdfs1, which yarn1 references through hdfs_service, and yarn1 is
   * the service impala1 references.
   */
  @Test
  public void test() {
    // Initialize hdfs, yarn, impala
    runCommands("createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice hdfs1 HDFS cluster1",
        "createservice yarn1 YARN cluster1",
        "createservice impala1 IMPALA cluster1",
        "createrole nm1 yarn1 host1 NODEMANAGER",
        "createrole daemon1 impala1 host2 IMPALAD",
        "createconfig hdfs_service hdfs1 yarn1",
        "createconfig yarn_service yarn1 impala1");

    // No NM on impalad host, not set
    checkConfig(EMPTY_LIST);

    // Add NM instance on impalad host
    runCommands("createrole nm2 yarn1 host2 NODEMANAGER");
    // Verify expected value
    checkConfig(ImmutableList.of(new EvaluatedConfig(
        "local_nodemanager_url", "http://host2.fakedomain.com:8042")));

    // Enable SSL
    String enableSSLCmd = String.format("createconfig %s true hdfs1",
        TemplateConstants.getHadoopSSLEnabledTemplateName("hdfs"));
    // After this, the expected URL changes from http on port 8042 to https on port 8044 for the
    // same host.
    runCommands(enableSSLCmd);

    // Verify new value
    checkConfig(ImmutableList.of(new EvaluatedConfig("local_nodemanager_url",
        "https://host2.fakedomain.com:8044")));
  }

  private void checkConfig(final List<EvaluatedConfig> expectedConfigs) {
    // The rollback discards anything the evaluation writes, so only the CLI commands change
    // persistent state between checks.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        ImpaladNodeManagerUrlEvaluator evaluator =
            new ImpaladNodeManagerUrlEvaluator();
        DbRole impalad = cmfEM.findRoleByName("daemon1");
        RoleHandler roleHandler =
            sdp.getServiceHandlerRegistry().getRoleHandler(impalad);
        try {
          Assert.assertEquals(expectedConfigs, evaluator.evaluateConfig(sdp,
              cmfEM.findServiceByName("impala1"), impalad, roleHandler,
              roleHandler.prepareConfiguration(impalad)));
        } catch (Exception e) {
          // Turns any exception from preparing or evaluating the configuration into an assertion
          // failure carrying its message.
          Assert.fail(e.getMessage());
        }
      }
    });
  }

  private void runCommands(String... commands) {
    // Each string is interpreted as one CLI command, in the order given.
    TestUtils.interpretCli(sdp, Lists.newArrayList(commands));
  }
}
