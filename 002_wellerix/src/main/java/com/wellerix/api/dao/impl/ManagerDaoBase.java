package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.RetryUtils;
import com.wellerix.server.web.cmf.AuthFilterEntityManager;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of manager DAOs. This class provides transaction management functionality
 * thanks to {@link InvocationHandler} interface. DAOs will be wrapped on creation
 * via an invocation handler and method calls may get redirected
 * automatically to implementing class instance inside a proper transaction.
 *
 */
@VisibleForTesting
public abstract class ManagerDaoBase implements InvocationHandler {

  /**
   * Transaction type.
   */
  enum TxType {
    /**
     * A read-only transaction.
     */
    READ_ONLY {
      // Read-only work begins a transaction marked for rollback, so nothing it touches is ever
      // written. That is why done has nothing to do.
      @Override
      protected void start(CmfEntityManager cmf) {
        cmf.beginForRollbackAndReadonly();
      }

      @Override
      protected void done(CmfEntityManager cmf) {
      }
    },
    /**
     * A committed transaction.
     */
    COMMIT {
      @Override
      protected void start(CmfEntityManager cmf) {
        cmf.begin();
      }

      @Override
      protected void done(CmfEntityManager cmf) {
        cmf.commit();
      }
    },
    /**
     * An intentionally rolled back transaction.
     */
    ROLLBACK {
      @Override
      protected void start(CmfEntityManager cmf) {
        cmf.begin();
      }

      @Override
      protected void done(CmfEntityManager cmf) {
        cmf.rollback();
      }
    };

    protected abstract void start(CmfEntityManager cmf);

    protected abstract void done(CmfEntityManager cmf);

    /**
     * Finds an annotation for transaction.
     * @param m the method to inspect
     * @return the transaction in the method, null otherwise
     */
    static TxType getTx(Method m) {
      if (m.getAnnotation(TxReadOnly.class) != null) {
        return READ_ONLY;
      }
      if (m.getAnnotation(TxCommit.class) != null) {
        return COMMIT;
      }
      if (m.getAnnotation(TxRollback.class) != null) {
        return ROLLBACK;
      }
      return null;
    }
  };

  private static Logger LOG = LoggerFactory.getLogger(ManagerDaoBase.class);

  /**
   * This holds the type of the transaction this thread is running through this class. Nested calls
   * check it for compatibility. It is null outside a managed transaction.
   */
  @VisibleForTesting
  static ThreadLocal<TxType> currentTxType = new ThreadLocal<TxType>();

  protected URL cmBaseURL;
  protected EntityManagerFactory entityManagerFactory;
  protected OperationsManager operationsManager;
  protected ServiceDataProvider sdp;
  protected ServiceHandlerRegistry serviceHandlerRegistry;
  /**
   * This is shared per instance and set only while a managed call runs. It is not per thread, so
   * concurrent calls on one proxy overwrite each other's manager.
   */
  protected CmfEntityManager cmfEM;
  protected ApiModelFactory modelFactory;
  protected MgmtServiceLocator mgmtServiceLocator;
  protected final DAOFactory daoFactory;

  protected ManagerDaoBase(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  protected ManagerDaoBase(DAOFactory daoFactory,
                           MgmtServiceLocator mgmtServiceLocator) {
    this.daoFactory = daoFactory;
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  /**
   * This returns null when the lookup fails. The error is logged, not thrown, so initialization
   * still goes on with a null base URL.
   */
  @VisibleForTesting
  URL fetchCmURL(EntityManagerFactory emf) {
    DatabaseExecutor databaseExecutor = new DatabaseExecutor(emf);
    URL url = null;
    try {
      url = databaseExecutor.execReadonlyTask(new DatabaseTask<URL>() {
        @Override
        public URL run(CmfEntityManager cmfEntityManager) throws Exception {
          return CMURLEvaluator.getCmUrl(cmfEntityManager, true);
        }
      });
    } catch (Exception e) {
      LOG.error("Unable to determine Cloudera Manager URL", e);
    }
    return url;
  }


  /**
   * Exposed for test only.
   */
  @VisibleForTesting
  protected void initialize(ServiceDataProvider sdp) {
    // Initialization may happen only once per instance, so a second createProxy call fails here.
    Preconditions.checkState(this.sdp == null, "Already initialized.");
    this.sdp = sdp;
    entityManagerFactory = sdp.getEntityManagerFactory();
    operationsManager = sdp.getOperationsManager();
    serviceHandlerRegistry = sdp.getServiceHandlerRegistry();
    cmBaseURL = fetchCmURL(entityManagerFactory);
    modelFactory = new ApiModelFactory(daoFactory, sdp,
        new RedirectLinkGenerator(cmBaseURL == null ? null : cmBaseURL.toExternalForm()));
    // A locator passed to the constructor takes priority over the default one built here.
    if (mgmtServiceLocator == null) {
      mgmtServiceLocator = new MgmtServiceLocator(entityManagerFactory, serviceHandlerRegistry);
    }
  }

  /**
   * @param sdp ServiceDataProvider that can be used to access manager state.
   */
  public Object createProxy(ServiceDataProvider sdp) {
    initialize(sdp);
    // The proxy implements only the interfaces declared directly on the concrete class. Interfaces
    // inherited from superclasses are not included.
    return Proxy.newProxyInstance(this.getClass().getClassLoader(),
        this.getClass().getInterfaces(),
        this);
  }

  /**
   * Returns a new {@link StatusProvider}. Must be called inside a transaction.
   */
  public StatusProvider getStatusProvider() {
    checkTransaction();
    return daoFactory.newStatusProvider();
  }

  /**
   * Invokes {@code method} with {@code args} in a new transaction of {@code tx} type,
   * retrying on failure.
   * @param method the method to invoke
   * @param args the method arguments
   * @param tx the transaction type
   * @return a return value or null if method is void.
   * @throws Exception
   */
  private Object runInNewTransactionWithRetry(final Method method, final Object[] args,
                                              final TxType tx) throws Exception {
    // A non-positive retry limit runs the call exactly once. Otherwise RetryUtils repeats the
    // whole transaction, including opening a new entity manager each time. Because of that, a
    // retried method must be able to run again from the start.
    if (getMaxRetryAttempts() <= 0) {
      return runInNewTransaction(method,args,tx);
    }
    return RetryUtils.executeWithRetry(
        method.toString(),
        getMaxRetryAttempts(),
        getMaxRetryTimeMs(),
        getSleepPerRetryMs(),
        new TransactionCallable(this, method, args, tx)
    );
  }

  /**
   * Helper function that builds the API hosts for the given DbHosts, sorted by hostname.
   *
   */
  List<ApiHost> getHostsHelper(List<DbHost> dbHosts, DataView dataView) {
    checkDataView(dataView);

    List<ApiHost> hosts = Lists.newArrayList();
    Map<DbHost, HostStatus> hostsStatus = Maps.newHashMap();
    Map<DbHost, AvroHealthReport> hostReports = Maps.newHashMap();

    // need to compute full host status for FULL and FULL_WITH_HEALTH_CHECK_EXPLANATION view.
    if (dataView == DataView.FULL || dataView == DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION) {
      StatusProvider.Request request = new StatusProvider.Request.Builder()
          .addHosts(dbHosts)
          .setIncludeHealthReports(includeHealthReports(dataView))
          .build();
      StatusProvider.Response response = getStatusProvider()
          .getStatus(serviceHandlerRegistry,
              request,
              new Instant(),
              true);
      hostsStatus = response.getHosts();
      hostReports = response.getHostReports();
    }

    for (DbHost dbHost : dbHosts) {
      ApiHost host = modelFactory.newHost(dbHost,
          hostsStatus.get(dbHost),
          hostReports.get(dbHost),
          dataView);
      // Export views also embed each host's config, at the cost of one extra lookup per host.
      if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
        host.setConfig(daoFactory.newHostManager().getHostConfig(host.getHostId(), dataView));
      }
      hosts.add(host);
    }

    // Hosts are sorted by hostname ascending, and a null entry sorts as the empty string. A null
    // hostname on a non-null host would throw here.
    Collections.sort(hosts, (a, b) -> {
      String aName = a == null ? "" : a.getHostname();
      String bName = b == null ? "" : b.getHostname();
      return aName.compareTo(bName);
    });

    return hosts;
  }

  /**
   * Maximum number of retries before propagating the exception. Exposed for testing.
   */
  @VisibleForTesting
  int getMaxRetryAttempts() {
    return RetryUtils.MAX_RETRY_ATTEMPTS;
  }
  /**
   * Maximum total time in milliseconds for all retries before propagating the exception. Exposed for testing.
   */
  @VisibleForTesting
  long getMaxRetryTimeMs() {
    return RetryUtils.MAX_RETRY_TIME_MS;
  }

  /**
   * Time to sleep in milliseconds between retries. Exposed for testing.
   */
  @VisibleForTesting
  int getSleepPerRetryMs() {
    return RetryUtils.SLEEP_PER_RETRY_MS;
  }


  /**
   * This sets up and tears down one transaction around a single reflective call. It keeps this
   * order: record the type on the thread, wrap the manager for user-based auth filtering, start,
   * invoke, then commit or roll back. If the invoked method throws, done is never reached. The
   * manager is closed without commit, so work that should be committed is not.
   */
  private Object runInNewTransaction(final Method method, final Object[] args,
                                     final TxType tx) throws InvocationTargetException, IllegalAccessException {
    try {
      currentTxType.set(tx);
      cmfEM = new AuthFilterEntityManager(
          new CmfEntityManager(entityManagerFactory),
          sdp.getCurrentUserManager(),
          sdp.getServiceHandlerRegistry());
      tx.start(cmfEM);
      Object ret = method.invoke(this, args);
      tx.done(cmfEM);
      return ret;
    } finally {
      // The nested finally clears the thread-local type and cmfEM even when close throws.
      // Otherwise later calls on this thread would see a phantom transaction.
      try {
        if (cmfEM != null) {
          cmfEM.close();
        }
      } finally {
        currentTxType.set(null);
        cmfEM = null;
      }
    }
  }

  /**
   * Callable to run within the transaction.
   */
  private static class TransactionCallable implements Callable<Object> {
    private final ManagerDaoBase managerDaoBase;
    private final Method method;
    private final Object[] args;
    private final ManagerDaoBase.TxType tx;

    private TransactionCallable(ManagerDaoBase managerDaoBase,Method method, Object[] args,
                        ManagerDaoBase.TxType tx) {
      this.managerDaoBase = managerDaoBase;
      this.method = method;
      this.args = args;
      this.tx = tx;
    }

    @Override
    public Object call() throws Exception {
      return this.managerDaoBase.runInNewTransaction(method, args, tx);
    }
  };

  /**
   * Routes every call on the DAO interface. The transaction type comes from an annotation on this
   * class's own method with the same name and parameter types. A method declared only in a
   * superclass makes getDeclaredMethod throw NoSuchMethodException. Calls to methods with no
   * annotation run with no transaction and no retry.
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      Method implMethod = this.getClass().getDeclaredMethod(method.getName(),
          method.getParameterTypes());
      // The transaction type comes from the annotation on the implementing class's method.
      TxType tx = TxType.getTx(implMethod);

      if (tx == null) {
        LOG.debug(
            "Skipping transaction management as neither TxCommit nor TxReadOnly are specified");
        return method.invoke(this, args);
      }

      // A non-null manager here means an outer call on this thread already opened a transaction.
      // The nested call then joins it and never opens a second one. Reassigning cmfEM to the
      // current manager keeps the find helpers working against the outer transaction.
      cmfEM = CmfEntityManager.currentCmfEntityManager();
      if (cmfEM == null) {
        // Not already in transaction, start transaction and run method.
        return runInNewTransactionWithRetry(method, args, tx);
      } else {
        // There is an existing transactions, make sure that the type is matched correctly.
        if (getCurrentTxType() == null) {
          // The existing transaction was not started here; infer its type from the rollback flag.
          currentTxType.set(cmfEM.getRollbackOnly() ? TxType.READ_ONLY : TxType.COMMIT);
          try {
            return invokeMethodInExistingTransaction(tx, method, args);
          } finally {
            currentTxType.set(null);
          }
        } else {
          return invokeMethodInExistingTransaction(tx, method, args);
        }
      }
    } catch (InvocationTargetException ite) {
      // The exception (if thrown) was wrapped by InvocationTargetException.
      // In an effort to match method signature we unwrap the exception and rethrow.
      throw ite.getCause();
    }
  }

  static TxType getCurrentTxType() {
    return currentTxType.get();
  }

  /**
   * This enforces nesting rules. A read-only transaction accepts only read-only work. A commit
   * transaction rejects rollback work. A rollback request may only join an existing rollback
   * transaction. A read-only request is allowed inside any type.
   */
  private Object invokeMethodInExistingTransaction(TxType requestTxType,
                                                  Method method,
                                                  Object[] args) throws Throwable {
    TxType currentTx = Preconditions.checkNotNull(getCurrentTxType(),
        "When there is existing transaction there should also be an existing transaction type.");
    // Run method if type being requested is compatible with existing type.
    if (requestTxType == TxType.COMMIT && currentTx == TxType.READ_ONLY) {
      Preconditions.checkState(false,
          "Attempting to run @TxCommit method inside a @TxReadonly transaction");
    }
    if (requestTxType == TxType.ROLLBACK && currentTx == TxType.COMMIT) {
      Preconditions.checkState(false,
          "Attempting to run @TxRollback method inside " + "@TxCommit transaction", requestTxType, currentTx);
    }
    if (requestTxType == TxType.ROLLBACK && currentTx == TxType.READ_ONLY) {
      Preconditions.checkState(false,
          "Attempting to run @TxRollback method inside " + "@TxReadonly transaction", requestTxType, currentTx);
    }
    return method.invoke(this, args);
  }

  protected void updateConfigs(OperationsManager.ConfigDetails configDetails, ConfigSpec cfgSpec,
      ApiConfigList config) {
    updateConfigInternal(configDetails, cfgSpec, config);
  }

  /**
   * Deprecated variant taking the individual config holders.
   */
  @Deprecated
  protected void updateConfigs(DbHost host, DbService service, DbRole role, DbRoleConfigGroup group,
      DbConfigContainer configContainer, ConfigSpec cfgSpec,
      ApiConfigList config) {
    updateConfigInternal(new OperationsManager.ConfigDetails()
                            .setHost(host)
                            .setService(service)
                            .setRole(role)
                            .setGroup(group)
                            .setContainer(configContainer),
        cfgSpec,
        config);
  }

  /**
   * Looks up cluster given the name or display name. Throws NoSuchElementException
   * if cluster is not found.
   * @param clusterName is name or displayName. Must be non-null
   * @return DbCluster
   */
  protected DbCluster findCluster(String clusterName) {
    // A blank name is rejected before the transaction check. The name is matched first as the
    // internal name, then as the display name.
    Preconditions.checkArgument(StringUtils.isNotBlank(clusterName), "Cluster name is required");
    checkTransaction();
    DbCluster cluster = cmfEM.findClusterByName(clusterName);
    if (cluster == null) {
      cluster = cmfEM.findClusterByDisplayName(clusterName);
    }
    if (cluster == null) {
      throw new NoSuchElementException(String.format("Cluster '%s' not found.", clusterName));
    }
    return cluster;
  }


  /**
   * Looks up host given the name or host id. Throws NoSuchElementException
   * if host is not found.
   * @param hostId is name or hostid. Must be non-null
   * @return DbHost
   */
  protected DbHost findHost(String hostId) {
    checkTransaction();
    // The host id is tried first, then the hostname. A value that matches one host's id and
    // another host's name resolves to the id match.
    DbHost dbHost = cmfEM.findHostByHostId(hostId);
    if (dbHost == null) {
      dbHost = cmfEM.findHostByHostName(hostId);
    }
    if (dbHost == null) {
      throw new NoSuchElementException(String.format("Host '%s' not found.", hostId));
    }
    return dbHost;
  }

  /**
   * Function to look up a role given the cluster and service. Throws NoSuchElementException if the
   * role is not found.
   *
   * @param clusterName is name or displayName.
   * @param serviceName must be non-null service name
   * @param roleName must be non-null role name
   * @return DbRole object
   */
  protected DbRole findRole(String clusterName, String serviceName, String roleName) {
    Iterable<DbRole> iterable = findRoles(clusterName, serviceName,
        Lists.newArrayList(roleName));
    Iterator<DbRole> it = iterable.iterator();
    if (!it.hasNext()) {
      String msg = String.format("Role '%s' not found in cluster '%s', service '%s'.",
          roleName, clusterName, serviceName);
      throw new NoSuchElementException(msg);
    }
    // Note that we just take the first result to be true, even if multiple are returned.
    return it.next();
  }

  /**
   * Function to look up multiple roles together.
   * Throws NoSuchElementException if a role does not belong to the given cluster and service.
   *
   * @param clusterName is name or displayName.
   * @param serviceName must be non-null service name
   * @param roleNames must be non-null
   * @return the matching DbRole objects
   */
  protected Iterable<DbRole> findRoles(String clusterName, String serviceName,
      Iterable<String> roleNames) {
    checkTransaction();
    // Names with no matching role are simply absent from the result, so an unknown name raises no
    // error here. Any role found outside the given service or cluster fails the whole lookup.
    Iterable<DbRole> roles = cmfEM.findRolesByNames(Lists.newLinkedList(roleNames));

    // check whether the roles are part of the cluster
    List<DbRole> list = Lists.newLinkedList();
    for (DbRole role : roles) {
      String dbClusterName = null;
      String dbClusterDisplayName = null;
      // A role whose service has no cluster keeps both cluster names null. It then matches only
      // when clusterName is also null.
      if (role != null && role.getService().getCluster() != null) {
        dbClusterName = role.getService().getCluster().getName();
        dbClusterDisplayName = role.getService().getCluster().getDisplayName();
      }
      if (role.getService().getName().equals(serviceName) &&
          (Objects.equal(clusterName, dbClusterName) ||
           Objects.equal(clusterName, dbClusterDisplayName))) {
        list.add(role);
      } else {
        String msg = String.format("Role '%s' not found in cluster '%s', service '%s'.",
            role.getName(), clusterName, serviceName);
        throw new NoSuchElementException(msg);
      }
    }
    return list;
  }

  /**
   * Function to look up service given the cluster. Throws NoSuchElementException if the
   * service is not found.
   *
   * @param clusterName is name or displayName.
   * @param name is the service name, or null
   * @return DbService object given name.
   */
  protected DbService findService(String clusterName, String name) {
    checkTransaction();
    DbService dbsvc = cmfEM.findServiceByName(name);
    String dbClusterName = null;
    String dbClusterDisplayName = null;
    // The service is accepted when the given cluster equals either its cluster's name or its
    // display name. A null clusterName matches only a service with no cluster.
    if (dbsvc != null && dbsvc.getCluster() != null ) {
      dbClusterName = dbsvc.getCluster().getName();
      dbClusterDisplayName = dbsvc.getCluster().getDisplayName();
    }
    // We confirm that the service is part of the specified cluster
    if (dbsvc != null &&
        (Objects.equal(clusterName, dbClusterName) ||
         Objects.equal(clusterName, dbClusterDisplayName))) {
      return dbsvc;
    }
    String msg = String.format("Service '%s' not found in cluster '%s'.",
        name, clusterName);
    throw new NoSuchElementException(msg);
  }

  /**
   * Return true iff the cluster has service of the corresponding service type.
   * @param clusterName cluster name or display Name. Must be non-blank.
   * @param serviceType service type string (ex. YARN). Must be non-null.
   * @return true iff the cluster has a service of the service type
   */
  protected boolean hasService(String clusterName, String serviceType) {
    DbCluster cluster = findCluster(clusterName);
    List<DbService> services = cmfEM.findServicesInClusterByType(cluster, serviceType);
    return services.size() > 0;
  }

  /**
   * Function that looks up service given cluster name, display name and type.
   *
   * @param clusterName is name or displayName. Must be non-null.
   * @param serviceName is the service name. Must be non-null.
   * @param type is the service type. Must be non-null.
   * @return DbService object
   */
  private DbService findServiceOfType(String clusterName, String serviceName,
      String type) {
    DbService svc = findService(clusterName, serviceName);
    if (!type.equals(svc.getServiceType())) {
      String fmt = "Service '%s' is not an %s service.";
      throw new IllegalArgumentException(String.format(fmt, serviceName, type));
    }
    return svc;
  }

  /**
   * Function to look up HDFS service given the cluster. Throws NoSuchElementException if the
   * service is not found.
   *
   * @param clusterName is name or displayName.
   * @param serviceName must be non-null service name
   * @return DbService object
   */
  protected DbService findHdfsService(String clusterName, String serviceName) {
    return findServiceOfType(clusterName, serviceName, "HDFS");
  }

  /**
   * Function to look up HBase service given the cluster. Throws NoSuchElementException if the
   * service is not found.
   *
   * @param clusterName is name or displayName.
   * @param serviceName must be non-null service name
   * @return DbService object
   */
  protected DbService findHBaseService(String clusterName, String serviceName) {
    return findServiceOfType(clusterName, serviceName, "HBASE");
  }


  /**
   * Function to look up the host template given the host template name.
   * Throws NoSuchElementException if the host template is not found.
   * @param clusterName cluster name.
   * @param templateName is the host template name.
   * @return DbHostTemplate. non-null
   */
  protected DbHostTemplate findHostTemplate(String clusterName, String templateName) {
    DbHostTemplate hostTemplate = cmfEM.findHostTemplate(templateName);
    String dbClusterName = null;
    String dbClusterDisplayName = null;
    // The cluster is read with no null check, so this assumes every template has a cluster. There
    // is no transaction check here, so a call outside a transaction hits a null cmfEM.
    if (hostTemplate != null) {
      dbClusterName = hostTemplate.getCluster().getName();
      dbClusterDisplayName = hostTemplate.getCluster().getDisplayName();
    }
    if (hostTemplate != null &&
        (Objects.equal(clusterName, dbClusterName) ||
         Objects.equal(clusterName, dbClusterDisplayName))) {
      return hostTemplate;
    }
    String msg = String.format("Host template '%s' not found.",
        templateName);
    throw new NoSuchElementException(msg);
  }

  /**
   * Finds an auth role either by uuid or name. If name is specified, then it is used.
   *
   * This method tries to resolve uuid OR name. If name is not
   * null then this method assumes it to be a valid role name instead of checking role uuid.
   *
   * @param uuid
   * @param name
   * @return an auth role otherwise null.
   */
  protected DbAuthRole findAuthRole(String uuid, String name) {
    DbAuthRole role = null;
    // A name match wins. The uuid is consulted only when the name is null or unknown. This returns
    // null rather than throwing when neither matches.
    if (name != null) {
      role = cmfEM.findAuthRoleByName(name);
    }

    if (role == null && uuid != null) {
      role = cmfEM.findAuthRole(uuid);
    }
    return role;
  }

  /**
   * @brief Looks up an external mapping user.
   *
   * First tries to resolve the name or the uuid provided.
   *
   * If name and type both are non-null, then we try resolving the name.
   * If this fails we resolve the uuid.
   *
   * @param uuid
   * @param name
   * @param type
   *
   * @return mapping if found otherwise null
   */
  protected DbExternalMapping findExternalUser(String uuid, String name, ExternalMappingType type) {
    DbExternalMapping e = null;

    // The name is tried only when a type is given as well. Otherwise the lookup goes straight to
    // the uuid.
    if (name != null && type != null) {
      e = cmfEM.findExternalMappingByName(name, type);
    }

    if (e == null && uuid != null) {
      e = cmfEM.findExternalMappingByUuid(uuid);
    }

    return e;
  }


  /**
   * Check that we are in a transaction.
   */
  private void checkTransaction() {
    Preconditions.checkState(cmfEM != null, "Not in a transaction.");
  }

  protected DbRoleConfigGroup findRoleConfigGroup(String clusterName, String serviceName,
      String roleConfigGroupName) {
    // A null cluster name or service name skips the matching check. Either name may equal the
    // cluster's internal name or its display name.
    DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName(roleConfigGroupName);
    if (group == null) {
      // role config group is not found
      throw new NoSuchElementException(
          String.format("The role config group '%s' does not exist.", roleConfigGroupName));
    }
    // make sure the role config group is part of the service, cluster
    if (clusterName != null && (!group.getService().getCluster().getName().equals(clusterName) &&
        !group.getService().getCluster().getDisplayName().equals(clusterName))) {
      throw new IllegalArgumentException(String.format(
          "The role config group is expected to belong to cluster" + "'%s' (found in '%s'.)", clusterName,
          group.getService().getCluster().getName()));
    }

    if (serviceName != null && (!group.getService().getName().equals(serviceName))) {
      throw new IllegalArgumentException(String.format(
          "The role config group is expected to belong to service" +
              "'%s' (found in '%s'.)", serviceName,
          group.getService().getName()));
    }

    return group;
  }

  /**
   * Checks whether the cdh version of a service is 4 or higher, throws an exception if not.
   */
  protected void checkCdh4OrHigherVersion(DbService service) {
    checkCdhVersion(service, CdhReleases.CDH4_0_0);
  }

  /**
   * Checks whether the cdh version of a service is 5 or higher, throws an exception if not.
   */
  protected void checkCdh5OrHigherVersion(DbService service) {
    checkCdhVersion(service, CdhReleases.CDH5_0_0);
  }


  /**
   * Checks whether the version of a service is as high as the given one,
   * throws an exception if not.
   */
  private void checkCdhVersion(DbService service, Release cdhVersion) {
    // This throws IllegalArgumentException when the service's version is below the given release.
    Preconditions.checkArgument(service.getServiceVersion().atLeast(cdhVersion),
        "CDH version for service '%s' is lower than %s.",
        service.getName(), cdhVersion);
  }

  /**
   * Utility function for executing a service command.
   *
   * @param service
   * @param cmdName
   * @param cmdArgs
   * @return the summary view of the started command
   */
  protected ApiCommand execSvcCmd(DbService service, String cmdName,
      SvcCmdArgs cmdArgs) {
    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service, cmdName,
        cmdArgs);
    // For all commands we return only the summary view.
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Validates a dataview argument.
   */
  public static void checkDataView(DataView dataView) {
    Preconditions.checkNotNull(dataView);
    // The health-check explanation view is allowed only from API version 11 onward.
    Preconditions.checkArgument(dataView != DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION
        || ApiVersionContext.getVersion() >= 11);
  }

  protected static boolean includeHealthReports(DataView dataView) {
    return ApiVersionContext.getVersion() >= 11
        && dataView == DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION;
  }

  private void updateConfigInternal(OperationsManager.ConfigDetails configDetails,
      ConfigSpec cfgSpec, ApiConfigList config) {
    Map<ParamSpec<?>, String> cfgMap = Maps.newHashMap();

    // first convert to a map so that we can get the validation done up front
    for (ApiConfig cfg : config) {
      // get ParamSpec
      ParamSpec<?> pspec = null;
      // With no spec, any name is accepted as a placeholder parameter.
      if (cfgSpec == null) {
        pspec = ParamSpecUtils.createFakeParam(cfg.getName());
      } else {
        pspec = cfgSpec.getParam(cfg.getName());
      }
      if (pspec == null) {
        String errorMessage = getErrorMessageForUnknownAttribute(cfg, configDetails);
        if (configDetails.lenient) {
          LOG.info(errorMessage);
        } else {
          throw new IllegalArgumentException(errorMessage);
        }
      } else {
        // Entries are keyed by parameter, so a repeated name keeps only its last value. The write
        // order follows hash map iteration, not request order.
        cfgMap.put(pspec, cfg.getValue());
      }
    }

    // actually set the entries
    for (Map.Entry<ParamSpec<?>, String> entry : cfgMap.entrySet()) {
      ParamSpec<?> spec = entry.getKey();
      // One ConfigDetails object is changed in place for every entry. Each set or delete call
      // therefore sees only the current parameter and value.
      configDetails.setParam(spec);
      String value = entry.getValue();
      if (value != null) {
        operationsManager.setConfigUnsafe(cmfEM, configDetails.setValue(value),
            Enums.ConfigUpdateContext.NONE);
      } else {
        // null means to delete the entry
        operationsManager.deleteConfig(cmfEM, configDetails);
      }
    }
  }

  /**
   * Returns the error message about unknown attribute for the logs.
   *
   * @param apiConfig The unknown attribute.
   * @param configDetails The details of the config which holds the unknown attribute.
   * @return The error message about the unknown attribute.
   */
  private String getErrorMessageForUnknownAttribute(ApiConfig apiConfig,
      OperationsManager.ConfigDetails configDetails) {
    StringBuilder errorMessageBuilder = new StringBuilder("Unknown configuration attribute '")
        .append(apiConfig.getName()).append("'");
    boolean serviceParamsAdded = false;

    // The message names the service, the role, or both. For example: "Unknown configuration
    // attribute 'x' for service (type: 'HDFS', name: 'hdfs1') and role (...)."
    if (configDetails.service != null) {
      errorMessageBuilder.append(" for service (type: '")
          .append(configDetails.service.getServiceType()).append("', name: '")
          .append(configDetails.service.getName()).append("')");
      serviceParamsAdded = true;
    }

    if (configDetails.role != null) {
      if (serviceParamsAdded) {
        errorMessageBuilder.append(" and");
      } else {
        errorMessageBuilder.append(" for");
      }

      errorMessageBuilder.append(" role (type: '")
          .append(configDetails.role.getRoleType())
          .append("', name: '")
          .append(configDetails.role.getName())
          .append("')");
    }

    errorMessageBuilder.append(".");

    return errorMessageBuilder.toString();
  }
}
