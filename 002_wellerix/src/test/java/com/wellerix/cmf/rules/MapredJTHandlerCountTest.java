/*
 * Checks the JobTracker handler count that the CONFIGURATION rules compute for each of two
 * MAPREDUCE services. Both JobTrackers go on the first host, and ten TaskTrackers are split
 * between the services by a seeded random choice while their counts are tallied. After the rules
 * fire, each handler-count config must sit on its service's JOBTRACKER base role group. Its value
 * must match the local formula for that service's TaskTracker count. Each service is removed from
 * the expected map once matched, so a duplicate or unexpected service fails the test.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class MapredJTHandlerCountTest extends BaseTest {

  /**
   * Takes the larger of the parameter's minimum and round(20 * ln n). For n=5, ln 5 ≈ 1.609 gives
   * 32.19, which rounds to 32. For n=1 the log is 0, and for n=0 it is -Infinity, which rounds to
   * Long.MIN_VALUE, so both cases fall back to the minimum.
   */
  private long calculateMapredJTHandlerCount(int numTaskTrackers) {
    return Math.max(
      MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT.getMin(),
      Math.round(Math.log(numTaskTrackers) * 20));
  }

  @Test
  public void checkJTHandlerCount() {
    // One TaskTracker is created per host, so this is also the total TaskTracker count.
    int numHosts = 10;

    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(this.getClass(),
          testName.getMethodName()));
      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numHosts);
      session.setGlobal("shr", shr);

      DbCluster cluster = new DbCluster("default", 4L);
      DbService firstMR =
          RulesTestUtils.createService(shr, cluster, "mr1", "MAPREDUCE");
      session.insert(firstMR);
      session.insert(new ServiceConfiguration(firstMR));

      DbService secondMR =
          RulesTestUtils.createService(shr, cluster, "mr2", "MAPREDUCE");
      session.insert(secondMR);
      session.insert(new ServiceConfiguration(secondMR));

      // Put the JobTrackers on a node.
      DbRole firstJT =
          DbTestUtils.createRole("jt1", hosts.get(0),
              MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), firstMR);
      // Both JobTrackers sit on hosts.get(0); only TaskTracker placement varies.
      session.insert(firstJT);
      DbRole secondJT =
          DbTestUtils.createRole("jt2", hosts.get(0),
              MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), secondMR);
      session.insert(secondJT);

      // A fixed seed makes the split the same on every run while still differing between the two
      // services.
      Random rand = new Random(11223344);
      int numInFirstService = 0;
      int numInSecondService = 0;
      for (DbHost host : hosts) {
        DbService service;
        if (rand.nextBoolean()) {
          service = firstMR;
          numInFirstService++;
        } else {
          service = secondMR;
          numInSecondService++;
        }
        DbRole tt =
            DbTestUtils.createRole("tt" + host.getId(), host,
                MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), service);
        session.insert(tt);
      }

      // Every host received exactly one TaskTracker.
      Assert.assertEquals(numHosts, numInFirstService + numInSecondService);

      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);

      Collection<DbConfig> rulesConfig = session.findAllConfigs();

      Map<DbService, Integer> expectedValues = Maps.newHashMap();
      expectedValues.put(firstMR, numInFirstService);
      expectedValues.put(secondMR, numInSecondService);

      for (DbConfig c : rulesConfig) {
        // Only handler-count configs are checked; any other config the rules produce is ignored.
        if (c.getAttr().equals(
          MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT.getTemplateName())) {
          Assert.assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP, c.getConfigScope());
          Assert.assertEquals(
            c.getService().getBaseRoleConfigGroup(
              MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
            c.getRoleConfigGroup());
          DbService service = c.getService();
          Assert.assertNotNull(service);
          // Removing the entry means a second config for the same service, or one for an unknown
          // service, gets null and fails.
          Integer numTT = expectedValues.remove(service);
          Assert.assertNotNull(numTT);
          long calculatedHandlerCount = calculateMapredJTHandlerCount(numTT);
          // The stored value is a string and is parsed as a long before comparison.
          Assert.assertEquals(calculatedHandlerCount, Long.valueOf(c.getValue())
              .longValue());
        }

      }
      // Fails if either service got no handler-count config.
      Assert.assertTrue(expectedValues.isEmpty());
    } finally {
      session.dispose();
    }
  }
}
