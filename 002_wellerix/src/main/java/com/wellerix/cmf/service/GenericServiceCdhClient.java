package com.wellerix.cmf.service;

import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to a service of a cluster through the CDH client libraries of its major version: tasks
 * run on an executor that has that version's class loader and, for a service that needs
 * Kerberos, is logged in with a principal and keytab, and they read the service's client
 * configuration from {@link #getConfig()}. The state behind a client (configuration and
 * executor) is cached per service and credentials, for at most {@link #getMaxClients()} of them;
 * any configuration change empties the cache.
 */
public class GenericServiceCdhClient {
  private static final Logger LOG = LoggerFactory.getLogger(GenericServiceCdhClient.class);

  private static final int MAX_CLIENTS =
      Integer.getInteger("com.wellerix.cmf.service.cdhclient.max_clients", 20);

  private static final int THREAD_POOL_SIZE = 1;

  /** Client states, least recently used first. */
  private static final Map<ClientKey, ClientState> CLIENT_CACHE =
      new LinkedHashMap<ClientKey, ClientState>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ClientKey, ClientState> eldest) {
          if (size() <= MAX_CLIENTS) {
            return false;
          }
          eldest.getValue().dispose();
          return true;
        }
      };

  /** A Kerberos principal and the keytab that holds its keys. */
  public static class KerberosCredentials {
    public final String principal;
    public final byte[] keytab;

    public KerberosCredentials(String principal, byte[] keytab) {
      this.principal = Preconditions.checkNotNull(principal);
      this.keytab = Preconditions.checkNotNull(keytab);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof KerberosCredentials)) {
        return false;
      }
      KerberosCredentials other = (KerberosCredentials) o;
      return principal.equals(other.principal) && Arrays.equals(keytab, other.keytab);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(principal, Arrays.hashCode(keytab));
    }
  }

  private static class ClientKey {
    private final long serviceId;
    private final KerberosCredentials credentials;

    ClientKey(long serviceId, KerberosCredentials credentials) {
      this.serviceId = serviceId;
      this.credentials = credentials;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ClientKey)) {
        return false;
      }
      ClientKey other = (ClientKey) o;
      return serviceId == other.serviceId && Objects.equal(credentials, other.credentials);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(serviceId, credentials);
    }
  }

  /** What clients of one service and credentials share. */
  static class ClientState {
    final KerberosCredentials krbCredentials;
    private HadoopConfiguration config;
    private CdhExecutor executor;

    ClientState(KerberosCredentials krbCredentials) {
      this.krbCredentials = krbCredentials;
    }

    synchronized void dispose() {
      if (executor != null) {
        executor.dispose();
        executor = null;
      }
    }
  }

  /** Empties the client cache on every configuration change, since a client may depend on it. */
  public static class ServiceConfigListener implements ConfigUpdateListener {
    @Override
    public void onConfigUpdate(CmfEntityManager cmfEM,
        Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
      clearCache();
    }
  }

  private final ServiceDataProvider sdp;
  private final DbService service;
  @VisibleForTesting
  final ClientState clientState;

  /**
   * A client with the credentials of a role of the given type when the service needs Kerberos,
   * and none otherwise.
   */
  public GenericServiceCdhClient(ServiceDataProvider sdp, DbService service, String roleType) {
    this(sdp, service, credentialsFor(sdp, service, roleType));
  }

  /** A client logged in with the given principal and keytab. */
  public GenericServiceCdhClient(ServiceDataProvider sdp, DbService service, String principal,
      byte[] keytab) {
    this(sdp, service, new KerberosCredentials(principal, keytab));
  }

  private GenericServiceCdhClient(ServiceDataProvider sdp, DbService service,
      KerberosCredentials credentials) {
    this.sdp = Preconditions.checkNotNull(sdp);
    this.service = Preconditions.checkNotNull(service);
    ClientKey key = new ClientKey(service.getId(), credentials);
    synchronized (CLIENT_CACHE) {
      ClientState state = CLIENT_CACHE.get(key);
      if (state == null) {
        state = new ClientState(credentials);
        CLIENT_CACHE.put(key, state);
      }
      this.clientState = state;
    }
  }

  private static KerberosCredentials credentialsFor(ServiceDataProvider sdp, DbService service,
      String roleType) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    if (!sdp.getServiceHandlerRegistry().get(service).requiresCredentials(em, service)) {
      return null;
    }
    return getKerberosCredentials(sdp, em, service, roleType);
  }

  /**
   * The credentials of a role of the given type of the service that has its keytab: the role's
   * own service principal (the one named after the service type, if several) and merged keytab.
   *
   * @throws IllegalStateException if no such role has a keytab
   */
  public static KerberosCredentials getKerberosCredentials(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String roleType) {
    for (DbRole role : service.getRolesWithType(roleType)) {
      if (role.getMergedKeytab() == null) {
        continue;
      }
      Map<String, String> principals = sdp.getServiceHandlerRegistry().getRoleHandler(role)
          .getRequiredPrincipals(role, null);
      String principal = principals.get(service.getServiceType().toLowerCase());
      if (principal == null) {
        for (Map.Entry<String, String> e : principals.entrySet()) {
          if (!"HTTP".equals(e.getKey())) {
            principal = e.getValue();
            break;
          }
        }
      }
      if (principal != null) {
        return new KerberosCredentials(principal, role.getMergedKeytab());
      }
    }
    throw new IllegalStateException(String.format(
        "No %s role of service %s has Kerberos credentials.", roleType, service.getName()));
  }

  /** The client configuration of the service. */
  public HadoopConfiguration getConfig() {
    synchronized (clientState) {
      if (clientState.config == null) {
        clientState.config = loadConfig();
      }
      return clientState.config;
    }
  }

  private HadoopConfiguration loadConfig() {
    ClientConfigHandler handler = sdp.getServiceHandlerRegistry().get(service)
        .getClientConfigHandler();
    if (handler == null) {
      return new HadoopConfiguration();
    }
    try {
      return new HadoopConfiguration(handler.createClientConfig(service).getConfigArchive());
    } catch (ConfigGenException e) {
      throw Throwables.propagate(e);
    }
  }

  /** Runs the task on the service's executor. */
  public <T> Future<T> runTask(Callable<T> task) throws IOException {
    return getExecutor().runTask(task);
  }

  public Future<?> runTask(Runnable task) throws IOException {
    return getExecutor().runTask(task);
  }

  private CdhExecutor getExecutor() {
    HadoopConfiguration config = getConfig();
    synchronized (clientState) {
      if (clientState.executor == null) {
        KerberosCredentials creds = clientState.krbCredentials;
        LOG.debug("Creating a CDH client executor for service {}", service.getName());
        clientState.executor = sdp.getCdhExecutorFactory().createExecutor(
            cdhVersion(service.getServiceVersion()), config,
            creds == null ? null : creds.principal, creds == null ? null : creds.keytab,
            THREAD_POOL_SIZE);
      }
      return clientState.executor;
    }
  }

  private static CdhVersion cdhVersion(Release release) {
    long major = release.major();
    if (major == 5) {
      return CdhVersion.CDH5;
    } else if (major == 6) {
      return CdhVersion.CDH6;
    } else if (major >= 7) {
      return CdhVersion.CDH7;
    }
    throw new IllegalStateException("No CDH client for release " + release);
  }

  @VisibleForTesting
  static Map<?, ClientState> getClientCache() {
    synchronized (CLIENT_CACHE) {
      return ImmutableMap.copyOf(CLIENT_CACHE);
    }
  }

  @VisibleForTesting
  static int getMaxClients() {
    return MAX_CLIENTS;
  }

  public static void clearCache() {
    synchronized (CLIENT_CACHE) {
      for (ClientState state : CLIENT_CACHE.values()) {
        state.dispose();
      }
      CLIENT_CACHE.clear();
    }
  }
}
