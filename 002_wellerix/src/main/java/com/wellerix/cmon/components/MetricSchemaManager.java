package com.wellerix.cmon.components;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.DbMetric;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.csd.components.CompatibilityFactory;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.JsonCrossEntityAggregateMetricFilters;
import com.wellerix.cmon.MetricIdGenerator;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.server.common.RetryUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * The MetricSchemaManager is responsible for managing the metrics schema for CMON.
 *
 * The metrics schema is created from multiple sources:
 * <ul>
 *   <li>work aggregates</li>
 *   <li>static, built-in metrics from the schema resource</li>
 *   <li>csd-based metrics (csd + mdl descriptors)</li>
 *   <li>dynamic aggregates (cross entity aggregates that are created on boot up)</li>
 * </ul>
 *
 * The MetricSchemaManager also applies schema updates whenever the schema generation increases.
 */
@Component(MetricSchemaManager.BEAN_NAME)
@DependsOn({"csdManager", MonitoringTypesInitializer.BEAN_NAME})
public class MetricSchemaManager  {
  private static final Logger LOG = LoggerFactory.getLogger(MetricSchemaManager.class);
  public static final String BEAN_NAME = "metricSchemaManagerBean";

  /**
   * This is the resource file in the classpath that contains the metric schema.
   */
  @VisibleForTesting
  static final String CMON_SCHEMA_JSON_RESOURCE = "com/wellerix/cmon/schema.json";

  // Comma separated list of deprecated services.
  private static final String DEPRECATED_CSD_SERVICES = System.getProperty(
      "com.wellerix.cmon.components.MetricSchemaManager.DEPRECATED_CSD_SERVICES",
      "CLABS_KAFKA");

  /**
   * The metric id generator works on the full set of metrics (the schema metrics plus the ones persisted to the DB)
   * and it will generate ids for new metrics.
   */
  private MetricIdGenerator idGenerator;

  /**
   * The original schema that was loaded in this metric schema manager.
   */
  private MetricSchema initialSchema;

  private final DatabaseExecutor databaseExecutor;
  private final CsdRegistry csdRegistry;
  private final MdlRegistry mdlRegistry;
  private final CompatibilityFactory compatibilityFactory;
  private final MetricSchemaGeneration generation;
  /**
   * Update schema thread. The thread periodically checks the schema generation and updates the schema when it
   * increases.
   */
  private final Thread updateThread;

  @Autowired
  public MetricSchemaManager(EntityManagerFactory emf, CsdRegistry csdRegistry, MdlRegistry mdlRegistry,
                             CompatibilityFactory compatibilityFactory,
                             MetricSchemaGeneration generation) {
    checkNotNull(emf);
    this.databaseExecutor = new DatabaseExecutor(emf);
    this.csdRegistry = checkNotNull(csdRegistry);
    this.mdlRegistry = checkNotNull(mdlRegistry);
    this.compatibilityFactory = checkNotNull(compatibilityFactory);
    this.generation = checkNotNull(generation);
    // The thread is created here with the generation seen at construction, so only increases after
    // this point trigger an update; it is started later, in initialize().
    this.updateThread = createUpdateSchemaThread(generation.get());
  }

  /** Initialize the MetricSchemaManager at launch time. */
  @PostConstruct
  public void initialize() throws Exception {
    final Instant start = new Instant();

    final MetricSchema schema = MetricSchema.createFromSchemaResource(CMON_SCHEMA_JSON_RESOURCE);
    LOG.info(String.format("Read schema resource in %s", new Duration(start, null)));
    initialize(schema);

    // Start the schema update thread. The thread will check for generation changes every minute.
    this.updateThread.start();
  }

  /**
   * Shutdown the schema update thread.
   */
  @PreDestroy
  public void shutdown() throws Exception {
    // join() waits for an update in progress to finish, since the interrupt is only seen at the
    // loop check or during sleep.
    this.updateThread.interrupt();
    this.updateThread.join();
  }

  /**
   * Creates the daemon thread that updates the schema whenever the schema generation increases.
   */
  private Thread createUpdateSchemaThread(final long initialGeneration) {
    final MetricSchemaManager thisReference = this;
    Thread updateThread = new Thread(new Runnable() {
      @Override
      public void run() {
        long lastUpdateCount = initialGeneration;
        // The loop exits either on the interrupt flag or when sleep is interrupted, which is how
        // shutdown() stops it.
        for (; !Thread.currentThread().isInterrupted();) {
          // Hold the monitor of this manager while checking and updating.
          synchronized (thisReference) {
            final long newUpdateCount = generation.get();
            if (newUpdateCount > lastUpdateCount) {
              try {
                LOG.info("Updating schema...");
                updateSchema();
                // The last seen generation advances only on success, so a failed update is retried
                // on the next wake-up.
                lastUpdateCount = newUpdateCount;
              } catch (Exception e) {
                LOG.warn("Error updating the schema", e);
              }
            }
          }

          try {
            // Sleep for a minute before checking the generation again.
            Thread.sleep(Duration.standardMinutes(1).getMillis());
          } catch (InterruptedException e) {
            LOG.info("Breaking from sleep in schema update thread.");
            break;
          }
        }
      }
    });
    updateThread.setName("metric-schema-updater");
    // As a daemon thread it never keeps the JVM alive if shutdown() is not called.
    updateThread.setDaemon(true);
    return updateThread;
  }

  /**
   * Loads the persisted metrics, registers the generated metrics and installs the complete schema, retrying on
   * failure.
   */
  @VisibleForTesting
  void initialize(final MetricSchema metricSchema) {
    final Instant start = new Instant();
    this.initialSchema = metricSchema;
    // The whole registration runs in one read-write transaction, so a failure part way leaves no
    // partial writes and the retry below starts again from the persisted state.
    Callable<Void> task = () -> databaseExecutor.execReadWriteTask(new DatabaseTask<Void>() {
      @Override
      public Void run(CmfEntityManager cmfEM) throws Exception {
        final Set<MetricInfo> persistedMetrics = retrievePersistedMetrics(cmfEM);

        // Prepare the metric id generator with the information that we have: persisted metrics and metrics in the
        // schema.
        idGenerator = new MetricIdGenerator(persistedMetrics, metricSchema);

        LOG.info("Registering work aggregates...");
        // The persisted set is mutated by each handleSchemaUpdate call, so later generators see
        // the metrics added by earlier ones.
        handleSchemaUpdate(cmfEM, persistedMetrics, new WorkAggregateMetricSchemaGenerator(databaseExecutor, idGenerator));
        LOG.info("Work aggregates processed.");

        // Update the DB state and the metric schema with the information from the bundles available.
        LOG.info("Registering CSD metrics...");
        handleSchemaUpdate(cmfEM, persistedMetrics, new CsdMetricSchemaGenerator(csdRegistry, mdlRegistry,
            compatibilityFactory, idGenerator));
        LOG.info("CSD metrics processed.");

        // Dynamic aggregates.
        LOG.info("Registering cross entity aggregates...");
        // Careful about order here. Cross entity aggregates are composed from all metrics defined so far, so the
        // metrics they are based on have to be registered before this point.

        // Get the white/black lists used to filter the cross entity aggregates.
        JsonCrossEntityAggregateMetricFilters filters;
        try {
          final String filtersJson = ScmHandler.getScmConfigValue(ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS,
              cmfEM.getScmConfigProvider());
          filters = JsonCrossEntityAggregateMetricFilters.fromJson(filtersJson);
        } catch (Exception e) {
          LOG.error("Error parsing cross-entity-aggregate filters. Using defaults.", e);

          // Parsing the default should be foolproof.
          final String defaultFilter = ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS.getDefaultValueNoVersion();
          // If the default itself fails to parse, the exception escapes the task and the whole
          // initialization is retried.
          filters = JsonCrossEntityAggregateMetricFilters.fromJson(defaultFilter);
        }

        // Base the aggregates on the persisted metrics plus the metrics in the schema.
        final Set<MetricInfo> baseMetrics = Sets.newHashSet(persistedMetrics);
        baseMetrics.addAll(metricSchema.getAllMetricInfo());
        // Aggregates are built from persisted plus schema metrics, so every generator that defines
        // base metrics must run before this call.
        handleSchemaUpdate(cmfEM, persistedMetrics, new CrossEntityAggregateMetricSchemaGenerator(
            baseMetrics, idGenerator, getDeprecatedCSDServices(), filters.getBlacklist(), filters.getWhitelist()));
        LOG.info("Cross entity aggregates processed.");

        // Install a schema combining the static metrics and all the persisted metrics.
        MetricSchema schema = createCompleteSchema(persistedMetrics, metricSchema);
        MetricSchema.updateSchema(schema);

        return null;
      }
    });
    try {
      // Every retry rebuilds idGenerator and rereads persisted metrics, because the task starts
      // from a fresh transaction each time.
      RetryUtils.executeWithRetry(getClass().getName(), RetryUtils.MAX_RETRY_ATTEMPTS,
          com.wellerix.server.common.RetryUtils.MAX_RETRY_TIME_MS, com.wellerix.server.common.RetryUtils.SLEEP_PER_RETRY_MS,
          task);
    } catch (Exception ex) {
      LOG.warn("Error initializing the metric schema", ex);
      // Wrapping in a runtime exception fails bean creation, so the application does not start
      // with no schema installed.
      throw new RuntimeException(ex);
    }
    LOG.info(String.format("Metric schema initialized in %s.", new Duration(start, null)));
  }

  @VisibleForTesting
  protected ImmutableSet<String> getDeprecatedCSDServices() {
    try {
      // For example the default "CLABS_KAFKA" yields a one-element set; a split failure falls back
      // to an empty set.
      return ImmutableSet.copyOf(ConfigUtil.split(DEPRECATED_CSD_SERVICES));
    } catch (Exception ex) {
      LOG.warn("Could not determine what CSDs service to ignore for crossentity aggregates. Assuming no csd service " +
          "should be ignored.");
      return ImmutableSet.of();
    }
  }

  /**
   * Regenerates the work aggregate metrics and installs the updated schema.
   */
  @VisibleForTesting
  synchronized void updateSchema() throws Exception {
    final Instant start = new Instant();
    // Only work aggregates are regenerated here; CSD and cross entity metrics stay as registered
    // during initialization.
    MetricSchema newSchema = databaseExecutor.execReadWriteTask(new DatabaseTask<MetricSchema>() {
      @Override
      public MetricSchema run(CmfEntityManager cmfEM) throws Exception {
        final Set<MetricInfo> persistedMetrics = retrievePersistedMetrics(cmfEM);

        LOG.info("Registering work aggregates...");
        final MetricSchemaUpdate schemaUpdate = generateSchemaUpdate(persistedMetrics,
            new WorkAggregateMetricSchemaGenerator(databaseExecutor, idGenerator));
        schemaUpdate.persist(cmfEM);
        schemaUpdate.updateMetricSet(persistedMetrics);
        LOG.info("Work aggregates processed.");

        // The complete schema is rebuilt from the schema loaded at startup, not from the last
        // installed one.
        final MetricSchema newSchema = createCompleteSchema(persistedMetrics, initialSchema);
        return newSchema;
      }
    });
    LOG.info(String.format("Metric schema updated in %s.", new Duration(start, null)));
    // The new schema is installed only after the transaction has committed.
    MetricSchema.updateSchema(newSchema);
  }

  /**
   * Retrieves the persisted metrics.
   */
  private Set<MetricInfo> retrievePersistedMetrics(CmfEntityManager cmfEM) {
    checkNotNull(cmfEM);

    final Set<MetricInfo> metricInfos = Sets.newHashSet();

    LOG.info("Reading persisted metrics...");
    // A set is used, so equal metrics from several rows collapse into one entry.
    for (DbMetric dbMetric: cmfEM.findAllMetrics()) {
      metricInfos.add(dbMetric.getMetric());
    }

    LOG.info(String.format("Retreived %d metrics.", metricInfos.size()));
    return metricInfos;
  }

  /**
   * Update the schema with the generated metrics & updates the set of persisted metrics.
   */
  private void handleSchemaUpdate(CmfEntityManager cmfEM, Set<MetricInfo> persisted, MetricSchemaGenerator generator) {
    checkNotNull(cmfEM);
    checkNotNull(persisted);
    checkNotNull(generator);
    final MetricSchemaUpdate update = generateSchemaUpdate(persisted, generator);
    update.persist(cmfEM);
    update.updateMetricSet(persisted);
  }

  /**
   * Generate a schema update for the new set of metrics passed in.
   */
  private MetricSchemaUpdate generateSchemaUpdate(Set<MetricInfo> persisted, MetricSchemaGenerator generator) {
    checkNotNull(persisted);
    checkNotNull(generator);

    // Map the persisted metrics handled by this generator by metric name.
    final Map<String, MetricInfo> existing = Maps.newHashMap();
    for (MetricInfo metricInfo : persisted) {
      // Only metrics this generator owns are compared, so one generator never deprecates another's
      // metrics.
      if (generator.includePersistedMetric(metricInfo)) {
        existing.put(metricInfo.getName(), metricInfo);
      }
    }

    final MetricSchemaUpdate schemaUpdate = new MetricSchemaUpdate();
    // Goes through the generated metrics and update the schema.
    final Map<String, MetricInfo> deprecated = Maps.newHashMap(existing);
    for (MetricInfo metricInfo: generator.getMetrics()) {
      // At this time, we know this is not deprecated.
      deprecated.remove(metricInfo.getName());

      MetricInfo existingMetric = existing.get(metricInfo.getName());
      if (existingMetric == null) {
        // The metric does not exists, we need to create a new one.
        schemaUpdate.addNewMetric(metricInfo);
      } else {
        // Make sure that the generated metric and the actual metric are consistent. In case of discrepancy, update the
        // persisted one.
        if (!existingMetric.isEqual(metricInfo)) {
          schemaUpdate.addUpdatedMetric(metricInfo);
        }
      }
    }

    // Deprecate metrics in the deprecated map.
    for (MetricInfo deprecatedMetric: deprecated.values()) {
      // Already deprecated metrics are skipped so they are not rewritten on every run.
      if (!deprecatedMetric.getDeprecated()) {
        schemaUpdate.addDeprecatedMetric(deprecatedMetric);
      }
    }

    return schemaUpdate;
  }

  /**
   * Create a complete schema that contains the static metrics, the deprecated schema metrics & all the persisted
   * metrics.
   */
  private MetricSchema createCompleteSchema(Set<MetricInfo> persistedMetrics, MetricSchema metricSchema)
      throws IOException {
    checkNotNull(persistedMetrics);
    checkNotNull(metricSchema);

    final Set<MetricInfo> schemaMetrics = Sets.newHashSet(metricSchema.getAllMetricInfo());

    // Make sure there are no common metrics between the persisted ones & the ones that we got from the metricSchema
    // file. The two sets must be complementary and a given metric has to be registered in either one in the system.
    final Set<MetricInfo> collisions = Sets.intersection(persistedMetrics, schemaMetrics);
    if (!collisions.isEmpty()) {
      final StringBuilder sb = new StringBuilder();
      for (MetricInfo collision : collisions) {
        sb.append(collision.getName()).append(", ");
      }
      throw new IllegalStateException(String.format("Found %d metrics with the same metric id: %s.",
          collisions.size(), sb.toString()));
    }

    final MetricSchema completeSchema = new MetricSchema();
    final Set<MetricInfo> metrics = Sets.newHashSet(schemaMetrics);
    // Deprecated schema metrics are kept so that metrics they define still resolve.
    metrics.addAll(metricSchema.getDeprecatedMetrics());
    metrics.addAll(persistedMetrics);
    completeSchema.initialize(metrics);
    return completeSchema;
  }
}
