/*
 * Checks when HdfsFencingMethods511AutoUpgradeHandler unsets the HDFS HA fencing methods config.
 * An update is expected only when the stored value, ignoring surrounding whitespace, is exactly
 * the single method shell(true). An unset value, or a second method on another line, must cause no
 * update. verifyUpgrade runs the handler, then checks either the exact message and null-valued
 * config, or that no raw service update happened.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for HdfsFencingMethods511AutoUpgradeHandler.
 */
public class HdfsFencingMethods511AutoUpgradeHandlerTest
    extends BaseAutoUpgradeHandlerTest {
  /**
   * Must equal the name given to mockService, since the expected update is verified against it.
   */
  private static final String HDFS_NAME = "hdfs1";
  private ApiService hdfs;

  private HdfsFencingMethods511AutoUpgradeHandler upgrader;

  @Before
  public void setupTest() {
    hdfs = mockService("HDFS", "hdfs1");
    upgrader = new HdfsFencingMethods511AutoUpgradeHandler();
  }

  @Test
  public void testFencingMethodsNotSet() {
    // No mockConfig call, so the service has no stored fencing value.
    verifyUpgrade(false);
  }

  @Test
  public void testFencingMethodsSetToNoFencing() {
    mockConfig(hdfs, "dfs_ha_fencing_methods",
        "shell(true)");
    verifyUpgrade(true);
  }

  @Test
  public void testFencingMethodsSetToNoFencingWithWs() {
    // The value becomes "  \n  shell(true)  \n  ", and an update is still expected, so leading and
    // trailing whitespace must not block the match.
    mockConfig(hdfs, "dfs_ha_fencing_methods",
        String.format("  \n  %s  \n  ",
            "shell(true)"));
    verifyUpgrade(true);
  }

  @Test
  public void testMultipleFencingMethodsSet() {
    // Gives "shell(true)\nshell(foo)"; although the first method is shell(true), the extra method
    // means no update.
    mockConfig(hdfs, "dfs_ha_fencing_methods",
        String.format("%s\n%s", "shell(true)",
            "shell(foo)"));
    verifyUpgrade(false);
  }

  private void verifyUpgrade(boolean updateExpected) {
    upgrader.upgrade(api);
    if (updateExpected) {
      // The update sends the key with a null value, and the message quotes shell(true) as both the
      // new default and the old explicit value.
      ApiServiceConfig svcUpdate = new ApiServiceConfig();
      svcUpdate.add(new ApiConfig("dfs_ha_fencing_methods",
          null)); // unset to let default take over
      verify(servicesResource).updateServiceConfigRaw(HDFS_NAME,
          String.format("Setting HDFS High Availability Fencing Methods to " +
          "the 5.11 default value, '%s'. Note that this does not change the " +
          "effective value of the property, as it was already explicitly set " +
          "to '%s'.", "shell(true)",
          "shell(true)"),
          svcUpdate);
    } else {
      // Matchers on all three arguments rule out any raw service config update, not just one for
      // this service.
      verify(servicesResource, never()).updateServiceConfigRaw(anyString(),
          anyString(), any(ApiServiceConfig.class));
    }
  }
}
