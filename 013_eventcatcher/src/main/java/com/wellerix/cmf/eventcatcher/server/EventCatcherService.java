/*
 * Runs the event store process and serves as its publish and query backend. main reads the
 * configuration, fetches the SCM descriptor with retries and loads the non-built-in monitoring
 * types. It then upgrades the on-disk index, builds the service and registers it with JMX,
 * attaches the Avro, HTTP and optional debug servers and the alert predicates, and starts it. Each
 * instance builds one index manager and shares it between an ingester, which takes publishes, and
 * a queryer, which answers queries and term listings. Any startup failure in main logs the cause
 * and exits the process with status 1.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.DescriptorAndFragments;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.JsonBasedMonitoringTypeInitializer;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.eventcatcher.upgrade.IndexVersionManager;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.DebugServer;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.debug.JvmPauseMonitor;
import com.wellerix.enterprise.ssl.SSLFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to catch events. This service has the following components:
 * <ol>
 * <li>An event ingester (described below)</li>
 * <li>A publish API (via avro)</li>
 * <li>An index manager (described below)</li>
 * <li>An events queryer (described below)</li>
 * <li>A query API (via avro)</li>
 * </ol>
 * <p>
 * The IndexManager is responsible for managing the index in the given
 * directory. The EventIngester feeds published events into the index and
 * checks them against the registered alert predicates.
 * <p>
 * The EventQueryer is responsible for querying the index.
 */
public class EventCatcherService extends EnterpriseService
    implements EventStorePublishAPI, EventStoreQueryAPI, EventCatcherServiceMXBean {
  private static final Logger LOG = LoggerFactory
      .getLogger(EventCatcherService.class);

  private final LuceneIndexManager indexManager;
  private final EventIngester eventIngester;
  private final EventsQueryer eventQueryer;
  private static JvmPauseMonitor jvmPauseMonitor;
      
  public static void main(String[] args) throws Exception {
    final String NUM_DESCRIPTOR_FETCH_TRIES = "mgmt.num.descriptor.fetch.tries";
    final String DESCRIPTOR_FETCH_FREQUENCY = "mgmt.descriptor.fetch.frequency";
    
    AvroUtil.ensureAvroClassesLoaded();
    
    List<String>jvmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
    LOG.info("Starting EventCatcherService. JVM Args: {}, Args: {}, Version: {}",
        new Object[]{jvmArguments, args, VersionData.getLongVersion()});

    /* Ensure that we do not initialize the non-built-in monitoring types until we proxy SCM */
    SubjectType.setInitialized(false);
    TimeSeriesEntityType.setInitialized(false);
    MonitoringTypes.touch();
    
    try {
      EventServerConfiguration conf = new EventServerConfiguration(args);
      Translator.initializeMessages(conf.getLocale());
      File f = new File(conf.getLuceneDirectory());
      // The configured Lucene directory must already exist; the process exits instead of creating
      // it.
      if (!f.exists()) {
        LOG.error("Lucene directory " + f.getAbsolutePath()
            + " does not exist");
        System.exit(1);
      }

      HttpConnectionConfigurator httpConnectionConfigurator = SSLFactory.getHttpConnectionConfigurator(conf.getConfig(),
          conf.getSSLFactoryConfiguration());

      BasicScmProxy proxy = new BasicScmProxy(conf.getScmServerUrl(), conf.getScmServerUser(), conf.getScmServerPassword(),
          conf.getScmProxyTimeout(), httpConnectionConfigurator);

    int numDescriptorFetchTries = conf.getConfig().getInt(NUM_DESCRIPTOR_FETCH_TRIES);
    long descriptorFetchFreq = conf.getConfig().getLong(DESCRIPTOR_FETCH_FREQUENCY);
    DescriptorAndFragments descriptorAndFragments = null;
    // Each failed try sleeps, then lengthens the next sleep by one second. For example, with 3
    // tries and a frequency of 5, three failures sleep 5, 6 and 7 seconds, 18 in all, including a
    // sleep after the last try. With 0 tries the loop never runs, the result stays null, and the
    // process exits.
    for (int i = 0; i < numDescriptorFetchTries; i++) {
      descriptorAndFragments =
          DescriptorAndFragments.newDescriptorAndFragments(proxy);
      if (descriptorAndFragments != null) {
        LOG.info("SCM descriptor fragments fetched successfully");
        break;
      }

      LOG.warn("No descriptor fetched from {} on after {} tries, sleeping for {} secs",
          new Object[]{conf.getScmServerUrl(), i+1, descriptorFetchFreq});
      Thread.sleep(TimeUnit.SECONDS.toMillis(descriptorFetchFreq));

      /* Sleep a bit longer next time */
      descriptorFetchFreq = descriptorFetchFreq + 1;
    }

    if (descriptorAndFragments == null) {
      LOG.error("Could not fetch descriptor after " + numDescriptorFetchTries + " tries, exiting.");
      System.exit(1);
    }
      
    // Loading the monitoring types reuses the descriptor try count, but that method sleeps a fixed
    // 2 seconds between tries.
    if (!initializeNonBuiltInMonitoringTypes(conf.getScmServerUrl(), proxy, numDescriptorFetchTries)) {
      LOG.error("Could not initialize non-built-in types after " + numDescriptorFetchTries + " tries, exiting.");
      System.exit(1);
    }
    
    // The polling proxy starts from the fragments fetched above, so the descriptor loop must
    // succeed first.
    PollingScmProxy pollingProxy = new PollingScmProxy(conf.getScmServerUrl(),
        conf.getScmServerUser(), conf.getScmServerPassword(),
        conf.getScmProxyTimeout(), conf.getScmProxyPollInterval(),
        descriptorAndFragments.fragments, httpConnectionConfigurator,
        false);
      
    // The index is upgraded before the service opens it. The service then opens the directory
    // reported by the version manager, not the configured path f.
    IndexVersionManager versionManager = new IndexVersionManager(f.getAbsolutePath(),
      pollingProxy.getScmDescriptor(),
      conf.isUpgradeSpaceCheckingEnabled());
    if (!versionManager.ensureIndexUpgraded()) {
      LOG.error("Could not ensure index is upgraded.");
      System.exit(1);
    }

    // Polling begins only after the index upgrade has succeeded.
    pollingProxy.start();

    jvmPauseMonitor =
        new JvmPauseMonitor();
    jvmPauseMonitor.start();

    EventCatcherService eventService = new EventCatcherService(
        EventCatcherService.makeDirectory(versionManager.getCurrentIndexDirectory()),
        conf.getMaxQueryEvents(),
        conf.getNumIngestThreads(),
        conf.getIngestPipelineSize(),
        Duration.standardSeconds(conf.getSearcherRefreshIntervalSecs()),
        Duration.standardSeconds(conf.getIndexCommitIntervalSecs()),
        Duration.standardSeconds(conf.getIndexCleanupIntervalSecs()),
        conf.getMaxQueryers(),
        conf.getNumIngestThreads() * 2,
        conf.getMaxEventCapacity(),
        conf.getFrontendUrl(),
        conf.isSchemaCheckingEnabled(),
        pollingProxy,
        conf.getPublishDuration(),
        conf.getHmonConnectionTimeout(),
        conf.getSmonConnectionTimeout());
      
      JmxUtil.register(eventService, NAME);
      // A debug port of -1 turns the debug server off.
      if (conf.getDebugPort() != -1) {
        eventService.addDependency(new DebugServer(conf.getDebugInterface(), conf.getDebugPort(),
          true, eventService, "Event Debug Server", DebugServer.TLSConfig.NONE));
      } else {
        LOG.info("Debug server disabled.");
      }
      // The service is passed twice because it implements both the publish API and the query API
      // that the server needs. The same holds for the HTTP service below.
      eventService.addDependency(new AvroEventStoreServer(eventService, eventService,
          conf.getListenPort(), conf.getNumAvroServerWorkerThreads()));
      // Predicates are registered on the ingester before start, so events ingested after startup
      // are checked against all five.
      eventService.addAlertPredicate(new HealthAlertPredicate(pollingProxy));
      eventService.addAlertPredicate(new HBaseAlertPredicate(pollingProxy));
      eventService.addAlertPredicate(new ActivityAlertPredicate(pollingProxy));
      eventService.addAlertPredicate(new LogAlertPredicate(pollingProxy, 
          conf.getMaxLogWhitelistRules(), conf.getLogWhitelistCacheConcurrencyLevel(), null, null));
      eventService.addAlertPredicate(new AuditAlertPredicate(pollingProxy));
      eventService.addDependency(new AvroEventStoreHttpService(eventService, eventService,
          conf.getHttpPort(), conf.getNumAvroHttpServerWorkerThreads(), conf.getMaxIdleTimeHttpServer()));
      // The service is started last, after every dependency and predicate has been added.
      eventService.start();
    } catch (Exception e) {
      LOG.error("Error starting EventServer", e);
      System.exit(1);
    }
  }

  /**
   * Tries up to numRetries times. A null JSON answer sleeps 2 seconds before the next try, while a
   * parse or initialization exception is logged and retried at once. Success sets both type flags
   * and stops the loop. The result is read from those flags, which main cleared earlier, so if
   * every try fails the method returns false. With numRetries of 0 it returns the flags as main
   * left them.
   */
  private static boolean initializeNonBuiltInMonitoringTypes(String scmUrl,
      BasicScmProxy proxy, int numRetries) throws InterruptedException {
    Preconditions.checkNotNull(scmUrl);
    Preconditions.checkNotNull(proxy);
    
    JsonBasedMonitoringTypeInitializer jsonInitializer =
        new JsonBasedMonitoringTypeInitializer();
    
    for (int i = 0; i < numRetries; i++) {
      String monitoringTypesJson = proxy.getNonBuiltInMonitoringTypes();
      if (monitoringTypesJson != null) {
        try {
          jsonInitializer.initializeFromMonitoringTypeJson(monitoringTypesJson);
          SubjectType.setInitialized(true);
          TimeSeriesEntityType.setInitialized(true);
          LOG.info("Successfully initialized non-built-in monitoring types");
          break;
        } catch (Exception ex) {
          LOG.warn("Could not initialize non-built-in monitoring types: ", ex);
        }
      } else {
        LOG.warn("No non-built-in monitoring types json from {} on after {} tries, sleeping...",
            scmUrl, i+1);
        Thread.sleep(TimeUnit.SECONDS.toMillis(2));
      }
    }
    
    return SubjectType.isInitialized() && TimeSeriesEntityType.isInitialized();
  }

  /**
   * Construct with the given index directory and query results limit.
   * 
   * @param maxEventsPerQuery max events to be returned per query
   * @throws IOException
   */
  protected EventCatcherService(Directory store, int maxEventsPerQuery,
      int numIngestThreads, int ingestPipelineQueueSize,
      Duration searcherRefreshInterval, Duration indexCommitInterval,
      Duration indexCleanupInterval, int maxQueryers, int maxPublishers,
      long maxEventCapacity, String frontendUrl, boolean schemaCheckingEnabled,
      PollingScmProxy proxy, Duration publishDuration,
      int hmonConnectionTimeout, int smonConnectionTimeout) throws IOException {
    // One SingleIndexManager is built and given to both the ingester and the queryer, so publishes
    // and queries work on the same index. The three are added as dependencies in this order: index
    // manager, ingester, queryer.
    super("EventCatcherService");
    this.indexManager = new SingleIndexManager(store, searcherRefreshInterval,
        indexCommitInterval, indexCleanupInterval, maxQueryers, maxPublishers,
        maxEventCapacity);
    this.eventIngester = new EventIngester(indexManager, numIngestThreads,
        ingestPipelineQueueSize, schemaCheckingEnabled, proxy, publishDuration,
        hmonConnectionTimeout, smonConnectionTimeout);
    this.eventQueryer = new EventsQueryer(indexManager, maxEventsPerQuery, frontendUrl);

    addDependency(indexManager);
    addDependency(eventIngester);
    addDependency(eventQueryer);
  }

  @VisibleForTesting
  protected EventCatcherService(Directory store, int maxQueryEvents,
      int numIngestThreads, int ingestPipelineQueueSize) throws IOException {
    // This test setup uses 1-second refresh, commit and cleanup intervals and one queryer and one
    // publisher. It has capacity 0, no frontend URL, schema checking on, no SCM proxy or publish
    // duration, and both connection timeouts set to -1.
    this(store, maxQueryEvents, numIngestThreads, ingestPipelineQueueSize,
        Duration.standardSeconds(1), Duration.standardSeconds(1),
        Duration.standardSeconds(1), 1, 1, 0, null, true, null, null, -1, -1);
  }

  @VisibleForTesting
  protected EventCatcherService(Directory store, int maxQueryEvents)
      throws IOException {
    this(store, maxQueryEvents, 4, 10000);
  }

  @VisibleForTesting
  public EventCatcherService(Directory store) throws IOException {
    this(store, 10000);
  }

  public EventCatcherService() throws IOException {
    // A RAMDirectory keeps the index in memory only, so nothing is written to disk.
    this(new RAMDirectory());
  }

  public EventCatcherService(String dirName) throws IOException {
    // This opens an on-disk directory with the same 10000-event query limit as the Directory
    // constructor.
    this(makeDirectory(dirName), 10000);
  }

  @Override
  public boolean publishEvent(Event event) throws IOException {
    // The ingester's boolean is returned unchanged; the Avro layer turns false into TRY_AGAIN.
    return eventIngester.ingestEvent(event);
  }
  
  @VisibleForTesting
  public boolean publishEventNoThreading(Event event) throws IOException, ItemRejectedException {
    // The event is ingested on the calling thread, so the result is always true. A rejection
    // surfaces as ItemRejectedException instead of a false return.
    eventIngester.ingestEventNoThreading(event);
    return true;
  }

  @Override
  public QueryResult doQuery(EventQuery query) throws IOException {
    return eventQueryer.query(query);
  }

  public static Directory makeDirectory(String name) throws IOException {
    return FSDirectory.open(new File(name));
  }

  @VisibleForTesting
  public void forceUpdate() throws IOException {
    // Pending writes are flushed before the view is refreshed, so the refreshed view can include
    // them.
    indexManager.flush();
    indexManager.forceUpdateView();
  }

  public int getNumDocsInIndex() throws IOException {
    return indexManager.getNumEvents();
  }

  /**
   * Add an alert predicate to alert on matching events.
   * 
   * @param p the predicate to check events against
   */
  public void addAlertPredicate(AlertPredicate p) {
    eventIngester.addAlertPredicate(p);
  }

  /**
   * Writes an HTML fragment. An IOException from the count is written into the fragment instead of
   * being thrown, and the line break is written in both cases.
   */
  public void reportState(PrintWriter writer) {
    try {
      writer.println("There are <b>" + getNumDocsInIndex()
          + "</b> documents in the index");
    } catch (IOException e) {
      writer.println("Error getting number of documents in index: " + e);
    }
    writer.println("<br/>");
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // Nothing to do
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // Nothing to do
  }

  @Override
  public void closeQueryAPI() {
    // Nothing to do
  }

  @Override
  public void closePublishAPI() {
    // Nothing to do
  }

  @Override
  public List<String> getAllValuesForAttribute(String attribute) throws IOException {
    // Attribute values come from the queryer's listing of every term indexed for that field.
    return eventQueryer.getAllTermsForField(attribute);
  }
  
  @Override
  public long getEventCount() {
    // For JMX, an IOException becomes UNKNOWN_DOCUMENT_COUNT, which is -1, instead of an
    // exception.
    try {
      return getNumDocsInIndex();
    } catch (IOException e) {
      return UNKNOWN_DOCUMENT_COUNT;
    }
  }

  @Override
  public long getMaxEventCapacity() {
    return indexManager.getMaxEventCapacity();
  }

  @Override
  public long getNumEventsWithoutEventCodes() {
    // These schema and event-code counters are read straight from the ingester, which keeps them.
    return eventIngester.getNumEventsWithoutEventCodes();
  }

  @Override
  public long getNumEventsWithUnknownEventCodes() {
    return eventIngester.getNumEventsWithUnknownEventCodes();
  }

  @Override
  public long getNumEventsNotMatchingSchema() {
    return eventIngester.getNumEventsNotMatchingSchema();
  }
}
