/*
 * Schedules recurring parcel work and reacts to finished downloads. A tracker on the
 * update-frequency parameter rebuilds a scheduler that periodically hands a repo scan, a remote
 * repo sync and an auto cleanup to ParcelUpdateService, whose single thread does the actual work.
 * A frequency of 0 stops the scheduler. A downloader listener queues an auto-distribute task after
 * each download while automatic distribution is switched on.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTracker;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class runs parcel-specific tasks on a periodic schedule.
 */
@Component
public class PeriodicParcelTasks {
  private static final Logger LOG = LoggerFactory
      .getLogger(PeriodicParcelTasks.class);

  private final ParcelUpdateService pus;
  private final LocalParcelManager lpm;
  private final ParcelManager pm;
  private final ParcelDownloader pd;
  private final ScmParamTrackerStore scmParamTrackerStore;

  private ScheduledExecutorService routineTasksService;

  @Autowired
  PeriodicParcelTasks(ParcelUpdateService pus, LocalParcelManager lpm,
      ParcelManager pm, ParcelDownloader pd, ScmParamTrackerStore spts) {
    this.pus = pus;
    this.lpm = lpm;
    this.pm = pm;
    this.pd = pd;
    this.scmParamTrackerStore = spts;
  }

  @PostConstruct
  public void initialize() {
    this.scmParamTrackerStore.track(ScmParams.PARCEL_UPDATE_FREQUENCY_MINUTES,
        new ScmParamTracker.TrackerRunnable<Long>() {
      @Override
      public void run(ParamSpec<Long> param, Long oldValue, Long newValue) {
        // A null new value leaves the current schedule unchanged.
        if (newValue != null) {
          // The Long is unboxed here, so this compares the number rather than the object
          // reference.
          if (newValue == 0) {
            // Setting update frequency to 0 turns off the task
            PeriodicParcelTasks.this.destroy();
          } else {
            // Setup an on-going series of background tasks
            PeriodicParcelTasks.this.setupRoutineTasks(newValue);
          }
        }
      }
    });

    // When a parcel is downloaded and automatic distribution is enabled,
    // start an effort to distribute it.
    this.pd.addListener(new ParcelDownloader.Listener() {
      @Override
      public void downloaded(String parcelName) {
        // The setting is read on every download, so a change to automatic distribution affects the
        // next downloaded parcel without any restart.
        if (PeriodicParcelTasks.this.scmParamTrackerStore.get(
            ScmParams.PARCEL_DISTRIBUTE_AUTOMATICALLY).booleanValue()) {
          PeriodicParcelTasks.this.pus
              .offerTask(PeriodicParcelTasks.this.pm.autoDistributeTask());
        }
      }
    });
  }

  @PreDestroy
  public void destroy() {
    // shutdown lets a run already in progress finish. Clearing the field means a later non-zero
    // frequency starts a fresh scheduler in setupRoutineTasks.
    if (routineTasksService != null) {
      routineTasksService.shutdown();
      routineTasksService = null;
    }
  }

  /**
   * Synchronized so that overlapping calls cannot each build a scheduler. The old scheduler is
   * shut down first, so only one series of runs stays active.
   */
  private synchronized void setupRoutineTasks(long minutes) {
    if (routineTasksService != null) {
      routineTasksService.shutdown();
      routineTasksService = null;
    }
    routineTasksService = Executors
        .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setDaemon(true).setNameFormat("PeriodicParcelTasks").build());
    // An initial delay of 0 queues the first batch right away, and the fixed delay is counted from
    // the end of one run to the start of the next. For example, minutes = 60 queues the three
    // tasks now and then again about every hour.
    routineTasksService.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        try {
          // The tasks are queued in this order. If one offerTask call throws, the tasks after it
          // are skipped for this round only.
          PeriodicParcelTasks.this.pus.offerTask(PeriodicParcelTasks.this.lpm
              .scanRepoTask());
          PeriodicParcelTasks.this.pus.offerTask(PeriodicParcelTasks.this.pd
              .syncRemoteReposTask());
          PeriodicParcelTasks.this.pus.offerTask(PeriodicParcelTasks.this.pm
              .autoCleanupTask());
        } catch (Exception e) {
          // Just catching any errors to make sure the scheduler doesn't stop
          // running.
          LOG.warn("Unable to schedule all periodic parcel tasks", e);
        }
      }
    }, 0, minutes, TimeUnit.MINUTES);
    LOG.info("Set up periodic parcel tasks every {} minutes.", minutes);
  }

}
