/*
 * Builds the display form of one health test result shared by several entities of a subject type.
 * The constructor looks up the test descriptor to set a title and a translated description. It
 * stores the raw health summary hidden from JSON and exposes it through getHealth as a
 * DisplayStatus. The comparator orders summaries by health, then by title.
 */
package com.wellerix.cmf.aggregator;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Summary information for a health test of an entity type.
 */
public class HealthTestEntityTypeSummary {
  @JsonProperty
  public final String title;
  @JsonProperty
  public final String description;
  @JsonProperty
  public final String testName;
  /**
   * Kept out of JSON; the comparator reads its value and getHealth converts it for output.
   */
  @JsonIgnore
  private final HealthTestResult.Summary health;

  // The number of entities that have this health test with the same status.
  @JsonProperty
  public final int count;

  // Sample entities with the status.
  @JsonProperty
  List<EntityId> samples;

  public HealthTestEntityTypeSummary(String uniqueHealthTestName,
                                     HealthTestResult.Summary health,
                                     int count,
                                     List<EntityId> samples,
                                     SubjectType subjectType) {
    Preconditions.checkNotNull(uniqueHealthTestName);
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(samples);
    Preconditions.checkNotNull(subjectType);
    // The descriptor is looked up for both health tests and alarms, and isAlarm below decides
    // which naming applies.
    HealthTestDescriptor desc = AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
        subjectType,
        uniqueHealthTestName);
    // Alarms use their alarm name as the title without translation, while other tests use the
    // translated short description.
    if (desc.isAlarm()) {
      this.title = desc.getAlarmName();
    } else {
      this.title = I18n.t(desc.getShortDescriptionKey());
    }
    this.description = I18n.t(desc.getDescriptionKey());
    this.testName = uniqueHealthTestName;
    this.health = health;
    this.count = count;
    this.samples = samples;
  }

  @JsonProperty
  public DisplayStatus getHealth() {
    return DisplayStatus.create(health);
  }

  /**
   * Compares two HealthTestEntityTypeSummary objects based on health status.
   * Summaries with the same health status are ordered by title.
   */
  public static final Comparator<HealthTestEntityTypeSummary>
      HEALTH_TEST_SUMMARY_COMPARATOR =
      new Comparator<HealthTestEntityTypeSummary>() {
        @Override
        public int compare(HealthTestEntityTypeSummary summary1,
                           HealthTestEntityTypeSummary summary2) {
          // Higher health values sort first: for values 1 and 3, ret = 3 - 1 = 2, so the summary
          // with value 3 comes first.
          int ret = summary2.health.value - summary1.health.value;
          if (0 == ret) {
            // Ties in health are broken by title in ascending order, giving a stable display
            // order.
            ret = summary1.title.compareTo(summary2.title);
          }
          return ret;
        }
      };
}
