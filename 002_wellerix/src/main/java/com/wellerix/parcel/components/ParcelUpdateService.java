/*
 * Runs database tasks for parcels one at a time on a single background daemon thread. Callers pass
 * a DatabaseTask to offerTask, which turns it into a Callable through the CallableFactory and
 * queues it on the worker. initialize has to run before offerTask, because the worker is only
 * created there.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.task.components.CallableFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/**
 * Service that runs background tasks that are related to parcels.
 */
public class ParcelUpdateService {
  private static final Logger LOG = LoggerFactory
      .getLogger(ParcelUpdateService.class);

  private final CallableFactory cf;

  private ListeningExecutorService worker;

  @Autowired
  @VisibleForTesting
  public ParcelUpdateService(CallableFactory cf) {
    this.cf = cf;
  }

  @PostConstruct
  public void initialize() {
    ThreadFactory tf = new ThreadFactoryBuilder()
        .setNameFormat("ParcelUpdateService").setDaemon(true).build();
    // A single thread means queued tasks never overlap, so database work from separate callers
    // runs in the order it was submitted.
    this.worker = MoreExecutors.listeningDecorator(Executors
        .newSingleThreadExecutor(tf));
  }

  @PreDestroy
  public void destroy() {
    if (worker != null) {
      worker.shutdown();
      try {
        // Queued and running tasks get up to 30 seconds to finish. After that, shutdownNow
        // interrupts the running task and drops whatever is still queued.
        if (!worker.awaitTermination(30, TimeUnit.SECONDS)) {
          LOG.info("Interrupting queued tasks after shutdown timeout.");
          worker.shutdownNow();
        }
      } catch (InterruptedException ie) {
        // If the thread calling destroy is itself interrupted while waiting, it stops waiting and
        // forces shutdown at once.
        worker.shutdownNow();
      }
    }
  }

  /**
   * Submits a task for background processing returning a future.
   */
  public <T> ListenableFuture<T> offerTask(DatabaseTask<T> task) {
    Preconditions.checkNotNull(task);
    // A factory that returns null fails here with a NullPointerException, before anything is
    // handed to the executor.
    Callable<T> callable = Preconditions
        .checkNotNull(this.cf.from(task));
    return this.worker.submit(callable);
  }
}
