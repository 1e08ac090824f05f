package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ParamSpec} that takes on 1 of several known valid values.
 * <p>
 * The list of valid values may be different for different versions of the
 * service.
 * Optionally, some valid values are only allowed when a given
 * {@link ProductState.Feature} is available.
 */
public abstract class MultipleChoiceParamSpec<T> extends ParamSpecImpl<T> {

  /**
   * Each range's set is copied into an immutable set in the constructor, so later changes to the
   * builder's sets have no effect here.
   */
  private final ReleaseRangeMap<Set<T>> versionedValidValues
      = ReleaseRangeMap.create();

  private final ImmutableMap<T, ProductState.Feature> byFeatureValidValues;

  /**
   * Volatile because the manager is resolved lazily on first use and may be read from several
   * threads.
   */
  private volatile FeatureManager fm;

  @SuppressWarnings("unchecked")
  protected MultipleChoiceParamSpec(Builder<?, T> b) {
    super(b);
    for (Map.Entry<Range<Release>, Set<T>> e
        : b.versionedValidValues.asMapOfRanges().entrySet()) {
      versionedValidValues.put(e.getKey(), ImmutableSet.copyOf(e.getValue()));
    }
    // Sanity checks
    for (Map.Entry<Range<Release>, T> defaultEntry
        : getDefaultValues().asMapOfRanges().entrySet()) {
      // Every valid-value range that overlaps a default's range must contain that default. For
      // example, default "a" over [5,∞) fails if [6,7) allows only {"b"}.
      for (Collection<T> allowedVersionValues
          : versionedValidValues.subRangeMap(defaultEntry.getKey())
              .asMapOfRanges().values()) {
         Preconditions.checkArgument(
            allowedVersionValues.contains(defaultEntry.getValue()),
            "default value '" + defaultEntry.getValue()
            + "' is not a valid value: "
            + Joiner.on(",").join(allowedVersionValues));
      }
    }

    TreeRangeSet<Release> allowedValueVersionCoverage = TreeRangeSet.create();
    for (Range<Release> allowedVersion
        : versionedValidValues.asMapOfRanges().keySet()) {
      allowedValueVersionCoverage.add(allowedVersion);
    }

    // Every version range that has a property name must be fully covered by non-empty valid-value
    // sets. The builder's initial empty set counts as uncovered.
    if (!b.disableVersionsCheckingAtConstruction) {
      for (Range<Release> supportedVersion
          : getPropertyNameMap().asMapOfRanges().keySet()) {
        TreeRangeSet<Release> uncovered = TreeRangeSet.create();
        for (Map.Entry<Range<Release>, Set<T>> entry :
            versionedValidValues.subRangeMap(supportedVersion)
                .asMapOfRanges().entrySet()) {
          if (entry.getValue().isEmpty()) {
            uncovered.add(entry.getKey());
          }
        }
        // use complement of the versionedValidValues
        uncovered.addAll(allowedValueVersionCoverage
            .complement().subRangeSet(supportedVersion));
        Preconditions.checkArgument(uncovered.isEmpty(),
            "Missing valid values in " + getTemplateName()
            + " for supported ranges: " + uncovered);
      }
    }

    // A feature-gated value must appear in at least one version's valid set, or it could never be
    // accepted.
    for (T value : b.byFeatureValidValues.keySet()) {
      boolean found = false;
      for (Set<T> values : versionedValidValues.asMapOfRanges().values()) {
        if (values.contains(value)) {
          found = true;
          break;
        }
      }
      Preconditions.checkArgument(found, "Value " + value
          + " is not a valid value.");
    }

    byFeatureValidValues = ImmutableMap.copyOf(b.byFeatureValidValues);
  }

  /**
   * validates if the value to be set is among the set of valid values.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, null);
    }

    // Without a service the check uses Release.NULL, so it only passes if that release is
    // supported.
    Release versionToCheckFor =
        (context.getService() == null) ? Release.NULL :
            context.getService().getServiceVersion();

    if (!supportsVersion(versionToCheckFor)) {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of(versionToCheckFor + " version is not supported.")));
    }

    // Feature-gated values are removed here when their feature is unavailable, so they are
    // rejected as not allowed.
    Set<T> validValues = getValidValues(versionToCheckFor);
    if (validValues.contains(value)) {
      return Collections.singleton(Validation.check(context));
    } else {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of("Value is not one of the allowed values: " +
              Joiner.on(',').join(validValues))));
    }
  }

  /**
   * Accesses the set of valid values for this parameter and specified version.
   *
   * @param serviceVersion the version in question.
   * @return the set of valid values, or null if serviceVersion is out of range.
   */
  public Set<T> getValidValues(Release serviceVersion) {
    Set<T> versionValidValues = versionedValidValues.get(serviceVersion);
    if (null == versionValidValues) {
      // Returns null when the version falls outside every range.
      return versionValidValues;
    }
    // A LinkedHashSet keeps the declared order of the values in error messages.
    Set<T> ret = Sets.newLinkedHashSet();
    for (T value : versionValidValues) {
      if (!byFeatureValidValues.containsKey(value)) {
        ret.add(value);
      } else {
        if (null == fm) {
          // The lookup is skipped when a manager was already set, for example through
          // setFeatureManager. A concurrent first call may look it up twice, which is harmless.
          fm = AppContext.getBeanByClass(FeatureManager.class);
        }
        if (fm.hasFeature(byFeatureValidValues.get(value))) {
          ret.add(value);
        }
      }
    }
    return ret;
  }

  public static abstract class Builder<S extends Builder<S, T>, T>
      extends ParamSpecImpl.Builder<S, T> {
    /**
     * The default covers all versions with an empty set, so leaving validValues unset fails the
     * coverage check unless that check is disabled.
     */
    private RangeMap<Release, Set<T>> versionedValidValues
        = ReleaseRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        Collections.<T>emptySet());

    private Map<T, ProductState.Feature> byFeatureValidValues = Maps.newHashMap();

    private boolean disableVersionsCheckingAtConstruction;

    protected Builder() {
    }

    protected S disableVersionsCheckingAtConstruction(boolean disable) {
      this.disableVersionsCheckingAtConstruction = disable;
      return (S) this;
    }

    /**
     * Specifies all possible valid values. These must contain any default
     * values. Required.
     *
     * @param validValues the valid values
     * @return this
     */
    public S validValues(Set<T> validValues) {
      return validValues(new ImmutableRangeMap.Builder<Release, Set<T>>()
          .put(Constants.SERVICE_ALL_VERSIONS_RANGE, validValues)
          .build());
    }

    /**
     * Specifies all valid values for a set of version ranges. Required.
     * Neither the map nor any of its value sets may be empty.
     * <p>
     * These valid values must contain any default values in the overlapping
     * version ranges.
     *
     * @param validValues the range map of valid values
     * @return this
     */
    public S validValues(RangeMap<Release, Set<T>> validValues) {
      Preconditions.checkNotNull(validValues);
      Map<Range<Release>, Set<T>> validValuesAsMap = validValues.asMapOfRanges();
      Preconditions.checkArgument(!validValuesAsMap.isEmpty());
      for (Set<T> valuesByVersion : validValuesAsMap.values()) {
        // An empty set for a range would allow no value in it, so it is rejected here.
        Preconditions.checkArgument(!valuesByVersion.isEmpty());
      }
      this.versionedValidValues = validValues;
      return (S) this;
    }

    public S validValueByFeature(Map<T, ProductState.Feature> byFeatureValidValues) {
      Preconditions.checkNotNull(byFeatureValidValues);
      Preconditions.checkArgument(!byFeatureValidValues.isEmpty());
      // The map is stored without copying; the constructor takes the immutable copy.
      this.byFeatureValidValues = byFeatureValidValues;
      return (S) this;
    }

    public abstract MultipleChoiceParamSpec<T> build();
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }

  @VisibleForTesting
  void setFeatureManager(FeatureManager fm) {
    this.fm = Preconditions.checkNotNull(fm);
  }
}
