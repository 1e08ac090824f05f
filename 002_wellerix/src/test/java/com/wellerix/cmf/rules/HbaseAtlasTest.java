/*
 * Checks the SERVICE_DEPENDENCY rules that link an HBase service and an Atlas service in one
 * cluster. Each test starts from a mocked cluster that reports the latest CDH 7 release, plus the
 * shared registry. It adds both services and a ServiceConfiguration for neither, one or both of
 * them, then compares the emitted configs with an expected set. Configuring both services sets
 * Atlas's hbase_service, enables the HBase Atlas hook and sets HBase's ATLAS to "none".
 * Configuring only one service points it at the other, and configuring none expects no configs.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class HbaseAtlasTest extends RulesBaseTest {

  private DbCluster cluster;
  private List<Object> facts = null;

  /**
   * Parcel caching is switched off and the base setup is loaded with the Atlas bundle before any
   * test in the class runs.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils
        .getAtlasBundle()));
  }

  @Before
  public void setupMocks() {
    // Only getCdhVersion is stubbed, so the rules see the latest CDH 7 release for every service
    // built on this cluster.
    cluster = Mockito.mock(DbCluster.class);
    Mockito.when(cluster.getCdhVersion()).thenReturn(CdhReleases.LATEST_CDH7_RELEASE);
    // Rebuilt before each test, so services added by one test do not leak into the next.
    this.facts = Lists.newArrayList(cluster, shr);
  }

  /**
   * Copies the shared facts into a new Object array, with extraFacts passed to the builder's add
   * after them.
   */
  private Object[] getFacts(Object... extraFacts) {
    return ImmutableList.builder().addAll(this.facts).add(extraFacts)
        .build().toArray();
  }

  @Test
  public void testNormal() {
    DbService hbase = new DbService(cluster, "hbase1", "HBASE");
    DbService atlas = new DbService(cluster, "atlas1", "ATLAS");

    // With both services configured, Atlas names its HBase service and HBase gets the hook flag,
    // but its ATLAS value is "none".
    Set<DbConfig> expectedConfigs = ImmutableSet.<DbConfig>builder()
        .add(new DbConfig(atlas, "hbase_service", hbase.getName()))
        .add(new DbConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE
            .getTemplateName(), "true"))
        .add(new DbConfig(hbase, HbaseParams.ATLAS.getTemplateName(),
            "none"))
        .build();

    this.facts.add(hbase);
    this.facts.add(atlas);
    this.facts.add(new ServiceConfiguration(hbase));
    this.facts.add(new ServiceConfiguration(atlas));

    assertResultsStrict(ImmutableList.of(
        RulesEngine.AgendaGroup.SERVICE_DEPENDENCY), shr, expectedConfigs,
        getFacts(this.facts));
  }

  @Test
  public void testHBaseAdd() {
    DbService hbase = new DbService(cluster, "hbase1", "HBASE");
    DbService atlas = new DbService(cluster, "atlas1", "ATLAS");

    // Configuring only HBase makes it reference the Atlas service by name and sets nothing on
    // Atlas.
    Set<DbConfig> expectedConfigs = ImmutableSet.<DbConfig>builder()
        .add(new DbConfig(hbase, HbaseParams.ATLAS.getTemplateName(),
            atlas.getName()))
        .build();

    this.facts.add(hbase);
    this.facts.add(atlas);

    this.facts.add(new ServiceConfiguration(hbase));

    assertResultsStrict(ImmutableList.of(
        RulesEngine.AgendaGroup.SERVICE_DEPENDENCY), shr, expectedConfigs,
        getFacts(this.facts));
  }

  @Test
  public void testAtlasAdd() {
    DbService hbase = new DbService(cluster, "hbase1", "HBASE");
    DbService atlas = new DbService(cluster, "atlas1", "ATLAS");

    // Configuring only Atlas sets just its hbase_service link.
    Set<DbConfig> expectedConfigs = ImmutableSet.<DbConfig>builder()
        .add(new DbConfig(atlas, "hbase_service", hbase.getName()))
        .build();

    this.facts.add(hbase);
    this.facts.add(atlas);

    this.facts.add(new ServiceConfiguration(atlas));

    assertResultsStrict(ImmutableList.of(
        RulesEngine.AgendaGroup.SERVICE_DEPENDENCY), shr, expectedConfigs,
        getFacts(this.facts));
  }

  @Test
  public void testNoop() {
    DbService hbase = new DbService(cluster, "hbase1", "HBASE");
    DbService atlas = new DbService(cluster, "atlas1", "ATLAS");

    // No ServiceConfiguration facts are inserted, so an empty expected set is passed.
    Set<DbConfig> expectedConfigs = ImmutableSet.<DbConfig>builder()
        .build();

    this.facts.add(hbase);
    this.facts.add(atlas);

    assertResultsStrict(ImmutableList.of(
        RulesEngine.AgendaGroup.SERVICE_DEPENDENCY), shr, expectedConfigs,
        getFacts(this.facts));
  }
}
