/*
 * Keeps a cached, immutable list of actionables, built by running every configured aggregator
 * inside one read-only database task on a single background thread. A recomputation is triggered
 * by recalculateActionables, by staleness events, or when a completed transaction saved or deleted
 * a TypedDbBase entity; postConstruct registers the listeners for the last two. Readers get the
 * last finished list without blocking, and the cluster and service queries filter that list by its
 * facet metadata. The pool has one worker and a one-slot queue that discards overflow, so a burst
 * of triggers collapses into at most one running and one queued computation.
 */
package com.wellerix.server.cmf.actionables.components;

import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.StalenessEventListener;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ActionableAggregator;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.actionables.FacetableAttributes;
import com.wellerix.server.cmf.actionables.HostWithInvalidAgentAttributeActionableAggregator;
import com.wellerix.server.cmf.actionables.HostWithInvalidCMGuidActionableAggregator;
import com.wellerix.server.cmf.actionables.MissingHandlerActionable;
import com.wellerix.server.cmf.actionables.MixedPackageParcelActionableAggregator;
import com.wellerix.server.cmf.actionables.ServerRestartActionable;
import com.wellerix.server.cmf.actionables.StaleClusterClientConfigsActionableAggregator;
import com.wellerix.server.cmf.actionables.ValidationMessageAggregator;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionablesProviderImpl implements ActionablesProvider,
    StalenessEventListener, DatabaseInterceptor.Listener {

  private static final Logger LOG = LoggerFactory.getLogger(ActionablesProviderImpl.class);

  /* ThreadPoolExecutor parameters. */
  private static final int CORE_POOL_SIZE = 1;
  /**
   * Core and max are both 1, so exactly one worker thread exists; because core threads do not time
   * out by default, the zero keep-alive has no effect.
   */
  private static final int MAX_POOL_SIZE = 1;
  private static final long THREAD_KEEP_ALIVE_TIME = 0L;


  private final ServiceHandlerRegistry serviceHandlerRegistry;
  /**
   * Aggregators run in list order, and their actionables appear in the cached list in that same
   * order.
   */
  private final List<ActionableAggregator> actionableAggregators;
  private final ProcessStalenessInterceptor processStalenessInterceptor;
  private final DatabaseExecutor databaseExecutor;
  private final ThreadPoolExecutor threadPoolExecutor;

  /**
   * The computed actionables list.
   * 
   * We completely recompute the list of actionables whenever we hear that something may have
   * changed.
   * 
   * Note that this field is read by threads fetching the actionables list as well as being
   * recomputed (written) by the background computation task running in its own thread.
   */
  private volatile List<Actionable> cachedActionables = ImmutableList.of();

  /**
   * Records wall-clock milliseconds per computation, failed ones included, because the update
   * happens in a finally block.
   */
  private static final Histogram duration =
      Metrics.newHistogram(ActionablesProviderImpl.class, "computeActionables", true);

  @Autowired
  public ActionablesProviderImpl(ServiceHandlerRegistry serviceHandlerRegistry,
      ProcessStalenessInterceptor processStalenessInterceptor, ScmDbValueStore scmDbValueStore,
      EntityManagerFactory entityManagerFactory) {

    // Production wiring with the seven default aggregators and a DatabaseExecutor built from the
    // entity manager factory.
    this(serviceHandlerRegistry, processStalenessInterceptor, new DatabaseExecutor(
        entityManagerFactory), ImmutableList.of(new ValidationMessageAggregator(),
        new HostWithInvalidCMGuidActionableAggregator(),
        new HostWithInvalidAgentAttributeActionableAggregator(),
        new MixedPackageParcelActionableAggregator(), new MissingHandlerActionable(),
        new ServerRestartActionable(scmDbValueStore),
        new StaleClusterClientConfigsActionableAggregator()));

  }

  /**
   * Constructor exposed for unit testing.
   */
  @VisibleForTesting
  public ActionablesProviderImpl(ServiceHandlerRegistry serviceHandlerRegistry,
      ProcessStalenessInterceptor processStalenessInterceptor, DatabaseExecutor databaseExecutor,
      List<ActionableAggregator> actionableAggregators) {
    // Nothing is computed here, so getActionables returns an empty list until the first trigger
    // completes a computation.
    this.databaseExecutor = databaseExecutor;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.processStalenessInterceptor = processStalenessInterceptor;
    this.actionableAggregators = actionableAggregators;

    // Single worker with a one-slot queue: while one computation is pending, further
    // submissions are discarded. Daemon threads so the pool does not keep the JVM alive.
    threadPoolExecutor =
        new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, THREAD_KEEP_ALIVE_TIME,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1),
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ActionablesProvider-%d")
                .build(), new ThreadPoolExecutor.DiscardPolicy());
  }

  @PostConstruct
  public void postConstruct() {
    // Listen for possible staleness detection.
    processStalenessInterceptor.addListener(this);
    // Listen for db model changes (via transaction completion)
    DatabaseInterceptor.addListener(this);
  }

  @PreDestroy
  public void preDestroy() {
    // Interrupts a running computation and drops any queued one; later submissions are rejected
    // and silently discarded by the DiscardPolicy rather than throwing.
    threadPoolExecutor.shutdownNow();
  }

  @VisibleForTesting
  ThreadPoolExecutor getThreadPoolExecutor() {
    return threadPoolExecutor;
  }

  @Override
  public void recalculateActionables() {
    submitActionablesComputation();
  }

  /**
   * Submits the computation of the actionables into the threadpool.
   */
  private void submitActionablesComputation() {
    // The returned Future is ignored. For example, with one computation running, three quick
    // triggers queue the first and discard the other two; the queued one still reads the database
    // when it starts, so it sees all three changes.
    threadPoolExecutor.submit(new Runnable() {
      @Override
      public void run() {
        long start = System.currentTimeMillis();

        try {
          // All aggregators share one entity manager inside a single read-only task.
          databaseExecutor.execReadonlyTask(new DatabaseTask<Void>() {
            @Override
            public Void run(CmfEntityManager cmfEntityManager) throws Exception {
              ImmutableList.Builder<Actionable> builder = ImmutableList.builder();
              for (ActionableAggregator aa : actionableAggregators) {
                builder.addAll(aa.getActionables(cmfEntityManager, serviceHandlerRegistry));
              }
              // The volatile write publishes the new immutable list in one step; if any aggregator
              // throws before this line, the previous list stays in place.
              cachedActionables = builder.build();
              return null;
            }
          });

        } catch (Exception e) {
          // Failures are only logged, and no retry is scheduled until the next trigger.
          LOG.error("Encountered exception while computing actionables", e);
        } finally {
          duration.update(System.currentTimeMillis() - start);
        }
      }
    });
  }

  @VisibleForTesting
  public List<ActionableAggregator> getActionableAggregators() {
    return actionableAggregators;
  }

  @Override
  public List<Actionable> getActionables() {
    // Returns the immutable snapshot as-is, which may lag behind the database while a computation
    // is pending.
    return cachedActionables;
  }

  @Override
  public List<Actionable> getActionablesForCluster(String clusterName) {
    // A null name throws NullPointerException; the result is a new mutable list that is
    // independent of the cache.
    Preconditions.checkNotNull(clusterName);
    List<Actionable> all = getActionables();
    List<Actionable> ret = Lists.newArrayList();
    for (Actionable actionable : all) {
      FacetableAttributes metadata = actionable.getMetadata();
      // Actionables with null metadata, or whose cluster name differs, are skipped.
      if (metadata != null && (clusterName.equals(metadata.getClusterName()))) {
        ret.add(actionable);
      }
    }
    return ret;
  }

  @Override
  public List<Actionable> getActionablesForHostsInCluster(String clusterName) {
    Preconditions.checkNotNull(clusterName);
    List<Actionable> all = getActionables();
    List<Actionable> ret = Lists.newArrayList();
    for (Actionable actionable : all) {
      FacetableAttributes metadata = actionable.getMetadata();
      // Matches every actionable in the cluster that has no service name, so host actionables and
      // cluster-wide ones without a service are both included.
      if (metadata != null && (clusterName.equals(metadata.getClusterName()))
          && metadata.getServiceName() == null) {
        ret.add(actionable);
      }
    }
    return ret;
  }

  @Override
  public List<Actionable> getActionablesForService(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    List<Actionable> all = getActionables();
    List<Actionable> ret = Lists.newArrayList();
    for (Actionable actionable : all) {
      FacetableAttributes metadata = actionable.getMetadata();
      // Matches on service name alone, so same-named services in different clusters are all
      // returned.
      if (metadata != null && (serviceName.equals(metadata.getServiceName()))) {
        ret.add(actionable);
      }
    }
    return ret;
  }

  /**
   * Invoked by ProcessStalenessInterceptor
   */
  @Override
  public void possibleStalenessDetected() {
    submitActionablesComputation();
  }

  /**
   * Any save or delete of a model entity makes the transaction interesting; the full list of
   * actionables is then recomputed once the transaction completes.
   */
  @Override
  public boolean isInterestingEntity(Object entity, DatabaseInterceptor.Reason reason) {
    // Only saves and deletes of TypedDbBase entities mark a transaction; other reasons or other
    // object types do not trigger a recomputation.
    return entity instanceof TypedDbBase
        && (reason == DatabaseInterceptor.Reason.SAVE
            || reason == DatabaseInterceptor.Reason.DELETE);
  }

  /**
   * Invoked by DatabaseInterceptor when an interesting transaction completes.
   */
  @Override
  public void interestingTransactionCompleted() {
    // Routed through the same single-slot submission, so a flood of completed transactions adds at
    // most one queued recomputation.
    recalculateActionables();
  }

}
