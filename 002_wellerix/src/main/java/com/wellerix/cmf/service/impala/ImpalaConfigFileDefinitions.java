/*
 * Builds the fixed, static tables of configuration evaluators that config generation runs to
 * produce the command-line flags and the XML and properties files for the Impala daemon,
 * statestore, catalog server and Llama roles. Predicates at the top are shared building blocks.
 * ConditionalEvaluator combines them into nested groups, with one set of evaluators when a
 * condition holds and an optional alternate set when it does not. The groups are collected into
 * ordered lists per role and per output file, and some lists are wrapped in XMLConfigFileGenerator
 * instances. Static fields initialize in textual order, so any field that another field reads must
 * be declared above it; a qualified reference to a later field would read null. The only runtime
 * logic is in the nested short-circuit predicate, which inspects the role's host and the HDFS
 * dependency.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.FSConfigEvaluator;
import com.wellerix.cmf.service.config.FilteredEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.ImpalaLlamaSitePoolConfigsEvaluator;
import com.wellerix.cmf.service.config.ImpaladNodeManagerUrlEvaluator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.NestedEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.RawPropertiesEvaluator;
import com.wellerix.cmf.service.config.ServiceNameEvaluator;
import com.wellerix.cmf.service.config.ServiceRoleTypeHostPortEvaluator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.config.ZKFCAuthEvaluator;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.sentry.SentryConfigFileDefinitions;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.audit.EventFailPolicy;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares no instance members: every field is static final, and most lists are immutable Guava
 * collections that can be shared across generations.
 */
public class ImpalaConfigFileDefinitions {

  private static final String POOL_ACLS_TXT_FILENAME = "pool-acls.txt";
  /**
   * Flag name under which the impalad role always emits its own host. The statestore emits it only
   * in the CDH7_1_0-onward range, and the catalog server only under
   * CATALOG_SERVER_HOSTNAME_CONDITION.
   */
  private static final String DEFAULT_HOSTNAME_KEY = "hostname";

  /**
   * Holds only when the service version lies in ImpalaServiceHandler.LLAMA_ALLOWED and the service
   * actually has a LLAMA role. It gates the Llama flags on impalad and the whole main body of
   * llama-site.
   */
  private static final ConfigEvaluationPredicate LLAMA_CONDITION = ConditionalEvaluator.and(
      ConditionalEvaluator.serviceVersionInRange(ImpalaServiceHandler.LLAMA_ALLOWED),
      ConditionalEvaluator.serviceHasRole("LLAMA"));

  /**
   * Asks the Impala service handler whether Llama runs in HA mode. The shown code uses it only
   * inside groups already guarded by LLAMA_CONDITION, so it is reached only when Llama is allowed
   * and present.
   */
  private static final ConfigEvaluationPredicate LLAMA_HA_CONDITION = new ConfigEvaluationPredicate() {
    @Override
    public boolean checkCondition(final ServiceDataProvider sdp, final DbService service,
                                  final DbRole role, final RoleHandler rh, final Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
      // rh must be non-null here; a null role handler fails with NullPointerException before the
      // state check is reached.
      ServiceHandler sh = rh.getServiceHandler();
      // Any other service handler type makes checkState throw IllegalStateException instead of
      // returning false, so this predicate must only be attached to Impala evaluators.
      Preconditions.checkState(sh instanceof ImpalaServiceHandler);
      ImpalaServiceHandler impalaSh = (ImpalaServiceHandler) sh;
      return impalaSh.isLlamaHA(service);
    }
  };

  /**
   * OR of four version windows. Range.closedOpen includes the lower release and excludes the
   * upper. A service at CDH5_9_3 matches the second window, while one at CDH5_10_0 falls between
   * the second and third windows and matches none. In that case the catalog server emits no
   * hostname flag.
   */
  public static final ConfigEvaluationPredicate CATALOG_SERVER_HOSTNAME_CONDITION =
      ConditionalEvaluator.or(ConditionalEvaluator.serviceVersionInRange(Range.closedOpen(CdhReleases.CDH5_8_5, CdhReleases.CDH5_9_0)),
          ConditionalEvaluator.serviceVersionInRange(Range.closedOpen(CdhReleases.CDH5_9_3, CdhReleases.CDH5_10_0)),
          ConditionalEvaluator.serviceVersionInRange(Range.closedOpen(CdhReleases.CDH5_10_2, CdhReleases.CDH5_11_0)),
          ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_11_1));

  /**
   * True when the service depends on a Kudu service. It gates kudu_master_hosts, which is built
   * from the KUDU_MASTER role locations of that service.
   */
  public static final ConfigEvaluationPredicate KUDU_SERVICE_CONDITION = ConditionalEvaluator.serviceHasDependency(ImpalaParams.KUDU);


  /**
   * Policy-file mode: holds when SENTRY_ENABLED evaluates to true. It gates the authorization
   * policy file and provider class flags on impalad.
   */
  private static final ConfigEvaluationPredicate SENTRY_POLICY_FILE_CONDITION =
      ConditionalEvaluator.paramEvaluatesToValue(
          ImpalaParams.SENTRY_ENABLED, true);
  /**
   * Service mode: the SENTRY dependency parameter must both exist at this service version and be
   * set. This predicate alone gates sentry_config and the whole sentry-site list.
   */
  private static final ConfigEvaluationPredicate SENTRY_SERVICE_CONDITION =
      ConditionalEvaluator.and(ConditionalEvaluator.paramSupportsServiceVersion(
          ImpalaParams.SENTRY), ConditionalEvaluator.serviceHasDependency(ImpalaParams.SENTRY));
  /**
   * Roles that receive the sentry-site location and the Sentry connection settings; the statestore
   * is not among them.
   */
  private static final Set<Enum<?>> SENTRY_SITE_CONSUMERS = ImmutableSet.<Enum<?>>builder().
      add(ImpalaServiceHandler.RoleNames.IMPALAD).add(ImpalaServiceHandler.RoleNames.CATALOGSERVER).build();


  /**
   * Either Sentry mode; impalad uses it to take server_name from HiveParams.SENTRY_SERVER and,
   * together with the CDH7 range, to emit the proxy user and group authorization flags.
   */
  public static final ConfigEvaluationPredicate SENTRY_CONDITION =
      ConditionalEvaluator.or(SENTRY_POLICY_FILE_CONDITION, SENTRY_SERVICE_CONDITION);

  /**
   * Ranger is used only when the RANGER parameter is supported at this version and the service
   * depends on a Ranger service.
   */
  private static final ConfigEvaluationPredicate RANGER_SERVICE_CONDITION = ConditionalEvaluator.and(
      ConditionalEvaluator.paramSupportsServiceVersion(ImpalaParams.RANGER),
      ConditionalEvaluator.serviceHasDependency(ImpalaParams.RANGER));

  /**
   * Log4j file appender handed to Log4JEvaluator. main.logger names the appender FA, and
   * ${log.dir} and ${log.file} stay as placeholders for log4j to substitute at runtime. The
   * conversion pattern prints the level, then a month-day time stamp whose milliseconds are
   * followed by a literal 000, then the thread and category. ImmutableMap.of keeps these five
   * entries in the order written.
   */
  public static final Map<String, String> IMPALA_APPENDER_DEFINITION = ImmutableMap.of(
    "main.logger", "FA",
    "log4j.appender.FA", "org.apache.log4j.FileAppender",
    "log4j.appender.FA.File", "${log.dir}/${log.file}",
    "log4j.appender.FA.layout", "org.apache.log4j.PatternLayout",
    "log4j.appender.FA.layout.ConversionPattern", "%p%d{MMdd HH:mm:ss.SSS'000'} %t %c] %m%n"
  );

  /**
   * Atlas hooks apply only when the ATLAS parameter is supported at this version and the service
   * depends on an Atlas service. The only consumer sets query_event_hook_classes on impalad, and
   * only in the CDH7-onward range.
   */
  private static final ConfigEvaluationPredicate ATLAS_SERVICE_CONDITION =
      ConditionalEvaluator.and(ConditionalEvaluator.paramSupportsServiceVersion(
          ImpalaParams.ATLAS), ConditionalEvaluator.serviceHasDependency(ImpalaParams.ATLAS));



  // Evaluator that produces a configuration for the location of sentry-site.xml when the
  // Sentry service is used and affects the impalad and catalog server.
  public static final ConfigEvaluator SENTRY_CONFIG_LOCATION_EVALUATOR =
      ConditionalEvaluator.builder().checkCondition(SENTRY_SERVICE_CONDITION).evaluators(
          new HardcodedConfigEvaluator("sentry_config",
              String.format("{{CMF_CONF_DIR}}/%s/%s", "impala-conf", "sentry-site.xml"),
              SENTRY_SITE_CONSUMERS)).build();

  /**
   * Under a Ranger dependency it emits server_name from the catalog server's host and three fixed
   * Ranger flags. The same instance appears in both the impalad and catalog server lists, so both
   * roles get identical values.
   */
  public static final ConfigEvaluator RANGER_EVALUATOR =
      ConditionalEvaluator.builder().checkCondition(RANGER_SERVICE_CONDITION).evaluators(
          new HostNameEvaluator("IMPALA",
              ImpalaServiceHandler.RoleNames.CATALOGSERVER, "server_name"),
          new HardcodedConfigEvaluator("ranger_app_id", "impala"),
          new HardcodedConfigEvaluator("authorization_provider", "ranger"),
          new HardcodedConfigEvaluator("ranger_service_type", "hive")
      ).build();

  /**
   * When local catalog mode is on, catalog_topic_mode=minimal is emitted with a role set of
   * catalog server and impalad, while use_local_catalog=true gets a role set of impalad only. The
   * same instance is placed in both role lists.
   */
  public static final ConfigEvaluator LOCAL_CATALOG_EVALUATOR =
      ConditionalEvaluator.builder().checkCondition(
          ConditionalEvaluator.paramEvaluatesToValue(ImpalaParams.LOCAL_CATALOG_ENABLED, true)).
          evaluators(
              new HardcodedConfigEvaluator("catalog_topic_mode", "minimal",
                  ImmutableSet.of(ImpalaServiceHandler.RoleNames.CATALOGSERVER, ImpalaServiceHandler.RoleNames.IMPALAD)),
              new HardcodedConfigEvaluator("use_local_catalog", "true",
                  ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD))
          ).build();


  /**
   * The server cert, private key and key password are emitted only when client-services SSL is
   * enabled. The CA certs evaluator sits outside that condition and is always evaluated. impalad
   * uses this directly; the other daemons go through the version gate below.
   */
  private static final NestedEvaluator CLIENT_SSL =
      new NestedEvaluator(ConditionalEvaluator.builder()
          .expectedValue(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED, true).evaluators(
              new AutoTLSPathParamSpecEvaluator(
                  ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_SERVER_CERT),
              new AutoTLSPathParamSpecEvaluator(
                  ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY),
              new AutoTLSPasswordParamSpecEvaluator(
                  ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY_PASSWORD)).build(),
          new AutoTLSPathParamSpecEvaluator(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_CA_CERTS));

  /**
   * Applies the client SSL settings to statestore and catalog server only for service versions
   * from CDH5_5_0 on.
   */
  private static final ConditionalEvaluator NON_IMPALAD_CLIENT_SSL =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0))
          .evaluators(CLIENT_SSL)
          .build();

  /**
   * Ordered flag evaluators for impalad. The beeswax port is emitted twice: under its own name,
   * and again as fe_port. data_cache joins the directory list and the capacity with "%s:%s", so
   * dirs /d1,/d2 with capacity 10GB give /d1,/d2:10GB. Under Kerberos with a load balancer set,
   * the loadbalancer principal becomes principal and the role principal becomes be_principal;
   * otherwise the role principal is principal. Audit and lineage flags appear when the impalad
   * switch is true, or when the NAVIGATOR feature and the collection parameter are both true.
   * abort_on_failed_audit_event is "true" only for the SHUTDOWN policy.
   */
  public static final List<ConfigEvaluator> IMPALAD_EVALUATORS = ImmutableList.of(
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_BEESWAX_PORT),
      new CombinedEvaluator("fe_port", new ParamSpecEvaluator(ImpalaParams.IMPALAD_BEESWAX_PORT)),

      ConditionalEvaluator.builder().checkCondition(
          ConditionalEvaluator.paramEvaluatesToValue(ImpalaParams.IMPALAD_DATACACHE_ENABLED,
              true)).evaluators(new CombinedEvaluator("data_cache", "%s:%s",
          new ParamSpecEvaluator(ImpalaParams.IMPALAD_DATACACHE_DIRS),
          new ParamSpecEvaluator(ImpalaParams.IMPALAD_DATACACHE_CAPACITY))).build(),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_BACKEND_PORT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_KRPC_PORT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_LLAMA_CALLBACK_PORT),

      new ParamSpecEvaluator(ImpalaParams.IMPALAD_HS2_PORT),

      new ParamSpecEvaluator(ImpalaParams.IMPALAD_HS2_HTTP_PORT),

      new ParamSpecEvaluator(ImpalaParams.IMPALAD_FRONTEND_MAX_CONNECTIONS),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_ENABLE_WEB_SERVER),
      new AutoTLSPathParamSpecEvaluator(ImpalaParams.IMPALAD_WEBSERVER_SSL_CERT),
      new AutoTLSPathParamSpecEvaluator(ImpalaParams.IMPALAD_WEBSERVER_SSL_KEYFILE),
      new AutoTLSPasswordParamSpecEvaluator(ImpalaParams.IMPALAD_WEBSERVER_SSL_KEYFILE_PASS),
      CLIENT_SSL,

      ConditionalEvaluator.builder().expectedValue(ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_USER,
          null).alternateEvaluators(
          new HardcodedConfigEvaluator("webserver_password_file",
              String.format("{{CMF_CONF_DIR}}/%s/.htpasswd", "impala-conf")),
          new CombinedEvaluator("webserver_authentication_domain", "impala@%s",
              new HostNameEvaluator("IMPALA", ImpalaServiceHandler.RoleNames.IMPALAD))).build(),
      ConditionalEvaluator.builder().expectedValue(SecurityParams.SECURE_WEB_UI, true).evaluators(
          new HardcodedConfigEvaluator("webserver_require_spnego", "true")).build(),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_MEMORY_LIMIT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_IDLE_QUERY_TIMEOUT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_IDLE_SESSION_TIMEOUT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_MAX_LOG_FILES),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_HTTP_PORT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_RESULT_CACHE_MAX_SIZE),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_MAX_CACHED_FILE_HANDLES),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_UNUSED_FILE_HANDLE_TIMEOUT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_STATESTORE_SUBSCRIBER_PORT),
      new ParamSpecEvaluator(ImpalaParams.IMPALA_STATESTORE_SUBSCRIBER_TIMEOUT),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_SCRATCH_DIRS),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_DEFAULT_QUERY_OPTIONS),
      new ParamSpecEvaluator(ImpalaParams.IMPALA_LOAD_AUTH_TO_LOCAL_RULES),

      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.kerberos()).evaluators(
          new ParamSpecEvaluator(ImpalaParams.IMPALA_KERBEROS_REINIT_INTERVAL),
          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator.isNullOrEmpty(ImpalaParams.IMPALAD_LOAD_BALANCER))
              .evaluators(new KerberosPrincEvaluator(null, "IMPALA",
                  ImpalaServiceHandler.RoleNames.IMPALAD,
                  ImmutableMap.<String, String>of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                      "principal"), null))
              .alternateEvaluators(new KerberosPrincEvaluator(null, "IMPALA",
                  ImpalaServiceHandler.RoleNames.IMPALAD,
                  ImmutableMap.of("loadbalancer", "principal",
                      KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "be_principal"),
                  null)).build(),
          new HardcodedConfigEvaluator("keytab_file", "{{CMF_CONF_DIR}}/impala.keytab")).build(),

      RANGER_EVALUATOR,
      LOCAL_CATALOG_EVALUATOR,
      new HardcodedConfigEvaluator("log_filename", "impalad"),

      ConditionalEvaluator.builder()
          .versionToPropertyName(ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED.getPropertyNameMap())
          .checkCondition(ConditionalEvaluator.or(
              ConditionalEvaluator.paramEvaluatesToValue(ImpalaParams.IMPALAD_ENABLE_IMPALA_AUDITING, true),
              ConditionalEvaluator.and(
                  ConditionalEvaluator.featureEnabled(ProductState.Feature.NAVIGATOR),
                  ConditionalEvaluator.paramEvaluatesToValue(ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED, true))
          ))
          .evaluators(
              new ParamSpecEvaluator(ImpalaParams.IMPALAD_AUDIT_LOG_DIR),
              new ParamSpecEvaluator(ImpalaParams.IMPALAD_MAX_AUDIT_LOG_SIZE),
              ConditionalEvaluator.builder().expectedValue(ImpalaParams.NAVIGATOR_QUEUE_POLICY,
                  EventFailPolicy.SHUTDOWN.name()).evaluators(
                  new HardcodedConfigEvaluator("abort_on_failed_audit_event", "true"))
                  .alternateEvaluators(
                      new HardcodedConfigEvaluator("abort_on_failed_audit_event", "false"))
                  .build()
          ).build(),

      new ParamSpecEvaluator(ImpalaParams.IMPALAD_BREAKPAD_DUMP_DIR),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_BREAKPAD_MAX_FILES),

      ConditionalEvaluator.builder()
          .versionToPropertyName(ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED.getPropertyNameMap())
          .checkCondition(
              ConditionalEvaluator.or(
                  ConditionalEvaluator.paramEvaluatesToValue(
                      ImpalaParams.IMPALAD_ENABLE_IMPALA_LINEAGE, true),
                  ConditionalEvaluator.and(
                    ConditionalEvaluator.featureEnabled(ProductState.Feature.NAVIGATOR),
                      ConditionalEvaluator.paramEvaluatesToValue(
                          ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
                          true))))
          .evaluators(
              new ParamSpecEvaluator(ImpalaParams.IMPALAD_LINEAGE_LOG_DIR),
              new ParamSpecEvaluator(ImpalaParams.IMPALAD_MAX_LINEAGE_LOG_SIZE))
          .build(),

      new HostNameEvaluator("IMPALA", ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaConfigFileDefinitions.DEFAULT_HOSTNAME_KEY),
      new HostNameEvaluator("IMPALA",
          ImpalaServiceHandler.RoleNames.STATESTORE, "state_store_host"),
      ConditionalEvaluator.builder().versionToPropertyName(ImpalaParams.YARN_FOR_RM.getPropertyNameMap()).checkCondition(
          ConditionalEvaluator.and(
              ConditionalEvaluator.serviceHasDependency(ImpalaParams.YARN_FOR_RM),
              ConditionalEvaluator.serviceVersionInRange(ImpalaServiceHandler.LLAMA_ALLOWED)))
          .evaluators(
              new ImpaladNodeManagerUrlEvaluator(),
              new HostNameEvaluator("IMPALA",
                  ImpalaServiceHandler.RoleNames.LLAMA,
                  ImpalaServiceHandler.RoleNames.IMPALAD, "llama_host"),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ImpalaParams.LLAMA_PORT,
                  "llama_port", ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD)),
              new HardcodedConfigEvaluator("enable_rm", "true",
                  ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD)),
              new HardcodedConfigEvaluator("pool_conf_file", "pool-acls.txt",
                  ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD)),
              new ParamSpecEvaluator(YarnParams.NM_CGROUPS_HIERARCHY,
                  ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD),
                  "cgroup_hierarchy_path",
                  "{{CGROUP_ROOT_CPU}}%s")
          )
          .alternateEvaluators(
              new HardcodedConfigEvaluator("enable_rm", "false",
                  ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD))
          )
          .build(),

      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ImpalaParams.STATESTORE_PORT,
          "state_store_port", ImpalaServiceHandler.RoleNames.IMPALAD),

      ConditionalEvaluator.builder().checkCondition(
          ConditionalEvaluator.serviceHasRole(
              ImpalaServiceHandler.RoleNames.CATALOGSERVER.name()))
          .evaluators(
              new HostNameEvaluator("IMPALA",
                  ImpalaServiceHandler.RoleNames.CATALOGSERVER, "catalog_service_host"),
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ImpalaParams.CATALOGSERVER_PORT,
                  "catalog_service_port", ImpalaServiceHandler.RoleNames.IMPALAD))
          .build(),

      ConditionalEvaluator.builder().checkCondition(ImpalaConfigFileDefinitions.SENTRY_CONDITION).evaluators(
          new ParamSpecEvaluator(HiveParams.SENTRY_SERVER,
              ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD),
              "server_name", null)).build(),
      ConditionalEvaluator.builder().checkCondition(
          ConditionalEvaluator.or(ImpalaConfigFileDefinitions.SENTRY_CONDITION,
              ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7)))
          .evaluators(
              new ParamSpecEvaluator(ImpalaParams.IMPALA_AUTHORIZE_PROXY_USER_CONFIG),
              new ParamSpecEvaluator(ImpalaParams.IMPALA_AUTHORIZE_PROXY_GROUP_CONFIG)
          ).build(),
      ConditionalEvaluator.builder().checkCondition(SENTRY_POLICY_FILE_CONDITION).evaluators(
          new ParamSpecEvaluator(HiveParams.SENTRY_PROVIDER_RESOURCE,
              ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD),
              "authorization_policy_file", null),
          new ParamSpecEvaluator(HiveParams.SENTRY_PROVIDER,
              ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD),
              "authorization_policy_provider_class", null)).build(),
      SENTRY_CONFIG_LOCATION_EVALUATOR,

      new ParamSpecEvaluator(ImpalaParams.IMPALAD_LOCAL_LIBRARY_DIR),
      ConditionalEvaluator.builder().checkCondition(LLAMA_CONDITION).evaluators(
          new ParamSpecEvaluator(ImpalaParams.IMPALAD_LLAMA_MAX_REQUEST_ATTEMPTS),
          new ParamSpecEvaluator(ImpalaParams.IMPALAD_LLAMA_REGISTRATION_TIMEOUT_SECS),
          new ParamSpecEvaluator(ImpalaParams.IMPALAD_LLAMA_REGISTRATION_WAIT_SECS),

          ConditionalEvaluator.builder().checkCondition(LLAMA_HA_CONDITION).evaluators(
              ServiceRoleTypeHostPortEvaluator.builder(
                  ImpalaServiceHandler.RoleNames.LLAMA.getConfigLocator())
                  .propertyName("llama_addresses")
                  .portPs(ImpalaParams.LLAMA_PORT)
                  .build()).build()).build(),
      ConditionalEvaluator.builder().expectedValue(ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED,
          true).evaluators(
          new HardcodedConfigEvaluator("fair_scheduler_allocation_path",
              String.format("{{CMF_CONF_DIR}}/%s/fair-scheduler.xml", "impala-conf")),
          new HardcodedConfigEvaluator("llama_site_path",
              String.format("{{CMF_CONF_DIR}}/%s/llama-site.xml", "impala-conf"))).build(),
      ConditionalEvaluator.builder().expectedValue(ImpalaParams.ADMISSION_CONTROL_ENABLED, true)
          .evaluators(
              new HardcodedConfigEvaluator("disable_admission_control", "false"),
              new ParamSpecEvaluator(ImpalaParams.ADMISSION_CONTROL_QUEUE_TIMEOUT),
              ConditionalEvaluator.builder().
                  expectedValue(ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, false).evaluators(
                  new ParamSpecEvaluator(ImpalaParams.ADMISSION_CONTROL_SINGLE_POOL_MAX_REQUESTS),
                  new ParamSpecEvaluator(ImpalaParams.ADMISSION_CONTROL_SINGLE_POOL_MAX_QUEUED),
                  new ParamSpecEvaluator(ImpalaParams.ADMISSION_CONTROL_SINGLE_POOL_MEM_LIMIT)
              ).build()).
          alternateEvaluators(new HardcodedConfigEvaluator("disable_admission_control", "true"))
          .build(),
      ConditionalEvaluator.builder().expectedValue(ImpalaParams.IMPALA_ENABLE_LDAP_AUTH, true).evaluators(
          new ParamSpecEvaluator(ImpalaParams.IMPALA_ENABLE_LDAP_AUTH),
          new ParamSpecEvaluator(ImpalaParams.IMPALA_LDAP_URI),
          new ParamSpecEvaluator(ImpalaParams.IMPALA_ENABLE_LDAP_TLS),
          new ParamSpecEvaluator(ImpalaParams.IMPALA_LDAP_BIND_DOMAIN),
          new ParamSpecEvaluator(ImpalaParams.IMPALA_LDAP_BIND_BASEDN),
          new ParamSpecEvaluator(ImpalaParams.IMPALA_LDAP_BIND_PATTERN),
          ConditionalEvaluator.builder().expectedValue(ImpalaParams.IMPALAD_LDAP_CA_CERTIFICATE, null)
              .alternateEvaluators(
          new ParamSpecEvaluator(ImpalaParams.IMPALAD_LDAP_CA_CERTIFICATE))
          .build()).build(),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_DISK_SPILL_ENCRYPTION),
      new ParamSpecEvaluator(ImpalaParams.IMPALAD_ABORT_ON_CONFIG_ERROR),
      ConditionalEvaluator.builder().checkCondition(CoreConfigFileDefinitions.REDACTION_TURNED_ON)
          .evaluators(new HardcodedConfigEvaluator("redaction_rules_file",
              String.format("{{CMF_CONF_DIR}}/%s", "redaction-rules.json")))
          .build(),
      ConditionalEvaluator.builder().checkCondition(KUDU_SERVICE_CONDITION)
          .evaluators(ServiceRoleTypeHostPortEvaluator.builder(ConfigLocator.getConfigLocator("KUDU", "KUDU_MASTER"))
              .propertyName("kudu_master_hosts").
                  build()).build(),
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.paramEvaluatesToValue(
          ImpalaParams.IMPALAD_SPECIALIZATION, "EXECUTOR_ONLY"))
          .evaluators(new HardcodedConfigEvaluator("is_coordinator", "false"))
          .build(),
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.paramEvaluatesToValue(
          ImpalaParams.IMPALAD_SPECIALIZATION, "COORDINATOR_ONLY"))
          .evaluators(new HardcodedConfigEvaluator("is_executor", "false"))
          .build(),
      ConditionalEvaluator.builder().checkCondition(ATLAS_SERVICE_CONDITION).evaluators(
          new HardcodedConfigEvaluator(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7,
              "query_event_hook_classes"),
              "org.apache.atlas.impala.hook.ImpalaLineageHook",
              ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD))
      ).build()
  );

  /**
   * Raw command-line safety valves for impalad: the service-wide valve comes first, then the
   * impalad-specific one. They are kept apart from the generated flag list.
   */
  public static final List<ConfigEvaluator> IMPALAD_SV_EVALUATORS = ImmutableList.of(
      new RawPropertiesEvaluator(ImpalaParams.IMPALA_CMD_ARGS_SAFETY_VALVE),
      new RawPropertiesEvaluator(ImpalaParams.IMPALAD_CMD_ARGS_SAFETY_VALVE)
  );

  /**
   * Statestore flags. expectedValue(user, null) has only alternate evaluators, so the .htpasswd
   * path and authentication domain appear only when a web UI user is set; a statestore on host h1
   * gets domain impala@h1. Under Kerberos the role principal maps straight to principal, with no
   * load-balancer variant. The hostname flag is emitted only from CDH7_1_0 on.
   */
  public static final List<ConfigEvaluator> STATESTORE_EVALUATORS = ImmutableList.of(
      new ParamSpecEvaluator(ImpalaParams.STATESTORE_PENDIING_TASK_COUNT_MAX),

      new ParamSpecEvaluator(ImpalaParams.STATESTORE_MAX_LOG_FILES),
      new ParamSpecEvaluator(ImpalaParams.STATESTORE_PORT),
      new ParamSpecEvaluator(ImpalaParams.STATESTORE_ENABLE_WEB_SERVER),
      new AutoTLSPathParamSpecEvaluator(ImpalaParams.STATESTORE_WEBSERVER_SSL_CERT),
      new AutoTLSPathParamSpecEvaluator(ImpalaParams.STATESTORE_WEBSERVER_SSL_KEYFILE),
      new AutoTLSPasswordParamSpecEvaluator(ImpalaParams.STATESTORE_WEBSERVER_SSL_KEYFILE_PASS),

      ConditionalEvaluator.builder().expectedValue(ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_USER, null)
          .alternateEvaluators(
              new HardcodedConfigEvaluator("webserver_password_file",
                  String.format("{{CMF_CONF_DIR}}/%s/.htpasswd", "impala-conf")),
              new CombinedEvaluator("webserver_authentication_domain", "impala@%s",
                  new HostNameEvaluator("IMPALA", ImpalaServiceHandler.RoleNames.STATESTORE)))
          .build(),
      ConditionalEvaluator.builder().expectedValue(SecurityParams.SECURE_WEB_UI, true).evaluators(
          new HardcodedConfigEvaluator("webserver_require_spnego", "true")).build(),
      NON_IMPALAD_CLIENT_SSL,

      new ParamSpecEvaluator(ImpalaParams.STATESTORE_HTTP_PORT),
      new ParamSpecEvaluator(ImpalaParams.STATESTORE_WORKER_THREADS),
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.kerberos()).evaluators(
          new ParamSpecEvaluator(ImpalaParams.IMPALA_KERBEROS_REINIT_INTERVAL),
          new KerberosPrincEvaluator(null, "IMPALA",
              ImpalaServiceHandler.RoleNames.STATESTORE,
              ImmutableMap.<String, String>of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                  "principal"), null),
          new HardcodedConfigEvaluator("keytab_file", "{{CMF_CONF_DIR}}/impala.keytab")).build(),

      new HardcodedConfigEvaluator("log_filename", "statestored"),

      ConditionalEvaluator.builder().checkCondition(CoreConfigFileDefinitions.REDACTION_TURNED_ON)
          .evaluators(new HardcodedConfigEvaluator("redaction_rules_file", String
              .format("{{CMF_CONF_DIR}}/%s", "redaction-rules.json"))).build(),
      new ParamSpecEvaluator(ImpalaParams.STATESTORE_BREAKPAD_DUMP_DIR),
      new ParamSpecEvaluator(ImpalaParams.STATESTORE_BREAKPAD_MAX_FILES),
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)).evaluators(
          new HostNameEvaluator("IMPALA", ImpalaServiceHandler.RoleNames.STATESTORE, ImpalaConfigFileDefinitions.DEFAULT_HOSTNAME_KEY)
      ).build()
  );

  /**
   * Service-wide safety valve first, then the statestore-specific one, mirroring the impalad pair.
   */
  public static final List<ConfigEvaluator> STATESTORE_SV_EVALUATORS = ImmutableList.of(
      new RawPropertiesEvaluator(ImpalaParams.IMPALA_CMD_ARGS_SAFETY_VALVE),
      new RawPropertiesEvaluator(ImpalaParams.STATESTORE_CMD_ARGS_SAFETY_VALVE)
  );

  /**
   * Catalog server flags. It shares the Sentry location, Ranger and local catalog evaluators with
   * impalad, so changing one of those alters both roles. It learns where the statestore is through
   * state_store_host and a name override that emits STATESTORE_PORT as state_store_port. Its own
   * hostname is emitted only in the windows of CATALOG_SERVER_HOSTNAME_CONDITION.
   */
  public static final List<ConfigEvaluator> CATALOGSERVER_EVALUATORS = ImmutableList.of(

      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_PORT),
      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_MAX_LOG_FILES),
      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_ENABLE_WEB_SERVER),
      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_HIVE_METASTORE_EVENT_POLLING_INTERVAL),
      new AutoTLSPathParamSpecEvaluator(ImpalaParams.CATALOGSERVER_WEBSERVER_SSL_CERT),
      new AutoTLSPathParamSpecEvaluator(ImpalaParams.CATALOGSERVER_WEBSERVER_SSL_KEYFILE),
      new AutoTLSPasswordParamSpecEvaluator(ImpalaParams.CATALOGSERVER_WEBSERVER_SSL_KEYFILE_PASS),

      new ParamSpecEvaluator(ImpalaParams.IMPALA_LOAD_AUTH_TO_LOCAL_RULES),
      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_LOAD_CATALOG_IN_BACKGROUND),

      ConditionalEvaluator.builder().expectedValue(ImpalaParams.CATALOGSERVER_WEBSERVER_HTPASSWORD_USER, null)
          .alternateEvaluators(
              new HardcodedConfigEvaluator("webserver_password_file",
                  String.format("{{CMF_CONF_DIR}}/%s/.htpasswd", "impala-conf")),
              new CombinedEvaluator("webserver_authentication_domain", "impala@%s",
                  new HostNameEvaluator("IMPALA", ImpalaServiceHandler.RoleNames.CATALOGSERVER)))
          .build(),

      ConditionalEvaluator.builder().expectedValue(SecurityParams.SECURE_WEB_UI, true).evaluators(
          new HardcodedConfigEvaluator("webserver_require_spnego", "true")).build(),

      NON_IMPALAD_CLIENT_SSL,

      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_HTTP_PORT),

      SENTRY_CONFIG_LOCATION_EVALUATOR,
      RANGER_EVALUATOR,
      LOCAL_CATALOG_EVALUATOR,
      ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.kerberos()).evaluators(
          new ParamSpecEvaluator(ImpalaParams.IMPALA_KERBEROS_REINIT_INTERVAL),
          new KerberosPrincEvaluator(null, "IMPALA",
              ImpalaServiceHandler.RoleNames.CATALOGSERVER,
              ImmutableMap.<String, String>of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                  "principal"), null),
          new HardcodedConfigEvaluator("keytab_file", "{{CMF_CONF_DIR}}/impala.keytab")).build(),
      new HardcodedConfigEvaluator("log_filename", "catalogd"),
      new ParamSpecEvaluator(ImpalaParams.IMPALA_STATESTORE_SUBSCRIBER_TIMEOUT),
      new HostNameEvaluator("IMPALA",
          ImpalaServiceHandler.RoleNames.STATESTORE,
          "state_store_host"),
      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ImpalaParams.STATESTORE_PORT, "state_store_port", ImpalaServiceHandler.RoleNames.CATALOGSERVER),
      ConditionalEvaluator.builder().checkCondition(CoreConfigFileDefinitions.REDACTION_TURNED_ON)
          .evaluators(new HardcodedConfigEvaluator("redaction_rules_file", String
              .format("{{CMF_CONF_DIR}}/%s", "redaction-rules.json"))).build(),
      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_BREAKPAD_DUMP_DIR),
      new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_BREAKPAD_MAX_FILES),
      ConditionalEvaluator.builder().checkCondition(CATALOG_SERVER_HOSTNAME_CONDITION).evaluators(
          new HostNameEvaluator("IMPALA", ImpalaServiceHandler.RoleNames.CATALOGSERVER, DEFAULT_HOSTNAME_KEY)
      ).build()
  );

  /**
   * Service-wide safety valve first, then the catalog-server-specific one.
   */
  public static final List<ConfigEvaluator> CATALOGSERVER_SV_EVALUATORS = ImmutableList.of(
      new RawPropertiesEvaluator(ImpalaParams.IMPALA_CMD_ARGS_SAFETY_VALVE),
      new RawPropertiesEvaluator(ImpalaParams.CATALOGSERVER_CMD_ARGS_SAFETY_VALVE)
  );

  /**
   * One hive-site list serves both daemons. It starts from the Hive service's HIVE_SITE evaluators
   * wrapped in a FilteredEvaluator with the client metastore connection timeout parameter. It then
   * adds the impalad metastore timeout, retries and safety valve, followed by the catalog server's
   * versions of the same.
   */
  public static final List<ConfigEvaluator> HIVE =
      ImmutableList.<ConfigEvaluator>builder()
          .add(new FilteredEvaluator(HiveConfigFileDefinitions.HIVE_SITE,
              HiveParams.HIVE_CLIENT_METASTORE_CONNECTION_TIMEOUT))

          .add(new ParamSpecEvaluator(ImpalaParams.IMPALAD_HIVE_METASTORE_TIMEOUT))
          .add(new ParamSpecEvaluator(ImpalaParams.IMPALAD_HIVE_METASTORE_CONNECT_RETRIES))
          .add(new XMLSafetyValveEvaluator(ImpalaParams.IMPALAD_HIVE_SAFETY_VALVE))

          .add(new ParamSpecEvaluator(ImpalaParams.CATALOGSERVER_HIVE_METASTORE_TIMEOUT))
          .add(new ParamSpecEvaluator(
              ImpalaParams.CATALOGSERVER_HIVE_METASTORE_CONNECT_RETRIES))
          .add(new XMLSafetyValveEvaluator(ImpalaParams.CATALOGSERVER_HIVE_SAFETY_VALVE))
          .build();


  /**
   * Everything, including the Sentry safety valve, sits inside SENTRY_SERVICE_CONDITION, so
   * policy-file mode or no Sentry dependency yields no entries. The connection evaluator receives
   * SENTRY_SITE_CONSUMERS, the same role set used for sentry_config.
   */
  public static final List<ConfigEvaluator> SENTRY_SITE =
      ImmutableList.of(
          ConditionalEvaluator.builder().checkCondition(SENTRY_SERVICE_CONDITION).evaluators(
              SentryConfigFileDefinitions.connectionEvaluator(SENTRY_SITE_CONSUMERS,
              "sentry.service.client.server", "sentry", "impala.keytab",
              ImpalaServiceHandler.RoleNames.CATALOGSERVER, true),
              new XMLSafetyValveEvaluator(ImpalaParams.SENTRY_SAFETY_VALVE)).build());

  /**
   * No entries are produced unless the service depends on HBase. Both the impalad and catalog
   * server HBase safety valves are in the one list.
   */
  protected static final List<ConfigEvaluator> HBASE_SITE = ImmutableList.<ConfigEvaluator>builder()
      .add(ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.serviceHasDependency(ImpalaParams.HBASE)).evaluators(
          ImmutableList.<ConfigEvaluator>builder().add(
              new ParamSpecEvaluator(ImpalaParams.IMPALA_HBASE_CLIENT_RETRIES_NUMBER),
              new ParamSpecEvaluator(ImpalaParams.IMPALA_HBASE_RPC_TIMEOUT),
              new XMLSafetyValveEvaluator(ImpalaParams.IMPALAD_HBASE_SAFETY_VALVE),
              new XMLSafetyValveEvaluator(ImpalaParams.CATALOGSERVER_HBASE_SAFETY_VALVE)).build()
      ).build()).build();

  /**
   * Renders HBASE_SITE as hbase-site.xml.
   */
  public static final ConfigFileGenerator HBASE_SITE_XML =
      new XMLConfigFileGenerator(HBASE_SITE, "hbase-site.xml");

  /**
   * Property name that Log4JEvaluator uses for the Impala root logger.
   */
  private static final String IMPALA_ROOT_LOGGER = "impala.root.logger";
  /**
   * A single Log4JEvaluator combining IMPALA_APPENDER_DEFINITION with the Impala root logger
   * property.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator>of(
          Log4JEvaluator.builder()
              .appenderDefinition(IMPALA_APPENDER_DEFINITION)
              .rootLoggerPropertyName(IMPALA_ROOT_LOGGER)
              .build());

  /**
   * llama-site content. The ports, Kerberos, group mapping, tuning and HA settings all depend on
   * LLAMA_CONDITION. The pool configs and the two safety valves sit outside it and are always
   * evaluated. The normalizing standard MB and vcore values come from the YARN scheduler
   * increments. The HA block is emitted only for the LLAMA role type. With service name impala1,
   * the cluster id becomes impala1-LLAMA and the ZooKeeper base path becomes /impala1-LLAMA.
   */
  public static final List<ConfigEvaluator> LLAMA_SITE =
      ImmutableList.of(
          ConditionalEvaluator.builder().checkCondition(LLAMA_CONDITION).evaluators(
              // Ports
              ConfigEvaluatorHelpers.makeHostPortEvaluator(ImpalaParams.LLAMA_PORT,
                  "IMPALA",
                  ImpalaServiceHandler.RoleNames.LLAMA,
                  ImpalaParams.LLAMA_BIND_TO_WILDCARD_ADDRESS),
              ConfigEvaluatorHelpers.makeHostPortEvaluator(ImpalaParams.LLAMA_HTTP_PORT,
                  "IMPALA", ImpalaServiceHandler.RoleNames.LLAMA,
                  ImpalaParams.LLAMA_BIND_TO_WILDCARD_ADDRESS),
              ConfigEvaluatorHelpers.makeHostPortEvaluator(ImpalaParams.LLAMA_ADMIN_PORT,
                  "IMPALA",
                  ImpalaServiceHandler.RoleNames.LLAMA,
                  ImpalaParams.LLAMA_BIND_TO_WILDCARD_ADDRESS),
              // kerberos specific llama setup
              ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.kerberos()).evaluators(
                  new HardcodedConfigEvaluator(
                      "llama.am.server.thrift.security", "true"),
                  new HardcodedConfigEvaluator(
                      "llama.am.server.thrift.kerberos.keytab.file", "llama.keytab"),
                  new KerberosPrincEvaluator(null, "IMPALA",
                      ImpalaServiceHandler.RoleNames.LLAMA,
                      ImmutableMap.<String, String>of(
                          KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                          "llama.am.server.thrift.kerberos.server.principal.name"),
                      null),
                  new ParamSpecEvaluator(ImpalaParams.IMPALA_KERBEROS_PRINC,
                      null, "llama.am.server.thrift.kerberos.notification.principal.name",
                      null)
              ).build(),
              // security settings required for group mapping
              CoreConfigFileDefinitions.HADOOP_SECURITY_GROUP_MAPPING_EVALUATOR,
              CoreConfigFileDefinitions.HADOOP_SECURITY_LDAP_INFO_EVALUATOR,
              // llama configuration settings
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_CORE_QUEUES),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_ADMIN_ACL),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_CLIENT_ACL),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_CACHE_ENABLED),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_CACHE_IDLE_TIMEOUT),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_RESOURCE_NORMALIZING_ENABLED),
              new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_MEMORY_INC,
                  null, "llama.am.resource.normalizing.standard.mbs", null),
              new ParamSpecEvaluator(YarnParams.RM_SCHEDULER_VCORES_INC,
                  null, "llama.am.resource.normalizing.standard.vcores", null),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_QUEUE_EXPIRE_MS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_HEARTBEAT_MS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MIN_THREADS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_SERVER_THRIFT_TRANSPORT_TIMEOUT_MS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_GANG_ANTI_DEADLOCK_NO_ALLOCATION_LIMIT_MS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_GANG_ANTI_DEADLOCK_BACKOFF_PERCENT),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_GANG_ANTI_DEADLOCK_MIN_DELAY_MS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_GANG_ANTI_DEADLOCK_MAX_DELAY_MS),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_MAX_RETRIES),
              new ParamSpecEvaluator(ImpalaParams.LLAMA_AM_SERVER_THRIFT_CLIENT_NOTIFIER_RETRY_INTERVAL_MS),
              // HA specific llama setup
              ConditionalEvaluator.builder().
                  checkCondition(LLAMA_HA_CONDITION).evaluators(
                  new HardcodedConfigEvaluator(
                      "llama.am.ha.enabled", "true"),
                  new CombinedEvaluator(
                      "llama.am.cluster.id", "%s-LLAMA", new ServiceNameEvaluator()),
                  new ZKQuorumPeersEvaluator("llama.am.ha.zk-quorum"),
                  new CombinedEvaluator(
                      "llama.am.ha.zk-base",
                      "/%s-LLAMA",
                      new ServiceNameEvaluator()),
                  new HardcodedConfigEvaluator("llama.am.ha.zk-timeout-ms", "10000"),
                  new ZKFCAuthEvaluator(
                      ImpalaParams.LLAMA_AM_HA_ZK_AUTH_SECRET_KEY,
                      "IMPALA", "llama.am.ha.zk-auth",
                      "llama.am.ha.zk-acl", "impala-llama")
              ).roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.LLAMA).build()
          ).build(),
          new ImpalaLlamaSitePoolConfigsEvaluator(),
          // user safety valve
          new XMLSafetyValveEvaluator(ImpalaParams.LLAMA_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(ImpalaParams.IMPALAD_LLAMA_SITE_SAFETY_VALVE));

  /**
   * Unlike the Impala log4j list, no appender definition is given; only the root logger property
   * name is set.
   */
  public static final List<ConfigEvaluator> LLAMA_LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator>of(Log4JEvaluator.builder()
          .rootLoggerPropertyName("com.wellerix.llama").build());

  /**
   * A single fair-scheduler evaluator whose role set holds impalad and Llama.
   */
  public static final ConfigEvaluator FAIR_SCHED_XML = new FSConfigEvaluator(
      EnumSet.of(ImpalaServiceHandler.RoleNames.IMPALAD, ImpalaServiceHandler.RoleNames.LLAMA));

  /**
   * The impalad and statestore whitelists are emitted under the same output name, log_whitelist,
   * from different source parameters.
   */
  public static final ConfigEvaluator IMPALAD_LOG_WHITELIST =
      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ImpalaParams.IMPALAD_LOG_WHITELIST, "log_whitelist");
  public static final ConfigEvaluator STATESTORE_LOG_WHITELIST =
      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ImpalaParams.STATESTORE_LOG_WHITELIST, "log_whitelist");

  /**
   * Public so tests can check the key; HDFS_SITE hardcodes it to "false" whenever an HDFS
   * connector exists.
   */
  @VisibleForTesting
  public static final String USE_LEGACY_BLOCKREADER = "dfs.client.use.legacy.blockreader.local";

  /**
   * With an HDFS connector present, it emits the legacy block reader as false, the DataNode web
   * host and port, the impalad short-circuit setting and the block storage locations timeout.
   * Without one, only that timeout is emitted, overridden to the string "10000". A separate
   * impalad-only group then sets dfs.client.read.shortcircuit to false when the nested predicate
   * holds. The two safety valves come last.
   */
  private static final List<? extends GenericConfigEvaluator> HDFS_SITE =
      ImmutableList.of(
          ConditionalEvaluator.builder().checkCondition(
              ConditionalEvaluator.hasConnector(HdfsConnector.TYPE)).
              evaluators(
                  new HardcodedConfigEvaluator(USE_LEGACY_BLOCKREADER,
                      Boolean.FALSE.toString()),
                  ConfigEvaluatorHelpers.makeHostPortEvaluator
                      (HdfsParams.DATANODE_WEB_PORT, "HDFS",
                          HdfsServiceHandler.RoleNames.DATANODE,
                          HdfsParams.DATANODE_BIND_WILDCARD),
                  new ParamSpecEvaluator(ImpalaParams.IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT),
                  new ParamSpecEvaluator(
                      HdfsParams.DFS_CLIENT_FILE_BLOCK_STORAGE_LOCATIONS_TIMEOUT)).
              alternateEvaluators(
                  ConfigEvaluatorHelpers.makeValueOverrideEvaluator(HdfsParams.DFS_CLIENT_FILE_BLOCK_STORAGE_LOCATIONS_TIMEOUT,
                      new HardcodedConfigEvaluator(Long.toString(10000L)))
              ).build(),
          ConditionalEvaluator.builder().roleTypesToEmitFor(ImpalaServiceHandler.RoleNames.IMPALAD).checkCondition(
              new DisableShortCircuitReadForImpalaCondition())
              .evaluators(new HardcodedConfigEvaluator("dfs.client.read.shortcircuit", "false"))
              .build(),
          new XMLSafetyValveEvaluator(ImpalaParams.IMPALAD_HDFS_SITE_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(ImpalaParams.CATALOGSERVER_HDFS_SITE_SAFETY_VALVE)
      );
  /**
   * Renders HDFS_SITE as hdfs-site.xml.
   */
  public static final ConfigFileGenerator HDFS_SITE_XML =
      new XMLConfigFileGenerator(HDFS_SITE, "hdfs-site.xml");

  /**
   * core-site holds nothing but the impalad and catalog server safety valves.
   */
  public static final List<? extends GenericConfigEvaluator> CORE_SITE =
      ImmutableList.of(
          new XMLSafetyValveEvaluator(ImpalaParams.IMPALAD_CORE_SITE_SAFETY_VALVE),
          new XMLSafetyValveEvaluator(ImpalaParams.CATALOGSERVER_CORE_SITE_SAFETY_VALVE)
      );
  /**
   * Renders CORE_SITE as core-site.xml.
   */
  public static final ConfigFileGenerator CORE_SITE_XML =
      new XMLConfigFileGenerator(CORE_SITE, "core-site.xml");


  /**
   * Decides whether dfs.client.read.shortcircuit is forced to false for the role.
   * This is the case from CDH 6.2.0 on when the HDFS dependency is a core settings
   * service, or an HDFS service without a DataNode on the role's host.
   */
  static final class DisableShortCircuitReadForImpalaCondition
      implements ConfigEvaluationPredicate {
    /**
     * Each early return picks a case from the cheapest checks first: role, version, dependency and
     * type. Only an HDFS dependency reaches the host's DataNode scan.
     */
    @Override
    public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                  DbRole role, RoleHandler rh,
                                  Map<String, Object> configs)
        throws ConfigGenException,
        DaemonRoleHandler.ProcessSupplierException {

      // Without a role there is no host to inspect, so short-circuit reads are left as configured.
      if (role == null) {
        // nothing to do
        return false;
      }

      // The version comes from the role handler's service handler, not from the service argument.
      Release version = rh.getServiceHandler().getVersion();
      // lessThan excludes the bound itself, so a service at exactly CDH6_2_0 goes on to the
      // dependency checks.
      if (version.lessThan(CdhReleases.CDH6_2_0)) {
        return false;
      }

      // Read now, but used only by the DataNode scan below.
      DbHost host = role.getHost();
      DbService hdfs;
      // A ParamParseException from an unparsable dependency value is treated the same as having no
      // dependency, so generation continues rather than failing.
      try {
        hdfs = ImpalaParams.DFS_CONNECTOR.extract(service);
      } catch (ParamParseException e) {
        // not configured
        return false;
      }
      // Nothing is configured, so there is no remote storage whose reads could be disabled.
      if (hdfs == null) {
        return false;
      }
      // A CORE_SETTINGS dependency forces short-circuit reads off without looking at the host.
      if (hdfs.getServiceType().equals("CORE_SETTINGS")) {
        return true;
      }
      // Dependencies of any type other than HDFS or CORE_SETTINGS leave the setting alone.
      if (!hdfs.getServiceType().equals("HDFS")) {
        // does not use HDFS at all
        return false;
      }

      // Lists the HDFS DataNode roles placed on the same host as this Impala role.
      for (DbRole datanode : host.getRolesOfType("HDFS",
          HdfsServiceHandler.RoleNames.DATANODE.name())) {
        // Uses reference comparison, so only a DataNode whose service object is the extracted
        // dependency counts. If the host runs a DataNode of hdfs2 while the dependency is hdfs1,
        // no match is found and the method returns true.
        if (datanode.getService() == hdfs) {
          return false;
        }
      }
      // Reached when the host has no DataNode of the dependency, including when it has no DataNode
      // roles at all, so short-circuit reads are disabled for this role.
      return true;
    }
  }
}
