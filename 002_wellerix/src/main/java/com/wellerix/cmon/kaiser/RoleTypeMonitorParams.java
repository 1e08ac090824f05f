package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * Monitoring of a non-singleton role type by its service: the service health test named
 * {@link #getHealthTestUniqueName()} compares the percentage of healthy roles of the type against
 * the thresholds in parameter {@link #getThresholdsName()}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RoleTypeMonitorParams {
  private String roleType;
  private String thresholdsName;
  private String healthTestUniqueName;
  private double warningDefault;
  private double criticalDefault;
  @JsonIgnore
  private Range<Release> releaseRange;

  private RoleTypeMonitorParams() {
  }

  /**
   * @param warningDefault default percentage of healthy roles below which the test is concerning
   * @param criticalDefault default percentage of healthy roles below which the test is bad
   */
  public RoleTypeMonitorParams(String roleType, String thresholdsName,
      String healthTestUniqueName, double warningDefault, double criticalDefault,
      Range<Release> releaseRange) {
    this.roleType = Preconditions.checkNotNull(roleType);
    this.thresholdsName = Preconditions.checkNotNull(thresholdsName);
    this.healthTestUniqueName = Preconditions.checkNotNull(healthTestUniqueName);
    this.warningDefault = warningDefault;
    this.criticalDefault = criticalDefault;
    this.releaseRange = Preconditions.checkNotNull(releaseRange);
  }

  public String getRoleType() {
    return roleType;
  }

  public String getThresholdsName() {
    return thresholdsName;
  }

  public String getHealthTestUniqueName() {
    return healthTestUniqueName;
  }

  public double getWarningDefault() {
    return warningDefault;
  }

  public double getCriticalDefault() {
    return criticalDefault;
  }

  public Range<Release> getReleaseRange() {
    return releaseRange;
  }

  /** Whether the monitoring applies to a service of the given release. */
  public boolean isApplicableFor(Release release) {
    return releaseRange.contains(release);
  }

  @JsonProperty("releaseRange")
  private String[] getReleaseRangeForJson() {
    return SubjectType.rangeToStrings(releaseRange);
  }

  @JsonProperty("releaseRange")
  private void setReleaseRangeForJson(String[] range) {
    releaseRange = SubjectType.rangeFromStrings(range);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleTypeMonitorParams)) {
      return false;
    }
    RoleTypeMonitorParams other = (RoleTypeMonitorParams) o;
    return roleType.equals(other.roleType)
        && thresholdsName.equals(other.thresholdsName)
        && healthTestUniqueName.equals(other.healthTestUniqueName)
        && warningDefault == other.warningDefault
        && criticalDefault == other.criticalDefault
        && Objects.equal(releaseRange, other.releaseRange);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(roleType, thresholdsName, healthTestUniqueName);
  }
}
