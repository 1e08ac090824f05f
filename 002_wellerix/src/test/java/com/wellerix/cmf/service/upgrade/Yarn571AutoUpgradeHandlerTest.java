package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import org.junit.Before;
import org.junit.Test;

/**
 * Test class for {@link Yarn571AutoUpgradeHandler}.
 */
public class Yarn571AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  /**
   * One handler instance is shared by every test, so it must hold no state between upgrades.
   */
  private Yarn571AutoUpgradeHandler upgrader = new Yarn571AutoUpgradeHandler();
  private ApiService yarn;

  @Before
  public void setupYarn() {
    yarn = mockService("YARN", "yarn1");
  }

  @Test
  public void testUpgradeWithCDH5NoConfig() {
    // Mock a CDH5 cluster without config
    when(cluster.getVersion()).thenReturn(ApiClusterVersion.CDH5);

    // Upgrade
    upgrader.upgrade(api);

    // Verify that the config was read and nothing else was done
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(yarn.getName());
    // Without the config present, no update call may be made.
    verifyNoMoreInteractions(servicesResource);
  }

  @Test
  public void testUpgradeWithCDH5WithConfig() {

    // Mock cluster with config
    when(cluster.getVersion()).thenReturn(ApiClusterVersion.CDH5);
    mockConfig(yarn, "yarn_container_seconds_per_sample", "5");

    // Upgrade
    upgrader.upgrade(api);

    // Verify that the config was read and the upgraded config was written
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(yarn.getName());
    ApiServiceConfig expectedConfig = new ApiServiceConfig();
    // The seconds value is scaled by 1000, so "5" is written back as "5000" milliseconds.
    expectedConfig.add(new ApiConfig("yarn_container_seconds_per_sample", "5000"));
    verify(servicesResource).updateServiceConfigRaw(
        yarn.getName(), "Change container metrics sampling frequency to msecs.",
        expectedConfig);
    verifyNoMoreInteractions(servicesResource);
  }
}
