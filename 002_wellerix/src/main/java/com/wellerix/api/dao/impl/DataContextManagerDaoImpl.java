/*
 * Manages data contexts, which group services from one base cluster, and their remote descriptions
 * built from proxy clusters. Creation checks every referenced service and its cluster, opens an
 * audited config work unit and then asks operationsManager to store the context. Reads go through
 * fetchDataContexts: it collects each context's auth scopes in privileged mode, keeps only
 * contexts on which the caller holds an authority, and turns each into an API model with live
 * service status. Remote reads walk SDX exporters breadth-first to collect endpoints, and remote
 * creation builds or rebuilds a proxy cluster named after the endpoint id.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.DataContextManagerDao;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextList;
import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.drools.core.util.StringUtils;
import org.joda.time.Instant;

/**
 * The implementation for DataContext APIs.
 */
public class DataContextManagerDaoImpl extends ManagerDaoBase implements DataContextManagerDao {

  /**
   * Audit text that beginConfigWork uses when it is given no message; %s receives the data context
   * name.
   */
  private static final String DEFAULT_AUDIT_UPDATE_MESSAGE = "Modifying Data Context: %s";
  /**
   * Used only by fetchDataContexts to check each data context's auth scopes against the caller's
   * authorities.
   */
  private final CurrentUserManager currentUserMgr;

  public DataContextManagerDaoImpl(DAOFactory daoFactory, CurrentUserManager currentUserMgr) {
    super(daoFactory);
    this.currentUserMgr = currentUserMgr;
  }

  /**
   * Validation runs before anything is written. The name must be new ignoring case, so "Sales" is
   * rejected when "sales" exists, and every referenced service must exist.
   */
  @TxCommit
  @Override
  public ApiDataContext createDataContext(ApiDataContext context) {

    Preconditions.checkArgument(context != null, "Data Context not specified");
    Preconditions.checkArgument(context.getName() != null,
        "Data Context name not specified");
    Preconditions.checkArgument(!CollectionUtils.isEmpty(context.getServices()),
        "DataContext must have at least one service");
    // First check if a dataContext with the same name already exists.
    Optional<DbDataContext> exists = cmfEM.findAllDataContexts()
        .stream()
        .filter(s -> s.getName().equalsIgnoreCase(context.getName()))
        .findAny();
    Preconditions.checkArgument(!exists.isPresent(),
        String.format("Data Context with the name %s already exists",
            context.getName()));

    // clusters collects distinct cluster names, while hasHdfs and isProxy accumulate with |=, so a
    // single HDFS service or a single proxy cluster anywhere in the list is enough.
    Set<String> clusters = Sets.newHashSet();
    boolean hasHdfs = false;
    boolean isProxy = false;
    for (ApiServiceRef serviceRef : context.getServices()) {
      DbService dbService = cmfEM.findServiceByName(serviceRef.getServiceName());
      Preconditions.checkArgument(dbService != null, "Invalid service specified");
      DbCluster dbCluster = dbService.getCluster();
      // A proxy cluster does not need to provide an HDFS service
      isProxy |= dbCluster.isProxy();
      Preconditions.checkArgument(dbCluster != null,
        "Cluster associated with the service not found");
      // The version gate applies only when the feature flag is on; then one service on a cluster
      // below CDH 5.15.0 fails the whole request.
      if (dbCluster.getCdhVersion().lessThan(CdhReleases.CDH5_15_0) &&
              sdp.getFeatureManager().hasFeature(ProductState.Feature.MULTICLUSTER_BLOCK_EARLY_CDH_ACCESS)) {
        throw new IllegalArgumentException(
            String.format("CDH version less than %s is not supported by this operation",
                CdhReleases.CDH5_15_0.toString()));
      }
      hasHdfs |= dbService.getServiceType().equals("HDFS");
      // The cluster name on a service reference is optional; when given, it must match the
      // service's real cluster, ignoring case.
      if (!StringUtils.isEmpty(serviceRef.getClusterName()) &&
          !dbCluster.getName().equalsIgnoreCase(serviceRef.getClusterName())) {
        throw new IllegalArgumentException(
            String.format("Mismatch between provided clusters. Cluster found %s provided %s",
                dbCluster.getName(), serviceRef.getClusterName()));
      }
      clusters.add(dbCluster.getName());
    }

    // Require Data context to have at least one hdfs service
    Preconditions.checkArgument(hasHdfs || isProxy,
        "Data context cannot be created without an HDFS service");
    // Restrict data context for one source cluster at the moment
    Preconditions.checkArgument(clusters.size()  == 1 ,
        "Cross cluster data contexts are not currently supported");

    // The size check leaves exactly one name here; for example, services HDFS and HIVE that are
    // both in "c1" give {"c1"}, and "c1" becomes the base cluster.
    String baseClusterName = clusters.iterator().next();
    Preconditions.checkArgument(baseClusterName != null,
        "Base Cluster name not specified");
    DbCluster baseCluster = findCluster(baseClusterName);
    // Config work opens with the default audit message before the data context is created, so the
    // change is recorded as "Modifying Data Context: <name>".
    beginConfigWork(context.getName());
    DbDataContext dataContext = operationsManager.createDataContext(cmfEM,
        context.getName(),
        context.getDisplayName(),
        context.getNameservice(),
        baseCluster,
        context.getServices());
    return createApiDataContext(dataContext);
  }

  /**
   * The lookup yields zero or one entity, and it still passes through the visibility filter, so a
   * data context the caller cannot see throws the same NoSuchElementException as a missing one.
   */
  @TxReadOnly
  @Override
  public ApiDataContext readDataContext(String name) {
    Preconditions.checkArgument(name != null, "Data Context name not specified");
    Optional<ApiDataContext> result = fetchDataContexts(
        () -> {
          DbDataContext found = cmfEM.findDataContextByName(name);
          return found == null ? Collections.<DbDataContext>emptySet()
              : Collections.singleton(found);
        })
        .stream().findFirst();
    if (!result.isPresent()) {
      throw new NoSuchElementException(String.format("Data Context with name %s not found", name));
    }
    return result.get();
  }

  /**
   * Deletes the data context specified by the name.
   * If no data context exists with that name NoSuchElementException is thrown.
   * @param name name of the data context
   * @return the deleted data context
   */
  @TxCommit
  @Override
  public ApiDataContext deleteDataContext(String name) {
    // Unlike readDataContext, this also rejects an empty name.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Data Context name cannot be null");
    DbDataContext dataContext = cmfEM.findDataContextByName(name);
    if (dataContext == null) {
      throw new NoSuchElementException(String.format("Data Context with name %s not found", name));
    }
    // The result model is built from the entity that operationsManager returns after the delete.
    dataContext = operationsManager.deleteDataContext(cmfEM, name);
    return createApiDataContext(dataContext);
  }

  private void beginConfigWork(String dataContextName) {
    beginConfigWork(null, dataContextName);
  }

  /**
   * Starts a configuration work unit on operationsManager; a null msg is replaced by the default
   * audit text for the named data context.
   */
  private void beginConfigWork(String msg, String dataContextName) {
    if (msg == null) {
      msg = String
          .format(DEFAULT_AUDIT_UPDATE_MESSAGE, dataContextName);
    }
    operationsManager.beginConfigWork(cmfEM, msg, false);
  }

  /**
   * Get all data contexts.
   * @return list of api data contexts.
   */
  @TxReadOnly
  @Override
  public ApiDataContextList readDataContexts() {
    // A data context with no compute clusters and no base services produces no scope entries, so
    // it never reaches the result list.
    return new ApiDataContextList(fetchDataContexts(() -> cmfEM.findAllDataContexts()));
  }

  /**
   * getRemoteDataContext returns the data context object corresponding to the services.
   * @param name name of the deployment.
   * @param services is the set of db services that form the deployment
   * @return object representing ApiRemoteDataContext
   */
  private ApiRemoteDataContext getRemoteDataContext(String name, Set<DbService> services) {
    ApiRemoteDataContext deployment = new ApiRemoteDataContext();
    deployment.setEndPointId(name);

    // services must not be empty, or get() throws NoSuchElementException. The version comes from
    // the cluster of whichever service the set yields first.
    DbCluster cluster = services.stream().findFirst().get().getCluster();
    deployment.setClusterVersion(cluster.getCdhVersion().toString());

    // Breadth-first walk seeded with the given services. The visited set stops cycles, and a
    // service without an SDX exporter adds no endpoint. Whatever getDependencyEndpoints returns is
    // queued and later cast to DbService, so services outside the starting set can add endpoints.
    // For example, seeding HIVE, which depends on HDFS, gives endpoints [HIVE, HDFS].
    ImmutableList.Builder endPoints = ImmutableList.builder();
    Set<DbService> visited = Sets.newHashSet();
    Queue queue = Lists.newLinkedList();
    queue.addAll(services);

    while (!queue.isEmpty()) {
      DbService service = (DbService) queue.remove();
      if (visited.contains(service)) {
        continue;
      }
      visited.add(service);

      SdxExporter exporter = serviceHandlerRegistry.get(service).getSdxExporter(service);
      if (exporter == null) {
        continue;
      }

      ApiEndPoint endPoint = exporter.getEndPoint(cmfEM, service);
      queue.addAll(exporter.getDependencyEndpoints(cmfEM, service));
      endPoints.add(endPoint);
    }
    deployment.setEndpoints(endPoints.build());

    return deployment;
  }

  @TxReadOnly
  @Override
  public ApiRemoteDataContext readRemoteDataContext(String name) {
    // The same name is used for the lookup and as the endpoint id.
    DbDataContext dataContext = cmfEM.findDataContextByName(name);
    if (dataContext == null) {
      throw new NoSuchElementException(String.format("Data Context with name %s not found", name));
    }

    return getRemoteDataContext(name, dataContext.getBaseServices());
  }

  @TxReadOnly
  @Override
  public ApiRemoteDataContext readRemoteDataContextByCluster(String name) {
    // The cluster name becomes the endpoint id, and every service in the cluster seeds the walk; a
    // cluster with no services makes getRemoteDataContext throw.
    DbCluster cluster = cmfEM.findClusterByName(name);
    if (cluster == null) {
      throw new NoSuchElementException(String.format("Cluster with name %s not found", name));
    }

    Set<DbService> services = cmfEM.findServicesInCluster(cluster)
            .stream().collect(Collectors.toSet());

    return getRemoteDataContext(name, services);
  }

  /**
   * The proxy cluster name is the endpoint id plus " (Proxy)", so "east" becomes "east (Proxy)",
   * matched case-sensitively among proxy clusters. A new cluster gets the parsed release and the
   * proxy type. An existing one is emptied first: base services are cleared, then services and
   * hosts are deleted and flushed, so populateProxyCluster starts from an empty cluster.
   */
  @TxCommit
  @Override
  public ApiRemoteDataContext createRemoteDataContext(ApiRemoteDataContext remoteDataContext) {
    String clusterName = remoteDataContext.getEndPointId() + " (Proxy)";
    DbCluster cluster = cmfEM.findAllProxyClusters().stream()
        .filter(c -> c.getName().equals(clusterName)).findFirst().orElse(null);

    if (cluster == null) {
      try {
        Release rel = Release.parse(remoteDataContext.getClusterVersion());
        cluster = operationsManager.createCluster(cmfEM, clusterName, rel);
        cluster.setClusterType(ClusterType.PROXY_CLUSTER);
      } catch (VersionChangeException e) {
        throw new IllegalArgumentException(e);
      }
    } else {
      // Clean up the old proxy cluster first
      DbDataContext dataContext = cmfEM.findDataContextByName(remoteDataContext.getEndPointId());
      dataContext.setBaseServices(ImmutableSet.<DbService>of());

      // Hosts are listed before the services are deleted, then removed after them.
      List<DbHost> hosts = cmfEM.findHostsInCluster(cluster);
      for (DbService service : cmfEM.findServicesInCluster(cluster)) {
        operationsManager.deleteService(cmfEM, service.getName());
      }

      for (DbHost host : hosts) {
        operationsManager.deleteHost(cmfEM, host);
      }

      // Flush delete operations
      cmfEM.flush();
    }

    // Now insert the new proxy data into the cluster
    operationsManager.populateProxyCluster(cmfEM, cluster, remoteDataContext);

    // Returns the caller's object as it came in, not a model re-read from the store.
    return remoteDataContext;
  }

  /**
   * The supplier runs in privileged mode so the lookup sees every data context; visibility is
   * decided afterwards, per context, with the caller's own authorities. HashMultimap drops
   * duplicate (context, scope) pairs, and the output order follows the multimap's key order, not
   * the supplier's order.
   */
  private List<ApiDataContext> fetchDataContexts(
      final Supplier<Collection<DbDataContext>> runInPrivilegedMode) {
    List<ApiDataContext> apiDataContextList = Lists.newArrayList();
    final Multimap<DbDataContext, AuthScope> scopes = HashMultimap.create();
    AuthScopeContext.privilegedMode(() -> getAllAssociatedAuthScopes(
        runInPrivilegedMode, (d, s) -> scopes.put(d, s)));

    for (Map.Entry<DbDataContext, Collection<AuthScope>> entry : scopes.asMap().entrySet()) {
      if (entry.getValue().stream()
          // Visible if the user holds either authority on any associated scope.
          .filter(scope ->
              currentUserMgr.hasAnyAuthority(
                  scope,
                  "AUTH_CREATE_CLUSTER",
                  "ROLE_USER"))
          .findFirst()
          .isPresent()) {
        apiDataContextList.add(createApiDataContext(entry.getKey()));
      }
    }

    return apiDataContextList;
  }

  /**
   * One status request covers all base services, taken at the current instant with health reports
   * as for FULL_WITH_HEALTH_CHECK_EXPLANATION. The two lambdas read per-service status and reports
   * from that single response.
   */
  private ApiDataContext createApiDataContext(DbDataContext dc) {
    Set<DbService> dbServices = dc.getBaseServices();
    StatusProvider.Request request = new StatusProvider.Request.Builder()
        .addServices(dbServices)
        .setIncludeHealthReports(includeHealthReports(DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION))
        .build();
    StatusProvider.Response response = getStatusProvider().getStatus(serviceHandlerRegistry,
        request, new Instant(), true);
    ApiDataContext apiDataContext = modelFactory.newApiDataContext(dc,
        s -> response.getServices().get(s),
        s -> response.getServiceReports().get(s));
    return apiDataContext;
  }

  /**
   * Emits one (data context, scope) pair for each compute cluster and each base service.
   */
  private void getAllAssociatedAuthScopes(Supplier<Collection<DbDataContext>> getDataContexts,
      BiConsumer<DbDataContext, AuthScope> consumer) {
    Collection<DbDataContext> dataContexts = getDataContexts.get();
    for (DbDataContext dataContext : dataContexts) {
      // consume the scopes of the compute clusters and the base services
      for (DbCluster c : dataContext.getComputeClusters()) {
        consumer.accept(dataContext, Authorizer.CLUSTER_TO_AUTHSCOPE.apply(c));
      }
      for (DbService s : dataContext.getBaseServices()) {
        consumer.accept(dataContext, Authorizer.SERVICE_TO_AUTHSCOPE.apply(s));
      }
    }
  }
}
