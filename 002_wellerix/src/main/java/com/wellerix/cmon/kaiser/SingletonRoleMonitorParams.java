/*
 * Holds the settings for monitoring one singleton role type from its service: the role type, the
 * parameter that switches the check on, an optional feature, whether to skip when the role is
 * absent, and the releases the check applies to. Instances come from the public constructor or
 * from JSON, which fills the fields directly and carries the release range as four strings through
 * the private annotated accessors. Equality compares all five fields, while the hash uses only the
 * role type and parameter name.
 */
package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * Monitoring of a singleton role type by its service: the health of the one role of the type
 * counts towards the service's health while parameter {@link #getEnabledParameterName()} is on.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class SingletonRoleMonitorParams {
  private String roleType;
  private String enabledParameterName;
  private ProductState.Feature requiredFeature;
  private boolean skipIfRoleNotPresent;
  /**
   * Left out of field detection because a Range has no plain JSON form; getReleaseRangeForJson and
   * setReleaseRangeForJson carry it instead.
   */
  @JsonIgnore
  private Range<Release> releaseRange;

  /**
   * Used by Jackson, which fills the fields afterwards, so the null checks of the public
   * constructor do not run for JSON-built instances.
   */
  private SingletonRoleMonitorParams() {
  }

  /**
   * @param requiredFeature the feature that the monitoring needs, or null
   * @param skipIfRoleNotPresent whether the check is skipped when the service has no such role
   */
  public SingletonRoleMonitorParams(String roleType, String enabledParameterName,
      ProductState.Feature requiredFeature, boolean skipIfRoleNotPresent,
      Range<Release> releaseRange) {
    this.roleType = Preconditions.checkNotNull(roleType);
    this.enabledParameterName = Preconditions.checkNotNull(enabledParameterName);
    this.requiredFeature = requiredFeature;
    this.skipIfRoleNotPresent = skipIfRoleNotPresent;
    this.releaseRange = Preconditions.checkNotNull(releaseRange);
  }

  public String getRoleType() {
    return roleType;
  }

  public String getEnabledParameterName() {
    return enabledParameterName;
  }

  public ProductState.Feature getRequiredFeature() {
    return requiredFeature;
  }

  public boolean isSkipIfRoleNotPresent() {
    return skipIfRoleNotPresent;
  }

  public Range<Release> getReleaseRange() {
    return releaseRange;
  }

  /**
   * Honors each bound's open or closed type; with Range.all() every release qualifies.
   */
  public boolean isApplicableFor(Release release) {
    return releaseRange.contains(release);
  }

  @JsonProperty("releaseRange")
  private String[] getReleaseRangeForJson() {
    // Gives lower endpoint, its bound type, upper endpoint and its bound type, with "" for a
    // missing bound.
    return SubjectType.rangeToStrings(releaseRange);
  }

  @JsonProperty("releaseRange")
  private void setReleaseRangeForJson(String[] range) {
    // Throws IllegalArgumentException for a null array or one whose length is not four.
    releaseRange = SubjectType.rangeFromStrings(range);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SingletonRoleMonitorParams)) {
      return false;
    }
    SingletonRoleMonitorParams other = (SingletonRoleMonitorParams) o;
    // requiredFeature may be null, so it is compared by identity; Objects.equal also accepts a
    // null range.
    return roleType.equals(other.roleType)
        && enabledParameterName.equals(other.enabledParameterName)
        && requiredFeature == other.requiredFeature
        && skipIfRoleNotPresent == other.skipIfRoleNotPresent
        && Objects.equal(releaseRange, other.releaseRange);
  }

  @Override
  public int hashCode() {
    // Hashing fewer fields than equals compares still keeps equal objects hashing alike, since
    // they share role type and parameter name.
    return Objects.hashCode(roleType, enabledParameterName);
  }
}
