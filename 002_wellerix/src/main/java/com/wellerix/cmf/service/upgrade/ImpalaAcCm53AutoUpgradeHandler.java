/*
 * Walks every cluster and its IMPALA services through the v6 API, rewriting two admission-control
 * configs in one raw update per service under a fixed revision message.
 * "all_admission_control_enabled" is always sent as "true". "admission_control_enabled" is sent as
 * "true" unless its stored value is "false" in any case, in which case it is sent as null.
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

@RegisteredVersion("5.3")
public class ImpalaAcCm53AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  @VisibleForTesting
  static final String AC_ENABLED_TEMPLATE_NAME = "all_admission_control_enabled";
  @VisibleForTesting
  static final String AC_RESOURCE_POOLS_ENABLED_TEMPLATE_NAME = "admission_control_enabled";

  @VisibleForTesting
  static final String REV_MSG = "Update Impala admission control configurations.";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    // Summary views are enough here, because only the cluster name and the service type and name
    // are read.
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource = clustersResource
          .getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        // Non-Impala services are skipped before any config is read.
        if (!service.getType().equals("IMPALA")) {
          continue;
        }

        ApiServiceConfig impalaConfigs = servicesResource.readServiceConfigRaw(service.getName());
        ApiConfig oldAcResourcePoolsEnabledCfg = null;
        // Only the first entry with the pools name is used; if there is none, the variable stays
        // null and counts as not disabled.
        for (ApiConfig cfg : impalaConfigs.getConfigs()) {
          if (AC_RESOURCE_POOLS_ENABLED_TEMPLATE_NAME.equals(cfg.getName())) {
            oldAcResourcePoolsEnabledCfg = cfg;
            break;
          }
        }
        ApiServiceConfig newImpalaConfigs = new ApiServiceConfig();
        newImpalaConfigs.add(new ApiConfig(AC_ENABLED_TEMPLATE_NAME, "true"));
        String newAcResourcePoolsEnabledVal = "true";
        // If the admission control was not already disabled then enable it now.
        if (oldAcResourcePoolsEnabledCfg != null &&
            oldAcResourcePoolsEnabledCfg.getValue().equalsIgnoreCase("false")) {
          // Example: a stored "FALSE" gives null; a stored "true" or no entry gives "true".
          newAcResourcePoolsEnabledVal = null; // Null to set default.
        }
        newImpalaConfigs.add(new ApiConfig(AC_RESOURCE_POOLS_ENABLED_TEMPLATE_NAME,
            newAcResourcePoolsEnabledVal));
        // The same revision message is recorded for every updated service.
        servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG, newImpalaConfigs);
      }
    }
  }
}
