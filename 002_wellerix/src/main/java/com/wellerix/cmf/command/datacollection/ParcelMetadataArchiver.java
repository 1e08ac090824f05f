/*
 * Records which parcel releases are activated on each cluster as activated_parcels.json in the
 * archive. archive reads all clusters inside a rollback-only, read-only transaction and turns each
 * into a ClusterParcel holding the cluster name and product/version pairs. It closes the entity
 * manager, and only then serializes the collected list to JSON.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.parcel.ProductVersion;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archiver that stores details regarding the parcels activated on
 * all clusters.
 */
public class ParcelMetadataArchiver extends DataArchiver {
    private static final Logger LOG =
            LoggerFactory.getLogger(ParcelMetadataArchiver.class);

    private final EntityManagerFactory emf;

    ParcelMetadataArchiver(File archiveDir,
                           ServiceDataProvider sdp,
                           EntityManagerFactory emf) {
        super(archiveDir, sdp);
        this.emf = emf;
    }

    /**
     * Class to use to store data as JSON.
     */
    private static class ClusterParcel {
        /**
         * Serialized as JSON; activatedParcels starts as an empty list, so a cluster with no
         * activated releases is written with an empty array rather than null.
         */
        public String clusterName;
        public List<ProductVersion> activatedParcels = Lists.newArrayList();
    }

    @Override
    protected void archive() throws Exception {
        LOG.info("Adding CM parcel information to archive");
        List<ClusterParcel> data = Lists.newArrayList();
        CmfEntityManager cmfEntityManager = new CmfEntityManager(emf);
        try {
            cmfEntityManager.beginForRollbackAndReadonly();
            for (DbCluster cluster : cmfEntityManager.findAllClusters()) {
                ClusterParcel cp = new ClusterParcel();
                cp.clusterName = cluster.getName();
                // Added before its releases are filled in; the same object is filled afterwards,
                // so adding it first still yields the complete entry.
                data.add(cp);

                for (DbRelease release : cluster.getActivatedReleases()) {
                    ProductVersion pv =
                            new ProductVersion(release.getProduct(),
                                    release.getVersion());
                    cp.activatedParcels.add(pv);
                }
            }
        } finally {
            // Closed before serialization, so every cluster and release value the JSON needs must
            // be read inside the loop above.
            cmfEntityManager.close();
        }
        addToArchive("activated_parcels.json",
                JsonUtil2.valueAsString(data, true));
    }
}
