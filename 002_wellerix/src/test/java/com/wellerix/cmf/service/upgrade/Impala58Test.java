/*
 * Exercises convertConfigs of the Impala 5.8 handler through a mocked operations manager taken
 * from a mocked service data provider. When neither admission control nor dynamic resource pools
 * has a stored value, both are expected to be set to false. When both have stored values, the
 * handler is expected to read them and write nothing. Each test verifies the two reads and then
 * that nothing else touched the operations manager.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.OperationsManager;

import org.junit.Before;
import org.junit.Test;

public class Impala58Test {
  private CmfEntityManager em;
  private DbService impala;
  private Impala58 upgrader;
  private ServiceDataProvider sdp;

  @Before
  public void setup() {
    // The entity manager is a bare mock that only has to be the same instance in the stubs and the
    // verifications, since they match it by equality.
    em = mock(CmfEntityManager.class);
    sdp = MockUtil.mockSdp();

    upgrader = new Impala58(sdp);
    impala = mock(DbService.class);
    // Every test sees the service at CDH 5.8.0.
    when(impala.getServiceVersion()).thenReturn(CdhReleases.CDH5_8_0);
  }

  @Test
  public void testConvertUpgradeWithDefaults() {
    OperationsManager om = sdp.getOperationsManager();
    // A null return stands for a parameter with no stored value. The unstubbed mock would also
    // give null, but the stub makes the case explicit.
    when(om.getConfig(em, ImpalaParams.ADMISSION_CONTROL_ENABLED,
        impala, null, null, null, null))
      .thenReturn(null);

    when(om.getConfig(em, ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED,
        impala, null, null, null, null))
      .thenReturn(null);

    upgrader.convertConfigs(em, impala);

    // Verify the lookups are made
    verify(om).getConfig(em, ImpalaParams.ADMISSION_CONTROL_ENABLED, impala,
        null, null, null, null);
    verify(om).getConfig(em, ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, impala,
        null, null, null, null);

    // Verify both config values were updated.
    verify(om).setConfig(em, ImpalaParams.ADMISSION_CONTROL_ENABLED,
        false, impala,
        null, null, null, null);
    verify(om).setConfig(em, ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED,
        false, impala,
        null, null, null, null);

    // Verify there are no more interactions.
    verifyNoMoreInteractions(om);
  }

  @Test
  public void testConvertUpgradeWithCustomValues() {
    OperationsManager om = sdp.getOperationsManager();
    DbConfig acConfig = mock(DbConfig.class);
    DbConfig poolsConfig = mock(DbConfig.class);

    // One value is "true" and one is "false", so a stored value of either kind is expected to stay
    // in place.
    when(acConfig.getValue()).thenReturn("true");
    when(poolsConfig.getValue()).thenReturn("false");

    when(om.getConfig(em, ImpalaParams.ADMISSION_CONTROL_ENABLED,
        impala, null, null, null, null))
      .thenReturn(acConfig);
    when(om.getConfig(em, ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED,
        impala, null, null, null, null))
      .thenReturn(poolsConfig);

    upgrader.convertConfigs(em, impala);

    // Verify the lookups are made
    verify(om).getConfig(em, ImpalaParams.ADMISSION_CONTROL_ENABLED, impala,
        null, null, null, null);
    verify(om).getConfig(em, ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, impala,
        null, null, null, null);

    // Verify the config values were unchanged.
    verifyNoMoreInteractions(om);
  }
}
