/*
 * Checks HdfsCm501AutoUpgradeHandler against mocked API resources. With no stored client block
 * storage locations timeout, the handler should only read the service summary and HDFS's raw
 * config. With a stored value of "3000" it should also unset that key under a fixed message.
 * verifyNoMoreInteractions pins the exact set of calls on servicesResource.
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

public class HdfsCm501AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  /**
   * JUnit makes a new test instance per test method, so each test gets its own handler.
   */
  private HdfsCm501AutoUpgradeHandler upgrader = new HdfsCm501AutoUpgradeHandler();
  private ApiService hdfs;

  @Before
  public void setupHdfs() {
    hdfs = mockService("HDFS", "hdfs1");
  }

  @Test
  public void testUpgradeWithDefaults() {
    // None of the messed-up configs are present, so we just need to read them.
    upgrader.upgrade(api);
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(hdfs.getName());
    // Proves that without the config present no update call is made.
    verifyNoMoreInteractions(servicesResource);
  }

  @Test
  public void testUpgradeIncreasesValue() {
    // The expected update writes null, unsetting the key rather than storing a new number; the
    // message text must match exactly.
    mockConfig(hdfs, "dfs_client_file_block_storage_locations_timeout", "3000");
    upgrader.upgrade(api);
    ApiServiceConfig expectedConfig = new ApiServiceConfig();
    expectedConfig.add(new ApiConfig(
        "dfs_client_file_block_storage_locations_timeout",
            null));
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(hdfs.getName());
    verify(servicesResource).updateServiceConfigRaw(hdfs.getName(),
        "Update dfs_client_file_block_storage_locations_timeout to be at " +
        "least 10 seconds", expectedConfig);
    verifyNoMoreInteractions(servicesResource);
  }
}
