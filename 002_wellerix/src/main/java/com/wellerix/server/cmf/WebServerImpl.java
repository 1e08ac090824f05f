/*
 * Builds an embedded Jetty server for the web application, and when the thread runs it sets up
 * Spring Security authentication from stored configuration before accepting requests. The
 * constructor reads the ports and TLS settings inside a read-only transaction that is rolled back.
 * It also builds a bounded worker pool whose tasks are bracketed by a leaked-connection check, and
 * it adds gzip, web-app and statistics handlers. run() starts the web-app context on its own
 * first, then configures remember-me, session limits, entry points, Kerberos, SAML or
 * LDAP/PAM/script providers, and only then starts the server. Any startup failure ends the process
 * with exit status 2.
 */
package com.wellerix.server.cmf;

import static com.wellerix.cmf.ProductState.Feature.LDAP;
import static com.wellerix.cmf.service.scm.ScmHandler.getScmConfigValue;
import static com.wellerix.cmf.service.scm.ScmParams.AUTHOR_BACKEND;
import static com.wellerix.cmf.service.scm.ScmParams.AUTH_BACKEND_ORDER;
import static com.wellerix.cmf.service.scm.ScmParams.KEYSTORE_PASSWORD;
import static com.wellerix.cmf.service.scm.ScmParams.KEYSTORE_PATH;
import static com.wellerix.cmf.service.scm.ScmParams.KEYSTORE_TYPE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_AUTH_ENABLE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_AUTH_PRINCIPAL;
import static com.wellerix.cmf.service.scm.ScmParams.SESSION_LIMIT_CONCURRENCY;
import static com.wellerix.cmf.service.scm.ScmParams.SESSION_REMEMBER_ME;
import static com.wellerix.cmf.service.scm.ScmParams.SHOW_STACKTRACES;
import static com.wellerix.cmf.service.scm.ScmParams.TLS_VERSIONS;
import static com.wellerix.cmf.service.scm.ScmParams.WEB_TLS;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.auth.AuthServiceUtil;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.scm.SAMLValidator;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.AuthBackendOrder;
import com.wellerix.cmf.service.scm.ScmParams.AuthorizationBackendOrder;
import com.wellerix.cmf.service.scm.ScmParams.ExternalAuthType;
import com.wellerix.cmf.service.scm.ScmParams.SAMLBinding;
import com.wellerix.cmf.service.scm.ScmParams.SAMLSignAlgo;
import com.wellerix.enterprise.HttpServerUtil;
import com.wellerix.enterprise.KeystoreUtil;
import com.wellerix.enterprise.TLSUtil;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.cmf.session.SessionService;
import com.wellerix.server.common.BoundedQueuedThreadPool;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CMFKerberosUserDetailsService;
import com.wellerix.server.web.cmf.CMFUserDetailsService;
import com.wellerix.server.web.cmf.CmfAuthenticationProvider;
import com.wellerix.server.web.cmf.CmfExternalScriptAuthenticationProvider;
import com.wellerix.server.web.cmf.CmfLdapAuthenticationProvider;
import com.wellerix.server.web.cmf.CmfPamAuthenticationProvider;
import com.wellerix.server.web.cmf.DatabaseUserDetailsChecker;
import com.wellerix.server.web.cmf.DebugController;
import com.wellerix.server.web.cmf.KeyManagerProxy;
import com.wellerix.server.web.cmf.UserMapper;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.security.CmfApiAuthEntryPoint;
import com.wellerix.server.web.cmf.security.CmfWebAuthEntryPoint;
import com.wellerix.server.web.cmf.security.DoAsAuthenticationProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.persistence.EntityManagerFactory;

import org.apache.avro.ipc.stats.StatsServlet;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.kerberos.authentication.sun.SunJaasKerberosTicketValidator;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;
import org.springframework.security.web.authentication.NullRememberMeServices;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;

/**
 * This class is a thin wrapper around a jetty server instance.
 */
public class WebServerImpl extends Thread {
  /**
   * This property is deprecated. New property is
   * JETTY_MAX_FORM_SIZE_JETTY_9.
   */
  @Deprecated
  private static final String JETTY_MAX_FORM_SIZE =
      "org.eclipse.jetty.Request.maxFormContentSize";
  /**
   * Name of the Jetty 9 form-size property. The constructor reads it after the older name, so it
   * wins when both system properties are set.
   */
  private static final String JETTY_MAX_FORM_SIZE_JETTY_9 =
      "org.eclipse.jetty.server.Request.maxFormContentSize";

  /**
   * Bean name of the first unnamed UsernamePasswordAuthenticationFilter, in the form Spring gives
   * generated bean names. disableRememberMeAuth looks the filter up by this name.
   */
  private static final String DEFAULT_AUTHENTICATION_FILTER_BEAN =
    UsernamePasswordAuthenticationFilter.class.getName() + "#0";

  /**
   * Also used by the static connection-check Runnable, so it has to be static.
   */
  private static Logger LOG = LoggerFactory.getLogger(WebServerImpl.class);

  /**
   * Directory under Environment.getHomeDir() that holds the web application. It is served at the
   * root context path below.
   */
  private static final String WEBAPPDIR = "webapp";
  private static final String CONTEXTPATH = "/";

  // The minimum number of threads specified in QueuedThreadPool is 2,
  // but the max maxThreads that is set must be greater than 2.
  // If it's not, this assertion will fail.
  private static final int MAX_THREADS = Integer.getInteger(
      "com.wellerix.server.cmf.WebServerImpl.MAX_THREADS",
      100);
  // Avoid unbounded queue when all the threads are busy
  private static final int MAX_QUEUE_SIZE = Integer.getInteger(
      "com.wellerix.server.cmf.WebServerImpl.MAX_QUEUE_SIZE", 10 * 1000);

  // The number of seconds a connection will be kept alive with no activity.
  // Default to 5 minutes
  private static final int CONNECTION_IDLE_TIMEOUT_SECONDS;

  /**
   * Registered as both the before and after hook of every pooled task in the constructor. A
   * transaction left open on a worker thread is therefore rolled back on that same thread before
   * the thread serves another task.
   */
  @VisibleForTesting
  /**
   * Check if we leave an open/dirty connection assiocated to the current thread.
   * This connection will be rolled back and clean up
   */
  static final Runnable CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE = new Runnable() {
    @Override
    public void run() {
      // A null value means no connection is attached to the current thread, so the hook does
      // nothing in the common case. Otherwise the string is logged as the call site that opened
      // it.
      String openConnectionCallStack = CmfEntityManager.getOpenConnectionCallStack();
      if (openConnectionCallStack == null) {
        // nothing to do
        return;
      }
      LOG.warn(String
          .format(
              "There is an open connection attached to the thread %s. Culprit call site: \n %s",
              Thread.currentThread().getName(), openConnectionCallStack));

      // We are still in the work thread. We can rollback the changes.
      CmfEntityManager cmf =
          Preconditions.checkNotNull(CmfEntityManager.currentCmfEntityManager());
      // Rollback and close are kept separate so that close still runs when rollback throws. Both
      // failures are only logged, so the hook never throws out into the worker thread.
      try {
        if (cmf.isOpen()) {
          cmf.rollback();
          LOG.info(String
              .format(
                  "Rolled back transaction that was not cleaned up properly and was associated with thread %s",
                  Thread.currentThread().getName()));
        }
      } catch (Throwable t) {
        LOG.error("Error occured rollingback pending connection", t);
      } finally {
        try {
          cmf.close();
        } catch (Throwable t) {
          LOG.error("Error occured closing/releasing pending connection", t);
        }
      }
    }
  };

  /**
   * These bean names are looked up in the Spring application context at startup. A name that the
   * context does not define makes getBean throw, and run() then exits the process.
   */
  public static final String AUTH_MANAGER_ALIAS = "authenticationManager";
  public static final String CMF_USER_DETAILS_SERVICE_ALIAS = "cmfUserDetailsService";
  public static final String API_ENTRY_POINT_ALIAS = "basicAuthOrSpnegoEntryPoint";
  public static final String WEB_ENTRY_POINT_ALIAS = "forwardingLoginUrlAuthenticationEntryPoint";

  /**
   * Maximum request header size in bytes for the plaintext connector, default 8192. A non-numeric
   * system property makes Integer.parseInt throw while the class is being initialized.
   */
  private static final int HTTP_HEADER_SIZE_BYTES = Integer.parseInt(System.getProperty(
      "com.wellerix.server.cmf.WebServerImpl.HTTP_HEADER_SIZE_BYTES",
      "8192"));

  /**
   * Header size passed to TLSUtil for the TLS connector. It is read the same way as the plaintext
   * limit and is independent of it.
   */
  private static final int HTTPS_HEADER_SIZE_BYTES = Integer.parseInt(System.getProperty(
      "com.wellerix.server.cmf.WebServerImpl.HTTPS_HEADER_SIZE_BYTES",
      "8192"));

  static {
    // Converted to milliseconds when the connector is configured. For example, the default of 300
    // seconds becomes 300000 ms of idle time before a connection is closed.
    CONNECTION_IDLE_TIMEOUT_SECONDS =
        Integer.parseInt(System.getProperty(
            "com.wellerix.server.cmf.WebServerImpl.CONNECTION_IDLE_TIMEOUT_SECONDS", "300"));
  }

  /**
   * Created in the constructor with every connector and handler attached. It is not started until
   * run() has finished setting up authentication.
   */
  private final Server server;
  private final EntityManagerFactory emf;
  private final ServiceDataProvider sdp;
  private final ClientProtocol cp;
  private final HeartbeatHandlerInfoCache heartbeatInfoCache;
  private final ScmParamTrackerStore spts;
  private final CmServerState cmss;
  /**
   * Kept as a field so that run() can start it separately from the server and change its error
   * handler.
   */
  private final WebAppContext webAppContext;

  /**
   * Only builds the server; nothing listens on a port until run() calls server.start(). The
   * constructor reads ports and TLS settings from the database, so emf must be usable when the
   * object is created.
   */
  public WebServerImpl(
      final EntityManagerFactory emf,
      final ServiceDataProvider sdp,
      final ClientProtocol cp,
      final StatsServlet statsServlet,
      final HeartbeatHandlerInfoCache heartbeatInfoCache,
      final ScmParamTrackerStore spts,
      final CmServerState cmServerState) {
    super("WebServerImpl");

    // Checked at construction time, so a system property setting fewer than 3 threads fails here
    // with IllegalArgumentException rather than at start.
    Preconditions.checkArgument(MAX_THREADS >= 3);
    this.emf = emf;
    this.sdp = sdp;
    this.cp = cp;
    this.cmss = cmServerState;
    this.heartbeatInfoCache = heartbeatInfoCache;
    this.spts = spts;

    // Update jetty to allow large key/values (e.g. diagnostics data will come through
    // in large POSTs). 10MB limit.
    long maxFormSize = 10 * 1024 * 1024;
    // Each lookup keeps the previous value as its default. With neither property set the limit is
    // 10 * 1024 * 1024 = 10485760 bytes, and with both set the Jetty 9 one is used.
    maxFormSize = Long.getLong(JETTY_MAX_FORM_SIZE, maxFormSize);
    maxFormSize = Long.getLong(JETTY_MAX_FORM_SIZE_JETTY_9, maxFormSize);

    // The bound caps the number of queued tasks at MAX_QUEUE_SIZE. The before and after hooks run
    // the open-connection check around each task.
    QueuedThreadPool qtp = BoundedQueuedThreadPool.builder().bound(MAX_QUEUE_SIZE)
        .before(CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE)
        .after(CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE)
        .build();
    qtp.setName("scm-web");
    // Daemon worker threads do not keep the JVM alive on their own.
    qtp.setDaemon(true);
    qtp.setMaxThreads(MAX_THREADS);
    this.server = new Server(qtp);
    // The resolved limit is always stored under the Jetty 9 attribute name, whichever property
    // supplied it.
    server.setAttribute(JETTY_MAX_FORM_SIZE_JETTY_9, maxFormSize);

    // enable gzipping of large text requests
    GzipHandler zipHandler = new GzipHandler();
    // Only these text-like MIME types are compressed; other content types pass through unchanged.
    zipHandler.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "application/xhtml+xml",
              "text/css", "application/javascript", "application/json", "image/svg+xml");
    server.insertHandler(zipHandler);

    // configure JMX integration
    MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
    final MBeanContainer mBeanContainer = new MBeanContainer(mBeanServer);
    // As a container listener, the MBeanContainer registers Jetty components with the platform
    // MBean server as they are added to the server.
    server.addEventListener(mBeanContainer);

    String warPath = FilenameUtils.concat(Environment.getHomeDir(),
        WEBAPPDIR);
    LOG.info("Using webapp:" + warPath);

    this.webAppContext = new WebAppContext(warPath, CONTEXTPATH);
    // Session cookies are marked HttpOnly so that page scripts cannot read them. The next line
    // sets the secure flag on them for requests made over HTTPS.
    webAppContext.getSessionHandler().setHttpOnly(true);
    webAppContext.getSessionHandler().setSecureRequestOnly(true);
    Map<String, String> initParams = webAppContext.getInitParams();
    // Turns off directory listings from the default servlet.
    initParams.put("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
    if (Environment.getDevMode()) {
      LOG.info("In dev mode; disabling jetty static default servlet caching.");
      // max-age=0 makes browsers revalidate static files on every request, so edited files show up
      // at once in dev mode.
      initParams.put("org.eclipse.jetty.servlet.Default.cacheControl", "max-age=0,public");
    }
    server.insertHandler(webAppContext);
    int port;
    int tlsPort;

    // One acceptor thread and one selector thread. Each of these is taken from the bounded pool
    // built above.
    ServerConnector connector = new ServerConnector(server, 1, 1);
    connector.addBean(new ConnectionStatistics());
    // setup plaintext configuration
    HttpConfiguration httpConfig = new HttpConfiguration();
    httpConfig.setRequestHeaderSize(HTTP_HEADER_SIZE_BYTES);
    // Leaves the X-Powered-By and server-version headers out of responses.
    httpConfig.setSendXPoweredBy(false);
    httpConfig.setSendServerVersion(false);

    connector.addConnectionFactory(new HttpConnectionFactory(httpConfig));

    // A read-only transaction that is rolled back is used only to read configuration values. The
    // finally block closes it even when TLS setup throws.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      DbConfigContainerConfigProvider provider = em.getScmConfigProvider();

      port = ScmHandler.getScmConfigValue(ScmParams.HTTP_PORT, provider).intValue();
      tlsPort = ScmHandler.getScmConfigValue(ScmParams.HTTPS_PORT, provider).intValue();

      connector.setPort(port);
      LOG.info("Plaintext web connections will use port: " + port);
      connector.setIdleTimeout(TimeUnit.SECONDS.toMillis(CONNECTION_IDLE_TIMEOUT_SECONDS));

      // When TLS is off, only the plaintext connector is created and tlsPort is read but not used.
      if (ScmHandler.<Boolean>getScmConfigValue(WEB_TLS, provider)) {
        String keystoreType = ScmHandler.getScmConfigValue(KEYSTORE_TYPE, provider).getString();
        String keystorePath = ScmHandler.getScmConfigValue(KEYSTORE_PATH, provider);
        String keystorePasswd = ScmHandler.getScmConfigValue(KEYSTORE_PASSWORD, provider);
        // Set only after validation passes. Any IllegalArgumentException from the keystore check
        // leaves it false.
        boolean keystoreValid = false;
        try {
          KeystoreUtil.validateKeyStore(keystorePath, keystorePasswd, keystoreType);
          keystoreValid = true;
        } catch (IllegalArgumentException ex) {
          // An invalid keystore does not stop startup: the failure is recorded on the server state
          // and the server keeps only the plaintext port. Exceptions of any other type propagate
          // out of the constructor.
          cmss.setTLSConfigurationFailed();
          LOG.error("Invalid TLS keystore config. Starting server without TLS.", ex);
        }

        if (keystoreValid) {
          // Converts the configured TLS version setting into the string form that TLSUtil
          // receives.
          String tlsVersions = EnumParamSpec.getEnumConfigFileString(
              ScmHandler.getScmConfigValue(TLS_VERSIONS, provider));
          // Sets up TLS on tlsPort. The plaintext connector is still added below, so with valid
          // TLS both ports listen.
          TLSUtil.setupTLSConnection(tlsPort, keystorePath, keystorePasswd, keystoreType, server,
              connector, webAppContext, tlsVersions, HTTPS_HEADER_SIZE_BYTES);
          LOG.info("TLS web connections will use port: " + tlsPort);
        }
      }
    } finally {
      em.close();
    }
    // The plaintext connector is always added, whether or not TLS was configured.
    server.addConnector(connector);

    // Exposes the supplied RPC statistics servlet under /rpcStats inside the web application.
    webAppContext.addServlet(new ServletHolder(statsServlet), "/rpcStats");

    // Restrict the allowed HTTP methods
    HttpServerUtil.constrainHttpMethods(webAppContext);

    // con stats
    StatisticsHandler stats = new StatisticsHandler();
    // Collects request statistics for the server, which the JMX container set up earlier can
    // expose.
    server.insertHandler(stats);
  }

  /**
   * The startup order matters. The web-app context is started first, authentication and
   * controllers are set up against its beans, and only then does the server accept connections.
   */
  @Override
  public void run() {
    try {
      // Starting the context alone means authentication and controllers can be configured before
      // any request reaches them.
      webAppContext.start();

      CmfEntityManager em = new CmfEntityManager(emf);
      try {
        em.beginForRollbackAndReadonly();
        DbConfigContainerConfigProvider provider = em.getScmConfigProvider();

        // Stack traces are hidden on error pages unless SHOW_STACKTRACES is enabled.
        if (!ScmHandler.<Boolean>getScmConfigValue(SHOW_STACKTRACES, provider)) {
          webAppContext.getErrorHandler().setShowStacks(false);
        }
      } finally {
        em.close();
      }

      // initializeAuthentication adds providers to the manager's list.
      // patchSpringAuthenticationProvider runs after that, so it finds the DAO provider at
      // whatever index it ends up.
      initializeAuthentication();
      patchSpringAuthenticationProvider();
      initializeControllers();
      invalidateSessionsAfterUpgrade();

      // Opens the connectors. Before this point no HTTP request is served.
      server.start();
      LOG.info("Started Jetty server.");
    } catch (Exception e) {
      // Any exception during startup, including bean lookups and Jetty failures, ends the process
      // with exit status 2 instead of leaving it running without a web server.
      LOG.error("Jetty server failed.  Quitting.", e);
      System.err.println("Couldn't start web server.  Quitting.");
      System.err.println(e);
      System.exit(2);
    }
  }

  /**
   * Runs only on the first start after an upgrade. It collects every stored user name and asks the
   * SessionService to invalidate their web sessions.
   */
  private void invalidateSessionsAfterUpgrade() {
    if (ProductState.isFirstRunAfterUpgrade()) {
      LOG.info("Invalidating web sessions of users on upgrade.");
      CmfEntityManager em = new CmfEntityManager(emf);
      try {
        em.beginForRollbackAndReadonly();
        List<DbUser> users = em.findAllUsers();
        List<String> usernames = Lists.newArrayList();
        for (DbUser u : users) {
          usernames.add(u.getName());
        }
        // A failed lookup or invalidation is only logged in the catch below, so the server still
        // starts.
        SessionService ss = getApplicationContext().getBean(SessionService.class);
        ss.invalidateSessionsAfterUpgrade(usernames);
      } catch (Exception e) {
        // Just log and skip.
        LOG.error("Invalidating sessions failed. ", e);
      } finally {
        em.close();
      }
    }
  }

  /**
   * Configure the default spring authentication provider to understand if activity is allowed.
   * This is in addition to the regular password checks.
   */
  @SuppressWarnings("unchecked")
  private void patchSpringAuthenticationProvider() {
    // The manager is fetched by its alias. The list that getProviders returns is changed in place,
    // so the manager sees the swapped entry.
    ProviderManager mgr = (ProviderManager) getApplicationContext().
      getBean(AUTH_MANAGER_ALIAS);
    List<AuthenticationProvider> providers = mgr.getProviders();
    for (int i = 0; i < providers.size(); i++) {
      AuthenticationProvider candidate = providers.get(i);
      // Only the first DaoAuthenticationProvider is wrapped, at the same index, so the order of
      // providers is kept. The break stops the loop after that single replacement.
      if (candidate instanceof DaoAuthenticationProvider) {
        providers.set(i, new CmfDefaultAuthenticationProvider(candidate));
        break;
      }
    }
  }

  /**
   * Configure authentication. By default, we will use database-backed authentication.
   */
  private void initializeAuthentication() throws Exception {
    // All reads share one read-only transaction that is closed in finally. An exception, including
    // the incomplete-configuration errors thrown below, is caught at the end: it marks the auth
    // configuration as failed and stops further setup, but providers already added, such as
    // Kerberos, stay in place.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      DbConfigContainerConfigProvider provider = em.getScmConfigProvider();

      // Initialize other options now.
      if (!ScmHandler.<Boolean>getScmConfigValue(SESSION_REMEMBER_ME, provider)) {
        disableRememberMeAuth();
      }
      // A stored value of 0 is turned into Spring's unlimited value inside
      // limitConcurrentSessions.
      limitConcurrentSessions(ScmHandler.<Long>getScmConfigValue(SESSION_LIMIT_CONCURRENCY,
          provider));

      // KRB availability depends on whether LDAP is enabled
      FeatureManager featureMan = getApplicationContext().getBean(
          FeatureManager.class);
      // The LDAP feature gates every external mechanism. Without it, Kerberos is treated as
      // disabled even when KRB_AUTH_ENABLE is true.
      boolean isExternalAuthAvailable = featureMan.hasFeature(LDAP);
      boolean isKerberosEnabled = isExternalAuthAvailable &&
              ScmHandler.<Boolean>getScmConfigValue(KRB_AUTH_ENABLE, provider);

      DoAsAuthenticationProvider kerberosAuthProvider = null;
      // Called before the early return below, so the entry points are always set up, with SPNEGO
      // off when external auth is not available.
      configureAuthEntryPoint(isKerberosEnabled);

      if (!isExternalAuthAvailable) {
        return;
      }

      if (isKerberosEnabled) {
        // May return null when the principal or keytab cannot be determined. The LDAP and PAM
        // branches then skip linking the user loader.
        kerberosAuthProvider = configureKerberosAuthentication(em, provider);
      }

      ExternalAuthType externalType =
          getScmConfigValue(ScmParams.EXTERNAL_AUTH_TYPE, provider);

      // SAML setup ends the method. The backend order and password providers below are not
      // configured in that case.
      if (externalType == ExternalAuthType.SAML) {
        configureSAMLAuthentication(em, provider);
        return;
      }

      // When the auth service is used, no local external provider is added.
      if (AuthServiceUtil.useAuthService(spts)) {
        return;
      }

      // Authenticate against the DB only.
      AuthBackendOrder authOrder =
          getScmConfigValue(AUTH_BACKEND_ORDER, provider);
      // DB_ONLY leaves the default database provider as the only password check, so no external
      // provider is built.
      if (authOrder == AuthBackendOrder.DB_ONLY) {
        return;
      }

      // Check we have enough config to enable authentication against the other
      // mechanism.
      String ldapUrl,
      bindDn,
      bindPw,
      ldapDnPattern,
      userSearchBase,
      userSearchFilter,
      groupSearchBase,
      groupSearchFilter;

      ldapUrl = getScmConfigValue(ScmParams.LDAP_URL, provider);
      bindDn = getScmConfigValue(ScmParams.LDAP_BIND_DN, provider);
      bindPw = getScmConfigValue(ScmParams.LDAP_BIND_PW, provider);
      ldapDnPattern =
          getScmConfigValue(ScmParams.LDAP_DN_PATTERN, provider);
      userSearchBase = getScmConfigValue(
          ScmParams.LDAP_USER_SEARCH_BASE, provider);
      userSearchFilter = getScmConfigValue(
          ScmParams.LDAP_USER_SEARCH_FILTER, provider);
      groupSearchBase = getScmConfigValue(
          ScmParams.LDAP_GROUP_SEARCH_BASE, provider);
      groupSearchFilter = getScmConfigValue(
          ScmParams.LDAP_GROUP_SEARCH_FILTER, provider);
      String ntDomain = getScmConfigValue(ScmParams.NT_DOMAIN, provider);
      String authScript = getScmConfigValue(ScmParams.AUTH_SCRIPT, provider);
      String pamServiceName = getScmConfigValue(ScmParams.PAM_SERVICE_NAME, provider);
      // PAM needs only a service name. Other types except SCRIPT need an LDAP URL plus at least
      // one of DN pattern, user search base or NT domain. For example, a URL with only a user
      // search base passes, while an empty URL fails.
      if (externalType == ExternalAuthType.PAM) {
        // As long as a service name is provided, default to using PAM for authentication
        if (StringUtils.isEmpty(pamServiceName)) {
          throw new RuntimeException("PAM configuration is incomplete");
        }
      } else if ((StringUtils.isEmpty(ldapUrl) ||
              (StringUtils.isEmpty(ldapDnPattern) &&
                  StringUtils.isEmpty(userSearchBase) &&
                  StringUtils.isEmpty(ntDomain))) &&
              ExternalAuthType.SCRIPT != externalType) {
        throw new RuntimeException("LDAP configuration is incomplete");
      }

      // Gives an empty list when no LDAP URL is set, as can happen for SCRIPT or PAM.
      List<String> ldapUrls = getLdapUrlsList(ldapUrl);
      ProviderManager mgr =
          (ProviderManager) getApplicationContext().getBean(AUTH_MANAGER_ALIAS);
      // Stays null if the external type matches none of the four branches. checkNotNull then
      // throws, and the catch falls back to database-only behaviour.
      CmfAuthenticationProvider cmfAuthProvider = null;

      if (externalType == ExternalAuthType.ACTIVE_DIRECTORY) {
        // For this type the NT domain form of the provider is used and a non-empty DN pattern is
        // ignored, with a warning.
        if (!StringUtils.isEmpty(ldapDnPattern)) {
          LOG.warn("LDAP configuration settings were ambiguous: both an NT domain and " +
              "LDAP DN pattern were specified. Defaulting to authenticate against ActiveDirectory");
        }
        cmfAuthProvider = new CmfLdapAuthenticationProvider(ntDomain, ldapUrls);
        LOG.info("Using ActiveDirectory authentication with NT domain {}", ntDomain);
      } else  if (externalType == ExternalAuthType.LDAP) {
        cmfAuthProvider = new CmfLdapAuthenticationProvider(ldapUrls, bindDn, bindPw, ldapDnPattern,
            userSearchBase, userSearchFilter, groupSearchBase, groupSearchFilter);
        LOG.info("Using LDAP authentication with properties: DN pattern=(" + ldapDnPattern +
            ") user search base=(" + userSearchBase + ") user search filter=(" + userSearchFilter +
            ") group search base=(" + groupSearchBase + ") group search filter=(" +
            groupSearchFilter + ")");
        AuthorizationBackendOrder authorOrder =
            getScmConfigValue(AUTHOR_BACKEND, provider);
        // When Kerberos is active and authorization is not DB_ONLY, users who log in by Kerberos
        // are loaded through this LDAP provider. The Kerberos provider and its user details
        // service are given the same loader.
        if (kerberosAuthProvider != null && authorOrder != AuthorizationBackendOrder.DB_ONLY) {
          LOG.info("Enabling LDAP authorzation for Kerberos authentication");
          kerberosAuthProvider.setCmfUserLoader((CmfLdapAuthenticationProvider) cmfAuthProvider);
          CMFKerberosUserDetailsService uds = (CMFKerberosUserDetailsService)
              kerberosAuthProvider.getUserDetailsService();
          uds.setCmfUserLoader(kerberosAuthProvider.getCmfUserLoader());
        }
      } else if (externalType == ExternalAuthType.SCRIPT) {
        if (StringUtils.isEmpty(authScript)) {
          throw new RuntimeException("External authentication requested but " +
              "script not specified");
        }
        cmfAuthProvider = new CmfExternalScriptAuthenticationProvider(authScript);
        LOG.info("Using External authentication with program: {}", authScript);
      } else if (externalType == ExternalAuthType.PAM) {
        LOG.info("Enabling PAM authentication");
        cmfAuthProvider = new CmfPamAuthenticationProvider(pamServiceName);
        AuthorizationBackendOrder authorOrder =
            getScmConfigValue(AUTHOR_BACKEND, provider);
        // Same linking as in the LDAP branch: the PAM provider becomes the user loader for
        // Kerberos logins unless authorization is DB_ONLY.
        if (kerberosAuthProvider != null && authorOrder != AuthorizationBackendOrder.DB_ONLY) {
          LOG.info("Enabling PAM authorization for Kerberos authentication");
          kerberosAuthProvider.setCmfUserLoader((CmfPamAuthenticationProvider) cmfAuthProvider);
          CMFKerberosUserDetailsService uds = (CMFKerberosUserDetailsService)
              kerberosAuthProvider.getUserDetailsService();
          uds.setCmfUserLoader(kerberosAuthProvider.getCmfUserLoader());
        }
      }

      Preconditions.checkNotNull(cmfAuthProvider);
      // The provider has to be initialized before it is placed in the manager's list, where it can
      // start receiving login attempts.
      cmfAuthProvider.initialize(emf, new UserMapper(emf, sdp.getOperationsManager()), spts);
      // Changes the manager's live provider list according to the backend order and sets the
      // database provider's reject rules.
      configureAuthProviders(mgr.getProviders(), cmfAuthProvider, authOrder);

    } catch (Exception e) {
      cmss.setAuthConfigurationFailed();
      LOG.error("Failed to configure external authentication. " +
        "Server will act as if 'Database Only' authentication has been configured.", e);
    } finally {
      em.close();
    }
  }

  /*
   * Parse ldapUrl to allow multiple LDAP URLs to be specified in the config.
   * Input string is of following format
   * "ldap://dc1.corp.example ldap://dc2.corp.example ldap://dc3.corp.example"
   * delimited by space.
   * Also the following variants are supported:
   * LDAP://dc1.corp.example
   * LdAP://dc2.corp.example
   * LDAPS://dc3.corp.example
   */
  @VisibleForTesting
  static List<String> getLdapUrlsList(String ldapUrl) {
    List<String> localList = Lists.newArrayList();

    if (!StringUtils.isEmpty(ldapUrl)) {
      // Character classes match the scheme in any letter case, with an optional s, so the original
      // spelling found in the input is kept in the output.
      Pattern pattern = Pattern.compile("(l|L)(d|D)(a|A)(p|P)(s|S){0,1}://");
      Matcher m = pattern.matcher(ldapUrl);

      List<String> matcherList = Lists.newArrayList();
      while (m.find()) {
        matcherList.add(m.group());
      }

      String[] data = pattern.split(ldapUrl);
      int matcherCount = 0;
      for (String s : data) {
        // split yields an empty leading piece when the string starts with a scheme. Skipping it
        // without moving matcherCount pairs each non-empty piece with the next matched scheme, in
        // order.
        if (s.length() == 0) {
          continue;
        }
        // Since the pattern was removed from the string, add the pattern
        localList.add(matcherList.get(matcherCount) + s.trim());
        matcherCount++;
      }
      localList = ImmutableList.copyOf(localList);
    }
    return localList;
  }

  @VisibleForTesting
  void configureSAMLAuthentication(CmfEntityManager em, DbConfigContainerConfigProvider provider)
      throws UnknownHostException, MalformedURLException, MetadataProviderException {
        // Every validation must be in the CHECK state. Anything else throws, and
        // initializeAuthentication catches that as a failed auth configuration.
        Collection<Validation> validations = new SAMLValidator().validate(
            sdp.getServiceHandlerRegistry(),
          ValidationContext.of(em.getScmConfigProvider().getConfigContainer()));
        for (Validation validation : validations) {
          if (validation.getState() != ValidationState.CHECK) {
            throw new RuntimeException("SAML configuration is invalid: " + validation.getMessage());
          }
        }
        String metadataPath = getScmConfigValue(ScmParams.SAML_METADATA, provider);
        String keystorePath = getScmConfigValue(ScmParams.SAML_KEYSTORE, provider);
        String keystorePassword = getScmConfigValue(ScmParams.SAML_KEYSTORE_PASSWORD, provider);
        String keyAlias = getScmConfigValue(ScmParams.SAML_KEY_ALIAS, provider);
        String keyPassword = getScmConfigValue(ScmParams.SAML_KEY_PASSWORD, provider);
        String entityId = getScmConfigValue(ScmParams.SAML_ENTITY_ID, provider);
        String entityAlias = getScmConfigValue(ScmParams.SAML_ENTITY_ALIAS, provider);
        String entityBaseUrl = getScmConfigValue(ScmParams.SAML_ENTITY_BASE_URL, provider);
        SAMLBinding binding = getScmConfigValue(ScmParams.SAML_RESPONSE_BINDING, provider);
        SAMLSignAlgo signAlgo = getScmConfigValue(ScmParams.SAML_SIGNATURE_ALGO, provider);

        // Use a JKS key manager to dynamically switch keystores
        JKSKeyManager km = new JKSKeyManager(new FileSystemResource(keystorePath), keystorePassword,
            ImmutableMap.of(keyAlias, keyPassword), keyAlias);
        KeyManagerProxy kmp = getApplicationContext().getBean(KeyManagerProxy.class);
        kmp.setKeyManager(km);

        // Add the metadata from CM
        MetadataManager mm = getApplicationContext().getBean(CachingMetadataManager.class);

        MetadataGenerator generator = new MetadataGenerator();
        generator.setKeyManager(km);
        generator.setEntityId(entityId);
        // When no base URL is configured, the server's own URL is used. Only null triggers this
        // default.
        if (entityBaseUrl == null) {
          entityBaseUrl = CMURLEvaluator.getCmUrl(em).toString();
        }
        generator.setEntityBaseURL(entityBaseUrl);
        // The configured binding is listed first and the other one follows. PAOS appears only in
        // the plain SSO list.
        switch (binding) {
          case ARTIFACT:
            generator.setBindingsSSO(ImmutableList.of("artifact", "post", "paos"));
            generator.setBindingsHoKSSO(ImmutableList.of("artifact", "post"));
            break;
          case POST:
            generator.setBindingsSSO(ImmutableList.of("post", "artifact", "paos"));
            generator.setBindingsHoKSSO(ImmutableList.of("post", "artifact"));
            break;
          default:
            // Any binding other than ARTIFACT or POST aborts SAML setup.
            throw new RuntimeException("Unrecognised SAML Response Binding: " + binding.name());
        }

        ExtendedMetadata extendedMetadata = generator.generateExtendedMetadata();
        if (!StringUtils.isEmpty(entityAlias)) {
          extendedMetadata.setAlias(entityAlias);
        }
        // Sets the signature and digest algorithms as a matching pair. A value not listed leaves
        // the generator's defaults in place.
        switch (signAlgo) {
          case RSA_SHA1:
            extendedMetadata.setSigningAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
            extendedMetadata.setDigestMethodAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
            break;
          case RSA_SHA256:
            extendedMetadata.setSigningAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            extendedMetadata.setDigestMethodAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");
            break;
          case RSA_SHA384:
            extendedMetadata.setSigningAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
            extendedMetadata.setDigestMethodAlgorithm("http://www.w3.org/2001/04/xmldsig-more#sha384");
            break;
          case RSA_SHA512:
            extendedMetadata.setSigningAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
            extendedMetadata.setDigestMethodAlgorithm("http://www.w3.org/2001/04/xmlenc#sha512");
            break;
          default:
        }
        extendedMetadata.setSignMetadata(true);
        generator.setExtendedMetadata(extendedMetadata);

        // The generated local service provider metadata is served from memory and registered as
        // the hosted SP, identified by its entity ID.
        EntityDescriptor descriptor = generator.generateMetadata();
        MetadataMemoryProvider mmp = new MetadataMemoryProvider(descriptor);
        mmp.initialize();
        ExtendedMetadataDelegate delegate = new ExtendedMetadataDelegate(mmp, extendedMetadata);
        mm.addMetadataProvider(delegate);
        mm.setHostedSPName(descriptor.getEntityID());

        // Load external metadata from the configured file
        FilesystemMetadataProvider fmp = new FilesystemMetadataProvider(new File(metadataPath));
        fmp.setParserPool(getApplicationContext().getBean(StaticBasicParserPool.class));
        fmp.initialize();
        delegate = new ExtendedMetadataDelegate(fmp);
        mm.addMetadataProvider(delegate);
        // The refresh makes the manager load both providers added above.
        mm.refreshMetadata();
  }

  /**
   * Configures the authentication entry point with the authentication types currently available.
   */
  private void configureAuthEntryPoint(boolean isSpnegoEnabled) {
    // Explicitly initialize SPNEGO support for the entry point used for unauthenticated API calls.
    CmfApiAuthEntryPoint apiEntryPoint = (CmfApiAuthEntryPoint) getApplicationContext().getBean(
        API_ENTRY_POINT_ALIAS);
    // If the API entry point fails to initialize, an error is logged and the web entry point is
    // left unchanged.
    apiEntryPoint.initialize(true, isSpnegoEnabled);
    if (!apiEntryPoint.isInitialized()) {
      LOG.error("Error configuring authentication entry point. API access may be broken.");
      return;
    }

    // Configure SPNEGO support for the entry point used for unauthenticated UI calls.
    CmfWebAuthEntryPoint webEntryPoint = (CmfWebAuthEntryPoint) getApplicationContext().getBean(
        WEB_ENTRY_POINT_ALIAS);
    webEntryPoint.setSpnegoEnabled(isSpnegoEnabled);

    LOG.info("SPNEGO authentication is " + (isSpnegoEnabled ? "enabled" : "not enabled"));
  }

  /**
   * Returns null without registering anything when no principal or keytab can be determined, or
   * when the provider does not report itself initialized. A failure of the ticket validator throws
   * IllegalStateException instead.
   */
  private DoAsAuthenticationProvider configureKerberosAuthentication(
      final CmfEntityManager em, final DbConfigContainerConfigProvider provider) {

    LOG.info("Initializing Kerberos authentication provider");
    SunJaasKerberosTicketValidator ticketValidator = new SunJaasKerberosTicketValidator();

    String principal = getScmConfigValue(KRB_AUTH_PRINCIPAL, provider);
    // An explicit principal is used as it is. Otherwise the generated default principal is used
    // and its keytab is written first, which throws IllegalStateException when that fails.
    if (StringUtils.isNotEmpty(principal)) {
      ticketValidator.setServicePrincipal(principal);
    } else {
      // If unset, default the principal generated by SCM.
      try {
        String defaultPrincipal = SecurityUtils.getScmHttpPrincipal(sdp);
        LOG.info("Kerberos authentication will use default principal: " + defaultPrincipal);

        ticketValidator.setServicePrincipal(defaultPrincipal);
        SecurityUtils.writeScmHttpKeytab(em, sdp);
      } catch (UnknownHostException e) {
        LOG.error("Service principal is empty. Not initializing Kerberos authentication.");
        return null;
      } catch (IllegalStateException e) {
        LOG.error(
            "Failed to retrieve SCM HTTP keytab. You must manually set KRB_AUTH_PRINCIPAL " +
                "and KRB_AUTH_KEYTAB.", e);
        return null;
      }
    }

    // The keytab path comes from the same helper in both branches, so an explicit principal also
    // relies on this file.
    String keytabFile = SecurityUtils.getScmHttpKeytabFile(sdp);
    if (StringUtils.isNotEmpty(keytabFile)) {
      ticketValidator.setKeyTabLocation(new FileSystemResource(keytabFile));
    } else {
      LOG.error("Keytab location is empty. Not initializing Kerberos authentication.");
      return null;
    }

    try {
      // afterPropertiesSet checks the principal and keytab that were set above. Its failure is
      // rethrown unchecked and ends up in the caller's catch.
      ticketValidator.afterPropertiesSet();
    } catch (Exception e) {
      LOG.error("Failed to initialize Kerberos ticket validator: ", e);
      throw new IllegalStateException(e);
    }

    CMFUserDetailsService userDetailsService = (CMFUserDetailsService)
        getApplicationContext().getBean(CMF_USER_DETAILS_SERVICE_ALIAS);
    // The Kerberos user details service delegates to the standard service bean fetched by alias.
    CMFKerberosUserDetailsService kerberosUds = new CMFKerberosUserDetailsService(emf);
    kerberosUds.setDelegateUds(userDetailsService);

    DoAsAuthenticationProvider authProvider = new DoAsAuthenticationProvider();
    authProvider.setTicketValidator(ticketValidator);
    authProvider.setUserDetailsService(kerberosUds);

    String proxyUser = getScmConfigValue(ScmParams.PROXYUSER_KNOX_PRINCIPAL, provider);
    if (StringUtils.isNotBlank(proxyUser)) {
      List<String> proxyGroupsList =
          getScmConfigValue(ScmParams.PROXYUSER_KNOX_GROUPS, provider);
      List<String> proxyHostsList =
          getScmConfigValue(ScmParams.PROXYUSER_KNOX_HOSTS, provider);
      List<String> proxyUsersList =
          getScmConfigValue(ScmParams.PROXYUSER_KNOX_USERS, provider);

      // A missing list becomes an empty set, and duplicate entries collapse. For example, groups
      // [a, a, b] become {a, b}.
      Set<String> proxyGroups = proxyGroupsList != null ?
              Sets.newHashSet(proxyGroupsList) : ImmutableSet.<String> of();
      Set<String> proxyHosts = proxyHostsList != null ?
              Sets.newHashSet(proxyHostsList) : ImmutableSet.<String> of();
      Set<String> proxyUsers = proxyUsersList != null ?
              Sets.newHashSet(proxyUsersList) : ImmutableSet.<String> of();

      authProvider.addProxyUserConfig(proxyUser, proxyGroups, proxyHosts, proxyUsers);
    }

    if (!authProvider.isInitialized()) {
      LOG.error("Failed to initialize Kerberos authentication provider. " +
          "Check your Kerberos settings.");
      return null;
    }

    // Register the Kerberos provider with the authentication manager.
    ProviderManager mgr = (ProviderManager) getApplicationContext().getBean(AUTH_MANAGER_ALIAS);
    // Appended before configureAuthProviders runs, so later appends go after Kerberos, while
    // LDAP_THEN_DB still puts the external provider at index 0.
    mgr.getProviders().add(authProvider);

    LOG.info("Kerberos authentication provider initialized");
    return authProvider;
  }

  @VisibleForTesting
  static void configureAuthProviders(List<AuthenticationProvider> providers,
      CmfAuthenticationProvider cmfAuthProvider, AuthBackendOrder authOrder) {
    // Requires that index 0 holds the DAO database provider. The reference is taken before any
    // insert, so it stays valid when LDAP_THEN_DB shifts that provider to index 1.
    DaoAuthenticationProvider dbProvider = (DaoAuthenticationProvider) providers.get(0);
    EnumSet<DatabaseUserDetailsChecker.RejectTypes> rejectTypes =
        EnumSet.noneOf(DatabaseUserDetailsChecker.RejectTypes.class);

    switch (authOrder) {
      // The external provider goes after the database provider, and the database checker rejects
      // EXTERNAL users. An example list is [db, kerberos, ldap].
      case DB_THEN_LDAP:
        rejectTypes = EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL);
        providers.add(cmfAuthProvider);
        LOG.info("Authenticating against database, then LDAP");
        break;
      // Inserting at index 0 makes the external provider be tried first. An example list is [ldap,
      // db, kerberos].
      case LDAP_THEN_DB:
        rejectTypes = EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL);
        providers.add(0, cmfAuthProvider);
        LOG.info("Authenticating against LDAP, then database");
        break;
      // The database still takes part, but its checker rejects both EXTERNAL users and NON_ADMINS.
      case LDAP_ONLY:
        rejectTypes = EnumSet.of(
          DatabaseUserDetailsChecker.RejectTypes.EXTERNAL,
          DatabaseUserDetailsChecker.RejectTypes.NON_ADMINS);
        providers.add(cmfAuthProvider);
        LOG.info("Authenticating against LDAP, then admins from database");
        break;
      case EXTERNAL_ONLY_WITHOUT_DB_ADMINS:
        rejectTypes = EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.NON_INTERNAL);
        providers.add(cmfAuthProvider);
        LOG.info("Authenticating against LDAP only");
        break;
      // No provider is added and rejectTypes stays empty, so the checker below rejects nothing.
      case DB_ONLY:
        LOG.warn("Incorrectly called for DB_ONLY");
        break;
    }

    // Runs for every order, replacing the pre-authentication checks of the database provider.
    dbProvider.setPreAuthenticationChecks(new DatabaseUserDetailsChecker(rejectTypes));
  }

  /**
   * Hands the shared entity manager factory, service data provider and client protocol to every
   * WebController bean, and the heartbeat cache to every DebugController bean.
   */
  private void initializeControllers() {
    Collection<WebController> controllers =
        getApplicationContext().getBeansOfType(WebController.class).values();
    for(WebController controller : controllers) {
      controller.initialize(emf, sdp, cp);
    }

    Collection<DebugController> debugControllers =
        getApplicationContext().getBeansOfType(DebugController.class).values();
    for(DebugController controller : debugControllers) {
      controller.setHeartbeatHandlerInfoCache(heartbeatInfoCache);
    }
  }

  /**
   * Disable 'Remember Me' authentication on the default authentication filter.
   */
  private void disableRememberMeAuth() {
    UsernamePasswordAuthenticationFilter filter =
        (UsernamePasswordAuthenticationFilter)
            getApplicationContext().getBean(DEFAULT_AUTHENTICATION_FILTER_BEAN);

    if (filter == null) {
      LOG.warn("Could not find default authentication filter: 'Remember Me' cannot be disabled.");
    } else {
      // With the null implementation, this filter no longer issues or honours remember-me logins.
      filter.setRememberMeServices(new NullRememberMeServices());
    }
  }

  // Limit the number of concurrent sessions of a user
  private void limitConcurrentSessions(Long maxSessions) {
    // Map to Spring constants
    if (maxSessions == 0) {
      // Zero in the stored configuration means no limit, which Spring's strategy expresses as -1.
      // So 0 becomes -1, while 3 stays 3 sessions per user.
      maxSessions = -1L;
    }

    ConcurrentSessionControlAuthenticationStrategy cscs =
        getApplicationContext().getBean(ConcurrentSessionControlAuthenticationStrategy.class);
    cscs.setMaximumSessions(maxSessions.intValue());
  }

  @VisibleForTesting
  ApplicationContext getApplicationContext() {
    // Package-private and non-final, so tests can override it to supply their own context.
    return AppContext.getApplicationContext();
  }

}
