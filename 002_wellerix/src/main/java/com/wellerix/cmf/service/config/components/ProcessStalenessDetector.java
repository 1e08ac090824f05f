package com.wellerix.cmf.service.config.components;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.config.ClientConfigDiffer;
import com.wellerix.cmf.service.config.ClientMetadataDiffer;
import com.wellerix.cmf.service.config.ConfigFilesDiffer;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EnvironmentDiffer;
import com.wellerix.cmf.service.config.ParcelsDiffer;
import com.wellerix.cmf.service.config.ProcessDiffer;
import com.wellerix.cmf.service.config.ResourcesDiffer;
import com.wellerix.cmf.service.config.UserGroupDiffer;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.common.MovingStats;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Detects configuration staleness of daemon processes and client configs.
 *
 * The check covers:
 *  1. Comparing daemon process objects to the process objects that would be
 *     generated if the process was to be (re)started.
 *  2. Comparing client config objects to what would be currently generated.
 *
 * The new staleness statuses are collected in a {@link StalenessCheckResult}.
 */
@Component
public class ProcessStalenessDetector {

  private static final Logger LOG =
      LoggerFactory.getLogger(ProcessStalenessDetector.class);

  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private static final Predicate<Object> FILTER_OUT_NULL =
      new Predicate<Object>() {
        @Override
        public boolean apply(Object input) {
          return input != null;
        }
      };

  private static final long DEFAULT_RETRY_WAIT_DURATION
      = TimeUnit.MINUTES.toMillis(1);
  private static final int DEFAULT_MAX_RETRIES = 10;

  /**
   * Made unique per class load so the moving stats of this detector are not mixed with another
   * instance's key.
   */
  private static String EXECUTION_TIME =
      "ProcessStalenessDetector-EXECUTION_TIME-"
          + UUID.randomUUID().toString();

  private static final int WINDOW_SIZE = 1000;

  /**
   * Strategy used to detect staleness.
   */
  public static final StalenessDetectionStrategy STALENESS_DETECTION_STRATEGY =
      StalenessDetectionStrategy.valueOf(System.getProperty(
      "com.wellerix.cmf.service.config.components.ProcessStalenessDetector.STALENESS_DETECTION_STRATEGY",
      StalenessDetectionStrategy.FULL_CHECK.toString()));

  /**
   * The default process differs.
   */
  public static final List<ProcessDiffer> PROCESS_DIFFERS =
      ImmutableList.of(
          new ConfigFilesDiffer(),
          new EnvironmentDiffer(),
          new UserGroupDiffer(),
          new ResourcesDiffer(),
          new ParcelsDiffer()
      );

  /**
   * The default client config differs.
   */
  private static final List<ClientConfigDiffer> CLIENT_CONFIG_DIFFERS =
      ImmutableList.of(
          new ConfigFilesDiffer(),
          new ClientMetadataDiffer(),
          new ParcelsDiffer()
      );


  /**
   * Describes the overall status of a staleness check.
   */
  public static class StalenessCheckResult {
    public enum Status {SUCCESS, FAILURE, ABORT};

    /**
     * Starts as FAILURE, so a result returned early by an exception reads as failed.
     */
    public volatile Status status = Status.FAILURE;

    /**
     * Role id to staleness fingerprint.
     */
    public final Map<Long, ProcessStalenessStatusFingerprint> newRoleStatuses =
        Maps.newConcurrentMap();
    /**
     * A client config id to staleness status.
     */
    public final Map<Long, ConfigStalenessStatus> newClientConfigStatuses =
        Maps.newConcurrentMap();
  }


  /**
   * A fingerprint of a process that contains the staleness status.
   *
   * This is used to detect if the process has changed in between a staleness
   * check and reading the result. If so, the staleness result is ignored.
   */
  public static class ProcessStalenessStatusFingerprint {
    public final ConfigStalenessStatus configStalenessStatus;
    public final Long processId;
    public final long configGeneration;

    public ProcessStalenessStatusFingerprint(
        ConfigStalenessStatus configStalenessStatus,
        DbProcess process) {
      this.configStalenessStatus = configStalenessStatus;
      this.processId = process.getId();
      this.configGeneration = process.getConfigurationDataGeneration();
    }

    public boolean isUpdateValid(DbProcess process) {
      // A staleness other than STALE_REFRESHABLE only needs the same process; STALE_REFRESHABLE
      // also needs an unchanged config generation, since a refresh may already have changed it.
      return process.getId().equals(processId)
          && (configStalenessStatus != ConfigStalenessStatus.STALE_REFRESHABLE
              || process.getConfigurationDataGeneration() == configGeneration);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ProcessStalenessStatusFingerprint)) {
        return false;
      }
      ProcessStalenessStatusFingerprint other =
          (ProcessStalenessStatusFingerprint) o;

      return Objects.equal(configStalenessStatus, other.configStalenessStatus)
          && Objects.equal(processId, other.processId)
          && Objects.equal(configGeneration, other.configGeneration);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(configStalenessStatus, processId, configGeneration);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(ProcessStalenessStatusFingerprint.class)
          .add("configStalenessStatus", configStalenessStatus)
          .add("processId", processId)
          .add("configGeneration", configGeneration)
          .toString();
    }
  }

  /**
   * Define/group a set of roles.
   */
  public interface LogicalRoleGroup {
    /**
     * Used to request the roles inside this logical role group.
     */
    @SuppressWarnings("deprecation")
    Collection<DbRole> getRoles(CmfEntityManager cmf);
  }

  /**
   * A strategy used to define the staleness detection phase.
   *
   * It controls the tasks used to check the staleness of a service's roles.
   */
  public enum StalenessDetectionStrategy {
    /**
     * Perform a full check of all roles.
     */
    FULL_CHECK {
      /**
       * Checks every valid role of the service on its own.
       */
      @Override
      public Collection<LogicalRoleGroup> findRoles(
          ServiceHandlerRegistry shr, DbService service) {
        return internalBuildSingletonLRG(shr, service, service.getRoles());
      }
    },

    /**
     * Perform a quick check of roles.
     */
    QUICK_CHECK {
      /**
       * Checks roles with overrides on their own, and groups the remaining
       * valid roles of each role config group into one logical role group.
       */
      @Override
      public Collection<LogicalRoleGroup> findRoles(
          ServiceHandlerRegistry shr, DbService service) {
        ImmutableList.Builder<LogicalRoleGroup> result =
            ImmutableList.builder();

        // Get the roles that have overrides.
        Set<DbRole> rolesWithOverrides =
            service.getRolesWithOverrides(ImmutableSet.of(
            "role_jceks_password"));
        LOG.debug("Found {} roles with overrides for service {}",
            rolesWithOverrides.size(), service.getName());
        // Add the "singleton" LRG with the list of roles that have overrides.
        result.addAll(internalBuildSingletonLRG(
            shr, service, rolesWithOverrides));

        // The roles of a role config group (RCG) that have no overrides see
        // the same configuration, so they are grouped into one LRG per RCG.
        for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
          Set<Long> rolesWithNoOverrides = Sets.newHashSet();
          String rcgName = rcg.getName();
          // Roles with overrides are excluded because they were already added as singleton groups
          // above.
          Iterator i = Sets.difference(
              rcg.getRoles(), rolesWithOverrides).iterator();
          while (i.hasNext()) {
            DbRole role = (DbRole) i.next();
            if (isValidRoleForStalenessCheck(shr, service, role)) {
              rolesWithNoOverrides.add(role.getId());
            }
          }
          if (rolesWithNoOverrides.isEmpty()) {
            continue;
          }

          // Add to the set of LRGs to run the typical daemon check.
          result.add(new LogicalRoleGroup() {
            @Override
            public Collection<DbRole> getRoles(CmfEntityManager cmf) {
              // Roles are reloaded by id in the task's own entity manager; deleted roles simply
              // drop out.
              return cmf.findRoles(Lists.newArrayList(rolesWithNoOverrides));
            }
            @Override
            public String toString() {
              return String.format("LRG-RCG(%s)-roles-with-no-overrides", rcgName);
            }
          });
        }

        return result.build();
      }
    };

    /**
     * Finds the roles that will be checked.
     *
     * The returned collection of LogicalRoleGroup is based in this detection
     * strategy and on the service.
     */
    public abstract Collection<LogicalRoleGroup> findRoles(
        ServiceHandlerRegistry shr, DbService service);

    /**
     * Validate if the role should be considered for the staleness detection
     * checks.
     */
    protected static boolean isValidRoleForStalenessCheck(
        ServiceHandlerRegistry shr,
        DbService service,
        DbRole role) {
      // Ignore unsupported roles.
      if (!shr.get(service).isSupported(role.getRoleType())) {
        LOG.warn("Skipping unsupported role {}", role);
        return false;
      }

      // Only when running
      if (!RoleState.RUNNING_ROLE_STATES
          .contains(role.getConfiguredStatusEnum())) {
        return false;
      }

      RoleHandler roleHandler = shr.getRoleHandler(role);

      // Only daemons.
      if (!roleHandler.isDaemon()) {
        return false;
      }

      return true;
    }

    /**
     * Builds a singleton LRG for each role that is valid for the staleness
     * check.
     */
    protected static Collection<LogicalRoleGroup> internalBuildSingletonLRG(
        ServiceHandlerRegistry shr,
        DbService service,
        Set<DbRole> roles) {
      ImmutableList.Builder<LogicalRoleGroup> result =
          ImmutableList.builder();
      Iterator i = roles.iterator();
      while (i.hasNext()) {
        DbRole role = (DbRole) i.next();
        if (!isValidRoleForStalenessCheck(shr, service, role)) {
          continue;
        }

        final Long roleId = role.getId();
        final String name = role.getName();
        result.add(new LogicalRoleGroup() {
          @Override
          public Collection<DbRole> getRoles(CmfEntityManager cmf) {
            // Empty if the role has been deleted in the meantime.
            return Collections2.filter(
                Collections.singleton(cmf.findRole(roleId)),
                FILTER_OUT_NULL);
          }
          @Override
          public String toString() {
            return String.format("singleton-LRG-%s(%s)", name, roleId);
          }
        });
      }
      return result.build();
    }
  }

  private final PrototypeFactory<CmfEntityManager> cmfEMFactory;
  private final ServiceHandlerRegistry shr;
  private final ListeningExecutorService executorService;
  private final List<ProcessDiffer> processDiffers;
  private final List<ClientConfigDiffer> clientConfigDiffers;
  private final Semaphore commandRequests;
  private final Map<Future<StalenessCheckResult>, ProcessStalenessCheck>
      result2stalenessCheck = Maps.newHashMap();
  private final Map<Long, Future<StalenessCheckResult>> cmdId2result =
      Maps.newHashMap();
  private final ConfigHelper configCacheContainer;

  /**
   * The current result, if any, for getStalenessCheckResult().
   *
   * Guarded by (synchronized on) 'this'.
   */
  private ListenableFuture<StalenessCheckResult> currentResult;

  /**
   * The next check number to use when generating a staleness check result.
   *
   * Guarded by (synchronized on) 'this'.
   */
  private volatile long stalenessCheckNumber =
      INITIAL_STALENESS_CHECK_NUMBER;

  /**
   * The staleness check number for the last successfully perform staleness
   * check.
   *
   * Guarded by (synchronized on) 'this'.
   */
  private volatile long lastSuccessCheckNumber =
      INITIAL_STALENESS_CHECK_NUMBER - 1;

  /**
   * The result type of the last check.
   *
   * Guarded by (synchronized on) 'this'.
   */
  private volatile StalenessCheckResult.Status lastCheckStatus = null;

  private ExecutorService stalenessCheckThreadPool;

  private int totalStalenessCheckThreads;

  @Autowired
  public ProcessStalenessDetector(
      PrototypeFactory<CmfEntityManager> cmfEMFactory,
      ServiceHandlerRegistry shr,
      ConfigHelper configCacheContainer,
      @Qualifier("commandRequestsBean") Semaphore commandRequests) {
    this(cmfEMFactory,
         shr,
         configCacheContainer,
         commandRequests,
         Executors.newFixedThreadPool(1,
             new ThreadFactoryBuilder()
              .setNameFormat("ProcessStalenessDetector-%d")
              .setDaemon(true)
              .build()));
  }

  @VisibleForTesting
  ProcessStalenessDetector(
      PrototypeFactory<CmfEntityManager> cmfEMFactory,
      ServiceHandlerRegistry shr,
      ConfigHelper configCacheContainer,
      Semaphore commandRequests,
      ExecutorService executorService) {
    this(cmfEMFactory,
         shr,
         configCacheContainer,
         commandRequests,
         MoreExecutors.listeningDecorator(executorService),
         PROCESS_DIFFERS,
         CLIENT_CONFIG_DIFFERS);

  }

  @VisibleForTesting
  ProcessStalenessDetector(
      PrototypeFactory<CmfEntityManager> cmfEMFactory,
      ServiceHandlerRegistry shr,
      ConfigHelper configCacheContainer,
      Semaphore commandRequests,
      ListeningExecutorService executorService,
      List<ProcessDiffer> processDiffers,
      List<ClientConfigDiffer> clientConfigDiffers) {
    this.cmfEMFactory = cmfEMFactory;
    this.shr = shr;
    this.commandRequests = commandRequests;
    this.executorService = executorService;
    this.processDiffers = processDiffers;
    this.clientConfigDiffers = clientConfigDiffers;
    this.configCacheContainer = configCacheContainer;

    LOG.info("Initial staleness check number {}", stalenessCheckNumber);
  }

  @PostConstruct
  public void initializeThreadPool() {
    Integer n = Integer.getInteger("com.wellerix.cmf.stalenessCheck.PoolSize");
    if (n == null) {
      //default to half the number of available processors
      n = Runtime.getRuntime().availableProcessors()/2;
    }
    // At least one thread, since half the processors rounds down to 0 on a single-processor host
    // and a pool size of 0 is rejected.
    totalStalenessCheckThreads = Math.max(1, n);
    stalenessCheckThreadPool =
        Executors.newFixedThreadPool(totalStalenessCheckThreads,
                                     new ThreadFactoryBuilder()
                                       .setNameFormat("Staleness-Detector-%s")
                                       .setDaemon(true)
                                       .build());
    LOG.info("Staleness check will use thread pool of size {}",
             totalStalenessCheckThreads);
  }

  @PreDestroy
  public void cleanup() {
    if (stalenessCheckThreadPool != null) {
      stalenessCheckThreadPool.shutdownNow();
    }
  }

  public List<ProcessDiffer> getProcessDiffers() {
    return processDiffers;
  }

  public List<ClientConfigDiffer> getClientConfigDiffers() {
    return clientConfigDiffers;
  }

  /**
   * Get the result of the staleness check associated with a command.
   *
   * If a result is already associated with the id, it is returned; once it
   * is done, the association is removed.
   *
   * Otherwise a new staleness check is started (cancelling a still running
   * one), associated with the id and returned.
   *
   * @param cmdId An id to associate with the result.
   */
  public synchronized Future<StalenessCheckResult> getStalenessCheckResult(
                                                            Long cmdId) {
    Future<StalenessCheckResult> result = cmdId2result.get(cmdId);
    if (result != null) {
      // Only a finished result is unmapped; an unfinished one is returned again so repeated polls
      // with the same id share one check.
      if (result.isDone())  {
        // kill mapping if complete
        cmdId2result.remove(cmdId);
        result2stalenessCheck.remove(result);
      }

      return result;
    }

    // No result yet for this id; start a new check.
    if (currentResult != null && !currentResult.isDone()) {
      // cancel the future, then explicitly cancel the running check
      currentResult.cancel(false);
      // The check object is cancelled too because cancel(false) does not interrupt the running
      // task; its tasks poll the flag and mark the result ABORT.
      result2stalenessCheck.get(currentResult).cancel();
    }

    final ProcessStalenessCheck psc =
        new ProcessStalenessCheck(DEFAULT_RETRY_WAIT_DURATION,
                                  DEFAULT_MAX_RETRIES);
    currentResult = executorService.submit(psc);
    // The number is taken after submit and bound into the callback, so a later check cannot
    // overwrite which number a success records.
    final long thisCheckNumber = stalenessCheckNumber++;
    Futures.addCallback(currentResult, new FutureCallback<StalenessCheckResult>() {
        @Override
        public void onSuccess(StalenessCheckResult result) {
          // A permit is released only on success; a failed or cancelled future releases nothing
          // here.
          commandRequests.release();
          lastCheckStatus = result.status;
          if (result.status == StalenessCheckResult.Status.SUCCESS) {
            lastSuccessCheckNumber = thisCheckNumber;
          }
        }
        @Override
        public void onFailure(Throwable t) {
          // Null marks a check that threw, as opposed to one that returned FAILURE or ABORT.
          lastCheckStatus = null;
        }
    }, MoreExecutors.newDirectExecutorService());

      // The mapping stays until a caller sees the future done, so isStalenessCheckPending stays
      // true for a finished but unread result.
      cmdId2result.put(cmdId, currentResult);
      result2stalenessCheck.put(currentResult, psc);
    return currentResult;
  }

  /**
   * @return the last status of the staleness check.  The status will be
   *         null if the last staleness check threw an exception.
   */
  public synchronized StalenessCheckResult.Status getLastCheckStatus() {
    return lastCheckStatus;
  }

  public synchronized boolean isStalenessCheckPending() {
    return currentResult != null
        && result2stalenessCheck.containsKey(currentResult);
  }

  public synchronized long getCurrentStalenessCheckNumber() {
    return stalenessCheckNumber;
  }


  /**
   * Clock-based start value so check numbers from a later server start exceed those handed out
   * before.
   */
  @VisibleForTesting
  static final long INITIAL_STALENESS_CHECK_NUMBER = System.currentTimeMillis();

  public synchronized boolean hasBeenChecked() {
    // True once any check has been started, since each start advances the number.
    return stalenessCheckNumber > INITIAL_STALENESS_CHECK_NUMBER;
  }

  public synchronized boolean hadSuccessSince(long atLeast) {
    // Sound only because check numbers grow monotonically; the initial value minus one means no
    // success yet.
    return atLeast <= lastSuccessCheckNumber;
  }

  @VisibleForTesting
  class ProcessStalenessCheck implements Callable<StalenessCheckResult> {
    private final long retryWaitDurationMillis;
    private final int maxRetries;
    private volatile boolean cancelled = false;

    public ProcessStalenessCheck(long retryWaitDurationMillis, int maxRetries) {
      this.retryWaitDurationMillis = retryWaitDurationMillis;
      this.maxRetries = maxRetries;
    }

    void cancel() {
      cancelled = true;
    }

    @VisibleForTesting
    boolean isCancelled() {
      return cancelled;
    }

    @Override
    public StalenessCheckResult call() throws Exception {
      // A check cancelled before it began running reports ABORT without touching the database.
      if (isCancelled()) {
        StalenessCheckResult result = new StalenessCheckResult();
        result.status = StalenessCheckResult.Status.ABORT;
        return result;
      }

      int attempt = 0;
      // Retries wait between attempts via sleep, which tests can override; an interrupt while
      // waiting aborts the check.
      while (true) {
        attempt++;
        StalenessCheckResult result = doCheck();
        // ABORT and SUCCESS return at once; only FAILURE is retried, up to maxRetries attempts in
        // total counting the first.
        if (result.status != StalenessCheckResult.Status.FAILURE
            || attempt >= maxRetries) {
          return result;
        }

        try {
          sleep(retryWaitDurationMillis);
        } catch (InterruptedException ie) {
          LOG.info(
              "Interrupted while waiting before a staleness check retry, aborting.");
          result.status = StalenessCheckResult.Status.ABORT;
          return result;
        }

        // Cancellation is rechecked after the wait so a cancelled check does not start another
        // full pass.
        if (isCancelled()) {
          result.status = StalenessCheckResult.Status.ABORT;
          return result;
        }

        LOG.info("Retrying staleness detection.");
      }
    }


    StalenessCheckResult doCheck() {
      Instant start = new Instant();
      CmfEntityManager cmfEM = cmfEMFactory.create(CmfEntityManager.class);
      try {
        // push a cache for use our traversal
        cmfEM.beginForRollbackAndReadonly();
        configCacheContainer.enableCache(cmfEM);

        StalenessCheckResult result = doCheck(cmfEM);

        if (result.status == StalenessCheckResult.Status.SUCCESS) {
          LOG.info("Staleness check done. Duration: {} ",
              new Duration(start, new Instant()));
        } else {
          LOG.info("Staleness check not completed: {}", result.status);
        }

        MovingStats.Stats executionStats = MovingStats.getStats(EXECUTION_TIME);
        LOG.info("Staleness check execution stats: " +
                "average={}ms, min={}ms, max={}ms.",
            executionStats.average, executionStats.min, executionStats.max);
        return result;
      } catch (Exception e) {
        LOG.warn("Encountered exception while performing staleness check", e);
        // A fresh result has status FAILURE, which makes call() retry.
        return new StalenessCheckResult();
      } finally {
        // pop the top cache and clear the memoized results
        configCacheContainer.disableCache(cmfEM);
        cmfEM.close();
      }
    }

    // note: cmfEM is fully set up by the caller
    @SuppressWarnings("deprecation")
    @VisibleForTesting
    StalenessCheckResult doCheck(CmfEntityManager cmfEM)
        throws InterruptedException, ExecutionException {
      StalenessCheckResult result = new StalenessCheckResult();

      List<Function<CmfEntityManager,Void>> tasks = Lists.newLinkedList();
      long roleStalenessCheckCount = 0;
      long totalRolesCount = 0;
      for (DbService service : cmfEM.findAllServices()) {
        if (!shr.isSupported(service)) {
          LOG.warn("Skipping unsupported service {}", service);
          continue;
        }

        totalRolesCount += service.getRoles().size();
        Collection<LogicalRoleGroup> runStalenessForRoles =
            STALENESS_DETECTION_STRATEGY.findRoles(shr, service);

        LOG.debug(
            "Running {} service staleness check with {} for {}/{} roles.",
            service.getName(),
            STALENESS_DETECTION_STRATEGY,
            runStalenessForRoles.size(),
            service.getRoles().size());
        roleStalenessCheckCount += runStalenessForRoles.size();
        for (LogicalRoleGroup sp : runStalenessForRoles) {
          tasks.add(compareDaemonTask(result, sp));
        }

        for (DbClientConfig cc : service.getClientConfigs()) {
          tasks.add(compareClientConfigsTask(result, cc.getId()));
        }
      }

      LOG.info("Running staleness check with {} for {}/{} roles.",
          STALENESS_DETECTION_STRATEGY,
          roleStalenessCheckCount,
          totalRolesCount);

      // cluster client configs
      for (DbCluster cluster : cmfEM.findAllClusters()) {
        for (DbClientConfig cc : cluster.getClientConfigs()) {
          tasks.add(compareClientConfigsTask(result, cc.getId()));
        }
      }

      // With nothing to check the result is a success without using the pool, and the partition
      // size below is never computed from an empty list.
      if (tasks.isEmpty()) {
        result.status = StalenessCheckResult.Status.SUCCESS;
        return result;
      }

      // 1. Split tasks in small sets and queue them.
      CompletionService<Void> completionService = getCompletionService();
      // Ceiling division so there are at most as many partitions as threads, e.g. 10 tasks on 4
      // threads gives size 3 and 4 partitions.
      int partitionSize = tasks.size() / totalStalenessCheckThreads;
      if (tasks.size() % totalStalenessCheckThreads != 0) {
        partitionSize++;
      }
      int partitions = 0;
      LOG.info("Total staleness check tasks: {}", tasks.size());
      for (final List<Function<CmfEntityManager, Void>> partition :
          Iterables.partition(tasks, partitionSize)) {
        final List<Function<CmfEntityManager, Void>> list =
            Lists.newLinkedList(partition);
        partitions++;
        completionService.submit(
            stalenessTask(new Function<CmfEntityManager, Void>() {

          @Override
          public Void apply(final CmfEntityManager cmf) {
            for (Function<CmfEntityManager, Void> t : list) {
              measure(cmf, t);
            }
            return null;
          }

          private void measure(final CmfEntityManager cmf,
                               final Function<CmfEntityManager, Void> function) {
            MovingStats.measure(EXECUTION_TIME, WINDOW_SIZE, new Runnable() {
              @Override
              public void run() {
                function.apply(cmf);
              }
            });
          }
          }), null);
      } // end of queueing

      // 2. Block till completion. Stop waiting on interrupt or on first failure.
      for (int i=0; i<partitions; i++) {
        // take() returns futures in completion order; get() rethrows the first failed partition
        // and stops waiting, leaving other partitions running.
        completionService.take().get(); // this throws if there was a failure.
      }

      // A cancelled task sets ABORT; that must survive rather than be overwritten with SUCCESS.
      if (result.status != StalenessCheckResult.Status.ABORT) {
        result.status = StalenessCheckResult.Status.SUCCESS;
      }
      return result;
    }

    @VisibleForTesting
    CompletionService<Void> getCompletionService() {
      return new ExecutorCompletionService<Void>(stalenessCheckThreadPool);
    }

    private Function<CmfEntityManager,Void> compareDaemonTask(
        final StalenessCheckResult result, final LogicalRoleGroup sp) {
      return new Function<CmfEntityManager, Void>() {
        @Override
        public Void apply(CmfEntityManager cmfEM) {
          if (isCancelled()) {
            result.status = StalenessCheckResult.Status.ABORT;
            return null;
          }
          compareDaemons(cmfEM, result, sp);
          return null;
        }
      };
    }

    private Function<CmfEntityManager,Void> compareClientConfigsTask(
        final StalenessCheckResult result, final long ccId) {
      return new Function<CmfEntityManager, Void>() {
        @Override
        public Void apply(CmfEntityManager cmfEM) {
          if (isCancelled()) {
            result.status = StalenessCheckResult.Status.ABORT;
            return null;
          }
          DbClientConfig cc = cmfEM.findClientConfig(ccId);
          compareClientConfigs(result, cc);
          // Detached after use to keep the session small over many tasks.
          cmfEM.detach(cc);
          return null;
        }
      };
    }

    private Runnable stalenessTask(
        final Function<CmfEntityManager, Void> task) {
      return new Runnable() {
        @Override
        public void run() {
          CmfEntityManager cmf = cmfEMFactory.create(CmfEntityManager.class);
          try {
            // push a cache for use our traversal
            cmf.beginForRollbackAndReadonly();
            configCacheContainer.enableCache(cmf);
            task.apply(cmf);
          } catch (Exception e) {
            LOG.warn("Encountered exception while " +
                     "performing staleness check subtask", e);
            // Rethrowing fails this partition's future, which makes the waiting loop in doCheck
            // throw.
            throw new RuntimeException(e);
          } finally {
            // pop the top cache and clear the memoized results
            configCacheContainer.disableCache(cmf);
            // Sessions are read-only; rolling back discards anything touched during the
            // comparison.
            cmf.rollback();
            cmf.close();
          }
        }
      };
    }

    @VisibleForTesting
    protected void sleep(long millis) throws InterruptedException {
      Thread.sleep(millis);
    }

    private void compareClientConfigs(
        StalenessCheckResult result,
        DbClientConfig cc) {
      // A client config with no service is assumed to belong to a cluster; neither set would fail
      // here.
      String name = cc.getService() != null ?
          cc.getService().toString() : cc.getCluster().toString();
      DbClientConfig newCC;
      try {
        // Generate the client config for the gateway if there is one,
        // otherwise for the service or cluster.
        if (cc.getService() != null) {
          DbService service = cc.getService();
          ClientConfigHandler cch =
              shr.get(service).getClientConfigHandler();
          DbRole gateway = cc.getGateway();
          newCC = (gateway == null)
              ? cch.createClientConfig(service)
              : cch.createClientConfig(gateway);
        } else {
          DbCluster cluster = cc.getCluster();
          newCC = shr.get(cluster).getClientConfigHandler()
              .createClientConfig(cluster);
        }
      } catch (ConfigGenException e) {
        // A generation failure skips this config only; the rest of the check continues and can
        // still succeed.
        LOG.error("Failed to check staleness for service client configs: {}",
            name, e);
        return;
      }

      ConfigStalenessStatus staleness =
          ConfigStalenessStatus.FRESH;
      for (ClientConfigDiffer ccd : clientConfigDiffers) {
        staleness =
            staleness.computeStalest(ccd.isStale(cc, newCC));
        if (staleness == ConfigStalenessStatus.STALE) {
          break;
        }
      }
      // Unchanged statuses are not recorded, so the result map holds only changes.
      if (cc.getConfigStalenessStatus() != staleness) {
        result.newClientConfigStatuses.put(cc.getId(), staleness);
      }
    }

    private void compareDaemons(
        CmfEntityManager cmfEM,
        StalenessCheckResult result,
        LogicalRoleGroup lrg) {
      CmfEntityManager cmf =
          CmfEntityManager.currentCmfEntityManager();
      // The staleness computed from one role is written to every role of the group, which is why
      // QUICK_CHECK groups only roles without overrides.
      Collection<DbRole> roles = lrg.getRoles(cmf);
      // the staleness computed for one role is applied to all roles of the LRG
      ConfigStalenessStatus staleness = ConfigStalenessStatus.FRESH;
      for (DbRole role : roles) {
        // Only the first daemon process of a role is compared.
        DbProcess oldProcess = role.getFirstDaemonProcess();
        if (oldProcess == null) {
          LOG.warn(String.format("Can't perform staleness check. No process found " +
              "for daemon in LRG(%s)", lrg));
          continue;
        }
        Preconditions.checkArgument(shr.getRoleHandler(role).isDaemon());
        DaemonRoleHandler drh =
            (DaemonRoleHandler) shr.getRoleHandler(role);

        DbProcess newProcess;
        try {
          newProcess = drh.makeProcess(
              role,
              ImmutableList.of());
        } catch (DaemonRoleHandler.ProcessSupplierException e) {
          THROTTLED_LOG.error("Failed to check staleness for role: " + role, e);
          continue;
        }

        for (ProcessDiffer pd : processDiffers) {
          staleness = staleness.computeStalest(
              pd.isStale(drh, role, oldProcess, newProcess));
          if (staleness == ConfigStalenessStatus.STALE) {
            // shortcut; no way to get less fresh than STALE
            break;
          }
        }
        // be GC and caching friendly.
        cmfEM.detach(oldProcess);
        // Only the first role with a daemon process is checked.
        break;
      }

      // Statuses are recorded only for roles the manager maps to a daemon process, and only when
      // they differ from the stored status.
      Map<DbRole, DbProcess> processes =
          cmf.getAnyMappingDaemonProcess(roles);

      for (Map.Entry<DbRole, DbProcess> e : processes.entrySet()) {
        DbRole role = e.getKey();
        DbProcess process = e.getValue();
        if (role.getConfigStalenessStatus() != staleness) {
          result.newRoleStatuses.put(role.getId(),
              new ProcessStalenessStatusFingerprint(staleness, process));
        }
      }
      }
  }
}
