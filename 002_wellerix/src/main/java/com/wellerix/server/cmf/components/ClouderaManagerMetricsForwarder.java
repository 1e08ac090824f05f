/*
 * Every 60 seconds a background daemon thread gathers server metrics into lists keyed by
 * time-series entity type. These include database size, free disk space, JVM memory and GC,
 * schema-matched JMX and Yammer values, reporter metrics, certificate expiry days and KDC and LDAP
 * login times. The add helpers turn each non-null reading into a MetricValue and file it under
 * every expected entity type that the current schema lists as a source for it. sendMetrics then
 * looks for a running SMON role and its firehose listener inside a read-only transaction. If it
 * finds one, it posts one record per entity type over Avro HTTP.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.KerberosCredentialsReader;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.auth.KdcLoginMonitor;
import com.wellerix.cmf.service.auth.LdapLoginMonitor;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmConfigValueProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.JmxMetricExtractor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.YammerMetricExtractor;
import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.TimeSeriesEntityRecord;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.enterprise.DatabaseSizeGauge;
import com.wellerix.enterprise.KeystoreUtil;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.wellerix.server.cmf.EmbeddedDbDatabaseSpaceChecker;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Read metrics about CM (e.g. database size) and forward them to SMON.
 */
@Component
@DependsOn(value = { "metricSchemaManagerBean" })
public class ClouderaManagerMetricsForwarder implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(ClouderaManagerMetricsForwarder.class);
  // Throttled wrapper around LOG with a 30-minute window, used for the messages that could
  // otherwise repeat on every 60-second run.
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  // Timeout for the HTTP metrics write to the firehose, here 30,000 ms.
  private static final int TIMEOUT_MILLIS = 30 * 1000;
  // Serves both as the delay before the first run and as the gap between the end of one run and
  // the start of the next.
  private static final long DELAY_SECONDS = 60;
  // Role type name used both to find the SMON role in the MGMT service and to pick its firehose
  // listener.
  private static final String SMON_RT = MgmtServiceHandler.RoleNames.SERVICEMONITOR.name();

  private final ServiceHandlerRegistry shr;
  private final EntityManagerFactory emf;
  private final DatabaseSizeGauge databaseSizeGauge;
  private final ScheduledExecutorService executor;
  private final EmbeddedDbDatabaseSpaceChecker embeddedDb;
  // Filled once in the constructor from the schema for both expected entity types; because putAll
  // is used, a key loaded for both types keeps the entry loaded last.
  private Map<String, YammerMetricExtractor.SchemaYammerMetric> yammerMetrics;
  private Map<String, List<JmxMetricExtractor.JmxMetric>> jmxMetricMap;
  private final ScmParamTrackerStore paramTrackerStore;
  private final ServiceDataProvider sdp;
  private final LdapLoginMonitor ldapLoginMonitor;
  private final KdcLoginMonitor kdcLoginMonitor;

  @VisibleForTesting
  protected final ScheduledFuture<?> future;

  // Starts at the epoch, so the first non-null measurement from the gauge is reported; after that,
  // a size is reported only once per new measurement time.
  private Instant currentLastContact = new Instant(0);

  // Only these entity types receive metrics, and ImmutableSet iterates them in this declaration
  // order.
  private static final Set<TimeSeriesEntityType> expectedTSEntityTypes =
      ImmutableSet.of(
          MonitoringTypes.CMSERVER_ENTITY_TYPE,
          MonitoringTypes.AUTH_ENTITY_TYPE);

  @Autowired
  public ClouderaManagerMetricsForwarder(EntityManagerFactory emf,
      DatabaseSizeGauge databaseSizeGauge,
      ScmParamTrackerStore paramTrackerStore,
      ServiceDataProvider sdp) {
    this.sdp = sdp;
    this.emf = emf;
    this.shr = sdp.getServiceHandlerRegistry();
    this.databaseSizeGauge = databaseSizeGauge;
    this.paramTrackerStore = paramTrackerStore;
    this.embeddedDb = new EmbeddedDbDatabaseSpaceChecker();
    this.executor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("CMMetricsForwarder-%d").build());

    MetricSchema schema = MetricSchema.getCurrentSchema();

    this.yammerMetrics = Maps.newHashMap();
    this.jmxMetricMap = Maps.newHashMap();
    for (TimeSeriesEntityType tsEntityType : expectedTSEntityTypes) {
      yammerMetrics.putAll(
          YammerMetricExtractor.loadMatchingMetricsFromSchema(
              schema, tsEntityType));
      jmxMetricMap.putAll(
          JmxMetricExtractor.loadMatchingMetricsFromSchema(schema, tsEntityType));
    }
    // Both monitors fetch FeatureManager from the application context, so that context must
    // already exist when this bean is constructed.
    ldapLoginMonitor =
        new LdapLoginMonitor(
            AppContext.getApplicationContext().getBean(FeatureManager.class),
            new ScmConfigValueProvider(),
            new LdapLoginMonitor.CmfEntityManagerHelper(emf)
        );
    kdcLoginMonitor =
        new KdcLoginMonitor(
            AppContext.getApplicationContext().getBean(FeatureManager.class),
            new KerberosCredentialsReader(sdp)
        );
    // The monitors start before the task is scheduled, so their login times can be read from the
    // first run on.
    startLoginMonitors();
    // With a fixed delay, the first run comes after 60 s and each later run starts 60 s after the
    // previous one ends, so runs never overlap.
    future = this.executor.scheduleWithFixedDelay(this, DELAY_SECONDS, DELAY_SECONDS, TimeUnit.SECONDS);
    LOG.info("ClouderaManagerMetricsForwarder started.");
  }

   @Override
   public void run() {
    // Every exception is caught here because the executor does not run a periodic task again once
    // it has thrown.
    try {
      Map<TimeSeriesEntityType, List<MetricValue>> m = lookupMetrics();
      // An empty map means every reading was null or absent, so nothing is sent and the throttled
      // log records it.
      if (m.isEmpty()) {
        THROTTLED_LOG.info("No metrics to send.");
        return;
      }
      sendMetrics(m);
    } catch (Exception e) {
      THROTTLED_LOG.info("Failed to send metrics.", e);
    }
  }

  // Stops the login monitors, cancels the schedule without interrupting a run in progress, and
  // lets the executor thread end.
  public void close() {
    stopLoginMonitors();
    if (future != null) {
      future.cancel(false);
    }
    executor.shutdown();
  }

  @VisibleForTesting
  Map<TimeSeriesEntityType, List<MetricValue>> lookupMetrics() {
    Map<TimeSeriesEntityType, List<MetricValue>> metrics = new HashMap<>();

    // Example: if the gauge's last contact is 5000 ms and currentLastContact is already 5000 ms,
    // isAfter is false and CM_DATABASE_SIZE is left out of this run.
    Instant lastContact = databaseSizeGauge.getLastContact();
    // Only report the database size when a newer measurement is available.
    if (lastContact != null && lastContact.isAfter(currentLastContact)) {
      currentLastContact = lastContact;
      add(metrics, MetricEnum.CM_DATABASE_SIZE, databaseSizeGauge.getLastDatabaseSize());
    }

    add(metrics, MetricEnum.CM_EMBEDDED_DATABASE_FREE_SPACE, embeddedDb.checkDataDirectorySpace());
    add(metrics, MetricEnum.CM_COMMAND_STORAGE_DIR_FREE_SPACE, lookupCommandStorageFreeSpace());

    lookupJmxMetrics(metrics);
    lookupYammerMetrics(metrics);
    // Reporter metrics go straight into the CMSERVER list, without the schema source check that
    // add performs.
    if (sdp.getReporterRegistry() != null) {
      addAll(metrics, MonitoringTypes.CMSERVER_ENTITY_TYPE,
          sdp.getReporterRegistry().getSmonMetrics());
    }

    lookupCertExpiries(metrics);

    lookupExternalAuthServerResponseTimes(metrics);

    return metrics;
  }

  // Returns null, which add skips, when the storage directory does not exist or the lookup throws;
  // a null path makes the File constructor throw, so it also ends in the catch.
  private Long lookupCommandStorageFreeSpace() {
    String commandStoragePath = paramTrackerStore.get(ScmParams.SERVER_STORAGE_PATH);
    try {
      File dir = new File(commandStoragePath);
      if (!dir.exists()) {
        return null;
      }
      return dir.getFreeSpace();
    } catch (Exception e) {
      THROTTLED_LOG.error(
          "Failed to get free space for command storage directory"
              + commandStoragePath, e);
      return null;
    }
  }

  private void lookupJmxMetrics(Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    Runtime runtime = Runtime.getRuntime();
    add(metrics, MetricEnum.JVM_HEAP_USED,
        ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
    add(metrics, MetricEnum.JVM_FREE_MEMORY, runtime.freeMemory());
    add(metrics, MetricEnum.JVM_TOTAL_MEMORY, runtime.totalMemory());
    add(metrics, MetricEnum.JVM_MAX_MEMORY, runtime.maxMemory());

    lookupJmxGcMetrics(metrics);
    lookupJmxMbeanMetrics(metrics);
  }

  private void lookupJmxGcMetrics(Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
    // Totals are summed over every collector the JVM exposes, and both are cumulative since JVM
    // start; for example, collectors with 10 and 3 collections give JVM_GC_COUNT 13.
    Long gcCount = 0L;
    Long gcTimeMs = 0L;
    for (GarbageCollectorMXBean gcMXBean : gcMXBeans) {
      gcCount += gcMXBean.getCollectionCount();
      gcTimeMs += gcMXBean.getCollectionTime();
    }
    add(metrics, MetricEnum.JVM_GC_COUNT, gcCount);
    add(metrics, MetricEnum.JVM_GC_TIME_MS, gcTimeMs);
  }

  private void lookupJmxMbeanMetrics(
      Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    // The extractor reads only the JMX metrics that the constructor loaded into jmxMetricMap, and
    // each result is then filed by its MetricEnum.
    Map<MetricInfo, Double> metricValues =
        JmxMetricExtractor.lookupMetrics(jmxMetricMap);
    for (Map.Entry<MetricInfo, Double> entry : metricValues.entrySet()) {
      add(metrics, entry.getKey().getMetricEnum(), entry.getValue());
    }
  }

  // Lookup metrics from Yammer's metric registry. Only metrics that are
  // defined in the schema will be collected.
  private void lookupYammerMetrics(
      Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    Map<MetricInfo, Double> metricValues =
        YammerMetricExtractor.lookupMetrics(yammerMetrics);
    for (Map.Entry<MetricInfo, Double> entry : metricValues.entrySet()) {
      add(metrics, entry.getKey().getMetricEnum(), entry.getValue());
    }
  }

  private void lookupCertExpiries(Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    lookupCMCertExpiriy(metrics, ScmParams.KEYSTORE_PATH, ScmParams.KEYSTORE_PASSWORD, MetricEnum.MGMT_CERT_EXPIRY);
    lookupCMCertExpiriy(metrics, ScmParams.TRUSTSTORE_PATH, ScmParams.TRUSTSTORE_PASSWORD, MetricEnum.MGMT_TRUSTED_CERTS_EXPIRY);
  }

  // Reports the days until expiry for the store named by path and pwd, and both stores are read
  // with the KEYSTORE_TYPE parameter. A missing path or password yields no metric. Any failure is
  // logged and skipped, so the other metrics are still sent.
  private void lookupCMCertExpiriy(Map<TimeSeriesEntityType, List<MetricValue>> metrics, ParamSpec<String> path, ParamSpec<String> pwd, MetricEnum metricEnum) {
    try {
      String keystoreType = paramTrackerStore.get(ScmParams.KEYSTORE_TYPE).getString();
      String keystorePath = paramTrackerStore.get(path);
      String keystorePassword = paramTrackerStore.get(pwd);

      if (keystorePath == null || keystorePassword == null) {
        return;
      }

      long daysLeft = KeystoreUtil.getExpiryDays(keystorePath, keystorePassword, keystoreType);
      add(metrics, metricEnum, daysLeft);
    } catch (Exception e) {
      LOG.error("Unexpected error checking certificate expiry", e);
    }
  }

  // add skips null login times, so a monitor with no measurement contributes nothing.
  private void lookupExternalAuthServerResponseTimes(Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    add(metrics, MetricEnum.KDC_SERVER_LOGIN_TIME, kdcLoginMonitor.getLoginTime());
    add(metrics, MetricEnum.LDAP_SERVER_LOGIN_TIME, ldapLoginMonitor.getLoginTime());
  }

  // Widens a Long reading to double and delegates; a null value means the metric is not reported.
  private static void add(Map<TimeSeriesEntityType, List<MetricValue>> metrics,
      MetricEnum metric, Long value) {
    if (value != null) {
      add(metrics, metric, value.doubleValue());
    }
  }

  private static void add(Map<TimeSeriesEntityType, List<MetricValue>> metrics,
      MetricEnum metric, Double value) {
    if (value != null) {
      MetricValue metricValue = MetricValue.newBuilder()
          .setId(metric.getUniqueMetricId())
          .setValue(value)
          .build();

      // Example: a metric whose schema sources include both CMSERVER and AUTH is added to both
      // lists, while one listing neither type is dropped.
      Set<TimeSeriesEntityType> actualTSEntityTypes =
          MetricSchema.getCurrentSchema().getMetricInfo(
             metricValue.getId()).getVersionedMetricSources().keySet();
      for (TimeSeriesEntityType potentialTSEntityType : expectedTSEntityTypes) {
        if (actualTSEntityTypes.contains(potentialTSEntityType)) {
          add(metrics, potentialTSEntityType, metricValue);
        }
      }
    }
  }

  private static void add(Map<TimeSeriesEntityType, List<MetricValue>> metrics,
      TimeSeriesEntityType tsEntityType, MetricValue metricValue) {
    // The list for an entity type is created on first use.
    if (!metrics.containsKey(tsEntityType)) {
      metrics.put(tsEntityType, Lists.<MetricValue> newArrayList());
    }
    metrics.get(tsEntityType).add(metricValue);
  }

  private static void addAll(Map<TimeSeriesEntityType, List<MetricValue>> metrics,
      TimeSeriesEntityType tsEntityType, List<MetricValue> metricValues){
    if (!metrics.containsKey(tsEntityType)) {
      metrics.put(tsEntityType, Lists.<MetricValue> newArrayList());
    }
    metrics.get(tsEntityType).addAll(metricValues);
  }

  private void sendMetrics(Map<TimeSeriesEntityType, List<MetricValue>> metrics) {
    MgmtServiceHandler.FirehoseListenInfo relevantInfo = null;
    // The entity manager is used read-only and closed in finally before any network call, so no
    // transaction stays open during the HTTP send.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Check that SMON is running and discover the list of metric listeners.
      // This list contains information about metric listeners for all types of
      // roles, including SMON.
      cmfEM.beginForRollbackAndReadonly();

      // If SMON is not running, don't even try to forward metrics.
      List<DbService> mgmtServices = cmfEM.findServicesByType("MGMT");
      // Only the first MGMT service and its first SMON role are considered; if either is missing,
      // the send ends silently.
      DbService mgmtService = Iterables.getFirst(mgmtServices, null);
      if (mgmtService == null) {
        return;
      }

      DbRole smon = Iterables.getFirst(mgmtService.getRolesWithType(SMON_RT), null);
      if (smon == null) {
        return;
      }
      if (RoleState.RUNNING != smon.getConfiguredStatusEnum()) {
        THROTTLED_LOG.warn("Not forwarding metrics to SMON since it's status is {}",
            smon.getConfiguredStatusEnum());
        return;
      }

      List<MgmtServiceHandler.FirehoseListenInfo> firehoses =
          shr.getMgmtHandler().lookupFirehoseListenInfo(cmfEM);

      // Keep only information that is relevant to SMON.
      for (MgmtServiceHandler.FirehoseListenInfo firehose : firehoses) {
        if (firehose.roleType.equals(SMON_RT)) {
          relevantInfo = firehose;
          break;
        }
      }
    } finally {
      cmfEM.close();
    }

    if (relevantInfo == null) {
      return;
    }

    URL firehoseUrl;
    try {
      // Builds an HTTP URL from the listener's host and port with the root path; a malformed
      // result is logged and the send is skipped.
      firehoseUrl = new URL("http", relevantInfo.host, relevantInfo.port, "/");
    } catch (MalformedURLException e) {
      LOG.error(String.format("Failed to construct URL: %s %s",
          relevantInfo.host, relevantInfo.port), e);
      return;
    }

    // Only use the one configured metric receiver.
    sendWithAvro(metrics, firehoseUrl);
  }

  private void sendWithAvro(Map<TimeSeriesEntityType, List<MetricValue>> metrics,
      URL firehoseUrl) {
    ImmutableList.Builder<MetricWriteRecord> records = ImmutableList.builder();
    // Builds one write record per entity type, each stamped with the time it was built.
    for (Map.Entry<TimeSeriesEntityType, List<MetricValue>> entry : metrics.entrySet()) {
      MetricWriteRecord.Builder recordBuilder = MetricWriteRecord.newBuilder();
      recordBuilder.setMetricValues(entry.getValue());
      recordBuilder.setTimestampMs(Instant.now().getMillis());
      // The CMSERVER entity gets a fixed name, and every other type uses the lowercased string
      // form of the type as its name.
      if (entry.getKey().equals(MonitoringTypes.CMSERVER_ENTITY_TYPE)) {
        recordBuilder.setEntityRecord(TimeSeriesEntityRecord.newBuilder()
            .setType(MonitoringTypes.CMSERVER_ENTITY_TYPE.toString())
            .setName("cloudera_manager_server").build());
      } else {
        recordBuilder.setEntityRecord(TimeSeriesEntityRecord.newBuilder()
            .setType(entry.getKey().toString())
            .setName(entry.getKey().toString().toLowerCase()).build());
      }
      records.add(recordBuilder.build());
    }

    HttpTransceiver transceiver;
    try {
      // Only IOException is caught here; other runtime failures propagate up to run, which logs
      // them.
      transceiver = new HttpTransceiver(firehoseUrl);
      SpecificRequestor requestor = new SpecificRequestor(AgentMessageServiceIPC.class, transceiver);
      // The timeout is set on the transceiver before the client is created, so it applies to the
      // writeMetrics call.
      transceiver.setTimeout(TIMEOUT_MILLIS);
      requestor.addRPCPlugin(new AvroTracePlugin());
      AgentMessageServiceIPC client =
          SpecificRequestor.getClient(AgentMessageServiceIPC.class, requestor);
      client.writeMetrics(WriteMetricsRequest.newBuilder().setWriteRecords(records.build()).build());
    } catch (IOException e) {
      LOG.error(String.format("Failed to send metrics to %s", firehoseUrl), e);
    }
  }

  private void startLoginMonitors() {
    ldapLoginMonitor.start();
    kdcLoginMonitor.start();
  }

  private void stopLoginMonitors() {
    ldapLoginMonitor.stop();
    kdcLoginMonitor.stop();
  }

}
