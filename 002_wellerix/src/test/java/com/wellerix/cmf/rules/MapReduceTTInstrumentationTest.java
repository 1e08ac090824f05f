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
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks when the rules set the TaskTracker instrumentation class on the TaskTracker role groups
 * of MAPREDUCE services.
 */
public class MapReduceTTInstrumentationTest extends BaseTest {

  /**
   * Builds a scenario in which there are two MAPREDUCE services each of which
   * contains a TaskTracker. The parameters of the test case are used to
   * indicate which services should be assigned a new value for the
   * TaskTracker instrumentation config param.
   * 
   * @param withMgmt
   *          If set, creates a management service. Otherwise, clears out the
   *          specified configurations to expect.
   * @param configureMr
   *          If set, only the first MAPREDUCE service will be configured for a
   *          new value of the TaskTracker instrumentation config param
   * @param configureMgmt
   *          If set, both MAPREDUCE services will be configured for a new value
   *          of the TaskTracker instrumentation config param
   */
  private void runTest(boolean withMgmt, boolean configureMr,
      boolean configureMgmt) {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(this.getClass(),
          testName.getMethodName()));
      session.setGlobal("shr", shr);

      DbHost h1 =
          TestClusterSetupUtils.createHost("h1", "host1", "1.1.1.1", "/default");
      session.insert(h1);

      // The cluster stays outside the session. Services reach it only through createService.
      DbCluster cluster = new DbCluster("default", 5L);

      DbService mr1 = RulesTestUtils.createService(shr, cluster, "mr1", "MAPREDUCE");
      if (configureMr) {
        // Only mr1 can get its own trigger. mr2 is configured only by way of a MGMT trigger.
        session.insert(new ServiceConfiguration(mr1));
      }
      DbService mr2 = RulesTestUtils.createService(shr, cluster, "mr2", "MAPREDUCE");

      for (DbService s : new DbService[] { mr1, mr2 }) {
        session.insert(s);
        DbRole role =
            DbTestUtils.createRole(s.getName() + "-tt", h1,
                MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), s);
        session.insert(role);
      }

      Set<DbService> expectedServices = Sets.newHashSet();
      if (configureMr || configureMgmt) {
        expectedServices.add(mr1);
      }
      if (configureMgmt) {
        expectedServices.add(mr2);
      }
      if (withMgmt) {
        session.insert(new ManagementService());
      } else {
        // Without a ManagementService fact, nothing is expected, whatever the triggers.
        expectedServices.clear();
      }

      // The MGMT service is always inserted, so only the ManagementService fact controls whether a
      // management service counts as present.
      DbService mgmt = RulesTestUtils.createService(shr, null, "mgmt1", "MGMT");
      session.insert(mgmt);
      if (configureMgmt) {
        session.insert(new ServiceConfiguration(mgmt));
      }

      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
      Collection<DbConfig> results = session.findAllConfigs();
      // When nothing is expected, no config of any kind may be produced. Otherwise configs for
      // other params are skipped below.
      if (expectedServices.isEmpty()) {
        Assert.assertTrue(results.isEmpty());
      }
      for (DbConfig c : results) {
        if (!MapReduceParams.TASKTRACKER_INSTRUMENTATION
            .getTemplateName().equals(c.getAttr())) {
          continue;
        }

        // remove fails on a duplicate or unexpected service, and the last assertion fails on a
        // missed one.
        Assert.assertTrue(expectedServices.remove(c.getService()));
        Assert.assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP, c.getConfigScope());
        Assert.assertEquals(
            c.getService().getBaseRoleConfigGroup(
                MapReduceServiceHandler.RoleNames.TASKTRACKER.name()),
            c.getRoleConfigGroup());
        Assert.assertEquals("org.apache.hadoop.mapred.TaskTrackerCmonInst", c.getValue());
      }
      Assert.assertTrue(expectedServices.isEmpty());

    } finally {
      session.dispose();
    }
  }

  /**
   * Scenario: There is an MR service and no MGMT service. MR service is
   * configured to check if the new value for the TaskTracker instrumentation
   * config param should be set.
   * 
   * Expectation: No new value for the TaskTracker instrumentation config param
   * for the MR service
   */
  @Test
  public void testAddMrWithoutMgmt() {
    runTest(false, true, false);
  }

  /**
   * Scenario: There is an MR service and MGMT service, and the MGMT service is
   * configured.
   * 
   * Expectation: The TaskTracker instrumentation config param should be set to
   * the new value on the TaskTracker rolegroup of both MR services
   */
  @Test
  public void testAddMgmtWithExistingMr() {
    runTest(true, false, true);
  }

  /**
   * Scenario: There is an MGMT service and an MR service that needs to be
   * configured to check whether the TaskTracker instrumentation config param
   * should be set
   * 
   * Expectation: The TaskTracker instrumentation config param should be set to
   * the new value for the MR service
   */
  @Test
  public void testAddMrWithExistingMgmt() {
    runTest(true, true, false);
  }

  /**
   * Scenario: There are MR and MGMT services, but neither is configured
   * 
   * Expectation: No config params changed
   */
  @Test
  public void testAddSomethingElseWithExistingMrAndMgmt() {
    runTest(true, false, false);
  }

}
