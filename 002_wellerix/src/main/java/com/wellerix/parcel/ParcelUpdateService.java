/*
 * Runs periodically to refresh parcel state. Each run updates local parcel info and starts an
 * asynchronous remote repo sync inside one transaction. If automatic distribution is configured,
 * it then queues a task that waits for downloads to finish and distributes the AVAILABLE parcels
 * in a second transaction. Distribution tasks run on one daemon thread, so queued tasks run one at
 * a time in submission order. The period is read from a tracked config value at creation, and a
 * tracker registered in start() updates it.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTracker;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A periodic service that triggers polling of repositories
 * to update the metadata about the available parcels.
 */
public class ParcelUpdateService extends PeriodicEnterpriseService {
  private static final Logger LOG =
      LoggerFactory.getLogger(ParcelUpdateService.class);

  private final EntityManagerFactory emf;
  private final OperationsManager om;
  private final LocalParcelManager lpm;
  private final ParcelManager pm;
  /**
   * Single-thread executor for distribution tasks; a run that begins while an earlier task is
   * still waiting on downloads queues behind it rather than running in parallel.
   */
  private final ExecutorService distExecutor;

  @VisibleForTesting
  ParcelUpdateService(EntityManagerFactory emf, OperationsManager om,
      LocalParcelManager lpm, ParcelManager pm, Duration period) {
    super(period, "Parcel Update Service");
    this.emf = emf;
    this.om = om;
    this.lpm = lpm;
    this.pm = pm;

    // Daemon threads with the ParcelAutoDistribute- prefix, so a task blocked in its long download
    // wait does not keep the JVM alive.
    ThreadFactory tf = new ThreadFactoryBuilder()
        .setNameFormat("ParcelAutoDistribute-%d")
        .setDaemon(true)
        .build();
    distExecutor = Executors.newFixedThreadPool(1, tf);
  }

  public void run() {
    LOG.info("Updating parcel state based on local filesystem state and remote repos");

    // Stays false if the failure happens before the config read. If a later step in the
    // transaction fails, the value already read is kept and distribution still goes ahead.
    boolean autoDistribute = false;

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      autoDistribute = ScmHandler.getScmConfigValue(ScmParams.PARCEL_DISTRIBUTE_AUTOMATICALLY,
          cmfEM.getScmConfigProvider());
      lpm.updateParcelInfo(cmfEM);
      pm.syncRemoteRepoAsync();

      cmfEM.commit();
    } catch (ParcelException e) {
      LOG.warn("Error occurred while checking for parcel updates", e);
      // Both failure paths roll back the whole transaction, including the local parcel info
      // update, and neither rethrows the exception.
      cmfEM.rollback();
    } catch (RuntimeException e) {
      LOG.warn("Unexpected error while checking for parcel updates", e);
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }

    if (!autoDistribute) {
      return;
    }

    // Autodistribute parcels on the executor after they are downloaded.
    distExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Block until no downloads are running.
        // This will block for a maximum of 12 hours for current downloads to finish
        // before timing out.
        try {
          // The wait is bounded at 12 hours; an interrupt ends the task early without distributing
          // anything.
          lpm.getParcelDownloader().waitUntilNoDownloads(12, TimeUnit.HOURS);
        } catch (InterruptedException e) {
          LOG.warn("Timed out waiting for parcel downloads to finish", e);
          return;
        }

        // Auto distribute the available parcels.
        CmfEntityManager em = new CmfEntityManager(emf);
        try {
          em.begin();

          // Distribute any parcel products that are "AVAILABLE".
          List<DbParcel> availParcels = em.findParcelsByStatus(ParcelStatus.AVAILABLE);
          // The product-to-version map built from the AVAILABLE parcels is what autoDistribute
          // acts on.
          Multimap<String, String> prod2ver = ParcelHelpers.getProduct2Version(availParcels);
          pm.autoDistribute(em, prod2ver);

          em.commit();
        } catch (ParcelException e) {
          LOG.warn("Error occurred while auto distributing downloaded parcels", e);
          em.rollback();
        } catch (RuntimeException e) {
          LOG.warn("Unexpected error while auto distributing parcels", e);
          em.rollback();
        } finally {
          em.close();
        }
      }
    });
  }

  public static ParcelUpdateService create(EntityManagerFactory emf, OperationsManager om,
      final LocalParcelManager lpm, final ParcelManager pm, ScmParamTrackerStore scmParamTrackerStore) {
    // Frequency is read once, in minutes; for example, 60 gives a one-hour period. Later changes
    // reach the service through the tracker set up in start().
    long updateFrequency = scmParamTrackerStore.get(ScmParams.PARCEL_UPDATE_FREQUENCY_MINUTES);
    return new ParcelUpdateService(emf, om, lpm, pm, Duration.standardMinutes(updateFrequency));
  }

  /**
   * @throws RuntimeException if we can't start the service.
   */
  @Override
  public void start() {
    try {
      // The checked start failure is rethrown unchecked, so the period tracker below is only
      // registered after the service has started.
      super.start();
    } catch (EnterpriseServiceException e) {
      throw new RuntimeException("Unable to start periodic parcel update checking service", e);
    }

    new ScmParamTracker<Long>(emf, om, ScmParams.PARCEL_UPDATE_FREQUENCY_MINUTES,
        new ScmParamTracker.TrackerRunnable<Long>() {
          @Override
          public void run(Long oldValue, Long newValue) {
            // A null new value is ignored and the current period is kept; otherwise, for example,
            // 30 becomes a 30-minute period.
            if (newValue != null) {
              ParcelUpdateService.this.updateServicePeriod(Duration.standardMinutes(newValue));
            }
          }
        });
  }
}
