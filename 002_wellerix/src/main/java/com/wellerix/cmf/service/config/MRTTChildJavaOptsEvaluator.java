/*
 * Produces one property whose value is a base java-opts string followed by " -Xmx<heap>" from a
 * numeric heap-size spec, and produces nothing when both are unset.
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
 * An evaluator that returns a property whose value is the concatenation of the
 * base java opts and the heap size (as -Xmx) from the config.
 */
public class MRTTChildJavaOptsEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  private final StringParamSpec javaOptsBasePS;
  private final NumericParamSpec javaHeapSizePS;

  protected MRTTChildJavaOptsEvaluator(
      StringParamSpec javaOptsBasePS, NumericParamSpec javaHeapSizePS) {
    super(javaOptsBasePS.getRoleTypesToEmitFor(), javaOptsBasePS.getPropertyNameMap());
    this.javaOptsBasePS = javaOptsBasePS;
    this.javaHeapSizePS = javaHeapSizePS;

    // Both specs must agree on final-ness and on role types, because the single emitted entry
    // takes its final flag and role set from the base spec alone.
    Preconditions.checkArgument(javaOptsBasePS.isFinalConfig() == javaHeapSizePS.isFinalConfig());
    Preconditions.checkArgument(javaOptsBasePS.getRoleTypesToEmitFor().equals(
        javaHeapSizePS.getRoleTypesToEmitFor()));
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider serviceDataProvider, DbService serviceConfig,
      DbRole roleConfig, RoleHandler roleHandler,
      Map<String, Object> evaluatedConfigs, String propertyName)
      throws ConfigGenException {

    String javaOptsBase = javaOptsBasePS.extract(evaluatedConfigs);
    Long childMaxHeap = javaHeapSizePS.extract(evaluatedConfigs);

    // Don't emit anything if neither is set in the config.
    if (javaOptsBase == null && childMaxHeap == null) {
      // An empty list rather than an empty value, so the property is left out of the file
      // entirely.
      return ImmutableList.<EvaluatedConfig> of();
    }

    StringBuilder propertyValueBuilder = new StringBuilder();
    if (javaOptsBase != null) {
      propertyValueBuilder.append(javaOptsBase);
    }

    // A heap of zero or less is skipped; for example, base "-Xms64m" with heap 2048 gives "-Xms64m
    // -Xmx2048", while heap 2048 with no base gives " -Xmx2048", including the leading space.
    if (childMaxHeap != null && childMaxHeap > 0) {
      propertyValueBuilder.append(" -Xmx").append(childMaxHeap);
    }

    // The property name comes from the caller rather than from the spec's name map.
    return ImmutableList.<EvaluatedConfig> of(EvaluatedConfig.builder(
        propertyName,
        propertyValueBuilder.toString())
        .finalConfig(javaOptsBasePS.isFinalConfig())
        .build());
  }

}
