/*
 * Rewrites one YARN setting on CDH5 clusters from seconds to milliseconds through the v6 API
 * resources. upgrade walks every cluster and skips clusters of any other version. For each
 * remaining cluster it walks the services of type YARN and reads each one's raw service config.
 * Each config with the sampling name and a non-null value is parsed as whole seconds and written
 * back under the same name as a millisecond count. The write carries the revision message that
 * getRevisionMessage also returns.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The YARN container metrics sampling interval used to be given in seconds and is now given in
 * milliseconds under the same name; an explicit value of a CDH5 YARN service is converted.
 */
@RegisteredVersion("5.7.1")
public class Yarn571AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  private static final Logger LOG = LoggerFactory.getLogger(Yarn571AutoUpgradeHandler.class);

  @VisibleForTesting
  static final String REV_MSG = "Change container metrics sampling frequency to msecs.";
  @VisibleForTesting
  static final String SAMPLING_TEMPLATE_NAME = "yarn_container_seconds_per_sample";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    ClustersResourceV6Impl clustersResource = api.getRootV6().getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      if (cluster.getVersion() != ApiClusterVersion.CDH5) {
        continue;
      }
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!"YARN".equals(service.getType())) {
          continue;
        }
        ApiServiceConfig configs = servicesResource.readServiceConfigRaw(service.getName());
        for (ApiConfig cfg : configs) {
          if (!SAMPLING_TEMPLATE_NAME.equals(cfg.getName()) || cfg.getValue() == null) {
            continue;
          }
          long seconds;
          try {
            // Surrounding whitespace is dropped, so " 15 " parses as 15. A fraction or a unit,
            // such as "1.5" or "15s", throws, and that config is skipped with a warning.
            seconds = Long.parseLong(cfg.getValue().trim());
          } catch (NumberFormatException e) {
            LOG.warn("Invalid value '{}' of {} for service {}, not converted.", cfg.getValue(),
                SAMPLING_TEMPLATE_NAME, service.getName());
            continue;
          }
          ApiServiceConfig update = new ApiServiceConfig();
          // TimeUnit multiplies by 1000, so a stored 15 becomes "15000". A product too large for a
          // long is capped at Long.MAX_VALUE.
          update.add(new ApiConfig(SAMPLING_TEMPLATE_NAME,
              Long.toString(TimeUnit.SECONDS.toMillis(seconds))));
          // The update holds only this one setting and is tagged with REV_MSG. One update call is
          // made for each matching config entry.
          servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG, update);
        }
      }
    }
  }
}
