/*
 * Checks the map and reduce slot facts that the AGGREGATION agenda group derives from TaskTracker
 * roles. setupAndRunRules opens a fresh rules session with twenty hosts and two MAPREDUCE
 * services, gives every host a random core count and a TaskTracker of mr1, and fires the rules.
 * Each test then reads one fact type back through its query and hands the results to slotsTest,
 * which checks them against a slot functor. tearDown disposes whatever session the test opened.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.kie.api.definition.type.FactType;

public class SlotsAggregationTest extends BaseTest {

  private static final String MAP_SLOTS = "MapSlots";
  private static final String MAP_SLOTS_QUERY = "FIND_ALL_MS";
  private static final String MAP_SLOTS_OBJ = "$ms";
  static final String REDUCE_SLOTS = "ReduceSlots";
  static final String REDUCE_SLOTS_QUERY = "FIND_ALL_RS";
  static final String REDUCE_SLOTS_OBJ = "$rs";

  /**
   * Taken from sdp in BaseTest when the test instance is built; each setupAndRunRules call opens a
   * new session from it.
   */
  private RulesEngine re = sdp.getRulesEngine();
  private RulesEngine.RulesSession session;
  private List<DbHost> hosts;
  private DbService mr;

  @After
  public void tearDown() {
    // session stays null if setupAndRunRules never reached begin() or begin() threw.
    if (session != null) {
      session.dispose();
    }
  }

  private void setupAndRunRules() {
    session = re.begin();
    session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
        testName.getMethodName()));
    hosts = TestClusterSetupUtils.setupHosts(20);
    List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
    session.setGlobal("sortedHosts", sortedHosts);
    session.setGlobal("shr", shr);
    DbCluster cluster = new DbCluster("default", 3L);
    mr = RulesTestUtils.createService(shr, cluster, "mr1", "MAPREDUCE");
    session.insert(mr);
    // mr2 gets no TaskTracker roles, so any slot fact for it would fail the service check in
    // slotsTest.
    DbService mr2 = RulesTestUtils.createService(shr, cluster, "mr2", "MAPREDUCE");
    session.insert(mr2);

    // The fixed seed gives the same core counts, each in 1..8, on every run.
    Random r = new Random(1);
    for (DbHost host : hosts) {
      long num_cores = r.nextInt(8) + 1;
      host.setNumCores(num_cores);
      session.insert(host);
      // Add task trackers
      DbRole tt = DbTestUtils.createRole("tt" + host.getId(), host, "TASKTRACKER", mr);
      session.insert(tt);
    }
    session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
  }

  private void slotsTest(FactType slotsType, Collection<Object> results,
      RulesTestUtils.SlotsFunctor f) {
    Set<DbHost> hostsSet = Sets.newHashSet(hosts);
    for (Object slots : results) {
      DbService service = (DbService) slotsType.get(slots, "service");
      DbHost host = (DbHost) slotsType.get(slots, "host");
      long numSlots = (Long) slotsType.get(slots, "numSlots");
      Assert.assertEquals(mr, service);
      // remove succeeds only for a host still in the set, so an unknown host or a second fact for
      // the same host fails here; the isEmpty check after the loop catches hosts that got no fact.
      Assert.assertTrue(hostsSet.remove(host));
      Assert.assertEquals(f.computeSlots(host.getNumCores()), numSlots);
    }
    Assert.assertTrue(hostsSet.isEmpty());
  }

  @Test
  public void testMapSlots() {
    setupAndRunRules();
    FactType ft = re.getFactType(MAP_SLOTS);
    Collection<Object> coll = session.getQueryResults(MAP_SLOTS_QUERY,
        MAP_SLOTS_OBJ);
    slotsTest(ft, coll, RulesTestUtils.MAP_SLOTS_FUNCTOR);
  }

  @Test
  public void testReduceSlots() {
    setupAndRunRules();
    FactType ft = re.getFactType(REDUCE_SLOTS);
    Collection<Object> coll = session.getQueryResults(REDUCE_SLOTS_QUERY,
        REDUCE_SLOTS_OBJ);
    slotsTest(ft, coll, RulesTestUtils.REDUCE_SLOTS_FUNCTOR);
  }
}
