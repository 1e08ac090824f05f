/*
 * Emits one property whose value comes from applying a caller-supplied function to the context's
 * service. The property name is the same for all service versions.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.function.Function;

/**
 * An evaluator that generates a config property based on a service attribute.
 *
 */
public class ServiceAttrEvaluator extends AbstractGenericConfigEvaluator {

  private final Function<DbService, String> attributeMapper;

  public ServiceAttrEvaluator(String propertyName,
      Function<DbService, String> attributeMapper) {
    // Passes null role types together with a single name covering all versions.
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
    this.attributeMapper = attributeMapper;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // The mapper's result is used as-is, so a null result becomes a null config value.
    return ImmutableList.of(new EvaluatedConfig(propertyName, attributeMapper.apply(context.getService())));
  }
}
