/*
 * Builds and runs the audit server process. main parses the options and, unless help was asked
 * for, constructs the server, registers an optional debug server and starts it. The constructor
 * sets up Hibernate with read-committed connections and upgrades the schema when the database
 * handler asks for a version check. It then registers partition management, partition expiration,
 * activity polling and activity purge services as dependencies. startService registers JMX
 * counters, starts an Avro-over-HTTP server with one query servlet per audit event type, starts
 * the optional SCM proxy and then blocks. The PartitionDesignator built here is shared by the
 * partition service, the IPC implementation and every QueryServlet.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.AvroServerUtil;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JmxUtil;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionExpirationService;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.wellerix.navigator.audit.metrics.NavServerPerfMetrics;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.apache.avro.ipc.specific.SpecificResponder;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigator server instance.
 */
public class NavigatorServer extends EnterpriseService {

  private static final Logger LOG = LoggerFactory.getLogger(NavigatorServer.class);

  /**
   * Configuration key handed to DbUtil.upgradeSchema together with the version tables below.
   */
  private static final String SCHEMA_DIR = "navigator.schema.dir";
  private static final String DB_CONFIG_PREFIX = "navigator";
  /**
   * Schema versions from 4700 upward are tracked in this table and lower ones in
   * SCHEMA_VERSION_TABLE2; see the SchemaVersionInfo built in the constructor.
   */
  private static final String SCHEMA_VERSION_TABLE1 = "AUDIT_SCHEMA_VERSION";
  private static final String SCHEMA_VERSION_TABLE2 = "GOV_SCHEMA_VERSION";

  /**
   * Read once at class load from a system property, defaulting to "navigator"; it is passed to the
   * schema upgrade.
   */
  private static final String SERVICE_NAME =
      System.getProperty("navigator.service.name", "navigator");

  private final EntityManagerFactory emf;
  private final NavigatorOptions opts;
  private final NavigatorCounters counters;
  private final NavigatorIPCImpl ipcServer;
  private final NavigatorScmProxy scmProxy;
  private final NavServerPerfMetrics perfMetrics;
  private final PartitionDesignator designator;
  /**
   * Not final because it is only assigned in startHttpServer; it stays null until then, which is
   * why stopService checks it.
   */
  private Server httpServer;

  /**
   * Starts the audit server with the given command line options (see {@link NavigatorOptions});
   * it runs until the process ends.
   */
  public static void main(String[] args) throws Exception {
    NavigatorOptions opts = NavigatorOptions.parse(args);
    if (opts.help) {
      return;
    }
    NavigatorServer server = new NavigatorServer(opts);
    // A debugPort of -1 means no debug server; otherwise it is registered before start() so it is
    // part of the service's dependencies.
    if (opts.debugPort != -1) {
      server.addDependency(new NavigatorDebugServer(opts, server));
    }
    server.start();
  }

  public NavigatorServer(NavigatorOptions opts) throws IOException, GeneralSecurityException {
    super("NavigatorServer");

    CommonMain commonMain = new CommonMain();
    this.counters = new NavigatorCounters();
    this.opts = opts;
    this.perfMetrics = new NavServerPerfMetrics(opts.enableLogging, opts.logDirPath,
        opts.loggingInterval);

    commonMain.disableEhCacheAutoupdate();

    // Use read-committed isolation for the connections.
    emf = commonMain.setupHibernate(DB_CONFIG_PREFIX, DB_CONFIG_PREFIX, null,
        opts.dbConfigDir, opts.dbConfigFile, ImmutableMap.of(
        "hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED)));

    // Any PersistenceException while finding the database type or schema version, or any exception
    // during the upgrade, logs the error and ends the process with exit status 2.
    try {
      DbType dbType = DbType.getDatabaseType(emf);
      if (dbType.getDbHandler().checkSchemaVersion()) {
        try {
          // Maps version ranges to version tables: a schema at version 4699 falls in [0, 4700) and
          // is looked up in GOV_SCHEMA_VERSION, while 4700 or higher uses AUDIT_SCHEMA_VERSION.
          SchemaVersionInfo info = SchemaVersionInfo.builder()
              .add(Range.closedOpen(0, 4700), SCHEMA_VERSION_TABLE2)
              .add(Range.atLeast(4700), SCHEMA_VERSION_TABLE1)
              .build();
          DbUtil.upgradeSchema(emf, info, SCHEMA_DIR, SERVICE_NAME);
        } catch (Exception e) {
          LOG.error("Unable to upgrade schema to latest version.", e);
          System.exit(2);
        }
      }
    } catch (PersistenceException e) {
      LOG.error("Unable to access schema version in database", e);
      System.exit(2);
    }

    // Runs only after the schema check and upgrade above have finished.
    DatabaseManager.initialize(emf);

    // Start the partition management related services.
    PartitionDesignator.PartitionRollup rollup =
        PartitionDesignator.PartitionRollup.valueOf(opts.partitionRollup);
    // The same rollup setting applies to all four audit event types.
    this.designator = new PartitionDesignator(
      ImmutableMap.<Class<?>, PartitionDesignator.PartitionRollup> of(
      DbHdfsAuditEvent.class, rollup, DbHBaseAuditEvent.class, rollup,
      DbHiveAuditEvent.class, rollup, DbImpalaAuditEvent.class, rollup));
    // Must come after designator is assigned, because the partition service is given that
    // designator.
    setupPartitioningServices();

    this.ipcServer = new NavigatorIPCImpl(emf, opts.batchSize, counters, designator,
          opts.maxTrackedEvents, this.perfMetrics);
    // scmProxy stays null when no SCM URL is configured; startService and stopService skip it in
    // that case.
    this.scmProxy = opts.scmUrl != null ? new NavigatorScmProxy(opts, ipcServer) : null;

    addDependency(new ActivityPollingService(emf, scmProxy));
    // Uses the same expiration interval and retention hours as the partition expiration service.
    addDependency(new ActivityAuditPurgeService(emf, opts.expirationInterval, opts.hoursRetained));
  }

  /**
   * Starts the partitioning/partition expiration related services for each audit
   * event type.
   */
  private void setupPartitioningServices() {
    // A single list instance holding EVENT_TIME is shared as the index definition of all four
    // audit tables.
    List<String> indexSet = Lists.newArrayList("EVENT_TIME");
    Map<Class<?>, List<String>> tblDefinition = Maps.newHashMap();
    tblDefinition.put(DbHdfsAuditEvent.class, indexSet);
    tblDefinition.put(DbHBaseAuditEvent.class, indexSet);
    tblDefinition.put(DbHiveAuditEvent.class, indexSet);
    tblDefinition.put(DbImpalaAuditEvent.class, indexSet);

    addDependency(new PartitionService(emf, tblDefinition, designator));
    // Each audit event type keeps opts.hoursRetained hours of data, checked every
    // opts.expirationInterval.
    addDependency(new PartitionExpirationService(emf, ImmutableMap
        .of(DbHdfsAuditEvent.class, opts.hoursRetained, DbHBaseAuditEvent.class,
        opts.hoursRetained, DbHiveAuditEvent.class, opts.hoursRetained,
            DbImpalaAuditEvent.class, opts.hoursRetained), opts.expirationInterval));
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // Counters are exposed over JMX before the HTTP server starts accepting calls.
    JmxUtil.register(counters, "com.wellerix.navigator:type=NavigatorCountersMXBean");
    startHttpServer();
    if (scmProxy != null) {
      scmProxy.start();
    }

    // block main thread.
    try {
      // Keeps startService from returning; an interrupt ends the loop by rethrowing as a
      // RuntimeException.
      while (true) {
        Thread.sleep(1000);
      }
    } catch (InterruptedException ie) {
      throw new RuntimeException(ie);
    }
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // Stops the SCM proxy first, then the HTTP server, and the IPC implementation last; a failure
    // stopping the HTTP server throws before ipcServer.stop() runs.
    if (scmProxy != null) {
      scmProxy.stop();
    }
    if (httpServer != null) {
      try {
        httpServer.stop();
      } catch (Exception e) {
        throw new EnterpriseServiceException(e);
      }
    }
    ipcServer.stop();
  }

  @Override
  public void reportState(PrintWriter writer) {
  }

  private void startHttpServer() throws EnterpriseServiceException {
    try {
      // Routes Avro RPC calls for the NavigatorIPC protocol to ipcServer, with a trace plugin
      // attached.
      SpecificResponder responder = new SpecificResponder(NavigatorIPC.class, ipcServer);
      responder.addRPCPlugin(new AvroTracePlugin());

      httpServer = AvroServerUtil.createAvroServer(opts.serverPort, getName(),
          opts.serverMaxThreads, opts.serverIdleTimeMs, responder);

      // Each event type gets its own QueryServlet under /query/, e.g. Hive events at /query/hive;
      // the cast assumes the Avro server's handler is a servlet Context.
      Map<Class<?>, String> queryHandlers = ImmutableMap.<Class<?>, String> of(
          DbHBaseAuditEvent.class, "hbase", DbHdfsAuditEvent.class, "hdfs",
          DbHiveAuditEvent.class, "hive", DbImpalaAuditEvent.class, "impala");
      for (Map.Entry<Class<?>, String> e : queryHandlers.entrySet()) {
        QueryServlet servlet = new QueryServlet(emf, designator, perfMetrics, e.getKey());
        ((Context) httpServer.getHandler()).addServlet(
            new ServletHolder(servlet), "/query/" + e.getValue());
      }


      // Started only after every query servlet has been added.
      httpServer.start();
    } catch (Exception e) {
      throw new EnterpriseServiceException(e);
    }

    // Reached only when the server started without an exception.
    LOG.info("Running NavigatorIPC on port " + opts.serverPort);
  }

}
