/*
 * Spring configuration that builds server-wide singletons, several of them from SCM configuration
 * read through a short read-only CmfEntityManager transaction that is closed in finally. Bean
 * methods look up their dependencies through the ApplicationContext stored by
 * setApplicationContext rather than through parameters. The agent TLS setup is central:
 * sslContextFactory is built from database settings, then handed to the HeartbeatRequester and to
 * the agent AsyncHttpClient. That factory is null when agent TLS is off, and the
 * HeartbeatRequester bean is null when explicit heartbeats are disabled.
 */
package com.wellerix.server.cmf.config.components;

import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.AutoUpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmon.ReusableEventStoreClientFactory;
import com.wellerix.enterprise.DatabaseSizeGauge;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.TLSUtil;
import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.cmf.log.LogSearchThrottleRequestFilter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.security.KeyStore;
import java.util.concurrent.Semaphore;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.specific.SpecificRecordBase;
import org.apache.commons.lang.StringUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class BeanConfiguration implements ApplicationContextAware {
  private static Logger LOG = LoggerFactory.getLogger(BeanConfiguration.class);
  /**
   * The same name registers the semaphore bean and looks it up in newServiceHandlerRegistry, so
   * both use one instance.
   */
  public static final String COMMAND_REQUESTS_BEAN_NAME = "commandRequestsBean";

  /**
   * Bean methods that call context.getBean depend on Spring having set this first.
   */
  private ApplicationContext context;

  /**
   * ObjectMapper bean
   */
  @Bean
  public ObjectMapper getObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    // Every SpecificRecordBase subclass is serialized using the annotations of
    // JsonUtil.AvroNoSchemaFieldMixIn.
    objectMapper.getSerializationConfig()
        .addMixInAnnotations(SpecificRecordBase.class, JsonUtil.AvroNoSchemaFieldMixIn.class);

    return objectMapper;
  }

  /**
   * SslContextFactory bean
   */
  @Bean(name="sslContextFactory")
  public SslContextFactory getSslContextFactory(
      EntityManagerFactory emf, ClientProtocol clientProtocol,
      HeartbeatRequester hbRequester, CommandLineOptionsConfiguration commandLine) {
    // Stays null when agent TLS is off; that null is returned as the bean and passed to the
    // heartbeat requester and the agent client.
    SslContextFactory sslContextFactory = null;
    // Set up the agent<->server mTLS config parameters
    clientProtocol.processCommandLine(commandLine);
    ScmDbValueStore scmDbValueStore = context.getBean(ScmDbValueStore.class);
    scmDbValueStore.resetConfigGeneration();
    CmfEntityManager em = new CmfEntityManager(emf);
    boolean isAgentTLS = false;
    try {
      // Only reads are done here, so a rollback-only transaction is enough.
      em.beginForRollbackAndReadonly();
      DbConfigContainerConfigProvider provider = em.getScmConfigProvider();
      isAgentTLS = ScmHandler.getScmConfigValue(ScmParams.AGENT_TLS, provider);
      if (isAgentTLS) {
        LOG.info("Agent connections will use TLS");
        sslContextFactory = new SslContextFactory();
        // keyStoreType
        String keyStoreType = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_TYPE, provider).getString();
        // Example: an empty type falls back to KeyStore.getDefaultType(), the JVM's default
        // keystore type.
        if (StringUtils.isNotEmpty(keyStoreType)) {
          LOG.info("CM keystore type set to: " + keyStoreType);
          sslContextFactory.setKeyStoreType(keyStoreType);
        } else {
          keyStoreType = KeyStore.getDefaultType();
          LOG.info("CM keystore type set to system default: " + keyStoreType);
          sslContextFactory.setKeyStoreType(keyStoreType);
        }
        // keyStorePath
        String keyStore = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_PATH, provider);
        // A null or empty path leaves the factory's keystore path unset; the same rule applies to
        // the password and truststore values below.
        if (keyStore != null && keyStore.length() != 0) {
          sslContextFactory.setKeyStorePath(keyStore);
        }
        // keyStorePassword
        String keyPassword = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_PASSWORD, provider);
        if (keyPassword != null && keyPassword.length() != 0) {
          sslContextFactory.setKeyStorePassword(keyPassword);
        }
        // trustStorePath
        String trustStore = ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PATH, provider);
        if (trustStore != null && trustStore.length() != 0) {
          sslContextFactory.setTrustStorePath(trustStore);
        }
        // trustStorePassword
        String trustPassword = ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PASSWORD, provider);
        if (trustPassword != null && trustPassword.length() != 0) {
          sslContextFactory.setTrustStorePassword(trustPassword);
        }
        // setNeedClientAuth
        boolean need_agent_validation = ScmHandler.getScmConfigValue(ScmParams.NEED_AGENT_VALIDATION, provider);
        // When true, agents must present a client certificate during the handshake.
        sslContextFactory.setNeedClientAuth(need_agent_validation);
        // Disable insecure ciphers
        TLSUtil.disableInsecureCiphers(sslContextFactory);
        // set TLS Versions list
        String tlsVersions =
            EnumParamSpec.getEnumConfigFileString(
                ScmHandler.getScmConfigValue(ScmParams.TLS_VERSIONS, provider));
        // A null version string throws NullPointerException here and aborts creation of this bean.
        Preconditions.checkNotNull(tlsVersions);
        TLSUtil.setSupportedTlsVersions(sslContextFactory, tlsVersions);
        try {
          // A start failure is only logged; the factory is still returned and used.
          sslContextFactory.start();
        } catch (Exception e) {
          LOG.error("SSL init failure", e);  // TODO-- handle this better
        }
      }
    } finally {
      em.close();
    }
    // hbRequester is null when newHeartbeatRequester disabled it.
    if (hbRequester != null) {
      hbRequester.reinit(sslContextFactory);
    }
    return sslContextFactory;
  }

  /**
   * AsyncHttpClient bean for communication with agent(s)
   */
  @Bean(name="agentAsyncClient")
  public AsyncHttpClient newAsyncHttpClientForAgent(@Autowired SslContextFactory sslContextFactory) {
    String maxConnectionsProperty = "com.wellerix.server.cmf.log.LogSearcher.MAX_TOTAL_CONNECTIONS";
    int defaultMaxConnections = 500;
    // Example: with no system property set the limit is 500; Integer.getInteger also falls back to
    // 500 when the value is not an integer.
    int maxTotalConnections = Integer.getInteger(maxConnectionsProperty, defaultMaxConnections);
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
        .addRequestFilter(new LogSearchThrottleRequestFilter(maxTotalConnections));
    // Without a TLS factory the client is built without setting an SSL context.
    if (sslContextFactory != null) {
      builder.setSslContext(new ArtifactDownloaderHelper().wrapSslContext(sslContextFactory.getSslContext()));
    }
    DefaultAsyncHttpClientConfig asyncHttpClientConfig = builder.build();
    return Dsl.asyncHttpClient(asyncHttpClientConfig);
  }

  /**
   * HeartbeatRequester bean
   */
  @Bean
  public HeartbeatRequester newHeartbeatRequester() {
    String cfg = System.getProperty("cmf.heartbeat.enableExplicit");
    // Any case of "false" disables the bean before the database is consulted; any other value, or
    // none, defers to the HEARTBEAT_REQUESTER setting.
    if ("false".equalsIgnoreCase(cfg)) {
      return null;
    }
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      Boolean eager_heartbeat = ScmHandler.getScmConfigValue(ScmParams.HEARTBEAT_REQUESTER, em.getScmConfigProvider());
      // A false setting yields null, so injection points must accept a missing requester.
      return eager_heartbeat ?
          new HeartbeatRequester(null) : null;
    } finally {
      em.close();
    }
  }

  @Bean(name = COMMAND_REQUESTS_BEAN_NAME)
  public Semaphore newCommandRequestsSemaphore() {
    // Starts with zero permits, so acquire calls block until something releases a permit.
    return new Semaphore(0);
  }

  @Bean
  public SupportedLocale getSupportedLocale() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      String locale = ScmHandler.getScmConfigValue(ScmParams.LOCALE, em.getScmConfigProvider());
      SupportedLocale sl = SupportedLocale.fromString(locale);
      if (sl != null) {
        return sl;
      }
      // A locale that SupportedLocale.fromString does not recognize falls back to English.
      return SupportedLocale.ENGLISH;
    } finally {
      em.close();
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.context = applicationContext;
  }

  @Bean
  public ServiceHandlerRegistry newServiceHandlerRegistry() {
    Semaphore commandRequests = context.getBean(COMMAND_REQUESTS_BEAN_NAME, Semaphore.class);
    FeatureManager featureManager = context.getBean(FeatureManager.class);
    ScmDbValueStore scmDbValueStore = context.getBean(ScmDbValueStore.class);
    return new ServiceHandlerRegistry(null, commandRequests,
        featureManager);
  }

  @Bean
  public ReusableEventStoreClientFactory newEventStoreClientFactory() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    ServiceHandlerRegistry shr = context.getBean(ServiceHandlerRegistry.class);
    return new ReusableEventStoreClientFactory(emf, shr);
  }

  @Bean
  public AutoUpgradeHandlerRegistry newAutoUpgradeHandlerRegistry() {
    CurrentUserManager currentUserManager = context.getBean(CurrentUserManager.class);
    return new AutoUpgradeHandlerRegistry(currentUserManager);
  }

  @Bean
  public UpgradeHandlerRegistry newUpgradeHandlerRegistry() {
    return new UpgradeHandlerRegistry();
  }

  @Bean
  public AgentResultFetcher newAgentResultFetcher() {
    return new AgentResultFetcher();
  }

  @Bean
  @Scope("prototype")
  public CmfEntityManager newCmfEntityManager() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    return new CmfEntityManager(emf);
  }

  @Bean
  public DatabaseSizeGauge newDatabaseSizeGauge() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    return new DatabaseSizeGauge(emf);
  }

  @Bean
  public CdhExecutorFactory newCdhExecutorFactory() {
    // If MGMT_HOME is unset, getenv returns null and each File resolves its directory against the
    // working directory before being made absolute.
    String mgmtHome = System.getenv("MGMT_HOME");
    ImmutableMap<CdhVersion, String> cdhPaths = ImmutableMap.of(
      CdhVersion.CDH5, new File(mgmtHome, CDHUrlClassLoader.getCdh5Directory()).getAbsolutePath(),
      CdhVersion.CDH6, new File(mgmtHome, CDHUrlClassLoader.getCdh6Directory()).getAbsolutePath(),
      CdhVersion.CDH7, new File(mgmtHome, CDHUrlClassLoader.getCdh7Directory()).getAbsolutePath()

    );
    return new CdhExecutorFactory(cdhPaths, null, null);
  }

  @Bean
  public DatabaseExecutor databaseExecutor() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    return new DatabaseExecutor(emf);
  }

  /**
   * Registered under the explicit name cmGlobalEnvBean rather than the method name.
   */
  @Bean("cmGlobalEnvBean")
  public CmGlobalEnv newCmGlobalEnv(CommandLineOptionsConfiguration commandLineOptions) {
    return new CmGlobalEnv(commandLineOptions);
  }

}
