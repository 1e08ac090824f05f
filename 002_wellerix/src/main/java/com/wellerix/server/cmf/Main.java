package com.wellerix.server.cmf;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.components.CommandManager;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.components.StalenessChecker;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.crypto.LicenseLoaderImpl;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.persist.ProcessLastUpdateInterceptor;
import com.wellerix.cmf.protocol.AgentProtocol;
import com.wellerix.cmf.scheduler.CmfScheduler;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.CommandScheduleListener;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.auth.AuthServiceLoginMonitor;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.components.ReporterRegistry;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.ReusableEventStoreClientFactory;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JAMonProxyLabeler;
import com.wellerix.enterprise.JavaMelodyFacade;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.debug.JvmPauseMonitor;
import com.wellerix.parcel.AgentParcelProvider;
import com.wellerix.server.cmf.bootstrap.EntityManagerFactoryBean;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.cmf.components.CmServerStateSynchronizer;
import com.wellerix.server.cmf.components.DbTrialState;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.cmf.components.LeaseLockFactory;
import com.wellerix.server.cmf.components.ScmActive;
import com.wellerix.server.cmf.components.ScmActiveListener;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.cmf.components.TrialManagerImpl;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.cmf.session.IdleSessionCleanupThread;
import com.wellerix.server.cmf.session.components.IdleSessionManager;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.common.HttpConnectorServer;
import com.wellerix.server.common.RetryUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.servlet.UnavailableException;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.avro.ipc.stats.StatsPlugin;
import org.apache.avro.ipc.stats.StatsServlet;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.context.support.GenericApplicationContext;

public class Main implements ScmActiveListener {
  public static final Logger LOG = LoggerFactory.getLogger(Main.class);

  private static final String BEAN_REF_FACTORY_LOCATION =
      "classpath:webapp/WEB-INF/spring/beanRefFactory.xml";

  /**
   * The names of the root and bootstrap contexts as defined in the beanRefFactory.
   */
  private static final String ROOT_CONTEXT_NAME = "rootContext";
  private static final String BOOTSTRAP_CONTEXT_NAME = "bootstrapContext";
  public static final boolean ENABLE_DB_AND_HEARTBEAT_JAVAMELODY =
      JavaMelodyFacade.isAvailable() && Boolean.getBoolean("ENABLE_DB_AND_HEARTBEAT_JAVAMELODY");

  /**
   * Determines how many instances of CommandPusherThread we create.
   */
  private static final int COMMAND_PUSHER_THREAD_COUNT =
      Constants.SCM_HA_MODE ? Integer.getInteger("COMMAND_PUSHER_THREAD_COUNT", 3) : 1;

  // Common main functionality e.g. jmx and ehcache
  private final CommonMain commonMain = new CommonMain();

  private final ClientProtocol clientProtocol;
  private final EntityManagerFactory emf;
  private final HeartbeatRequester hbRequester;
  private HttpConnectorServer agentServer;

  /**
   * One entry per command pusher thread.
   */
  private final CommandPusherThread commandPusherThread[] =
      new CommandPusherThread[COMMAND_PUSHER_THREAD_COUNT];

  // Things which are only available so they can be passed around.
  private final StatsPlugin statsPlugin = new StatsPlugin();
  private final Semaphore commandRequests;
  private final CmfScheduler scheduler;
  @VisibleForTesting
  public CmGlobalEnv cmGlobalEnv;
  @VisibleForTesting
  public ServiceDataProvider serviceProvider;
  private final ApplicationContext applicationContext;
  @VisibleForTesting
  public CommandLineOptionsConfiguration commandLineOptions;
  private final AgentParcelProvider agentParcelProvider;
  private final ScmParamTrackerStore scmParamTrackerStore;
  private final DescriptorFactory descriptorFactory;
  private final CmServerState cmServerState;
  private final CmServerStateSynchronizer cmServerStateSynchronizer;
  private final ScmDbValueStore scmDbValueStore;
  private final CommandManager cmdMgr;
  private final StalenessChecker stalenessChecker;
  private final ProcessStalenessInterceptor processStalenessInterceptor;
  private final JvmPauseMonitor jvmPauseMonitor;
  private final SslContextFactory sslContextFactory;
  private final SupportedLocale serverLocale;
  private final FeatureManager fm;
  private final IdleSessionManager idleSessionMgr;
  private WebServerImpl jettyServer;
  private Thread staleHeartbeatEviction;

  /*
   * This will watch as hosts are restarted, and refresh them with new
   * configurations.
   */
  private Thread descriptorKicker;

  /*
   * This caches information about heartbeat work (including agent cookies).
   */
  private HeartbeatHandlerInfoCache heartbeatInfoCache;

  /*
   * This object determines if we're responsible for running the server or not.
   */
  private ScmActive scmActive;

  /**
   * Entry point to CMF. This function is responsible for managing the entire process. At the end of
   * this function (if no exception is thrown), the controller parts of the system have been shut-
   * down.
   *
   * @param args Any command line arguments passed in.
   * @throws Throwable Thrown if there is an uncaught exception or CM exits abnormally.
   */
  public static void main(String[] args) throws Throwable {
    try {
      // Load the Avro classes early.
      AvroUtil.ensureAvroClassesLoaded();

      // Ensure no hadoop jars are bundled by accident
      validateClasspath();

      // Create and run the main instance of the server.
      Main main = new Main(args);
      main.run();
    } catch (Throwable t) {
      LOG.error("Server failed.", t);
      throw t;
    }
  }

  /**
   * Constructor without command line arguments.
   */
  public Main() throws Exception {
    this((String[]) null);
  }

  /**
   * Constructor called by {@code #main}. This constructor will initialize the instance of {@code
   * #Main}.
   *
   * @param args Command line arguments that were passed into this class.
   */
  public Main(String[] args) throws Exception {

    // Log the JVM arguments, handy for debugging.
    List<String> jvmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
    LOG.info("================================================================================");
    LOG.info("Starting SCM Server. JVM Args: {}, Args: {}, Version: {}", jvmArguments, args,
        VersionData.getLongVersion());

    // Both type registries are reset to uninitialized before MonitoringTypes.touch() registers the
    // entity types again, so a second Main in the same JVM, as in tests, starts from a clean
    // state.
    SubjectType.setInitialized(false);
    TimeSeriesEntityType.setInitialized(false);

    // Ensure that entity types are initialized early.
    MonitoringTypes.touch();

    // Initialize the top-level Spring bean facotry and bootstrap CM
    ApplicationContext bootstrapContext = bootstrapSpringContext(args);

    // First, grab the command line options as we need these for Spring
    // configuration
    commandLineOptions =
        bootstrapContext.getBean(CommandLineOptionsConfiguration.class);

    // Then, grab the license data object
    LicenseData.setLicenseDataProvider(
        (LicenseData.LicenseDataProvider) bootstrapContext.getBean(LicenseLoader.class), "main");

    // And grab the entity manager factory
    emf = bootstrapContext.getBean(EntityManagerFactory.class);

    // Before anything else, set up the environment to recompile jamon
    // templates, if requested.
    String templateDir = commandLineOptions.getTemplateSourceDirectory();
    if (StringUtils.isNotBlank(templateDir)) {
      commonMain.setupDevelopmentJamonTemplateRecompilation(templateDir);
    }

    // Set up all the jamon proxies. They should be set up before any use of
    // jamon.
    JAMonProxyLabeler.setAsDefault();

    // Disable EhCache auto-update.
    commonMain.disableEhCacheAutoupdate();

    // Set up the general monitoring pieces.
    commonMain.setupJmxPeriodicLogging();
    jvmPauseMonitor = new JvmPauseMonitor();
    jvmPauseMonitor.start();

    // The root context is looked up only after the bootstrap context has been refreshed and the
    // license provider and entity manager factory are in place, because root context beans may
    // depend on both.
    applicationContext = findRootApplicationContext(); 

    // Register command line configuration definition so that it can be
    // autowired
    DefaultListableBeanFactory beanFactory =
        (DefaultListableBeanFactory) ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
    // The command line options bean is registered here a second time, in the root context. The
    // bootstrap context's copy is only visible to the bootstrap beans, and the root context beans
    // need their own copy to autowire it.
    BeanDefinition ccOptsbeanDefinition =
        BeanDefinitionBuilder.rootBeanDefinition(CommandLineOptionsConfiguration.class)
            .addConstructorArgValue(args).getBeanDefinition();
    beanFactory.registerBeanDefinition("commandLineConfigurationBean", ccOptsbeanDefinition);

    // Register a shutdown hook and fetch the beans we need.
    Preconditions.checkNotNull(applicationContext);
    ((ConfigurableApplicationContext) applicationContext).registerShutdownHook();
    fm = applicationContext.getBean(FeatureManager.class);
    serverLocale = applicationContext.getBean(SupportedLocale.class);
    LOG.info("Server locale set to: " + serverLocale);
    cmGlobalEnv = applicationContext.getBean(CmGlobalEnv.class);
    commandRequests = applicationContext.getBean("commandRequestsBean", Semaphore.class);
    hbRequester = applicationContext.getBean(HeartbeatRequester.class);
    scheduler = applicationContext.getBean(CmfScheduler.class);
    serviceProvider = applicationContext.getBean(ServiceDataProvider.class);
    clientProtocol = applicationContext.getBean(ClientProtocol.class);
    agentParcelProvider = applicationContext.getBean(AgentParcelProvider.class);
    scmParamTrackerStore = applicationContext.getBean(ScmParamTrackerStore.class);
    descriptorFactory = applicationContext.getBean(DescriptorFactory.class);
    cmServerState = applicationContext.getBean(CmServerState.class);
    cmServerStateSynchronizer = applicationContext.getBean(CmServerStateSynchronizer.class);
    scmDbValueStore = applicationContext.getBean(ScmDbValueStore.class);
    stalenessChecker = applicationContext.getBean(StalenessChecker.class);
    processStalenessInterceptor = applicationContext.getBean(ProcessStalenessInterceptor.class);
    cmdMgr = applicationContext.getBean(CommandManager.class);
    scmActive = applicationContext.getBean(ScmActive.class);
    sslContextFactory = applicationContext.getBean(SslContextFactory.class);
    // The SSL factory is saved globally before any server or client connection is built, so later
    // code can reach it without the application context.
    ConnectionUtils.saveSSLContextFactory(sslContextFactory);

    // Ensure each service receives configuration update events.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new GenericServiceCdhClient.ServiceConfigListener());

    // Check the embedded DB setup.
    applicationContext.getBean(EmbeddedDbManager.class).checkEmbeddedDbSetup();

    // Initialize the caches for the custom queries.
    initializeCustomQueryCache();

    // Set up cluster stats listeners so that on schedule we can collect stats.
    retriableTask("Main.setUpClusterStatsListeners", () -> setUpClusterStatsListeners());

    // Set up descriptor fragment cache watching updates
    DatabaseInterceptor.addListener(descriptorFactory.getDescriptorFragmentsCache());

    // Manage DbProcess.lastUpdate on staleness status changes.
    DatabaseInterceptor.addInterceptor(new ProcessLastUpdateInterceptor());

    // Add placeholder role handles
    retriableTask("Main.addPlaceHolderRoleHandlers", () -> addPlaceHolderRoleHandlers());

    // Add role config groups if needed
    retriableTask("Main.updateRoleConfigGroups", () -> updateRoleConfigGroups());

    // Start authentication service login monitor
    startAuthLoginMonitor();

    // Set up SCM Active framework
    scmActive.addListener(this);

    // Idle user session manager
    idleSessionMgr = applicationContext.getBean(IdleSessionManager.class);

    // Sets CDP_ENV
    setCdpEnv();

    // Submit the role status reconciliation command if hard stop of commands is requested
    if(commandLineOptions.isHardStopCommands()) {
      retriableTask("Main.submitRoleStatusReconciliationCommand", () -> submitRoleStatusReconciliationCommand());
    }
  }

  @VisibleForTesting
  public void setCdpEnv() {
    // The entity manager is closed only on the normal path. If setCdpEnv throws, it is never
    // closed here.
    ScmParams.CdpEnv cdpEnv = cmGlobalEnv.getCdpEnv();
    CmfEntityManager cmfEm = openCmfEntityManager();
    ScmHandler scmHandler = serviceProvider.getServiceHandlerRegistry().getScmHandler();
    LOG.info("Setting CDP_ENV to: {}", cdpEnv.name());
    scmHandler.setCdpEnv(cdpEnv, cmfEm);
    cmfEm.close();
  }

  /**
   * Registration order follows the constructor references: command line options, then entity
   * manager factory, then trial state, then trial manager, then license loader. Each definition
   * refers to the bean names registered before it, and none of them is instantiated until
   * refresh() runs at the end.
   */
  private ApplicationContext bootstrapSpringContext(String[] args) {
    // Create a bootstrap context that configures the LicenseLoader
    // and the beans it depends on
    GenericApplicationContext ctx = findBootstrapApplicationContext();
    DefaultListableBeanFactory beanFactory =
        (DefaultListableBeanFactory) ctx.getBeanFactory();
    // Register the command line options
    BeanDefinition ccOptsbeanDefinition =
        BeanDefinitionBuilder.rootBeanDefinition(CommandLineOptionsConfiguration.class)
            .addConstructorArgValue(args).getBeanDefinition();
    beanFactory.registerBeanDefinition("commandLineConfigurationBean", ccOptsbeanDefinition);
    // Register the EntityManagerFactoryBean
    BeanDefinition emfBeanDefinition =
        BeanDefinitionBuilder.rootBeanDefinition(EntityManagerFactoryBean.class)
            .addConstructorArgReference("commandLineConfigurationBean").getBeanDefinition();
    beanFactory.registerBeanDefinition("entityManagerFactoryBean", emfBeanDefinition);
    // Register the TrialState
    BeanDefinition trialStateBeanDefinition =
        BeanDefinitionBuilder.rootBeanDefinition(DbTrialState.class)
            .addConstructorArgReference("entityManagerFactoryBean").getBeanDefinition();
    // The trial state and trial manager beans are registered under their interface class names, so
    // the references that follow must use the same names.
    beanFactory.registerBeanDefinition(TrialState.class.getName(),
        trialStateBeanDefinition);
    // Register the TrialManager
    BeanDefinition tmBeanDefinition =
        BeanDefinitionBuilder.rootBeanDefinition(TrialManagerImpl.class)
            .addConstructorArgReference(TrialState.class.getName()).getBeanDefinition();
    beanFactory.registerBeanDefinition(TrialManager.class.getName(), tmBeanDefinition);
    // And last but certainly not least, the license loader
    BeanDefinition llBeanDefinition =
        BeanDefinitionBuilder.rootBeanDefinition(LicenseLoaderImpl.class)
            .addConstructorArgReference("commandLineConfigurationBean")
            .addConstructorArgReference("entityManagerFactoryBean")
            .addConstructorArgReference(TrialManager.class.getName())
            .getBeanDefinition();
    beanFactory.registerBeanDefinition(LicenseLoader.class.getName(), llBeanDefinition);
    ctx.refresh();
    return ctx;
  }

  /**
   * The work is split into three transactions: collect the handlers, set the start time of each
   * handler's schedule, then initialize the listeners. A failure in a later phase does not roll
   * back schedule start times already committed by an earlier one.
   */
  private void setUpClusterStatsListeners() {
    Set<CommandHandler> cmdHandlers = fetchAllUnscheduledCommandHandlers();
    Set<CommandScheduleListener> cmdListeners = Sets.newHashSet();
    registerCmdsToCommandSchedulers(cmdHandlers, cmdListeners);
    configureListeners(cmdListeners);
  }

  /**
   * Only global commands that have a command scheduler are returned. Commands without a scheduler
   * never get a schedule listener.
   */
  private Set<CommandHandler> fetchAllUnscheduledCommandHandlers() {
    Set<CommandHandler> cmdHandlers = Sets.newHashSet();
    CmfEntityManager cmfEM = openCmfEntityManager();
    try {
      cmfEM.begin();
      for (CommandHandler ch : serviceProvider.getServiceHandlerRegistry().getGlobalCommands()) {
        if (ch.getCommandScheduler() == null) {
          continue; // commands without a scheduler are skipped here.
        }
        cmdHandlers.add(ch);
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      LOG.error("Error initializing schedules", e);
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
    return cmdHandlers;
  }

  private void registerCmdsToCommandSchedulers(Set<CommandHandler> cmdHandlers,
      Set<CommandScheduleListener> cmdListeners) {
    // Each handler gets its own transaction, so the start times of handlers processed before a
    // failure stay committed. The exception is rethrown, which stops the loop, and retriableTask
    // repeats the whole sequence.
    for (CommandHandler ch : cmdHandlers) {
      CmfEntityManager cmfEM = openCmfEntityManager();
      try {
        cmfEM.begin();
        CommandScheduleListener cmdListener = new CommandScheduleListener(ch, serviceProvider);
        ch.getCommandScheduler().setCommandStartTime(cmfEM);
        cmdListeners.add(cmdListener);
        cmfEM.commit();
      } catch (RuntimeException e) {
        LOG.error("Error initializing schedules", e);
        cmfEM.rollback();
        throw e;
      } finally {
        cmfEM.close();
      }
    }
  }

  private void configureListeners(Set<CommandScheduleListener> cmdListeners) {
    CmfEntityManager cmfEM = openCmfEntityManager();
    OperationsManager om = applicationContext.getBean(OperationsManager.class);
    try {
      cmfEM.begin();
      // Each listener is also registered for config updates, so changes can reschedule it after
      // this initial setup.
      for (CommandScheduleListener cmdListener : cmdListeners) {
        cmdListener.initializeSchedule(cmfEM);
        om.addConfigUpdateListener(cmdListener);
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      LOG.error("Error initializing schedules", e);
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }
  
  private GenericApplicationContext findBootstrapApplicationContext() {
    return (GenericApplicationContext) findBeanFactory(BOOTSTRAP_CONTEXT_NAME);
  }

  private ApplicationContext findRootApplicationContext() {
    return (ApplicationContext)findBeanFactory(ROOT_CONTEXT_NAME);
	}
  
  /**
   * ContextSingletonBeanFactoryLocator shares one set of contexts per resource location, so the
   * bootstrap and root lookups both resolve against the same beanRefFactory definitions.
   */
  private BeanFactory findBeanFactory(String name) {
    BeanFactoryLocator locator =
        ContextSingletonBeanFactoryLocator.getInstance(BEAN_REF_FACTORY_LOCATION); 
    BeanFactoryReference contextRef = locator.useBeanFactory(name);
    return contextRef.getFactory();
  
  }


  private WebServerImpl startJetty(HeartbeatHandlerInfoCache heartbeatInfoCache)
      throws UnavailableException {
    WebServerImpl jettyServer =
        new WebServerImpl(emf, serviceProvider, clientProtocol, new StatsServlet(
            statsPlugin), heartbeatInfoCache, scmParamTrackerStore, cmServerState);
    jettyServer.start();
    return jettyServer;
  }

  private void startAgentServer(final HeartbeatHandlerInfoCache heartbeatInfoCache,
      List<Consumer<MetricsRegistry>> metricsInitializers, List<Supplier<MetricValue>> smonSuppliers,
      SslContextFactory sslFactory) throws IOException {
    // Create a single AgentProtocolImpl for the agent server.
    AgentProtocolImpl agentProtocol =
        new AgentProtocolImpl(emf, serviceProvider.getOperationsManager(),
            heartbeatInfoCache, commandRequests, agentParcelProvider,
            scmParamTrackerStore, descriptorFactory, processStalenessInterceptor, stalenessChecker, scmDbValueStore.getCMGUID());
    // The JavaMelody proxy is cast back to AgentProtocolImpl, so this branch relies on the facade
    // returning an object of that class. It is only enabled when both the library and the system
    // property are present.
    if (ENABLE_DB_AND_HEARTBEAT_JAVAMELODY) {
      agentProtocol = JavaMelodyFacade.createProxy(agentProtocol);
    }
    SpecificResponder sr = new SpecificResponder(AgentProtocol.class, agentProtocol);
    sr.addRPCPlugin(statsPlugin);
    CmfEntityManager em = openCmfEntityManager();
    boolean isAgentTLS = false;
    int agentPort;
    try {
      // The read-only transaction exists only to read the port and TLS settings. The entity
      // manager is closed before the server starts, so no transaction stays open while the server
      // runs.
      em.beginForRollbackAndReadonly();
      DbConfigContainerConfigProvider provider = em.getScmConfigProvider();
      agentPort = ScmHandler.getScmConfigValue(ScmParams.AGENT_PORT, provider).intValue();
      LOG.info("Agent RPC connections will use port: " + agentPort);

      isAgentTLS =
          ScmHandler.getScmConfigValue(ScmParams.AGENT_TLS, provider);
      if (isAgentTLS) {
        // Verify agent host certificates only when both certificate and hostname
        // validation are required.
        final boolean needAgentValidation =
            ScmHandler.getScmConfigValue(ScmParams.NEED_AGENT_VALIDATION,
            provider);
        final boolean verifyHostnames =
            ScmHandler.getScmConfigValue(ScmParams.NEED_AGENT_HOSTNAME_VALIDATION,
            provider);
        // Host certificates are verified only when certificate validation and hostname validation
        // are both enabled. If either is off, certificate checking for this purpose is skipped.
        agentProtocol.setVerifyHostCertificate(needAgentValidation && verifyHostnames);
        if (sslContextFactory.getNeedClientAuth()) {
          LOG.info("Agent TLS certificates will be validated.");
        }
      }
    } finally {
      em.close();
    }

    try {
      // The metric and SMON callbacks append to lists owned by run(). They only take effect
      // because run() later hands those lists to ReporterImpl, after all servers have started.
      agentServer =
          new HttpConnectorServer(sr, "agentServer", agentPort,
              sslContextFactory, metricsInitializers::add, smonSuppliers::add);
      agentServer.start();
    } catch (AvroRuntimeException e) {
      LOG.error("Failed to start Agent listener.");
      throw e;
    }

    LOG.info("Started Agent RPC server.");

    // Mark the heartbeat server as started.
    serviceProvider
        .getServiceHandlerRegistry()
        .getHostHandler()
        .setHeartbeatServerStarted();
  }

  private void startCommandPusher() {
    
    // In HA mode the thread count comes from the COMMAND_PUSHER_THREAD_COUNT property, defaulting
    // to 3. Otherwise exactly one pusher thread runs. All pushers share the same commandRequests
    // semaphore.
    for(int i = 0; i < COMMAND_PUSHER_THREAD_COUNT; i++) {
      commandPusherThread[i] = new CommandPusherThread(emf, serviceProvider.getServiceHandlerRegistry(),
          commandRequests, serverLocale,
          (EventPublishClientFactory) applicationContext.getBean(ReusableEventStoreClientFactory.class),
          serviceProvider.getOperationsManager(), applicationContext.getBean(CommandStorage.class),
          applicationContext.getBean(LeaseLockFactory.class), cmServerStateSynchronizer);
      commandPusherThread[i].start();
    }
  }

  private void run() throws InterruptedException, IOException, UnavailableException,
      EnterpriseServiceException {
    List<Consumer<MetricsRegistry>> metricsInitializers = Lists.newArrayList();
    List<Supplier<MetricValue>> smonSuppliers = Lists.newArrayList();

    // Check that the metric schema is initialized.
    Preconditions.checkNotNull(MetricSchema.getCurrentSchema());
    // Startup stops here if the metric schema is missing or uninitialized, before the DAO layer or
    // auto upgrade runs.
    Preconditions.checkState(MetricSchema.getCurrentSchema().isInitialized());

    // Initialize the API DAO layer.
    int numInits = ScmDAOFactory.getSingleton().initialize(serviceProvider);
    // ensure singleton instance is initialized only once.
    Preconditions.checkState(1 == numInits, "API DAO layer initialized more than once");

    LOG.info("Starting Auto Upgrade");
    // Auto upgrade must complete before any server, pusher or scheduler starts, so no part of the
    // system sees the database before the upgrade finishes.
    serviceProvider.getAutoUpgradeHandlerRegistry().performAutoUpgrades(emf, serviceProvider);
    LOG.info("Successfully completed Auto Upgrade");

    MgmtServiceHandler mgmtServiceHandler = serviceProvider.getServiceHandlerRegistry().getMgmtHandler();

    // Start the Heartbeat handling service.
    this.heartbeatInfoCache =
        new HeartbeatHandlerInfoCache("HeartbeatInfoCache", emf, mgmtServiceHandler);
    this.heartbeatInfoCache.start();

    // When the license is disabled, agentServer stays null and no pusher threads are created. The
    // later join and shutdown code checks for null for this reason.
    if (LicenseData.getState() != LicenseData.State.DISABLED) {
      // Start building up the agent handling and parcel distribution stack.
      startAgentServer(this.heartbeatInfoCache, metricsInitializers, smonSuppliers, sslContextFactory);

      // Start processing active requests.
      startCommandPusher();
    } else {
      LOG.warn("Disabling Agent Listener and Command Pusher as per license");
    }

    // Set up the scheduler
    scheduler.start(serviceProvider.getOperationsManager(), emf);

    // generate fresh credentials
    generateCredentials();

    // Do any remaining service handler setup before the http server starts
    serviceProvider.beforeHttpStart();

    // Start the main jetty server.
    this.jettyServer = startJetty(heartbeatInfoCache);

    // Start the stale entity eviction thread.
    this.staleHeartbeatEviction =
        new StaleEntityEvictionThread(emf, serviceProvider.getServiceHandlerRegistry(),
            scmParamTrackerStore, cmdMgr);
    this.staleHeartbeatEviction.start();

    // Start the thread that watches heartbeats and kicks descriptors.
    this.descriptorKicker =
        new HeartbeatWatchingDescriptorKickingThread(serviceProvider.getServiceHandlerRegistry(),
        emf, scmParamTrackerStore, descriptorFactory);
    this.descriptorKicker.start();

    // Start thread to clean up inactive sessions
    Thread idleSessionCleanupThread = IdleSessionCleanupThread.getInstance(idleSessionMgr);
    idleSessionCleanupThread.start();

    // Register a reporter for the collected metric initializers and SMON suppliers.
    serviceProvider.getReporterRegistry().register(
        new ReporterImpl(metricsInitializers, smonSuppliers));

    // Join the server threads.
    staleHeartbeatEviction.join();
    // The scheduler is also shut down in initiateShutdown, so shutDown may be called twice.
    scheduler.shutDown();
    forEachCommandPusherThread(cpth -> {
      try {
        cpth.join();
      } catch (InterruptedException e) {
        // Probably shutting down anyway.
      }
    });
    if (agentServer != null) {
      agentServer.join();
    }

    if (hbRequester != null) {
      hbRequester.stop();
    }

    if (CMEventCoalescer.getInstance() != null) {
      CMEventCoalescer.getInstance().stop();
    }
  }

  private void submitRoleStatusReconciliationCommand() {
    LOG.info("Starting post-upgrade role status reconciliation");
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      serviceProvider.getOperationsManager().executeGlobalCmd(em, "ReconcileRoleStatus",
          BasicCmdArgs.of());
      em.commit();
    } catch(RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }

  }

  public void onScmActiveFailure() {
    try {
      initiateShutdown();
    } catch (EnterpriseServiceException e) {
      LOG.error("Shutdown failed.", e);
      System.exit(1);
    }
  }

  public void initiateShutdown() throws EnterpriseServiceException {
    LOG.error("Shutting down server");
    // Turn off the agent server, if it was started.
    if (agentServer != null) {
      agentServer.close();
    }

    // Ensure that we set the stop bit on the command pusher.
    forEachCommandPusherThread(cpth -> cpth.interrupt());

    // Ensure that we set the stop bit on the eviction thread.
    staleHeartbeatEviction.interrupt();

    // Ensure that we set the stop bit on the idle sessions cleanup thread
    Thread idleSessionCleanupThread = IdleSessionCleanupThread.getInstance(idleSessionMgr);
    idleSessionCleanupThread.interrupt();
    
    // Ensure that we set the stop bit on the HeartbeatWatchingDescriptorKickingThread.
    ((HeartbeatWatchingDescriptorKickingThread) this.descriptorKicker).stopThread();
    this.heartbeatInfoCache.stop();

    // Ensure that we stop scheduling anything.
    this.scheduler.shutDown();

    // Finally, cause the http requests to stop.
    this.jettyServer.stop();

    if (applicationContext != null) {
      ((ConfigurableApplicationContext) applicationContext).close();
    }
  }


  private void initializeCustomQueryCache() {
    CmfEntityManager cmf = openCmfEntityManager();
    try {
      cmf.beginForRollbackAndReadonly();
      // The lookup result is discarded. The query runs only to warm the custom query caches,
      // inside a read-only transaction.
      cmf.findHostByHostId("localhost");
    } finally {
      cmf.close();
    }
  }

  private void updateRoleConfigGroups() {
    // Update the role config groups of every service.
    CmfEntityManager cmfEM = openCmfEntityManager();
    try {
      cmfEM.begin();
      for (DbService s : cmfEM.findAllServices()) {
        ServiceHandler sh = serviceProvider.getServiceHandlerRegistry().get(s);
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM, sh, s);
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private void startAuthLoginMonitor() {
    if (fm.hasFeature(ProductState.Feature.SINGLE_SIGN_ON)) {
      CmfEntityManager cmfEM = openCmfEntityManager();
      try {
        // The login monitor starts only if the single sign-on feature is enabled and at least one
        // AUTH service exists. The transaction is always rolled back, since it only reads.
        cmfEM.beginForRollbackAndReadonly();
        List<DbService> services = cmfEM.findServicesByType("AUTH");
        if (services != null && !services.isEmpty()) {
          AuthServiceLoginMonitor loginMonitor = AuthServiceLoginMonitor.getSingleton(emf);
          loginMonitor.start();
        }
      } finally {
        cmfEM.rollback();
        cmfEM.close();
      }
    }
  }

  /**
   * Add placeholder role handlers for role types of existing services that have no role handler.
   */
  private void addPlaceHolderRoleHandlers() {
    CmfEntityManager cmfEM = openCmfEntityManager();
    try {
      // Placeholders are added in memory only. The read-only transaction is never committed, and
      // the handlers are registered on the handler objects rather than in the database.
      cmfEM.beginForRollbackAndReadonly();
      for (DbService s : cmfEM.findAllServices()) {
        ServiceHandler sh = serviceProvider.getServiceHandlerRegistry().get(s);
        for (String type : s.getRolesByType().keySet()) {
          if (sh.getRoleHandler(type) == null) {
            sh.addPlaceholderHandler(type);
          }
        }
      }
    } finally {
      cmfEM.close();
    }
  }

  private void generateCredentials() {
    CmfEntityManager cmfEM = openCmfEntityManager();
    DbCommand cmd = null;
    try {
      cmfEM.begin();
      cmd =
          CommandHelpers.executeGlobalCommandIfAvailable("GenerateCredentials",
              Lists.newArrayList(), cmfEM, serviceProvider.getServiceHandlerRegistry());
      if (cmd != null) {
        LOG.info(String.format("Generating credentials (command %d) at startup", cmd.getId()));
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      // A failure to submit the command is logged and swallowed, so startup continues. Any wait
      // below still depends on the commands that are found.
      cmfEM.rollback();
      LOG.error("Unable to generate credentials", e);
    } finally {
      cmfEM.close();
    }

    // If CM has Kerberos principals, wait until the GenerateCredentials commands have finished.
    if (!SecurityUtils.getScmPrincipals(serviceProvider).isEmpty()) {
      // The first message always reports 1, before any query has run. The loop then polls every 5
      // seconds until no GenerateCredentials commands are found, and it has no time limit.
      int active = 1; // sort of fake a do/while loop.
      while (active > 0) {
        try {
          LOG.info(String
              .format("CM is missing Kerberos principals. Waiting for %d GenerateCredentials command(s) to finish.",
                  active));
          TimeUnit.SECONDS.sleep(5); // poll rather than busy-wait.
          // A new entity manager is opened on every iteration and closed in the finally block. On
          // the first pass the finally block closes the already-closed manager from above a second
          // time.
          cmfEM = openCmfEntityManager();
          cmfEM.beginForRollbackAndReadonly();
          active = cmfEM.findCommandsByName("GenerateCredentials").size();
        } catch (InterruptedException e) {
          // An interrupt ends the wait early, and startup continues without the credentials being
          // confirmed.
          return;
        } finally {
          cmfEM.close();
        }
      }
    }
  }

  /**
   * Helper method which is easier to test.
   */
  @VisibleForTesting
  public CmfEntityManager openCmfEntityManager() {
    return new CmfEntityManager(emf);
  }

  /**
   * Validate that we don't bundle any of the hadoop jars. This leads to dependency
   * conflicts resolution issues.
   * <p/>
   * Throws a RuntimeException to abort on misconfiguration.
   */
  private static void validateClasspath() {
    // In dev mode the classpath check is skipped entirely.
    if (Environment.getDevMode()) {
      return;
    }

    try {
      // If hadoop-core is found, the next lookup for FileSystem may throw ClassNotFoundException,
      // which is then treated as success. The RuntimeException is thrown only when both classes
      // are present.
      Class<?> klass = Class.forName("org.apache.hadoop.mapred.JobClient");
      LOG.error(String.format("hadoop-core is already in the classpath (%s).",
          klass.getProtectionDomain().getCodeSource()));
      klass = Class.forName("org.apache.hadoop.fs.FileSystem");
      LOG.error(String.format("hadoop-hdfs is already in the classpath (%s).",
          klass.getProtectionDomain().getCodeSource()));

      // Refuse to start if the hadoop jars are bundled.
      throw new RuntimeException("Found unexpected hadoop jars in classpath");
    } catch (ClassNotFoundException e) {
      // SUCCESS!
    }
  }

  /**
   * Run the provided task such that it is retriable.
   * 
   * @param taskId Id of the task.
   * @param task Task to run.
   * @throws Exception If the task fails.
   */
  private void retriableTask(final String taskId, final Runnable task) throws Exception  {
    // The Runnable is wrapped as a Callable returning null, as required by the retry helper.
    // Failures surface as Exception from the constructor.
    RetryUtils.executeWithRetry(taskId, RetryUtils.MAX_RETRY_ATTEMPTS,
        RetryUtils.MAX_RETRY_TIME_MS, RetryUtils.SLEEP_PER_RETRY_MS,
        Executors.callable(task));
  }

  /**
   * Helper method to apply the consumer function to all the valid command pusher threads.
   * @param consumer a consumer function
   */
  private void forEachCommandPusherThread(final Consumer<CommandPusherThread> consumer) {
    // Slots stay null when the pushers were never started, for example with a disabled license, so
    // each slot is checked before use.
    for (CommandPusherThread cpth : commandPusherThread) {
      if (cpth != null) {
        consumer.accept(cpth);
      }
    }
  }

  /**
   * Reports initialized metric registries and SMON suppliers and all of their metrics to SMON.
   */
  public static class ReporterImpl implements ReporterRegistry.Reporter {
    final List<Consumer<MetricsRegistry>> initializers;
    final List<Supplier<MetricValue>> smonSuppliers;

    public ReporterImpl(List<Consumer<MetricsRegistry>> initializers,
        List<Supplier<MetricValue>> smonSuppliers) {
      // The lists are copied at construction, so metric initializers or suppliers added to the
      // original lists later are not reported.
      this.initializers = Lists.newArrayList(initializers);
      this.smonSuppliers = Lists.newArrayList(smonSuppliers);
    }

    @Override
    public void init(ScheduledExecutorService executor, MetricsRegistry registry) {
      initializers.forEach(i -> i.accept(registry));
    }

    @Override
    public Collection<Validation> getValidations(ValidationContext context) {
      return Collections.emptyList();
    }

    @Override
    public List<MetricValue> getSmonMetrics() {
      // Each supplier is called once per request, and its values are returned in the order the
      // suppliers were added.
      return smonSuppliers.stream()
          .map(s -> s.get())
          .collect(Collectors.toList());
    }
  }
}
