/*
 * Verifies that creating a telemetry publisher role through its handler sets two SCM-level
 * telemetry flags to true, but only when no config exists for that flag yet. setup wires the mocks
 * so the handler reaches the operations manager through the data provider and reaches the SCM
 * config container through the entity manager. The tests can then match every getConfig and
 * setConfig call exactly, with that container and null for the other scope arguments. Each test
 * ends with verifyNoMoreInteractions, so any extra call on the operations manager fails it.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.OperationsManager;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TelemetryPublisherRoleHandlerTest {

  private TelemetryPublisherRoleHandler rh;
  private CmfEntityManager cmfEM;
  private DbConfigContainer cc;
  private OperationsManager om;
  private DbRole r;

  @Before
  public void setup() {

    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    om = Mockito.mock(OperationsManager.class);
    Mockito.when(sdp.getOperationsManager()).thenReturn(om);

    MgmtServiceHandler mgmt = Mockito.mock(MgmtServiceHandler.class);
    r = Mockito.mock(DbRole.class);
    // Only the role type is stubbed. Other calls on this mock return Mockito defaults.
    Mockito.when(r.getRoleType()).thenReturn(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());

    cmfEM = Mockito.mock(CmfEntityManager.class);
    DbConfigContainerConfigProvider provider = Mockito.mock(DbConfigContainerConfigProvider.class);
    cc = Mockito.mock(DbConfigContainer.class);
    Mockito.when(cmfEM.getScmConfigProvider()).thenReturn(provider);
    // This chain gives the handler the same container instance that the verifications below
    // expect.
    Mockito.when(provider.getConfigContainer()).thenReturn(cc);

    rh = new TelemetryPublisherRoleHandler(mgmt, sdp);
    // reset drops the interactions recorded while the handler was built, so only onCreateForRole
    // calls are counted. It also clears stubs, so om has to be stubbed after this line, as the
    // second test does.
    Mockito.reset(om);
  }

  @Test
  public void testOnCreateForRole() {
    rh.onCreateForRole(cmfEM, r);

    // getConfig is unstubbed and returns null, so both flags count as unset and each is written as
    // true with AUTO_CONFIG.
    Mockito.verify(om).getConfig(cmfEM, ScmParams.ENABLE_MASTER_TELEMETRY, null, null, null, cc, null);
    Mockito.verify(om).setConfig(cmfEM, ScmParams.ENABLE_MASTER_TELEMETRY, true, null, null, null, cc, null,
        Enums.ConfigUpdateContext.AUTO_CONFIG);

    Mockito.verify(om).getConfig(cmfEM, ScmParams.ENABLE_SIGMA_TELEMETRY, null, null, null, cc, null);
    Mockito.verify(om).setConfig(cmfEM, ScmParams.ENABLE_SIGMA_TELEMETRY, true, null, null,
        null, cc, null, Enums.ConfigUpdateContext.AUTO_CONFIG);

    Mockito.verifyNoMoreInteractions(om);
  }

  @Test
  public void testOnCreateForRoleWithExistingCfg() {
    DbConfig existing = Mockito.mock(DbConfig.class);
    // Only the sigma flag gets an existing config. The master flag still reads as null.
    Mockito.when(om.getConfig(cmfEM, ScmParams.ENABLE_SIGMA_TELEMETRY, null, null, null, cc, null))
        .thenReturn(existing);
    rh.onCreateForRole(cmfEM, r);

    Mockito.verify(om).getConfig(cmfEM, ScmParams.ENABLE_MASTER_TELEMETRY, null, null, null, cc, null);
    Mockito.verify(om).setConfig(cmfEM, ScmParams.ENABLE_MASTER_TELEMETRY, true, null, null, null, cc, null,
        Enums.ConfigUpdateContext.AUTO_CONFIG);

    // No setConfig is verified for sigma. verifyNoMoreInteractions therefore fails if the existing
    // sigma config were overwritten.
    Mockito.verify(om).getConfig(cmfEM, ScmParams.ENABLE_SIGMA_TELEMETRY, null, null, null, cc, null);

    Mockito.verifyNoMoreInteractions(om);
  }
}
