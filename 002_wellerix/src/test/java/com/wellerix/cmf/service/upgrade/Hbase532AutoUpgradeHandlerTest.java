/*
 * Runs the Hbase532 handler against one mocked HBase service, hbase1, on a cluster that reports
 * CDH5. It checks that the handler reads services at the SUMMARY view and then sets
 * hbase_regionserver_enable_canary to "true" on that service with a fixed message. Any further
 * services-resource call fails the test.
 */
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

public class Hbase532AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  private Hbase532AutoUpgradeHandler upgrader = new Hbase532AutoUpgradeHandler();
  private ApiService hbase;

  @Before
  public void setupHdfs() {
    // Create an HBase service
    hbase = mockService("HBASE", "hbase1");
  }

  @Test
  public void testUpgradeWithCDH5() {
    // The version is stubbed before upgrade runs so that the handler sees a CDH5 cluster.
    when(cluster.getVersion()).thenReturn(ApiClusterVersion.CDH5);

    upgrader.upgrade(api);
    // The services are read
    verify(servicesResource).readServices(DataView.SUMMARY);
    // We need to check that the configuration is correct
    ApiServiceConfig expectedConfig = new ApiServiceConfig();
    // Raw configs carry string values, so the expected value is "true" and not a boolean.
    expectedConfig.add(new ApiConfig("hbase_regionserver_enable_canary", "true"));
    verify(servicesResource).updateServiceConfigRaw(hbase.getName(),
        "Enable HBase RegionServer Canary.",
        expectedConfig);

    // No more server interactions
    verifyNoMoreInteractions(servicesResource);
  }
}
