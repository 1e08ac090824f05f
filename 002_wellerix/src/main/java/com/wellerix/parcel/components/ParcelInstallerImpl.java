/*
 * Drives parcels through download, distribution and activation toward a target stage for queued
 * install jobs, one step per pass. Jobs are held in a concurrent map keyed by parcel. A single
 * daemon thread checks every five seconds whether any jobs exist. If so, it hands this object to
 * ParcelUpdateService as a database task. Each run() reads the current stage of every tracked
 * parcel on its cluster. It then either finishes the job, starts the next step, or drops the job
 * when the cluster is gone, the parcel is unknown, or a step fails.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ParcelManagerDiagnosticsEventDetails;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelInstaller;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.parcel.ParcelInventory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParcelInstallerImpl implements ParcelInstaller,
        DatabaseTask<Void> {

    /**
     * Seconds used for both the initial delay and the delay between the end of one poll and the
     * start of the next.
     */
    public static final int POLL_INTERVAL_SEC = 5;

    private static final Logger LOG = LoggerFactory.getLogger(ParcelInstallerImpl.class);

    private final ParcelUpdateService pus;
    private final ParcelManager pm;
    /**
     * One job per parcel: the key ignores the cluster, so a second addJob for the same parcel
     * replaces the earlier job even if it targets another cluster.
     */
    private final Map<ProductVersion, Job> parcel2job = Maps.newConcurrentMap();
    private ScheduledExecutorService execSvc;

    @Autowired
    ParcelInstallerImpl(ParcelUpdateService pus,
            ParcelManager pm) {
        this.pus = pus;
        this.pm = pm;
    }

    @PostConstruct
    public void start() {
        // Guards against starting twice; a second call without stop() throws
        // IllegalStateException.
        Preconditions.checkState(execSvc == null);
        ThreadFactory tf = new ThreadFactoryBuilder()
                .setNameFormat("ParcelInstaller-%d")
                .setDaemon(true)
                .build();

        // A single thread means polls never overlap one another.
        execSvc = Executors.newScheduledThreadPool(1, tf);
        execSvc.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A scheduled task that throws suppresses all later runs, so every Throwable is
                // caught and logged to keep polling alive.
                try {
                    // An idle installer does not queue database work.
                    if (parcel2job.isEmpty()) {
                        return;
                    }
                    pus.offerTask(ParcelInstallerImpl.this);
                } catch (Throwable t) {
                    LOG.error("Unexpected error when driving parcel installation", t);
                }
            }
        }, POLL_INTERVAL_SEC, POLL_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        Preconditions.checkState(execSvc != null);
        execSvc.shutdown();
        // Clearing the field lets the checkState in start() pass again after a stop.
        execSvc = null;
    }

    @Override
    public void addJob(ProductVersion parcel, DbCluster cluster, boolean activate) {
        // The target is ACTIVATED when activation is requested, otherwise DISTRIBUTED; the job
        // ends once the parcel reaches that stage.
        parcel2job.put(parcel, new Job(parcel, cluster, activate ? ParcelStage.ACTIVATED
                : ParcelStage.DISTRIBUTED));
    }

    private Job removeJob(ProductVersion parcel) {
        return parcel2job.remove(parcel);
    }

    @VisibleForTesting
    Job getJob(ProductVersion parcel) {
        return parcel2job.get(parcel);
    }

    /**
     * DatabaseTask<Void> run() implementation. Gets the status of all the
     * tracked parcels and handles them as appropriate.
     */
    @Override
    public Void run(CmfEntityManager cmfEM) {
        // If inventory loading fails for any cluster, the whole pass is skipped and all jobs stay
        // queued for the next poll.
        Map<DbCluster, ClusterParcelStatus> cluster2parcels = Maps.newHashMap();
        try {
            // Get all parcel status for all clusters.
            ParcelInventory inv = pm.getParcelInventory(cmfEM);
            for (DbCluster cluster : cmfEM.findAllClusters()) {
                cluster2parcels.put(cluster, inv.getParcelStatus(cluster));
            }
        } catch (ParcelException e) {
            LOG.warn("Failed to retrieving parcel status for all clusters", e);
            return null;
        }

        // For each job we want to handle
        for (Job job : Lists.newArrayList(parcel2job.values())) {
            // Get the appropriate cluster status.
            ClusterParcelStatus status = cluster2parcels.get(job.cluster);
            // A job whose cluster is absent from the freshly loaded cluster list is dropped.
            if (status == null) {
                LOG.warn(job.cluster.getName() + " no longer exists. Removing the job.");
                parcel2job.remove(job.parcel);
                continue;
            }

            // Get the current stage for the parcel.
            ClusterParcelStatus.Info stage = status.getInfo(job.parcel);
            if (stage == null) {
                LOG.warn("Attempted to install an unknown parcel " + job.parcel);
                removeJob(job.parcel);
                continue;
            }

            // handleJob returns true when the job should be discarded, whether it completed or
            // failed.
            if (handleJob(cmfEM, job, stage)) {
                removeJob(job.parcel);
            }
        }

        return null;
    }

    private boolean handleJob(CmfEntityManager cmfEM, Job job,
            ClusterParcelStatus.Info stage) {
        LOG.debug("Handling parcel install job : " + job.toString());

        // If the job is complete we drop it.
        if (stage.getStage() == job.target) {
            // Completion is an exact stage match. For a DISTRIBUTED target, a parcel at DOWNLOADED
            // is distributed, and the next pass sees DISTRIBUTED and drops the job.
            return true;
        }

        try {
            // The cluster is re-read by id through the current entity manager rather than using
            // the Job's stored entity.
            DbCluster cluster = cmfEM.findCluster(job.cluster.getId());
            // Stages not listed here trigger no action and return false, so the job is rechecked
            // on a later poll. Each listed step only starts work; progress is observed on later
            // passes.
            switch (stage.getStage()) {
                case AVAILABLE_REMOTELY:
                    pm.downloadParcel(cmfEM, job.parcel.product, job.parcel.version);
                    break;
                case DOWNLOADED:
                    pm.distribute(cmfEM, cluster, job.parcel.product, job.parcel.version);
                    break;
                case DISTRIBUTED:
                    pm.activateParcel(cmfEM, cluster,
                            job.parcel.product, job.parcel.version, false);
                    break;
            }
        } catch (ParcelException e) {
            LOG.warn("Error while installing parcel", e);
            // The diagnostics event is recorded as PARCEL_ACTIVATE whichever of download,
            // distribute or activate failed.
            MessageWithArgs message = ParcelManagerDiagnosticsEventDetails.type2ErrorMessage(
                    Enums.DiagnosticsEventType.PARCEL_ACTIVATE, e.getMessage());
            cmfEM.persistEntity(ParcelHelpers.createDiagnosticsEvent(
                    Enums.DiagnosticsEventType.PARCEL_ACTIVATE,
                    Enums.DiagnosticsEventPhase.FAILURE,
                    job.cluster.getUuid(),
                    job.parcel,
                    message));
            return true;
        } catch (RuntimeException e) {
            LOG.warn("Unexpected error while installing parcel", e);
            // Unexpected runtime errors also drop the job, without a diagnostics event.
            return true;
        }

        return false;
    }

    @VisibleForTesting
    static class Job {
        private final ProductVersion parcel;
        private final DbCluster cluster;
        private final ParcelStage target;

        Job(ProductVersion parcel, DbCluster cluster, ParcelStage target) {
            this.parcel = parcel;
            this.cluster = cluster;
            this.target = target;
        }

        public ProductVersion getParcel() {
            return parcel;
        }

        public DbCluster getCluster() {
            return cluster;
        }

        @Override
        public String toString() {
            return parcel.toString() + " on " + cluster.getName();
        }
    }
}
