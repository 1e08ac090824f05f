/*
 * Base for upgrades that add a generated secret key to services of one type. upgrade walks every
 * cluster and skips those whose parsed CDH release lies outside the configured range. For each
 * service of the matching type in the remaining clusters, it reads the raw config and writes a new
 * random key under the template name only when that name is absent, so an existing key is never
 * replaced. Subclasses supply the service type, template name, release range and revision message
 * through the constructor.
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
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Range;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public abstract class SecretKeyAutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  /**
   * Shared by all instances as the random source for key generation.
   */
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  private final String serviceType;
  private final String templateName;
  private final Range<Release> versionRequiringKeys;
  private final String revisionMsg;

  protected SecretKeyAutoUpgradeHandler(String serviceType, String templateName,
      Range<Release> versionRequiringKeys, String revisionMsg) {
    this.serviceType = serviceType;
    this.templateName = templateName;
    this.versionRequiringKeys = versionRequiringKeys;
    this.revisionMsg = revisionMsg;
  }

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return revisionMsg;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      // The cluster's full version is parsed as a CDH release so it can be tested against the
      // range.
      Release rel = Release.parse("CDH", cluster.getFullVersion());
      if (!versionRequiringKeys.contains(rel)) {
        continue;
      }

      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());

      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!service.getType().equals(serviceType)) {
          continue;
        }

        ApiServiceConfig serviceConfigs =
            servicesResource.readServiceConfigRaw(service.getName());

        // Finding the name is enough to skip the service; the stored value is not checked, so even
        // an empty value counts as present.
        boolean needsSecretKey = true;

        for (ApiConfig cfg : serviceConfigs.getConfigs()) {
          if (templateName.equals(cfg.getName())) {
            needsSecretKey = false;
            break;
          }
        }

        if (needsSecretKey) {
          ApiServiceConfig newServiceConfigs = new ApiServiceConfig();
          newServiceConfigs.add(new ApiConfig(templateName, makeSecretKey()));
          // The constructor's revision message is used here and is also returned as the handler's
          // revision message.
          servicesResource.updateServiceConfigRaw(service.getName(),
            revisionMsg, newServiceConfigs);
        }
      }
    }
  }

  @VisibleForTesting
  String makeSecretKey() {
    // Produces 30 characters drawn only from letters and digits. The zero start and end let the
    // library choose its default character range for that selection.
    return RandomStringUtils.random(30, 0, 0, true, true, null, SECURE_RANDOM);
  }
}
