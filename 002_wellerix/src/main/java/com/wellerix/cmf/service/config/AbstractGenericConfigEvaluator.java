/*
 * Joins the two evaluateConfig entry points so subclasses implement only the context-based one. A
 * call with a context first resolves the property name for the context's type and release, and
 * returns an empty list when none applies. A call with separate arguments has its name resolved by
 * the parent, is wrapped into a context, and reaches the same abstract method.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for the config evaluators that work from a
 * {@link ConfigEvaluationContext}.
 */
public abstract class AbstractGenericConfigEvaluator extends AbstractConfigEvaluator
    implements GenericConfigEvaluator {

  protected AbstractGenericConfigEvaluator(Set<? extends Enum<?>> typesToEmitFor,
                                           RangeMap<Release, String> versionToPropertyName) {
    super(typesToEmitFor, versionToPropertyName);
  }

  /**
   * Evaluates the config under the given property name.
   *
   * @throws ConfigGenException in case it can't build the config correctly.
   */
  protected abstract List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException;

  @Override
  public final List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context)
      throws ConfigGenException {
    // Unlike the parent's entry, this passes the context's alias multimap, so a type-limited
    // evaluator also emits for alias types, and the release comes from the context.
    String propertyName = getPropertyNameIfSupported(context.getTypeEnum(),
        context.getRelease(),
        context.getRoleType2alias());

    if (null == propertyName) {
      return ImmutableList.of();
    }
    return evaluateConfig(context, propertyName);
  }

  @Override
  protected final List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
                                                       DbRole role,
                                                       RoleHandler rh,
                                                       Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    // Final so subclasses can't bypass the context path; the property name here was already
    // resolved by the parent's final evaluateConfig.
    return evaluateConfig(ConfigEvaluationContext.of(sdp, service, role, rh, configs), propertyName);
  }
}
