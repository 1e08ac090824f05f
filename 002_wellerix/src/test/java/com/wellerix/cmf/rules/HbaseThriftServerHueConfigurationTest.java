package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.mockito.Mockito;

public class HbaseThriftServerHueConfigurationTest extends RulesBaseTest {

  @Test
  public void testThriftSettingsWithHue() {

    // Hue must return a cluster, so getCluster is stubbed with a mock cluster; the HBase mock does
    // not stub it.
    DbService hue = Mockito.mock(DbService.class);
    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Mockito.when(hue.getServiceType()).thenReturn("HUE");
    Mockito.when(hue.getCluster()).thenReturn(Mockito.mock(DbCluster.class));

    DbService hbase = Mockito.mock(DbService.class);
    Mockito.when(hbase.getServiceVersion()).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Mockito.when(hbase.getServiceType()).thenReturn("HBASE");

    // The ServiceConfiguration is for Hue, yet both expected configs land on the HBase service.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        Mockito.mock(ServiceHandlerRegistry.class),
        ImmutableSet.of(
            new DbConfig(hbase, HbaseParams.HBASE_THRIFTSERVER_HTTP.getTemplateName(), "true"),
            new DbConfig(hbase, HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.getTemplateName(), "true")),
        hue, hbase, new ServiceConfiguration(hue));

  }

  @Test
  public void testThriftSettingsWithoutHue() {

    DbService hbase = Mockito.mock(DbService.class);
    Mockito.when(hbase.getServiceVersion()).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Mockito.when(hbase.getServiceType()).thenReturn("HBASE");

    // Here the ServiceConfiguration targets HBase and no Hue service exists, so the expected set
    // is empty.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        Mockito.mock(ServiceHandlerRegistry.class),
        ImmutableSet.of(),
        hbase, new ServiceConfiguration(hbase));

  }

  @Test
  public void testHueThriftAssignment() {
    DbService hue = Mockito.mock(DbService.class);
    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Mockito.when(hue.getServiceType()).thenReturn("HUE");
    Mockito.when(hue.getCluster()).thenReturn(Mockito.mock(DbCluster.class));

    DbService hbase = Mockito.mock(DbService.class);
    Mockito.when(hbase.getServiceVersion()).thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Mockito.when(hbase.getServiceType()).thenReturn("HBASE");

    // The role mock answers getService, getName and getRoleType, so the rules can link it to the
    // HBase service and read its name.
    DbRole hbaseThriftServer = Mockito.mock(DbRole.class);
    Mockito.when(hbaseThriftServer.getService()).thenReturn(hbase);
    Mockito.when(hbaseThriftServer.getName()).thenReturn("hbasethrift1");
    Mockito.when(hbaseThriftServer.getRoleType()).thenReturn(
        HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name());

    // Hue's HBase Thrift parameter is expected to hold the role name "hbasethrift1".
    DbConfig hueHbaseThriftConfig = new DbConfig(hue,
        HueParams.HBASE_THRIFT.getTemplateName(), hbaseThriftServer.getName());

    // Uses assertResults, which takes no registry argument, with the same Hue-configured fact set
    // plus the Thrift role.
    assertResults(RulesEngine.AgendaGroup.CONFIGURATION,
        ImmutableSet.of(hueHbaseThriftConfig),
        hue, hbase, hbaseThriftServer, new ServiceConfiguration(hue));
  }
}
