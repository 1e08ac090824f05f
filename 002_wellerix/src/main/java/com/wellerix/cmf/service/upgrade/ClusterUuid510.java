/*
 * Auto-upgrade step registered for version 5.10 that gives every cluster without a UUID a newly
 * generated one and leaves existing UUIDs untouched. It requires a non-null, open entity manager
 * and reports a fixed revision message.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backfill UUID for all pre-existing Cloudera Manager clusters (pre-5.10 release version)
 */
@RegisteredVersion("5.10")
public class ClusterUuid510 extends AbstractAutoUpgradeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ClusterUuid510.class);

  @Override
  public void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
    Preconditions.checkNotNull(em);
    // A closed entity manager fails here with IllegalArgumentException before any cluster is read.
    Preconditions.checkArgument(em.isOpen(), "em must be open");

    for (DbCluster cluster : em.findAllClusters()) {
      // The null check makes reruns harmless: clusters that already have a UUID keep it.
      if (cluster.getUuid() == null) {
        /* cluster uuid is null, we should generate here */
        cluster.setUuid(cluster.generateUuid());
        LOG.info("Generated UUID {} for cluster {}", cluster.getUuid(), cluster.getDisplayName());
      }
    }
  }

  @Override
  public String getRevisionMessage(CmfEntityManager em) {
    return "Migrated pre-5.10 Cloudera Manager clusters to have UUID";
  }
}
