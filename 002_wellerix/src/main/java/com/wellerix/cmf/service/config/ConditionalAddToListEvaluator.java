/*
 * Emits the value of a list param spec, adding one extra element when a condition spec evaluates
 * to an expected value. The list is extracted from the context's configs and the condition is
 * checked through the shared helper. The result is written under the property name in the list
 * spec's config-file string form. The role types and property names for emitting come from the
 * list spec.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Checks the condition param spec against an expected value. If it matches,
 * toAdd is appended to the list referenced by listToAddTo following
 * the semantics of listToAddTo.
 */
public class ConditionalAddToListEvaluator<C,A> extends AbstractGenericConfigEvaluator {

  private final ParamSpec<C> condition;
  private final C expected;
  private final ParamSpec<List<A>> listToAddTo;
  private final A toAdd;

  public ConditionalAddToListEvaluator(ParamSpec<C> condition,
      C expected, ParamSpec<List<A>> listToAddTo, A toAdd) {
    super(listToAddTo.getRoleTypesToEmitFor(), listToAddTo.getPropertyNameMap());
    this.condition = condition;
    this.expected = expected;
    this.listToAddTo = listToAddTo;
    this.toAdd = toAdd;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {

    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbRole role = context.getRole();
    RoleHandler rh = context.getRh();
    Map<String, Object> configs = context.getConfigs();

    // The list property must exist.
    List<A> values = listToAddTo.extract(configs);
    // A missing list makes extraction yield null, and this check then throws instead of emitting
    // anything.
    Preconditions.checkNotNull(values);

    if (ConfigEvaluatorHelpers.checkParamSpecCondition(condition, expected, sdp, service,
        role, rh, configs)) {
      // The element is appended without checking whether the list already holds it.
      values.add(toAdd);
    }

    return ImmutableList.of(new EvaluatedConfig(
        propertyName, listToAddTo.toConfigFileString(values)));
  }
}
