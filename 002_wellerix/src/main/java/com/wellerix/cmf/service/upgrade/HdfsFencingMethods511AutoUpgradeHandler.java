/*
 * Walks every cluster's HDFS services, reads the raw service config, and looks for an explicit
 * fencing methods value. If that value, split into lines, is exactly one "shell(true)" entry, the
 * parameter is unset. This records a revision that points to the default without changing the
 * effective fencing behaviour.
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
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Resets the HDFS High Availability fencing methods to the default value when
 * they are explicitly set to only 'shell(true)', which is the same as the
 * default.
 */

@RegisteredVersion("5.11.0")
public class HdfsFencingMethods511AutoUpgradeHandler
    extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String FENCING_METHODS_TEMPLATE_NAME = "dfs_ha_fencing_methods";

  @VisibleForTesting
  static final String NO_FENCING = "shell(true)";

  @VisibleForTesting
  static final String REV_MSG =
      "Setting HDFS High Availability Fencing Methods " +
          "to the 5.11 default value, 'shell(true)'. Note that this does " +
          "not change the effective value of the property, as it was " +
          "already explicitly set to 'shell(true)'.";

  /**
   * The value is newline-separated. Lines are trimmed and blank lines are dropped, so "
   * shell(true)\n\n" becomes the single entry "shell(true)".
   */
  private static final Splitter FENCING_METHODS_SPLITTER =
      Splitter.on("\n").trimResults().omitEmptyStrings();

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
        // Non-HDFS services are skipped before any config is read.
        if (!service.getType().equals("HDFS")) {
          continue;
        }

        ApiServiceConfig oldHdfsConfigs =
            servicesResource.readServiceConfigRaw(service.getName());

        for (ApiConfig cfg : oldHdfsConfigs.getConfigs()) {
          // Every other config is ignored, and only the fencing methods entry is inspected.
          if (!cfg.getName().equals(FENCING_METHODS_TEMPLATE_NAME)) {
            continue;
          }
          List<String> methods =
              Lists.newArrayList(FENCING_METHODS_SPLITTER.split(cfg.getValue()));
          // A value such as "shell(true)\nsshfence" yields two entries and is kept, because
          // fencing is configured beyond the default.
          if (methods.size() == 1 && methods.get(0).equals(NO_FENCING)) {
            ApiServiceConfig newHdfsConfigs = new ApiServiceConfig();
            // Passing a null value unsets the parameter so the service falls back to its default.
            newHdfsConfigs.add(
                new ApiConfig(FENCING_METHODS_TEMPLATE_NAME, null));
            servicesResource.updateServiceConfigRaw(service.getName(),
                REV_MSG, newHdfsConfigs);
          }
          // The loop stops after the first matching entry, whether or not it was reset, so at most
          // one update is made per service.
          break;
        }
      }
    }
  }
}
