/*
 * Tests AbstractPreserveDefaultValuesAutoUpgradeHandler through a nested subclass that declares a
 * single HDFS service-level entry: dfs_block_size with 268435456. Setup mocks an HDFS service
 * named "hdfs1" and stubs the cluster version as 5.3.0. When the service already holds a value,
 * the upgrade writes nothing. When it holds none, the upgrade writes the preserved value as a
 * string under REV_MSG with exactly one service config update.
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AbstractPreserveDefaultValuesAutoUpgradeHandlerTest extends
  BaseAutoUpgradeHandlerTest {

  public static class PreserveDefaultValuesAutoUpgradeHandlerTest
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {
    @VisibleForTesting
    static final String REV_MSG = "test message";

    @VisibleForTesting
    static final String HDFS_BLOCK_SIZE_TEMPLATE_NAME = "dfs_block_size";
    public static final String SERVICE_TYPE_HDFS = "HDFS";
    /**
     * 268435456 = 256 × 1024 × 1024.
     */
    public static final long TWO_HUNDRED_FIFTY_SIX_MEGABYTES = 268435456;

    @SuppressWarnings("serial")
    private static final Multimap<String, DefaultValueInfo>
      CONFIG_PROPERTIES_TO_PRESERVE =
        new ImmutableMultimap.Builder<String, DefaultValueInfo>()
          .put(SERVICE_TYPE_HDFS,
            new DefaultValueInfo(
              new HashMap<String, Map<String, Object>>() {
                {
                  // The null key holds service-level configs, as the service config update
                  // verified in testUpgradeRoleConfig2 shows. A HashMap accepts that null key.
                  put(null, new HashMap<String, Object>() {
                    {
                      put(HDFS_BLOCK_SIZE_TEMPLATE_NAME,
                        TWO_HUNDRED_FIFTY_SIX_MEGABYTES);
                    }
                  });
                }
              })).build();

    public PreserveDefaultValuesAutoUpgradeHandlerTest() {
      super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
    }
  }

  ApiService srv;

  @Before
  public void setupAutoUpgradeHandlerTest() {
    srv = mockService(PreserveDefaultValuesAutoUpgradeHandlerTest.SERVICE_TYPE_HDFS, "hdfs1");
    when(cluster.getFullVersion()).thenReturn("5.3.0");
  }

  @Test
  public void testUpgradeRoleConfig1() {
    // An explicit value of "12" already exists, so the handler must leave the service config
    // untouched.
    mockConfig(srv, PreserveDefaultValuesAutoUpgradeHandlerTest.HDFS_BLOCK_SIZE_TEMPLATE_NAME, "12");
    PreserveDefaultValuesAutoUpgradeHandlerTest upgrader =
      new PreserveDefaultValuesAutoUpgradeHandlerTest();
    upgrader.upgrade(api);

    verify(servicesResource, never())
      .updateServiceConfigRaw(any(String.class), any(String.class),
        any(ApiServiceConfig.class));
  }

  @Test
  public void testUpgradeRoleConfig2() {
    PreserveDefaultValuesAutoUpgradeHandlerTest upgrader =
      new PreserveDefaultValuesAutoUpgradeHandlerTest();
    upgrader.upgrade(api);

    // The expected value is String.valueOf(268435456), that is "268435456", paired with
    // dfs_block_size.
    ApiServiceConfig goodConfigs = new ApiServiceConfig();
    goodConfigs.add(
      new ApiConfig(PreserveDefaultValuesAutoUpgradeHandlerTest.HDFS_BLOCK_SIZE_TEMPLATE_NAME,
        String.valueOf(PreserveDefaultValuesAutoUpgradeHandlerTest.TWO_HUNDRED_FIFTY_SIX_MEGABYTES)));
    verify(servicesResource, times(1))
      .updateServiceConfigRaw("hdfs1",
        PreserveDefaultValuesAutoUpgradeHandlerTest.REV_MSG, goodConfigs);
  }
}
