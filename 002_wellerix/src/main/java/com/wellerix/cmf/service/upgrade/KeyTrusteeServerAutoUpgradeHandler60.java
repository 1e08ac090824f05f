/*
 * On upgrade to 6.0.0, walks every cluster through the latest API root and bumps a cluster's full
 * version to CDH 6.0.0 when it is on CDH 5 and its only service is KEYTRUSTEE_SERVER. Detection
 * reads each cluster's services through its services resource, and each matching cluster is
 * updated before the next cluster is examined.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v1.ServicesResource;
import com.wellerix.api.v30.impl.ClustersResourceV30Impl;
import com.wellerix.api.v30.impl.RootResourceV30Impl;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically upgrade Key Trustee Server clusters to 6.0.0
 */
@RegisteredVersion("6.0.0")
public class KeyTrusteeServerAutoUpgradeHandler60 extends AbstractAutoUpgradeHandler {
  public static final Logger LOG = LoggerFactory.getLogger(KeyTrusteeServerAutoUpgradeHandler60.class);

  static final String REV_MSG = "Upgrade Key Trustee Server cluster version to 6.0.0";

  @Override
  public void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
    ApiRootResourceImpl apiRootResource = new ApiRootResourceImpl(ScmDAOFactory.getSingleton());
    upgrade(apiRootResource);
  }

  @VisibleForTesting
  void upgrade(ApiRootResourceImpl api) {
    RootResourceV30Impl apiRoot = api.getLatestRoot();
    ClustersResourceV30Impl clustersResource =
        apiRoot.getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.FULL)) {
      if (isKeyTrusteeServerCdh5(cluster, clustersResource.getServicesResource(cluster.getName()))) {
        // Only the version field changes; the cluster object read with the full data view is
        // written back as a whole.
        cluster.setFullVersion(CdhReleases.CDH6_0_0.getVersion().toString());
        clustersResource.updateCluster(cluster.getName(), cluster);
      }
    }
  }

  private boolean isKeyTrusteeServerCdh5(ApiCluster cluster, ServicesResource servicesResource) {
    final Release release = Release.parse("CDH", cluster.getFullVersion());
    // Only clusters whose parsed release shares CDH5_0_0's major version go on to the service
    // check; all others return false.
    if (release.sameMajor(CdhReleases.CDH5_0_0)) {
      LOG.debug("Cluster: " + cluster.getDisplayName() + " is CDH 5");
      ApiServiceList services = servicesResource.readServices(DataView.FULL);
      // The type is read only from a non-empty list; the size check in the next condition runs
      // first, so equals is never called on null.
      String serviceType = (services.size() > 0) ? services.get(0).getType() : null;
      // A cluster holding KEYTRUSTEE_SERVER plus any other service has two services and is not
      // upgraded.
      if (services.size() == 1 && serviceType.equals("KEYTRUSTEE_SERVER")) {
        LOG.debug("Cluster" + cluster.getDisplayName() + " has Key Trustee Server");
        return true;
      }
    }
    return false;
  }

  @Override
  public String getRevisionMessage(CmfEntityManager em) {
    return REV_MSG;
  }
}
