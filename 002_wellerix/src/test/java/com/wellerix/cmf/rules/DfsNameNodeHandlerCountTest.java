/*
 * Checks that the configuration rules recommend the NameNode handler and service handler counts
 * from each HDFS service's own DataNode count. Two HDFS services in one cluster split 100 hosts,
 * 20 DataNodes to the first and 80 to the second, and each gets one NameNode. After the
 * CONFIGURATION rules fire, every emitted handler-count config must sit on its service's base
 * NameNode role config group. Its value must equal what handlerCountRecommendation returns for
 * that service's DataNode total.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class DfsNameNodeHandlerCountTest extends BaseTest {

  /**
   * Tests that the rules engine sets the correct value for
   * dfs.namenode.handler.count and dfs.namenode.service.handler.count.
   */
  @Test
  public void checkHandlerRecommendations() throws ParamParseException {
    // Also sets the second service's share below, so it has to stay equal to the 100 hosts built
    // on the next lines.
    final int numHosts = 100;
    RulesEngine re = sdp.getRulesEngine();
    // The session is opened before the try block so the finally block can always dispose it, even
    // when an assertion fails.
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(
          getClass(), testName.getMethodName()));

      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(100);
      // The rules read the service handler registry through this global, so it is set before any
      // facts are inserted.
      session.setGlobal("shr", shr);

      DbCluster cluster = new DbCluster("default", 3L);
      DbService hdfs1 = RulesTestUtils.createService(shr, cluster, "hdfs1",
          "HDFS");
      DbService hdfs2 = RulesTestUtils.createService(shr, cluster, "hdfs2",
          "HDFS");

      session.insert(hdfs1);
      session.insert(hdfs2);
      session.insert(new ServiceConfiguration(hdfs1));
      session.insert(new ServiceConfiguration(hdfs2));

      // The first service gets a DataNode on each of the first hosts,
      // the second service gets a DataNode on each of the remaining hosts.
      int numDNsInFirstService = 20;
      // 100 - 20 = 80 DataNodes for hdfs2.
      int numDNsInSecondService = numHosts - numDNsInFirstService;
      int i = 0;
      for (DbHost host : hosts) {
        session.insert(host);
        // The post-increment compares before counting, so hosts at positions 0 to 19 go to hdfs1
        // and positions 20 to 99 go to hdfs2.
        DbService s = i++ < numDNsInFirstService? hdfs1 : hdfs2;
        DbRole dn = DbTestUtils.createRole("dn" + host.getId(), host,
            HdfsServiceHandler.RoleNames.DATANODE.name(), s);
        session.insert(dn);
       }

      // Create a NameNode for each service
      DbRole nn1 = DbTestUtils.createRole("nn1",
          hosts.get(0),
          HdfsServiceHandler.RoleNames.NAMENODE.name(),
          hdfs1);
      session.insert(nn1);

      // Both NameNodes share the first host, so the recommendation can only differ through each
      // service's DataNode count.
      DbRole nn2 = DbTestUtils.createRole("nn2",
          hosts.get(0),
          HdfsServiceHandler.RoleNames.NAMENODE.name(),
          hdfs2);
      session.insert(nn2);

      // Expected values come from the production formula rather than literals, so the test follows
      // any change to the formula.
      Map<DbService, Long> expectedValues =  Maps.newHashMap();
      expectedValues.put(hdfs1,
          NameNodeRoleHandler.NameNodeHandlerCountRecommendation.handlerCountRecommendation(
          numDNsInFirstService));
      expectedValues.put(hdfs2,
          NameNodeRoleHandler.NameNodeHandlerCountRecommendation.handlerCountRecommendation(
          numDNsInSecondService));

      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);

      int found = 0;
      for (DbConfig c : session.findAllConfigs()) {
        // Every other generated config is ignored; only the two handler-count parameters are
        // checked.
        if (c.getAttr().equals(
            HdfsParams.DFS_NAMENODE_HANDLER_COUNT.getTemplateName()) ||
            c.getAttr().equals(
                HdfsParams.DFS_NAMENODE_SERVICE_HANDLER_COUNT.getTemplateName()
            )) {
          found++;
          Assert.assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP,
              c.getConfigScope());
          Assert.assertEquals(c.getService().getBaseRoleConfigGroup(
              HdfsServiceHandler.RoleNames.NAMENODE.name()), c.getRoleConfigGroup());
          // A null here means a config was emitted for a service that was never set up.
          Long value = expectedValues.get(c.getService());
          Assert.assertNotNull(value);
          Assert.assertEquals(value, Long.valueOf(c.getValue()));
        }
      }
      // Two parameters for each of two services gives exactly 4 matches; a missing or duplicated
      // config changes the count.
      Assert.assertEquals(4, found);
    }
    finally {
      session.dispose();
    }
  }
}
