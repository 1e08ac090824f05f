/*
 * Produces a config value by handing evaluation to other evaluators chosen by the evaluation
 * context. The builder records predicate/evaluator pairs in insertion order along with the
 * property name (or a version-to-name range map) and the types to emit for. evaluateConfig tests
 * the predicates in that order and returns the output of the first match, or of all matches
 * concatenated when evaluateAllMatching is set. Predicates offers ready-made tests on service
 * type, version range, connector and dependency chain.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Delegating evaluator, consisting of a sequence of
 * Predicate&lt;ConfigEvaluationContext,ConfigEvaluator&gt;. This evaluator
 * supports two modes of operation: either evaluate the first matching
 * predicate, or all matching predicates (the implication being that the
 * concrete evaluators return non-conflicting values).
 */

public class DelegatingEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Insertion-ordered map from the builder. The order decides which delegate wins in first-match
   * mode, and putting the same predicate object again replaces its evaluator while keeping its
   * original position.
   */
  private final Map<Predicate<ConfigEvaluationContext>, ConfigEvaluator>
      delegatesByContext;

  private final boolean evaluateAllMatching;

  private DelegatingEvaluator(Builder b) {
    super(b.typesToEmitFor, b.versionToPropertyName);
    this.delegatesByContext = b.delegatesByContext;
    this.evaluateAllMatching = b.evaluateAllMatching;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
          throws ConfigGenException {

    // The stream is lazy, so with a limit of 1 no predicate after the first match is tested; no
    // match yields an empty list. Delegates are evaluated with the context alone, and the
    // propertyName argument is not passed on.
    try {
      return delegatesByContext.entrySet()
        .stream()
        .filter(e -> e.getKey().test(context))
        .limit(evaluateAllMatching ? Long.MAX_VALUE : 1)
        .map(Map.Entry::getValue)
        // rethrow ConfigGenException in unchecked wrapper if necessary
        .flatMap(eval -> {
          // The lambda cannot throw a checked exception, so ConfigGenException travels out wrapped
          // in a plain RuntimeException.
          try {
            return eval.evaluateConfig(context).stream();
          } catch (ConfigGenException e) {
            throw new RuntimeException(e);
          }
        })
        .collect(Collectors.toList());
    } catch (RuntimeException e) {
      // Only an exact RuntimeException whose cause is a ConfigGenException is unwrapped and
      // rethrown as checked. RuntimeException subclasses from delegates propagate unchanged.
      if (e.getClass() == RuntimeException.class
          && e.getCause() instanceof ConfigGenException) {
        throw (ConfigGenException) e.getCause();
      }
      throw e;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * propertyName and versionToPropertyName exclude each other: setting one after the other
     * throws IllegalStateException.
     */
    private String propertyName = null;
    private Set<? extends Enum<?>> typesToEmitFor = null;
    private RangeMap<Release, String> versionToPropertyName;
    private Map<Predicate<ConfigEvaluationContext>, ConfigEvaluator>
        delegatesByContext = Maps.newLinkedHashMap();
    /**
     * Defaults to first-match mode.
     */
    private boolean evaluateAllMatching = false;

    public Builder propertyName(String propertyName) {
      Preconditions.checkState(versionToPropertyName == null);
      this.propertyName = propertyName;
      return this;
    }

    public Builder versionToPropertyName(RangeMap<Release, String> versionToPropertyName) {
      Preconditions.checkState(propertyName == null);
      this.versionToPropertyName = versionToPropertyName;
      return this;
    }

    public Builder typesToEmitFor(Set<? extends Enum<?>> typesToEmitFor) {
      this.typesToEmitFor = typesToEmitFor;
      return this;
    }

    public Builder evaluateAllMatching(boolean evaluateAllMatching) {
      this.evaluateAllMatching = evaluateAllMatching;
      return this;
    }

    public Builder ifContext(
        Predicate<ConfigEvaluationContext> predicate, ConfigEvaluator eval) {

      // Keyed by the predicate object, and each Predicates factory call returns a new lambda, so
      // repeated ifServiceType calls add separate entries instead of replacing one.
      delegatesByContext.put(predicate, eval);
      return this;
    }

    public Builder ifServiceType(
        String serviceType, ConfigEvaluator eval) {
      return ifContext(Predicates.eqServiceType(serviceType), eval);
    }

    public Builder ifDependencyInChain(
        String serviceType, boolean crossCluster, ConfigEvaluator eval) {
      return ifContext(
          Predicates.hasDependency(serviceType, crossCluster), eval);
    }

    public Builder ifConnectorInChain(
        ServiceConnectorType<? extends ServiceConnector> connectorType,
        ConfigEvaluator eval) {
      return ifContext(Predicates.hasConnector(connectorType), eval);
    }

    public DelegatingEvaluator build() {
      // A single property name is turned into a range map covering all versions.
      if (versionToPropertyName == null && propertyName != null) {
        // Expands a single name to cover all service versions. If neither name nor map was set,
        // the parent receives a null map.
        versionToPropertyName = ImmutableRangeMap.of(
            Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName);
      }
      return new DelegatingEvaluator(this);
    }
  }

  public static class Predicates {

    public static Predicate<ConfigEvaluationContext> eqServiceType(
        String serviceType) {

      Preconditions.checkNotNull(serviceType);

      // A context with no service never matches.
      return context -> context.getService() != null &&
          serviceType.equals(context.getService().getServiceType());
    }

    public static Predicate<ConfigEvaluationContext> inServiceVersionRange(
        String serviceType, Range<Release> versionRange) {

      Preconditions.checkNotNull(serviceType);

      // Matches only when the service type is equal and the service's release lies inside
      // versionRange; versionRange itself is not null-checked.
      return context -> context.getService() != null &&
          serviceType.equals(context.getService().getServiceType()) &&
          versionRange.contains(context.getService().getServiceVersion());
    }

    public static Predicate<ConfigEvaluationContext>
        hasConnector(ServiceConnectorType<? extends ServiceConnector> connectorType) {

      Preconditions.checkNotNull(connectorType);

      // Matches when a dependency connector of the given type is found for the context's service
      // through the registry.
      return context -> null != ConfigEvaluatorHelpers
        .getDependencyConnector(
            context.getSdp().getServiceHandlerRegistry(),
        context.getService(), connectorType);
    }

    public static Predicate<ConfigEvaluationContext>
        hasDependency(String serviceType, boolean crossCluster) {

      Preconditions.checkNotNull(serviceType);

      // Walks the service's dependency chain using the current thread's entity manager.
      // crossCluster is passed through unchanged, and any non-null dependency type counts as a
      // match.
      return context -> null != DependencyUtils.getDependencyTypeFromChain(
        context.getService(),
        context.getSdp().getServiceHandlerRegistry(),
        CmfEntityManager.currentCmfEntityManager(),
        serviceType, crossCluster);
    }

  }
}
