package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.ClusterAttrEvaluator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ContextSwitchEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.KafkaBrokerListParamSpecEvaluator;
import com.wellerix.cmf.service.config.KafkaBrokerSecurityProtocolEvaluator;
import com.wellerix.cmf.service.config.KafkaEvaluators;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.ScmParamSpecEvaluator;
import com.wellerix.cmf.service.config.ServiceAttrEvaluator;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.csd.descriptors.dependencyExtension.AtlasDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.ClusterInfoExtension;
import com.wellerix.csd.descriptors.dependencyExtension.KafkaDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Constructs Evaluators from parsed DependencyExtensions for use by RoleHandlers
 */
public class DependencyExtensionEvaluatorsBuilder {
  /**
   * Accumulates the config-key to evaluator entries; ImmutableMap.Builder throws at build() if the
   * same key was put twice, so each with* method must use keys no other one uses.
   */
  private final String serviceType;
  private final ImmutableMap.Builder<String, GenericConfigEvaluator> evalBuilder;

  /**
   * Package-private: instances are only meant to be created through
   * DependencyExtensionHelper.buildAllEvaluators, which chains the with* calls once and then calls
   * build().
   */
  DependencyExtensionEvaluatorsBuilder(String serviceType) {
    this.serviceType = serviceType;
    evalBuilder = ImmutableMap.builder();
  }

  /**
   * Each call builds a new immutable map from everything added so far; it fails if any key was
   * added more than once.
   */
  Map<String, GenericConfigEvaluator> build() {
    return evalBuilder.build();
  }

  /**
   * Adds Evaluators related to the cluster-info dependency provider, and
   * cluster context values which may be needed by other extensions, to the evaluator map.
   * @param ext Parsed Extension for the cluster info provider, or null if it was not requested.
   * @param rangerExt Parsed Extension for ranger, or null if it was not requested.
   * @return the Builder
   */
  DependencyExtensionEvaluatorsBuilder withClusterInfo(ClusterInfoExtension ext, RangerPluginExtension rangerExt) {
    // The cluster values are added when either cluster-info or the ranger plugin was requested,
    // since ranger repo names and urls may reference them.
    if (ext == null && rangerExt == null) {
      return this;
    }
    // NOTE: These tend to apply to extensions in the ranger/atlas section.
    // Add them to the evalBuilder and it will be decided later if they are needed.
    evalBuilder.put("cluster_cdh_version",
        new ClusterAttrEvaluator("unused", cluster -> cluster.getCdhVersion().toString()));
    evalBuilder.put("cluster_name", new ClusterAttrEvaluator("unused", DbCluster::getName));
    evalBuilder.put("cluster_display_name", new ClusterAttrEvaluator("unused", DbCluster::getDisplayName));

    // Sanitized version of the Cluster Name, e.g. "cluster-name" => "cluster_name"
    evalBuilder.put("safe_cluster_name", new ClusterAttrEvaluator("unused",
        sanitizer(DbCluster::getName)));
    // These two come from SCM-wide params rather than from the cluster, so they resolve the same
    // for every cluster.
    evalBuilder.put("cdp_environment", new ScmParamSpecEvaluator<>(ScmParams.CDP_ENV));
    evalBuilder.put("keystore_type", new ScmParamSpecEvaluator<>(ScmParams.KEYSTORE_TYPE));
    return this;
  }

  /**
   * Adds Evaluators related to the ranger ranger-plugin dependency provider, to the evaluator map.
   * @param ext Parsed Extension for the ranger plugin provider, or null if it was not provided.
   * @return the Builder
   */
  DependencyExtensionEvaluatorsBuilder withRangerExtension(RangerPluginExtension ext) {
    if (ext == null) {
      return this;
    }
    // The descriptor's plugin type is upper-cased before the enum lookup, so "hdfs" and "HDFS" map
    // to the same PluginType.
    RangerPluginParams.PluginType pluginType = RangerPluginParams.PluginType.of(ext.getPluginType().toUpperCase());
    GenericConfigEvaluator restEval = RangerPluginConfigGenerators.getRestUrlEvaluator(pluginType);
    // This param is located by ParamSpecId, so the name "unused" is not looked up
    GenericConfigEvaluator solrEval = new RangerPluginConfigGenerators.ZkQuorumForSolrAuditEvaluator("unused",
        ConfigLocator.getConfigLocator(serviceType),
        ParamSpecId.of(ext.getSecureZkParameter()));

    // Unlike the rest and solr evaluators, this one takes no plugin type or param id; it still
    // gets wrapped with the switch below.
    GenericConfigEvaluator auditUrlEval = RangerPluginConfigGenerators.getBaseHdfsAuditUrlEval();

    // The repo name is computed in the caller's own cluster and service context, so it is
    // deliberately not wrapped in the context switch.
    GenericConfigEvaluator repoNameEval = makeRepoNameEvaluator(ext);
    Function<ConfigEvaluationContext, List<DbService>> rangerSearch =
        DependencyExtensionHelper.getLookupFunction(ext.getLookupStrategy(), "RANGER");
    // Below form the Extension builder requires switching to get all interdependent config values from rangerAdmin
    ContextSwitchEvaluator.Builder cseBuilder = new ContextSwitchEvaluator.Builder()
        .switchService(rangerSearch).switchRole("RANGER_ADMIN");
    // The same builder is reused: each evaluators(...) call replaces the wrapped evaluator, so
    // each build() yields a separate switch evaluator around a single target.
    restEval = cseBuilder.evaluators(restEval).build();
    solrEval = cseBuilder.evaluators(solrEval).build();
    auditUrlEval = cseBuilder.evaluators(auditUrlEval).build();


    // The trailing build() here only produces a throwaway map; it does check for duplicate keys at
    // this point, while the builder stays usable and build() later returns the real result.
    evalBuilder
        .put("ranger_rest_url", restEval)
        .put("solr_audit_collection", solrEval)
        .put("ranger_base_audit_url", auditUrlEval)
        .put("ranger_repo_name", repoNameEval)
        .build();
    return this;
  }

  /**
   * Returns an evaluator for a Ranger Repo name based on the Ranger-Plugin Extension.
   * Called directly by some Ranger Tests.
   * @param ext An extension with the repo_strategy entry for determining the final repo name.
   * @return An Evaluator for ranger_repo_name
   */
  @VisibleForTesting
  public static ConfigEvaluator makeRepoNameEvaluator(RangerPluginExtension ext) {
    // A null repository strategy is treated as SHARED, giving one repo name shared by every
    // service of this plugin type.
    RangerPluginParams.PluginType pluginType = RangerPluginParams.PluginType.of(ext.getPluginType().toUpperCase());
    RangerPluginExtension.RepositoryStrategy strategy = ext.getRepositoryStrategy();
    String propertyName = pluginType.interpolate("ranger.plugin.${pluginType}.service.name");
    final ConfigEvaluator repoNameEval;
    if (strategy == null || strategy == RangerPluginExtension.RepositoryStrategy.SHARED) {
      repoNameEval = new HardcodedConfigEvaluator(propertyName,
          RangerPluginConfigGenerators.getSharedRepoName(pluginType));
    } else if (strategy == RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_TYPE) {
      // UNIQUE_PER_TYPE yields "<sanitized cluster>_<pluginType>", e.g. cluster "prod-1" with type
      // hdfs gives "prod_1_hdfs"; empty values are rejected.
      repoNameEval =  CombinedEvaluator.builder()
          .versionToPropertyName(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName))
          .allowEmptyValue(false)
          .evaluators(
              new ClusterAttrEvaluator(propertyName, sanitizer(DbCluster::getName)))
          .formatString("%s_" + pluginType.interpolate("${pluginType}"))
          .build();
    } else if (strategy == RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_SERVICE) {
      // UNIQUE_PER_SERVICE yields "<sanitized cluster>_<sanitized service>", e.g. "prod-1" and
      // "hdfs.a" give "prod_1_hdfs_a".
      repoNameEval = CombinedEvaluator.builder()
          .versionToPropertyName(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName))
          .allowEmptyValue(false)
          .evaluators(
              new ClusterAttrEvaluator(propertyName, sanitizer(DbCluster::getName)),
              new ServiceAttrEvaluator(propertyName, sanitizer(DbService::getName)))
          .formatString("%s_%s")
          .build();
    } else {
      // Reached only if a new RepositoryStrategy constant is added without a branch here.
      throw new IllegalArgumentException("Unknown RepositoryStrategy: " + strategy.toString());
    }
    return repoNameEval;
  }

  /**
   * Applies a sanitizer to a string to satisfy ranger specified requirements.
   * @param valueAccessor A function which retrieves the source string to be sanitized (IE for Cluster Name: cluster::getName)
   * @param <T> Class which is being sanitized (IE Cluster)
   * @return Function which retrieves and sanitizes the string from an object
   */
  @VisibleForTesting
  static <T> Function<T, String> sanitizer(Function<T, String> valueAccessor) {
    // Each of these special characters is replaced by an underscore
    return (entity) -> valueAccessor.apply(entity).replaceAll("[-~!@#$%^&*()+=.]", "_");
  }

  /**
   * Adds Evaluators related to kafka dependencies to the builder if kafka is requested.
   * @param ext Extension for kafka descriptor (or null)
   * @return the Builder
   */
  DependencyExtensionEvaluatorsBuilder withKafkaExtension(KafkaDependencyExtension ext) {
    if (ext == null) {
      return this;
    }
    // The kafka evaluators run in the requesting service's own context and are gated on a KAFKA
    // dependency being in its chain; without one the keys yield no value.
    final ConfigEvaluator brokerEval = new KafkaBrokerListParamSpecEvaluator("unused", ParamSpecId.of("kafka_service"));
    final ConfigEvaluator zkEval = KafkaEvaluators.getKafkaZkQuorumEval("unused");
    final ConfigEvaluator securityProtocolEval = new KafkaBrokerSecurityProtocolEvaluator("unused");

    evalBuilder.put("kafka_brokers_list", evaluatorIfDependency("KAFKA", brokerEval));
    evalBuilder.put("kafka_zk_quorum", evaluatorIfDependency("KAFKA", zkEval));
    evalBuilder.put("kafka_security_protocol", evaluatorIfDependency("KAFKA", securityProtocolEval));
    return this;
  }

  /**
   * Add the evaluators required for Atlas Hook configs if the atlas extension is present.
   * @param atlasExtension Extension for Atlas Dependency (or null if not configured)
   * @return the Builder
   */
  DependencyExtensionEvaluatorsBuilder withAtlasExtension(AtlasDependencyExtension atlasExtension) {
    if (atlasExtension == null) {
      return this;
    }
    GenericConfigEvaluator restEval = AtlasHookConfigGenerators.getAtlasRestAddressEvaluator();
    // These are the same evaluator kinds as in the kafka extension but evaluated from the Atlas
    // server's context, so they report Atlas's kafka, not the service's own.
    GenericConfigEvaluator brokerEval = new KafkaBrokerListParamSpecEvaluator("unused", ParamSpecId.of("kafka_service"));
    GenericConfigEvaluator zkEval = KafkaEvaluators.getKafkaZkQuorumEval("unused");
    GenericConfigEvaluator securityProtocolEval = new KafkaBrokerSecurityProtocolEvaluator("unused");

    Function<ConfigEvaluationContext, List<DbService>> atlasSearch =
        DependencyExtensionHelper.getLookupFunction(atlasExtension.getLookupStrategy(), "ATLAS");
    // Below form the Extension builder requires switching to get all interdependent config values from atlasServer
    ContextSwitchEvaluator.Builder cseBuilder = new ContextSwitchEvaluator.Builder()
        .switchService(atlasSearch).switchRole("ATLAS_SERVER");

    // Reusing one builder is fine because each evaluators(...) call replaces the target before the
    // next build().
    restEval = cseBuilder.evaluators(restEval).build();
    brokerEval = cseBuilder.evaluators(brokerEval).build();
    zkEval = cseBuilder.evaluators(zkEval).build();
    securityProtocolEval = cseBuilder.evaluators(securityProtocolEval).build();

    evalBuilder.put("atlas_rest_url", restEval);
    evalBuilder.put("atlas_kafka_bootstrap_servers", brokerEval);
    evalBuilder.put("atlas_kafka_zk_connect", zkEval);
    evalBuilder.put("atlas_kafka_security_protocol", securityProtocolEval);

    return this;
  }

  /**
   * Generates a ConditionalEvaluator which will only supply a config value
   * if a dependency of a specified type is present.
   * @param dependencyType Type of a Dependency Service (IE KAFKA, ATLAS, RANGER_PLUGIN)
   * @param target A generator which supplies a config value if the dependency of specified type is found
   * @return An Evaluator which checks for the presence of dependencyType
   */
  private GenericConfigEvaluator evaluatorIfDependency(String dependencyType, GenericConfigEvaluator target) {
    // The condition is re-checked at each evaluation against the current entity manager, so adding
    // or removing the dependency later takes effect without rebuilding the map.
    return ConditionalEvaluator.builder().checkCondition(
        (sdp, service, role, rh, configs) -> {
          CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
          DbService dependency = DependencyUtils.getDependencyTypeFromChain(service, sdp.getServiceHandlerRegistry(), em, dependencyType);
          return dependency != null;
        }
    ).evaluators(target).build();
  }
}
