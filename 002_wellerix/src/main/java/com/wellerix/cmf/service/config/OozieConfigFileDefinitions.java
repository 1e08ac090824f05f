package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;

/**
 * Oozie service handler config file definitions.
 */
public class OozieConfigFileDefinitions {

  /**
   * Property that receives the NameNode whitelist, written by the OozieWhiteListEvaluator of type
   * DFS_CONNECTOR. It is package-private rather than private so tests can compare generated keys
   * against it.
   */
  @VisibleForTesting
  static final String PROP_NN_WHITELIST = "oozie.service.HadoopAccessorService.nameNode.whitelist";

  /**
   * JobTracker whitelist property. The MAPREDUCE branch and the YARN branch each have a
   * ServiceTypeConditionalEvaluator that writes this same key. The branches are told apart only by
   * the service type string checked against OozieParams.MAPREDUCE_YARN.
   */
  @VisibleForTesting
  static final String PROP_JT_WHITELIST = "oozie.service.HadoopAccessorService.jobTracker.whitelist";

  /**
   * Default name-node for workflow actions, filled by OozieDefaultEvaluator with
   * DefaultType.DFS_CONNECTOR right after the NameNode whitelist. Unlike the job-tracker default,
   * it is not wrapped in a service-type check.
   */
  @VisibleForTesting
  static final String PROP_NN_DEFAULT = "oozie.actions.default.name-node";

  /**
   * Default job-tracker for actions. As with the whitelist, MAPREDUCE and YARN each have their own
   * OozieDefaultEvaluator writing this key inside their own service-type branch.
   */
  @VisibleForTesting
  static final String PROP_JT_DEFAULT = "oozie.actions.default.job-tracker";

  /**
   * Maps every authority to a Hadoop config directory. The value is "*=hadoop-conf" under a
   * MapReduce dependency and "*=yarn-conf" under YARN. It is emitted only for versions in
   * SERVICE_VERSIONS_SINCE_CDH4, because the property name is keyed by that range.
   */
  private static final String PROP_HADOOP_CONF_DIR =
    "oozie.service.HadoopAccessorService.hadoop.configurations";
  /**
   * Action config directory mapping. For versions in the half-open range CDH4_0_0 to CDH5_14_0 it
   * repeats the Hadoop conf mapping, for example "*=yarn-conf". For any version outside that range
   * the alternate writes "*=action-conf", which is built from ACTION_CONF_DIR, so renaming that
   * constant changes the generated value.
   */
  private static final String PROP_ACTION_CONF_DIR =
    "oozie.service.HadoopAccessorService.action.configurations";

  /**
   * Directory name used both in the action-configurations value ("*=action-conf") and as the
   * parent of the default action config file path. Sharing the constant keeps the property and the
   * file location in step.
   */
  public final static String ACTION_CONF_DIR = "action-conf";
  /**
   * File name inside the action config directory that OOZIE_ACTION_CONFIG_DEFAULT generates.
   */
  public final static String ACTION_CONF_DEFAULT_XML = "default.xml";
  /**
   * Evaluates to "action-conf/default.xml". That file's contents come only from the action safety
   * valve evaluator, so it is empty unless the valve is set.
   */
  public final static String ACTION_CONF_DEFAULT_XML_FULL_PATH = ACTION_CONF_DIR
    + "/" + ACTION_CONF_DEFAULT_XML;

  /**
   * Prefix placed before HDFS group-mapping property names so Oozie's GroupsService gets its own
   * copies. The names are taken as they were at CDH4_0_0, and the one literal case gives
   * oozie.service.GroupsService.hadoop.security.credential.provider.path, set since CDH5_5_0 to
   * ${hadoop.security.credential.provider.path}. All these entries apply only when the service has
   * an HDFS connector. The LDAP ones apply only when group mapping equals
   * org.apache.hadoop.security.LdapGroupsMapping, and the SSL truststore entries only when LDAP
   * SSL is true.
   */
  private static final String PROP_UGM_PREFIX = "oozie.service.GroupsService.";
  /**
   * Format with two %s slots, handed unfilled to ProxyUserEvaluator for the HUE proxy user. It is
   * also used for the KNOX proxy user, but only for versions since CDH7_0_0. The groups and hosts
   * for both come from the core settings proxy parameters.
   */
  private static final String OOZIE_PROXY_USER_FORMAT =
    "oozie.service.ProxyUserService.proxyuser.%s.%s";
  /**
   * Callback base URL key shared by all four callback factory methods. OOZIE_SITE uses the
   * SSL-aware pair for versions from CDH7_1_5 up to CDH7_2_0 or since CDH7_2_3, and the HTTP-only
   * pair for other versions. Within each pair, the HA predicate chooses the load balancer over the
   * server host.
   */
  private static final String OOZIE_SERVICE_CALLBACK_SERVICE_BASE_URL =
    "oozie.service.CallbackService.base.url";

  /**
   * Predicate to determine if spark-on-yarn is set up
   */
  public static ConfigEvaluationPredicate SPARK_CONDITION =
      ConditionalEvaluator.serviceHasDependency(OozieParams.SPARK_ON_YARN);
  
  /**
   * Oozie-site.xml
   */
  public static final List<ConfigEvaluator> OOZIE_SITE = ImmutableList.of(
    // set the database type and all related jdbc configs
    new DBDriverEvaluator(null,
        ImmutableRangeMap.of(
            Constants.SERVICE_ALL_VERSIONS_RANGE,
            "oozie.service.JPAService.jdbc.driver"),
        OozieParams.OOZIE_DATABASE_TYPE),
    new ParamSpecEvaluator(OozieParams.OOZIE_DATABASE_USER),
    new ParamSpecEvaluator(OozieParams.OOZIE_DATABASE_PASSWORD),
    new JdbcUrlEvaluator(null,
        ImmutableRangeMap.of(
            Constants.SERVICE_ALL_VERSIONS_RANGE,
            "oozie.service.JPAService.jdbc.url"),
        OozieParams.OOZIE_DATABASE_TYPE,
        OozieParams.OOZIE_DATA_DIR,
        OozieParams.OOZIE_DATABASE_NAME,
        OozieParams.OOZIE_DATABASE_HOST_PORT),
    // plugins and event listeners
    new OoziePluginsEvaluator(),

    new OozieEventListenerEvaluator(),
    ConditionalEvaluator.builder()
      .checkCondition(ConditionalEvaluator
                        .paramEvaluatesToValue(OozieParams.OOZIE_USE_JMS, Boolean.TRUE))
      .evaluators(new ParamSpecEvaluator
                    (OozieParams.OOZIE_JMS_BROKER,
                     "java.naming.factory.initial#org.apache.activemq." +
                     "jndi.ActiveMQInitialContextFactory;" +
                     "java.naming.provider.url#%s;" +
                     "connectionFactoryNames#ConnectionFactory"))
      .build(),
    ConditionalEvaluator.builder()
      .checkCondition(ConditionalEvaluator
                        .paramEvaluatesToValue(OozieParams.HIVE, null))
      .alternateEvaluators(new HardcodedConfigEvaluator
                             (ImmutableRangeMap
                                .of(Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0,
                                    "oozie.service.URIHandlerService." +
                                    "uri.handlers"),
                              "org.apache.oozie.dependency.FSURIHandler," +
                              "org.apache.oozie.dependency.HCatURIHandler"),
                           new HardcodedConfigEvaluator
                             (ImmutableRangeMap
                                .of(Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0,
                                    "oozie.service.HCatAccessorService." +
                                    "hcat.configuration"),
                              "hive-conf/hive-site.xml")).build(),
    new ParamSpecEvaluator(OozieParams.OOZIE_EXECUTOR_EXTENSION_CLASSES),
    new ParamSpecEvaluator(OozieParams.OOZIE_WORKFLOW_EXTENSION_SCHEMAS),
    new ParamSpecEvaluator(OozieParams.OOZIE_EMAIL_SMTP_HOST),
    new ParamSpecEvaluator(OozieParams.OOZIE_EMAIL_SMTP_PORT),
    new ConfigEvaluator[]{
      new ParamSpecEvaluator(OozieParams.OOZIE_EMAIL_FROM_ADDRESS),
      new ParamSpecEvaluator(OozieParams.OOZIE_EMAIL_SMTP_AUTH),
      new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_COORD_LOOKUP_INTERVAL),
      new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_COORD_NORMAL_DEFAULT_TIMEOUT),
      new ParamSpecEvaluator(OozieParams.OOZIE_SHARELIB_ROOTDIR, "%s/share/lib"),
      ConditionalEvaluator.builder().expectedValue(OozieParams.OOZIE_EMAIL_SMTP_AUTH, true)
        .evaluators(new ParamSpecEvaluator(OozieParams.OOZIE_EMAIL_SMTP_USERNAME),
                    new ParamSpecEvaluator(OozieParams.OOZIE_EMAIL_SMTP_PASSWORD))
        .build(),
      new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_CALLABLEQUEUESERVICE_CALLABLE_CONCURRENCY),
      new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_CALLABLEQUEUESERVICE_QUEUE_SIZE),
      new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_CALLABLEQUEUESERVICE_THREADS),
      new ParamSpecEvaluator(OozieParams.OOZIE_PURGESERVICE_OLDER_THAN),
      new ParamSpecEvaluator(OozieParams.OOZIE_PURGESERVICE_COORD_OLDER_THAN),
      new ParamSpecEvaluator(OozieParams.OOZIE_PURGESERVICE_BUNDLE_OLDER_THAN),
      new ParamSpecEvaluator(OozieParams.OOZIE_PURGESERVICE_PURGE_OLD_COORD_ACTION),
      new ParamSpecEvaluator(MonitoringParams.OOZIE_JOB_METRICS_COLLECTION_INTERVAL),
      new ParamSpecEvaluator(OozieParams.LAUNCHER_DEFAULT_VCORES),
      new ParamSpecEvaluator(OozieParams.LAUNCHER_DEFAULT_MEMORY),
      new ParamSpecEvaluator(OozieParams.LAUNCHER_DEFAULT_QUEUE),
      new ParamSpecEvaluator(OozieParams.LAUNCHER_DEFAULT_MAX_ATTEMPTS),
      new ProxyUserEvaluator(OOZIE_PROXY_USER_FORMAT, "HUE", null,
        CoreSettingsParams.HUE_PROXY_GROUPS, CoreSettingsParams.HUE_PROXY_HOSTS, true),
      ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0))
        .evaluators(new ProxyUserEvaluator(OOZIE_PROXY_USER_FORMAT, "KNOX", null,
                  CoreSettingsParams.KNOX_PROXY_GROUPS, CoreSettingsParams.KNOX_PROXY_HOSTS, true,
                  ProxyUserParamSpecs.ProxyUserType.KNOX.getProxyUser()))
        .build(),
      new OozieWhiteListEvaluator(OozieWhiteListEvaluator.WhiteListType.DFS_CONNECTOR, PROP_NN_WHITELIST),
      new OozieDefaultEvaluator(OozieDefaultEvaluator.DefaultType.DFS_CONNECTOR, PROP_NN_DEFAULT),
      // With federation, both "hdfs" and "viewfs" are listed as supported filesystems.
      new HAorFederationConditionalEvaluator(HAorFederationConditionalEvaluator.Condition.FEDERATION,
          new HardcodedConfigEvaluator(ImmutableRangeMap.of(
              Constants.SERVICE_VERSIONS_SINCE_CDH4, "oozie.service.HadoopAccessorService.supported.filesystems"),
              "hdfs,viewfs")),
      new ServiceTypeConditionalEvaluator(OozieParams.MAPREDUCE_YARN, "MAPREDUCE",
        new OozieWhiteListEvaluator(OozieWhiteListEvaluator.WhiteListType.MAPREDUCE, PROP_JT_WHITELIST),
        new OozieDefaultEvaluator(OozieDefaultEvaluator.DefaultType.MAPREDUCE, PROP_JT_DEFAULT),
        new HardcodedConfigEvaluator(ImmutableRangeMap
                           .of(
                                 Constants.SERVICE_VERSIONS_SINCE_CDH4,
                                 PROP_HADOOP_CONF_DIR),
                                      "*=hadoop-conf"
                                     ),
        ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH5_14_0)))
          .evaluators(new HardcodedConfigEvaluator(PROP_ACTION_CONF_DIR, "*=hadoop-conf"))
          .alternateEvaluators(new HardcodedConfigEvaluator(PROP_ACTION_CONF_DIR,
            String.format("*=%s", ACTION_CONF_DIR)))
          .build()),
      new ServiceTypeConditionalEvaluator(OozieParams.MAPREDUCE_YARN, "YARN",
        new OozieWhiteListEvaluator(OozieWhiteListEvaluator.WhiteListType.YARN, PROP_JT_WHITELIST),
        new OozieDefaultEvaluator(OozieDefaultEvaluator.DefaultType.YARN, PROP_JT_DEFAULT),
        new HardcodedConfigEvaluator(ImmutableRangeMap
                           .of(
                                  Constants.SERVICE_VERSIONS_SINCE_CDH4,
                                  PROP_HADOOP_CONF_DIR),
                                      "*=yarn-conf"
                                     ),
        ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH5_14_0)))
          .evaluators(new HardcodedConfigEvaluator(PROP_ACTION_CONF_DIR, "*=yarn-conf"))
          .alternateEvaluators(new HardcodedConfigEvaluator(PROP_ACTION_CONF_DIR,
            String.format("*=%s", ACTION_CONF_DIR)))
          .build()),

      ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.kerberos())
        .evaluators(new ParamSpecEvaluator(OozieParams.OOZIE_CREDENTIAL_CLASSES),
          new HardcodedConfigEvaluator(
            "oozie.service.HadoopAccessorService.kerberos.enabled",
            "true"),
          new SecurityRealmEvaluator(null, "local.realm"),
          new HardcodedConfigEvaluator(
            "oozie.service.HadoopAccessorService.keytab.file",
            "oozie.keytab"),
          new KerberosPrincEvaluator(
            null, "OOZIE", OozieServiceHandler.RoleNames.OOZIE_SERVER,
            ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
              "oozie.service.HadoopAccessorService.kerberos.principal"), null),
          new HardcodedConfigEvaluator("oozie.authentication.type", "kerberos"),
          ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Constants.SERVICE_VERSIONS_SINCE_CDH5_1_0))
            .evaluators(new HardcodedConfigEvaluator(
              "oozie.authentication.kerberos.principal", "*"))
            .alternateEvaluators(new KerberosPrincEvaluator(
              null, "OOZIE", OozieServiceHandler.RoleNames.OOZIE_SERVER,
              ImmutableMap.of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                "oozie.authentication.kerberos.principal"), null))
            .build(),
          new AuthToLocalEvaluator("oozie.authentication.kerberos.name.rules")
          ).build(),
      ConditionalEvaluator.builder()
        .checkCondition(new HAConfigEvaluationPredicate())
        // HA: shared zk namespace
        .evaluators(
          new ParamSpecEvaluator(OozieParams.OOZIE_ZOOKEEPER_NAMESPACE),
          ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.and(
                    ConditionalEvaluator.serviceVersionInRanges(
                            ImmutableSet.<Range<Release>>builder()
                                    .add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_2_0)
                                    .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2)
                                    .build()),
                    ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.TRUE)))
            .evaluators(
                    new ZKQuorumPeersEvaluator("oozie.zookeeper.connection.string", true),
                    new AutoTLSPathParamSpecEvaluator(OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_FILE),
                    new AutoTLSPasswordParamSpecEvaluator(OozieParams.OOZIE_ZK_HTTPS_KEYSTORE_PASSWORD),
                    new AutoTLSPathParamSpecEvaluator(OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_FILE),
                    new AutoTLSPasswordParamSpecEvaluator(OozieParams.OOZIE_ZK_HTTPS_TRUSTSTORE_PASSWORD),
                    new HardcodedConfigEvaluator("oozie.zookeeper.ssl.connection.enabled", "true")
            )
            .alternateEvaluators(new ZKQuorumPeersEvaluator("oozie.zookeeper.connection.string"))
            .build(),
          // HA: the base URL points at the load balancer
          newHaOozieBaseUrlEvaluator("oozie.base.url"),
          ConditionalEvaluator.builder()
            .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, Boolean.TRUE)
            .evaluators(new ParamSpecEvaluator(OozieParams.OOZIE_ZK_SECURE))
            .build())
        // non HA
        .alternateEvaluators(
          newNonHaOozieBaseUrlEvaluator("oozie.base.url"))
      .build(),

      ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.hasConnector(HdfsConnector.TYPE))
        .evaluators(
          // Group mapping for oozie
          ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING,
            PROP_UGM_PREFIX + HdfsParams.HADOOP_SECURITY_GROUP_MAPPING.getPropertyName(CdhReleases.CDH4_0_0),
            OozieServiceHandler.RoleNames.OOZIE_SERVER),
          ConditionalEvaluator.builder()
            .expectedValue(HdfsParams.HADOOP_SECURITY_GROUP_MAPPING,
              "org.apache.hadoop.security.LdapGroupsMapping")
            .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_URL,
              PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_URL.getPropertyName(CdhReleases.CDH4_0_0),
              OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConditionalEvaluator.builder()
                .expectedValue(HdfsParams.GROUP_MAPPING_LDAP_USE_SSL, true)
                .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                  HdfsParams.GROUP_MAPPING_LDAP_USE_SSL, PROP_UGM_PREFIX
                    + HdfsParams.GROUP_MAPPING_LDAP_USE_SSL.getPropertyName(CdhReleases.CDH4_0_0),
                  OozieServiceHandler.RoleNames.OOZIE_SERVER),
                  ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                    new AutoTLSPathParamSpecEvaluator(HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE),
                            PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE.getPropertyName(CdhReleases.CDH4_0_0),
                            ImmutableSet.of(OozieServiceHandler.RoleNames.OOZIE_SERVER)
                  ),
                  ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                    new AutoTLSPasswordParamSpecEvaluator(HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD),
                                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD.getPropertyName(CdhReleases.CDH4_0_0),
                                ImmutableSet.of(OozieServiceHandler.RoleNames.OOZIE_SERVER)
                  )
                )
                .build(),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_BIND_USER,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_BIND_USER.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_BASE,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_BASE.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_USER_FILTER,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_USER_FILTER.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_GROUP_FILTER,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_GROUP_FILTER.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_MEMBER_ATTR,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_MEMBER_ATTR.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.GROUP_MAPPING_LDAP_GROUP_NAME_ATTR,
                PROP_UGM_PREFIX + HdfsParams.GROUP_MAPPING_LDAP_GROUP_NAME_ATTR.getPropertyName(CdhReleases.CDH4_0_0),
                OozieServiceHandler.RoleNames.OOZIE_SERVER),
              HardcodedConfigEvaluator.builder()
                .propertyNames(ImmutableRangeMap.of(
                  Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0,
                  PROP_UGM_PREFIX + "hadoop.security.credential.provider.path"))
                .values(ImmutableRangeMap.of(
                        Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0,
                        "${hadoop.security.credential.provider.path}"))
                .build()
            ).build()).build(),
      ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.serviceVersionInRanges(
                ImmutableSet.<Range<Release>>builder()
                        .add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_5_TO_CDH7_2_0)
                        .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3)
                        .build()))
        .evaluators(
          ConditionalEvaluator.builder()
            .checkCondition(new HAConfigEvaluationPredicate())
            .evaluators(newHaOozieCallbackUrlEvaluatorForSSL())
            .alternateEvaluators(newNonHaOozieCallbackUrlEvaluatorForSSL())
            .build()
        )
        .alternateEvaluators(
          ConditionalEvaluator.builder()
            .checkCondition(new HAConfigEvaluationPredicate())
            .evaluators(newHaOozieCallbackUrlEvaluator())
            .alternateEvaluators(newNonHaOozieCallbackUrlEvaluator())
            .build()
        )
        .build(),
      ConditionalEvaluator.builder()
        .checkCondition(SPARK_CONDITION)
        .evaluators(new HardcodedConfigEvaluator("oozie.service.SparkConfigurationService.spark.configurations",
          "*=/etc/spark/conf"))
        .build(),
      ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0))
        .evaluators(
            new ParamSpecEvaluator(OozieParams.OOZIE_USE_SSL),
            new ParamSpecEvaluator(OozieParams.OOZIE_JSP_TMP_DIR),
            new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_THREADPOOL_MAX_THREADS),
            new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_HTTP_REQUEST_HEADER_SIZE),
            new ParamSpecEvaluator(OozieParams.OOZIE_SERVICE_HTTP_RESPONSE_HEADER_SIZE))
        .build(),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.and(
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0),
              ConditionalEvaluator.paramEvaluatesToValue(OozieParams.OOZIE_USE_SSL, Boolean.TRUE)))
          .evaluators(
              new ParamSpecEvaluator(OozieParams.OOZIE_HTTPS_INCLUDE_PROTOCOLS),
              new ParamSpecEvaluator(OozieParams.OOZIE_HTTPS_EXCLUDE_CIPHER_SUITES),
              new AutoTLSPathParamSpecEvaluator(OozieParams.OOZIE_HTTPS_KEYSTORE_FILE),
              new AutoTLSPasswordParamSpecEvaluator(OozieParams.OOZIE_HTTPS_KEYSTORE_PASSWORD),
              new AutoTLSPathParamSpecEvaluator(OozieParams.OOZIE_HTTPS_TRUSTSTORE_FILE),
              new AutoTLSPasswordParamSpecEvaluator(OozieParams.OOZIE_HTTPS_TRUSTSTORE_PASSWORD))
          .build(),
      ConditionalEvaluator.builder()
              .checkCondition(
                ConditionalEvaluator.and(
                        ConditionalEvaluator.serviceVersionInRanges(
                          ImmutableSet.<Range<Release>>builder()
                            .add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_5_TO_CDH7_2_0)
                            .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3)
                            .build()
                        ),
                        ConditionalEvaluator.paramEvaluatesToValue(OozieParams.OOZIE_USE_SSL, Boolean.TRUE),
                        ConditionalEvaluator.not(
                          ConditionalEvaluator.paramEvaluatesToValue(ScmParams.KEYSTORE_TYPE, null)
                        )
                )
              )
              .evaluators(
                          ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                            new ParamSpecEvaluator(ScmParams.KEYSTORE_TYPE),
                            "oozie.https.keystore.type",
                            null
                          ),
                          ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                            new ParamSpecEvaluator(ScmParams.KEYSTORE_TYPE),
                            "oozie.https.truststore.type",
                            null
                          )
              )
              .build(),
      ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.and(
                      new HAConfigEvaluationPredicate(),
                      ConditionalEvaluator.serviceVersionInRanges(
                              ImmutableSet.<Range<Release>>builder()
                                      .add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_5_TO_CDH7_2_0)
                                      .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3)
                                      .build()
                              ),
                      ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.TRUE),
                      ConditionalEvaluator.not(
                              ConditionalEvaluator.paramEvaluatesToValue(ScmParams.KEYSTORE_TYPE, null)
                      )))
              .evaluators(
                      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                              new ParamSpecEvaluator(ScmParams.KEYSTORE_TYPE),
                              "oozie.zookeeper.https.keystore.type",
                              null
                      ),
                      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                              new ParamSpecEvaluator(ScmParams.KEYSTORE_TYPE),
                              "oozie.zookeeper.https.truststore.type",
                              null
                      ))
              .build(),
      ConditionalEvaluator.builder()
              .checkCondition(
                      ConditionalEvaluator.and(
                              ConditionalEvaluator.paramEvaluatesToValue(OozieParams.OOZIE_USE_SSL, Boolean.TRUE),
                              ConditionalEvaluator.serviceVersionInRanges(
                                      ImmutableSet.<Range<Release>>builder()
                                              .add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_5_TO_CDH7_2_0)
                                              .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3)
                                              .build()
                              )
                      )
              )
              .evaluators(
                      new HardcodedConfigEvaluator(
                              "oozie.action.ssh.http.command",
                              "curl -k"
                      )
              )
              .build(),
      ConditionalEvaluator.builder()
              .checkCondition(
                      ConditionalEvaluator
                              .paramEvaluatesToValue(
                                      OozieParams.OOZIE_SERVLET_CALLBACK_AUTH_REQUIRED,
                                      Boolean.TRUE))
              .evaluators(
                      new ParamSpecEvaluator(OozieParams.OOZIE_SERVLET_CALLBACK_AUTH_REQUIRED)
              )
              .build(),
      new XMLSafetyValveEvaluator(OozieParams.OOZIE_CONFIG_SAFETY_VALVE)
    }
  );

  /**
   * action-conf/default.xml
   *
   * Empty by default. Only safety valve.
   */
  public static final ConfigEvaluator OOZIE_ACTION_CONFIG_DEFAULT =
    new XMLSafetyValveEvaluator(OozieParams.OOZIE_ACTION_CONFIG_DEFAULT_SAFETY_VALVE);

  /**
   * Builds the non-HA value of oozie.base.url. The host comes from the OOZIE_SERVER role of the
   * OOZIE service, the builder gets the SSL flag parameter together with both the HTTP and HTTPS
   * port parameters, and the URL path is "oozie".
   */
  public static ConfigEvaluator newNonHaOozieBaseUrlEvaluator(String propertyName) {
    // The property name is an argument, but OOZIE_SITE passes the same literal "oozie.base.url"
    // here and to the HA version. Whichever branch the HA predicate selects, the same key is
    // written.
    return UrlEvaluator.builder(propertyName,
                         new HostNameEvaluator("OOZIE",
                                               OozieServiceHandler.RoleNames.OOZIE_SERVER))
      .useSslPS(OozieParams.OOZIE_USE_SSL)
      .portPS(OozieParams.OOZIE_HTTP_PORT)
      .sslPortPS(OozieParams.OOZIE_HTTPS_PORT)
      .urlPath("oozie")
      .build();
  }

  /**
   * Callback URL for a single server without SSL settings. No SSL flag or HTTPS port is given to
   * the builder, so only OOZIE_HTTP_PORT is set. OOZIE_SITE uses it for versions outside the
   * CDH7_1_5 to CDH7_2_0 range and the CDH7_2_3-onward range when the HA predicate is false.
   */
  public static ConfigEvaluator newNonHaOozieCallbackUrlEvaluator() {
    // The host source is the same OOZIE_SERVER host name evaluator used by the base URL, with path
    // "oozie/callback" instead of "oozie".
    return UrlEvaluator
      .builder(OOZIE_SERVICE_CALLBACK_SERVICE_BASE_URL,
        new HostNameEvaluator("OOZIE",
          OozieServiceHandler.RoleNames.OOZIE_SERVER)).portPS(OozieParams.OOZIE_HTTP_PORT)
      .urlPath("oozie/callback").build();
  }

  /**
   * HA base URL. The host is the value of the OOZIE_LOAD_BALANCER parameter instead of a role's
   * host name. It uses the load balancer's own HTTP and HTTPS port parameters and the same
   * OOZIE_USE_SSL flag as the non-HA version.
   */
  public static ConfigEvaluator newHaOozieBaseUrlEvaluator(String propertyName) {
    // Using a ParamSpecEvaluator as the host source makes the URL depend only on the configured
    // load balancer value, not on which host the evaluated role runs on.
    return UrlEvaluator.builder(propertyName,
                         new ParamSpecEvaluator(OozieParams.OOZIE_LOAD_BALANCER))
      .useSslPS(OozieParams.OOZIE_USE_SSL)
      .portPS(OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT)
      .sslPortPS(OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT)
      .urlPath("oozie")
      .build();
  }

  /**
   * HA callback URL without SSL settings: the load balancer host and its HTTP port only. It is
   * chosen when the version is outside the SSL-aware ranges and the HA predicate holds.
   */
  public static ConfigEvaluator newHaOozieCallbackUrlEvaluator() {
    // Mirrors newNonHaOozieCallbackUrlEvaluator, swapping the role host name and OOZIE_HTTP_PORT
    // for the load balancer parameter and its HTTP port.
    return UrlEvaluator
      .builder(OOZIE_SERVICE_CALLBACK_SERVICE_BASE_URL,
        new ParamSpecEvaluator(OozieParams.OOZIE_LOAD_BALANCER))
      .portPS(OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT)
      .urlPath("oozie/callback")
      .build();
  }

  /**
   * SSL-aware HA callback URL, with the same host, SSL flag and ports as
   * newHaOozieBaseUrlEvaluator but the path oozie/callback. It is chosen for versions from
   * CDH7_1_5 up to CDH7_2_0 or since CDH7_2_3 when Oozie is HA.
   */
  public static ConfigEvaluator newHaOozieCallbackUrlEvaluatorForSSL() {
    return UrlEvaluator
            .builder(OOZIE_SERVICE_CALLBACK_SERVICE_BASE_URL,
                    new ParamSpecEvaluator(OozieParams.OOZIE_LOAD_BALANCER))
            .useSslPS(OozieParams.OOZIE_USE_SSL)
            .portPS(OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT)
            .sslPortPS(OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT)
            .urlPath("oozie/callback")
            .build();
  }

  /**
   * SSL-aware non-HA callback URL, matching newNonHaOozieBaseUrlEvaluator apart from the fixed key
   * and the oozie/callback path. It is chosen in the same version ranges when the HA predicate is
   * false.
   */
  public static ConfigEvaluator newNonHaOozieCallbackUrlEvaluatorForSSL() {
    return UrlEvaluator
            .builder(OOZIE_SERVICE_CALLBACK_SERVICE_BASE_URL,
                    new HostNameEvaluator("OOZIE",
                            OozieServiceHandler.RoleNames.OOZIE_SERVER))
            .useSslPS(OozieParams.OOZIE_USE_SSL)
            .portPS(OozieParams.OOZIE_HTTP_PORT)
            .sslPortPS(OozieParams.OOZIE_HTTPS_PORT)
            .urlPath("oozie/callback")
            .build();
  }

  /**
   * Predicate that is true when Oozie runs in HA mode. OOZIE_SITE uses it to choose between the HA
   * evaluators (ZooKeeper namespace, quorum string, load balancer base URL, ZooKeeper security)
   * and the non-HA base URL. It also picks between the callback URL builders and guards the
   * ZooKeeper keystore and truststore type entries.
   */
  public static class HAConfigEvaluationPredicate
  implements ConfigEvaluationPredicate {
    /**
     * Only service and rh are read. sdp, role and configs belong to the predicate interface and do
     * not affect the result.
     */
    @Override
    public boolean checkCondition(ServiceDataProvider sdp,
                                  DbService service, DbRole role,
                                  RoleHandler rh,
                                  Map<String, Object> configs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
      // Precondition: rh must be non-null and its service handler must be an OozieServiceHandler.
      // Otherwise the cast throws ClassCastException before any HA check runs.
      OozieServiceHandler sh = (OozieServiceHandler)rh.getServiceHandler();
      // The decision is made per service, so every role of the same service gets the same answer
      // for a given service state.
      return sh.isOozieHA(service);
    }
  }

  /**
   * Appender for releases below CDH4_1_0: a DailyRollingFileAppender whose date pattern rolls the
   * file every hour. The file path is the Log4JEvaluator log directory and log file values joined
   * by a slash.
   */
  private static final Map<String,String> PRE_4_1_OOZIE_APPENDER =
    ImmutableMap.<String,String>builder()
      .put("main.logger", "oozie")
      .put("log4j.appender.oozie", "org.apache.log4j.DailyRollingFileAppender")
      .put("log4j.appender.oozie.DatePattern", "'.'yyyy-MM-dd-HH")
      .put("log4j.appender.oozie.File",
        String.format("%s/%s", Log4JEvaluator.LOG_DIR_VALUE, Log4JEvaluator.LOG_FILE_VALUE))
      .put("log4j.appender.oozie.Append", "true")
      .put("log4j.appender.oozie.layout",
        "org.apache.log4j.PatternLayout")
      .put("log4j.appender.oozie.layout.ConversionPattern",
        "%d{ISO8601} %p %c: %m%n")
      .build();

  /**
   * Shared base for the two newer appender maps, leaving out the layout ConversionPattern so each
   * derived map adds its own. Adding that key here would make the derived builders fail, because
   * Guava's ImmutableMap builder rejects duplicate keys when built. Rolling uses
   * OozieRollingPolicy, with file names formed as the log file plus -%d{yyyy-MM-dd-HH} and history
   * capped by MAX_BACKUP_INDEX_VALUE.
   */
  private static final Map<String,String> OOZIE_RFA_APPENDER_WITHOUT_PATTERN =
    ImmutableMap.<String,String>builder()
      .put("main.logger", "oozie")
      .put("log4j.appender.oozie",
        "org.apache.log4j.rolling.RollingFileAppender")
      .put("log4j.appender.oozie.File",
        String.format("%s/%s", Log4JEvaluator.LOG_DIR_VALUE, Log4JEvaluator.LOG_FILE_VALUE))
      .put("log4j.appender.oozie.layout",
        "org.apache.log4j.PatternLayout")
      .put("log4j.appender.oozie.Append", "true")
      .put("log4j.appender.oozie.RollingPolicy",
        "org.apache.oozie.util.OozieRollingPolicy")
      .put("log4j.appender.oozie.RollingPolicy.FileNamePattern",
        "${log4j.appender.oozie.File}-%d{yyyy-MM-dd-HH}")
      .put("log4j.appender.oozie.RollingPolicy.MaxHistory",
        Log4JEvaluator.MAX_BACKUP_INDEX_VALUE)
      .build();

  /**
   * Used for releases from CDH4_1_0 up to but not including CDH5_0_0. Its conversion pattern
   * matches the pre-4.1 map, so only the appender class and rolling policy differ.
   */
  private static final Map<String,String> POST_4_1_OOZIE_APPENDER =
    ImmutableMap.<String,String>builder()
      .putAll(OOZIE_RFA_APPENDER_WITHOUT_PATTERN)
      .put("log4j.appender.oozie.layout.ConversionPattern",
        "%d{ISO8601} %p %c: %m%n")
      .build();

  /**
   * Used for CDH5_0_0 and later; its pattern adds SERVER[${oozie.instance.id}] before each
   * message. The three ranges in LOG4J_PROPERTIES are lessThan, closedOpen and atLeast over
   * CDH4_1_0 and CDH5_0_0, so they neither overlap nor leave a gap. For example, CDH4_1_0 itself
   * takes the post-4.1 map and CDH5_0_0 takes this one.
   */
  private static final Map<String,String> CDH5_OOZIE_APPENDER =
    ImmutableMap.<String,String>builder()
      .putAll(OOZIE_RFA_APPENDER_WITHOUT_PATTERN)
      .put("log4j.appender.oozie.layout.ConversionPattern",
        "%d{ISO8601} %p %c: SERVER[${oozie.instance.id}] %m%n")
      .build();

  /**
   * Extra entries added through addConfigs for every release range. They define a size-rolled
   * instrumentation log (200MB per file, 10 backups) and a daily audit log, each with additivity
   * false so their events stay out of parent loggers. They also set hadoop, mortbay and hsqldb
   * loggers to WARN and openjpa to INFO. These file paths use ${log.dir} directly rather than
   * Log4JEvaluator.LOG_DIR_VALUE.
   */
  private static final Map<String, String> ADDITIONAL_LOG4J_CONFIGS =
      ImmutableMap.<String, String>builder()
      .put("log4j.appender.oozieinstrumentation",
          "org.apache.log4j.RollingFileAppender")
      .put("log4j.appender.oozieinstrumentation.File",
          "${log.dir}/oozie-instrumentation.log")
      .put("log4j.appender.oozieinstrumentation.Append", "true")
      .put("log4j.appender.oozieinstrumentation.layout",
          "org.apache.log4j.PatternLayout")
      .put(
          "log4j.appender.oozieinstrumentation.layout.ConversionPattern",
          "%d{ISO8601} %5p %c{1}:%L - %m%n")
      .put("log4j.appender.oozieinstrumentation.MaxFileSize", "200MB")
      .put("log4j.appender.oozieinstrumentation.MaxBackupIndex", "10")
      .put("log4j.appender.oozieaudit",
          "org.apache.log4j.DailyRollingFileAppender")
      .put("log4j.appender.oozieaudit.DatePattern", "'.'yyyy-MM-dd")
      .put("log4j.appender.oozieaudit.File", "${log.dir}/oozie-audit.log")
      .put("log4j.appender.oozieaudit.Append", "true")
      .put("log4j.appender.oozieaudit.layout",
          "org.apache.log4j.PatternLayout")
      .put(
          "log4j.appender.oozieaudit.layout.ConversionPattern",
          "%d{ISO8601} %5p %c{1}:%L - %m%n")
      .put("log4j.logger.oozieinstrumentation", "ALL, oozieinstrumentation")
      .put("log4j.additivity.oozieinstrumentation", "false")
      .put("log4j.logger.oozieaudit", "ALL, oozieaudit")
      .put("log4j.additivity.oozieaudit", "false")
      .put("log4j.logger.org.apache.hadoop", "WARN")
      .put("log4j.logger.org.mortbay", "WARN")
      .put("log4j.logger.org.hsqldb", "WARN")
      .put("log4j.logger.openjpa", "INFO")
      .build();

  /**
   * LOG4J
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
    Log4JEvaluator.builder()
      .appenderDefinition(Range.lessThan(CdhReleases.CDH4_1_0),
        PRE_4_1_OOZIE_APPENDER)
      .appenderDefinition(Range.closedOpen(CdhReleases.CDH4_1_0, CdhReleases.CDH5_0_0),
        POST_4_1_OOZIE_APPENDER)
      .appenderDefinition(Range.atLeast(CdhReleases.CDH5_0_0),
        CDH5_OOZIE_APPENDER)
      .addConfigs(ADDITIONAL_LOG4J_CONFIGS)
      .build()
  );

}
