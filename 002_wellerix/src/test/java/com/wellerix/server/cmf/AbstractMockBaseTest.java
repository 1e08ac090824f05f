package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.license.MockLicenseDataProvider;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbConfigProvider;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.components.ReporterRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeStateFactory;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.components.MonitoringTypesInitializer;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.CsdRegistryImpl;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.cmf.components.LicensedFeatureManager;
import com.wellerix.server.cmf.components.OperationsManagerImpl;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.cmf.session.components.SessionServiceImpl;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.mockito.ArgumentMatcher;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.python.google.common.collect.Lists;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

/**
 * An abstract test class that provides useful mocks for services, etc.
 *
 */
public abstract class AbstractMockBaseTest {
  // context test util
  private static AppContextTestUtil util;

  // services
  protected static ServiceDataProvider sdp;
  protected static ServiceHandlerRegistry shr;
  protected static UpgradeHandlerRegistry uhr;
  protected static CurrentUserManagerMock currentUserMgr;
  protected static OperationsManagerImpl operationsManager;
  protected static ConfigHelper ch;
  protected static CsdRegistry csdRegistry;
  protected static DescriptorFactory descriptorFactory;

  protected static PrototypeFactory<CmfEntityManager> cmfFactory;

  protected AtomicLong nextConfigId = new AtomicLong(0L);

  protected static boolean minimizeMockInvocationTracking;

  // group IDs start at 1000
  private AtomicLong nextGroupId = new AtomicLong(1000L);

  public CmfEntityManager em;

  /**
   * An empty list of CSD bundles.
   */
  public static final ImmutableList<CsdBundle> NO_CSD_BUNDLES = ImmutableList.<CsdBundle>of();

  public static final AbstractServiceHandler.DependencyListImpl EMPTY_DEPENDENCYLIST =
      new AbstractServiceHandler.DependencyListImpl(ImmutableList.<DbService>of(),
          ImmutableList.<String>of(),
          ImmutableList.<String>of(),
          ImmutableList.<DbService>of());

  protected final String MAPREDUCE_VERSION = "2.6.0+cdh5.5.0+175";
  protected static final String TEZ_VERSION = "0.9.0+7.0.0+175";

  /**
   * <p>
   * If enabled, disable some of the invocation tracking features in Mockito which can generate lots
   * of memory. In some cases the JVM can run out of memory or spend excessive time creating
   * instances of the InvocationContainerImpl.LocationImpl class, which keeps track of where in the
   * source code calls to Mockito are invoked.
   * </p>
   * <p>
   * To enable, call <code>AbstractMockBaseTest.setMinimizeMockInvocationTracking(true)</code> before
   * any invocations of <code>AbstractMockBaseTest.setup()</code>.
   * </p>
   *
   * @param minimizeMockInvocationTracking whether to generate location information during Mockito
   *                                       calls
   */
  public static void setMinimizeMockInvocationTracking(boolean minimizeMockInvocationTracking) {
    AbstractMockBaseTest.minimizeMockInvocationTracking = minimizeMockInvocationTracking;
  }

  /**
   * Returns whether (true) or not (false) to minimize the generation of invocation location
   * information while creating mock objects.
   *
   * @return whether to generate location information during Mockito calls
   */
  public static boolean isMinimizeMockInvocationTracking() {
    return minimizeMockInvocationTracking;
  }

  /**
   * This method *must* be called by implementing classes in a @BeforeClass method.
   */
  protected static void setup(Collection<CsdBundle> bundlesToLoad)
      throws CsdException {
    // If no bundles are passed in, use a mocked CSD registry.
    if (bundlesToLoad.isEmpty()) {
      // An empty collection selects the mocked registry, so installCsds is never called for it.
      setup(false);
    } else {
      setup(true);
      installCsds(bundlesToLoad);
    }
  }

  /**
   * Initializes the CSD registry with the list of bundles.
   */
  protected static void installCsds(Collection<CsdBundle> bundlesToLoad)
      throws CsdException {
    // The cast only succeeds after setup(true). With the mocked registry, calls on it are stubs
    // and install nothing.
    CsdRegistryImpl csdRegistryImpl = (CsdRegistryImpl) csdRegistry;
    csdRegistryImpl.initialize(bundlesToLoad);
  }

  public static void initMonitoringForCsd(List<CsdBundle> bundles) {
    CsdLocalRepository repository = mock(CsdLocalRepository.class);

    when(repository.getAvailableBundles()).thenReturn(bundles);

    MdlRegistry mdlRegistry = mock(MdlRegistry.class);
    List<MdlRegistry.MdlResource> mdlResources = bundles.stream().filter(CsdBundle::containsServiceMonitoringDefinitions)
        .map(b -> new MdlRegistry.MdlResource(b.getServiceMonitoringDefinitionsDescriptor(), "unused"))
        .collect(Collectors.toList());
    when(mdlRegistry.getMonitoringDescriptors())
        .thenReturn(ImmutableList.copyOf(mdlResources));

    MonitoringTypesInitializer initializer = new MonitoringTypesInitializer(repository, mdlRegistry);
    initializer.initializeMonitoringTypes();
  }

  /**
   * This method *must* be called by implementing classes in a @BeforeClass method.
   */
  protected static void setup(boolean realCsdRegistry) {
    // Monitoring types are initialized before any handler is registered below.
    MonitoringTypes.touch();
    sdp = MockUtil.mockSdp();
    when(sdp.getScmParamTrackerStore().get(ScmParams.AUTO_TLS_SERVICES)).thenReturn(ScmParams
        .AutoTLSServicesType.NONE);
    // setup context test util
    util = new AppContextTestUtil(isMinimizeMockInvocationTracking());
    util.before();
    util.addFeatureManager();
    util.addUserManager();

    // init services
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    LicenseData.setLicenseDataProvider(new MockLicenseDataProvider(LicenseData.State.LICENSED), "mockBaseTest");
    when(sdp.getFeatureManager()).thenReturn(fm);
    CurrentUserManager currentUserManager = AppContext.getBeanByClass(CurrentUserManager.class);
    when(sdp.getCurrentUserManager()).thenReturn(currentUserManager);

    // Spying is skipped when tracking is minimized, so in that mode doReturn on shr in
    // addServiceHandler is invalid.
    shr = createSpy(new ServiceHandlerRegistry(null, null, fm));
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    util.addBean(ServiceHandlerRegistry.class, shr);
    shr.populate(sdp);

    uhr = new UpgradeHandlerRegistry(new InMemoryUpgradeStateFactory());
    when(sdp.getUpgradeHandlerRegistry()).thenReturn(uhr);
    uhr.populate(sdp);
    currentUserMgr = new CurrentUserManagerMock();

    operationsManager = createSpy(new OperationsManagerImpl(shr, uhr,
        new EventPublishClientFactory() {
          @Override
          public EventStorePublishAPI getPublishAPI() {
            return mockClass(EventStorePublishAPI.class);
          }
        }, mockClass(HeartbeatRequester.class), SupportedLocale.ENGLISH,
        mockClass(SessionServiceImpl.class), // session manager
        mockClass(LicensedFeatureManager.class),
        currentUserMgr, // CurrentUser manager
        new ShaPasswordEncoder(256)));
    when(sdp.getOperationsManager()).thenReturn(operationsManager);

    ch = mockClass(ConfigHelper.class);
    when(sdp.getConfigHelper()).thenReturn(ch);

    // init reporter registry with noop
    ReporterRegistry reporterRegistry = mockClass(ReporterRegistry.class);
    when(reporterRegistry.getValidations(any(ServiceHandlerRegistry.class), any(ValidationContext.class)))
        .thenReturn(ImmutableList.of());
    when(sdp.getReporterRegistry()).thenReturn(reporterRegistry);


    // init a real ConfigHelper with its own param resolver, and register a param resolver in the
    // app context.
    ConfigHelper configHelper = new ConfigHelper(shr, new ParamResolver(shr));
    // This real ConfigHelper replaces the mock stubbed above, while ch still points to the mock.
    when(sdp.getConfigHelper()).thenReturn(configHelper);

    getAppContextTestUtil().addBean(ParamResolver.class, new ParamResolver(shr));

    cmfFactory = (PrototypeFactory<CmfEntityManager>) mockClass(PrototypeFactory.class);
    CmfEntityManager tmpCmfEm = mockClass(CmfEntityManager.class);
    when(cmfFactory.create(CmfEntityManager.class)).thenReturn(tmpCmfEm);

    // init for real CSD support, or a mocked CSD registry
    if (realCsdRegistry) {
      // Mock out the ParcelManager to return true for adding and removing remote repos
      ParcelManager pm = mockClass(ParcelManager.class);
      when(pm.addRemoteRepo(any(CmfEntityManager.class), anyString())).thenReturn(true);
      when(pm.removeRemoteRepo(any(CmfEntityManager.class), anyString())).thenReturn(true);
      CmGlobalEnv cmGlobalEnv = mockClass(CmGlobalEnv.class);
      when(cmGlobalEnv.getCdpEnv()).thenReturn(ScmParams.CDP_ENV.getDefaultValueNoVersion());
      CsdRegistryImpl csdRegistryImpl = new CsdRegistryImpl(shr,
          CsdTestUtils.createServiceHandlerFactory(sdp), cmfFactory,
          CsdTestUtils.TRANSLATION_MANAGER, pm, cmGlobalEnv);
      csdRegistry = csdRegistryImpl;
    } else {
      // Has NO service descriptors (e.g. CM-only)
      csdRegistry = mockClass(CsdRegistryImpl.class);
      when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.<CsdBundle>of());
    }

    descriptorFactory = new DescriptorFactory(shr, csdRegistry, fm);
  }

  private static <T> T mockClass(Class<T> classToMock) {
    if (isMinimizeMockInvocationTracking()) {
      return mock(classToMock, withSettings().stubOnly());
    } else {
      return mock(classToMock);
    }
  }

  private static <T> T createSpy(T obj) {
    if (isMinimizeMockInvocationTracking()) {
      return obj;
    } else {
      return spy(obj);
    }
  }

  protected static AppContextTestUtil getAppContextTestUtil() {
    return util;
  }

  /**
   * This method *must* be called by implementing classes. Should run after any subclass init.
   */
  @Before
  public void setupEM() {
    em = mockClass(CmfEntityManager.class);
    when(em.isOpen()).thenReturn(true);
    // The SCM provider must exist before createScmConfig runs, because that method reads
    // em.getScmConfigProvider(). The order of these two calls and the provider stub inside
    // initScmConfigProvider therefore matters.
    initScmConfigProvider();
    initHostsConfigProvider();
    CmfEntityManager.setCurrentCmfEntityManager(em);
    // This replaces the temporary entity manager that setup stubbed for cmfFactory, so code that
    // creates its own CmfEntityManager receives this test's mock.
    when(cmfFactory.create(CmfEntityManager.class)).thenReturn(em);

    // this is here so that processes get a non-null numeric id that's different
    // from any others created in this test
    final AtomicLong nextProcessId = new AtomicLong(1L);

    // Every persistEntity call reaches this answer, but only DbProcess arguments get a fresh id
    // and a findProcess stub. Any other entity is accepted and ignored.
    doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) {
        Object[] args = invocation.getArguments();
        assertEquals(1L, args.length);
        if (!(args[0] instanceof DbProcess)) {
          return null;
        }

        DbProcess process = (DbProcess)args[0];

        // Ids start at 1 for each test, since the counter is recreated in every setupEM call. The
        // value 0 is never handed out.
        long processId = nextProcessId.getAndIncrement();
        process.setId(processId);
        when(em.findProcess(processId)).thenReturn(process);
        return null;
      }
    }).when(em).persistEntity(any(DbBase.class));

    doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) {
        Object[] args = invocation.getArguments();
        assertEquals(1L, args.length);

        DbService service = (DbService)args[0];

        // Only client configs and roles without an id get one, so persisting the same service
        // twice keeps the ids it already has. Role and client-config ids share nextConfigId with
        // DbConfig ids, so they never collide with each other within a test.
        for (DbClientConfig cc : service.getClientConfigs()) {
          if (cc.getId() == null) {
            cc.setId(nextConfigId.getAndIncrement());
            when(em.findClientConfig(cc.getId())).thenReturn(cc);
          }
        }
        for (DbRole role : service.getRoles()) {
          if (role.getId() == null) {
            role.setId(nextConfigId.getAndIncrement());
          }
        }
        when(em.findServiceByName(service.getName())).thenReturn(service);
        return null;
      }
    }).when(em).persistService(any(DbService.class));

    // Because this stub is registered after the any(DbBase) answer, it takes over for
    // DbDataContext arguments. Those are not assigned an id; they are only made findable by name.
    doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) {
        Object[] args = invocation.getArguments();
        assertEquals(1L, args.length);
        DbDataContext dataContext = (DbDataContext)args[0];
        when(em.findDataContextByName(dataContext.getName())).thenReturn(dataContext);
        return null;
      }
    }).when(em).persistEntity(isA(DbDataContext.class));

    doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) {
        Object[] args = invocation.getArguments();
        assertEquals(1L, args.length);
        DbCertificate cert = (DbCertificate) args[0];
        when(em.findCertificate(cert.getHostname())).thenReturn(cert);
        return null;
      }}).when(em).persistCertificate(any(DbCertificate.class));
  }

  @After
  public void clearEM() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * If some of the mocks are set up inside the test method instead of setup, we need to make sure
   * they are reset
   */
  @After
  public void resetSpies() {
    // Spies are only reset when they were created. Otherwise shr and operationsManager are real
    // objects.
    if (!isMinimizeMockInvocationTracking()) {
      Mockito.reset(shr);
      Mockito.reset(operationsManager);
    }
    // Destroy any upgrade session left over by the test
    UpgradeStateFactory usf = uhr.getUpgradeStateFactory();
    if (usf.getSession() != null) {
      uhr.getUpgradeStateFactory().destroySession(usf.getSession().getId());
    }
  }

  /**
   * Releases the static test state after the test class has run.
   */
  @AfterClass
  public static void cleanup() {
    util.after();
    LicenseData.clearLicenseDataProvider();

    // The flag is reset so the next test class starts with full tracking unless it opts in again.
    setMinimizeMockInvocationTracking(false);
    util = null;
    sdp = null;
    shr = null;
    uhr = null;
    currentUserMgr = null;
    operationsManager = null;
    ch = null;
    csdRegistry = null;
    descriptorFactory = null;
    cmfFactory = null;
  }

  //-- Cluster methods

  /**
   * Creates a mock cluster.
   */
  public DbCluster createCluster(Long clusterId, String name, Long version) {
    return createCluster(clusterId, name, CdhReleases.of(version));
  }

  public DbCluster createCluster(Long clusterId, String name, Release version) {
    DbCluster cluster = mockClass(DbCluster.class);
    when(cluster.getEntityType()).thenReturn(EntityType.CLUSTER);
    when(cluster.getId()).thenReturn(clusterId);
    when(cluster.getName()).thenReturn(name);
    when(cluster.getDisplayName()).thenReturn(name);
    when(cluster.getVersion()).thenReturn(version.major());
    when(cluster.getCdhVersion()).thenReturn(version);
    String clusteruuid = String.format("UUID-%s", cluster.getId());
    when(cluster.getUuid()).thenReturn(clusteruuid);
    when(cluster.getClusterType()).thenReturn(ClusterType.BASE_CLUSTER);
    when(cluster.isCompute()).thenReturn(false);
    onClusterCreated(cluster);
    return cluster;
  }

  /**
   * Mocks the following queries to the DB related to a newly created cluster:
   * <ol>
   *   <li>CmfEntityManager#findAllClusters</li>
   *   <li>CmfEntityManager#findCluster</li>
   *   <li>CmfEntityManager#findClusterByName</li>
   * </ol>
   * @param cluster mock of the newly created cluster
   */
  public void onClusterCreated(DbCluster cluster) {
    Long clusterId = cluster.getId();
    String name = cluster.getName();

    // On a fresh mock, findAllClusters returns an empty list rather than null, so both branches
    // append the new cluster to the current list.
    List<DbCluster> allClusters = em.findAllClusters();
    if (null == allClusters) {
      allClusters = ImmutableList.of(cluster);
    } else {
      // Each call re-stubs the query with the previous result plus the new cluster, so clusters
      // accumulate in the order they were created.
      allClusters = ImmutableList.<DbCluster> builder().addAll(allClusters).add(cluster).build();
    }
    when(em.findAllClusters()).thenReturn(allClusters);

    // findCluster(), findClusterByName(), findAllClusters()
    when(em.findCluster(clusterId)).thenReturn(cluster);
    when(em.findClusterByName(name)).thenReturn(cluster);
  }

  /**
   * Creates a mock compute cluster.
   */
  public DbCluster createComputeCluster(Long clusterId, String name, Release version, DbDataContext dataContext) {
    Preconditions.checkNotNull(dataContext);
    DbCluster cluster = createCluster(clusterId, name, version);
    when(cluster.isCompute()).thenReturn(true);
    when(cluster.getFromDataContext()).thenReturn(dataContext);
    when(cluster.getClusterType()).thenReturn(ClusterType.COMPUTE_CLUSTER);
    return cluster;
  }

/**
 * Creates a data context backed by the services of the given base cluster.
 *
 * The resulting data context will have the following mock queries set up:
 * <ul>
 *   <li>id, name, base cluster, base services</li>
 * </ul>
 *
 * */
  public DbDataContext createDataContext(Long id, String name, DbCluster baseCluster, String baseName) {
    DbDataContext dataContext = mockClass(DbDataContext.class);
    when(dataContext.getId()).thenReturn(id);
    when(dataContext.getName()).thenReturn(name);
    when(dataContext.getDisplayName()).thenReturn(name);
    when(dataContext.getBaseClusters()).thenReturn(
        Sets.newHashSet(baseCluster));
    when(dataContext.getNameservice()).thenReturn(baseName);

    Set<DbService> services = ImmutableSet.<DbService>builder()
        .addAll(em.findServicesInCluster(baseCluster)).build();
    when(dataContext.getBaseServices()).thenReturn(services);

    when(em.findDataContextByDisplayName(name)).thenReturn(dataContext);
    when(em.findDataContextByName(name)).thenReturn(dataContext);

    when(em.findServicesInDataContextByType(anyObject(), anyString())).thenAnswer(
        invocation -> {
          Object[] args = invocation.getArguments();
          return services.stream().filter(s -> s.getServiceType().equals(args[1])).collect(Collectors.toList());
        });
    return dataContext;
  }

  public DbDataContext createDataContext(Long id, String name, DbCluster baseCluster) {
    return createDataContext(id, name, baseCluster, null);
  }

  /**
   * Mocks the following queries to the DB related to delete a cluster:
   * <ol>
   *   <li>CmfEntityManager#findAllClusters</li>
   *   <li>CmfEntityManager#findCluster</li>
   *   <li>CmfEntityManager#findClusterByName</li>
   *   <li>CmfEntityManager#findServicesInCluster</li>
   *   <li>CmfEntityManager#findServicesInClusterByType</li>
   *   <li>CmfEntityManager#findRolesInClusterByType</li>
   *   <li>CmfEntityManager#findRolesByType</li>
   * </ol>
   * @param cluster mock of the cluster to be deleted (ensure that it has at least the
   *                DbCluster.getName() and DbCluster.getId() properties set)
   */
  public void deleteCluster(DbCluster cluster) {
    // This fails when no cluster of that name is registered. Clusters are matched by name, so
    // every entry sharing the name is removed.
    List<DbCluster> allClusters = em.findAllClusters();
    Assert.assertNotNull(allClusters);
    ImmutableList.Builder<DbCluster> clustersBuilder = ImmutableList.builder();
    boolean foundCluster = false;
    for (DbCluster c: allClusters) {
      if (Objects.equal(c.getName(), cluster.getName())) {
        foundCluster = true;
      } else {
        clustersBuilder.add(c);
      }
    }
    Assert.assertTrue(foundCluster);
    when(em.findAllClusters()).thenReturn(clustersBuilder.build());

    when(em.findCluster(cluster.getId())).thenReturn(null);
    when(em.findClusterByName(cluster.getName())).thenReturn(null);
    when(em.findServicesInCluster(cluster)).thenReturn(ImmutableList.<DbService>of());
    // Only handlers registered for this cluster's release are cleared. Services or roles whose
    // types come from other releases keep their stubbed results.
    for (ServiceHandler sh: shr.getAllByVersion(cluster.getCdhVersion())) {
      when(em.findServicesInClusterByType(cluster, sh.getServiceType())).thenReturn(ImmutableList.<DbService>of());
      for (RoleHandler rh: sh.getRoleHandlers()) {
        when(em.findRolesInClusterByType(cluster, rh.getRoleName())).thenReturn(ImmutableList.<DbRole>of());
        List<DbRole> roles = em.findRolesByType(sh.getServiceType(), rh.getRoleName());
        // Roles of this type that belong to other clusters stay listed. Only the deleted cluster's
        // roles are dropped.
        if (!roles.isEmpty()) {
          ImmutableList.Builder<DbRole> rolesBuilder = ImmutableList.builder();
          for (DbRole role: roles) {
            if (!Objects.equal(role.getService().getCluster().getName(), cluster.getName())) {
              rolesBuilder.add(role);
            }
          }
          when(em.findRolesByType(sh.getServiceType(), rh.getRoleName())).thenReturn(rolesBuilder.build());
        }
      }
    }
  }

  //-- Service methods

  /**
   * Removes the service and its roles from the entity manager mock.
   * @returns the id of the deleted service.
   */
  public long deleteService(DbService service) {
    Long serviceId = service.getId();
    String serviceName = service.getName();
    String serviceType = service.getServiceType();
    DbCluster cluster = service.getCluster();

    // Roles are removed first, while the service's own lookups are still stubbed, because
    // deleteRole reads role.getService() and the service's role sets.
    service.getRoles().forEach(this::deleteRole);

    // Remove the service from the EM mock.
    when(em.findService(serviceId)).thenReturn(null);
    when(em.findServiceByName(serviceName)).thenReturn(null);

    // Services are compared by id, so this throws a NullPointerException if any listed service has
    // a null id.
    List<DbService> services = em.findServicesInCluster(cluster).stream()
        .filter(s -> !s.getId().equals(service.getId())).collect(Collectors.toList());
    // doReturn is used here instead of when(...), so stubbing a query that is already stubbed does
    // not invoke the mock again.
    doReturn(services).when(em).findServicesInCluster(cluster);

    List<DbService> servicesInClusterByType = em.findServicesInClusterByType(cluster, serviceType).stream()
        .filter(s -> !s.getId().equals(service.getId())).collect(Collectors.toList());
    doReturn(servicesInClusterByType).when(em).findServicesInClusterByType(cluster, serviceType);

    List<DbService> servicesByType = em.findServicesByType(serviceType).stream()
        .filter(s -> !s.getId().equals(service.getId())).collect(Collectors.toList());
    doReturn(servicesByType).when(em).findServicesByType(serviceType);

    return serviceId;

  }

  /**
   * Removes the role from its service, its host and the entity manager mock.
   */
  public void deleteRole(DbRole role) {
    DbService service = role.getService();
    DbHost host = role.getHost();
    String roleType = role.getRoleType();

    // Only mocked services and hosts can be restubbed.
    if (Mockito.mockingDetails(service).isMock()) {
      Set<DbRole> rolesWithType = ImmutableSet.copyOf(service.getRolesWithType(roleType).stream()
          .filter(r -> !r.equals(role)).collect(Collectors.toSet()));
      Set<DbRole> roles = ImmutableSet.copyOf(service.getRoles().stream()
          .filter(r -> !r.equals(role)).collect(Collectors.toSet()));
      int roleInstanceCount = service.getRoleInstanceCountOfRoleType(roleType);
      when(service.getRolesWithType(roleType)).thenReturn(rolesWithType);
      when(service.getRoles()).thenReturn(roles);
      // This assumes the count stubbed earlier included this role; if it did not, the count can
      // drop below zero.
      when(service.getRoleInstanceCountOfRoleType(roleType)).thenReturn(roleInstanceCount - 1);
      when(service.getRoleWithId(role.getId())).thenReturn(null);
    }

    if (Mockito.mockingDetails(host).isMock()) {
      Set<DbRole> hostRolesOfType = ImmutableSet.copyOf(host.getRolesOfType(service.getServiceType(), roleType)
          .stream().filter(r -> !r.equals(role)).collect(Collectors.toSet()));
      Set<DbRole> hostRoles = ImmutableSet.copyOf(host.getRoles().stream()
          .filter(r -> !r.equals(role)).collect(Collectors.toSet()));
      when(host.getRolesOfType(service.getServiceType(), roleType)).thenReturn(hostRolesOfType);
      when(host.getRoles()).thenReturn(hostRoles);
    }

    when(em.findRole(role.getId())).thenReturn(null);
    when(em.findRoleByName(role.getName())).thenReturn(null);

    // The results pass through a Set, so both the original order and any duplicates are lost in
    // the rebuilt list.
    ImmutableList<DbRole> clusterRolesWithType = ImmutableList.copyOf(
        em.findRolesInClusterByType(service.getCluster(), roleType).stream()
            .filter(r -> !r.equals(role)).collect(Collectors.toSet()));
    when(em.findRolesInClusterByType(service.getCluster(), roleType)).thenReturn(clusterRolesWithType);

    ImmutableList<DbRole> allRolesWithType = ImmutableList.copyOf(
        em.findRolesByType(service.getServiceType(), roleType).stream()
            .filter(r -> !r.equals(role)).collect(Collectors.toSet()));
    when(em.findRolesByType(service.getServiceType(), roleType)).thenReturn(allRolesWithType);
  }

  /**
   * Deletes every cluster known to the entity manager mock.
   */
  public void deleteAllClusters() {
    List<DbCluster> allClusters = em.findAllClusters();
    if (allClusters != null) {
      for (DbCluster cluster : allClusters) {
        deleteCluster(cluster);
      }
    }
  }

  /**
   * Mocks the following queries to the DB related to created service:
   * <ol>
   *   <li>CmfEntityManager#findService</li>
   *   <li>CmfEntityManager#findServiceByName</li>
   *   <li>CmfEntityManager#findServicesInCluster</li>
   *   <li>CmfEntityManager#findServicesInClusterByType</li>
   *   <li>CmfEntityManager#findServicesByType</li>
   * </ol>
   * @param service mock of the newly created service (ensure that it has at least the
   *                DbService.getName(), DbService.getServiceType(), DbService.getCluster(),
   *                and DbService.getId() properties set)
   */
  public void onServiceCreated(DbService service) {
    Long serviceId = service.getId();
    String serviceName = service.getName();
    String serviceType = service.getServiceType();
    DbCluster cluster = service.getCluster();

    // findService(), findServiceByName()
    when(em.findService(serviceId)).thenReturn(service);
    when(em.findServiceByName(serviceName)).thenReturn(service);

    // findServicesInCluster(cluster), findServicesInClusterByType(cluster, type)
    List<DbService> services = ImmutableList.<DbService>builder()
        .addAll(em.findServicesInCluster(cluster)).add(service).build();
    doReturn(services).when(em).findServicesInCluster(cluster);

    List<DbService> servicesInClusterByType = ImmutableList.<DbService>builder()
        .addAll(em.findServicesInClusterByType(cluster, serviceType)).add(service).build();
    doReturn(servicesInClusterByType).when(em).findServicesInClusterByType(cluster, serviceType);

    List<DbService> servicesByType = ImmutableList.<DbService>builder()
        .addAll(em.findServicesByType(serviceType)).add(service).build();
    doReturn(servicesByType).when(em).findServicesByType(serviceType);

    // findAllServicesMatchingFilter
    when(em.findAllServicesMatchingFilter(any(Predicate.class))).thenAnswer(new Answer<List<DbService>>() {
      @Override
      public List<DbService> answer(InvocationOnMock invocation) throws Throwable {
        Predicate<DbService> pred = (Predicate<DbService>) invocation.getArguments()[0];
        if (pred == null) {
          return ImmutableList.of();
        }

        ImmutableList.Builder<DbService> result = ImmutableList.builder();
        for (DbService svc : em.findServicesInCluster(cluster)) {
          if (pred.apply(svc)) {
            result.add(svc);
          }
        }
        return result.build();
      }
    });
  }

  /**
   * Creates the requested service.
   *
   * The resulting service will have the following mock queries set up:
   * <ul>
   *   <li>createRole, getEffectiveConfigs</li>
   *   <li>getRoleConfigGroups, getRoleConfigGroup, getServiceConfigGroup, getServiceConfigsMap</li>
   *   <li>Persisted (attached) state</li>
   * </ul>
   */
  public DbService createService(Long serviceId, String serviceName, String serviceType,
                                 DbCluster cluster) {
    return createService(serviceId, serviceName, serviceType, cluster, false);
  }

  /**
   * Creates the requested service.
   *
   * The resulting service will have the following mock queries set up:
   * <ul>
   *   <li>id, type, cluster</li>
   *   <li>createRole, getEffectiveConfigs</li>
   *   <li>getRoleConfigGroups, getRoleConfigGroup, getServiceConfigGroup, getServiceConfigsMap</li>
   *   <li>Persisted (attached) state</li>
   * </ul>
   */
  public DbService createService(Long serviceId, String serviceName, String serviceType,
                                 DbCluster cluster, boolean createBaseGroups) {
    return createService(serviceId, serviceName, serviceType, cluster, createBaseGroups,
               cluster != null ? cluster.getCdhVersion() : null);
  }

  /**
   * Creates the requested service.
   *
   * The resulting service will have the following mock queries set up:
   * <ul>
   *   <li>id, type, cluster</li>
   *   <li>createRole, getEffectiveConfigs</li>
   *   <li>getRoleConfigGroups, getRoleConfigGroup, getServiceConfigGroup, getServiceConfigsMap</li>
   *   <li>Persisted (attached) state</li>
   * </ul>
   */
  public DbService createService(Long serviceId, String serviceName, String serviceType,
                                 DbCluster cluster, boolean createBaseGroups, Release release) {
    DbService service = mockClass(DbService.class);

    when(service.getEntityType()).thenReturn(EntityType.SERVICE);
    when(service.getId()).thenReturn(serviceId);
    when(service.getServiceType()).thenReturn(serviceType);
    when(service.getCluster()).thenReturn(cluster);
    when(service.getName()).thenReturn(serviceName);
    when(service.getDisplayName()).thenReturn(serviceName);
    when(service.toString()).thenReturn(new ToStringBuilder(service)
                                  .append("id", serviceId)
                                  .append("serviceType", serviceType)
                                  .append("name", serviceName).toString());
    // Services without a cluster always use the management release, whatever release argument is
    // passed in.
    Release version = cluster == null ? CmReleases.MGMT : release;
    when(service.getServiceVersion()).thenReturn(version);
    when(service.getConfigRelease()).thenReturn(version);
    // The DB version is stubbed only when it differs from the cluster's release. Here release must
    // be non-null, or equals throws.
    if (cluster != null && !release.equals(cluster.getCdhVersion())) {
      when(service.getServiceVersionForDb()).thenReturn(release.toString());
    }
    // Throws if the registry has no handler for this type and version. Base groups are created in
    // role-handler order, using ids from nextGroupId.
    for (RoleHandler rh : shr.get(serviceType, version).getRoleHandlers()) {
      String roleType = rh.getRoleName();
      when(service.getRolesWithType(roleType)).thenReturn(ImmutableSet.<DbRole>of());
      if (createBaseGroups) {
        // create the base role config group
        createGroup(nextGroupId.getAndIncrement(), roleType, service, true);
      }
    }

    when(service.getServiceConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    when(service.getEffectiveConfigs()).thenReturn(ImmutableList.<DbConfig>of());
    // This resets the group set that createGroup filled in the loop above. Base groups stay
    // reachable through getBaseRoleConfigGroup and getOrCreateRoleConfigGroup, but not through
    // getRoleConfigGroups.
    Set<DbRoleConfigGroup> groups = ImmutableSet.of();
    when(service.getRoleConfigGroups()).thenReturn(groups);
    when(service.getOrCreateRoleConfigGroup(anyString())).thenAnswer(
        new Answer<DbRoleConfigGroup>() {
          @Override
          public DbRoleConfigGroup answer(InvocationOnMock invocation) {
            String roleType = invocation.getArgumentAt(0, String.class);
            // The base group is created lazily on first request. Later calls return the stubbed
            // base group, so each role type gets at most one base group.
            DbRoleConfigGroup group = service.getBaseRoleConfigGroup(roleType);
            if (group == null) {
              group = createGroup(nextGroupId.getAndIncrement(), roleType,
                  (DbService)invocation.getMock(), true);
            }
            return group;
          }
        });
    when(service.addClientConfig(any(DbClientConfig.class))).thenAnswer(new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        DbClientConfig cc = (DbClientConfig)invocation.getArguments()[0];
        ImmutableSet.Builder<DbClientConfig> result = ImmutableSet.builder();
        result.addAll(service.getClientConfigs());
        result.add(cc);
        // The client config set is rebuilt as an immutable set on each add, so adding a config
        // that is already present has no effect.
        when(service.getClientConfigs()).thenReturn(result.build());
        return true;
      }
    });

    onServiceCreated(service);

    return service;
  }

  //-- Config methods

  public <T> DbConfig createConfig(DbService service, ParamSpec<T> ps, T value) {
    String valueStr = (value == null) ? null : ps.toConfigFileString(value);
    return createConfigUnsafe(service, ps, valueStr);
  }

  public DbConfig createConfigUnsafe(DbService service, ParamSpec<?> ps, String value) {
    return createConfigUnsafe(service, ps.getTemplateName(), value);
  }

  public DbConfig createConfigUnsafe(DbService service, String templateName, String value) {
    // Update the service
    Map<String, String> configs = Maps.newHashMap();
    configs.putAll(service.getServiceConfigsMap());
    if (null != value) {
      configs.put(templateName, value);
    } else {
      configs.remove(templateName);
    }
    when(service.getServiceConfigsMap()).thenReturn(ImmutableMap.copyOf(configs));
    when(service.getConfigValue(templateName)).thenReturn(value);
    DbConfig config = new DbConfig(service, templateName, value);

    // Only non-null configs use up an id. For example, with nextConfigId at 0, the first non-null
    // config gets id 1.
    if (value != null) {
      // incrementAndGet returns the updated value
      config.setId(nextConfigId.incrementAndGet());
    }

    // The config is pushed down to every group. Roles receive it only where they do not already
    // have a value, so existing role-level overrides are kept.
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      createDbConfigUnsafe(group, config);
    }
    for (DbRole role : service.getRoles()) {
      if (role.getConfig(config.getAttr()) == null) {
        createDbConfigUnsafe(role, config);
      }
    }
    if (value != null) {
      // Only add the config if it has a non-null value.
      Collection<DbConfig> effectiveConfigs = service.getEffectiveConfigs();
      when(service.getEffectiveConfigs()).thenReturn(
          ImmutableList.<DbConfig>builder().addAll(effectiveConfigs).add(config).build());

      when(service.getServiceConfig(templateName)).thenReturn(config);
      DbConfigProvider configProvider = config.getConfigProvider();
      // The provider stubs are registered against this exact config object, so findConfig and
      // removeConfig match by equality with it.
      doAnswer(findConfigAnswer(service)).when(configProvider).findConfig(config);
      doAnswer(removeConfigAnswer(service, templateName)).when(configProvider).removeConfig(config);
    }
    return config;
  }

  public <T> DbConfig createConfig(DbRoleConfigGroup group, ParamSpec<T> ps, T value) {
    String valueStr = (value == null) ? null : ps.toConfigFileString(value);
    return createConfigUnsafe(group, ps, valueStr);
  }

  public DbConfig createConfigUnsafe(DbRoleConfigGroup group, ParamSpec<?> ps, String value) {
    return createConfigUnsafe(group, ps.getTemplateName(), value);
  }

  public DbConfig createConfigUnsafe(DbRoleConfigGroup group, String templateName, String value) {
    DbService service = group.getService();
    DbConfig config = new DbConfig(service, group, templateName, value);
    if (value != null) {
      // incrementAndGet returns the updated value
      config.setId(nextConfigId.incrementAndGet());
    }
    return createDbConfigUnsafe(group, config);
  }

  public DbConfig createDbConfigUnsafe(DbRoleConfigGroup group, DbConfig config) {
    Map<String, String> configs = Maps.newHashMap();
    configs.putAll(group.getConfigsMap());
    String attr = config.getAttr();
    String value = config.getValue();
    if (null != value) {
      configs.put(attr, value);
      // A null value both removes the entry from the map and makes getConfig return null for the
      // attribute.
      when(group.getConfig(attr)).thenReturn(config);
    } else {
      configs.remove(attr);
      when(group.getConfig(attr)).thenReturn(null);
    }
    when(group.getConfigValue(attr)).thenReturn(value);
    // The service's per-group map and the group's own map are given the same immutable copy, so
    // the two always agree.
    configs = ImmutableMap.copyOf(configs);

    DbService service = group.getService();
    when(service.getServiceConfigsMap(group)).thenReturn(configs);
    when(group.getConfigsMap()).thenReturn(configs);

    // Update the roles that belong to this group
    for (DbRole role : group.getRoles()) {
      createDbConfigUnsafe(role, config);
    }

    if (value != null) {
      // Set up effective configs for the role config group
      Collection<DbConfig> effectiveConfigs = group.getEffectiveConfigs();
      when(group.getEffectiveConfigs()).thenReturn(ImmutableList.<DbConfig>builder()
        .addAll(effectiveConfigs).add(config).build());
      DbConfigProvider configProvider = config.getConfigProvider();
      doAnswer(findConfigAnswer(group)).when(configProvider).findConfig(config);
      doAnswer(removeConfigAnswer(group, attr)).when(configProvider).removeConfig(config);
    }
    return config;
  }

  public <T> DbConfig createConfig(DbRole role, ParamSpec<T> ps, T value) {
    String valueStr = (value == null) ? null : ps.toConfigFileString(value);
    return createConfigUnsafe(role, ps, valueStr);
  }

  public DbConfig createConfigUnsafe(DbRole role, ParamSpec<?> ps, String value) {
    return createConfigUnsafe(role, ps.getTemplateName(), value);
  }

  public DbConfig createConfigUnsafe(DbRole role, String templateName, String value) {
    DbConfig config = new DbConfig(role, templateName, value);
    if (value != null) {
      // incrementAndGet returns the updated value
      config.setId(nextConfigId.incrementAndGet());
    }
    return createDbConfigUnsafe(role, config);
  }

  private DbConfig createDbConfigUnsafe(DbRole role, DbConfig config) {
    Map<String, String> configs = Maps.newHashMap();
    configs.putAll(role.getConfigsMap());
    String key = config.getAttr();
    String value = config.getValue();
    if (null != value) {
      configs.put(key, value);
    } else {
      configs.remove(key);
    }
    when(role.getConfigsMap()).thenReturn(ImmutableMap.copyOf(configs));
    when(role.getConfigValue(key)).thenReturn(value);

    // Effective configs only ever grow, even for a null value, so updating an attribute leaves its
    // earlier configs in the list as well.
    Collection<DbConfig> effectiveConfigs = role.getEffectiveConfigs();
    when(role.getEffectiveConfigs()).thenReturn(ImmutableList.<DbConfig>builder()
      .addAll(effectiveConfigs).add(config).build());

    when(role.getConfig(key)).thenReturn(config);
    DbConfigProvider configProvider = config.getConfigProvider();
    doAnswer(findConfigAnswer(role)).when(configProvider).findConfig(config);
    doAnswer(removeConfigAnswer(role, key)).when(configProvider).removeConfig(config);

    return config;
  }

  private Answer<DbConfig> findConfigAnswer(final ConfigValueProvider cvp) {
    return invocation -> {
      DbConfig key = invocation.getArgumentAt(0, DbConfig.class);
      // This returns the first effective config equal to the argument, or null when there is none.
      Collection<DbConfig> filtered = Collections2.filter(cvp.getEffectiveConfigs(),
          Predicates.<DbConfig>equalTo(key));
      return Iterables.getFirst(filtered, null);
    };
  }

  private Answer<DbConfig> removeConfigAnswer(final ConfigValueProvider cvp,
                                              final String templateName) {
    return invocation -> {
      DbConfig key = invocation.getArgumentAt(0, DbConfig.class);
      // The cast assumes getEffectiveConfigs returns an ImmutableList, which holds for every stub
      // this class sets up.
      ImmutableList<DbConfig> existing = (ImmutableList<DbConfig>) cvp.getEffectiveConfigs();
      int idx = existing.indexOf(key);
      // Removing a config that is not present returns null and changes no stubs. On success the
      // removed config itself is returned.
      if (idx != -1) {
        Collection<DbConfig> filtered = Collections2.filter(
            cvp.getEffectiveConfigs(),
            Predicates.not(Predicates.<DbConfig>equalTo(key)));
        when(cvp.getEffectiveConfigs()).thenReturn(
            ImmutableList.copyOf(filtered));

        // Only the map entry and the effective list are cleared. An existing getConfig or
        // getServiceConfig stub still returns the removed config.
        when(cvp.getConfigValue(templateName)).thenReturn(null);
        if (cvp instanceof DbService) {
          DbService s = (DbService) cvp;
          ImmutableMap<String, String> filteredMap = ImmutableMap.copyOf(
              Maps.filterEntries(s.getServiceConfigsMap(),
                  e -> !e.getKey().equals(templateName)));
          when(s.getServiceConfigsMap()).thenReturn(filteredMap);
        }
      } else {
        return null;
      }
      return key;
    };
  }

  public <T> void createConfig(DbHost host, ParamSpec<T> ps, T value) {
    String valueStr = (value == null) ? null : ps.toConfigFileString(value);

    // Update the host
    Map<String, String> configs = Maps.newHashMap();
    configs.putAll(host.getConfigsMap());
    // Unlike the service and role versions, a null value is stored here, and ImmutableMap.copyOf
    // then throws on it.
    configs.put(ps.getTemplateName(), valueStr);
    when(host.getConfigsMap()).thenReturn(ImmutableMap.copyOf(configs));
    DbConfig config = new DbConfig(host, ps.getTemplateName(), valueStr);
    when(host.getConfig(ps.getTemplateName())).thenReturn(config);
    when(host.getConfigValue(ps.getTemplateName())).thenReturn(valueStr);
  }

  //-- Host methods

  /**
   * Creates a host.
   *
   * The resulting host will have the following mock queries set up:
   * <ul>
   *   <li>id, hostId, name, displayName, cluster, ipAddress, rackId, configsMap</li>
   *   <li>Persisted (attached) state</li>
   * </ul>
   */
  public DbHost createHost(Long id, String hostId, String hostname, DbCluster cluster) {
    DbHost host = mockClass(DbHost.class);
    when(host.getEntityType()).thenReturn(EntityType.HOST);
    when(host.getId()).thenReturn(id);
    when(host.getHostId()).thenReturn(hostId);
    when(host.getName()).thenReturn(hostname);
    when(host.getPublicNameIfAvailable()).thenReturn(hostname);
    when(host.getDisplayName()).thenReturn(hostname);
    when(host.getShortDisplayName()).thenReturn(HumanizeBase.humanizeHostName(hostname));
    when(host.getCluster()).thenReturn(cluster);
    when(host.getIpAddress()).thenReturn(
        "" + (id / 128 / 128 / 128 % 128) + "."
        + (id / 128 / 128 % 128) + "."
        + (id / 128 % 128) + "."
        + (id % 128));
    when(host.getRackId()).thenReturn("/rack1");
    when(host.isCommissioned()).thenReturn(true);
    when(host.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    // All hosts share the single ALL_HOSTS container created in setupEM, so createHost requires
    // setupEM to have run first.
    DbConfigContainer configContainer = em.getHostsConfigProvider().getConfigContainer();
    when(host.getConfigContainer()).thenReturn(configContainer);

    if (cluster != null) {
      Release version = cluster.getCdhVersion();
      when(host.getConfigRelease()).thenReturn(version);
    }

    when(em.findHost(id)).thenReturn(host);
    when(em.findHostByHostId(hostId)).thenReturn(host);
    when(em.findHostByHostName(hostname)).thenReturn(host);
    List<DbHost> allHosts = ImmutableList.<DbHost>builder()
        .addAll(em.findAllHosts()).add(host).build();
    when(em.findAllHosts()).thenReturn(allHosts);
    if (null != cluster) {
      Set<DbHost> hosts = cluster.getHosts();
      hosts = ImmutableSet.<DbHost>builder().addAll(hosts).add(host).build();
      when(cluster.getHosts()).thenReturn(hosts);
      // The cluster's host list is set to every host created so far, not only the hosts in this
      // cluster.
      when(em.findHostsInCluster(cluster)).thenReturn(allHosts);
    }
    return host;
  }

  //-- Role methods

  public DbRole createRole(Long roleId, String roleType, DbHost host, DbService service) {
    return createRole(roleId, null, roleType, host, service);
  }

  /**
   * Creates a role.
   *
   * The resulting role will have the following mock queries set up:
   * <ul>
   *   <li>id, service, roleType, host, name, displayName, configsMap</li>
   *   <li>Persisted (attached) state</li>
   * </ul>
   */
  public DbRole createRole(Long roleId, String roleName, String roleType, DbHost host, DbService service) {
    DbRole rm = mockClass(DbRole.class);
    when(rm.getEntityType()).thenReturn(EntityType.ROLE);
    when(rm.getId()).thenReturn(roleId);
    when(rm.getService()).thenReturn(service);
    when(rm.getRoleType()).thenReturn(roleType);
    when(rm.getHost()).thenReturn(host);
    when(rm.isCommissioned()).thenReturn(true);
    when(rm.checkMaintenanceMode()).thenReturn(MaintenanceMode.off(rm));
    Release serviceVersion = service.getServiceVersion();
    when(rm.getConfigRelease()).thenReturn(serviceVersion);
    if (roleName == null) {
      // The default name is built from the service name, role type and id, so roles of the same
      // type in the same service need distinct ids.
      roleName = String.format("%s-%s-%d", service.getName(), roleType, roleId);
    }
    when(rm.getName()).thenReturn(roleName);
    // This requires host to be non-null with a stubbed short display name, as createHost provides.
    String displayName = HumanizeBase.humanizeRoleName(roleType, host.getShortDisplayName().toLowerCase());
    when(rm.getDisplayName()).thenReturn(displayName);
    when(rm.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    when(rm.getConfig(any(String.class), any(String.class))).
        thenAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        String templateName = (String)invocation.getArguments()[0];
        String defaultValue = (String)invocation.getArguments()[1];
        Map<String, String> configs = rm.getConfigsMap();
        if (configs.containsKey(templateName)) {
          String value = configs.get(templateName);
          // A key that is present but null maps to the empty string, while an absent key returns
          // the caller's default.
          return null != value ? value : "";
        }
        return defaultValue;
      }
    });
    when(rm.getProcessState()).thenReturn(ProcessState.STOPPED);
    doAnswer(new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        DbRole mock = (DbRole)invocation.getMock();
        DbProcess process = (DbProcess)invocation.getArguments()[0];
        // Just set these two links. We don't have a full DB that will complete
        // all of them for this.
        process.setHost(mock.getHost());
        process.setRole(mock);
        // This throws if the role's processes have not been stubbed, because a mocked set would be
        // empty but not null.
        Set<DbProcess> oldRoleProcesses = mock.getImmutableProcesses();
        assertNotNull(oldRoleProcesses);
        when(mock.getImmutableProcesses())
            .thenReturn(ImmutableSet.<DbProcess>builder()
                .addAll(oldRoleProcesses).add(process).build());
        return true;
      }
    }).when(rm).addProcess(any(DbProcess.class));

    // Passing false also updates the service and host. A role built on real entities must instead
    // use onRoleCreated with true.
    onRoleCreated(rm, false);

    return rm;
  }

  /**
   * Mocks the following queries to the DB related to a newly created role:
   * <ol>
   *   <li>CmfEntityManager#findRole</li>
   *   <li>CmfEntityManager#findRoleByName</li>
   *   <li>CmfEntityManager#findRolesInCluster</li>
   *   <li>CmfEntityManager#findRolesInClusterByType</li>
   *   <li>CmfEntityManager#findRolesByType</li>
   * </ol>
   * @param rm mock of the newly created role (ensure that it has at least the
   *           DbRole.getService(), DbRole.getRoleType(), DbRole.getHost(),
   *           DbRole.getId(), and DbRole.getName() properties set)
   * @param updateOnlyEM true if only the EntityManager queries should be updated, false to
   *                     include Service and Host updates
   */
  public void onRoleCreated(DbRole rm, boolean updateOnlyEM) {
    DbService service = rm.getService();
    String roleType = rm.getRoleType();
    DbHost host = rm.getHost();
    Long rmId = rm.getId();
    String name = rm.getName();

    String serviceType = service.getServiceType();
    DbCluster cluster = service.getCluster();

    if (!updateOnlyEM) {
      // Update role count in service
      Set<DbRole> rolesWithType = service.getRolesWithType(roleType);
      Set<DbRole> roles = service.getRoles();
      int roleInstanceCount = service.getRoleInstanceCountOfRoleType(roleType);
      rolesWithType = ImmutableSet.<DbRole>builder().addAll(rolesWithType).add(rm).build();
      roles = ImmutableSet.<DbRole>builder().addAll(roles).add(rm).build();
      when(service.getRolesWithType(roleType)).thenReturn(rolesWithType);
      when(service.getRoles()).thenReturn(roles);
      when(service.getRoleInstanceCountOfRoleType(roleType)).thenReturn(roleInstanceCount + 1);
      when(service.getRoleWithId(rmId)).thenReturn(rm);

      // Update the roles on the host
      Set<DbRole> hostRolesOfType = host.getRolesOfType(serviceType, roleType);
      Set<DbRole> hostRoles = host.getRoles();
      hostRolesOfType = ImmutableSet.<DbRole>builder().addAll(hostRolesOfType).add(rm).build();
      hostRoles = ImmutableSet.<DbRole>builder().addAll(hostRoles).add(rm).build();
      when(host.getRolesOfType(serviceType, roleType)).thenReturn(hostRolesOfType);
      when(host.getRoles()).thenReturn(hostRoles);
    }

    when(em.findRole(rmId)).thenReturn(rm);
    when(em.findRoleByName(name)).thenReturn(rm);

    ImmutableList<DbRole> clusterRoles = ImmutableList.<DbRole>builder()
        .addAll(em.findRolesInCluster(cluster)).add(rm).build();
    doReturn(clusterRoles).when(em).findRolesInCluster(cluster);

    ImmutableList<DbRole> clusterRolesWithType = ImmutableList.<DbRole>builder()
        .addAll(em.findRolesInClusterByType(cluster, roleType)).add(rm).build();
    doReturn(clusterRolesWithType).when(em).findRolesInClusterByType(cluster, roleType);

    ImmutableList<DbRole> allRolesWithType = ImmutableList.<DbRole>builder()
        .addAll(em.findRolesByType(serviceType, roleType)).add(rm).build();
    doReturn(allRolesWithType).when(em).findRolesByType(serviceType, roleType);
  }

  public DbRole createRole(Long roleId, DbRoleConfigGroup group, DbHost host, DbService service) {
    return createRole(roleId, null, group, host, service);
  }

  /**
   * Creates a role.
   *
   * The resulting role will have the following mock queries set up:
   * <ul>
   *   <li>id, service, roleType, host, name, displayName, role config group</li>
   *   <li>Persisted (attached) state</li>
   * </ul>
   */
  public DbRole createRole(Long roleId, String roleName, DbRoleConfigGroup group, DbHost host, DbService service) {
    DbRole rm = createRole(roleId, roleName, group.getRoleType(), host, service);
    when(rm.getRoleConfigGroup()).thenReturn(group);
    Set<DbRole> existingRoles = group.getRoles();
    when(group.getRoles()).thenReturn(ImmutableSet.<DbRole>builder()
      .addAll(existingRoles).add(rm).build());
    when(rm.getEffectiveConfigs()).thenReturn(ImmutableList.<DbConfig>of());
    return rm;
  }

  public DbRoleConfigGroup createGroup(Long groupId, String roleType, DbService service,
                                       boolean isBase) {
    DbRoleConfigGroup group = mockClass(DbRoleConfigGroup.class);
    when(group.getId()).thenReturn(groupId);
    String groupName = service.getName() + "-" + roleType + "-" + groupId;
    when(group.getName()).thenReturn(groupName);
    when(group.getRoleType()).thenReturn(roleType);
    when(group.getService()).thenReturn(service);
    Release serviceVersion = service.getServiceVersion();
    when(group.getConfigRelease()).thenReturn(serviceVersion);
    when(group.isBase()).thenReturn(isBase);
    if (isBase) {
      when(service.getBaseRoleConfigGroup(roleType)).thenReturn(group);
    }
    // This map is mutable, unlike the other config maps, but createDbConfigUnsafe replaces it with
    // an immutable copy on its first write.
    when(group.getConfigsMap()).thenReturn(Maps.<String, String>newHashMap());
    when(group.getEffectiveConfigs()).thenReturn(ImmutableList.<DbConfig>of());
    Set<DbRoleConfigGroup> existingGroups = service.getRoleConfigGroups();
    when(service.getRoleConfigGroups()).thenReturn(ImmutableSet.<DbRoleConfigGroup>builder()
      .addAll(existingGroups).add(group).build());
    // getRoleConfigGroups(roleType) is read before it is re-stubbed, so only the first group of a
    // role type becomes the single group.
    existingGroups = service.getRoleConfigGroups(roleType);
    when(service.getRoleConfigGroups(roleType)).thenReturn(ImmutableSet.<DbRoleConfigGroup>builder()
      .addAll(existingGroups).add(group).build());
    if (existingGroups.isEmpty()) {
      when(service.getSingleRoleConfigGroup(roleType)).thenReturn(group);
    }
    when(em.findRoleConfigGroup(groupId)).thenReturn(group);

    return group;
  }

  // External accounts

  public DbExternalAccount createExternalAccount(Long id, String name, DbExternalAccountType type) {
    final DbExternalAccount acct = mockClass(DbExternalAccount.class);
    // The creation instant is taken once, when the stub is set up, so every call returns the same
    // time.
    when(acct.getCreatedInstant()).thenReturn(new Instant());
    when(acct.getId()).thenReturn(id);
    when(acct.getName()).thenReturn(name);
    when(acct.getDisplayName()).thenReturn(name);
    when(acct.getType()).thenReturn(type);
    when(acct.getConfigRelease()).thenReturn(Release.NULL);

    when(em.findExternalAccountByName(name)).thenReturn(acct);
    List<DbExternalAccount> accountsByType = ImmutableList.<DbExternalAccount>builder()
        .addAll(em.findExternalAccountsByType(type)).add(acct).build();
    when(em.findExternalAccountsByType(type)).thenReturn(accountsByType);

    // The account effective configs are set by the test.
    when(acct.getEffectiveConfigs()).thenReturn(Lists.<DbConfig>newArrayList());
    when(acct.getConfigValue(any(String.class))).thenAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        String templateName = (String)invocation.getArguments()[0];
        for (DbConfig cfg : acct.getEffectiveConfigs()) {
          if (templateName.equals(cfg.getAttr())) {
            return cfg.getValue();
          }
        }
        return null;
      }
    });
    when(acct.getConfig(any(String.class))).thenAnswer(new Answer<DbConfig>() {
      @Override
      public DbConfig answer(InvocationOnMock invocation) throws Throwable {
        String templateName = (String)invocation.getArguments()[0];
        for (DbConfig cfg : acct.getEffectiveConfigs()) {
          if (templateName.equals(cfg.getAttr())) {
            return cfg;
          }
        }
        return null;
      }
    });
    return acct;
  }

  /**
   * Adds a config to the external account's effective configs.
   */
  public <T> void createExternalAccountConfig(DbExternalAccount acct, ParamSpec<T> ps, T value) {
    acct.getEffectiveConfigs().add(new DbConfig(acct, ps.getTemplateName(),
        ps.toConfigFileString(value)));
  }

  /**
   * Asserts that the external account is valid (i.e. it has no validation errors).
   */
  public void assertExternalAccountValid(DbExternalAccount acct) {
    ExternalAccountTypeHandler handler = shr.getExternalAccountTypeHandler(acct.getType());
    Collection<Validation> errors =
        handler.validateModel(shr, acct).getValidations(ValidationState.ERROR);
    assertTrue("Account validation errors: " + errors, errors.isEmpty());
  }

  // Cloudera Manager configuration

  private void initScmConfigProvider() {
    DbConfigContainerConfigProvider provider = createConfigProvider(ConfigContainerType.SCM);
    when(em.getScmConfigProvider()).thenReturn(provider);
    // set up param/values that are used whenever the SCM config provider is
    // looked up
    createScmConfig(ScmParams.HEARTBEAT_INTERVAL, ScmParams.HEARTBEAT_INTERVAL.getDefaultValueNoVersion());
    // The bad threshold is set above the concerning threshold, keeping the two missed-heartbeat
    // levels ordered.
    createScmConfig(ScmParams.MISSED_HB_BAD, 10000L);
    createScmConfig(ScmParams.MISSED_HB_CONCERNING, 9999L);
    createScmConfig(ScmParams.CDP_ENV, ScmParams.CdpEnv.DATA_CENTER);
    createScmConfig(ScmParams.KEYSTORE_TYPE, ScmParams.KeyStoreType.jks);
  }

  private void initHostsConfigProvider() {
    DbConfigContainerConfigProvider provider = createConfigProvider(ConfigContainerType.ALL_HOSTS);
    when(em.getHostsConfigProvider()).thenReturn(provider);
  }

  public DbConfigContainerConfigProvider createConfigProvider(ConfigContainerType type) {
    DbConfigContainerConfigProvider provider = mockClass(DbConfigContainerConfigProvider.class);
    DbConfigContainer container = mockClass(DbConfigContainer.class);
    when(provider.getConfigContainer()).thenReturn(container);
    when(provider.getConfigContainerConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    // The container's getConfigContainer runs the real method, while every other call on the
    // container stays mocked.
    when(container.getConfigContainer()).thenCallRealMethod();
    when(container.getConfigTypeEnum()).thenReturn(type);
    return provider;
  }

  /**
   * Adds the specified param spec and value to the config
   * provider. See {@link DbConfigContainerConfigProvider} for more details.
   */
  private <T> void addConfigToProvider(DbConfigContainerConfigProvider provider,
                                       ParamSpec<T> ps, T value) {
    Map<String, String> existing = Maps.newHashMap();
    existing.putAll(provider.getConfigContainerConfigsMap());
    String valueStr = (value == null) ? null : ps.toConfigFileString(value);
    existing.put(ps.getTemplateName(), valueStr);

    when(provider.getConfigContainerConfigsMap()).thenReturn(ImmutableMap.copyOf(existing));
    DbConfigContainer container = provider.getConfigContainer();
    when(container.getConfigContainerConfigsMap()).thenReturn(ImmutableMap.copyOf(existing));
  }

  /**
   * Adds the specified param spec and value to the CMF server config.
   * See {@link DbConfigContainerConfigProvider} for more details.
   */
  public <T> void createScmConfig(ParamSpec<T> ps, T value) {
    addConfigToProvider(em.getScmConfigProvider(), ps, value);
    ScmParamTrackerStore scmStore = sdp.getScmParamTrackerStore();
    // The tracker store is a mock from mockSdp, so this makes typed reads agree with the string
    // form stored in the provider.
    when(scmStore.get(ps)).thenReturn(value);
  }

  /**
   *
   * Add a heartbeat to the host that reports the mapreduce and tez component versions.
   */
  public void startHost(DbHost h) {
    ComponentInfo componentInfo = new ComponentInfo();
    componentInfo.setName("hadoop-mapreduce");
    componentInfo.setComponentVersion(MAPREDUCE_VERSION);
    ComponentInfo tezComponentInfo = new ComponentInfo();
    tezComponentInfo.setName("tez");
    tezComponentInfo.setComponentVersion(TEZ_VERSION);
    HostStatus hostStatus = new HostStatus();
    hostStatus.setComponentInfo(ImmutableList.of(componentInfo, tezComponentInfo));

    DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    heartbeat.setHostStatus(hostStatus);
    // The heartbeat is dated one second before the current clock, so a host counts as recently
    // seen even when the test has frozen time.
    heartbeat.setLastSeen(new Instant(DateTimeUtils.currentTimeMillis() - 1000));

    // doReturn is used because h may be a spy or a real-method mock, where when(h.getHeartbeat())
    // would run the real method.
    doReturn(heartbeat).when(h).getHeartbeat();
  }

  /**
   * Mocks a daemon role is running (version does not matter).
   *
   * @deprecated ideally use {@link #startRole(DaemonRoleHandler, DbRole)} so
               the process name is set
   * @param r role to mock out as running.
   */
  @Deprecated
  public void startRole(DbRole r) {
    startRole(null,r);
  }

  public void startRole(DaemonRoleHandler roleHandler, DbRole r) {
    when(r.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(r.getProcessState()).thenReturn(ProcessState.RUNNING);
    when(r.getCommissionState()).thenReturn(CommissionState.COMMISSIONED);
    // This requires the role's service to be a mock, because the stub is set on it directly.
    when(r.getService().hasRunningRoles()).thenReturn(true);
    DbProcess proc = mockClass(DbProcess.class);
    if(roleHandler != null) {
      String procName = roleHandler.makeProcessName(r);
      when(proc.getName()).thenReturn(procName);
    }
    // The process and its heartbeat status share run generation 1, so the two match.
    when(proc.getRunGeneration()).thenReturn(1L);
    DbProcessHeartbeat phb = mockClass(DbProcessHeartbeat.class);
    ProcessStatus ps = mockClass(ProcessStatus.class);
    when(ps.getRunGeneration()).thenReturn(1L);
    when(ps.getStatus()).thenReturn(ProcessState.RUNNING.name());
    when(phb.getStatus()).thenReturn(ps);
    when(proc.getProcessHeartbeat()).thenReturn(phb);
    when(r.getImmutableProcesses()).thenReturn(ImmutableSet.of(proc));
    when(r.getFirstDaemonProcess()).thenReturn(proc);
  }

  /**
   * Mocks a daemon role as not running (version does not matter).
   * @param r role to mock out as stopped.
   */
  public void stopRole(DbRole r) {
    when(r.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(r.getProcessState()).thenReturn(ProcessState.STOPPED);
    when(r.getCommissionState()).thenReturn(CommissionState.COMMISSIONED);
    when(r.getService().hasRunningRoles()).thenReturn(false);
    when(r.getImmutableProcesses()).thenReturn(Collections.emptySet());
    when(r.getFirstDaemonProcess()).thenReturn(null);
  }

  /**
   * Utility method to making creating a service handler that supports a single
   * release and optionally takes a configuration specification.
   * @param serviceType the type of the service. Must be non-null.
   * @param release the release of the service handler. Must be non-null.
   * @param cs the config specification that the service supports. If this is
   *           null, a default config spec is built for the given release.
   * @return the service handler that is added to this test.
   */
  public ServiceHandler createServiceHandler(
      String serviceType, Release release, ConfigSpec cs) {
    assertNotNull(serviceType);
    assertNotNull(release);

    ServiceHandler sh = mockClass(ServiceHandler.class);
    if (null == cs) {
      cs = new ConfigSpecImpl(ImmutableSet.<ParamSpec<?>>of(),
                                      ImmutableSet.<ConfigFileGenerator>of(),
                                      release);
    }
    when(sh.getVersion()).thenReturn(release);
    when(sh.getServiceType()).thenReturn(serviceType);
    when(sh.getConfigSpec()).thenReturn(cs);
    when(sh.getRoleHandlers()).thenReturn(ImmutableList.<RoleHandler>of());
    when(sh.getDependencies(eq(em),
        any(DbService.class), anyBoolean())).thenReturn(EMPTY_DEPENDENCYLIST);
    when(sh.getSupportedReleaseRange()).thenReturn(Range.singleton(release));


    addServiceHandler(serviceType, release, sh);

    return sh;
  }

  public ServiceHandler createServiceHandler(
      String serviceType, Release release, Range<Release> supportedReleases, ConfigSpec cs) {
    ServiceHandler sh = createServiceHandler(serviceType, release, cs);
    when(sh.getSupportedReleaseRange()).thenReturn(supportedReleases);
    return sh;
  }

  public void addServiceHandler(String serviceType, Release release, ServiceHandler sh) {
    // dbSvcArg compares the service type and version with equals, so it throws if a checked
    // service has a null type or version.
    doReturn(sh).when(shr).get(dbSvcArg(serviceType, release));
    when(shr.get(serviceType, release)).thenReturn(sh);
    shr.add(sh);
    savedHandlers.add(sh);
  }

  /**
  * List of handlers created for a test.
  * Can be removed at the end of a test if necessary
  * Keeps the mocks from interfering with other tests
  *
  */
  private List<ServiceHandler> savedHandlers = Lists.newArrayList();

  /**
   * Reset the list of saved handlers, which are the handlers added by createServiceHandler
   * during a test.
   * Called with false before each test method and with true after each test method.
   * @param removeFromSHR if true, remove the handlers from the SHR, if false just empty the list.
   */
  public void resetSavedHandlers(boolean removeFromSHR) {
    // Handlers are removed from the registry only after a test; the clear before a test drops
    // stale entries without touching the registry.
    if (removeFromSHR) {
      for (ServiceHandler h: savedHandlers) {
        shr.remove(h);
      }
    }
    savedHandlers.clear();
  }

  @Before
  public void cleanSavedHandlersFromSHR() {
    resetSavedHandlers(false);
  }

  @After
  public void cleanupSavedHandlersFromSHR() {
    resetSavedHandlers(true);
  }


  /**
   * Utility method to create a role handler and add it to a specified service
   * handler.
   * @param sh the service handler to which to add the role handle to. Must be
   *           non-null.
   * @param roleType the type of the role handler to create. Must be non-null.
   * @param cs the config specification of the role handler. May be null.
   * @return the role handler added to the given service handler.
   */
  public RoleHandler createRoleHandler(
      ServiceHandler sh, String roleType, ConfigSpec cs) {
    assertNotNull(sh);
    assertNotNull(roleType);

    String svcType = sh.getServiceType();
    Release release = sh.getVersion();

    RoleHandler rh = mockClass(RoleHandler.class);
    // Three matchers are needed because the registry resolves role handlers by service plus type,
    // by group, or by role.
    doReturn(rh).when(shr).getRoleHandler(dbSvcArg(svcType, release),
                                          eq(roleType));
    doReturn(rh).when(shr).getRoleHandler(dbGrpArg(svcType, release, roleType));
    doReturn(rh).when(shr).getRoleHandler(dbRoleArg(svcType, release, roleType));
    Collection<RoleHandler> existingRh = sh.getRoleHandlers();
    when(sh.getRoleHandlers()).thenReturn(
        ImmutableList.<RoleHandler>builder().addAll(existingRh).add(rh).build());
    when(sh.getRoleHandler(roleType)).thenReturn(rh);
    when(sh.isSupported(roleType)).thenReturn(true);
    when(rh.getRoleName()).thenReturn(roleType);
    // Mockito cannot subclass the final-like Enum in every setting. With an inline mock maker this
    // yields a placeholder enum with no real constants.
    Enum roleTypeEnum = mockClass(Enum.class);
    when(rh.getRoleTypeEnum()).thenReturn(roleTypeEnum);
    when(rh.getConfigSpec()).thenReturn(cs);
    when(rh.getServiceHandler()).thenReturn(sh);

    return rh;
  }

  private DbService dbSvcArg(final String serviceType, final Release release) {
    return argThat(new ArgumentMatcher<DbService>() {
      @Override
      public boolean matches(Object argument) {
        if (argument instanceof DbService) {
          DbService svc = (DbService)argument;
          return svc.getServiceType().equals(serviceType) &&
                 svc.getServiceVersion().equals(release);
        }
        return false;
      }
    });
  }

  private DbRoleConfigGroup dbGrpArg(final String serviceType, final Release release,
                                 final String roleType) {
    return argThat(new ArgumentMatcher<DbRoleConfigGroup>() {
      @Override
      public boolean matches(Object argument) {
        if (argument instanceof DbRoleConfigGroup) {
          DbRoleConfigGroup group = (DbRoleConfigGroup)argument;
          DbService svc = group.getService();
          return svc.getServiceType().equals(serviceType) &&
                 svc.getServiceVersion().equals(release) &&
                 group.getRoleType().equals(roleType);
        }
        return false;
      }
    });
  }

  private DbRole dbRoleArg(final String serviceType, final Release release,
                           final String roleType) {
    return argThat(new ArgumentMatcher<DbRole>() {
      @Override
      public boolean matches(Object argument) {
        if (argument instanceof DbRole ) {
          DbRole role = (DbRole)argument;
          DbService svc = role.getService();
          return svc.getServiceType().equals(serviceType) &&
                 svc.getServiceVersion().equals(release) &&
                 role.getRoleType().equals(roleType);
        }
        return false;
      }
    });
  }

  /**
   * Generates the configuration files for a role by calling prepareConfiguration
   * and generateConfigFiles on the appropriate role handler. If the target
   * config file is present, returns a mapping of parameter names to evaluated
   * configuration objects.
   *
   * @param role role to retrieve configurations.
   * @param configFilename filename to pull configs from
   * @return mapping from parameter name to evaluated config
   */
  public static Map<String, EvaluatedConfig> generateConfigs(DbRole role, String configFilename) {
    Map<String, ConfigFile> files = getConfigFiles(role);
    assertTrue("cannot find " + configFilename, files.containsKey(configFilename));
    return mapConfigFile(files.get(configFilename));
  }

  /**
   * Return all configuration files for the role on the role handler. Returns a map of file names
   * to ConfigFile objects.
   *
   * @param role the role to generate the config files for
   * @return the map of filenames to ConfigFile objects
   */
  public static Map<String, ConfigFile> getConfigFiles(DbRole role) {
    RoleHandler rh = shr.getRoleHandler(role);
    Map<String, Object> configs = rh.prepareConfiguration(role);
    Map<String, ConfigFile> ret = Maps.newHashMap();
    for (ConfigFile cf : rh.generateConfigFiles(role.getService(), role, configs).keySet()) {
      ret.put(cf.getPath(), cf);
    }
    return ret;
  }

  /**
   * Utility function to read the config file mapping. Looks for a ClientConfigHandler, calls
   * buildClientConfigFiles and creates a mapping of the generated configs.
   */
  public static Map<String, EvaluatedConfig> generateClientConfigs(DbService service, String configFilename)
          throws ConfigGenException {
    Map<String, ConfigFile> files = getClientConfigFiles(service);
    assertTrue("cannot find " + configFilename, files.containsKey(configFilename));
    return mapConfigFile(files.get(configFilename));
  }

  public static Map<String, ConfigFile> getClientConfigFiles(DbService service)
      throws ConfigGenException {
    ClientConfigHandler cch = shr.get(service).getClientConfigHandler();
    assertNotNull(cch);
    Map<ConfigFile, ConfigFileGenerator> clientConfigs = cch.buildClientConfigFiles(service);
    return clientConfigs.keySet().stream()
        .collect(Collectors.toMap(ConfigFile::getPath, Function.identity()));
  }

  /**
   * Utility function which simply creates a mapping of a file's configs given the ConfigFile object.
   */
  public static Map<String, EvaluatedConfig> mapConfigFile(ConfigFile file) {
    return indexEvaluatedConfigsByName(file.getConfigs());
  }

  private static Map<String, EvaluatedConfig> indexEvaluatedConfigsByName(
      List<EvaluatedConfig> configs) {
    Map<String, EvaluatedConfig> ret = Maps.newHashMap();
    for (EvaluatedConfig ec : configs) {
      // For now we don't handle the binary data in tests
      assertFalse(ec.isBinary());
      // Skip overridden config values
      if (!ec.isOverridden()) {
        ret.put(ec.getName(), ec);
      }
    }
    return ret;
  }

  /**
   * Utility function which returns a mapping for a section of a file's configs
   * given the ConfigFile and section name.
   */
  public static Map<String, EvaluatedConfig> mapConfigFileSection(ConfigFile file, String sectionName) {
    // This throws NoSuchElementException if no section has the given name.
    ImmutableList<EvaluatedConfig> configs = file.getSections().stream().filter(s -> sectionName.equals(s.getName())).
        findFirst().get().getConfigs();
    return indexEvaluatedConfigsByName(configs);
  }

  /**
   * Utility function which returns mapping from parameter name to string value of a
   * configuration file.
   */
  public static Map<String, String> mapConfigFileAsStrings(ConfigFile file) {
    // This returns a live view, so each lookup calls getValue again.
    return Maps.transformValues(mapConfigFile(file), config -> config.getValue());
  }

  /**
   * Faults a DbProcess that is attached to a DbRole.
   *
   * @param role - existing DbRole
   */
  public static void simulateFaultyProcess(DbRole role) {
    // This throws if the role has no processes. The process status must itself be a mock, as
    // startRole sets up.
    DbProcess process = role.getImmutableProcesses().stream().findFirst().get();
    ProcessStatus processStatus = process.getProcessHeartbeat().getStatus();
    when(processStatus.getStatus()).thenReturn(ProcessState.FATAL.toString());
  }
}
