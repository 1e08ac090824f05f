/*
 * Checks the automatic upgrade of Impala admission control settings against a mocked API: with no
 * explicit setting, both admission control flags are written as true; with
 * admission_control_enabled set to false, all_admission_control_enabled is still set to true while
 * admission_control_enabled is sent with a null value. Each test also pins the exact set of
 * service resource calls.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import org.junit.Before;
import org.junit.Test;

public class ImpalaAcCm53AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  private ImpalaAcCm53AutoUpgradeHandler upgrader = new ImpalaAcCm53AutoUpgradeHandler();
  private ApiService impala;

  @Before
  public void setupImpala() {
    impala = mockService("IMPALA", "impala1");
  }

  @Test
  public void testUpgradeWithDefaults() {
    upgrader.upgrade(api);
    ApiServiceConfig expectedConfig = new ApiServiceConfig();
    expectedConfig.add(new ApiConfig("all_admission_control_enabled", "true"));
    expectedConfig.add(new ApiConfig("admission_control_enabled", "true"));

    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(impala.getName());
    verify(servicesResource).updateServiceConfigRaw(impala.getName(),
        "Update Impala admission control configurations.", expectedConfig);
    // Fails if the upgrader makes any servicesResource call beyond the summary read, the one raw
    // config read and the one update.
    verifyNoMoreInteractions(servicesResource);
  }

  @Test
  public void testUpgradeKeepsResourcePoolsDisabled() {
    mockConfig(impala, "admission_control_enabled", "false");
    upgrader.upgrade(api);
    ApiServiceConfig expectedConfig = new ApiServiceConfig();
    expectedConfig.add(new ApiConfig("all_admission_control_enabled", "true"));
    // Unlike the default case, the expected value here is null rather than true.
    expectedConfig.add(new ApiConfig("admission_control_enabled", null));

    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(impala.getName());
    verify(servicesResource).updateServiceConfigRaw(impala.getName(),
        "Update Impala admission control configurations.", expectedConfig);
    verifyNoMoreInteractions(servicesResource);
  }
}
