/*
 * Turns on the RegionServer canary in every HBase service on CDH5 clusters by writing a single
 * service config value through the version 6 API. Clusters are listed in summary view and filtered
 * by version, then the services of each matching cluster are filtered by type. Each matching
 * service gets one raw config update tagged with the revision message.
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
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * Enables the RegionServer Canary for HBase services in CDH5 clusters.
 */
@RegisteredVersion("5.3.2")
public class Hbase532AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String TEMPLATE_NAME = "hbase_regionserver_enable_canary";
  @VisibleForTesting
  static final String REV_MSG = "Enable HBase RegionServer Canary.";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    // Add new configurations to HBase services.
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      // Only CDH5 clusters are changed; clusters of any other version keep their services
      // untouched.
      if (cluster.getVersion() != ApiClusterVersion.CDH5) {
        continue;
      }

      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        // The type string must match "HBASE" exactly; all other service types are skipped.
        if (!service.getType().equals("HBASE")) {
          continue;
        }

        ApiServiceConfig newHbaseConfigs = new ApiServiceConfig();
        // The value is the string "true", not a Boolean, because ApiConfig carries raw string
        // values.
        newHbaseConfigs.add(new ApiConfig(TEMPLATE_NAME, "true"));
        servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG, newHbaseConfigs);
      }
    }
  }
}
