/*
 * Emits one fixed config value for a property, with both the property name and the value chosen
 * per release. All public constructors and the Builder end in the private constructor: a single
 * string value is wrapped in a map covering Constants.SERVICE_ALL_VERSIONS_RANGE, while the
 * property names and role types go to the superclass. evaluateConfig looks up the value for the
 * context's release and returns it as a one-element list, carrying the final flag and the
 * alternate script name. The Builder needs a value set before build is called.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates a hardcoded non-variable setting for a role.
 */
public class HardcodedConfigEvaluator extends AbstractGenericConfigEvaluator implements ConfigEvaluator, GenericConfigEvaluator {
  /**
   * Keyed by release ranges; evaluateConfig calls get with the context release, so a release
   * outside every range passes null as the value to EvaluatedConfig.builder.
   */
  private final RangeMap<Release, String> versionedValues;
  private final boolean finalConfig;
  private final String alternateScriptName;

  /**
   * Uses ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME for the names and a null role set.
   */
  public HardcodedConfigEvaluator(String value) {
    this(ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME, value, null);
  }

  public HardcodedConfigEvaluator(String propertyName, String value) {
    this(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), value, null);
  }

  public HardcodedConfigEvaluator(RangeMap<Release, String> propertyNames, String value) {
    this(propertyNames, value, null);
  }

  public HardcodedConfigEvaluator(String propertyName, String value,
      Set<? extends Enum<?>> rolesToEmitFor) {
    this(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), value, rolesToEmitFor);
  }

  public HardcodedConfigEvaluator(RangeMap<Release, String> propertyNames, String value,
      Set<? extends Enum<?>> rolesToEmitFor) {
    // Every release in SERVICE_ALL_VERSIONS_RANGE maps to the same string; finalConfig is false
    // and there is no alternate script name.
    this(propertyNames, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, value), rolesToEmitFor, false, null);
  }

  /**
   * Property names, role types and the final flag all come from the ParamSpec, so the evaluator
   * emits under the same names as the spec.
   */
  public <T> HardcodedConfigEvaluator(ParamSpec<T> ps, String value) {
    this(ps.getPropertyNameMap(), ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, value),
        ps.getRoleTypesToEmitFor(), ps.isFinalConfig(), null);
  }

  private HardcodedConfigEvaluator(RangeMap<Release, String> propertyNames, RangeMap<Release, String> versionedValues,
      Set<? extends Enum<?>> rolesToEmitFor, boolean finalConfig, String alternateScriptName) {
    // Property names and roles are held by the superclass; this class keeps only the value-side
    // state.
    super(rolesToEmitFor, propertyNames);
    this.versionedValues = versionedValues;
    this.finalConfig = finalConfig;
    this.alternateScriptName = alternateScriptName;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    // Always returns exactly one EvaluatedConfig under the given propertyName.
    return ImmutableList.of(
        EvaluatedConfig.builder(propertyName, versionedValues.get(context.getRelease()))
            .finalConfig(finalConfig)
            .alternateScriptName(alternateScriptName)
            .build());
  }


  public static Builder builder() {
    return new Builder();
  }

  /**
   * A builder for HardcodedConfigEvaluator.
   *
   * Any of the property names or values can be set either generically (without any specific versions)
   * or on a version-by-version basis.
   */
  public static class Builder {
    /**
     * Same default names as the single-value constructor.
     */
    private RangeMap<Release, String> propertyNames = ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME;
    /**
     * Stays null until value, values or propertyNameForValues is called; build then fails
     * checkNotNull with a NullPointerException.
     */
    private RangeMap<Release, String> values = null;
    private Set<? extends Enum<?>> roleTypesToEmitFor = null;
    private boolean finalConfig = false;
    private String alternateScriptName = null;

    public HardcodedConfigEvaluator build() {
      Preconditions.checkNotNull(values);
      return new HardcodedConfigEvaluator(propertyNames, values, roleTypesToEmitFor, finalConfig, alternateScriptName);
    }

    public Builder propertyName(String propertyName) {
      propertyNames = ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName);
      return this;
    }

    public Builder propertyNames(RangeMap<Release, String> propertyNames) {
      this.propertyNames = propertyNames;
      return this;
    }

    /**
     * Gives names the same range keys as values. Example: values {[A,B):"x", [B,C):"y"} with name
     * "p" yield names {[A,B):"p", [B,C):"p"}. A later propertyName or propertyNames call replaces
     * these names.
     */
    public Builder propertyNameForValues(String propertyName, RangeMap<Release, String> values) {
      this.propertyNames = computeVersionedPropertyName(values, propertyName);
      this.values = values;
      return this;
    }

    public Builder value(String value) {
      this.values = ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, value);
      return this;
    }

    public Builder values(RangeMap<Release, String> values) {
      this.values = values;
      return this;
    }

    public Builder roleTypesToEmitFor(Enum<?>... roleTypes) {
      // ImmutableSet.copyOf drops duplicate role types and throws on a null element.
      this.roleTypesToEmitFor = ImmutableSet.copyOf(roleTypes);
      return this;
    }

    public Builder roleTypesToEmitFor(Set<? extends Enum<?>> roleTypes) {
      this.roleTypesToEmitFor = roleTypes;
      return this;
    }
    public Builder finalConfig(boolean finalConfig) {
      this.finalConfig = finalConfig;
      return this;
    }

    public Builder alternateScriptName(String alternateScriptName) {
      this.alternateScriptName = alternateScriptName;
      return this;
    }

    /**
     * Copies only the range keys of prototype; its values are ignored and each range gets
     * mapValue.
     */
    private static RangeMap<Release, String> computeVersionedPropertyName(RangeMap<Release, ?> prototype, String mapValue) {
      ImmutableRangeMap.Builder<Release, String> b = ImmutableRangeMap.builder();
      for (Map.Entry<Range<Release>, ?> x : prototype.asMapOfRanges().entrySet()) {
        b.put(x.getKey(), mapValue);
      }
      return b.build();
    }
  }

}
