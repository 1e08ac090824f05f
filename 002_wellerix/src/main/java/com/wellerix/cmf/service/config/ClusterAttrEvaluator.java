package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.function.Function;

/**
 * For evaluating a cluster attribute as a config parameter.
 */
public class ClusterAttrEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Applied to the cluster taken from the evaluation scope, and its result becomes the property
   * value as is.
   */
  private final Function<DbCluster, String> attributeMapper;

  /**
   *
   * @param propertyName parameter to generate a value for
   * @param attributeMapper maps from the {@link DbCluster} to the attribute value
   */
  public ClusterAttrEvaluator(String propertyName, Function<DbCluster, String> attributeMapper) {
    // The property is emitted under the same name for every service version, and role types are
    // left null.
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
    this.attributeMapper = attributeMapper;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    // Exactly one config is emitted per evaluation, even when the mapper returns null.
    return ImmutableList.of(new EvaluatedConfig(propertyName, attributeMapper.apply(context.getClusterFromScope())));
  }
}
