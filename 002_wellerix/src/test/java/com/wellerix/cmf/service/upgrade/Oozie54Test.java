/*
 * Tests Oozie54.convertConfigs, which swaps the Oozie plugins setting to
 * OozieParams.OOZIE_HA_PLUGINS on the Oozie server's role config group and roles. Setup builds a
 * mock CDH 5.4.0 Oozie service with one server role config group and one OOZIE_SERVER role.
 * enableHA adds a second role to represent a high-availability layout. The tests stub
 * OperationsManager.getConfig results and verify which getConfig and setConfig calls reach the
 * operations manager mock from MockUtil.mockSdp. They expect nothing to be read or written without
 * HA. With HA, only the group or the roles whose stored value equals the old plugin list should be
 * rewritten.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableSet;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class Oozie54Test {

  private CmfEntityManager em;
  private DbService oozie;
  private DbRoleConfigGroup rcg;
  private DbRole role1, role2;
  private ServiceDataProvider sdp;
  private Oozie54 upgrader;
  /**
   * Role type name used for both the role config group lookup and the role lookup on the mocked
   * service.
   */
  private static final String OS =
      OozieServiceHandler.RoleNames.OOZIE_SERVER.name();
  /**
   * Joined with commas to form the stored config value that counts as the old plugin list; a
   * getConfig stub returning this string marks that level as needing conversion.
   */
  private String OOZIE5_TO_5_3_HA_PLUGINS =
      StringUtils.join(OozieParams.OOZIE5_TO_5_3_HA_PLUGINS, ",");

  @Before
  public void setup() {
    em = mock(CmfEntityManager.class);
    sdp = MockUtil.mockSdp();
    upgrader = new Oozie54(sdp);
    oozie = mock(DbService.class);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_4_0);
    rcg = mock(DbRoleConfigGroup.class);
    Mockito.when(oozie.getRoleConfigGroups(OS)).thenReturn(ImmutableSet.of(rcg));
    Mockito.when(rcg.getService()).thenReturn(oozie);
    role1 = mock(DbRole.class);
    when(oozie.getRolesWithType(OS)).thenReturn(ImmutableSet.of(role1));
    Mockito.when(role1.getService()).thenReturn(oozie);
  }

  /**
   * Re-stubs getRolesWithType to return two server roles. It must run before convertConfigs so the
   * upgrader sees the HA layout.
   */
  private void enableHA() {
    role2 = mock(DbRole.class);
    Mockito.when(oozie.getRolesWithType(OS)).thenReturn(
        ImmutableSet.of(role1, role2));
    Mockito.when(role2.getService()).thenReturn(oozie);

  }

  /**
   * With a single server role, the upgrader must not touch OOZIE_PLUGINS at either the group or
   * the role level.
   */
  @Test
  public void testUpgradeWithCDHNoHA() {
    OperationsManager om = sdp.getOperationsManager();
    upgrader.convertConfigs(em, oozie);
    verify(om, never()).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, null, rcg, null, null);
    verify(om, never()).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role1, null, null, null);
    verify(om, never()).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, null, rcg, null, null);
    verify(om, never()).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, role1, null, null, null);
  }

  @Test
  public void testUpgradeWithCDHHARcg() {
    enableHA();
    OperationsManager om = sdp.getOperationsManager();
    DbConfig cfg = mock(DbConfig.class);
    Mockito.when(cfg.getValue()).thenReturn(OOZIE5_TO_5_3_HA_PLUGINS);
    Mockito.when(om.getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, null, rcg, null, null)).thenReturn(cfg);

    upgrader.convertConfigs(em, oozie);
    verify(om).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, null, rcg, null, null);
    verify(om).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role1, null, null, null);
    verify(om).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role2, null, null, null);
    verify(om).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, null, rcg, null, null);
    verify(om, never()).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, role1, null, null, null);
    verify(om, never()).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, role2, null, null, null);
  }

  @Test
  public void testUpgradeWithCDHHARole() {
    enableHA();
    OperationsManager om = sdp.getOperationsManager();
    DbConfig cfg = mock(DbConfig.class);
    Mockito.when(cfg.getValue()).thenReturn(OOZIE5_TO_5_3_HA_PLUGINS);
    Mockito.when(om.getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role1, null, null, null)).thenReturn(cfg);
    Mockito.when(om.getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role2, null, null, null)).thenReturn(cfg);

    upgrader.convertConfigs(em, oozie);
    verify(om).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, null, rcg, null, null);
    verify(om).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role1, null, null, null);
    verify(om).getConfig(em, Oozie54.OOZIE_PLUGINS, oozie, role2, null, null, null);
    verify(om, never()).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, null, rcg, null, null);
    verify(om).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, role1, null, null, null);
    verify(om).setConfig(em, Oozie54.OOZIE_PLUGINS,
        OozieParams.OOZIE_HA_PLUGINS, oozie, role2, null, null, null);
  }
}
