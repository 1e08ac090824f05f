/*
 * Builds, as immutable static data, the full description of how a Hue service's configuration is
 * generated. HUE is an ordered list of HueConfigSectionEvaluator entries, each holding a bracketed
 * section header, an optional ConfigEvaluationPredicate and the ConfigEvaluator objects that
 * produce its keys; the remaining lists feed hive-site, sentry-site, hdfs-site, Impala daemon
 * flags and Sqoop2 properties. The predicates near the top decide, per service and role, which
 * dependencies exist, either through serviceHasDependency or through direct CmfEntityManager
 * lookups, and ConditionalEvaluator runs its evaluators or its alternateEvaluators depending on
 * their result. Order in HUE matters: headers such as [[[default]]] and [[[[ environment ]]]]
 * repeat, and each copy only fits under the section listed just before it. Nothing here runs until
 * the config generator invokes the evaluators with a ServiceDataProvider, service, role and role
 * handler.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ConditionalEvaluator.and;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.isNullOrEmpty;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.kerberos;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.kerberosServiceLevel;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.mgmtServiceHasRole;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.not;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.or;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.paramEvaluatesToValue;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.paramSupportsServiceVersion;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.serviceHasDependency;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.serviceHasRole;
import static com.wellerix.cmf.service.config.ConditionalEvaluator.serviceVersionInRange;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.ObjectStoreAdlsHueCredentialsEvaluator;
import com.wellerix.cmf.service.ObjectStoreHueCredentialsEvaluator;
import com.wellerix.cmf.service.ObjectStoreUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.HueMREvaluators.HueMRHostEvaluator;
import com.wellerix.cmf.service.config.HueMREvaluators.HueMRParamSpecEvaluator;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaConfigFileDefinitions;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.objectstore.adls.AdlsParams;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.sentry.SentryConfigFileDefinitions;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.sqoop.SqoopConfigFileDefinitions;
import com.wellerix.cmf.service.sqoop.SqoopParams;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Only static final fields and one private helper live here, and static initializers run top to
 * bottom. Any predicate or evaluator list used by a later field must therefore be declared above
 * that field, which is why the conditions come first and the big HUE list comes after them.
 */
public class HueConfigFileDefinitions {

  // General conditions for building the complex evaluators.
  private static final ConditionalEvaluator SECURITY_ENABLED = ConditionalEvaluator.builder()
      .checkCondition(kerberosServiceLevel())
      .evaluators(new HardcodedConfigEvaluator("security_enabled", "true"))
      .alternateEvaluators(new HardcodedConfigEvaluator("security_enabled", "false"))
      .build();

  /**
   * serviceHasDependency tests the Hue service's HueParams.HIVE dependency parameter. The test
   * does not say which kind of Hive service that parameter points to. It feeds HIVE_SSL_CONDITION
   * and the beeswax/metastore, hive and jobbrowser entries of app_blacklist.
   */
  private static final ConfigEvaluationPredicate HIVE_CONDITION =
      serviceHasDependency(HueParams.HIVE);
  /**
   * Covers Hue on a compute cluster that reaches Hive through its data context instead of a direct
   * dependency. A non-compute cluster returns false before any lookup. Otherwise it returns true
   * when any service of type HIVE exists in cluster.getFromDataContext(). It is always OR-ed with
   * HIVE_CONDITION, so either route keeps the Hive apps and jobbrowser out of app_blacklist.
   */
  private static final ConfigEvaluationPredicate HUE_MC_CONDITION =
      (sdp, service, role, rh, configs) -> {
        DbCluster cluster = service.getCluster();
        // The data-context lookup below only applies to compute clusters, so other clusters rely
        // on HIVE_CONDITION alone.
        if (!cluster.isCompute()) {
          return false;
        }
        // The predicate takes the entity manager that is current when it is evaluated, so it has
        // to run inside a context where one is active.
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        // Only existence matters here, so findAny is enough and no particular HIVE service is
        // preferred.
        Optional<DbService> hive =
            cmfEM.findServicesInDataContextByType(cluster.getFromDataContext(), "HIVE").stream()
                .findAny();
        if (hive.isPresent()) {
          return true;
        }
        return false;
      };
  /**
   * Decides whether [beeswax] gets HueHiveServer2Evaluator output. It searches the Hue service's
   * own cluster for a HIVESERVER2 role, trying the service types HIVE_ON_TEZ, then HIVE_EXEC, then
   * HIVE, and returns true at the first hit. Only the first service of each type is inspected, and
   * the dependency parameters are not consulted. Example: a cluster whose HIVE_EXEC service has no
   * HS2 role but whose HIVE service has one falls through the first two checks and returns true at
   * the third.
   */
  private static final ConfigEvaluationPredicate HUE_HS2_ROLE_CDPD_CONDITION =
      (sdp, service, role, rh, configs) -> {
        DbCluster cluster = service.getCluster();
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        Optional<DbService> hive =
            cmfEM.findServicesInClusterByType(cluster, "HIVE_ON_TEZ").stream().findFirst();
        if (hive.isPresent()) {
          // Iterables.getFirst with a null default turns 'no role of this type' into null rather
          // than an exception, so the next service type can still be tried.
          DbRole hs2 = Iterables.getFirst(
              hive.get().getRolesWithType(HiveOnTezServiceHandler.RoleNames.HIVESERVER2.name()),
              null);
          if (hs2 != null) {
            return true;
          }
        }
        // The same Optional variable is reused, so each fallback type is only looked at after the
        // previous type produced no HS2 role.
        hive = cmfEM.findServicesInClusterByType(cluster, "HIVE_EXEC").stream().findFirst();
        if (hive.isPresent()) {
          DbRole hs2 = Iterables.getFirst(
              hive.get().getRolesWithType(HiveExecutionServiceHandler.RoleNames.HIVESERVER2.name()),
              null);
          if (hs2 != null) {
            return true;
          }
        }
        // Last fallback: the HIVE service type, checked with its own handler's HIVESERVER2 role
        // name.
        hive = cmfEM.findServicesInClusterByType(cluster, "HIVE").stream().findFirst();
        if (hive.isPresent()) {
          DbRole hs2 = Iterables.getFirst(
              hive.get().getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name()), null);
          if (hs2 != null) {
            return true;
          }
        }
        // None of the three service types had an HS2 role, or none of them exist in this cluster,
        // so [beeswax] gets no HiveServer2 settings.
        return false;
      };
  /**
   * Gates the [[ssl]] block under [beeswax]. It needs both a Hive dependency and
   * HiveParams.HS2_ENABLE_SSL evaluating to true.
   */
  private static final ConfigEvaluationPredicate HIVE_SSL_CONDITION = and(HIVE_CONDITION,
      paramEvaluatesToValue(HiveParams.HS2_ENABLE_SSL, true));
  /**
   * Gates the hbase shell blocks. Combined with HBASE_THRIFT_CONDITION it also decides whether
   * 'hbase' goes into app_blacklist, and it is one of the four ways to keep jobbrowser visible.
   */
  private static final ConfigEvaluationPredicate HBASE_CONDITION =
      serviceHasDependency(HueParams.HBASE);
  /**
   * When this is false, the alternate evaluator adds 'filebrowser' to app_blacklist. There is no
   * positive branch.
   */
  private static final ConfigEvaluationPredicate WEBHDFS_CONDITION =
      serviceHasDependency(HueParams.WEBHDFS);
  /**
   * Reused by [sqoop], the sqoop2 shell blocks, SQOOP2_FLAGS and the 'sqoop' blacklist rule, so
   * all Sqoop output appears or disappears together.
   */
  private static final ConfigEvaluationPredicate SQOOP_CONDITION =
      serviceHasDependency(HueParams.SQOOP);
  /**
   * Reused by [impala], IMPALA_SSL_CONDITION, IMPALAD_FLAGS and the impala and jobbrowser
   * blacklist rules.
   */
  private static final ConfigEvaluationPredicate IMPALA_CONDITION =
      serviceHasDependency(HueParams.IMPALA);
  /**
   * Gates the [[ssl]] block under [impala]. It needs the Impala dependency and
   * ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED evaluating to true.
   */
  private static final ConfigEvaluationPredicate IMPALA_SSL_CONDITION = and(IMPALA_CONDITION,
      paramEvaluatesToValue(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED, true));
  /**
   * Gates [search]. Without it, app_blacklist gets 'search' on SERVICE_VERSIONS_SINCE_CDH5_11_0
   * and 'search,indexer' on earlier versions.
   */
  private static final ConfigEvaluationPredicate SOLR_CONDITION =
      serviceHasDependency(HueParams.SOLR);
  /**
   * When false, 'oozie,jobsub,pig' is blacklisted and the [liboozie] section is not produced.
   */
  private static final ConfigEvaluationPredicate OOZIE_CONDITION =
      serviceHasDependency(HueParams.OOZIE);
  // The Pig app is only kept for versions before CDH 7.
  private static final ConfigEvaluationPredicate PIG_CONDITION_C7 =
      serviceVersionInRange(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0);
  /**
   * Shared by [zookeeper], [[clusters]], its [[[default]]] and [libzookeeper], so the headers and
   * their keys appear together.
   */
  private static final ConfigEvaluationPredicate ZOOKEEPER_CONDITION =
      serviceHasDependency(HueParams.ZOOKEEPER);
  /**
   * Gates [[catalog]] and is one of three ways to enable the [metadata] header.
   */
  private static final ConfigEvaluationPredicate ATLAS_CONDITION =
      serviceHasDependency(HueParams.ATLAS);

  /**
   * Enables [[navigator]] and helps enable [metadata]. Checks run in order and return false at the
   * first failure: the role must be HUE_SERVER, the service version must support
   * ENABLE_NAVMETADATASERVER, the feature manager must grant NAVIGATOR, a MGMT service with a
   * NAVIGATORMETASERVER role must exist, and neither ENABLE_NAVMETADATASERVER nor
   * NAVIGATOR_COLLECTION_ENABLED may evaluate to false. Database lookups therefore happen only
   * after the role, version and feature checks pass.
   */
  public static final ConfigEvaluationPredicate NAVMETA_CONDITION =
      new ConfigEvaluationPredicate() {

        // Signature matches every ConfigEvaluationPredicate, so this object can be passed to or()
        // and HueConfigSectionEvaluator like the lambda predicates above.
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
            RoleHandler rh, Map<String, Object> configs)
            throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          // Any role type other than HUE_SERVER, for example KT_RENEWER, never receives navigator
          // settings.
          if (!role.getRoleType().equals(HueServiceHandler.RoleNames.HUE_SERVER.name())) {
            return false;
          }

          // A service version that lacks the ENABLE_NAVMETADATASERVER parameter stops here, before
          // that parameter's value is evaluated further down.
          if (!paramSupportsServiceVersion(HueParams.ENABLE_NAVMETADATASERVER).checkCondition(sdp,
              service, role, rh, configs)) {
            return false;
          }

          // The NAVIGATOR feature is a product-level switch, checked before any entity lookup.
          FeatureManager fm = sdp.getFeatureManager();
          if (!fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
            return false;
          }
          CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
          // This lookup takes no cluster argument, unlike findServicesInClusterByType above.
          List<DbService> services = cmfEM.findServicesByType("MGMT");
          // No MGMT service means no metadata server to reach, so the section is left out.
          if (services.isEmpty()) {
            return false;
          }
          // Iterables.getOnlyElement throws IllegalArgumentException if more than one MGMT service
          // is returned. The empty case was already handled above.
          DbService mgmtService = Iterables.getOnlyElement(services);
          // getSingleRoleWithType may return null, which is checked next. A MGMT service without
          // this role cannot serve Hue's metadata requests.
          DbRole navigatorServerRole = mgmtService
              .getSingleRoleWithType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
          // No NAVIGATORMETASERVER role, so nothing is emitted.
          if (navigatorServerRole == null) {
            return false;
          }
          // An explicit false on the enable flag vetoes the section even when the server role
          // exists.
          if (paramEvaluatesToValue(HueParams.ENABLE_NAVMETADATASERVER, false).checkCondition(sdp,
              service, role, rh, configs)) {
            return false;
          }
          // Audit collection being off also removes the navigator section, even if metadata is
          // enabled.
          if (paramEvaluatesToValue(HueParams.NAVIGATOR_COLLECTION_ENABLED, false)
              .checkCondition(sdp, service, role, rh, configs)) {
            return false;
          }
          // All prerequisites met; the [[navigator]] section and its auth-type-specific keys are
          // emitted.
          return true;
        }
      };

  /**
   * True for the HUE_SERVER role whenever at least one KNOX service is found by a lookup that
   * takes no cluster argument. The [[knox]] section combines it with
   * SERVICE_VERSIONS_SINCE_CDH7_0_0, so older versions get no knox block at all.
   */
  public static final ConfigEvaluationPredicate KNOX_CONDITION = new ConfigEvaluationPredicate() {

    @Override
    public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
        RoleHandler rh, Map<String, Object> configs)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
      // Only the server role gets the [[knox]] block.
      if (!role.getRoleType().equals(HueServiceHandler.RoleNames.HUE_SERVER.name())) {
        return false;
      }
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      // Only the presence of a KNOX service is used; its hosts are read later by
      // KnoxGatewayHostEvaluator.
      List<DbService> knox = cmfEM.findServicesByType("KNOX");
      if (knox.isEmpty()) {
        return false;
      }
      return true;
    }
  };

  /**
   * Gates [[optimizer]] and feeds [metadata]. It requires the HUE_SERVER role, a service version
   * that supports HueParams.ENABLE_NAVOPT, an ALTUS_ACCOUNT that extracts to a non-null value, and
   * ENABLE_NAVOPT not evaluating to false. It returns false at the first failing check.
   */
  public static final ConfigEvaluationPredicate NAVOPT_CONDITION =
      new ConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
            RoleHandler rh, Map<String, Object> configs)
            throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          // Other role types never get optimizer settings.
          if (!role.getRoleType().equals(HueServiceHandler.RoleNames.HUE_SERVER.name())) {
            return false;
          }
          // Versions without the ENABLE_NAVOPT parameter stop here, before the account or the flag
          // is read.
          if (!paramSupportsServiceVersion(HueParams.ENABLE_NAVOPT).checkCondition(sdp, service,
              role, rh, configs)) {
            return false;
          }
          // Starts true and flips to false when the account parameter extracts to null, meaning no
          // external account is selected. Without an account, ExternalAccountEvaluator in
          // [[optimizer]] would have nothing to read.
          boolean altus_account = true;
          try {
            if (HueParams.ALTUS_ACCOUNT.extract(service) == null) {
              altus_account = false;
            }
          } catch (ParamParseException e1) {
            // A parse failure is rethrown unchecked, so config generation fails instead of quietly
            // dropping the section.
            throw new RuntimeException(e1);
          }
          if (!altus_account) {
            return false;
          }

          // An explicit false on ENABLE_NAVOPT vetoes the section even when an account is
          // configured.
          if (paramEvaluatesToValue(HueParams.ENABLE_NAVOPT, false).checkCondition(sdp, service,
              role, rh, configs)) {
            return false;
          }
          return true;
        }
      };

  /**
   * Shared by the five ADLS sections, [azure], [[azure_accounts]] with its [[[default]]], and
   * [[adls_clusters]] with its [[[default]]]. The headers and their keys therefore follow the same
   * ADLS_CONNECTOR check.
   */
  private static final ConfigEvaluationPredicate ADLS_CONDITION =
      ObjectStoreUtils.hasDependencyConnector("ADLS_CONNECTOR");
  /**
   * Shared by the three AWS sections, [aws], [[aws_accounts]] and its [[[default]]], all keyed on
   * the AWS_S3 connector.
   */
  private static final ConfigEvaluationPredicate AWS_CONDITION =
      ObjectStoreUtils.hasDependencyConnector("AWS_S3");
  /**
   * Decides whether [libzookeeper] gets principal_name.
   * DependencyUtils.dependencyRequiresCredentials is asked about the HueParams.ZOOKEEPER
   * dependency, given the Hue service's handler from the registry and the current entity manager.
   */
  private static final ConfigEvaluationPredicate ZOOKEEPER_KERBEROS_CONDITION =
      new ConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
            RoleHandler rh, Map<String, Object> configs)
            throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          // The cast below requires the registry to return an AbstractServiceHandler for the Hue
          // service; any other handler type would raise a ClassCastException.
          CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
          return DependencyUtils.dependencyRequiresCredentials(service,
              (AbstractServiceHandler) sdp.getServiceHandlerRegistry().get(service),
              HueParams.ZOOKEEPER, cmfEM);
        }
      };
  /**
   * Gates [libsentry], SENTRY_SITE and the 'security' blacklist entry.
   */
  private static final ConfigEvaluationPredicate SENTRY_CONDITION =
          serviceHasDependency(HueParams.SENTRY);

  /**
   * True when HueParams.HBASE_THRIFT does not evaluate to null, meaning a thrift server is chosen.
   * It gates [hbase]. Combined with HBASE_CONDITION, it also decides whether 'hbase' is
   * blacklisted, so a dependency without a thrift server still hides the app.
   */
  private static final ConfigEvaluationPredicate HBASE_THRIFT_CONDITION =
      not(paramEvaluatesToValue(HueParams.HBASE_THRIFT, null));

  /**
   * True when HueParams.LDAP_URL is set. It gates [[ldap]] with its keys and the [[[users]]] and
   * [[[groups]]] blocks. The SERVICE_CDH4_VERSION_RANGE-only [[ldap]] entry uses the negation, so
   * those versions get a bare header when no URL is set, and never two [[ldap]] headers.
   */
  private static final ConfigEvaluationPredicate LDAP_CONDITION =
      not(isNullOrEmpty(HueParams.LDAP_URL));
  /**
   * use_start_tls is emitted only when an LDAP certificate is set.
   */
  private static final ConfigEvaluationPredicate LDAP_SECURE_CONDITION =
      not(isNullOrEmpty(HueParams.LDAP_CERT));

  /**
   * The boolean argument, marked JTHA or RMHA, separates the plain and HA variants for the same
   * dependency type. The plain MAPREDUCE variant gates [[mapred_clusters]] and its [[[default]]].
   */
  private static final HueMRDependencyTypeCondEvaluator HUE_MR_TYPE_CONDITION =
      new HueMRDependencyTypeCondEvaluator("MAPREDUCE", false /* JTHA */);

  /**
   * The HA MAPREDUCE variant gates [[[jtha]]] and the logical_name key inside the MR1
   * [[[default]]].
   */
  private static final HueMRDependencyTypeCondEvaluator HUE_JTHA_CONDITION =
      new HueMRDependencyTypeCondEvaluator("MAPREDUCE", true /* JTHA */);

  /**
   * The plain YARN variant gates [[yarn_clusters]] and its [[[default]]].
   */
  private static final HueMRDependencyTypeCondEvaluator HUE_YARN_TYPE_CONDITION =
      new HueMRDependencyTypeCondEvaluator("YARN", false /* RMHA */);

  /**
   * The HA YARN variant gates [[[ha]]] and the logical_name key inside the YARN [[[default]]].
   */
  private static final HueMRDependencyTypeCondEvaluator HUE_RMHA_CONDITION =
      new HueMRDependencyTypeCondEvaluator("YARN", true /* RMHA */);
  // The common evaluators for the Hue MR1 default and jtha sections.
  private static final List<ConfigEvaluator> HUE_MR_COMMON_EVALUATORS = ImmutableList.of(
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "submit_to"), "true"),
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hadoop_mapred_home"),
          "{{HADOOP_MR1_HOME}}"),
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hadoop_bin"),
          "{{HADOOP_BIN}}"),
      new HardcodedConfigEvaluator(
          ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hadoop_conf_dir"),
          "{{HADOOP_CONF_DIR}}"),
      SECURITY_ENABLED);

  /**
   * Shared by the YARN [[[default]]] and [[[ha]]] blocks through NestedEvaluator.
   * history_server_api_url is built from the YARN dependency's JOBHISTORY host, and
   * yarnSSLEnabled() chooses between the JOBHISTORY_WEBAPP_HTTP_PORT and
   * JOBHISTORY_WEBAPP_HTTPS_PORT parameters. Unlike HUE_MR_COMMON_EVALUATORS, the hardcoded keys
   * here carry no version range and point at the MR2 home.
   */
  private static final List<ConfigEvaluator> HUE_YARN_COMMON_EVALUATORS =
      ImmutableList.of(UrlEvaluator
          .builder(ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
              "history_server_api_url"),
              new HostNameEvaluator("YARN", YarnServiceHandler.RoleNames.JOBHISTORY))
          .required(true).sslCondition(yarnSSLEnabled()).portPS(MR2Params.JOBHISTORY_WEBAPP_HTTP_PORT)
          .sslPortPS(MR2Params.JOBHISTORY_WEBAPP_HTTPS_PORT).build(), SECURITY_ENABLED,
          new HardcodedConfigEvaluator("submit_to", "true"),
          new HardcodedConfigEvaluator("hadoop_mapred_home", "{{HADOOP_MR2_HOME}}"),
          new HardcodedConfigEvaluator("hadoop_bin", "{{HADOOP_BIN}}"),
          new HardcodedConfigEvaluator("hadoop_conf_dir", "{{HADOOP_CONF_DIR}}"));

  /**
   * Emits http_host for every service version from the HUE_SERVER role's host.
   * HueParams.HUE_BIND_WILDCARD is passed to HostNameEvaluator together with the role.
   */
  public static final HostNameEvaluator HUE_HTTP_HOST_EVALUATOR = new HostNameEvaluator(
      "HUE", HueServiceHandler.RoleNames.HUE_SERVER, HueParams.HUE_BIND_WILDCARD, null,
      ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "http_host"));

  /**
   * Each HueConfigSectionEvaluator is one header in output order. Range-mapped headers emit only
   * for versions inside the range, and predicate-gated ones only when the predicate holds. The
   * app_blacklist evaluator in [desktop] takes one contribution from each rule that fires.
   * Example: a service on a non-compute cluster in the SERVICE_VERSIONS_SINCE_CDH7 range with no
   * Hive, WebHDFS, Impala or HBase dependency gets spark, zookeeper, hive, filebrowser, hbase,
   * impala, jobbrowser and pig, plus any other rules whose dependency is missing. The Pig entry
   * applies because PIG_CONDITION_C7 fails from CDH7 on.
   */
  public static final List<HueConfigSectionEvaluator> HUE = ImmutableList
      .of(new HueConfigSectionEvaluator("[desktop]",
          ImmutableList.of(new ParamSpecEvaluator(HueParams.SECRET_KEY), HUE_HTTP_HOST_EVALUATOR,
              new ClusterUuidEvaluator("cluster_id"),
              new HueLoadBalancerEvaluator("hue_load_balancer"),
              ConditionalEvaluator.builder()
                  .checkCondition(and(
                      serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0),
                      serviceHasRole(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name()),
                      paramEvaluatesToValue(HueParams.HUE_SSL_ENABLE, true)))
                  .evaluators(new HardcodedConfigEvaluator("use_x_forwarded_host", "true"))
                  .build(),
              new ConcatenatedListEvaluator(
                  ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5, "app_blacklist"),
                  new HardcodedConfigEvaluator("app_blacklist", "spark"),
                  new HardcodedConfigEvaluator("app_blacklist", "zookeeper"),
                  // Before CDH 7, hide the Hive apps when no Hive is reachable.
                  ConditionalEvaluator.builder()
                      .checkCondition(and(
                          serviceVersionInRange(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0),
                          not(or(HIVE_CONDITION, HUE_MC_CONDITION))))
                      .evaluators(new HardcodedConfigEvaluator("app_blacklist", "beeswax,metastore"))
                      .build(),
                  ConditionalEvaluator.builder()
                      .checkCondition(and(serviceVersionInRange(
                          Constants.SERVICE_VERSIONS_SINCE_CDH7), not(HIVE_CONDITION)))
                      .evaluators(new HardcodedConfigEvaluator("app_blacklist", "hive")).build(),
                  // Blacklist the filebrowser if there is no webhdfs dependency.
                  ConditionalEvaluator.builder().checkCondition(WEBHDFS_CONDITION)
                      .alternateEvaluators(
                          new HardcodedConfigEvaluator("app_blacklist", "filebrowser"))
                      .build(),
                  ConditionalEvaluator.builder()
                      .checkCondition(and(HBASE_THRIFT_CONDITION, HBASE_CONDITION))
                      .alternateEvaluators(new HardcodedConfigEvaluator("app_blacklist", "hbase"))
                      .build(),
                  ConditionalEvaluator.builder().checkCondition(IMPALA_CONDITION)
                      .alternateEvaluators(
                          new HardcodedConfigEvaluator("app_blacklist", "impala"))
                      .build(),
                  ConditionalEvaluator.builder().checkCondition(SOLR_CONDITION)
                      .alternateEvaluators(ImmutableList.of(ConditionalEvaluator.builder()
                          .checkCondition(serviceVersionInRange(
                              Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0))
                          .evaluators(new HardcodedConfigEvaluator("app_blacklist", "search"))
                          .alternateEvaluators(
                              new HardcodedConfigEvaluator("app_blacklist", "search,indexer"))
                          .build()))
                      .build(),
                  ConditionalEvaluator.builder()
                      .checkCondition(
                          or(HUE_MC_CONDITION, HIVE_CONDITION, IMPALA_CONDITION, HBASE_CONDITION))
                      .alternateEvaluators(
                          new HardcodedConfigEvaluator("app_blacklist", "jobbrowser"))
                      .build(),
                  ConditionalEvaluator.builder().checkCondition(OOZIE_CONDITION)
                      .alternateEvaluators(
                          new HardcodedConfigEvaluator("app_blacklist", "oozie,jobsub,pig"))
                      .build(),
                  ConditionalEvaluator.builder().checkCondition(PIG_CONDITION_C7)
                      .alternateEvaluators(
                          new HardcodedConfigEvaluator("app_blacklist", "pig"))
                      .build(),
                  ConditionalEvaluator.builder().checkCondition(SQOOP_CONDITION)
                      .alternateEvaluators(new HardcodedConfigEvaluator("app_blacklist", "sqoop"))
                      .build(),
                  ConditionalEvaluator.builder().checkCondition(SENTRY_CONDITION)
                      .alternateEvaluators(new HardcodedConfigEvaluator("app_blacklist", "security"))
                      .build()),
              ConditionalEvaluator.builder()
                  .expectedValue(HueParams.HUE_SSL_ENABLE, true)
                  .evaluators(
                      new AutoTLSPathParamSpecEvaluator(HueParams.HUE_SSL_CERT),
                      new AutoTLSPathParamSpecEvaluator(HueParams.HUE_SSL_PRIVATE_KEY),
                      new AutoTLSPasswordParamSpecEvaluator(HueParams.HUE_SSL_PRIVATE_KEY_PASSWORD))
                  .build(),
              new AutoTLSPathParamSpecEvaluator(HueParams.HUE_SSL_CACERTS),
              new ParamSpecEvaluator(HueParams.HUE_HTTP_PORT),
              new ParamSpecEvaluator(HueParams.TIME_ZONE),
              new ParamSpecEvaluator(HueParams.DJANGO_DEBUG_ENABLE),
              new ParamSpecEvaluator(HueParams.HTTP_500_DEBUG_ENABLE),
              new ParamSpecEvaluator(HueParams.HUE_WEB_SERVER_THREADS),
              new ParamSpecEvaluator(HueParams.DEFAULT_SITE_ENCODING),
              new ParamSpecEvaluator(HueParams.HUE_USAGE_DATA_COLLECTION_ENABLE),
              ConditionalEvaluator.builder().checkCondition(kerberosServiceLevel()).evaluators(
                  ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HueParams.HUE_KERBEROS_PRINC,
                      "default_user"),
                  ConditionalEvaluator.builder().checkCondition(DfsConfigEvaluationPredicates.DFS_IS_HDFS).evaluators(
                          ConfigEvaluatorHelpers.makeNameOverrideEvaluator(HdfsParams.HDFS_KERBEROS_PRINC,
                                  "default_hdfs_superuser"))
                          .build())
                  .build(),
              ConditionalEvaluator.builder().checkCondition(CoreConfigFileDefinitions.REDACTION_TURNED_ON)
                  .evaluators(new HardcodedConfigEvaluator("log_redaction_file", String
                      .format("{{CMF_CONF_DIR}}/%s", "redaction-rules.json")))
                  .build(),
              ConditionalEvaluator
                  .builder().checkCondition(and(
                      paramEvaluatesToValue(HueParams.NAVIGATOR_COLLECTION_ENABLED, true),
                      mgmtServiceHasRole(MgmtServiceHandler.RoleNames.NAVIGATOR.name())))
                  .evaluators(
                      new CombinedEvaluator("audit_event_log_dir",
                          new ParamSpecEvaluator(HueParams.AUDIT_LOG_DIR),
                          new HardcodedConfigEvaluator("", "/"),
                          new RoleNameEvaluator(ClientProperties.ROLE_NAME.getName())),
                      new CombinedEvaluator("audit_log_max_file_size",
                          new ParamSpecEvaluator(HueParams.MAX_AUDIT_LOG_SIZE, "%sMB")))
                  .build())),
          new HueConfigSectionEvaluator("[[metrics]]",
              ImmutableList.of(
                  new MetricsSampleFileLocationEvaluator(HueParams.HUE_SERVER_SAMPLE_FILE_LOCATION),
                  new ParamSpecEvaluator(HueParams.HUE_METRICS_SAMPLE_LOGGING_FREQUENCY))),
          new HueConfigSectionEvaluator("[[custom]]",
              ImmutableList.of(new ParamSpecEvaluator(HueParams.BANNER_HTML))),
          new HueConfigSectionEvaluator("[[auth]]",
              ImmutableList.of(new ParamSpecEvaluator(HueParams.HUE_IDLE_SESSION_TIMEOUT),
                  new ParamSpecEvaluator(HueParams.USER_AUGMENTOR),
                  new ParamSpecEvaluator(HueParams.AUTH_BACKEND),
                  ConditionalEvaluator.builder()
                      .checkCondition(
                          paramEvaluatesToValue(HueParams.AUTH_BACKEND,
                              "desktop.auth.backend.PamBackend"))
                      .evaluators(new ParamSpecEvaluator(HueParams.PAM_AUTH_SERVICE)).build())),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_CDH4_VERSION_RANGE, "[[ldap]]"),
              not(LDAP_CONDITION), ImmutableList.of()),
          new HueConfigSectionEvaluator("[[ldap]]", LDAP_CONDITION,
              ImmutableList.of(new ParamSpecEvaluator(HueParams.LDAP_URL),
                  new ParamSpecEvaluator(HueParams.SEARCH_BIND_AUTHENTICATION),
                  ConditionalEvaluator.builder()
                      .checkCondition(or(
                          not(paramSupportsServiceVersion(HueParams.SEARCH_BIND_AUTHENTICATION)),
                          paramEvaluatesToValue(HueParams.SEARCH_BIND_AUTHENTICATION, false)))
                      .evaluators(new ParamSpecEvaluator(HueParams.NT_DOMAIN),
                          new ParamSpecEvaluator(HueParams.LDAP_USERNAME_PATTERN, "\"%s\""))
                      .build(),
                  new ParamSpecEvaluator(HueParams.LDAP_CERT),
                  ConditionalEvaluator.builder().checkCondition(LDAP_SECURE_CONDITION).evaluators(
                      new ParamSpecEvaluator(HueParams.USE_START_TLS)
                  ).build(),
                  new ParamSpecEvaluator(HueParams.CREATE_USERS_ON_LOGIN),
                  new ParamSpecEvaluator(HueParams.BASE_DN, "\"%s\""),
                  new ParamSpecEvaluator(HueParams.BIND_DN, "\"%s\""), ConditionalEvaluator
                      .builder().checkCondition(
                          serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0))
                      .evaluators(new ParamSpecEvaluator(HueParams.BIND_PASSWORD))
                      .alternateEvaluators(
                          new ParamSpecEvaluator(HueParams.BIND_PASSWORD, "\"%s\""))
                      .build(),
                  new ParamSpecEvaluator(HueParams.TEST_LDAP_USER, "\"%s\""),
                  new ParamSpecEvaluator(HueParams.TEST_LDAP_GROUP, "\"%s\""))),
          new HueConfigSectionEvaluator("[[[users]]]", LDAP_CONDITION,
              ImmutableList.of(new ParamSpecEvaluator(HueParams.LDAP_USER_FILTER, "\"%s\""),
                  new ParamSpecEvaluator(HueParams.LDAP_USERNAME_ATTR, "\"%s\""))),
          new HueConfigSectionEvaluator("[[[groups]]]", LDAP_CONDITION,
              ImmutableList.of(new ParamSpecEvaluator(HueParams.LDAP_GROUP_FILTER, "\"%s\""),
                  new ParamSpecEvaluator(HueParams.LDAP_GROUP_NAME_ATTR, "\"%s\""),
                  new ParamSpecEvaluator(HueParams.LDAP_GROUP_MEMBER_ATTR, "\"%s\""))),
          new HueConfigSectionEvaluator("[[database]]",
              ImmutableList.of(
                  ConditionalEvaluator.builder()
                      // PostgreSQL is written as "postgres" in the Hue configuration.
                      .expectedValue(HueParams.DATABASE_TYPE, DatabaseParamSpecs.DBType.POSTGRESQL)
                      .evaluators(ConfigEvaluatorHelpers.makeValueOverrideEvaluator(
                          HueParams.DATABASE_TYPE, new HardcodedConfigEvaluator("postgres")))
                      .alternateEvaluators(new ParamSpecEvaluator(HueParams.DATABASE_TYPE))
                      .build(),
                  new ParamSpecEvaluator(HueParams.DATABASE_HOST),
                  new ParamSpecEvaluator(HueParams.DATABASE_PORT),
                  new ParamSpecEvaluator(HueParams.DATABASE_USER),
                  new ParamSpecEvaluator(HueParams.DATABASE_PASSWORD), ConditionalEvaluator
                      .builder().expectedValue(HueParams.DATABASE_TYPE, DatabaseParamSpecs.DBType.SQLITE3)
                      .evaluators(ConfigEvaluatorHelpers
                          .makeNameOverrideEvaluator(HueParams.DATABASE_DIR, "name"))
                      .alternateEvaluators(new ParamSpecEvaluator(HueParams.DATABASE_NAME))
                      .build())),
          new HueConfigSectionEvaluator("[[smtp]]",
              ImmutableList.of(new HardcodedConfigEvaluator("host", "localhost"),
                  new HardcodedConfigEvaluator("port", "25"),
                  new HardcodedConfigEvaluator("user", ""),
                  new HardcodedConfigEvaluator("password", ""),
                  new HardcodedConfigEvaluator("tls", "no"))),
          new HueConfigSectionEvaluator(ImmutableRangeMap
              .of(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0, "[[knox]]"), KNOX_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("knox_principal", "knox"),
                  ConditionalEvaluator.builder()
                      .checkCondition(
                          serviceVersionInRange(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_1_0))
                      .evaluators(
                          new KnoxGatewayHostEvaluator("knox_proxyhosts", "KNOX"))
                      .alternateEvaluators(
                          new ParamSpecEvaluator(HueParams.HUE_KNOX_PROXYHOSTS))
                      .build())),
          new HueConfigSectionEvaluator("[[kerberos]]",
              ImmutableList.of(ConditionalEvaluator.builder().checkCondition(kerberos())
                  .evaluators(
                      new HardcodedConfigEvaluator("hue_keytab", "{{HUE_CONF_DIR}}/hue.keytab",
                          ImmutableSet.of(HueServiceHandler.RoleNames.KT_RENEWER)),
                      new KerberosPrincEvaluator(
                          ImmutableSet.of(HueServiceHandler.RoleNames.KT_RENEWER), "HUE",
                          HueServiceHandler.RoleNames.KT_RENEWER, ImmutableMap
                              .of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue_principal"),
                          null),
                      new HardcodedConfigEvaluator("kinit_path", "{{KINIT_PATH}}",
                          ImmutableSet.of(HueServiceHandler.RoleNames.KT_RENEWER)),
                      new CombinedEvaluator(HueParams.HUE_CCACHE_PATH.getRoleTypesToEmitFor(),
                          HueParams.HUE_CCACHE_PATH.getPropertyNameMap(), "%s/hue_krb5_ccache",
                          new ParamSpecEvaluator(HueParams.HUE_CCACHE_PATH)),
                      new ParamSpecEvaluator(HueParams.KEYTAB_REINIT_FREQUENCY))
                  .build())),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0, "[azure]"),
              ADLS_CONDITION, ImmutableList.of()), new HueConfigSectionEvaluator(
                  ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0,
                      "[[azure_accounts]]"),
                  ADLS_CONDITION, ImmutableList.of()),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0, "[[[default]]]"),
              ADLS_CONDITION, ImmutableList.of(new ObjectStoreAdlsHueCredentialsEvaluator())),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0, "[[adls_clusters]]"),
              ADLS_CONDITION, ImmutableList.of()),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0, "[[[default]]]"),
              ADLS_CONDITION, ImmutableList.of(
                  new ParamSpecEvaluator(AdlsParams.HUE_BROWSER_DLS, null, ImmutableRangeMap
                      .of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0, "fs_defaultfs"),
                      Enums.Scheme.AZURE_DATA_LAKE_SCHEME + "://%s"),
                  new ParamSpecEvaluator(AdlsParams.HUE_BROWSER_DLS, null, ImmutableRangeMap
                      .of(Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0, "webhdfs_url"),
                      "https://%s/webhdfs/v1"))),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0, "[aws]"),
              AWS_CONDITION, ImmutableList.of()),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0, "[[aws_accounts]]"),
              AWS_CONDITION, ImmutableList.of()),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0, "[[[default]]]"),
              AWS_CONDITION,
              ImmutableList.of(new ObjectStoreHueCredentialsEvaluator(),
                  new ParamSpecEvaluator(S3Params.ENDPOINT, null,
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_12_0, "host"),
                      null))),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0, "[metadata]"),
              or(NAVMETA_CONDITION, NAVOPT_CONDITION, ATLAS_CONDITION), ImmutableList.of()),
          new HueConfigSectionEvaluator("[[catalog]]", ATLAS_CONDITION,
              ImmutableList.of(
                  new CombinedEvaluator("api_url",
                      AtlasHookConfigGenerators.getAtlasRestAddressEvaluator()),
                  new HardcodedConfigEvaluator("interface", "atlas"),
                  ConditionalEvaluator.builder()
                      .checkCondition(AtlasHookConfigGenerators.ATLAS_KERBEROS_ENABLED)
                      .evaluators(new HardcodedConfigEvaluator("kerberos_enabled", "true"))
                      .alternateEvaluators(
                            new HardcodedConfigEvaluator("kerberos_enabled", "false"))
                      .build())),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0, "[[navigator]]"),
              NAVMETA_CONDITION,
              ImmutableList.of(new ParamSpecEvaluator(HueParams.NAVMETADATASERVER_AUTH_TYPE),
                  ConditionalEvaluator.builder()
                      .checkCondition(paramEvaluatesToValue(
                          HueParams.NAVMETADATASERVER_AUTH_TYPE, HueParams.NavMetaServiceAuthType.CMDB))
                      .evaluators(new HueNavUserEvaluator("navmetadataserver_cmdb_user"),
                          new ParamSpecEvaluator(HueParams.NAVMETADATASERVER_CMDB_PASSWORD))
                      .build(),
                  ConditionalEvaluator.builder()
                      .checkCondition(paramEvaluatesToValue(
                          HueParams.NAVMETADATASERVER_AUTH_TYPE, HueParams.NavMetaServiceAuthType.LDAP))
                      .evaluators(new ParamSpecEvaluator(HueParams.NAVMETADATASERVER_LDAP_USER),
                          new ParamSpecEvaluator(HueParams.NAVMETADATASERVER_LDAP_PASSWORD))
                      .build(),
                  ConditionalEvaluator.builder()
                      .checkCondition(paramEvaluatesToValue(
                          HueParams.NAVMETADATASERVER_AUTH_TYPE, HueParams.NavMetaServiceAuthType.SAML))
                      .evaluators(new ParamSpecEvaluator(HueParams.NAVMETADATASERVER_SAML_USER),
                          new ParamSpecEvaluator(HueParams.NAVMETADATASERVER_SAML_PASSWORD))
                      .build()
              )
          ),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_12_0, "[[optimizer]]"),
              NAVOPT_CONDITION,
              ImmutableList.of(new ExternalAccountEvaluator(HueParams.ALTUS_ACCOUNT,
                  ImmutableMap.<ParamSpec<?>, String>builder()
                      .put(ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "auth_key_id")
                      .put(ExternalAccountParams.ALTUS_PRIVATE_KEY, "auth_key_secret_script")
                      .build(),
                  ImmutableSet.of(ExternalAccountParams.ALTUS_PRIVATE_KEY)),
                  new ParamSpecEvaluator(HueParams.AUTO_UPLOAD_QUERIES),
                  new ParamSpecEvaluator(HueParams.QUERY_HISTORY_UPLOAD_LIMIT))),
          new HueConfigSectionEvaluator("[hadoop]", ImmutableList.of(new HardcodedConfigEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_CDH3_VERSION_RANGE, "hadoop_conf_dir"),
              "{{HADOOP_CONF_DIR}}"))),
          new HueConfigSectionEvaluator("[[hdfs_clusters]]", ImmutableList.of()),
          new HueConfigSectionEvaluator("[[[default]]]", ImmutableList.of(
              new CombinedEvaluator(null, ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
                  "fs_defaultfs"), "%s", new DefaultFsEvaluator()),
              new HDFSWebInterfaceUrlEvaluator(null, HueParams.WEBHDFS.getPropertyNameMap(),
                  HueParams.WEBHDFS),
              new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hadoop_hdfs_home"),
                  "{{HADOOP_HDFS_HOME}}"),
              new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hadoop_bin"),
                  "{{HADOOP_BIN}}"),
              new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "hadoop_conf_dir"),
                  "{{HADOOP_CONF_DIR}}"),
              SECURITY_ENABLED, new ParamSpecEvaluator(HueParams.HDFS_TMP_DIR))),

          // The HA sections are defined after the non-HA ones.
          new HueConfigSectionEvaluator("[[mapred_clusters]]", HUE_MR_TYPE_CONDITION,
              ImmutableList.of()),
          new HueConfigSectionEvaluator("[[[default]]]", HUE_MR_TYPE_CONDITION,
              ImmutableList.of(
                  new HueMRHostEvaluator("jobtracker_host", MapReduceServiceHandler.RoleNames.JOBTRACKER /* JT */, 0),
                  new HueMRParamSpecEvaluator<>(MapReduceParams.JOB_TRACKER_PORT, "jobtracker_port",
                      MapReduceServiceHandler.RoleNames.JOBTRACKER /* JT */, 0),
                  new HueMRParamSpecEvaluator<>(
                      MapReduceParams.MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT, "thrift_port",
                      MapReduceServiceHandler.RoleNames.JOBTRACKER /* JT */, 0),
                  ConditionalEvaluator.builder().checkCondition(HUE_JTHA_CONDITION)
                      .evaluators(new HueMRParamSpecEvaluator<>(MapReduceParams.JOB_TRACKER_NAME,
                          "logical_name", MapReduceServiceHandler.RoleNames.JOBTRACKER /* JT */, 0)).build(),
                  new NestedEvaluator(HUE_MR_COMMON_EVALUATORS))),

          new HueConfigSectionEvaluator("[[[jtha]]]", HUE_JTHA_CONDITION,
              ImmutableList.of(
                  new HueMRHostEvaluator("jobtracker_host", MapReduceServiceHandler.RoleNames.JOBTRACKER /* JTHA */, 1 /* HA */),
                  new HueMRParamSpecEvaluator<>(MapReduceParams.JOB_TRACKER_PORT, "jobtracker_port",
                      MapReduceServiceHandler.RoleNames.JOBTRACKER /* JTHA */, 1 /* HA */),
                  new HueMRParamSpecEvaluator<>(
                      MapReduceParams.MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT, "thrift_port",
                      MapReduceServiceHandler.RoleNames.JOBTRACKER /* JTHA */, 1 /* HA */),
                  new HueMRParamSpecEvaluator<>(MapReduceParams.JOB_TRACKER_NAME, "logical_name",
                      MapReduceServiceHandler.RoleNames.JOBTRACKER /* JT */, 0),
                  new NestedEvaluator(HUE_MR_COMMON_EVALUATORS))),

          new HueConfigSectionEvaluator("[[yarn_clusters]]", HUE_YARN_TYPE_CONDITION,
              ImmutableList.of()),
          new HueConfigSectionEvaluator("[[[default]]]", HUE_YARN_TYPE_CONDITION,
              ImmutableList.of(
                  new HueMRHostEvaluator("resourcemanager_host",
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0),
                  UrlEvaluator.builder(ImmutableRangeMap
                      .of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "resourcemanager_api_url"),
                      new HueMRHostEvaluator(YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .required(true).sslCondition(yarnSSLEnabled())
                      .portEvaluator(new HueMRParamSpecEvaluator<>(YarnParams.RM_WEBAPP_HTTP_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .sslPortEvaluator(new HueMRParamSpecEvaluator<>(
                          YarnParams.RM_WEBAPP_HTTPS_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .build(),
                  UrlEvaluator.builder(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "proxy_api_url"),
                      new HueMRHostEvaluator(YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .required(true).sslCondition(yarnSSLEnabled())
                      .portEvaluator(new HueMRParamSpecEvaluator<>(YarnParams.RM_WEBAPP_HTTP_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .sslPortEvaluator(new HueMRParamSpecEvaluator<>(
                          YarnParams.RM_WEBAPP_HTTPS_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .build(),
                  new HueMRParamSpecEvaluator<>(YarnParams.RM_PORT, "resourcemanager_port",
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0),
                  ConditionalEvaluator.builder().checkCondition(HUE_RMHA_CONDITION)
                      .evaluators(new HueMRParamSpecEvaluator<>(YarnParams.YARN_RM_HA_CLUSTER_ID,
                          "logical_name", YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0))
                      .build(),
                  new NestedEvaluator(HUE_YARN_COMMON_EVALUATORS))),
          new HueConfigSectionEvaluator("[[[ha]]]", HUE_RMHA_CONDITION,
              ImmutableList.of(
                  new HueMRHostEvaluator("resourcemanager_host", YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */ ,
                      1 /* HA */),
                  UrlEvaluator.builder(ImmutableRangeMap
                      .of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "resourcemanager_api_url"),
                      new HueMRHostEvaluator(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */))
                      .required(true).sslCondition(yarnSSLEnabled())
                      .portEvaluator(new HueMRParamSpecEvaluator<>(YarnParams.RM_WEBAPP_HTTP_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */))
                      .sslPortEvaluator(new HueMRParamSpecEvaluator<>(
                          YarnParams.RM_WEBAPP_HTTPS_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */))
                      .build(),
                  UrlEvaluator.builder(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "proxy_api_url"),
                      new HueMRHostEvaluator(
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */))
                      .required(true).sslCondition(yarnSSLEnabled())
                      .portEvaluator(new HueMRParamSpecEvaluator<>(YarnParams.RM_WEBAPP_HTTP_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */))
                      .sslPortEvaluator(new HueMRParamSpecEvaluator<>(
                          YarnParams.RM_WEBAPP_HTTPS_PORT,
                          YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */))
                      .build(),
                  new HueMRParamSpecEvaluator<>(YarnParams.RM_PORT, "resourcemanager_port",
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RMHA */, 1 /* HA */),
                  new HueMRParamSpecEvaluator<>(YarnParams.YARN_RM_HA_CLUSTER_ID, "logical_name",
                      YarnServiceHandler.RoleNames.RESOURCEMANAGER /* RM */, 0),
                  new NestedEvaluator(HUE_YARN_COMMON_EVALUATORS))),

          new HueConfigSectionEvaluator("[beeswax]",
              ImmutableList.of(ConditionalEvaluator.builder()
                  .checkCondition(HUE_HS2_ROLE_CDPD_CONDITION)
                  .evaluators(new HueHiveServer2Evaluator()).build(),
                  new ParamSpecEvaluator(HueParams.HUE_HS2_CONN_TIMEOUT),
                  new HardcodedConfigEvaluator(
                      ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5, "hive_conf_dir"),
                      "{{HUE_CONF_DIR}}/hive-conf"))),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, "[[ssl]]"),
              HIVE_SSL_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("validate", "true"),
                  new AutoTLSPathParamSpecEvaluator(HueParams.HUE_SSL_CACERTS))),
          new HueConfigSectionEvaluator("[liboozie]", OOZIE_CONDITION, ImmutableList.of(
              new ParamSpecEvaluator(HueParams.HUE_SERVER_REMOTE_DATA_DIR),
              ConditionalEvaluator
                  .builder().checkCondition((sdp, service, role, rh, configs) -> {
                    // Service versions without the OOZIE dependency parameter take the non-HA
                    // oozie_url evaluator.
                    if (!HueParams.OOZIE.supportsVersion(service.getServiceVersion())) {
                      return false;
                    }
                    // Resolved separately from the predicate helpers because the handler for this
                    // exact Oozie service is needed below.
                    DbService oozie;
                    try {
                      // Reads the dependency straight from the Hue service's config map for its
                      // version. A parse failure is rethrown unchecked.
                      oozie = HueParams.OOZIE.extractFromStringMap(service.getServiceConfigsMap(),
                          service.getServiceVersion());
                    } catch (ParamParseException e) {
                      throw new RuntimeException(e);
                    }
                    // The cast requires the registry to return an OozieServiceHandler for the
                    // referenced service.
                    OozieServiceHandler sh = (OozieServiceHandler) sdp.getServiceHandlerRegistry()
                        .get(oozie);
                    // HA Oozie selects the HA base-URL evaluator for oozie_url; otherwise the
                    // non-HA one is used.
                    return sh.isOozieHA(oozie);
                  })
                  .evaluators(
                      OozieConfigFileDefinitions.newHaOozieBaseUrlEvaluator("oozie_url"))
                  .alternateEvaluators(
                      OozieConfigFileDefinitions.newNonHaOozieBaseUrlEvaluator("oozie_url"))
                  .build(),
              SECURITY_ENABLED)),
          new HueConfigSectionEvaluator("[useradmin]",
              ImmutableList.of(new ParamSpecEvaluator(HueParams.DEFAULT_USER_GROUP))),
          new HueConfigSectionEvaluator("[impala]", IMPALA_CONDITION,
              ImmutableList.of(new HueImpaladEvaluator(), ConditionalEvaluator.builder()
                  .checkCondition(ImpalaConfigFileDefinitions.SENTRY_CONDITION)
                  .evaluators(new HardcodedConfigEvaluator("impersonation_enabled", "True"))
                  .build(),
                  new ParamSpecEvaluator(HueParams.HUE_HS2_CONN_TIMEOUT))),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, "[[ssl]]"),
              IMPALA_SSL_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("enabled", "true"),
                  new HardcodedConfigEvaluator("validate", "true"),
                  new AutoTLSPathParamSpecEvaluator(HueParams.HUE_SSL_CACERTS))),
          new HueConfigSectionEvaluator("[sqoop]", SQOOP_CONDITION,
              ImmutableList.of(
                  new CombinedEvaluator(null, "server_url", "http://%s:%s/sqoop",
                      new HostNameEvaluator("SQOOP", SqoopServiceHandler.RoleNames.SQOOP_SERVER),
                      new ParamSpecEvaluator(SqoopParams.SQOOP_HTTP_PORT)),
                  new HardcodedConfigEvaluator(ImmutableRangeMap
                      .of(Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0, "sqoop_conf_dir"),
                      "{{SQOOP2_CONF_DIR}}"))),
          new HueConfigSectionEvaluator("[search]", SOLR_CONDITION,
              ImmutableList.of(ConditionalEvaluator.builder()
                  .checkCondition(ConditionalEvaluator.isNotEmpty(SolrParams.SOLR_LOAD_BALANCER))
                  .evaluators(SolrConfigFileDefintions.newLbSolrBaseUrlEvaluator("solr_url"))
                  .alternateEvaluators(SolrConfigFileDefintions.newSolrBaseUrlEvaluator("solr_url"))
                  .build(), ConditionalEvaluator
                  .builder().expectedValue(SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos")
                  .evaluators(new HardcodedConfigEvaluator("security_enabled", "true")).build())),
          new HueConfigSectionEvaluator("[hbase]", HBASE_THRIFT_CONDITION,
              ImmutableList.of(new HbaseThriftServerEvaluator(), new HardcodedConfigEvaluator(
                  ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0, "hbase_conf_dir"),
                  "{{HBASE_CONF_DIR}}"))),
          new HueConfigSectionEvaluator("[proxy]",
              ImmutableList.of(new ParamSpecEvaluator(HueParams.WHITELIST),
                  ConditionalEvaluator.builder().expectedValue(HueParams.BLACKLIST,
                      HueParams.BLACKLIST.getDefaultValueNoVersion())
                      .alternateEvaluators(new ParamSpecEvaluator(HueParams.BLACKLIST)).build())),
          new HueConfigSectionEvaluator("[shell]", ImmutableList.<ConfigEvaluator>of()),
          new HueConfigSectionEvaluator("[[ shelltypes ]]",
              ImmutableList.<ConfigEvaluator>of()),
          new HueConfigSectionEvaluator("[[[ pig ]]]",
              ImmutableList.of(new HardcodedConfigEvaluator("nice_name", "\"Pig Shell (Grunt)\""),
                  new HardcodedConfigEvaluator("command",
                      "\"{{PIG_SCRIPT_HOME}}/bin/pig -l /dev/null\""),
                  new HardcodedConfigEvaluator("help",
                      "\"The command-line interpreter for Pig\""))),
          new HueConfigSectionEvaluator("[[[[ environment ]]]]",
              ImmutableList.<ConfigEvaluator>of()),
          new HueConfigSectionEvaluator("[[[[[ JAVA_HOME ]]]]]",
              ImmutableList.of(new HardcodedConfigEvaluator("value", "\"{{JAVA_HOME}}\""))),
          new HueConfigSectionEvaluator("[[[[[ HADOOP_CONF_DIR ]]]]]",
              ImmutableList.of(new HardcodedConfigEvaluator("value", "\"{{HADOOP_CONF_DIR}}\""))),
          new HueConfigSectionEvaluator("[[[ hbase ]]]", HBASE_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("nice_name", "\"HBase Shell\""),
                  new HardcodedConfigEvaluator("command", "\"{{HBASE_HOME}}/bin/hbase shell\""),
                  new HardcodedConfigEvaluator("help",
                      "\"The command-line HBase client interface.\""))),
          new HueConfigSectionEvaluator("[[[[ environment ]]]]", HBASE_CONDITION,
              ImmutableList.<ConfigEvaluator>of()),
          new HueConfigSectionEvaluator("[[[[[ JAVA_HOME ]]]]]", HBASE_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("value", "\"{{JAVA_HOME}}\""))),
          new HueConfigSectionEvaluator("[[[[[ HADOOP_CONF_DIR ]]]]]", HBASE_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("value", "\"{{HADOOP_CONF_DIR}}\""))),
          new HueConfigSectionEvaluator("[[[[[ HBASE_CONF_DIR ]]]]]", HBASE_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("value", "\"{{HBASE_CONF_DIR}}\""))),
          new HueConfigSectionEvaluator("[[[ sqoop2 ]]]", SQOOP_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("nice_name", "\"Sqoop2 Shell\""),
                  new HardcodedConfigEvaluator("command", "\"{{SQOOP2_SCRIPT_HOME}}/bin/sqoop2\""),
                  new HardcodedConfigEvaluator("help", "\"The command-line Sqoop2 client\""))),
          new HueConfigSectionEvaluator("[[[[ environment ]]]]", SQOOP_CONDITION,
              ImmutableList.<ConfigEvaluator>of()),
          new HueConfigSectionEvaluator("[[[[[ JAVA_HOME ]]]]]", SQOOP_CONDITION,
              ImmutableList.of(new HardcodedConfigEvaluator("value", "\"{{JAVA_HOME}}\""))),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5, "[zookeeper]"),
              ZOOKEEPER_CONDITION, ImmutableList.of()),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5, "[[clusters]]"),
              ZOOKEEPER_CONDITION, ImmutableList.of()),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5, "[[[default]]]"),
              ZOOKEEPER_CONDITION, ImmutableList.of(new ZKQuorumPeersEvaluator("host_ports"))),
          new HueConfigSectionEvaluator(
              ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_4_4, "[libzookeeper]"),
              ZOOKEEPER_CONDITION,
              ImmutableList.of(new ZKQuorumPeersEvaluator("ensemble"),
                  ConditionalEvaluator.builder().checkCondition(ZOOKEEPER_KERBEROS_CONDITION)
                      .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                          ZooKeeperParams.ZOOKEEPER_KERBEROS_PRINC, "principal_name"))
                      .build())),
          new HueConfigSectionEvaluator("[libsentry]", SENTRY_CONDITION,
                  ImmutableList.of(new HostNameEvaluator("SENTRY",
                          SentryServiceHandler.RoleNames.SENTRY_SERVER, "hostname"),
                  new ParamSpecEvaluator(SentryParams.SENTRY_SERVER_RPC_PORT, null, "port", null),
                  new HardcodedConfigEvaluator("sentry_conf_dir", "{{HUE_CONF_DIR}}/sentry-conf")))
      );

  /**
   * Reuses the Hive service's hive-site evaluators by building a new immutable list from
   * HiveConfigFileDefinitions.HIVE_SITE.
   */
  public static final List<GenericConfigEvaluator> HIVE = ImmutableList
      .<GenericConfigEvaluator>builder().addAll(HiveConfigFileDefinitions.HIVE_SITE).build();
  /**
   * The Hue server's own hive-site content is only its hive-site safety valve, written out by
   * HUE_SERVER_HIVE_SITE_XML.
   */
  public static final List<ConfigEvaluator> HUE_SERVER_HIVE_SITE =
      ImmutableList.<ConfigEvaluator>of(new XMLSafetyValveEvaluator(HueParams.HUE_SERVER_HIVE_SAFETY_VALVE));
  /**
   * Produces hive-site.xml from the safety-valve list above.
   */
  public static final ConfigFileGenerator HUE_SERVER_HIVE_SITE_XML =
      new XMLConfigFileGenerator(HUE_SERVER_HIVE_SITE, "hive-site.xml");

  /**
   * Emitted only with a Sentry dependency. It contains the connection settings from
   * SentryConfigFileDefinitions.connectionEvaluator under sentry.service.client.server with the
   * hue.keytab name and the KT_RENEWER role, then SENTRY_ADMIN_GROUPS, with the service-level
   * Sentry safety valve listed last.
   */
  public static final List<ConfigEvaluator> SENTRY_SITE = ImmutableList
      .<ConfigEvaluator>of(ConditionalEvaluator.builder()
          .checkCondition(SENTRY_CONDITION).evaluators(SentryConfigFileDefinitions
              .connectionEvaluator(null, "sentry.service.client.server", "sentry", "hue.keytab",
                  HueServiceHandler.RoleNames.KT_RENEWER, false),
              new ParamSpecEvaluator(SentryParams.SENTRY_ADMIN_GROUPS),
              new XMLSafetyValveEvaluator(HueParams.HUE_SERVICE_SENTRY_SAFETY_VALVE))
          .build());

  // Impala daemon flags, emitted only when Impala is a dependency.
  public static final List<ConfigEvaluator> IMPALAD_FLAGS =
      ImmutableList.<ConfigEvaluator>of(ConditionalEvaluator.builder()
          .checkCondition(IMPALA_CONDITION)
          .evaluators(ImpalaConfigFileDefinitions.IMPALAD_EVALUATORS)
          .evaluators(ImpalaConfigFileDefinitions.IMPALAD_SV_EVALUATORS)
          .evaluators(new RawPropertiesEvaluator(HueParams.HUE_IMPALAD_FLAGS_SAFETY_VALVE))
          .build());

  /**
   * Gated by SQOOP_CONDITION: the shared Sqoop auth evaluator followed by the Hue-side sqoop2
   * properties safety valve.
   */
  public static final List<ConfigEvaluator> SQOOP2_FLAGS =
      ImmutableList.<ConfigEvaluator>of(ConditionalEvaluator.builder()
          .checkCondition(SQOOP_CONDITION)
          .evaluators(ImmutableList.of(SqoopConfigFileDefinitions.SQOOP_AUTH_EVALUATOR))
          .evaluators(new RawPropertiesEvaluator(HueParams.HUE_SQOOP2_PROPERTIES_SAFETY_VALVE))
          .build());

  /**
   * Carries only the Hive SENTRY_SERVER parameter and has no dependency check of its own.
   */
  public static final List<ConfigEvaluator> HIVE_SENTRY_SITE =
      ImmutableList.<ConfigEvaluator>of(new ParamSpecEvaluator(HiveParams.SENTRY_SERVER));

  /**
   * Only the HUE_SERVER role receives the HDFS Sentry sync path prefixes, and only while
   * HDFS_SENTRY_SYNC_CONDITION holds.
   */
  public static final List<ConfigEvaluator> MAPREDUCE_YARN_HDFS_SITE = ImmutableList.of(
      ConditionalEvaluator.builder()
          .checkCondition(SentryConfigFileDefinitions.HDFS_SENTRY_SYNC_CONDITION)
          .evaluators(HDFSConfigFileDefinitions.HDFS_SENTRY_SYNC_PATH_PREFIXES_VERSIONED_NAME_EVALUATOR)
          .roleTypesToEmitFor(ImmutableSet.of(HueServiceHandler.RoleNames.HUE_SERVER))
          .build());
  /**
   * Writes the list above as hdfs-site.xml.
   */
  public static final ConfigFileGenerator MAPREDUCE_YARN_HDFS_SITE_XML =
      new XMLConfigFileGenerator(MAPREDUCE_YARN_HDFS_SITE, "hdfs-site.xml");

  /**
   * Service-level free-form safety valve for the Hue configuration, exposed as a single evaluator.
   */
  public static final ConfigEvaluator SERVICE_SAFETY_VALVE_EVALUATOR =
      new ParamSpecEvaluator<>(HueParams.HUE_SERVICE_CONFIG_SAFETY_VALVE);
  /**
   * Role-level counterpart for the Hue server, also exposed as a single evaluator.
   */
  public static final ConfigEvaluator HUE_SERVER_SAFETY_VALVE_EVALUATOR =
      new ParamSpecEvaluator<>(HueParams.HUE_SERVER_SAFETY_VALVE);

  /**
   * Returns a new predicate on each call. All five UrlEvaluator instances in this file
   * (history_server_api_url, and resourcemanager_api_url and proxy_api_url in both YARN blocks)
   * use it to choose the HTTPS port evaluator over the HTTP one.
   */
  private static ConfigEvaluationPredicate yarnSSLEnabled() {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
          RoleHandler rh, Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        // The handler registry is the only input besides the service, so the result does not
        // depend on the role or on configs already produced.
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        // The answer comes entirely from DependencyUtils.isDfsSslEnabled for the Hue service; true
        // selects the sslPortPS or sslPortEvaluator ports.
        return DependencyUtils.isDfsSslEnabled(service, shr);
      }
    };
  }
}
