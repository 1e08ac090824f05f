/*
 * Checks that the Flume agent's morphlines evaluator expands a ZooKeeper placeholder in the
 * agent's morphlines file. The class-level cluster chains flume1 to solr1 and solr1 to zk1, which
 * has servers on two hosts. The test evaluates the agent role's prepared configuration inside a
 * rolled-back transaction and compares the single result with the expected expanded string.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests MorphlinesEvaluator.
 */
public class MorphlinesEvaluatorTest extends BaseTest {
  /**
   * Held as the ConfigEvaluator type and called directly with the service, role, handler and
   * prepared configuration rather than through a ConfigEvaluationContext.
   */
  private static final ConfigEvaluator EVAL =
      FlumeConfigFileDefinitions.FLUME_AGENT_MORPHLINES_EVALUATOR;

  @BeforeClass
  public static void setupCluster() throws Exception {
    // The znode /foobar on solr1 and the two ZooKeeper servers on h1 and h2 are the inputs the
    // expected value is built from; the file text puts "bar" directly after the $ZK_HOST
    // placeholder.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createservice zk1 ZOOKEEPER cluster1",
            "createservice solr1 SOLR cluster1",
            "createservice flume1 FLUME cluster1",
            "createhost h1 h1 1.1.1.1",
            "createhost h2 h2 2.2.2.2",
            "createrole zks1 zk1 h1 SERVER",
            "createrole zks2 zk1 h2 SERVER",
            "createrole solr1 solr1 h1 SOLR_SERVER",
            "createrole agent1 flume1 h1 AGENT",
            "createconfig zookeeper_service zk1 solr1",
            "createconfig zookeeper_znode /foobar solr1",
            "createconfig solr_service solr1 flume1",
            "createconfig agent_morphlines_conf_file foo$ZK_HOSTbar flume1 agent1"
        ));
  }

  @Test
  public void testFlumeMorphlinesEvaluator() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole agent = cmfEM.findRoleByName("agent1");
        RoleHandler rh = sdp.getServiceHandlerRegistry()
            .getRoleHandler(agent);
        try {
          // getOnlyElement fails unless exactly one config is produced. "foo$ZK_HOSTbar" becomes
          // foo, then h1:2181,h2:2181 in host order, then the znode /foobar, then the trailing
          // bar.
          Assert.assertEquals(
              "fooh1:2181,h2:2181/foobarbar",
              Iterables.getOnlyElement(EVAL.evaluateConfig(sdp,
                  agent.getService(), agent, rh, rh.prepareConfiguration(agent))).getValue());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
