/*
 * Builds a mock cluster on one fixed release, adds Hive (with HDFS and YARN) and Kudu in different
 * orders, and runs the POST_CONFIGURATION rules over the collected facts. Each helper appends its
 * services, roles and configs to a shared fact list, so the order of helper calls sets the fact
 * order. Runs that include the Hive-to-Kudu config expect that config plus a metastore group
 * setting that enables DB notifications. A run without that config expects no results, even once
 * Kudu exists.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class HiveKuduTest extends RulesBaseTest {
  /**
   * Every test builds its cluster on this single release, which is also used to build the Kudu
   * handler.
   */
  private static final Release RELEASE = CdhReleases.CDH6_3_0;

  private MockTestCluster cluster;

  // Hive
  private DbService hive;
  private DbRole hmsRole;
  private DbRoleConfigGroup hmsGroup;

  // Kudu
  private DbService kudu;

  // Generated configs
  private DbConfig hiveKuduConfig;

  /**
   * Refilled for each test in setupCluster with the cluster as its first fact, then grown by the
   * helpers.
   */
  private List<Object> facts = null;
  
  @Before
  public void setupCluster() {
    cluster = MockTestCluster.builder(this).cdhVersion(RELEASE).build();
    facts = Lists.newArrayList(cluster);
  }

  private void addHiveHelper() {
    // HDFS and YARN are added before HIVE; the Hive service and role are then looked up by the
    // names "hive1" and "hive1-host1-HIVEMETASTORE".
    cluster.addService("HDFS");
    cluster.addService("YARN");
    cluster.addService("HIVE");
    cluster.addRole("hive1", "host1", MockTestCluster.HMS_RT);
    hive = cluster.getService("hive1");
    hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");
    hmsGroup = cluster.getRole("hive1-host1-HIVEMETASTORE").getRoleConfigGroup();
    facts.add(hive);
    facts.add(hmsRole);
    facts.add(hmsGroup);
  }

  private void addKuduHelper() {
    // Builds Kudu's service handler from its test bundle through sdp before the KUDU service is
    // added.
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getKuduBundle(), sdp, RELEASE);
    cluster.addService("KUDU");
    cluster.addRole("kudu1", "host1", "KUDU_MASTER");
    kudu = cluster.getService("kudu1");
    facts.add(kudu);
  }

  /**
   * Needs hive and kudu already set, so both helpers must run first; the config value is the Kudu
   * service's name.
   */
  private void setHiveKuduConfig() {
    // Hive - Kudu.
    hiveKuduConfig = new DbConfig(hive,
            HiveParams.KUDU.getTemplateName(),
            kudu.getName()
    );
    hiveKuduConfig.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
    facts.add(hiveKuduConfig);
  }

  /**
   * Joins the shared facts with per-call extras into one array, so a test can add
   * ServiceConfiguration facts without changing the shared list.
   */
  private Object[] getFacts(Object ... extraFacts) {
    return ImmutableList.<Object>builder()
        .addAll(facts).add(extraFacts).build()
        .toArray();
  }

  @Test
  public void testHiveAndKudu() {
    addHiveHelper();
    addKuduHelper();
    setHiveKuduConfig();

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        hiveKuduConfig,
        new DbConfig(hive, hmsGroup,
                HiveParams.HIVE_ENABLE_DB_NOTIFICATION.getTemplateName(),
                "true")
    );

    assertResultsStrict(
            ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
            shr,
            expectedConfigs,
            getFacts(
              new ServiceConfiguration(hive),
              new ServiceConfiguration(kudu)
            )
    );
  }

  @Test
  public void testKuduThenHive() {
    addKuduHelper();
    addHiveHelper();
    setHiveKuduConfig();

    // Adding Kudu before Hive gives the same expected set as the reverse order, even though only
    // Hive's ServiceConfiguration is passed.
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        hiveKuduConfig,
        new DbConfig(hive, hmsGroup,
                HiveParams.HIVE_ENABLE_DB_NOTIFICATION.getTemplateName(),
                "true")
    );

    assertResultsStrict(
            ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
            shr,
            expectedConfigs,
            getFacts(new ServiceConfiguration(hive))
    );
  }

  @Test
  public void testHiveThenKudu() {
    addHiveHelper();

    // With only Hive present and no Kudu config, nothing is produced.
    assertNoResults(
      ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
      shr,
      getFacts(new ServiceConfiguration(hive))
    );

    addKuduHelper();
    // Kudu is now among the facts, but no Hive Kudu config was added, so still nothing is
    // expected.
    assertNoResults(
            ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
            shr,
            getFacts(new ServiceConfiguration(hive))
    );
  }
}
