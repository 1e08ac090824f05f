/*
 * Walks each cluster's Sentry services and reads each one's raw config. When the comma-separated
 * sentry_service_allow_connect list lacks hdfs, it appends hdfs and writes back only that one
 * setting with the revision message. A service whose config has no entry under that name is left
 * untouched.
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
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * For Sentry-CM 5.3 upgrades, make sure HDFS is included in the
 * sentry_service_allow_connect configuration.
 */
@RegisteredVersion("5.3")
public class SentryAllowConnectCm53AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  @VisibleForTesting
  static final String TEMPLATE_NAME = "sentry_service_allow_connect";
  @VisibleForTesting
  static final String REV_MSG = "Update " + TEMPLATE_NAME + " to include hdfs";
  /**
   * The principal added to the list and checked for. The match is exact, so HDFS in a different
   * letter case does not count as present.
   */
  private static final String HDFS_KERBEROS_PRINCIPAL_NAME = "hdfs";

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

      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!service.getType().equals("SENTRY")) {
          continue;
        }

        ApiServiceConfig sentryConfigs = servicesResource.readServiceConfigRaw(service.getName());

        // Stays null when the raw config has no entry for the template name, in which case nothing
        // is written for this service.
        ApiConfig oldAllowConnect = null;

        for (ApiConfig cfg : sentryConfigs.getConfigs()) {
          if (TEMPLATE_NAME.equals(cfg.getName())) {
            oldAllowConnect = cfg;
            break;
          }
        }

        if (oldAllowConnect != null) {
          // Get the list of trusted principals that are allowed to connect to
          // Sentry.  Always make sure HDFS can connect.
          String oldValue = oldAllowConnect.getValue();
          // Trimming and dropping empty pieces means an input such as hive, impala,, becomes the
          // list hive and impala.
          Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
          List<String> allowConnectList = Lists.newArrayList(splitter.split(oldValue));

          if (allowConnectList.contains(HDFS_KERBEROS_PRINCIPAL_NAME)) {
            // When hdfs is already present nothing is written, so the stored spacing and empty
            // pieces stay as they were.
            continue;
          }

          allowConnectList.add(HDFS_KERBEROS_PRINCIPAL_NAME);

          ApiServiceConfig newSentryConfigs = new ApiServiceConfig();
          // The list is rejoined with plain commas, so the example above is stored as
          // hive,impala,hdfs.
          newSentryConfigs.add(new ApiConfig(TEMPLATE_NAME,
              Joiner.on(",").join(allowConnectList)));
          servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG, newSentryConfigs);
        }
      }
    }
  }
}
