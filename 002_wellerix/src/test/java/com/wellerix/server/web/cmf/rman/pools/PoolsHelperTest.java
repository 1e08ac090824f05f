/*
 * Tests that the pool helper stores resource-pool allocations and fair-scheduler config rules as a
 * draft for a service and keeps them when the draft is deployed. For each service, a JSON fixture
 * is read from the classpath and set as the draft, the draft read-back is checked, then
 * deployDraft is called and the deployed read-back is checked with the same assertions. Both tests
 * run the same flow for a YARN-typed and an IMPALA-typed service inside one callback. Checked
 * exceptions are wrapped in RuntimeException because the callback's run method declares none.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.SchedulableProperties;
import com.wellerix.cmf.service.yarn.SchedulableQueue;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class PoolsHelperTest extends BaseTest {
  /**
   * One shared helper instance is used by every static test step below.
   */
  private static final PoolsHelper HELPER = new PoolsHelper();
  private static final OperationsManager opsManager =
      getOperationsManagerWithPersistedUser(om);
  /**
   * Classpath folder holding the JSON fixtures, joined with a file name in the loadAndSetDraft
   * methods.
   */
  private static final String PATH_PREFIX =
      "/com/wellerix/server/web/cmf/rman/pools/";

  /**
   * Stores the JSON as the service's draft allocations, then reads them back with true, the same
   * flag the refresh step expects to be empty after deployment.
   */
  private static SchedulableAllocations setDraftAllocations(
      CmfEntityManager cmfEM, OperationsManager opsManager, DbService service,
      String dataJson) {
    try {
      HELPER.setDraftScheduledAllocations(cmfEM, opsManager, service, dataJson);
      return HELPER.getSchedulableAllocations(service, true);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Deploys the pending draft, then checks that reading with true now gives null and reading with
   * false gives a value. Together these show the draft was moved into the deployed slot rather
   * than copied.
   */
  private static SchedulableAllocations refreshAllocations(
      CmfEntityManager cmfEM, OperationsManager opsManager, DbService service) {
    try {
      HELPER.deployDraft(cmfEM, opsManager, service, true);
      SchedulableAllocations allocations = HELPER
          .getSchedulableAllocations(service, true);
      Assert.assertNull(allocations);
      allocations = HELPER.getSchedulableAllocations(service, false);
      Assert.assertNotNull(allocations);
      return allocations;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Same store-then-read-back flow as setDraftAllocations, applied to fair-scheduler config rules.
   */
  private static List<FSConfigRule> setDraftFSRules(CmfEntityManager cmfEM,
      OperationsManager opsManager, DbService service, String json) {
    try {
      HELPER.setDraftFairSchedulerConfigRules(cmfEM, opsManager, service, json);
      return HELPER.getFairSchedulerConfigRules(service, true);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Same deploy check as refreshAllocations: after deployDraft the draft rules read as null and
   * the deployed rules must exist.
   */
  private static List<FSConfigRule> refreshFSRules(CmfEntityManager cmfEM,
      OperationsManager opsManager, DbService service) {
    try {
      HELPER.deployDraft(cmfEM, opsManager, service, true);
      List<FSConfigRule> fsRules = HELPER
          .getFairSchedulerConfigRules(service, true);
      Assert.assertNull(fsRules);
      fsRules = HELPER.getFairSchedulerConfigRules(service, false);
      Assert.assertNotNull(fsRules);
      return fsRules;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Expects the fixture's first queue to be root with a first child named default. Its first
   * property set must have a weight of about 1.
   */
  private static void testAllocation1(SchedulableAllocations allocations) {
    // The weight is compared with a tolerance instead of exact equality because it is a double.
    // For example, a weight of 0.99995 gives a delta of 0.00005, which passes the 0.0001 bound.
    double delta = 1 - allocations.queues.get(0).schedulablePropertiesList
        .get(0).weight;
    Assert.assertEquals("root", allocations.queues.get(0).name);
    Assert.assertEquals("default", allocations.queues.get(0).queues.get(0).name);
    Assert.assertTrue(Math.abs(delta) < 0.0001);
  }

  private static void testFSRules1(List<FSConfigRule> fsRules) {
    Assert.assertEquals(1, fsRules.size());
    Assert.assertEquals("weekend", fsRules.get(0).scheduleName);
    Assert.assertEquals("WEEKLY", fsRules.get(0).repeatType);
    // List equality is order-sensitive, so the fixture must list the days in exactly this order.
    Assert.assertEquals(ImmutableList.of(7, 6), fsRules.get(0).daysOfWeek);
    // The duration is in milliseconds: 86400000 / 1000 / 3600 = 24 hours.
    Assert.assertEquals(86400000L, fsRules.get(0).duration);
  }

  private static SchedulableAllocations loadAndSetDraftAllocation(
      CmfEntityManager cmfEM, DbService service, String fileName) {
    try {
      // The trim strips leading and trailing whitespace, such as a final newline, from the
      // resource text before it is stored.
      String json = TestUtils.getStringFromResource(PATH_PREFIX + fileName).trim();
      return setDraftAllocations(cmfEM, opsManager, service, json);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static List<FSConfigRule> loadAndSetDraftFSRules(
      CmfEntityManager cmfEM, DbService service, String fileName) {
    try {
      String json = TestUtils.getStringFromResource(PATH_PREFIX + fileName).trim();
      return setDraftFSRules(cmfEM, opsManager, service, json);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static DbService createYARNService() {
    return new DbService("yarn-1", "YARN");
  }

  private static DbService createImpalaService() {
    return new DbService("impala-1", "IMPALA");
  }

  /**
   * Runs the same assertions before and after deployment, so the stored content must survive the
   * draft-to-deployed step unchanged.
   */
  private static void testScheduledAllocations1WithService(
      CmfEntityManager cmfEM, DbService service) {
    SchedulableAllocations allocations = loadAndSetDraftAllocation(
        cmfEM, service, "allocation1.json");
    testAllocation1(allocations);
    allocations = refreshAllocations(cmfEM, opsManager, service);
    testAllocation1(allocations);
  }

  @Test
  public void testScheduledAllocations1() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The same callback runs the flow against two services of different types.
        testScheduledAllocations1WithService(cmfEM, createYARNService());
        testScheduledAllocations1WithService(cmfEM, createImpalaService());
      }
    });
  }

  /**
   * Fair-scheduler counterpart of the allocation flow: rules are checked as a draft, then again
   * after deployment.
   */
  private static void testFairSchedulerRules1WithService(
      CmfEntityManager cmfEM, DbService service) {
    List<FSConfigRule> fsRules = loadAndSetDraftFSRules(cmfEM, service,
        "fsRules1.json");
    testFSRules1(fsRules);
    fsRules = refreshFSRules(cmfEM, opsManager, service);
    testFSRules1(fsRules);
  }

  @Test
  public void testFairSchedulerRules1() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testFairSchedulerRules1WithService(cmfEM, createYARNService());
        testFairSchedulerRules1WithService(cmfEM, createImpalaService());
      }
    });
  }
}
