/*
 * Builds a snapshot of cluster health for the home page by reading hosts, clusters, services and
 * roles in a read-only transaction, fetching their statuses through StatusProvider, and running a
 * HealthGraph through a HealthGraphAnalyzer. The analyzer's unhealthy checks and entities become
 * HealthIssues, and each entity gets a status page URL. Current snapshots are cached per locale
 * and rebuilt in the background on a small daemon pool once the refresh interval has passed.
 * Snapshots for a past millisecond timestamp are built fresh on every call. HealthInfo reaches the
 * executor, locator, registry and entity manager only through the protected getters, and each
 * successful build records its wall-clock time in one of two histograms.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.wellerix.cmon.kaiser.graph.util.HealthCheckDetails;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.cmon.kaiser.graph.util.ScmModelAdapter;
import com.wellerix.server.web.cmf.AuthFilterEntityManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the HealthInfo object, which contains merged
 * results for CMS and CMON.
 */
public class SystemHealth {
  private static final Logger LOG = LoggerFactory.getLogger(SystemHealth.class);

  // By default only one sibling of a healthTestResultEntity is sampled.
  private static final Integer MAX_HEALTH_TEST_ENTITY_SAMPLE_NUM =
      Integer.getInteger("com.wellerix.server.web.cmf.SystemHealth.MAX_HEALTH_TEST_ENTITY_SAMPLE_NUM", 1);

  /**
   * Wall-clock milliseconds to build a current snapshot, that is, one made without a timestamp. It
   * is updated only when the constructor finishes, so failed builds are never recorded. The true
   * argument asks Yammer for a biased sample.
   */
  private final Histogram generateHealthInfoDuration = Metrics.newHistogram(getClass(), "generate-health-info-duration", true);
  /**
   * The same measure for snapshots built at a given timestamp through getHistoricalHealthInfo.
   */
  private final Histogram generateHistoricalHealthInfoDuration = Metrics.newHistogram(getClass(), "generate-historical-health-info-duration", true);

  /**
   * Refresh interval read from a system property, 10 000 ms by default. With refreshAfterWrite, a
   * read of an entry older than this starts a reload, and that read and later ones still get the
   * old value until the reload finishes.
   */
  private static final int HEALTH_INFO_CACHE_TIMEOUT_MILLIS =
      Integer.getInteger("com.wellerix.server.web.cmf.SystemHealth.HEALTH_INFO_CACHE_TIMEOUT_MILLIS", 10 * 1000);
  /**
   * Thread count for background reloads, 1 by default, so with the default, reloads for different
   * locales run one after another.
   */
  private static final int REFRESH_CACHE_THREAD_POOL_SIZE = Integer.getInteger("com.wellerix.server.web.cmf.SystemHealth.REFRESH_CACHE_THREAD_POOL_SIZE", 1);

  /**
   * The threads are daemons, so the pool does not keep the JVM alive. The listening decorator lets
   * reload hand the cache a ListenableFuture.
   */
  final ListeningExecutorService executorService = MoreExecutors
      .listeningDecorator(Executors.newFixedThreadPool(REFRESH_CACHE_THREAD_POOL_SIZE,
          new ThreadFactoryBuilder().setDaemon(true).build()));

  /**
   * A cache for health information based on user's locale, refreshed
   * asynchronously after write.
   */
  private final LoadingCache<Locale, HealthDetailCache> healthDetailCache = CacheBuilder
      .newBuilder()
      .refreshAfterWrite(HEALTH_INFO_CACHE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
      .build(new CacheLoader<Locale, HealthDetailCache>() {

        // The first access for a locale builds the HealthInfo synchronously on the caller's
        // thread, and the cache get blocks until it is done. A checked exception from the
        // constructor reaches getHealthInfo as an ExecutionException.
        @Override
        public HealthDetailCache load(Locale key) throws Exception {
          HealthInfo healthInfo = new HealthInfo(key);
          return new HealthDetailCache(healthInfo);
        }

        // Refreshes ignore the old value and rebuild from scratch on executorService. Meanwhile
        // the cache keeps serving oldValue, and a failed reload leaves that old entry in place.
        @Override
        public ListenableFuture<HealthDetailCache> reload(final Locale key,
            HealthDetailCache oldValue) throws Exception {
          return executorService.submit(new Callable<HealthDetailCache>() {

            @Override
            public HealthDetailCache call() throws Exception {
              return load(key);
            }
          });
        }

      });

  /**
   * Handed to StatusProvider for the status requests it makes.
   */
  private final ExecutorService firehoseRequestPool;
  private final MgmtServiceLocator mgmtServiceLocator;
  /**
   * Used to open a new CmfEntityManager for each HealthInfo build.
   */
  private final EntityManagerFactory entityManagerFactory;
  private final ServiceDataProvider serviceProvider;

  public SystemHealth(ExecutorService firehoseRequestPool,
      MgmtServiceLocator mgmtServiceLocator, EntityManagerFactory emf,
      ServiceDataProvider sdp) {
    this.firehoseRequestPool = firehoseRequestPool;
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.entityManagerFactory = emf;
    this.serviceProvider = sdp;
  }

  /**
   * Cache value wrapping one HealthInfo; getHealthInfo unwraps it.
   */
  public static class HealthDetailCache {
    final HealthInfo healthInfo;

    public HealthDetailCache(HealthInfo healthInfo) {
      this.healthInfo = healthInfo;
    }
  }

  /**
   * HealthInfo calls these getters instead of reading the fields, so a subclass can substitute the
   * pool, locator, registry or entity manager.
   */
  protected ExecutorService getFirehoseRequestPool()
  {
      return firehoseRequestPool;
  }

  protected MgmtServiceLocator getMgmtServiceLocator()
  {
      return mgmtServiceLocator;
  }

  protected ServiceHandlerRegistry getServiceHandlerRegistry() {
      return serviceProvider.getServiceHandlerRegistry();
  }
  protected CmfEntityManager createCmfEntityManager() {
      // Each call returns a new manager wrapped in AuthFilterEntityManager with the current user
      // manager and the handler registry. The caller owns it and must close it.
      return new AuthFilterEntityManager(new CmfEntityManager(entityManagerFactory), serviceProvider.getCurrentUserManager(), serviceProvider.getServiceHandlerRegistry());
  }
  /**
   * Inner (non-static) class, so it can use the outer getters and histograms. The constructor
   * fills every field once, and the accessors just return them.
   */
  @VisibleForTesting
  public class HealthInfo {
    // To populate the HealthIssues tree
    private HealthIssues healthIssues = null;
		/**
		 * A new analyzer per snapshot. After graph.compute it holds the unhealthy check and entity
		 * lists that calculateHealthIssues copies out. The sample size comes from
		 * MAX_HEALTH_TEST_ENTITY_SAMPLE_NUM.
		 */
		final HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true,
        MAX_HEALTH_TEST_ENTITY_SAMPLE_NUM);
	
    // A service name to service status mapping
    ImmutableMap<String, ServiceStatus> serviceName2Status = null;
    // A hostId to host status mapping
    ImmutableMap<String, HostStatus> hostId2Status = null;

    /**
     * Both flags are copied from the status response, so callers can tell whether that part of the
     * status fetch failed.
     */
    boolean smonFailed = false;
    boolean hmonFailed = false;

    /**
     * Used by the cache loader. The null timestamp selects current mode.
     */
    HealthInfo(Locale locale) throws Exception {
      this(locale, null);
    }
    /**
     * Create the health info.
     */
    public HealthInfo(Locale locale, Long timestamp) {
      // A null locale fails here with NullPointerException, before any entity manager is opened.
      Preconditions.checkNotNull(locale);
      final Instant start = Instant.now();
      Instant instant;
      final boolean currentMode;
      // Without a timestamp, status is asked for now in current mode. Otherwise the value is taken
      // as epoch milliseconds; for example, 1000 gives one second after the epoch, with
      // currentMode false.
      if (null == timestamp) {
        currentMode = true;
        instant = Instant.now();
      } else {
        currentMode = false;
        instant = new Instant(timestamp);
      }
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        // The transaction is read-only and meant for rollback. The finally block closes the
        // manager on every path, including when a query or the status fetch throws.
        cmfEM.beginForRollbackAndReadonly();

        final List<DbHost> hosts = cmfEM.findAllHosts();
        // Clusters are sorted by Humanize.sortClusters before they reach the adapter.
        final List<DbCluster> clusters = Humanize.sortClusters(cmfEM.findAllClusters());
        // Services whose cluster is a proxy are dropped, and services with no cluster are kept.
        // This filtered list feeds both the status request and the graph, so proxy-cluster
        // services appear in neither.
        final List<DbService> services = cmfEM.findAllServices().stream().filter(s->s.getCluster()==null || !s.getCluster().isProxy()).collect(Collectors.toList());;
        final List<DbRole> roles = cmfEM.findAllRoles();

        final StatusProvider provider = new StatusProvider(getMgmtServiceLocator(),
            getFirehoseRequestPool());

        final StatusProvider.Request statusRequest = new StatusProvider.Request.Builder()
          .addRoles(roles).addHosts(hosts).addServices(services).build();
        // The instant and currentMode are passed through, so a historical snapshot asks for status
        // at that moment rather than now.
        final StatusProvider.Response statusResponse =
            provider.getStatus(getServiceHandlerRegistry(), statusRequest, instant, currentMode);
        smonFailed = statusResponse.isSmonFailed();
        hmonFailed = statusResponse.isHmonFailed();


        // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so two
        // services with the same name in the response would fail the whole snapshot.
        final ImmutableMap.Builder<String, ServiceStatus> serviceStatusBuilder = ImmutableMap
            .builder();
        for (Map.Entry<DbService, ServiceStatus> entry : statusResponse
            .getServices().entrySet()) {
          serviceStatusBuilder.put(entry.getKey().getName(), entry.getValue());
        }
        serviceName2Status = serviceStatusBuilder.build();

        // Keyed by host id, the same key SimpleHealthAccessor and calculateHealthIssues use for
        // hosts.
        final ImmutableMap.Builder<String, HostStatus> hostStatusBuilder = ImmutableMap
            .builder();
        for (Map.Entry<DbHost, HostStatus> entry : statusResponse.getHosts()
            .entrySet()) {
          hostStatusBuilder.put(entry.getKey().getHostId(), entry.getValue());
        }
        hostId2Status = hostStatusBuilder.build();

        // The adapter turns the entity lists into the iterators HealthGraph.create expects.
        // SimpleHealthAccessor answers the graph's status look-ups from the response maps.
        final ScmModelAdapter adapter = new ScmModelAdapter(clusters, hosts, services, roles);
        final HealthGraph graph = HealthGraph.create(adapter.getClusterInfoIterator(), adapter.getServiceInfoIterator(),
            adapter.getRoleInfoIterator(), adapter.getHostInfoIterator(), new SimpleHealthAccessor(
                statusResponse.getHosts(), statusResponse.getServices(), statusResponse.getRoles()));

        // Must run before calculateHealthIssues, which only reads the lists this call fills in the
        // analyzer.
        graph.compute(analyzer);
        healthIssues = calculateHealthIssues(analyzer, hosts, roles, services);

        if (currentMode) {
          // A null end makes Joda measure up to the current time, so this records milliseconds
          // since start.
          generateHealthInfoDuration.update(new Duration(start, null).getMillis());
        } else {
          generateHistoricalHealthInfoDuration.update(new Duration(start, null).getMillis());
        }
      } catch (Exception ex) {
        // Only the message is logged before rethrowing. The histograms are not updated, and the
        // entity manager is still closed by the finally block.
        LOG.error("HealthInfo Exception:" + ex.getMessage());
        throw ex;
      } finally {
        cmfEM.close();
      }
    }
		public HealthIssues getHealthIssues() {
      return healthIssues;
    }

    public HealthGraphAnalyzer getAnalyzer() {
      return analyzer;
    }

    public ImmutableMap<String, ServiceStatus> getServiceName2Status() {
      return serviceName2Status;
    }

    public ImmutableMap<String, HostStatus> getHostId2Status() {
      return hostId2Status;
    }

    public boolean getSmonFailed() {
      return smonFailed;
    }

    public boolean getHmonFailed() {
      return hmonFailed;
    }

		/**
		 * Builds lookup maps keyed the way the analyzer identifies entities: hosts by host id, and
		 * roles and services by name. A later entity with the same key overwrites an earlier one.
		 * The check lists are shared with the analyzer, not copied. The entities are converted to
		 * ExtendedHealthEntityDetails with a status page URL.
		 */
		public HealthIssues calculateHealthIssues(
        final HealthGraphAnalyzer analyzer,
        List<DbHost> hosts,
        List<DbRole> roles,
        List<DbService> services) {

      final Map<String, DbHost> hostsByEntityId = Maps.newHashMap();
      final Map<String, DbRole> rolesByEntityId = Maps.newHashMap();
      final Map<String, DbService> servicesByEntityId = Maps.newHashMap();

      for (DbHost host : hosts) {
        hostsByEntityId.put(host.getHostId(), host);
      }
      for (DbRole role : roles) {
        rolesByEntityId.put(role.getName(), role);
      }
      for (DbService service : services) {
        servicesByEntityId.put(service.getName(), service);
      }

			final HealthIssues issues = new HealthIssues();
			issues.unhealthyChecks = analyzer.unhealthyChecks;
      issues.unhealthySuppressedChecks = analyzer.unhealthySuppressedChecks;
			// Lists.transform is a lazy view that would rerun the function on every read. Copying
			// into a new list runs each URL lookup once, here, while the maps are in scope.
			issues.unhealthyEntities = Lists.newArrayList(
          Lists.transform(
              analyzer.unhealthyEntities,
              new Function<HealthEntityDetails, ExtendedHealthEntityDetails>() {
                @Override
                public ExtendedHealthEntityDetails apply(
                    HealthEntityDetails input) {
                  String entityStatusPageURL;
                  // Host entities are matched by host id, and role and service entities by name,
                  // in line with the keys of the maps above. Any other entity type fails the whole
                  // calculation.
                  switch (input.entityType) {
                  case HOST:
                    entityStatusPageURL =
                        CmfPath.to(CmfPath.Type.DEFAULT, hostsByEntityId.get(input.entityId));
                    break;
                  case ROLE:
                    entityStatusPageURL =
                        CmfPath.to(CmfPath.Type.DEFAULT, rolesByEntityId.get(input.entityId));
                    break;
                  case SERVICE:
                    entityStatusPageURL =
                        CmfPath.to(CmfPath.Type.DEFAULT, servicesByEntityId.get(input.entityId));
                    break;
                  default:
                    throw new UnsupportedOperationException("Unknown entity type: "
                        + input.entityType);
                  }
                  // If CmfPath.to yields null, the constructor's null check throws
                  // NullPointerException.
                  return new ExtendedHealthEntityDetails(input, entityStatusPageURL);
                }
              }));
			return issues;
		}
  }
	/**
	 * JSON body for the health issues tree; the three lists come straight from
	 * calculateHealthIssues.
	 */
	public static class HealthIssues {
		@JsonProperty
    public List<HealthCheckDetails> unhealthyChecks;
		@JsonProperty
    public List<HealthCheckDetails> unhealthySuppressedChecks;
		@JsonProperty
		public List<ExtendedHealthEntityDetails> unhealthyEntities;
	}

  /**
   * Adapts the status response maps to HealthGraph's accessor. Each map's keys are indexed by the
   * string a subject's context key carries: host id for hosts, and name for roles and services.
   * For duplicate names, the last one wins.
   */
  public static class SimpleHealthAccessor implements HealthGraph.HealthAccessor {
    private final Map<DbHost, HostStatus> hostStatus;
    private final Map<DbService, ServiceStatus> serviceStatus;
    private final Map<DbRole, RoleStatus> roleStatus;
    private final Map<String, DbHost> hostsById = Maps.newHashMap();
    private final Map<String, DbService> servicesByName = Maps.newHashMap();
    private final Map<String, DbRole> rolesByName = Maps.newHashMap();

    SimpleHealthAccessor(Map<DbHost, HostStatus> hostStatus,
        Map<DbService, ServiceStatus> serviceStatus,
        Map<DbRole, RoleStatus> roleStatus) {
      Preconditions.checkNotNull(hostStatus);
      Preconditions.checkNotNull(serviceStatus);
      Preconditions.checkNotNull(roleStatus);
      this.hostStatus = hostStatus;
      for (DbHost host : hostStatus.keySet()) {
        hostsById.put(host.getHostId(), host);
      }
      this.serviceStatus = serviceStatus;
      for (DbService service : serviceStatus.keySet()) {
        servicesByName.put(service.getName(), service);
      }
      this.roleStatus = roleStatus;
      for (DbRole role : roleStatus.keySet()) {
        rolesByName.put(role.getName(), role);
      }
    }

    /**
     * Dispatches on the subject type and expects each subject to match an entity in the status
     * response. Hosts always ask for summaries under MonitoringTypes.HOST_SUBJECT_TYPE, while
     * roles and services pass the subject's own type. Other types throw
     * UnsupportedOperationException.
     */
    public ImmutableList<HealthTestSummary> getHealthTestSummaries(
        HealthTestSubject subject) {
      if (subject.getSubjectType().isHostSubjectType()) {
        DbHost host = hostsById.get(subject.getContextKey());
        return hostStatus.get(host).getHealthCheckSummaries(
            MonitoringTypes.HOST_SUBJECT_TYPE);
      } else if (subject.getSubjectType().isRoleSubjectType()) {
        DbRole role = rolesByName.get(subject.getContextKey());
        return roleStatus.get(role).getHealthCheckSummaries(
            subject.getSubjectType());
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        DbService service = servicesByName.get(subject.getContextKey());
        return serviceStatus.get(service).getHealthCheckSummaries(
            subject.getSubjectType());
      } else {
        throw new UnsupportedOperationException();
      }
    }

    /**
     * Uses the same dispatch and lookups as getHealthTestSummaries, but returns the entity's
     * display status.
     */
    public DisplayStatus getDisplayStatus(HealthTestSubject subject) {
      if (subject.getSubjectType().isHostSubjectType()) {
        DbHost host = hostsById.get(subject.getContextKey());
        return hostStatus.get(host).getDisplayStatus();
      } else if (subject.getSubjectType().isRoleSubjectType()) {
        DbRole role = rolesByName.get(subject.getContextKey());
        return roleStatus.get(role).getDisplayStatus();
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        DbService service = servicesByName.get(subject.getContextKey());
        return serviceStatus.get(service).getDisplayStatus();
      } else {
        throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Looks up each service by name in the snapshot and substitutes an unknown status when none is
   * found, so every input service gets an entry. For example, a proxy-cluster service was filtered
   * out of the snapshot and so maps to the unknown status. Services that are equal share one
   * entry.
   */
  public Map<DbService, ServiceStatus> getServiceStatus(HealthInfo healthInfo, List<DbService> services) {
    final Map<DbService, ServiceStatus> serviceStatus = Maps.newHashMap();
    for (DbService service: services) {
      ServiceStatus status = healthInfo.serviceName2Status.get(service.getName());
      if (status == null) {
        status = ServiceStatus.createUnknownServiceStatus();
      }
      serviceStatus.put(service, status);
    }
    return serviceStatus;
  }

  /**
   * Keyed by the calling thread's I18n locale. The first call for a locale builds synchronously.
   * Later calls can return a snapshot older than the refresh interval while a background reload is
   * still running.
   */
  @VisibleForTesting
  public HealthInfo getHealthInfo() throws ExecutionException {
    return (healthDetailCache.get(I18n.getLocale())).healthInfo;
  }

  /**
   * Returns a non-cached HealthInfo.
   * @param timestamp The timestamp of the status, this is a millisecond
   *                  timestamp.
   * @return Returns the {@link com.wellerix.server.web.cmf.home.SystemHealth.HealthInfo}
   *         for the given timestamp.
   * @throws Exception
   */
  public HealthInfo getHistoricalHealthInfo(Long timestamp) throws Exception {
    // A null timestamp is rejected here, so it can never fall into current mode. The result is
    // built on the caller's thread for every call and is never cached.
    Preconditions.checkNotNull(timestamp);
    return new HealthInfo(I18n.getLocale(), timestamp);
  }

  /**
   * Adds the entity's status page URL and an extraLinks list, empty at construction, that callers
   * can append to before serialization.
   */
  public static class ExtendedHealthEntityDetails extends HealthEntityDetails {
    @JsonProperty
    public final String entityStatusPageURL;

    @JsonProperty
    public final List<Link> extraLinks = Lists.newLinkedList();

    public ExtendedHealthEntityDetails(HealthEntityDetails details,
        String entityStatusPageURL) {
      super(details);
      // Every entity must have a status page URL. A null one throws NullPointerException.
      Preconditions.checkNotNull(entityStatusPageURL);
      this.entityStatusPageURL = entityStatusPageURL;
    }

    public ExtendedHealthEntityDetails(ExtendedHealthEntityDetails
        extendedDetails) {
      super(extendedDetails);
      this.entityStatusPageURL = extendedDetails.entityStatusPageURL;
      // The links are copied into this object's own list, so adding links to the copy leaves the
      // original's list unchanged; the Link objects themselves are shared.
      this.extraLinks.addAll(extendedDetails.extraLinks);
    }
  }
}
