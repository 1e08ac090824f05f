/*
 * Runs the Hue navigator-integration handler for 5.12.1 on a mocked cluster whose full version
 * each test sets, and checks whether it writes enable_navmetadataserver. A 5.11.3 cluster with the
 * value unset is expected to get it written as "false". A 5.11.3 cluster where it is already
 * "true", or a 5.9 cluster, is expected to get no write.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import org.junit.Test;

public class HueNavIntegAutoUpgradeHandler5121Test extends BaseAutoUpgradeHandlerTest {

  private ApiService srv;

  /**
   * Must run before the handler, since it creates the Hue service named hue1 and fixes the version
   * string the cluster reports.
   */
  public void setupAutoUpgradeHandlerTest(String cdhVersion) {
    this.srv = mockService("HUE", "hue1");

    when(cluster.getFullVersion()).thenReturn(cdhVersion);
  }

  @Test
  public void testUpgradeServiceConfig1() {
    // Test that config is not affected if already set to true.
    setupAutoUpgradeHandlerTest("5.11.3");
    HueNavIntegAutoUpgradeHandler5121 hueSvcPsHandler =
        new HueNavIntegAutoUpgradeHandler5121();

    // String.valueOf on a Boolean true gives "true", the value that should block any write.
    mockConfig(srv, "enable_navmetadataserver",
        String.valueOf(new Boolean(true)));
    hueSvcPsHandler.upgrade(api);

    verify(servicesResource, never()).updateServiceConfigRaw(any(),
        any(), any());
  }

  @Test
  public void testUpgradeServiceConfig2() {
    // Test that config value upgrades appropriately with older cluster.
    setupAutoUpgradeHandlerTest("5.11.3");
    HueNavIntegAutoUpgradeHandler5121 hueSvcPsHandler =
        new HueNavIntegAutoUpgradeHandler5121();

    hueSvcPsHandler.upgrade(api);

    ApiServiceConfig goodConfigs = new ApiServiceConfig();
    goodConfigs.add(new ApiConfig("enable_navmetadataserver",
        String.valueOf(new Boolean(false))));

    // times(1) demands exactly one write, with hue1, the fixed message and a config holding only
    // the "false" entry.
    verify(servicesResource, times(1)).updateServiceConfigRaw("hue1",
        "Keep parameters at pre-5.12.1 upgrade values.",
        goodConfigs);
  }

  @Test
  public void testUpgradeServiceConfig3() {
    // Test that config is not updated for a cluster older than 5.11.
    setupAutoUpgradeHandlerTest("5.9");
    HueNavIntegAutoUpgradeHandler5121 hueSvcPsHandler =
        new HueNavIntegAutoUpgradeHandler5121();

    hueSvcPsHandler.upgrade(api);

    verify(servicesResource, never()).updateServiceConfigRaw(any(),
        any(), any());
  }
}
