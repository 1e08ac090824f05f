/*
 * Defines the Spring beans shared across the server: a JSON mapper for Avro records, an HTTP
 * client for agent requests with a throttling request filter, a heartbeat requester that can be
 * switched off, a semaphore for command requests, the configured locale, and several registries
 * and entity managers. Some bean methods look up other beans through the stored application
 * context instead of taking them as parameters. Because of this, the service handler registry
 * depends on the heartbeat requester and the semaphore, and the event store client factory depends
 * on that registry.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmon.ReusableEventStoreClientFactory;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.log.LogSearchThrottleRequestFilter;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

import java.util.concurrent.Semaphore;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.specific.SpecificRecordBase;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Configuration beans that can be autowired in other beans
 */
@Configuration
public class BeanConfiguration implements ApplicationContextAware {
  
  /** Name of the Semaphore bean to be used when making command requests. */
  public static final String COMMAND_REQUESTS_BEAN_NAME = "commandRequestsBean";
  
  /**
   * Set by Spring through setApplicationContext; every bean method that calls context.getBean
   * relies on that having happened first.
   */
  private ApplicationContext context;
  
  @Bean
  public ObjectMapper getObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    // We add this mixin to all abstract avro objects. See JsonUtil for more
    // details.
    objectMapper.getSerializationConfig().addMixInAnnotations(
        SpecificRecordBase.class, JsonUtil.AvroNoSchemaFieldMixIn.class);
    return objectMapper;
  }

  @Bean(name="agentAsyncClient")
  public AsyncHttpClient newAsyncHttpClientForAgent() {
    // Total connection limit, overridable through a system property.
    String maxConnectionsProperty =
        "com.wellerix.server.cmf.log.LogSearcher.MAX_TOTAL_CONNECTIONS";
    // Integer.getInteger returns this default when the property is absent or not a valid integer;
    // for example, -D...MAX_TOTAL_CONNECTIONS=200 yields 200, and -D...=abc yields 500.
    int defaultMaxConnections = 500;
    int maxTotalConnections = Integer.getInteger(maxConnectionsProperty,
                                                 defaultMaxConnections);

    // The single limit is handed to LogSearchThrottleRequestFilter, so every request made through
    // this client goes through that filter.
    AsyncHttpClientConfig asyncHttpClientConfig =
        new AsyncHttpClientConfig.Builder()
        .addRequestFilter(new LogSearchThrottleRequestFilter(maxTotalConnections))
        .build();

    return new AsyncHttpClient(asyncHttpClientConfig);
  }

  @Bean
  public HeartbeatRequester newHeartbeatRequester() {
    String cfg = System.getProperty("cmf.heartbeat.enableExplicit");
    // A missing or empty property leaves heartbeats enabled, and "true" in any case ("TRUE",
    // "True") does too; any other value, such as "false" or "no", makes the bean method return
    // null.
    if (cfg != null && !cfg.isEmpty() && !"true".equalsIgnoreCase(cfg)) {
      return null;
    }
    return new HeartbeatRequester();
  }
  
  @Bean(name=COMMAND_REQUESTS_BEAN_NAME)
  public Semaphore newCommandRequestsSemaphore() {
    // Starts with zero permits, so acquire blocks until some other code releases a permit.
    return new Semaphore(0);
  }

  @Bean
  public SupportedLocale getSupportedLocale() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    final CmfEntityManager cmfEntityManager = new CmfEntityManager(emf);
    try {
      // The locale is only read, so the transaction is opened read-only and for rollback; the
      // finally block closes the entity manager even if the lookup throws.
      cmfEntityManager.beginForRollbackAndReadonly();
      String locale = ScmHandler.getScmConfigValue(ScmParams.LOCALE, cmfEntityManager.getScmConfigProvider());
      SupportedLocale sl = SupportedLocale.fromString(locale);
      // SupportedLocale.fromString returns null for a value it does not recognise, and in that
      // case English is used.
      if (sl != null) {
        return sl;
      } else {
        return SupportedLocale.ENGLISH;
      }
    } finally {
      cmfEntityManager.close();
    }
  }

  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.context = applicationContext;
  }

  @Bean
  public ServiceHandlerRegistry newServiceHandlerRegistry() {
    // Fetched from the context, so a change to the heartbeat or semaphore beans also changes what
    // this registry receives.
    HeartbeatRequester hbRequester = context.getBean(HeartbeatRequester.class);
    Semaphore commandRequests = context.getBean(COMMAND_REQUESTS_BEAN_NAME, Semaphore.class);
    return new ServiceHandlerRegistry(hbRequester, commandRequests);
  }

  @Bean
  public ReusableEventStoreClientFactory newEventStoreClientFactory() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    ServiceHandlerRegistry shr = context.getBean(ServiceHandlerRegistry.class);
    return new ReusableEventStoreClientFactory(emf, shr);
  }

  @Bean
  public UpgradeHandlerRegistry newUpgradeHandlerRegistry() {
    return new UpgradeHandlerRegistry();
  }

  @Bean
  public AgentResultFetcher newAgentResultFetcher() {
    return new AgentResultFetcher();
  }

  /**
   * Prototype scope means each lookup of this bean builds a new CmfEntityManager over the shared
   * EntityManagerFactory.
   */
  @Bean
  @Scope(value = "prototype")
  public CmfEntityManager newCmfEntityManager() {
    EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
    return new CmfEntityManager(emf);
  }
}
