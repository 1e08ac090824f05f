/*
 * Serves per-cluster parcel activation status from a cache and builds full cluster parcel status
 * on demand. Cache misses load through a read-only database task. Entries expire 30 seconds after
 * being written. Every entry is also discarded when the staleness interceptor reports possible
 * config staleness, which this bean subscribes to after construction.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.StalenessEventListener;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelActiveStatus;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelStatusProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParcelStatusProviderImpl implements ParcelStatusProvider, StalenessEventListener {
    private static final Logger LOG = LoggerFactory.getLogger(ParcelStatusProviderImpl.class);
    private final ServiceHandlerRegistry shr;
    private final ProcessStalenessInterceptor processStalenessInterceptor;
    private final DatabaseExecutor databaseExecutor;
    private final ParcelDownloader parcelDownloader;
    private final UpgradeHandlerRegistry upgradeHandlerRegistry;
    /**
     * Keyed by cluster id. An entry is at most 30 seconds old unless invalidated sooner, and
     * concurrent misses for the same id share one load.
     */
    private LoadingCache<Long, ParcelActiveStatus> cache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build(new CacheLoader<Long, ParcelActiveStatus>() {
        @Override
        public ParcelActiveStatus load(final Long clusterId) throws Exception {
            return calculateParcelActiveStatus(clusterId);
        }
    });

    @Autowired
    public ParcelStatusProviderImpl(ServiceHandlerRegistry shr,
            ProcessStalenessInterceptor processStalenessInterceptor,
            DatabaseExecutor databaseExecutor,
            ParcelDownloader pd,
            UpgradeHandlerRegistry upgradeHandlerRegistry) {
        this.shr = shr;
        this.processStalenessInterceptor = processStalenessInterceptor;
        this.databaseExecutor = databaseExecutor;
        this.parcelDownloader = pd;
        this.upgradeHandlerRegistry = upgradeHandlerRegistry;
    }

    @PostConstruct
    public void postConstruct() {
        // Registration happens after construction so the interceptor receives a fully injected
        // listener.
        this.processStalenessInterceptor.addListener(this);
    }

    @Override
    public ParcelActiveStatus getParcelActiveStatus(DbCluster cluster) {
        try {
            // A checked exception from the loader arrives as ExecutionException, is logged without
            // its cause, and yields null. Guava reports unchecked loader failures as
            // UncheckedExecutionException, which this catch does not handle.
            return cache.get(cluster.getId());
        } catch (ExecutionException e) {
            LOG.error("Could not get parcel active status for cluster {}", cluster);
        }
        return null;
    }

    @VisibleForTesting
    ParcelActiveStatus calculateParcelActiveStatus(final Long clusterId) throws Exception {
        // Each load opens its own read-only transaction, so callers need no entity manager of
        // their own.
        return databaseExecutor.execReadonlyTask(new DatabaseTask<ParcelActiveStatus>() {
            @Override
            public ParcelActiveStatus run(CmfEntityManager cmfEM) throws Exception {
                return ParcelActiveStatus.of(cmfEM, shr.getHostHandler(), cmfEM.findCluster(clusterId));
            }
        });
    }

    /**
     * Invoked when possible config staleness changes are detected.
     */
    @Override
    public void possibleStalenessDetected() {
        // Clears every cluster's entry, so the next lookup for each cluster recomputes the status
        // from the database.
        cache.invalidateAll();
    }

    @Override
    public ClusterParcelStatus getClusterParcelStatus(CmfEntityManager em, DbCluster cluster) {
        // Not cached: the status is rebuilt on every call using the caller's entity manager. This
        // provider is passed in as the status source.
        return ClusterParcelStatus
                .of(em, cluster, em.findAllParcels(), parcelDownloader.getDownloadingParcels(), shr.getHostHandler(), upgradeHandlerRegistry, this);
    }
}
