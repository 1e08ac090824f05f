/*
 * Checks that the HBase Thrift role parameter of Hue offers, as valid choices, the Thrift server
 * roles of every HBase service the entity manager returns. The test installs a mocked entity
 * manager as the current one and stubs a Hue service at the lowest supported release with an empty
 * config map. It then checks the result first with no HBase services, then with two services of
 * two Thrift roles each. A finally block clears the current manager so the mock cannot leak into
 * later tests.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;

import org.junit.Test;

/**
 * Tests for the Hue's HBase Thrift Server Role ParamSpec.
 */
public class HbaseThriftServerRoleParamSpecTest {
  private static final HbaseThriftServerRoleParamSpec PS = HueParams.HBASE_THRIFT;

  @Test
  public void testGetValidRoles() {
    DbService hue = mock(DbService.class);
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    // The mock is installed as the current entity manager as well as passed in, so code reading
    // the current manager sees the same stubs.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
    when(hue.getServiceType()).thenReturn("HUE");
    when(hue.getServiceVersion()).thenReturn(
      CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    Map<String, String> configs = Maps.newHashMap();
    when(hue.getServiceConfigsMap()).thenReturn(configs);
    
    // An unstubbed mock entity manager returns no HBase services, so the first query must give an
    // empty list.
    try {
      
      // No HBase services deployed - empty list
      assertTrue(PS.getValidRoles(cmfEM, hue).isEmpty());
      
      DbService hbase1 = mock(DbService.class);
      DbRole ts11 = mock(DbRole.class);
      DbRole ts12 = mock(DbRole.class);
      when(hbase1.getRolesWithType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()))
        .thenReturn(ImmutableSet.of(ts11, ts12));
      
      DbService hbase2 = mock(DbService.class);
      DbRole ts21 = mock(DbRole.class);
      DbRole ts22 = mock(DbRole.class);
      when(hbase2.getRolesWithType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()))
        .thenReturn(ImmutableSet.of(ts21, ts22));
      
      // This stub only matches a null cluster argument and the exact type string HBASE. The Thrift
      // roles of both services must be merged into one result.
      when(cmfEM.findServicesInClusterByType(null, "HBASE")).thenReturn(
        ImmutableList.of(hbase1, hbase2));
      // The result is wrapped in a set so the check ignores order: four distinct roles, two from
      // each service.
      assertEquals(ImmutableSet.of(ts11, ts12, ts21, ts22),
        Sets.newHashSet(PS.getValidRoles(cmfEM, hue)));
    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }
}
