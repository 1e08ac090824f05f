/*
 * Builds the generator of atlas-application.properties for a service whose Atlas hook sends
 * metadata changes to Atlas over Kafka. A caller fills a BuildInfo through its chained setters and
 * passes it to addAll, which checks it and merges its enable conditions into one predicate. addAll
 * then builds an ordered evaluator list: a fixed namespace, the REST address, the keep-alive time,
 * the Kafka bootstrap servers, Kerberos entries that apply only under the kerberos condition, and
 * last the optional safety valve. findAtlasServer and serverValue are shared by the REST address
 * evaluator and ATLAS_KERBEROS_ENABLED, so both read the settings of the same Atlas server.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * The atlas-application.properties of the services whose Atlas hook sends metadata changes to
 * Atlas (through Atlas's Kafka): where Atlas and its Kafka are, how the hook logs in to Kafka in
 * a Kerberos cluster, and the service's safety valve. The file is generated while the hook is
 * enabled (see {@link BuildInfo}).
 */
public final class AtlasHookConfigGenerators {

  /**
   * Service and role type names used both to search the dependency chain and to pick the server
   * role.
   */
  public static final String ATLAS = "ATLAS";
  public static final String ATLAS_SERVER = "ATLAS_SERVER";

  static final String NAMESPACE = "atlas.metadata.namespace";
  /**
   * Every hook gets this namespace; no parameter is read for it here.
   */
  static final String DEFAULT_NAMESPACE = "cm";
  static final String REST_ADDRESS = "atlas.rest.address";
  /**
   * Filled with the HookType, whose toString is lower case, so HIVE gives
   * "atlas.hook.hive.keepAliveTime".
   */
  static final String KEEP_ALIVE_FORMAT = "atlas.hook.%s.keepAliveTime";
  static final String KEEP_ALIVE_SECONDS = "10";
  static final String KAFKA_BOOTSTRAP_SERVERS = "atlas.kafka.bootstrap.servers";
  static final String KAFKA_SECURITY_PROTOCOL = "atlas.kafka.security.protocol";
  static final String KAFKA_SERVICE_NAME = "atlas.kafka.sasl.kerberos.service.name";
  /**
   * Prefixes of two JAAS sections; a full key is prefix plus option, e.g.
   * "atlas.jaas.KafkaClient.option.keyTab".
   */
  static final String JAAS_KEYTAB = "atlas.jaas.KafkaClient.";
  static final String JAAS_TICKET = "atlas.jaas.ticketBased-KafkaClient.";
  static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

  /**
   * Used by serverValue to find the parameters below among those of the Atlas server role type.
   */
  private static final ConfigLocator ATLAS_SERVER_LOCATOR =
      ConfigLocator.getConfigLocator(ATLAS, ATLAS_SERVER);
  private static final ParamSpecId<ParamSpec<Long>> HTTP_PORT =
      ParamSpecId.of("atlas_server_http_port");
  private static final ParamSpecId<ParamSpec<Long>> HTTPS_PORT =
      ParamSpecId.of("atlas_server_https_port");
  private static final ParamSpecId<ParamSpec<Boolean>> SSL_ENABLED = ParamSpecId.of("ssl_enabled");
  private static final ParamSpecId<ParamSpec<Boolean>> KERBEROS_ENABLED =
      ParamSpecId.of("kerberos.auth.enable");

  private AtlasHookConfigGenerators() {
  }

  /**
   * The Atlas server the context refers to: the context's role if it is one, else a server of
   * the Atlas service the context's service depends on; null if there is none.
   */
  private static DbRole findAtlasServer(ConfigEvaluationContext ctx) {
    // A context that is already on an Atlas server role needs no dependency search.
    if (ctx.getRole() != null && ATLAS_SERVER.equals(ctx.getRole().getRoleType())) {
      return ctx.getRole();
    }
    DbService service = ctx.getService();
    if (service == null) {
      return null;
    }
    // The service itself when it is Atlas, otherwise the Atlas service found by searching its
    // dependency chain.
    DbService atlas = ATLAS.equals(service.getServiceType()) ? service
        : DependencyUtils.getDependencyTypeFromChain(service,
            ctx.getSdp().getServiceHandlerRegistry(),
            CmfEntityManager.currentCmfEntityManager(), ATLAS);
    // Only the first server role is used; null when Atlas has no server role.
    return atlas == null ? null
        : Iterables.getFirst(atlas.getRolesWithType(ATLAS_SERVER), null);
  }

  /**
   * Reads the parameter from the server's own configuration: the context is rebuilt on the server
   * role, because the hook's context holds the hook service's settings. Returns null when the
   * locator finds no such parameter.
   */
  private static <T> T serverValue(ConfigEvaluationContext ctx, DbRole server,
      ParamSpecId<ParamSpec<T>> id) throws ConfigGenException {
    ConfigEvaluationContext serverCtx = ConfigEvaluationContext.of(ctx.getSdp(), server);
    ParamSpec<T> ps = ConfigEvaluatorHelpers.findParamSpec(serverCtx, ATLAS_SERVER_LOCATOR, id);
    return ps == null ? null : ConfigEvaluatorHelpers.getParamSpecValue(serverCtx, ps);
  }

  /** Whether the Atlas server the context refers to uses Kerberos. */
  public static final ConfigEvaluationPredicate ATLAS_KERBEROS_ENABLED =
      (sdp, service, role, rh, configs) -> {
        // The predicate receives the parts separately; wrapping them in a context lets it share
        // findAtlasServer.
        ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, role, rh, configs);
        DbRole server = findAtlasServer(ctx);
        // False when there is no server or the value is null, because Boolean.TRUE.equals accepts
        // null.
        return server != null
            && Boolean.TRUE.equals(serverValue(ctx, server, KERBEROS_ENABLED));
      };

  /**
   * Evaluates atlas.rest.address, the URL of the Atlas server the context refers to, e.g.
   * "http://host2:31000/".
   */
  public static ConfigEvaluator getAtlasRestAddressEvaluator() {
    // The range map gives the property the same name for all service versions.
    return new AbstractGenericConfigEvaluator(null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, REST_ADDRESS)) {
      @Override
      protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
          String propertyName) throws ConfigGenException {
        DbRole server = findAtlasServer(context);
        if (server == null) {
          // With no Atlas server the file simply lacks atlas.rest.address.
          return ImmutableList.of();
        }
        boolean ssl = Boolean.TRUE.equals(serverValue(context, server, SSL_ENABLED));
        Long port = serverValue(context, server, ssl ? HTTPS_PORT : HTTP_PORT);
        return ImmutableList.of(new EvaluatedConfig(propertyName, String.format("%s://%s:%d/",
            ssl ? "https" : "http", server.getHost().getName(), port)));
      }
    };
  }

  /** What the hook of a role needs: its service, the conditions and the parameters. */
  public static class BuildInfo {
    /**
     * All fields start null or false; addAll requires hookType and at least one of the two enable
     * conditions.
     */
    private AtlasHookParams.HookType hookType;
    private boolean gatewayRole;
    private ConfigEvaluationPredicate enabledByDependency;
    private ConfigEvaluationPredicate enabledByParam;
    private String keytabFile;
    private String serviceType;
    private Enum<?> roleType;
    private ParamSpec<String> trustStoreFile;
    private ParamSpec<String> trustStorePassword;
    private ParamSpec<String> psApplicationPropertiesSafetyValve;

    public BuildInfo hookType(AtlasHookParams.HookType hookType) {
      this.hookType = hookType;
      return this;
    }

    /** Client configuration: the hook logs in with the user's ticket, not a keytab. */
    public BuildInfo generatingForGatewayRole(boolean gatewayRole) {
      // When true, getKerberosEvaluators writes only the ticket-based JAAS section.
      this.gatewayRole = gatewayRole;
      return this;
    }

    /** The hook is enabled only while the boolean parameter has the given value. */
    public BuildInfo enabledInverseIfBoolean(BooleanParamSpec paramSpec, boolean enabledValue) {
      // A second call replaces the first condition; it is ANDed with the dependency condition in
      // addAll.
      this.enabledByParam = ConditionalEvaluator.paramEvaluatesToValue(paramSpec, enabledValue);
      return this;
    }

    /** The hook is enabled only while the service depends on Atlas. */
    public BuildInfo enabledIfDependency(ServiceParamSpec psAtlasDependency) {
      // Like the parameter condition, a second call replaces the first.
      this.enabledByDependency = ConditionalEvaluator.serviceHasDependency(psAtlasDependency);
      return this;
    }

    public BuildInfo keytabFile(String keytabFile) {
      // A file name under the configuration directory; null leaves out the keytab JAAS section.
      this.keytabFile = keytabFile;
      return this;
    }

    public BuildInfo serviceType(String serviceType) {
      this.serviceType = serviceType;
      return this;
    }

    public BuildInfo roleType(Enum<?> roleType) {
      this.roleType = roleType;
      return this;
    }

    public BuildInfo trustStoreFile(ParamSpec<String> trustStoreFile) {
      this.trustStoreFile = trustStoreFile;
      return this;
    }

    public BuildInfo trustStorePassword(ParamSpec<String> trustStorePassword) {
      this.trustStorePassword = trustStorePassword;
      return this;
    }

    public BuildInfo psApplicationPropertiesSafetyValve(ParamSpec<String> safetyValve) {
      // Optional; when null, addAll adds no raw properties from a safety valve.
      this.psApplicationPropertiesSafetyValve = safetyValve;
      return this;
    }
  }

  /**
   * Adds the generator of atlas-application.properties in the given directory ("" for the
   * process directory) to cfgs.
   */
  public static void addAll(BuildInfo info, String dir, Set<ConfigFileGenerator> cfgs) {
    // A missing hook type throws NullPointerException; having neither condition throws
    // IllegalArgumentException.
    Preconditions.checkNotNull(info.hookType);
    Preconditions.checkArgument(info.enabledByDependency != null || info.enabledByParam != null);
    ConfigEvaluationPredicate enabled;
    // With both conditions the file is generated only when the parameter condition and the
    // dependency both hold.
    if (info.enabledByDependency != null && info.enabledByParam != null) {
      enabled = ConditionalEvaluator.and(info.enabledByParam, info.enabledByDependency);
    } else {
      enabled = info.enabledByDependency != null ? info.enabledByDependency
          : info.enabledByParam;
    }

    // One builder is used for both the broker list and the security protocol, so both are
    // evaluated on the Atlas server reached through the dependency chain.
    ContextSwitchEvaluator.Builder atlasServer = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchDependencyChain(ATLAS))
        .switchRole(ATLAS_SERVER);

    List<GenericConfigEvaluator> evals = Lists.newArrayList();
    evals.add(new HardcodedConfigEvaluator(NAMESPACE, DEFAULT_NAMESPACE));
    evals.add(getAtlasRestAddressEvaluator());
    // E.g. for IMPALA this writes atlas.hook.impala.keepAliveTime=10.
    evals.add(new HardcodedConfigEvaluator(
        String.format(KEEP_ALIVE_FORMAT, info.hookType), KEEP_ALIVE_SECONDS));
    // The broker list is evaluated in the Atlas server's context with its kafka_service parameter.
    evals.add(atlasServer.evaluators(new KafkaBrokerListParamSpecEvaluator(
        KAFKA_BOOTSTRAP_SERVERS, ParamSpecId.<ServiceParamSpec>of("kafka_service"))).build());
    // The Kerberos entries are written only while the kerberos condition holds.
    evals.add(ConditionalEvaluator.builder()
        .checkCondition(ConditionalEvaluator.kerberos())
        .evaluators(getKerberosEvaluators(info, atlasServer))
        .build());
    // Added after all generated entries.
    if (info.psApplicationPropertiesSafetyValve != null) {
      evals.add(new RawPropertiesEvaluator(info.psApplicationPropertiesSafetyValve));
    }

    // An empty dir gives the bare file name; e.g. dir "conf" gives
    // "conf/atlas-application.properties" with the platform separator.
    String path = dir.isEmpty() ? AtlasHookParams.ATLAS_APPLICATION_PROPERTIES
        : new File(dir, AtlasHookParams.ATLAS_APPLICATION_PROPERTIES).getPath();
    // The file is generated only while the combined enable predicate holds.
    cfgs.add(new PropertiesConfigFileGenerator(evals, path, enabled));
  }

  /**
   * The hook logs in to Kafka with the role's keytab, or, in client configuration, with the
   * user's ticket.
   */
  private static List<GenericConfigEvaluator> getKerberosEvaluators(final BuildInfo info,
      ContextSwitchEvaluator.Builder atlasServer) {
    List<GenericConfigEvaluator> evals = Lists.newArrayList();
    // The security protocol also comes from the Atlas server's Kafka settings.
    evals.add(atlasServer.evaluators(
        new KafkaBrokerSecurityProtocolEvaluator(KAFKA_SECURITY_PROTOCOL)).build());
    evals.add(new HardcodedConfigEvaluator(KAFKA_SERVICE_NAME, "kafka"));
    // The ticket-based section is written for every hook, whether or not a keytab section follows.
    evals.add(new HardcodedConfigEvaluator(JAAS_TICKET + "loginModuleName", KRB5_LOGIN_MODULE));
    evals.add(new HardcodedConfigEvaluator(JAAS_TICKET + "loginModuleControlFlag", "required"));
    evals.add(new HardcodedConfigEvaluator(JAAS_TICKET + "option.useTicketCache", "true"));
    // A client configuration, or a role without a keytab, stops here with only the ticket-based
    // section.
    if (info.gatewayRole || info.keytabFile == null) {
      return evals;
    }
    evals.add(new HardcodedConfigEvaluator(JAAS_KEYTAB + "loginModuleName", KRB5_LOGIN_MODULE));
    evals.add(new HardcodedConfigEvaluator(JAAS_KEYTAB + "loginModuleControlFlag", "required"));
    evals.add(new HardcodedConfigEvaluator(JAAS_KEYTAB + "option.useKeyTab", "True"));
    evals.add(new HardcodedConfigEvaluator(JAAS_KEYTAB + "option.storeKey", "True"));
    evals.add(new HardcodedConfigEvaluator(JAAS_KEYTAB + "option.serviceName", "kafka"));
    // E.g. keytabFile "hive.keytab" gives "{{CMF_CONF_DIR}}/hive.keytab".
    evals.add(new HardcodedConfigEvaluator(JAAS_KEYTAB + "option.keyTab",
        "{{CMF_CONF_DIR}}/" + info.keytabFile));
    // The principal depends on the role's host, so it is computed per role and not hardcoded.
    evals.add(new AbstractGenericConfigEvaluator(null, ImmutableRangeMap.of(
        Constants.SERVICE_ALL_VERSIONS_RANGE, JAAS_KEYTAB + "option.principal")) {
      @Override
      protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
          String propertyName) throws ConfigGenException {
        DbRole role = context.getRole();
        if (role == null) {
          // A context without a role (service level) gets no principal entry.
          return ImmutableList.of();
        }
        ServiceHandler sh = context.getSdp().getServiceHandlerRegistry().get(role.getService());
        String realm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM,
            CmfEntityManager.currentCmfEntityManager().getScmConfigProvider());
        return ImmutableList.of(new EvaluatedConfig(propertyName,
            sh.getKerberosPrincipalName(role.getService()) + "/" + role.getHost().getName()
                + "@" + realm));
      }
    });
    return evals;
  }
}
