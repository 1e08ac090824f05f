/*
 * Exercises YarnFSUpgradeHelper.convertFSParam on one YARN service named yarn1 and checks where
 * the fair scheduler safety-valve XML ends up afterwards. Each test builds a cluster from
 * CLI-style commands. It places the XML on the role config group rcg, on one or two
 * ResourceManager roles, or on both, then calls runUpgrade once. The verify helpers read the
 * result back in rollback transactions, so a check never changes stored state, and cleanup wipes
 * the database after every test. Per the assertions, when every role ends up with the same
 * effective value, that value moves into the service-wide allocations and is cleared from rcg and
 * the roles. When the roles' values differ, each stays where it was.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class YarnFSUpgradeHelperTest2 extends ApiBaseTest {
  /**
   * Runs after every test so that clusters, hosts, roles and configs made by interpretCli do not
   * leak into the next test, which reuses the same names such as yarn1, rcg and rm1.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Runs the conversion for yarn1 inside a committing transaction, unlike the verify helpers, so
   * that the later reads see its changes. Every test calls it exactly once, after all setup
   * commands.
   */
  private void runUpgrade() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        new YarnFSUpgradeHelper().convertFSParam(
            cmfEM, cmfEM.findServiceByName("yarn1"));
      }
    });
  }

  /**
   * Extracts the fair scheduler safety-valve XML from the named role's configs map and compares it
   * with the expected string; a null expected asserts that extraction yields null. A
   * ParamParseException becomes a test failure carrying its message, not a test error.
   */
  private void verifyRoleSafetyValve(final String rolename, final String expected) {
    // The transaction is rolled back afterwards, so this read cannot alter what later checks in
    // the same test observe.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName(rolename);
        String actual;
        try {
          // Extraction takes the owning service's version along with the map, so the role is
          // looked up through getService rather than by the fixed name yarn1.
          actual = YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.extractFromStringMap(
              role.getConfigsMap(),
              role.getService().getServiceVersion());
          Assert.assertEquals(expected, actual);
        } catch (ParamParseException e) {
          Assert.fail(e.getMessage());
        }
      }
    });
  }

  /**
   * Same check as verifyRoleSafetyValve, but against the group named rcg, which is the only role
   * config group any test creates.
   */
  private void verifyRcgSafetyValve(final String expected) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("rcg");
        String actual;
        try {
          actual = YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.extractFromStringMap(
              rcg.getConfigsMap(),
              rcg.getService().getServiceVersion());
          Assert.assertEquals(expected, actual);
        } catch (ParamParseException e) {
          Assert.fail(e.getMessage());
        }
      }
    });
  }

  /**
   * Parses yarn1's service-wide scheduled allocations into a SchedulableAllocations and compares
   * them by equals. The expected object must therefore match in every field, not just
   * userMaxAppsDefault. The tests build it from newDefaultValueForYARN and change only that one
   * field.
   */
  private void verifyServiceAllocations(final SchedulableAllocations expected) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService yarn = cmfEM.findServiceByName("yarn1");
        SchedulableAllocations actual;
        try {
          actual = YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS.extractFromStringMap(
              yarn.getServiceConfigsMap(),
              yarn.getServiceVersion());
          Assert.assertEquals(expected, actual);
        } catch (ParamParseException e) {
          Assert.fail(e.getMessage());
        }
      }
    });
  }

  /**
   * With no safety valve anywhere, the conversion must leave rcg and rm1 empty and the service
   * allocations at the YARN defaults.
   */
  @Test
  public void testRcgAndRoleNull() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg"
        ));

    runUpgrade();

    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
    verifyServiceAllocations(SchedulableAllocations.newDefaultValueForYARN());
  }

  /**
   * A single role that inherits rcg's value of 1 has that value promoted to the service, and the
   * group's copy is cleared.
   */
  @Test
  public void testRcgNotNullNoRoleOverride() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>1</userMaxAppsDefault></allocations> "
            + "yarn1 rcg",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg"
        ));

    runUpgrade();

    // only role's service-wide defaults should show userMaxAppsDefault of 1
    SchedulableAllocations expected = SchedulableAllocations.newDefaultValueForYARN();
    // Only userMaxAppsDefault differs from the defaults, because the XML sets nothing else.
    expected.userMaxAppsDefault = 1;
    verifyServiceAllocations(expected);
    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
  }

  /**
   * rcg is empty and rm1 overrides with 2, so the only role's value becomes service-wide and the
   * override is cleared.
   */
  @Test
  public void testRcgNullAndRoleNonNull() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations> "
            + "yarn1 rm1"
        ));

    runUpgrade();

    // only role's service-wide defaults should show userMaxAppsDefault of 2
    SchedulableAllocations expected = SchedulableAllocations.newDefaultValueForYARN();
    expected.userMaxAppsDefault = 2;
    verifyServiceAllocations(expected);
    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
  }

  /**
   * rcg holds 1, but rm1 overrides it with 2. The role's effective value of 2 is promoted, and
   * rcg's 1 does not survive anywhere, since no role reads it.
   */
  @Test
  public void testRcgNotNullWithRoleOverride() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>1</userMaxAppsDefault></allocations> "
            + "yarn1 rcg",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations> "
            + "yarn1 rm1"
        ));

    runUpgrade();

    // only role's service-wide defaults should show userMaxAppsDefault of 2
    SchedulableAllocations expected = SchedulableAllocations.newDefaultValueForYARN();
    // 2 rather than 1, because the override replaces the group value for the only role that would
    // read it.
    expected.userMaxAppsDefault = 2;
    verifyServiceAllocations(expected);
    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
  }


  /**
   * Two ResourceManagers on separate hosts, neither configured, give the same outcome as the
   * single-role empty case.
   */
  @Test
  public void testHARcgAndRolesNull() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg"
        ));

    runUpgrade();

    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
    verifyRoleSafetyValve("rm2", null);
    verifyServiceAllocations(SchedulableAllocations.newDefaultValueForYARN());
  }

  /**
   * Both roles override with the same value of 2, so it can be promoted and both role copies
   * cleared.
   */
  @Test
  public void testHARcgNullAndRolesNonNullSameValue() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations> "
            + "yarn1 rm1",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations> "
            + "yarn1 rm2"
        ));

    runUpgrade();

    // only role's service-wide defaults should show userMaxAppsDefault of 2
    SchedulableAllocations expected = SchedulableAllocations.newDefaultValueForYARN();
    expected.userMaxAppsDefault = 2;
    verifyServiceAllocations(expected);
    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
    verifyRoleSafetyValve("rm2", null);
  }

  /**
   * The roles disagree (2 against 3), so no single service-wide value exists and each role must
   * keep its own XML unchanged. The service allocations and rcg are not checked here.
   */
  @Test
  public void testHARcgNullAndRolesNonNullDiffValues() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations> "
            + "yarn1 rm1",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations> "
            + "yarn1 rm2"
        ));

    runUpgrade();

    // userMaxAppsDefault of 2 should be on the first role
    // userMaxAppsDefault of 3 should be on the second role
    verifyRoleSafetyValve("rm1",
        "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations>");
    verifyRoleSafetyValve("rm2",
        "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations>");
  }

  /**
   * Only rm2 has a value, so the two roles differ. rm2 keeps its override of 3, and rm1 stays
   * empty.
   */
  @Test
  public void testHARcgNullWithOneRoleOverride() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations> "
            + "yarn1 rm2"
        ));

    runUpgrade();

    // rm1 had nothing set before the conversion and must still have nothing after it; rm2's 3 is
    // not spread to it.
    verifyRoleSafetyValve("rm1", null);
    verifyRoleSafetyValve("rm2",
        "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations>");
  }

  /**
   * Both roles inherit 3 from rcg with no overrides, so 3 is promoted and rcg is cleared.
   */
  @Test
  public void testHARcgNotNullNoRoleOverrides() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations> "
            + "yarn1 rcg"
        ));

    runUpgrade();

    // only role's service-wide defaults should show userMaxAppsDefault of 3
    SchedulableAllocations expected = SchedulableAllocations.newDefaultValueForYARN();
    expected.userMaxAppsDefault = 3;
    verifyServiceAllocations(expected);
    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
    verifyRoleSafetyValve("rm2", null);
  }

  /**
   * rcg's 3 is shadowed on both roles by a matching 4, so the roles agree on 4. That value is
   * promoted, and all three copies, including the unused 3 on rcg, are cleared.
   */
  @Test
  public void testHARcgNotNullWithMatchingOverrides() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations> "
            + "yarn1 rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>4</userMaxAppsDefault></allocations> "
            + "yarn1 rm1",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>4</userMaxAppsDefault></allocations> "
            + "yarn1 rm2"
        ));

    runUpgrade();

    // only role's service-wide defaults should show userMaxAppsDefault of 4
    SchedulableAllocations expected = SchedulableAllocations.newDefaultValueForYARN();
    expected.userMaxAppsDefault = 4;
    verifyServiceAllocations(expected);
    verifyRcgSafetyValve(null);
    verifyRoleSafetyValve("rm1", null);
    verifyRoleSafetyValve("rm2", null);
  }

  /**
   * The effective values 4 and 5 differ, so nothing is promoted, and rcg and both roles keep their
   * XML as written.
   */
  @Test
  public void testHARcgNotNullWithDifferingOverrides() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations> "
            + "yarn1 rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>4</userMaxAppsDefault></allocations> "
            + "yarn1 rm1",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>5</userMaxAppsDefault></allocations> "
            + "yarn1 rm2"
        ));

    runUpgrade();

    // userMaxAppsDefault of 3 should be on rcg
    // userMaxAppsDefault of 4 should be on the first role
    // userMaxAppsDefault of 5 should be on the second role
    verifyRcgSafetyValve(
        "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations>");
    verifyRoleSafetyValve("rm1",
        "<allocations><userMaxAppsDefault>4</userMaxAppsDefault></allocations>");
    verifyRoleSafetyValve("rm2",
        "<allocations><userMaxAppsDefault>5</userMaxAppsDefault></allocations>");
  }

  /**
   * rm1 inherits 3 while rm2 overrides with 5. The values differ, so rcg and rm2 keep theirs.
   */
  @Test
  public void testHARcgNotNullWithOneOverride() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createhost host2 host2.fakedomain.com 5.6.7.8 /rack1",
        "createservice yarn1 YARN cluster1",
        "createroleconfiggroup rcg RESOURCEMANAGER yarn1",
        "createrole rm1 yarn1 host1 RESOURCEMANAGER rcg",
        "createrole rm2 yarn1 host2 RESOURCEMANAGER rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations> "
            + "yarn1 rcg",
        "createconfig resourcemanager_fair_scheduler_configuration "
            + "<allocations><userMaxAppsDefault>5</userMaxAppsDefault></allocations> "
            + "yarn1 rm2"
        ));

    runUpgrade();

    // userMaxAppsDefault of 3 should be on rcg -- and should trickle down to rm1
    // userMaxAppsDefault of 5 on rm2 -- the role override
    verifyRcgSafetyValve(
        "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations>");
    // rm1 has no override of its own, yet it is expected to read rcg's 3, the inherited value the
    // comment above describes.
    verifyRoleSafetyValve("rm1",
        "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations>");
    verifyRoleSafetyValve("rm2",
        "<allocations><userMaxAppsDefault>5</userMaxAppsDefault></allocations>");
  }
}
