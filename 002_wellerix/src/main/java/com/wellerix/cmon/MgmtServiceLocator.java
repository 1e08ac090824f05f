package com.wellerix.cmon;

import com.wellerix.cmf.event.query.AvroEventStoreQueryProxy;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.nozzle.TimeoutNozzleIPC;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.flume.FlumeHealthProvider;
import com.wellerix.cmf.service.mgmt.EventServerConfigs;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.NozzleInfo;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.enterprise.ThriftUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.reports.HeadlampServerUnavailableException;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.HostHealthProvider;
import com.wellerix.server.web.cmf.KaiserHostHealthProvider;
import com.wellerix.server.web.cmf.KaiserServiceHealthProvider;
import com.wellerix.server.web.cmf.ScmHostHealthProvider;
import com.wellerix.server.web.cmf.ScmServiceHealthProvider;
import com.wellerix.server.web.cmf.ServiceHealthProvider;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.thrift.transport.TTransportException;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates services run by CMF.
 */
public class MgmtServiceLocator {
  /**
   * Shared logger for messages that are not expected to repeat in bursts.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MgmtServiceLocator.class);
  /**
   * Lookup and connection failures can recur on every poll, so these errors go through a wrapper
   * that throttles them to one per 15 seconds.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardSeconds(15));;

  private final ServiceHandlerRegistry serviceHandlerRegistry;
  private final DatabaseExecutor databaseExecutor;

  public MgmtServiceLocator(
      EntityManagerFactory entityManagerFactory,
      ServiceHandlerRegistry serviceHandlerRegistry) {
    // Both dependencies are checked eagerly so a missing one fails at construction rather than on
    // the first lookup.
    Preconditions.checkNotNull(entityManagerFactory);
    Preconditions.checkNotNull(serviceHandlerRegistry);
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    // Every lookup below runs as a read-only task through this executor.
    databaseExecutor = new DatabaseExecutor(entityManagerFactory);
  }

  /**
   * Fetches {@link NozzleInfo} from MgmtServiceHandler.
   *
   * @param nozzleType the type of the nozzle to fetch, cannot be {@code null}
   * @return a {@link NozzleInfo} object, or {@code null} if no nozzle configured with
   *         that type is available
   */
  public NozzleInfo fetchNozzleInfo(final NozzleType nozzleType) {
    // Any failure, including a missing handler or a database error, is logged and turned into
    // null, so callers cannot tell "not configured" apart from "lookup failed".
    try {
      return execTaskWithNoFilters(new DatabaseTask<NozzleInfo>() {
        @Override
        public NozzleInfo run(CmfEntityManager cmfEntityManager) {
          MgmtServiceHandler mgmtHandler = serviceHandlerRegistry.getMgmtHandler();
          // The management handler may be absent from the registry; that is treated the same as
          // having no nozzle configured.
          if (mgmtHandler == null) {
            return null;
          }
          return mgmtHandler.lookupFirehoseNozzleInfo(cmfEntityManager, nozzleType);
        }
      });
    } catch (Exception e) {
      THROTTLED_LOG.error("Unable to retrieve " + nozzleType + " nozzle URL", e);
      return null;
    }
  }

  /**
   * Returns the IPC URL for the navigator instance running on the mgmt service.
   *
   * @return Navigator IPC URL, or {@code null} if it can't be retrieved.
   */
  public URL getNavigatorURL
      () throws MgmtServiceLocatorException {
    // Errors are swallowed and reported as null even though the signature declares
    // MgmtServiceLocatorException.
    try {
      return execTaskWithNoFilters(new DatabaseTask<URL>() {
        @Override
        public URL run(CmfEntityManager cmfEM) throws Exception {
          MgmtServiceHandler mgmtHandler = serviceHandlerRegistry.getMgmtHandler();
          if (mgmtHandler == null) {
            return null;
          }
          return mgmtHandler.lookupNavigatorIpc(cmfEM);
        }
      });
    } catch (Exception e) {
      THROTTLED_LOG.error("Unable to retrieve Navigator URL.", e);
      return null;
    }
  }

  /**
   * Returns the IPC client that can be used to communicate with an instance of the given
   * {@link NozzleType}. The method will return
   * connected clients regardless of the status of the nozzle (i.e., it doesn't need to be running).
   *
   * @param nozzleType Nozzle type we're interested in getting an IPC client for.
   * @return NozzleIPC instance.
   * @throws MgmtServiceLocatorException In case of any errors.
   */
  public NozzleIPC getNozzleIPC(NozzleType nozzleType) {
    // Not requiring a running nozzle means a client is returned even for a stopped nozzle; calls
    // on it may then fail.
    return getNozzleIPC(nozzleType, false);
  }

  /**
   * Returns the Nozzle IPC required for the given {@link NozzleType}. If {@code
   * requireRunning} is set to {@code true}, then {@link MgmtServiceNotRunningException}
   * will be thrown if the service is not running.
   *
   * @throws MgmtServiceNotRunningException if nozzle server is not running AND
   *         {@code requireRunning} is {@code true}.
   * @throws MgmtServiceLocatorException if other exceptions occur
   */
  public NozzleIPC getNozzleIPC(NozzleType nozzleType, boolean requireRunning)
      throws MgmtServiceLocatorException {
    NozzleInfo nozzleInfo = fetchNozzleInfo(nozzleType);

    // A null from the lookup covers both an unconfigured nozzle and a failed lookup.
    if (nozzleInfo == null) {
      throw new MgmtServiceLocatorException("Could not find a " + nozzleType + " nozzle from SCM.");
    }
    // Checked before any connection is built, so callers that need a live nozzle get the more
    // specific subclass exception.
    if (requireRunning && !nozzleInfo.isRunning()) {
      throw new MgmtServiceNotRunningException(nozzleType + " is not running");
    }

    URL url = nozzleInfo.getURL();
    try {
      HttpTransceiver transceiver = new HttpTransceiver(url);
      SpecificRequestor requestor = new SpecificRequestor(NozzleIPC.class, transceiver);
      // The tracing plugin must be added before the client proxy is created so that every call
      // made through the client carries it.
      requestor.addRPCPlugin(new AvroTracePlugin());
      NozzleIPC nozzleClient = SpecificRequestor.getClient(NozzleIPC.class, requestor);
      LOG.debug("Opened Nozzle channel to {}", url);

      // The raw client is wrapped so that each call category uses the timeout the nozzle type
      // defines for it.
      return new TimeoutNozzleIPC(
          transceiver,
          nozzleClient,
          nozzleType.getDefaultTimeout(),
          nozzleType.getTsTimeout(),
          nozzleType.getReportsTimeout(),
          nozzleType.getShortTimeout());

    } catch (IOException ioe) {
      // Only the URL is logged here; the cause travels with the thrown exception.
      THROTTLED_LOG.error("Failed to connect to firehose nozzle: {}", url);
      throw new MgmtServiceLocatorException("Unable to connect to " + nozzleType + " nozzle", ioe);
    }
  }

  /**
   * Returns the Nozzle IPC required for the given {@link NozzleType} wrapped in a
   * {@link NozzleIPCWrapper}.
   */
  public NozzleIPCWrapper getNozzleIPCWrapper(NozzleType type) throws MgmtServiceLocatorException {
    // This always uses the variant that does not require the nozzle to be running.
    return new NozzleIPCWrapper(getNozzleIPC(type));
  }

  /**
   * Return {@code true} if a nozzle of the given type is configured, {@code false}
   * otherwise.
   */
  public boolean nozzleServerExists(NozzleType nozzleType) {
    // Because lookup failures also yield null, a database error reports the nozzle as absent.
    return fetchNozzleInfo(nozzleType) != null;
  }

  private Duration getHealthCheckValidityPeriod(CmfEntityManager cmfEntityManager) {
    // Unlike the public lookups, there is no null check here; a missing management handler raises
    // an exception that surfaces through the caller's task.
    MgmtServiceHandler mgmtServiceHandler = serviceHandlerRegistry.getMgmtHandler();
    // The handler's value is in seconds, for example 30 becomes a 30-second Duration.
    return Duration.standardSeconds(mgmtServiceHandler.getHealthCheckValidityPeriodSeconds(cmfEntityManager));
  }

  private Duration getHealthCheckValidityPeriod() throws Exception {
    return execTaskWithNoFilters(new DatabaseTask<Duration>() {
      @Override
      public Duration run(CmfEntityManager cmfEntityManager) {
        return getHealthCheckValidityPeriod(cmfEntityManager);
      }
    });
  }

  /**
   * The provider of Flume agent and component data, which the service monitoring gathers; null
   * when there is no service monitoring.
   */
  public FlumeHealthProvider getFlumeHealthProvider() throws MgmtServiceLocatorException {
    // Without a service monitoring nozzle there is nothing to provide Flume data from, so null is
    // returned instead of throwing.
    if (!nozzleServerExists(NozzleType.SERVICE_MONITORING)) {
      return null;
    }
    try {
      // The provider keeps a reference to this locator so it can perform later lookups of its
      // own.
      return new FlumeHealthProvider(this, getHealthCheckValidityPeriod());
    } catch (Exception e) {
      throw new MgmtServiceLocatorException("Unable to get a Flume data provider", e);
    }
  }

  /** As {@link #getFlumeHealthProvider()}. */
  public FlumeHealthProvider getFlumeDataProvider() throws MgmtServiceLocatorException {
    return getFlumeHealthProvider();
  }

  /**
   * The provider of the health of services and roles: the one of the service monitoring when it
   * is configured, else the one that the server computes from the states of the roles.
   */
  public ServiceHealthProvider getServiceHealthProvider() throws MgmtServiceLocatorException {
    if (!nozzleServerExists(NozzleType.SERVICE_MONITORING)) {
      return new ScmServiceHealthProvider();
    }
    try {
      return new KaiserServiceHealthProvider(this, getHealthCheckValidityPeriod());
    } catch (Exception e) {
      throw new MgmtServiceLocatorException("Unable to get a service health provider", e);
    }
  }

  /**
   * The provider of the health of hosts: the one of the host monitoring when it is configured,
   * else the one that the server computes from the hosts' heartbeats.
   */
  public HostHealthProvider getHostHealthProvider() throws MgmtServiceLocatorException {
    if (!nozzleServerExists(NozzleType.HOST_MONITORING)) {
      return new ScmHostHealthProvider();
    }
    try {
      return new KaiserHostHealthProvider(this, getHealthCheckValidityPeriod());
    } catch (Exception e) {
      throw new MgmtServiceLocatorException("Unable to get a host health provider", e);
    }
  }

  private HeadlampService.Iface getHeadlampClientTask() throws Exception {
    return execTaskWithNoFilters(new DatabaseTask<HeadlampService.Iface>() {
      @Override
      public HeadlampService.Iface run(CmfEntityManager cmfEntityManager) throws TTransportException {
        // A missing handler or address fails inside the task and is reported by the caller as the
        // server being unavailable.
        MgmtServiceHandler mgmtServiceHandler = serviceHandlerRegistry.getMgmtHandler();
        InetSocketAddress headlampAddress =
            mgmtServiceHandler.lookupHeadlampAddress(cmfEntityManager);
        HeadlampService.Iface client = ThriftUtil.createClient(
            new HeadlampService.Client.Factory(),
            headlampAddress);
        return client;
      }
    });
  }

  public HeadlampService.Iface getHeadlampClient()
      throws HeadlampServerUnavailableException {
    try {
      return getHeadlampClientTask();
    } catch (Exception e) {
      // Every failure, whether in configuration lookup or client creation, is reported as the
      // server being unavailable.
      throw new HeadlampServerUnavailableException("Could not connect to Reports Manager", e);
    }
  }

  public EventStoreQueryAPI getEventStoreQueryProxy() throws MgmtServiceLocatorException {
    EventServerConfigs eventConfigs;
    try {
      eventConfigs = execTaskWithNoFilters(
          new DatabaseTask<EventServerConfigs>() {
            @Override
            public EventServerConfigs run(CmfEntityManager cmfEntityManager)
                throws Exception {
              MgmtServiceHandler mgmtServiceHandler = serviceHandlerRegistry.getMgmtHandler();
              return mgmtServiceHandler.lookupEventServer(cmfEntityManager);
            }
          });
    } catch (Exception e) {
      // The error is both logged with throttling and rethrown, so callers still see every failure.
      THROTTLED_LOG.error("Unable to read event server configuration", e);
      throw new MgmtServiceLocatorException("Unable to read configuration", e);
    }

    // A null result means no event server is configured, which is distinct from a failed read.
    if (eventConfigs == null) {
      throw new MgmtServiceLocatorException("There is no configured event store");
    }

    return new AvroEventStoreQueryProxy(eventConfigs.getHost(),
        eventConfigs.getHttpPort(),
        eventConfigs.getQueryTimeoutMillis());
  }

  /**
   * Lookups run in privileged mode so that the current user's authorization filters do not hide
   * management configuration; the task runs read-only.
   */
  private <T> T execTaskWithNoFilters(final DatabaseTask<T> task) throws Exception {
    return AuthScopeContext.privilegedMode(new Callable<T>() {
      @Override
      public T call() throws Exception {
        return databaseExecutor.execReadonlyTask(task);
      }
    });
  }
}
