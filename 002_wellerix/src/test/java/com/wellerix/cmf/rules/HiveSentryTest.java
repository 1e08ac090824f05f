/*
 * Exercises the POST_CONFIGURATION rules that decide whether the HiveServer2 role config group
 * gets the impersonation setting, across plain HIVE, HIVE_EXEC and HIVE_LLAP services. Each test
 * starts from the mocked cluster, HDFS and YARN built in the @Before method. It adds one Hive
 * variant through a helper, then optionally a Sentry, Ranger or DCCS service with a dependency
 * config on Hive. The shared facts list collects each object as it is built, and getFacts appends
 * the per-test ServiceConfiguration before everything goes to assertResultsStrict with the
 * expected config set.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HiveSentryTest extends RulesBaseTest {
  /**
   * Every mocked service, group and role in this class is built against this one release.
   */
  private static final Release RELEASE = CdhReleases.CDH6_2_0;

  private ServiceHandlerRegistry shr;

  private DbCluster cluster = null;
  private DbService dccs = null;
  private DbService hdfs = null;
  private DbService sentry = null;
  private DbService ranger = null;
  private DbService yarn = null;
  private DbService hive = null;
  /**
   * Holds the dependency config made by the last addSentry, addRanger or addDccs call that asked
   * for one; tests that read it must request a dependency first or it stays null.
   */
  private DbConfig hiveDependencyConfig = null;
  private DbRoleConfigGroup hs2Group = null;
  private DbRole hs2 = null;

  private CmfEntityManager cmfEm = null;
  /**
   * Facts for the current test, seeded with cluster, HDFS and YARN and then grown by the add
   * helpers in call order.
   */
  private List<Object> facts = null;

  @Before
  public void setupKmsMocks() {
    shr = Mockito.mock(ServiceHandlerRegistry.class);
    cluster = Mockito.mock(DbCluster.class);

    hdfs = mockService(cluster, "HDFS", RELEASE);
    yarn = mockService(cluster, "YARN", RELEASE);

    hive = null;
    cmfEm = Mockito.mock(CmfEntityManager.class);
    // Registers the mock as the current entity manager; cleanupMocks clears it again after each
    // test.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEm);

    facts = Lists.newArrayList(new Object[] {cluster, hdfs, yarn});
  }

  private void addRegularHive() {
    // Only one Hive variant may be added per test, because hive, hs2Group and hs2 each hold a
    // single object.
    Assert.assertNull(hive);
    hive = mockService(cluster, "HIVE", RELEASE);
    facts.add(hive);
    addHiveHelper();
  }

  private void addHiveExecutorService() {
    Assert.assertNull(hive);
    hive = mockService(cluster, "HIVE_EXEC", RELEASE);
    facts.add(hive);
    addHiveHelper();
  }

  private void addHiveLlapService() {
    Assert.assertNull(hive);
    hive = mockService(cluster, "HIVE_LLAP", RELEASE);
    facts.add(hive);
    addHiveHelper();
  }

  /**
   * Shared tail of the three Hive helpers: it gives the current Hive service a HIVESERVER2 role
   * config group with one role in it and adds both as facts. hs2Group is the group the expected
   * impersonation config is attached to.
   */
  private void addHiveHelper() {
    Assert.assertNotNull(hive);
    hs2Group = mockGroup(hive, HiveServiceHandler.RoleNames.HIVESERVER2.name(), RELEASE);
    hs2 = mockRole(hive, hs2Group, RELEASE);
    facts.add(hs2Group);
    facts.add(hs2);
  }

  /**
   * Adds a Sentry service fact and, when asked, a Hive config under the Sentry dependency
   * parameter whose value is the Sentry service name, marked as auto-configured. Hive must already
   * exist and DCCS must not have been added.
   */
  private void addSentry(boolean setHiveDependency) {
    Assert.assertNotNull(hive);
    Assert.assertNull(dccs);
    sentry = mockService(cluster, "SENTRY", "SENTRY-1", RELEASE);
    facts.add(sentry);
    if (setHiveDependency) {
      hiveDependencyConfig = new DbConfig(hive, HiveParams.SENTRY.getTemplateName(),
          sentry.getName());
      hiveDependencyConfig.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
      facts.add(hiveDependencyConfig);
    }
  }

  private void addRanger(boolean setHiveDependency) {
    Assert.assertNotNull(hive);
    Assert.assertNull(dccs);
    ranger = mockService(cluster, "RANGER", "RANGER-1", RELEASE);
    facts.add(ranger);
    if (setHiveDependency) {
      hiveDependencyConfig = new DbConfig(hive, HiveParams.RANGER.getTemplateName(),
          ranger.getName());
      hiveDependencyConfig.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
      facts.add(hiveDependencyConfig);
    }
  }

  /**
   * Points Hive's Sentry or Ranger dependency at the DCCS service instead of at a real Sentry or
   * Ranger service; with both flags false no dependency config is made. The two flags may not both
   * be true, and Sentry must not already be present.
   */
  private void addDccs(boolean withSentry, boolean withRanger) {
    Assert.assertFalse(withSentry && withRanger);
    Assert.assertNotNull(hive);
    Assert.assertNull(sentry);
    dccs = mockService(cluster, "DATA_CONTEXT_CONNECTOR", "DCCS-1", RELEASE);
    if (withSentry) {
      hiveDependencyConfig = new DbConfig(hive, HiveParams.SENTRY.getTemplateName(),
          dccs.getName());
      hiveDependencyConfig.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
      facts.add(hiveDependencyConfig);
    } else if (withRanger) {
      hiveDependencyConfig = new DbConfig(hive, HiveParams.RANGER.getTemplateName(),
          dccs.getName());
      hiveDependencyConfig.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
      facts.add(hiveDependencyConfig);
    }
    facts.add(dccs);
  }
  
  /**
   * Builds the expected set for a secured Hive: the HS2 impersonation config on hs2Group, valued
   * with the parameter's config-file string for false, plus any extra configs such as the
   * dependency config. A Hive helper must have run first so that hive and hs2Group are set.
   */
  private Set<DbConfig> expectedConfigsWithImpersonation(
      DbConfig... extraConfigs) {
    Assert.assertNotNull(hive);
    DbConfig impersonateConfig = new DbConfig(hive, hs2Group,
        HiveParams.HS2_IMPERSONATE_USER.getTemplateName(),
        HiveParams.HS2_IMPERSONATE_USER.toConfigFileString(false));
    Set<DbConfig> expectedConfigs = ImmutableSet.<DbConfig>builder()
        .add(impersonateConfig)
        .add(extraConfigs)
        .build();
    return expectedConfigs;
  }

  @After
  public void cleanupMocks() {
    // Clears the current entity manager so this test's mock does not carry over into later tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Returns the shared facts followed by the extra facts as one array; a Hive service must have
   * been added first.
   */
  private Object[] getFacts(Object... extraFacts) {
    Assert.assertNotNull(hive);
    return ImmutableList.builder()
        .addAll(facts)
        .add(extraFacts)
        .build()
        .toArray();
  }

  @Test
  public void testHiveWithoutSentryOrRanger() {
    addRegularHive();
    // With neither Sentry nor Ranger present, the expected set is empty, so no impersonation
    // config may appear.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(),
        getFacts(new ServiceConfiguration(hive)));
  }

  @Test
  public void testHiveWithSentry() {
    addRegularHive();
    addSentry(true);
    // The expected set is the impersonation config together with the Sentry dependency config
    // itself.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        expectedConfigsWithImpersonation(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }

  @Test
  public void testHiveWithRanger() {
    addRegularHive();
    addRanger(true);
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        expectedConfigsWithImpersonation(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }

  @Test
  public void testHiveWithSentryNoDependency() {
    addRegularHive();
    addSentry(false);
    // Sentry exists but Hive has no dependency config on it, so nothing is expected; the service's
    // presence alone does not count.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(),
        getFacts(new ServiceConfiguration(hive)));
  }

  @Test
  public void testHiveWithRangerNoDependency() {
    addRegularHive();
    addRanger(false);
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(),
        getFacts(new ServiceConfiguration(hive)));
  }

  @Test
  public void testHiveWithSentryAddingOtherService() {
    addRegularHive();
    addSentry(true);
    DbService fooSvc = mockService(cluster, "FOO", RELEASE);
    // The ServiceConfiguration names FOO rather than Hive, so only the existing dependency config
    // is expected and no impersonation config. fooSvc goes in as an extra fact, not through the
    // shared list.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(hiveDependencyConfig),
        getFacts(fooSvc, new ServiceConfiguration(fooSvc)));
  }

  @Test
  public void testHiveWithRangerAddingOtherService() {
    addRegularHive();
    addRanger(true);
    DbService fooSvc = mockService(cluster, "FOO", RELEASE);
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(hiveDependencyConfig),
        getFacts(fooSvc, new ServiceConfiguration(fooSvc)));
  }

  /**
   * Verify that HIVE_EXEC doesnt add impersonate hs2 property when no sentry.
   */
  @Test
  public void testHiveWithDccsNoSecurity() {
    addHiveExecutorService();
    addDccs(false, false);
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(),
        getFacts(new ServiceConfiguration(hive)));
  }

  /**
   * Verify HIVE_EXEC adds impersonation hs2 config when sentry present.
   */
  @Test
  public void testHiveWithDccsIncludingSentry() {
    addHiveExecutorService();
    addDccs(true, false);
    // Here the Sentry dependency names the DCCS service rather than a Sentry service, yet the
    // impersonation config is still expected.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        expectedConfigsWithImpersonation(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }

  /**
   * Verify HIVE_EXEC adds impersonation hs2 config when ranger present.
   */
  @Test
  public void testHiveWithDccsIncludingRanger() {
    addHiveExecutorService();
    addDccs(false, true);
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        expectedConfigsWithImpersonation(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }

  /**
   * Verify that sentry dependency with none set never adds the impersonation
   *  HS2 property.
   */
  @Test
  public void testHiveWithNoneDependencySentry() {
    addRegularHive();
    addSentry(true);
    // Replaces the dependency value, which addSentry set to the Sentry service name, with none;
    // the expected set then holds only this changed config.
    hiveDependencyConfig.setValue("none");
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }

  /**
   * Verify that ranger dependency with none set never adds the impersonation
   *  HS2 property.
   */
  @Test
  public void testHiveWithNoneDependencyRanger() {
    addRegularHive();
    addRanger(true);
    hiveDependencyConfig.setValue("none");
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }

  /**
   * Verify that impersonation hs2 property is not added to HIVE_LLAP when unsecure.
   */
  @Test
  public void testHiveLlapUnsecure() {
    addHiveLlapService();
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        ImmutableSet.<DbConfig> of(),
        getFacts(new ServiceConfiguration(hive)));
  }

  /**
   * Verify that impersonation hs2 property is added to HIVE_LLAP when secure.
   */
  @Test
  public void testHiveLlapWithRanger() {
    addHiveLlapService();
    addRanger(true);
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, 
        expectedConfigsWithImpersonation(hiveDependencyConfig),
        getFacts(new ServiceConfiguration(hive)));
  }
}
