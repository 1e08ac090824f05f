/*
 * Works through the API, visiting every cluster and every HUE service in it, and copies the Hue
 * Hive dependency value into hms_service wherever hms_service is absent. Services that already
 * have hms_service, or whose Hive value is missing or empty, are left as they are. Each write is a
 * raw service config update that carries only the new entry and the fixed revision message, the
 * same text getRevisionMessage returns.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v41.impl.ClustersResourceV41Impl;
import com.wellerix.api.v41.impl.RootResourceV41Impl;
import com.wellerix.api.v41.impl.ServicesResourceV41Impl;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.lang.StringUtils;

/**
 * Upgrades HUE from < 7.1.1 to 7.1.1 config by setting the hms_service config
 */
@RegisteredVersion("7.1.1")
public class Hue711AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String TEMPLATE_NAME = "hms_service";

  @VisibleForTesting
  static final String REV_MSG = "Updated HMS Service.";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV41Impl apiRoot = api.getRootV41();
    ClustersResourceV41Impl clustersResource = apiRoot.getClustersResource();

    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV41Impl servicesResource = clustersResource.getServicesResource(cluster.getName());

      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!service.getType().equals("HUE")) {
          continue;
        }
        // A null raw config means this service is skipped.
        ApiServiceConfig hueConfigs = servicesResource.readServiceConfigRaw(service.getName());
        if (hueConfigs != null) {

          // Copy the Hive dependency into hms_service when hms_service isn't set yet.
          String hiveService = null;
          boolean isHmsConfigPresent = false;
          for (ApiConfig apiConfig : hueConfigs) {
            // Keeps the first Hive entry seen and stops scanning once both entries have turned up.
            if (hiveService == null && apiConfig.getName().equals(HueParams.HIVE.getTemplateName())) {
              hiveService = apiConfig.getValue();
            }
            if (!isHmsConfigPresent && apiConfig.getName().equals(TEMPLATE_NAME)) {
              isHmsConfigPresent = true;
            }
            if (isHmsConfigPresent && hiveService != null) {
              break;
            }
          }

          // An hms_service entry counts as present whatever its value, even an empty one, so it is
          // never overwritten.
          if (!isHmsConfigPresent && StringUtils.isNotEmpty(hiveService)) {
            ApiServiceConfig newHueConfigs = new ApiServiceConfig();
            newHueConfigs.add(new ApiConfig(TEMPLATE_NAME, hiveService));
            servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG, newHueConfigs);
          }
        }
      }
    }
  }
}
