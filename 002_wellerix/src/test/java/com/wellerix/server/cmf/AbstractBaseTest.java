/*
 * Builds, for tests, one shared set of server components as static fields, wiring real
 * implementations together with Mockito mocks and spies, and registers the main ones as beans of a
 * test application context. A subclass calls one of the static setup methods before its tests run.
 * setup creates the entity manager factory first, then the license and feature layer, the service
 * handler registry, the service data provider and the components that depend on it. The order
 * matters because later constructors take earlier fields. After each test, baseAfterTest checks
 * and resets per-test state. After the class, afterClass shuts the components down, restores
 * global state and nulls every field. The run helpers execute a callback inside a transaction they
 * open and close themselves.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.dao.impl.DaoImplUtils;
import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.cdhclient.MockCdhExecutorFactory;
import com.wellerix.cmf.command.components.CommandManager;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.downloadandexecute.components.DownloadAndExecuteCmdHelper;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.crypto.LicenseLoaderImpl;
import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.model.ModelConfiguration;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.PersistConfiguration;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.components.ProcessHelper;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.service.config.components.MockProcessStalenessDetector;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.csd.components.CompatibilityFactory;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.components.ScmParamTrackerStoreImpl;
import com.wellerix.cmf.service.upgrade.AutoUpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeCmfEntityManager;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeStateFactory;
import com.wellerix.cmf.task.components.CallableFactory;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.components.MetricSchemaGeneration;
import com.wellerix.cmon.components.MetricSchemaManager;
import com.wellerix.cmon.components.PredefinedPlots;
import com.wellerix.cmon.components.PredefinedViews;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdRegistryImpl;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.EhCacheDumpServlet;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.util.EntityManagerFactoryHelper;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.NonCachedParcelActiveStatusProvider;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.components.AgentParcelProviderImpl;
import com.wellerix.parcel.components.LocalParcelManagerImpl;
import com.wellerix.parcel.components.ParcelDependencyManagerImpl;
import com.wellerix.parcel.components.ParcelDownloaderImpl;
import com.wellerix.parcel.components.ParcelManagerImpl;
import com.wellerix.parcel.components.ParcelTrackStatus;
import com.wellerix.parcel.components.ParcelUpdateService;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.components.ClientProtocolImpl;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.cmf.components.CmServerStateSynchronizer;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.cmf.components.FirehoseRequestService;
import com.wellerix.server.cmf.components.LicenseManagerImpl;
import com.wellerix.server.cmf.components.LicensedFeatureManager;
import com.wellerix.server.cmf.components.MemTrialState;
import com.wellerix.server.cmf.components.OperationsManagerImpl;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.cmf.components.ServiceDataProviderImpl;
import com.wellerix.server.cmf.components.TrialManagerImpl;
import com.wellerix.server.cmf.descriptor.DescriptorFragmentsCache;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.cmf.hosttemplate.components.HostTemplateManagerImpl;
import com.wellerix.server.cmf.session.components.SessionServiceImpl;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.cmf.CMFUserDetailsService;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.kaiser.components.HealthAdviceManager;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.persistence.EntityManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.rules.ExpectedException;
import org.junit.rules.TestName;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base tests that set up various single-use objects shared by various
 * components. Session, request, and application infrastructure is initialized
 * through {@link AppContextTestUtil}.
 */
public abstract class AbstractBaseTest extends LicenseBaseTest {
  /**
   * Logs the warning about a leftover current CmfEntityManager and, when entity caching is on, the
   * cache statistics dumped in afterClass.
   */
  private static final Logger LOG = LoggerFactory.getLogger(AbstractBaseTest.class);

  /**
   * JUnit rule a test can configure to expect an exception; with none() a test that sets no
   * expectation behaves as usual.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  /**
   * System property that enables entity caching for tests.
   */
  private static final String EMF_CACHING = "basetest.emf.caching";

  /**
   * Persistence context used for the test entity manager factory.
   */
  private static final String PERSISTENCE_CONTEXT = "web";

  /*
   * These components are shared by the tests, so they are static and
   * initialized in the base test.
   */

  /** Database wrapper */
  protected static EntityManagerFactory emf;

  /** Trial manager */
  protected static TrialManagerImpl tm;

  /** License loader */
  protected static LicenseLoaderImpl licenseLoader;

  /** Worker factory */
  protected static ServiceHandlerRegistry shr;

  /** Enables stopping heartbeats */
  protected static HeartbeatRequester hbRequester;

  /** Manages bookkeeping of all operations */
  protected static OperationsManagerImpl om;

  /** Agent Facing API */
  protected static ClientProtocol cp;

  /** Auto Handler worker factory */
  protected static AutoUpgradeHandlerRegistry auhr;

  /** Upgrade Handler worker factory */
  protected static UpgradeHandlerRegistry uhr;

  /** Builder of services */
  protected static ServiceDataProvider sdp;

  /** Signaling for new commands */
  protected static Semaphore commandRequests;

  /**
   * XML parser factory created in setup with validation switched off.
   */
  protected static DocumentBuilderFactory dbf;

  /** Fetches results from agents */
  protected static AgentResultFetcher arf;

  /** Tools for uploading diag data to server */
  protected static DiagnosticsDataUploadHelper dduh;

  /** Manager for host templates */
  protected static HostTemplateManager hostTemplateManager;

  /**
   * The test application context.
   */
  protected static ApplicationContext ctx;

  /** Spring security session registry */
  protected static SessionRegistry sr;

  /** The implementation of a parcel provider for the agent */
  protected static AgentParcelProviderImpl app;

  /** User details service */
  protected static CMFUserDetailsService uds;

  /** Session service */
  protected static SessionServiceImpl sessionService;

  /**
   * A Mockito mock, so parcel downloads made through the parcel manager do nothing unless a test
   * stubs them.
   */
  protected static ParcelDownloaderImpl pd;

  protected static ParcelUpdateService pus;

  /**
   * Real parcel manager built in setup from om, lpm, the mocked downloader, shr and emf.
   */
  protected static ParcelManager pm;

  /**
   * Its flags are set in setup: every Feature is on except those listed in
   * TEST_SETTINGS_FOR_FEATURES.
   */
  protected static LicensedFeatureManager fm;

  protected static ScmParamTrackerStore scmParamTrackerStore;

  protected static LocalParcelManager lpm;

  protected static DescriptorFactory descriptorFactory;

  protected static MdlRegistry mdlRegistry;

  protected static MetricSchemaManager metricSchemaManager;

  protected static MetricSchemaGeneration metricSchemaGeneration;

  protected static ViewFactory viewFactory;

  protected static HealthAdviceManager healthAdviceManager;

  /**
   * Shut down in afterClass before the generic CDH client cache is cleared.
   */
  protected static MockCdhExecutorFactory cdhExecutorFactory;

  /**
   * A mock reporting no installed CSDs when setup gets no bundles, otherwise the real
   * CsdRegistryImpl that initCsds builds.
   */
  protected static CsdRegistry csdRegistry;

  protected static CompatibilityFactory compatibilityFactory;

  /**
   * Reset after every test in baseAfterTest, so user state set by one test does not carry into the
   * next.
   */
  protected static CurrentUserManagerMock currentUserMgr;

  protected static ScmDbValueStore scmDbValueStore;

  protected static LicenseManager licenseMgr;

  protected static DaoImplUtils daoImplUtils;

  protected static PasswordEncoder pwEnc;

  protected static ActionablesProvider actionablesProvider;

  protected static ReleaseDetector releaseDetector;

  /**
   * Writes under commandStorageDir, a temporary directory that afterClass deletes.
   */
  protected static CommandStorage cmdStorage;

  protected static CommandManager cmdMgr;

  /**
   * Holds a real StalenessChecker built in setup over shr and its own DatabaseExecutor.
   */
  protected static StalenessChecker stalenessCheckerMock;

  protected static ParamResolver paramResolver;

  protected static ConfigHelper ch;

  protected static FirehoseRequestService firehoseRequestService;

  protected static CmServerState cmss;

  /**
   * Mockito mock that keeps sessions in an in-memory map; see createSessionRepositoryForTests.
   */
  protected static SessionRepository<Session> sessionRepository;

  protected static CmfSchedulerImpl scheduler;

  /**
   * Spy on the registry's real host handler that reports every host as healthy.
   */
  protected static HostHandler hostHandler;

  /**
   * Recreated and re-registered as a bean by cleanDatabase, so it always wraps the current parcel
   * update service.
   */
  protected static ParcelTrackStatus parcelTracker;

  protected static CmServerStateSynchronizer sss;

  protected static CmGlobalEnv cmGlobalEnv;

  /**
   * One helper for the whole JVM: setup calls before() and adds beans, and afterClass calls
   * after().
   */
  protected static final AppContextTestUtil appCtxUtil = new AppContextTestUtil();
  /**
   * Returned by the publish factory that setup gives to om, so events published through om arrive
   * here where tests can read them.
   */
  protected static final MockEventPublisher evPub = new MockEventPublisher();

  /**
   * Temporary directory backing cmdStorage; afterClass deletes it only when it is non-null.
   */
  private static File commandStorageDir;

  /** Stores the initial schema of the MetricSchemaManager. */
  private static MetricSchema initialMetricSchema;
  /** Did the current test initialize the MetricSchemaManager. */
  private static boolean usingRealMetricSchemaManager;

  /**
   * Values for the cleanRoleUpdateListeners argument of setup.
   */
  public static final boolean CLEANUP_ROLE_LISTENERS = true;
  public static final boolean DONT_ClEANUP_ROLE_LISTENERS = false;

  /** Flag indicating whether to use a real MetricSchemaManager */
  public static final boolean REAL_METRIC_SCHEMA = true;
  /** Flag indicating whether to use a mock MetricSchemaManager */
  public static final boolean MOCK_METRIC_SCHEMA = false;

  /** Flag indicating whether to use a real ViewFactory */
  public static final boolean REAL_VIEW_FACTORY = true;
  /** Flag indicating whether to use a mock ViewFactory */
  public static final boolean MOCK_VIEW_FACTORY = false;

  /** Flag indicating whether to use a real DescriptorFactory */
  public static final boolean REAL_DESCRIPTOR_FACTORY = true;
  /** Flag indicating whether to use a mock DescriptorFactory */
  public static final boolean MOCK_DESCRIPTOR_FACTORY = false;

  /**
   * Passing this empty list makes setup install a mocked CsdRegistry in place of loading bundles.
   */
  public static final ImmutableList<CsdBundle> NO_CSD_BUNDLES =
      ImmutableList.of();
  /** Features with these settings in tests; all other features are enabled. */
  public static final Map<Feature, Boolean> TEST_SETTINGS_FOR_FEATURES =
      ImmutableMap.of(Feature.OFFLINE_CMD, false,
          Feature.BLOCK_INSTALLS_BELOW_CDH_7, false
      );


  /**
   * Sets up the shared test components without CSD bundles and with mock
   * metric schema, view factory and descriptor factory.
   *
   * @param cleanRoleUpdateListeners
   *          Flag determining whether or not role update listeners should be
   *          cleared with
   *          {@link OperationsManagerImpl#clearRoleUpdateListeners()}.
   * @throws Exception
   *           If initialization or model/database entity creation fails
   */
  public static void setup(boolean cleanRoleUpdateListeners) throws Exception {
    // The three false flags select the mock metric schema manager, mock view factory and mock
    // descriptor factory.
    setup(cleanRoleUpdateListeners, false, false, false, NO_CSD_BUNDLES);
  }

  /**
   * Sets up the shared test components.
   *
   * @param cleanRoleUpdateListeners
   *          Flag determining whether or not role update listeners should be
   *          cleared with
   *          {@link OperationsManagerImpl#clearRoleUpdateListeners()}.
   * @param useRealMetricSchema
   *          Flag determining whether the MetricSchemaManager is initialized,
   *          or a mock is created. Note that this flag must be true if
   *          useRealViewFactory is true.
   * @param useRealViewFactory
   *          Flag determining whether the ViewFactory is initialized, or a mock
   *          is created.
   * @param useRealDescriptorFactory
   *          Flag determining whether the DescriptorFactory is initialized,
   *          or a mock is created.
   * @param bundlesToLoad
   *          Which CSD bundles should be loaded into the registry.
   * @throws Exception
   *           If initialization or model/database entity creation fails
   * @throws IllegalStateException
   *           If useRealMetricSchema is false and useRealViewFactory is true.
   */
  public static void setup(boolean cleanRoleUpdateListeners,
      boolean useRealMetricSchema, boolean useRealViewFactory,
      boolean useRealDescriptorFactory,
      Collection<CsdBundle> bundlesToLoad) throws Exception {
    // A current entity manager still set here means an earlier test did not clear it; it is only
    // logged, then reset to null below.
    if (CmfEntityManager.currentCmfEntityManager() != null) {
      LOG.warn("Previous test did not clear/cleanup current CmfEntityManager.");
    }
    CmfEntityManager.setCurrentCmfEntityManager(null);

    // A real view factory needs the real metric schema; for example useRealMetricSchema=false with
    // useRealViewFactory=true throws IllegalStateException before any component is built.
    Preconditions.checkState(useRealMetricSchema || !useRealViewFactory);
    MonitoringTypes.touch();
    // Prepares the test application context before any addBean call below.
    appCtxUtil.before();

    // Starts with zero permits; the same semaphore is handed to ServiceHandlerRegistry for
    // signalling new commands.
    commandRequests = new Semaphore(0);
    // A recorded call site means an earlier test left a revision listener open; its stack is
    // printed, joined with carriage returns, and setup aborts with IllegalStateException before
    // building anything.
    if (DbRevisionListener.logCallSiteStackTrace()) {
      System.out.println(String.format("Error: tests are not cleaning up "
          + "DbRevisionListener properly. Possible culprit code is %s",
          Joiner.on('\r').join(DbRevisionListener.getPreviousCallSite())));
      throw new IllegalStateException();
    }
    // Starts this class with an empty listener record, which baseAfterTest then checks after each
    // test.
    DbRevisionListener.clear();

    // Built from the "web" persistence context and getEmfProperties; config containers are reset
    // right after so earlier data does not leak in.
    emf = createEntityManagerFactoryWithProperties();
    DbTestUtils.resetConfigContainers(emf);
    // Trial state is held in memory only.
    tm = new TrialManagerImpl(new MemTrialState());
    sessionRepository = createSessionRepositoryForTests();
    cmss = new CmServerState(tm, sessionRepository);
    // Empty command-line arguments, so the loader uses default options.
    licenseLoader = new LicenseLoaderImpl(
        new CommandLineOptionsConfiguration(new String[]{}), emf, tm);
    sr = mock(SessionRegistry.class);
    fm = new LicensedFeatureManager(licenseLoader, tm);
    // For example OFFLINE_CMD and BLOCK_INSTALLS_BELOW_CDH_7 get false from the map, and any
    // feature not in the map is set to true.
    for (Feature feature : Feature.values()) {
      if (!TEST_SETTINGS_FOR_FEATURES.keySet().contains(feature)) {
        fm.setFeatureFlag(feature, true);
      } else {
        fm.setFeatureFlag(feature, TEST_SETTINGS_FOR_FEATURES.get(feature));
      }
    }
    // Registered under the FeatureManager interface so context lookups find this instance.
    appCtxUtil.addBean(FeatureManager.class, fm);
    cmGlobalEnv = new CmGlobalEnv(new CommandLineOptionsConfiguration(
        new String[0]));

    scmDbValueStore = new ScmDbValueStore(emf);
    // Initialized right after construction, before the store is passed to sdp.
    scmDbValueStore.initialize();
    shr = new ServiceHandlerRegistry(null, commandRequests, fm);
    uhr = new UpgradeHandlerRegistry();
    sessionService = new SessionServiceImpl(sr);
    hbRequester = mock(HeartbeatRequester.class);
    currentUserMgr = new CurrentUserManagerMock();
    // SHA-256 password encoder handed to om.
    pwEnc = new ShaPasswordEncoder(256);
    // The anonymous factory always returns the shared evPub instance, so om publishes into the
    // mock that tests inspect.
    om = new OperationsManagerImpl(shr, uhr, new EventPublishClientFactory() {

      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    }, hbRequester, SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr,
        pwEnc);
    uds = new CMFUserDetailsService(emf, om, fm);
    arf = new AgentResultFetcher();
    // A spy keeps the real upload helper behaviour while letting tests stub or verify single
    // calls.
    dduh = spy(new DiagnosticsDataUploadHelper());

    app = new AgentParcelProviderImpl(true);
    scmParamTrackerStore = new ScmParamTrackerStoreImpl(emf, om);
    sss = new CmServerStateSynchronizer(emf, scmParamTrackerStore);
    lpm = new LocalParcelManagerImpl(om, scmParamTrackerStore,
        new NullPublishClientFactory(), SupportedLocale.ENGLISH, sss);
    pd = mock(ParcelDownloaderImpl.class);
    pus = new ParcelUpdateService(new CallableFactory(emf));
    // Depends on lpm, the mocked downloader, shr and emf, so it must be built after them.
    pm = new ParcelManagerImpl(om, lpm, pd, shr, emf, ch, null,
        new NullPublishClientFactory(), SupportedLocale.ENGLISH,
        uhr, scmParamTrackerStore, new ParcelDependencyManagerImpl(),
        new NonCachedParcelActiveStatusProvider());
    hostTemplateManager = new HostTemplateManagerImpl(om, shr,
        new NullPublishClientFactory(), SupportedLocale.ENGLISH);


    cdhExecutorFactory = new MockCdhExecutorFactory();
    licenseMgr = new LicenseManagerImpl(emf, shr, om, tm, licenseLoader, fm);

    auhr = new AutoUpgradeHandlerRegistry(currentUserMgr);
    actionablesProvider = mock(ActionablesProvider.class);
    releaseDetector = new ReleaseDetector(shr);
    // Fresh temporary directory for each setup call, deleted again in afterClass.
    commandStorageDir = Files.createTempDir();
    cmdStorage = new CommandStorage(commandStorageDir.getAbsolutePath());
    cmdMgr = new CommandManager(new DatabaseExecutor(emf), cmdStorage);
    // Uses its own DatabaseExecutor over the same emf as the command manager.
    stalenessCheckerMock = new StalenessChecker(shr, new DatabaseExecutor(emf));
    firehoseRequestService = new FirehoseRequestService();
    // Mock staleness detector handed to sdp in place of a real one.
    ProcessStalenessDetector psd = new MockProcessStalenessDetector();
    paramResolver = new ParamResolver(shr);
    metricSchemaGeneration = new MetricSchemaGeneration();

    scheduler = new CmfSchedulerImpl();
    // The same schedule manager is later given to the client protocol, so both share one
    // scheduler.
    ScheduleManager scheduleManager = new ScheduleManagerImpl(om, emf, scheduler);

    DownloadAndExecuteCmdHelper downloadAndExecuteCmdHelper =
        new DownloadAndExecuteCmdHelper();

    // Central wiring point: most components built above are passed in here, and several
    // collaborators are passed as null.
    sdp = new ServiceDataProviderImpl(emf, shr, om, new RulesEngine(), auhr,
        uhr, null, lpm, pm, arf, dduh, scheduleManager, fm, tm,
        new EmbeddedDbManager(), psd, scmParamTrackerStore, cdhExecutorFactory,
        metricSchemaGeneration, currentUserMgr, new ProcessHelper(shr),
        actionablesProvider, releaseDetector, scmDbValueStore,
        firehoseRequestService, new ConfigHelper(shr, paramResolver), null,
        new ParcelUpdateService(new CallableFactory(emf)), downloadAndExecuteCmdHelper,
        null);
    // Enable CDH5.6 upgrades
    sdp.getFeatureManager().setFeatureFlag(Feature.ENABLE_CDH5_TO_CDH56,true);
    // Populating the registry needs the finished sdp; the host handler read next only exists after
    // this call.
    shr.populate(sdp);
    // doReturn stubs the spy without calling the real isHostHealthy; putting the spy back into shr
    // makes every handler see any DbHost as healthy.
    hostHandler = spy(shr.getHostHandler());
    doReturn(true).when(hostHandler).isHostHealthy(Mockito.any(DbHost.class));
    shr.setHostHandler(hostHandler);

    // The empty case mocks getInstalledCsds to return an empty list; otherwise initCsds builds a
    // real registry, which needs shr, sdp, pm and cmGlobalEnv and so must run after them.
    if (bundlesToLoad.isEmpty()) {
      csdRegistry = mock(CsdRegistryImpl.class);
      when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of());
    } else {
      initCsds(bundlesToLoad);
    }

    // Runs once the CSD registry is chosen and before the metric schema, view and descriptor
    // components are built.
    sdp.beforeHttpStart();
    compatibilityFactory = new CompatibilityFactory();
    // The current global schema is saved so afterClass can restore it; the real manager reads
    // csdRegistry, so this branch must follow the CSD branch above.
    if (useRealMetricSchema) {
      usingRealMetricSchemaManager = true;
      initialMetricSchema = MetricSchema.getCurrentSchema();
      mdlRegistry = new MdlRegistry();
      mdlRegistry.initialize();
      metricSchemaManager = new MetricSchemaManager(emf, csdRegistry,
          mdlRegistry, compatibilityFactory, metricSchemaGeneration);
      metricSchemaManager.initialize();
    } else {
      usingRealMetricSchemaManager = false;
      // With mocks, the MDL registry returns an empty monitoring descriptor list, so callers
      // iterate over nothing.
      metricSchemaManager = mock(MetricSchemaManager.class);
      mdlRegistry = mock(MdlRegistry.class);
      doReturn(ImmutableList.of()).when(mdlRegistry).getMonitoringDescriptors();
    }
    // The real view factory builds predefined views over emf and the param tracker store.
    if (useRealViewFactory) {
      viewFactory = new ViewFactory(new PredefinedViews(emf,
          new PredefinedPlots()), scmParamTrackerStore);
    } else {
      // The mock returns one view named "mock view" for the status page of any service or role.
      viewFactory = mock(ViewFactory.class);
      View view = new View.Builder()
          .setName("mock view").build();
      when(viewFactory.getServiceStatusPageView(any(DbService.class))).thenReturn(view);
      when(viewFactory.getRoleStatusPageView(any(DbRole.class))).thenReturn(
          view);
    }
    healthAdviceManager = new HealthAdviceManager(shr);
    daoImplUtils = new DaoImplUtils(sdp, om, shr);
    // The real descriptor factory reads from csdRegistry and the feature flags.
    if (useRealDescriptorFactory) {
      descriptorFactory = new DescriptorFactory(shr, csdRegistry, fm);
    } else {
      // The mocked factory still hands out a mocked fragments cache, so callers of
      // getDescriptorFragmentsCache get a non-null object.
      descriptorFactory = mock(DescriptorFactory.class);
      DescriptorFragmentsCache fragmentsCache =
          mock(DescriptorFragmentsCache.class);

      when(descriptorFactory.getDescriptorFragmentsCache()).
          thenReturn(fragmentsCache);
    }

    // Upgrade handlers are populated only after sdp is complete, as shr was at 513.
    uhr.populate(sdp);
    // The client protocol shares shr, om and the schedule manager built above.
    cp = new ClientProtocolImpl(shr, om, scheduleManager);
    // The heartbeat store is a singleton, so heartbeats left from earlier tests are cleared here.
    HeartbeatStore.getInstance().clear();

    // A new non-validating factory is created on each setup call.
    dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(false);

    // When true, role update listeners registered on om while it was wired are dropped.
    if (cleanRoleUpdateListeners) {
      om.clearRoleUpdateListeners();
    }

    /*
     * Register the test components as beans of the application context.
     */
    appCtxUtil.addBean(ServiceDataProvider.class, sdp);
    // Registered so code that looks components up through the application context gets these same
    // instances.
    appCtxUtil.addBean(DescriptorFactory.class, descriptorFactory);
    appCtxUtil.addBean(LicenseLoader.class, licenseLoader);
    // Keyed by the concrete class of shr, not by an interface.
    appCtxUtil.addBean(shr.getClass(), shr);
    appCtxUtil.addBean(OperationsManager.class, om);
    appCtxUtil.addBean(EntityManagerFactory.class, emf);
    appCtxUtil.addBean(ParcelManager.class, pm);
    appCtxUtil.addBean(TrialManager.class, tm);
    appCtxUtil.addBean(CurrentUserManager.class, currentUserMgr);
    appCtxUtil.addBean(ScmParamTrackerStore.class, scmParamTrackerStore);
    appCtxUtil.addBean(ActionablesProvider.class, actionablesProvider);
    appCtxUtil.addBean(ParamResolver.class, paramResolver);
    appCtxUtil.addBean(CmGlobalEnv.class, cmGlobalEnv);
    // Built from sdp's parcel update service, not from the separate pus field.
    parcelTracker = new ParcelTrackStatus(sdp.getParcelUpdateService());
    appCtxUtil.addBean(ParcelTrackStatus.class, parcelTracker);
    appCtxUtil.addBean(SecurityUtils.class, new SecurityUtils());
    appCtxUtil.addBean(CommandStorage.class, cmdStorage);
    // Read last, after every bean above has been registered.
    ctx = AppContext.getApplicationContext();
  }

  /**
   * Initializes the CSD Registry and the CSD based monitoring types with CSD
   * bundles. Consumers should pass bundles to the setup method.
   *
   * @param bundlesToLoad
   *          the set of CSD bundles to be loaded inside the registry.
   * @throws Exception
   */
  public static void initCsds(Collection<CsdBundle> bundlesToLoad)
      throws Exception {
    // thenAnswer runs on each create call, so every call returns a new CmfEntityManager over
    // whatever emf holds at that moment.
    PrototypeFactory<CmfEntityManager> cmfFactory = mock(PrototypeFactory.class);
    when(cmfFactory.create(CmfEntityManager.class)).thenAnswer(
        new Answer() {
          @Override
          public Object answer(InvocationOnMock invocation) {
            return new CmfEntityManager(emf);
          }
        }
    );

    // The registry gets a service handler factory built from sdp and the test translation manager
    // from CsdTestUtils.
    CsdRegistryImpl csdRegistryImpl =
        new CsdRegistryImpl(shr, CsdTestUtils.createServiceHandlerFactory(sdp),
            cmfFactory, CsdTestUtils.TRANSLATION_MANAGER, pm, cmGlobalEnv);
    csdRegistry = csdRegistryImpl;

    Map<String, ServiceDescriptor> serviceDescriptors = Maps.newHashMap();
    Map<String, ServiceMonitoringDefinitionsDescriptor> monitoringDescriptors =
        Maps.newHashMap();
    // Invalid bundles are skipped only when collecting descriptors; both maps are keyed by bundle
    // name, so of two bundles sharing a name the later one wins.
    for (CsdBundle csd : bundlesToLoad) {
      if (!csd.isValidBundle()) {
        continue;
      }
      if (csd.containsServiceDefinition()) {
        serviceDescriptors.put(csd.getName(), csd.getServiceDescriptor());
      }
      if (csd.containsServiceMonitoringDefinitions()) {
        monitoringDescriptors.put(csd.getName(),
            csd.getServiceMonitoringDefinitionsDescriptor());
      }
    }
    CsdBasedMonitoringTypeInitializer csdBasedMonitoringTypeInitializer =
        new CsdBasedMonitoringTypeInitializer();
    // Monitoring types are set up from the collected descriptors before the registry itself is
    // initialized with the full bundle list.
    csdBasedMonitoringTypeInitializer.initialize(serviceDescriptors,
        monitoringDescriptors);
    csdRegistryImpl.initialize(bundlesToLoad);
  }

  /**
   * Resets the descendent entity types and removes the monitoring types that
   * are not built in.
   */
  public static void cleanCsds() {
    // Undoes the global type changes made by initCsds; afterClass calls it, so CSD types do not
    // leak into the next test class.
    TimeSeriesEntityType.resetDescendentTypes();
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
  }

  /**
   * Cleanup method to destroy the shared components.
   *
   * @throws Exception
   *           If destruction fails
   */
  @AfterClass
  public static void afterClass() throws Exception {
    // Tears down the application context first, before the components it holds are shut down and
    // nulled.
    appCtxUtil.after();

    // The directory is set only by setup; an IOException while deleting it is rethrown unchecked.
    if (commandStorageDir != null) {
      try {
        FileUtils.deleteDirectory(commandStorageDir);
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }

    cdhExecutorFactory.shutdown();
    GenericServiceCdhClient.clearCache();
    // Cache statistics are dumped only when the basetest.emf.caching system property is true; a
    // failure is only logged, and the writer is closed in either case.
    if (Boolean.getBoolean(EMF_CACHING)) {
      StringWriter w = new StringWriter();
      PrintWriter pw = new PrintWriter(w);
      try {
        EhCacheDumpServlet.dumpStats(pw);
        LOG.info(w.toString());
      } catch (Exception e) {
        LOG.info("Couldn't dump cache stats: ", e);
      } finally {
        pw.close();
      }
    }
    tm.cleanUp();
    // Only a real manager needs shutting down, and the global schema is put back to the value
    // saved in setup.
    if (usingRealMetricSchemaManager) {
      metricSchemaManager.shutdown();
      MetricSchema.updateSchema(initialMetricSchema);
    }
    cleanCsds();
    // Clears every static reference so the next setup starts from nothing and the old objects can
    // be collected.
    emf = null;
    tm = null;
    licenseLoader = null;
    shr = null;
    hbRequester = null;
    om = null;
    cp = null;
    auhr = null;
    uhr = null;
    sdp = null;
    commandRequests = null;
    dbf = null;
    arf = null;
    dduh = null;
    hostTemplateManager = null;
    ctx = null;
    sr = null;
    app = null;
    uds = null;
    sessionService = null;
    pd = null;
    pus = null;
    pm = null;
    fm = null;
    scmParamTrackerStore = null;
    lpm = null;
    descriptorFactory = null;
    mdlRegistry = null;
    metricSchemaManager = null;
    metricSchemaGeneration = null;
    viewFactory = null;
    healthAdviceManager = null;
    cdhExecutorFactory = null;
    csdRegistry = null;
    compatibilityFactory = null;
    currentUserMgr = null;
    scmDbValueStore = null;
    licenseMgr = null;
    daoImplUtils = null;
    pwEnc = null;
    actionablesProvider = null;
    releaseDetector = null;
    cmdStorage = null;
    cmdMgr = null;
    stalenessCheckerMock = null;
    paramResolver = null;
    ch = null;
    firehoseRequestService = null;
    cmss = null;
    sessionRepository = null;
    scheduler = null;
    hostHandler = null;
    parcelTracker = null;
    sss = null;
    commandStorageDir = null;
    initialMetricSchema = null;
  }

  /**
   * Things to run after every test run.
   */
  @After
  public void baseAfterTest() {
    // clear() returning true fails the test, and the message names the test class and the method
    // from the testName rule.
    Preconditions.checkState(!DbRevisionListener.clear(),
        "Test %s.%s has not closed the db connection properly", getClass(),
        testName.getMethodName());

    currentUserMgr.reset();

    // An upgrade session left open by the test is destroyed by its id.
    UpgradeStateFactory usf = uhr.getUpgradeStateFactory();
    if (usf.getSession() != null) {
      uhr.getUpgradeStateFactory().destroySession(
          usf.getSession().getId());
    }

    // Clear the thread-local API version
    ApiVersionContext.unsetVersion();
  }

  /**
   * Creates and returns a reference to the entity manager factory to be used by
   * all unit tests
   */
  public static EntityManagerFactory createEntityManagerFactoryWithProperties() {
    // Uses the "web" persistence context with the properties from getEmfProperties.
    return DbCommonBaseTest.createEMF(PERSISTENCE_CONTEXT,
        getEmfProperties());
  }

  /**
   * Requires setup to have run: it wipes the database, resets the tracker store through its
   * implementation class, and replaces the parcel tracker bean, because both keep state across
   * tests.
   */
  public static void cleanDatabase() {
    EntityManagerFactoryHelper.cleanDatabase();
    ((ScmParamTrackerStoreImpl) scmParamTrackerStore).reset();
    parcelTracker = new ParcelTrackStatus(sdp.getParcelUpdateService());
    appCtxUtil.addBean(ParcelTrackStatus.class, parcelTracker);
    DbTestUtils.resetConfigContainers(emf);
  }

  /**
   * Contains necessary properties for the EMF, including custom properties we
   * define as well as 3rd party properties like EhCache.
   *
   * @return A map of configuration properties
   */
  private static Map<String, String> getEmfProperties() {
    // Model JPA properties go in first, then persist properties, so a key present in both takes
    // the persist value.
    Map<String, String> properties = Maps.newHashMap();

    properties.putAll(ModelConfiguration.getJPAProperties());
    properties.putAll(PersistConfiguration.getJPAProperties());

    // Boolean.getBoolean reads a system property, so caching is on only when the JVM runs with
    // basetest.emf.caching=true.
    if (Boolean.getBoolean(EMF_CACHING)) {

      // enable entity caching for tests
      CommonMain.setupEntityCacheDefaults(properties);

      // the EHCache configuration must exist
      String ehcacheConf = "META-INF/ehcache.scm.xml";
      // The assertion fails setup at once if the cache configuration resource is not on the
      // classpath.
      properties.put("net.sf.ehcache.configurationResourceName", ehcacheConf);
      assertNotNull(AbstractBaseTest.class.getResource("/" + ehcacheConf));
    }

    /*
     * Table holding the schema version for the test persistence.
     */
    properties.put(
        "com.wellerix.testPersistence.schemaVersionTable", "SCHEMA_VERSION");
    // A new mutable map is built on every call.
    return properties;
  }

  /**
   * Supplies the running test's method name for the failure message in baseAfterTest.
   */
  @Rule
  public TestName testName = new TestName();

  /**
   * User name persisted by getOperationsManagerWithPersistedUser and looked up again by its spy.
   */
  protected static final String USER_NAME = "test";

  /**
   * Persists a user named "test" in a committed transaction, then returns a spy of om whose
   * getLoggedInUser looks that user up by name through the entity manager the caller passes in;
   * the om argument itself is not stubbed.
   */
  protected static OperationsManagerImpl getOperationsManagerWithPersistedUser(
      OperationsManagerImpl om) {
    runInTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUser user = new DbUser(USER_NAME, "password", 0L);
        cmfEM.persistUser(user);
      }
    });

    // Mock out the getLoggedInUser to return a persisted user.
    OperationsManagerImpl fakeOM = spy(om);
    doAnswer(new Answer<DbUser>() {
          @Override
          public DbUser answer(InvocationOnMock invocation) throws Throwable {
            // The first argument of getLoggedInUser is the caller's entity manager, so the lookup
            // runs in the caller's transaction.
            Object em = invocation.getArguments()[0];
            CmfEntityManager cmfEM = (CmfEntityManager) em;
            return cmfEM.findUserByName(USER_NAME);
          }
        }
    ).when(fakeOM).getLoggedInUser(any(CmfEntityManager.class));
    return fakeOM;
  }

  /**
   * Adds ROLE_ADMIN to the user om reports as logged in, inside a committing transaction; with the
   * spy above, that user is "test".
   */
  protected static void makeLoggedInUserAdmin(final OperationsManager om) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUser user = om.getLoggedInUser(cmfEM);
        DbUserRole role = new DbUserRole(user, UserRole.ROLE_ADMIN);
        user.getUserRoles().add(role);
      }
    });
  }

  /**
   * Creates numHosts hosts through the hosts config provider and commits them in one transaction.
   */
  protected void setupAndPersistHosts(final int numHosts) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainerConfigProvider hostsConfigProvider = cmfEM.getHostsConfigProvider();
        TestClusterSetupUtils.setupHosts(numHosts, hostsConfigProvider, cmfEM);
      }
    });
  }

  /**
   * Marks the command with this id inactive and commits.
   */
  protected void finishCommand(final Long commandId) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = cmfEM.findCommand(commandId);
        cmd.setActive(false);
      }
    });
  }

  /**
   * Render the ModelAndView to a string.
   *
   * @param mv The ModelAndView
   * @return The rendered ModelAndView
   */
  protected String renderToString(ModelAndView mv) {
    // Assumes the view is a JamonView; any other view type throws ClassCastException.
    JamonModelAndView.JamonView jmv = (JamonModelAndView.JamonView) mv.getView();
    return jmv.renderString();
  }

  /**
   * Each call builds a new cache over emf and the registry's management handler.
   */
  protected HeartbeatHandlerInfoCache createHeartbeatHandlerInfoCache() {
    return new HeartbeatHandlerInfoCache("TestHeartbeatHandlerInfoCache", emf,
        shr.getMgmtHandler());
  }

  /**
   * Always rolls back, even when the callback succeeds, so nothing it writes is committed; the
   * manager is closed afterwards.
   */
  protected static void runInRollbackTransaction(
      final RunnableWithCmfEM runnable) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      runnable.run(cmfEM);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Opens the transaction through beginForRollbackAndReadonly; the finally block only closes the
   * manager.
   */
  protected static void runInRollbackAndReadOnlyTransaction(
      final RunnableWithCmfEM runnable) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      runnable.run(cmfEM);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Commits when the callback returns normally.
   */
  protected static void runInTransaction(final RunnableWithCmfEM runnable) {
    runInTransaction(true, runnable);
  }

  /**
   * With commit false the work is rolled back even on success; an AssertionError or
   * RuntimeException rolls back and is rethrown, and the manager is closed in every case.
   */
  protected static void runInTransaction(boolean commit,
      final RunnableWithCmfEM runnable) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      runnable.run(cmfEM);
      if (commit) {
        cmfEM.commit();
      } else {
        cmfEM.rollback();
      }
    } catch (AssertionError e) {
      cmfEM.rollback();
      throw e;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same flow as the CmfEntityManager overload but with an UpgradeCmfEntityManager; the callback
   * interface type picks the overload.
   */
  protected static void runInTransaction(boolean commit,
      final RunnableWithUpgradeCmfEM runnable) {
    UpgradeCmfEntityManager cmfEM = new UpgradeCmfEntityManager(emf);
    try {
      cmfEM.begin();
      runnable.run(cmfEM);
      if (commit) {
        cmfEM.commit();
      } else {
        cmfEM.rollback();
      }
    } catch (AssertionError e) {
      cmfEM.rollback();
      throw e;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Checks whether jsonResponse.getMessage() contains message.
   *
   * @param jsonResponse
   * @param message
   */
  protected void assertJsonMessage(JsonResponse<?> jsonResponse, String message) {
    // The check is a plain substring match on the response message.
    assertResponseContains(jsonResponse.getMessage(), message);
  }

  /**
   * Checks whether mv, after rendering, contains fragment.
   */
  protected void assertViewContains(ModelAndView mv, String fragment) {
    String response = renderToString(mv);
    assertResponseContains(response, fragment);
  }

  /**
   * Checks that response contains fragment.
   */
  protected void assertResponseContains(String response, String fragment) {
    // assertTrue has no message, so a failure shows no text; a null response throws
    // NullPointerException in place of an assertion failure.
    assertTrue(response.contains(fragment));
  }

  /**
   * Checks that one of the audits has a message containing msg.
   *
   * @param audits The audits
   * @param msg The message
   */
  protected void assertAudit(Iterable<DbAudit> audits, String msg) {
    // Returns on the first audit whose message contains msg; an empty iterable always fails.
    for (DbAudit audit : audits) {
      if (audit.getMessage().contains(msg)) {
        return;
      }
    }
    fail("No audit found containing message " + msg);
  }

  /**
   * Copy a resource (e.g. a test csd) from the class loader and copy it to a
   * file on disk that will automatically get cleaned up at the end of the test.
   *
   * @param csdResourceName
   * @return the files reference to the extracted resource
   * @throws IOException
   */
  public static File extractResource(String csdResourceName) throws IOException {
    // Loaded through the class loader, so the name has no leading slash.
    InputStream in = AbstractBaseTest.class.getClassLoader()
        .getResourceAsStream(csdResourceName);
    OutputStream out = null;
    try {
      // The temp file keeps the resource's base name as prefix and its extension as suffix, for
      // example "csd/foo.jar" gives prefix "foo" and suffix ".jar"; File.createTempFile rejects
      // prefixes shorter than three characters.
      File ret = File.createTempFile(FilenameUtils.getBaseName(csdResourceName), "."
        + FilenameUtils.getExtension(csdResourceName));
      // The file is removed when the JVM exits.
      ret.deleteOnExit();
      out = FileUtils.openOutputStream(ret);
      IOUtils.copy(in, out);
      return ret;
    } finally {
      // Both streams are closed quietly on success and on failure.
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * Create a mock session repository for the tests that behaves basically like the in-memory version.
   */
  @SuppressWarnings("unchecked")
  private static SessionRepository<Session> createSessionRepositoryForTests() {
    // The session map is local to this method and captured by the stubs below, so each repository
    // built here has its own sessions.
    SessionRepository<Session> mock = mock(SessionRepository.class);

    Map<String, Session> sessions = Maps.newHashMap();
    // A fresh random UUID key is used on each createSession call, so computeIfAbsent always builds
    // a new session mock whose getId returns that key.
    doAnswer(i -> sessions.computeIfAbsent(UUID.randomUUID().toString(), k -> {
      Map<String, Object> map = Maps.newHashMap();
      Session s = mock(Session.class);
      // Attribute reads come from the session's own map; a name never set returns null.
      when(s.getAttribute(Mockito.anyString())).thenAnswer(inv -> {
        Object[] args = inv.getArguments();
        return map.get(args[0]);
      });
      // Writes go into the same map that getAttribute reads from.
      doAnswer(inv -> {
        Object[] args = inv.getArguments();
        map.put((String) args[0], args[1]);
        return null;
      }).when(s).setAttribute(Mockito.anyString(), Mockito.anyString());
      doReturn(k).when(s).getId();
      return s;
    })).when(mock).createSession();

    // Returns the session created under that id, or null for an unknown id.
    doAnswer(i  -> {
      Object[] args = i.getArguments();
      return sessions.get(args[0]);
    }).when(mock).getSession(Mockito.anyString());

    return mock;
  }

  /**
   * Callback for the transaction helpers, which own begin, commit or rollback, and close; the
   * callback only uses the manager.
   */
  public static interface RunnableWithCmfEM {
    public void run(CmfEntityManager cmfEM);
  }

  /**
   * Upgrade-manager counterpart of RunnableWithCmfEM, used by the matching runInTransaction
   * overload.
   */
  protected static interface RunnableWithUpgradeCmfEM {
    public void run(UpgradeCmfEntityManager cmfEM);
  }
}
