package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ContextSwitchEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.csd.descriptors.dependencyExtension.AtlasDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.ClusterInfoExtension;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.KafkaDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Provides methods related to accessing and building relevant interfaces and functions
 * to support CSD extensions.
 */
public class DependencyExtensionHelper {
  /**
   * Constructs the evaluators which replace ${dep:config}s by matching up config requests
   * with extensions.
   * @param serviceType type of the service the evaluators are built for
   * @param id2Extensions collection of extensions mapped via extensionId
   * @return A map from config key to the evaluator supplying its value
   */
  public static Map<String, GenericConfigEvaluator> buildAllEvaluators(String serviceType,
                                                                final LinkedHashMultimap<String, DependencyExtension> id2Extensions) {
    // Each of these ids must allow at most one instance; a missing extension yields null, which
    // the builder methods treat as not requested.
    RangerPluginExtension ranger = getSingletonExt(id2Extensions, ProvidesFactory.ExtensionIds.RANGER_PLUGIN, RangerPluginExtension.class);
    AtlasDependencyExtension atlas = getSingletonExt(id2Extensions, ProvidesFactory.ExtensionIds.ATLAS_DEPENDENCY, AtlasDependencyExtension.class);
    KafkaDependencyExtension kafka = getSingletonExt(id2Extensions, ProvidesFactory.ExtensionIds.KAFKA_DEPENDENCY, KafkaDependencyExtension.class);
    ClusterInfoExtension clusterInfo = getSingletonExt(id2Extensions, ProvidesFactory.ExtensionIds.CLUSTER_INFO, ClusterInfoExtension.class);

    // Cluster info gets the ranger extension too because the ranger-related cluster keys are
    // needed even when cluster-info itself was not requested.
    return new DependencyExtensionEvaluatorsBuilder(serviceType)
        .withClusterInfo(clusterInfo, ranger)
        .withRangerExtension(ranger)
        .withAtlasExtension(atlas)
        .withKafkaExtension(kafka)
        .build();
  }

  /**
   * Turns a wrong descriptor type into a RuntimeException naming the extension id; a null
   * extension passes through as null.
   */
  public static <T> T validateAndCast(Class<T> extensionClass, DependencyExtension extension) {
    try {
      T castExt = extensionClass.cast(extension);
      return castExt;
    } catch (ClassCastException e) {
      throw new RuntimeException(String.format("ExtensionId %s is incorrect type.", extension.getExtensionId()));
    }
  }

  protected static ConfigFileGenerator getLineageConfigFileGenerator(
      ServiceHandler serviceHandler, ConfigWriterFactory configWriterFactory,
      Set<ParamSpec<?>> roleParamSpecs, LinkedHashMultimap<String, DependencyExtension> id2Extensions,
      String altName)  {
    ConfigFileGenerator cfg = null;
    // Returns null when no lineage extension was requested, so callers must handle a missing
    // generator.
    if (id2Extensions.containsKey(ProvidesFactory.ExtensionIds.NAVIGATOR_LINEAGE.getId())) {
      // Lineage may need parameters in this role AND from ServiceParamSpecs (I.E. lineage_enabled)
      BooleanParamSpec lineageEnabledPs = (BooleanParamSpec) findParamSpecByTemplateName(
          serviceHandler.getConfigSpec().getParams(), "navigator_lineage_enabled");
      ParamSpec<String> lineageDirPs = (ParamSpec<String>) findParamSpecByTemplateName(
          roleParamSpecs, "lineage_event_log_dir");
      ParamSpec<String> safetyValvePs = (ParamSpec<String>) findParamSpecByTemplateName(
          roleParamSpecs, "navigator_lineage_client_config_safety_valve");
      // The file goes under "<altName>/" when an alternatives name is given, e.g.
      // "spark/navigator.lineage.client.properties", otherwise at the top level.
      StringBuilder sb = new StringBuilder("");
      if (altName != null) {
        sb.append(altName).append("/");
      }
      sb.append("navigator.lineage.client.properties");
      cfg = configWriterFactory.buildLineageConfigFileGenerator(sb.toString(),
          lineageEnabledPs, safetyValvePs, lineageDirPs);
    }
    return cfg;
  }

  /**
   * Given a ParamSpec reference and an anticipated templateName, search and return the
   * corresponding templateName paramSpec or null.
   * @param paramSpecs the ParamSpecs to search, may be null
   * @param expectedTemplateName the template name to look for
   * @return corresponding paramSpec or null
   */
  protected static ParamSpec findParamSpecByTemplateName(Collection<ParamSpec<?>> paramSpecs,
                                                            String expectedTemplateName) {
    if (paramSpecs == null) {
      return null;
    }
    // Returns the first match or null; a null element in paramSpecs would throw here.
    return Iterables.find(
        paramSpecs,
        new Predicate<ParamSpec<?>>() {
          @Override
          public boolean apply(@Nullable ParamSpec<?> ps) {
            return ps.getTemplateName().equals(expectedTemplateName);
          }
        },
        null);
  }

  /**
   * Evaluates a GenericConfigEvaluator
   * @param evaluator A configEvaluator which is expected to resolve in a single EvaluatedConfig
   * @param context A context to represent the service and role for evaluation of configs (ie finding dependencies)
   * @return A string value which results from evaluation or "", should not contain more than one EvaluatedConfig
   */
  public static String evaluateInline(GenericConfigEvaluator evaluator, ConfigEvaluationContext context) {
    try {
      // Only the first evaluated config is used and any others are ignored; no result gives "",
      // and a non-String value throws ClassCastException.
      return evaluator.evaluateConfig(context).stream()
          .findFirst()
          .map(EvaluatedConfig::getValue)
          .orElse("");
    } catch (ConfigGenException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Basic error checks and casting for use getting extensions from multimap.
   * @param id2Extensions Full set of received extensions for a role
   * @param id extensionType extension you wish to cast to
   * @param extClass Which class of extension (extension descriptor) to cast to
   * @param <T> Class of the extension
   * @return the first extension for id cast to extClass, or null if there is none
   */
  private static <T> T getSingletonExt(LinkedHashMultimap<String, DependencyExtension> id2Extensions,
                                       ProvidesFactory.ExtensionIds id, Class<T> extClass) {
    // Guards that only ids whose max count is one are read as singletons; with a higher max,
    // extras would be silently dropped.
    Preconditions.checkArgument(id.getMax() == 1);
    return id2Extensions.get(id.getId()).stream()
        .findFirst()
        .map((ext) -> DependencyExtensionHelper.validateAndCast(extClass, ext))
        .orElse(null);
  }

  public static Function<ConfigEvaluationContext, List<DbService>> getLookupFunction(
      DependencyExtension.LookupStrategy lookupStrategy, String serviceType) {
    // Constructs the function based on how the extension descriptor requested it. Otherwise
    // defaults as defined by DependencyExtension.DEFAULT_LOOKUP_STRATEGY. If a new strategy
    // is added to the enum it should be defined here.
    if (lookupStrategy == null) {
      // Keeps descriptors that omit a lookup strategy working, using the shared default.
      lookupStrategy = DependencyExtension.DEFAULT_LOOKUP_STRATEGY;
    }

    switch(lookupStrategy) {
      case DEPENDENCY_CHAIN:
        return ContextSwitchEvaluator.Functions.searchDependencyChain(serviceType);
      case LOCAL_OR_DATA_CONTEXT:
        return ContextSwitchEvaluator.Functions.searchLocalOrDataContext(serviceType);
      case INVERTED_DEPENDENCY_CHAIN:
        return ContextSwitchEvaluator.Functions.searchInverseDependencyChain(serviceType);
      default:
        throw new UnsupportedOperationException("Unknown lookup strategy: " + lookupStrategy.name());
    }
  }
}
