/*
 * Runs an API-level pass over every cluster and checks each HDFS service's raw service config for
 * the block storage locations timeout. When that timeout is a parseable number below MIN_VAL, it
 * is cleared back to its default, with one config revision per affected service.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * If an HDFS service has the dfs_client_file_block_storage_locations_timeout
 * parameter set to a number below {@value #MIN_VAL}, the parameter is reset
 * to its default value.
 */
@RegisteredVersion("5.0.1")
public class HdfsCm501AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String TEMPLATE_NAME =
      "dfs_client_file_block_storage_locations_timeout";

  @VisibleForTesting
  static final String REV_MSG = "Update " + TEMPLATE_NAME +
      " to be at least 10 seconds";

  /**
   * This is the threshold in milliseconds, so 10000 matches the "at least 10 seconds" in REV_MSG.
   */
  private static final long MIN_VAL = 10000L;

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());

      for (ApiService service : servicesResource.readServices(
          DataView.SUMMARY)) {
        // Services of every other type are skipped, so only HDFS service configs are read or
        // written.
        if (!service.getType().equals("HDFS")) {
          continue;
        }

        ApiServiceConfig hdfsConfigs =
            servicesResource.readServiceConfigRaw(service.getName());

        ApiConfig oldBslTimeoutConfig = null;
        // Only the first config with the template name is used, and the search stops there.
        for (ApiConfig cfg : hdfsConfigs.getConfigs()) {
          if (TEMPLATE_NAME.equals(cfg.getName())) {
            oldBslTimeoutConfig = cfg;
            break;
          }
        }
        long oldMillis;
        // A service with no explicit value already uses the default, so there is nothing to reset.
        if (oldBslTimeoutConfig != null) {
          String oldValue = oldBslTimeoutConfig.getValue();
          try {
            oldMillis = Long.parseLong(oldValue);
          } catch (NumberFormatException e) {
            // If it wasn't a number, we just keep its value as-is.
            continue;
          }
        } else {
          continue;
        }

        // For example, a value of 5000 is below 10000 and gets reset, while 10000 or 60000 is left
        // unchanged.
        if (oldMillis >= MIN_VAL) {
          continue;
        }
        ApiServiceConfig newHdfsConfigs = new ApiServiceConfig();
        // A null value unsets the parameter, which returns it to its default rather than raising
        // it to MIN_VAL.
        newHdfsConfigs.add(new ApiConfig(TEMPLATE_NAME, null));
        servicesResource.updateServiceConfigRaw(service.getName(),
            REV_MSG, newHdfsConfigs);
      }
    }
  }
}
