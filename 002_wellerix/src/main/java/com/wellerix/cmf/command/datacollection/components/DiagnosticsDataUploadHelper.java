/*
 * Builds and drives diagnostics-bundle commands. It assembles the ordered step list, runs data
 * estimators and archivers on separate daemon thread pools, runs uploads one at a time on a single
 * thread, and keeps per-command state in an idle-expiring cache. The estimator pool is built in
 * the constructor with 25 threads. The archiver pool is created on the first runArchivers call,
 * sized from the host count and the configured thread limit, and then kept for the helper's
 * lifetime. Each batch submitted through submitAll gets one scheduled sweep that cancels whatever
 * has not finished by its timeout.
 */
package com.wellerix.cmf.command.datacollection.components;

import com.wellerix.cmf.command.datacollection.DataArchiver;
import com.wellerix.cmf.command.datacollection.DataArchiverCategory;
import com.wellerix.cmf.command.datacollection.DataArchiverCmdWork;
import com.wellerix.cmf.command.datacollection.DataArchiverFactory;
import com.wellerix.cmf.command.datacollection.DataEstimator;
import com.wellerix.cmf.command.datacollection.DataEstimatorFactory;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundleArchiveCreatorCmdWork;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundlePreArchivingSetupCmdWork;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundleUploaderCmdWork;
import com.wellerix.cmf.command.datacollection.DiagnosticsDataUploadCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.MutableInterval;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticsDataUploadHelper {
  /**
   * Stages timed through setStartInstant and setEndInstant on the command state.
   */
  public enum CommandStage {
    DATA_GATHERING,
    COLLECTION,
    ARCHIVING,
    UPLOADING
  }

  public enum ArchiveType {
    YARN_APPLICATION_DIAGNOSTICS_BUNDLE,
    REPLICATION_DIAGNOSTICS_BUNDLE,
    GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE,
    IMPALA_DIAG_BUNDLE
  }

  /**
   * Not final: the first archiver pool setup overwrites it based on the host count, so 30 minutes
   * holds only before that; being static, the new value is shared by every instance.
   */
  private static Duration ABORT_ARCHIVERS_AFTER_MINUTES = Duration.standardMinutes(30);
  /**
   * Read once at class load from the named system property; Integer.getInteger returns the default
   * of 10 when the property is absent or not a valid integer.
   */
  private static final Duration ABORT_ESTIMATORS_AFTER_MINUTES = Duration.standardMinutes(Integer.getInteger(
      "com.wellerix.cmf.command.datacollection.DiagnosticsDataUpload.ABORT_ESTIMATORS_AFTER_MINUTES", 10));
  private static final int DEFAULT_NUM_DATA_ESTIMATORS = 25;

  private final ListeningExecutorService phoneHomeExecutorService;
  /**
   * Null until initDataArchiverExecutorServiceBasedOnHeuristics first runs; after that it is
   * reused, so its size reflects the host count seen at that first call.
   */
  private ListeningExecutorService dataArchiverExecutorService;
  private final ListeningExecutorService dataEstimatorExecutorService;

  /**
   * Single thread that runs the cancellation sweeps scheduled by submitAll.
   */
  private final ScheduledExecutorService monitorTasks;
  private final DataArchiverFactory dataArchiverFactory;
  private final DataEstimatorFactory dataEstimatorFactory;
  /**
   * Keyed by command ID.
   */
  private Cache<Long, DiagnosticsDataCollectionCommandState> commandStates = CacheBuilder.newBuilder()
      .expireAfterAccess(60, TimeUnit.MINUTES).build();

  /**
   * Sizes the archiver thread pool from the number of hosts and the configured
   * maximum thread count, and scales the archiver timeout with the number of hosts.
   */
  private void initDataArchiverExecutorServiceBasedOnHeuristics(CmdWorkCtx ctx) {
    // Initialize once.
    if (dataArchiverExecutorService != null) {
      // Later calls return here, so neither the pool size nor the archiver timeout is recomputed
      // when the host count or settings change.
      return;
    }

    CmfEntityManager cmfEM = ctx.getCmfEM();
    ScmParamTrackerStore scmParamTrackerStore = ctx.getServiceDataProvider().getScmParamTrackerStore();
    Long noOfHosts = cmfEM.countHosts();
    // A count of zero is raised to one, so the timeout formula sees at least one host and the pool
    // can get at least one thread.
    noOfHosts = noOfHosts == 0 ? 1L : noOfHosts;
    Long diagBundleMaxThreads = scmParamTrackerStore.get(ScmParams.DIAG_BUNDLE_MAX_THREADS);
    // The Timeout Scale Factor is Minutes per Host
    Double diagBundleTimeoutScaleFactor = scmParamTrackerStore.get(ScmParams.DIAG_BUNDLE_SCALE_OUT_FACTOR);

    // The internal Thread Max will be the _lowest_ of the CONFIGURED Max Threads, and the Estimate HOSTS
    int numOfDataArchivers = (int) Long.min(diagBundleMaxThreads, noOfHosts);
    // Example: 100 hosts with a factor of 0.5 give 4 + 50 = 54 minutes, while 10 hosts with 0.5
    // give 9, which is raised to the 15-minute floor; the product is truncated to whole minutes
    // before 4 is added.
    ABORT_ARCHIVERS_AFTER_MINUTES = Duration.standardMinutes(Long.max(15,(4 + (long)(noOfHosts*diagBundleTimeoutScaleFactor))));

    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
    tfb.setNameFormat("DataArchiver-%d");
    tfb.setDaemon(true);

    // With a configured maximum of 10 and 100 hosts the pool has 10 threads, and with 3 hosts it
    // has 3; Executors.newFixedThreadPool throws IllegalArgumentException if the configured
    // maximum is zero or less.
    dataArchiverExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(numOfDataArchivers,
      tfb.build()));
  }

  /**
   * One ThreadFactoryBuilder is reused for every pool; each factory is built right after its name
   * format is set, so each pool names its threads with its own prefix.
   */
  public DiagnosticsDataUploadHelper() {

    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
    tfb.setNameFormat("PhoneHomeCallable-%d");
    tfb.setDaemon(true);
    // One thread, so uploads queued through enqueuePhoneHome run one at a time in submission
    // order.
    phoneHomeExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, tfb.build()));

    dataArchiverFactory = new DataArchiverFactory();

    tfb.setNameFormat("DataEstimator-%d");
    tfb.setDaemon(true);
    dataEstimatorExecutorService = MoreExecutors.listeningDecorator(
        Executors.newFixedThreadPool(DEFAULT_NUM_DATA_ESTIMATORS, tfb.build()));
    dataEstimatorFactory = new DataEstimatorFactory();

    tfb.setNameFormat("DiagnosticsDataUploadHelper.Monitor-%d");
    tfb.setDaemon(true);
    monitorTasks = Executors.newScheduledThreadPool(1, tfb.build());

  }

  /**
   * The steps run in this order: the caller's collection steps, pre-archiving setup stamped with
   * the current instant, one archiver step per category, bundle creation, and then upload only
   * when phone-home is requested. For example, categories A and COLLECT_SERVICE_DIAGNOSTICS with
   * skipArchivingSvcDiagnostics set to true give a single archiver step.
   */
  public SeqCmdWork createDiagnosticsDataUploadCmdWorkFor(List<CmdStep> dataCollectionSteps, String diagnosticsFilesKey,
      DiagnosticsDataUploadCmdArgs args, List<DataArchiverCategory> dataArchiverCategories,
      boolean skipArchivingSvcDiagnostics) {
    // Copied so that the caller's list is left unchanged.
    List<CmdStep> steps = Lists.newArrayList(dataCollectionSteps);
    steps.add(CmdStep.of(DiagnosticsBundlePreArchivingSetupCmdWork.of(args, diagnosticsFilesKey, new Instant())));
    for (DataArchiverCategory category : dataArchiverCategories) {
      if (category.equals(DataArchiverCategory.COLLECT_SERVICE_DIAGNOSTICS) && skipArchivingSvcDiagnostics) {
        continue; //Don't do anything.
      }
      steps.add(CmdStep.of(DataArchiverCmdWork.of(category), true));
    }
    steps.add(CmdStep.of(DiagnosticsBundleArchiveCreatorCmdWork.of()));
    if (args.isPhoneHome()) {
      steps.add(CmdStep.of(DiagnosticsBundleUploaderCmdWork.of(), true));
    }
    return SeqCmdWork.of(steps);
  }

  /**
   * Holds state that is accumulated throughout a data collection command. This state is relevant only to the
   * currently-running data collection command so is stored in memory, and is only kept around temporarily (if not
   * automatically purged, becomes eligible for purging after 60 minutes).
   */
  public static class DiagnosticsDataCollectionCommandState {

    /**
     * EnumMap keeps stages in declaration order; each value is the interval opened by
     * setStartInstant.
     */
    private Map<CommandStage, MutableInterval> stageStopwatches = Maps.newEnumMap(CommandStage.class);
    /**
     * Concurrent because the performance reporter built in runArchivers writes to it from archiver
     * pool threads.
     */
    private Map<String, Long> archiverPerformance = new ConcurrentHashMap<String, Long>();

    private File archiveDir;
    private boolean isTmpLocationOverridden;
    private DiagnosticsDataUploadCmdArgs arguments;
    private ListenableFuture<Void> uploadFuture;
    private Map<DataArchiverCategory, List<Future<Void>>> dataArchiverFutures = Maps
        .newEnumMap(DataArchiverCategory.class);
    private List<Future<Long>> dataEstimatorFutures = Lists.newArrayList();

    public File getArchiveDir() {
      return archiveDir;
    }

    public void setArchiveDir(File archiveDir) {
      this.archiveDir = archiveDir;
    }

    public Map<String, Long> getArchiverPerformance() {
      return archiverPerformance;
    }

    public boolean isTmpLocationOverridden() {
      return isTmpLocationOverridden;
    }

    public void setTmpLocationOverridden(boolean isTmpLocationOverridden) {
      this.isTmpLocationOverridden = isTmpLocationOverridden;
    }

    public DiagnosticsDataUploadCmdArgs getArguments() {
      return arguments;
    }

    public void setArguments(DiagnosticsDataUploadCmdArgs arguments) {
      this.arguments = arguments;
    }

    public void setUploadFuture(ListenableFuture<Void> uploadFuture) {
      this.uploadFuture = uploadFuture;
    }

    public ListenableFuture<Void> getUploadFuture() {
      return uploadFuture;
    }

    public Map<CommandStage, MutableInterval> getStageStopwatches() {
      return stageStopwatches;
    }

    public void setStartInstant(CommandStage stage, Instant startInstant) {
      // MutableInterval needs an end at creation, so a placeholder ten days after the start is
      // used until setEndInstant replaces it; a stage that has not ended reports that ten-day
      // span.
      MutableInterval interval = new MutableInterval(startInstant, startInstant.plus(Duration.standardDays(10)));
      stageStopwatches.put(stage, interval);
    }

    /**
     * Does nothing for a stage that was never started; MutableInterval.setEnd throws
     * IllegalArgumentException if endInstant is before the stored start.
     */
    public void setEndInstant(CommandStage stage, Instant endInstant) {
      MutableInterval stopWatch = stageStopwatches.get(stage);
      if(stopWatch != null) {
        stopWatch.setEnd(endInstant);
      }
    }

    public Map<DataArchiverCategory, List<Future<Void>>> getDataArchiverFutures() {
      return dataArchiverFutures;
    }

    public List<Future<Long>> getDataEstimatorFutures() {
      return dataEstimatorFutures;
    }

  }

  @SuppressWarnings("checkstyle:hiddenfield")
  public List<Future<Long>> runEstimators(DiagnosticsDataUploadCmdArgs args, CmdWorkCtx ctx)
      throws InterruptedException {
    // All estimators in the batch share one timeout, fixed at class load and counted from the
    // moment of submission.
    List<DataEstimator> dataEstimator = dataEstimatorFactory.createEstimators(args, ctx);
    return submitAll(dataEstimatorExecutorService, dataEstimator, ABORT_ESTIMATORS_AFTER_MINUTES.getStandardMinutes(),
        TimeUnit.MINUTES);
  }

  @SuppressWarnings("checkstyle:hiddenfield")
  public List<Future<Void>> runArchivers(DataArchiverCategory archiverCategory, CmdWorkCtx ctx)
      throws InterruptedException {
    // Must run before getArchiveExpiryMinutes is read below, because on the first call it creates
    // the pool and overwrites ABORT_ARCHIVERS_AFTER_MINUTES.
    initDataArchiverExecutorServiceBasedOnHeuristics(ctx);
    // Looks up or creates this command's state; the archivers receive both the state and the
    // arguments stored in it.
    DiagnosticsDataCollectionCommandState commandState = getCommandState(ctx.getCommandId());
    List<DataArchiver> archivers = getDataArchiverFactory().createArchivers(archiverCategory,
        commandState.getArguments(), commandState, ctx);
    // Records each archiver's timings in this command's state; a repeated key overwrites the
    // earlier value.
    DataArchiver.PerformanceDataReporter performanceReporter = new DataArchiver.PerformanceDataReporter() {
      @Override
      public void addPerfData(String key, long millis) {
        commandState.getArchiverPerformance().put(key, millis);
      }
    };
    for (DataArchiver da : archivers) {
      da.setPerformanceReporter(performanceReporter);
    }
    return submitAll(dataArchiverExecutorService, archivers, getArchiveExpiryMinutes(), TimeUnit.MINUTES);
  }

  public ListenableFuture<Void> enqueuePhoneHome(Callable<Void> uploadCallable) {
    // Returns at once; the callable runs later on the single phone-home thread, after any uploads
    // queued before it.
    return phoneHomeExecutorService.submit(uploadCallable);
  }

  public DiagnosticsDataCollectionCommandState getCommandState(long commandId) {
    // Each lookup resets the 60-minute idle expiry; a missing or expired entry is replaced by a
    // fresh empty state, so anything stored before expiry is lost.
    DiagnosticsDataCollectionCommandState commandState = commandStates.getIfPresent(commandId);
    if (commandState == null) {
      commandState = new DiagnosticsDataCollectionCommandState();
      commandStates.put(commandId, commandState);
    }
    return commandState;
  }

  @VisibleForTesting
  protected DataArchiverFactory getDataArchiverFactory() {
    return dataArchiverFactory;
  }

  @VisibleForTesting
  protected long getArchiveExpiryMinutes() {
    // Returns the value set by the first archiver pool setup, or 30 minutes if that setup has not
    // run yet.
    return ABORT_ARCHIVERS_AFTER_MINUTES.getStandardMinutes();
  }

  /**
   * Submits all the collections to the executor and schedules cancellation of any pending
   * tasks once the timeout past.
   *
   * @return A list of futures corresponding to the tasks submitted.
   */
  private <T> List<Future<T>> submitAll(ListeningExecutorService executors, List<? extends Callable<T>> tasks,
      long timeout, TimeUnit unit) {
    // Sized to the task count; the sweep below reads this same list but does not change it.
    final List<Future<T>> result = Lists.newArrayListWithCapacity(tasks.size());
    for (Callable<T> task : tasks) {
      result.add(executors.submit(task));
    }
    // One sweep per batch, timed from now, so tasks still queued behind others get less time to
    // run. cancel(true) interrupts tasks that are running, and get on a cancelled future throws
    // CancellationException. An empty task list still schedules a sweep, which does nothing.
    monitorTasks.schedule(new Runnable() {
      @Override
      public void run() {
        for (Future<T> f : result) {
          if (!f.isDone()) {
            f.cancel(true);
          }
        }
      }
    }, timeout, unit);
    return result;
  }

}
