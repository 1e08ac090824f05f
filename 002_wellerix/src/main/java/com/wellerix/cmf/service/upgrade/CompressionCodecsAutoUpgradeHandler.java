/*
 * For every MAPREDUCE service in every cluster, moves the io_compression_codecs setting from its
 * gateway role config groups to the HDFS service it points at, working only through the v6 API
 * resources. A first pass clears the setting in each gateway group that has it and remembers the
 * value held by the base group. A second pass reads the service's hdfs_service config, loads that
 * service and writes the remembered value there. Both passes record REV_MSG as the revision
 * message.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

@RegisteredVersion("5.0")
public class CompressionCodecsAutoUpgradeHandler extends
    AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String TEMPLATE_NAME = "io_compression_codecs";

  @VisibleForTesting
  static final String REV_MSG = "Migrated io.compression.codecs from " +
      "MR1 gateway to HDFS";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();

    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    // The SUMMARY view is enough because only names and types are read from clusters and services.
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());

      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        // Services of other types are skipped and left unchanged.
        if (!service.getType().equals("MAPREDUCE")) continue;

        String codecConfig = null;

        // First pass: find the gateway configuration, delete it, and remember
        // the value of the base group.
        RoleConfigGroupsResourceV6Impl rcgResource =
            servicesResource.getRoleConfigGroupsResource(service.getName());
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups().getGroups()) {
          // Only GATEWAY groups can carry the setting being moved.
          if (!rcg.getRoleType().equals("GATEWAY")) continue;

          // The raw config list is scanned for the single TEMPLATE_NAME entry.
          for (ApiConfig rcgCfg : rcgResource.readConfigRaw(rcg.getName()).getConfigs()) {
            if (!rcgCfg.getName().equals(TEMPLATE_NAME)) continue;

            // Only the base group's value is carried over. For example, if the base group has "A"
            // and another gateway group has "B", both groups are cleared and HDFS receives "A".
            if (rcg.isBase()) {
              codecConfig = rcgCfg.getValue();
            }

            ApiConfigList newConfigs = new ApiConfigList();
            // A config with a null value is written in place of the old one, which is how this
            // pass removes the setting from the group.
            newConfigs.add(new ApiConfig(TEMPLATE_NAME, null));
            rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, newConfigs);
          }
        }

        // Second pass: find the HDFS service pointer, and modify its configs.
        if (codecConfig == null) continue;

        // This stays null when the service has no hdfs_service config.
        ApiService hdfs = null;
        for (ApiConfig cfg : servicesResource.readServiceConfigRaw(service.getName()).getConfigs()) {
          if ("hdfs_service".equals(cfg.getName())) {
            // The config value is a service name, resolved through the same cluster's services
            // resource.
            hdfs = servicesResource.readService(cfg.getValue());
            break;
          }
        }
        if (hdfs == null) continue;

        ApiServiceConfig newHdfsConfigs = new ApiServiceConfig();
        // The update carries only this one config, so other HDFS settings are untouched.
        newHdfsConfigs.add(new ApiConfig(TEMPLATE_NAME, codecConfig));
        servicesResource.updateServiceConfigRaw(hdfs.getName(),
            REV_MSG, newHdfsConfigs);
      }
    }
  }
}
