package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

/**
 * Describes a health test: its unique name, the subject type it runs on and the releases of
 * that subject it applies to. Its texts are looked up under "health.test.NAME.description" and
 * "health.test.NAME.short_description". A next-generation test has a parameter that turns it on
 * and off. An alarm is a health test that a user-defined trigger makes; it is named
 * "alarm:TRIGGER". Equality is by unique name and subject type.
 */
public class HealthTestDescriptor implements NotificationProducer {

  static final String DEPRECATED_DESCRIPTION_KEY = "health.test.deprecated.description";
  static final String DEPRECATED_SHORT_DESCRIPTION_KEY =
      "health.test.deprecated.short_description";
  static final String ALARM_DESCRIPTION_KEY = "health.test.alarm.description";

  /*
   * Major versions of subjects, as the health charts key them: 3 and -3 are the CDH 3 lines
   * (-3 is update 4 and later), 4 to 7 the later CDH majors; -1 is a subject that has no CDH
   * version, such as a host or a role of the management service.
   */
  public static final ImmutableList<Long> CDH3_OR_CDH3U4X = ImmutableList.of(3L, -3L);
  public static final ImmutableList<Long> CDH4 = ImmutableList.of(4L);
  public static final ImmutableList<Long> ALL_CDH_VERSIONS =
      ImmutableList.of(3L, -3L, 4L, 5L, 6L, 7L);
  public static final ImmutableList<Long> ENTERPRISE = ImmutableList.of(-1L);

  private final String uniqueName;
  private final SubjectType subjectScope;
  private final Range<Release> applicableVersions;
  private final String enableParamName;
  private final ProductState.Feature featureDependency;
  private final SubjectType strictDependencyCheckOnSubjectType;
  private final String alarmName;
  private final boolean deprecated;
  private final String descriptionKey;
  private final String shortDescriptionKey;

  private HealthTestDescriptor(Builder b) {
    this.uniqueName = Preconditions.checkNotNull(b.uniqueName);
    this.subjectScope = Preconditions.checkNotNull(b.subjectScope);
    this.applicableVersions = b.applicableVersions != null ? b.applicableVersions
        : subjectScope.getApplicableReleaseRange();
    this.enableParamName = b.nextGen ? uniqueName.toLowerCase() + "_enabled" : null;
    this.featureDependency = b.featureDependency;
    this.strictDependencyCheckOnSubjectType = b.strictDependencyCheckOnSubjectType;
    this.alarmName = b.alarmName;
    this.deprecated = b.deprecated;
    this.descriptionKey = b.descriptionKey;
    this.shortDescriptionKey = b.shortDescriptionKey;
  }

  public static class Builder {
    private String uniqueName;
    private SubjectType subjectScope;
    private Range<Release> applicableVersions;
    private boolean nextGen;
    private ProductState.Feature featureDependency;
    private SubjectType strictDependencyCheckOnSubjectType;
    private String alarmName;
    private boolean deprecated;
    private String descriptionKey;
    private String shortDescriptionKey;

    /** A builder whose unique name and subject type are set later; both are required. */
    public Builder() {
    }

    public Builder(String uniqueName, SubjectType subjectScope) {
      this.uniqueName = uniqueName;
      this.subjectScope = subjectScope;
    }

    public Builder setUniqueName(String uniqueName) {
      this.uniqueName = uniqueName;
      return this;
    }

    public Builder setSubjectScope(SubjectType subjectScope) {
      this.subjectScope = subjectScope;
      return this;
    }

    public Builder setApplicableVersions(Range<Release> versions) {
      this.applicableVersions = versions;
      return this;
    }

    /** The releases that the test applies to, as {@link #setApplicableVersions}. */
    public Builder setVersionScope(Range<Release> versions) {
      return setApplicableVersions(versions);
    }

    /** Makes the test a next-generation one with the parameter "name_enabled". */
    public Builder setNextGen() {
      return setNextGen(true);
    }

    public Builder setNextGen(boolean nextGen) {
      this.nextGen = nextGen;
      return this;
    }

    /** The key of the description, in place of "health.test.NAME.description". */
    public Builder setDescriptionKey(String descriptionKey) {
      this.descriptionKey = descriptionKey;
      return this;
    }

    /** The key of the short description, in place of "health.test.NAME.short_description". */
    public Builder setShortDescriptionKey(String shortDescriptionKey) {
      this.shortDescriptionKey = shortDescriptionKey;
      return this;
    }

    public Builder setFeatureDependency(ProductState.Feature feature) {
      this.featureDependency = feature;
      return this;
    }

    /** The test reports on a subject of another type, e.g. the host of a role. */
    public Builder setStrictDependencyCheckOnSubjectType(SubjectType subjectType) {
      this.strictDependencyCheckOnSubjectType = subjectType;
      return this;
    }

    private Builder setAlarmName(String alarmName) {
      this.alarmName = alarmName;
      return this;
    }

    private Builder setDeprecated() {
      this.deprecated = true;
      return this;
    }

    public HealthTestDescriptor build() {
      return new HealthTestDescriptor(this);
    }
  }

  /** The descriptor of an alarm. */
  public static HealthTestDescriptor forAlarm(String uniqueName, SubjectType subjectType,
      String alarmName) {
    return new Builder(uniqueName, subjectType).setAlarmName(alarmName).build();
  }

  /** The descriptor of a test that is no longer known, under its name. */
  public static HealthTestDescriptor forDeprecated(String uniqueName, SubjectType subjectType) {
    return new Builder(uniqueName, subjectType).setDeprecated().build();
  }

  public String getUniqueName() {
    return uniqueName;
  }

  /** Health tests raise health notifications under their unique name. */
  @Override
  public NotificationType getType() {
    return NotificationType.HEALTH;
  }

  @Override
  public String getNotificationProducerId() {
    return uniqueName;
  }

  @Override
  public String getDescription() {
    return I18n.t(getDescriptionKey());
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }

  public SubjectType getSubjectScope() {
    return subjectScope;
  }

  public boolean isAlarm() {
    return alarmName != null;
  }

  /** The name of the trigger of an alarm; null for other tests. */
  public String getAlarmName() {
    return alarmName;
  }

  /** Whether the test is no longer known (see {@link #forDeprecated}). */
  public boolean isDeprecated() {
    return deprecated;
  }

  public boolean isNextGen() {
    return enableParamName != null;
  }

  /** The parameter that turns a next-generation test on and off; null for other tests. */
  public String getEnableParamName() {
    return enableParamName;
  }

  /** The feature the test needs, or null. */
  public ProductState.Feature getFeatureDependency() {
    return featureDependency;
  }

  public SubjectType getStrictDependencyCheckOnSubjectType() {
    return strictDependencyCheckOnSubjectType;
  }

  public HumanizeBase.PreTranslatedResult getDescriptionKey() {
    if (deprecated) {
      return new HumanizeBase.PreTranslatedResult(DEPRECATED_DESCRIPTION_KEY);
    } else if (isAlarm()) {
      return new HumanizeBase.PreTranslatedResult(ALARM_DESCRIPTION_KEY, alarmName);
    } else if (descriptionKey != null) {
      return new HumanizeBase.PreTranslatedResult(descriptionKey);
    }
    return new HumanizeBase.PreTranslatedResult(
        "health.test." + uniqueName.toLowerCase() + ".description");
  }

  public String getShortDescriptionKey() {
    if (deprecated || isAlarm()) {
      return DEPRECATED_SHORT_DESCRIPTION_KEY;
    } else if (shortDescriptionKey != null) {
      return shortDescriptionKey;
    }
    return "health.test." + uniqueName.toLowerCase() + ".short_description";
  }

  /** The translated short description, or the trigger name of an alarm. */
  public String getDisplayName() {
    return isAlarm() ? alarmName : I18n.t(getShortDescriptionKey());
  }

  public Range<Release> getApplicableVersions() {
    return applicableVersions;
  }

  /** The releases that the test applies to, as {@link #getApplicableVersions()}. */
  public Range<Release> getReleaseScope() {
    return applicableVersions;
  }

  /** Whether the test runs on the subject: one of its type, of a release it applies to. */
  public boolean isApplicableForSubject(HealthTestSubject subject) {
    return subjectScope.equals(subject.getSubjectType())
        && (subject.getVersion() == null || isApplicableForVersion(subject.getVersion()));
  }

  /** Whether the test runs on subjects of this type and of some release of this major version. */
  public boolean isApplicableForSubjectTypeAndVersion(HealthTestSubject.SubjectType subjectType,
      long majorVersion) {
    if (!subjectScope.equals(subjectType)) {
      return false;
    }
    for (Release r : subjectScope.getApplicableReleases()) {
      if (r.major() == majorVersion && applicableVersions.contains(r)) {
        return true;
      }
    }
    return false;
  }

  boolean isApplicableForVersion(Release release) {
    // Releases of other products (the management release) are not ordered against CDH ones.
    if (applicableVersions.hasLowerBound()
        && !Release.sameProduct(release.getProduct(),
            applicableVersions.lowerEndpoint().getProduct())) {
      return false;
    }
    return applicableVersions.contains(release);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof HealthTestDescriptor)) {
      return false;
    }
    HealthTestDescriptor other = (HealthTestDescriptor) o;
    return uniqueName.equals(other.uniqueName) && subjectScope.equals(other.subjectScope);
  }

  @Override
  public int hashCode() {
    return uniqueName.hashCode();
  }

  @Override
  public String toString() {
    return uniqueName;
  }
}
