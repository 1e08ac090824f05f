package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Generate a comma separated list of the hadoop superuser for the services
 * passed to this class.
 */
public class DependentHadoopUserEvaluator extends AbstractGenericConfigEvaluator {
  /** Hadoop "super user" values for these service types will be present. */
  private final Set<String> dependentServiceTypes;

  /**
   * Constructor to create an evaluator that extracts the Hadoop superuser from
   * MULTIPLE service types.
   *
   * @param typesToEmitFor Role types to emit configs for
   * @param propertyName Config to inject with this value
   * @param dependentServiceTypes Service types to inspect for dependent Hadoop users
   */
  protected DependentHadoopUserEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      String propertyName, Set<String> dependentServiceTypes) {
    super(typesToEmitFor, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        propertyName));
    this.dependentServiceTypes = dependentServiceTypes;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // A sorted set removes duplicate users and fixes their order, e.g. types resolving to "hdfs"
    // and "hdfs" give just "hdfs".
    TreeSet<String> values = Sets.newTreeSet();
    DbService s = context.getService();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // An empty type set yields an empty string value, not an absent property.
    for (String depType : dependentServiceTypes) {
      values.add(ConfigEvaluatorHelpers.getHadoopUser(
          s, em, context.getSdp(), depType, null));
    }

    return ImmutableList.of(new EvaluatedConfig(propertyName,
        Joiner.on(',').join(values)));
  }
}
