/*
 * Holds the value type for one health test result and a Builder that turns the changed results
 * into a SimpleEvent. addChangedTestResult appends to two lists in step, so entry i of results and
 * entry i of summaries describe the same test. build derives the event codes and the highest
 * severity from the results, has HealthEventSerializer write them into HEALTH_TEST_RESULTS, and
 * counts the summaries into the five count attributes.
 */
package com.wellerix.cmf.event;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Health check events. Their HEALTH_TEST_RESULTS attribute holds one JSON object per health
 * test result (see {@link HealthEventSerializer}).
 */
public class HealthEvent {

  /**
   * Private, so the class is never instantiated; it only groups the nested types.
   */
  private HealthEvent() {
  }

  /**
   * The result of one health test as carried by a health event: the test, its message, the code
   * and severity of the result, whether it is suppressed, and the codes of its messages.
   */
  public static class HealthEventTestResult {
    private final String testName;
    private final String content;
    private final String eventCode;
    private final String severity;
    private final boolean suppressed;
    private final List<String> messageCodes;

    public HealthEventTestResult(String testName, String content, EventCode eventCode,
        EventSeverity severity, boolean suppressed) {
      // Enums are stored by name so they compare equal to the strings read back from JSON. A null
      // enum stays null, and the message codes are empty.
      this(testName, content, eventCode == null ? null : eventCode.name(),
          severity == null ? null : severity.name(), suppressed,
          ImmutableList.<String>of());
    }

    public HealthEventTestResult(String testName, String content, String eventCode,
        String severity, boolean suppressed, List<String> messageCodes) {
      this.testName = testName;
      this.content = content;
      this.eventCode = eventCode;
      this.severity = severity;
      this.suppressed = suppressed;
      // A null list becomes an empty immutable copy, so messageCodes is never null; equals can
      // call it directly, and callers can't change the list.
      this.messageCodes = messageCodes == null
          ? ImmutableList.<String>of() : ImmutableList.copyOf(messageCodes);
    }

    public String getTestName() {
      return testName;
    }

    public String getContent() {
      return content;
    }

    public String getEventCode() {
      return eventCode;
    }

    public String getSeverity() {
      return severity;
    }

    public boolean isSuppressed() {
      return suppressed;
    }

    public List<String> getMessageCodes() {
      return messageCodes;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof HealthEventTestResult)) {
        return false;
      }
      HealthEventTestResult other = (HealthEventTestResult) o;
      return Objects.equal(testName, other.testName) && Objects.equal(content, other.content)
          && Objects.equal(eventCode, other.eventCode) && Objects.equal(severity, other.severity)
          && suppressed == other.suppressed && messageCodes.equals(other.messageCodes);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(testName, content, eventCode, severity, suppressed, messageCodes);
    }

    @Override
    public String toString() {
      // Message codes are left out here, so two results that differ only in messageCodes print the
      // same although equals tells them apart.
      return Objects.toStringHelper(this).add("testName", testName).add("content", content)
          .add("eventCode", eventCode).add("severity", severity).add("suppressed", suppressed)
          .toString();
    }
  }

  /**
   * Builds a health check event from the test results that changed. Its codes are those of the
   * results, its severity the highest of theirs (INFORMATIONAL with no results), and it counts
   * the results by summary: GOOD (green), CONCERNING (yellow), BAD (red), DISABLED and UNKNOWN
   * (no data) test results.
   */
  public static class Builder {
    private String content;
    /**
     * A primitive that defaults to 0, so a builder whose timestamp is never set yields an event
     * dated at the epoch.
     */
    private long timestamp;
    private final List<HealthEventTestResult> results = Lists.newArrayList();
    private final List<HealthTestResult.Summary> summaries = Lists.newArrayList();

    public Builder setContent(String content) {
      this.content = content;
      return this;
    }

    public Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public Builder addChangedTestResult(String testName, String content, EventCode code,
        EventSeverity severity, HealthTestResult.Summary summary, boolean suppressed) {
      results.add(new HealthEventTestResult(testName, content, code, severity, suppressed));
      // The summary may be null; build then counts it as unknown.
      summaries.add(summary);
      return this;
    }

    public Event build() {
      // Linked set: each code is kept once, in the order first seen; results with no code add
      // none.
      Set<String> codes = Sets.newLinkedHashSet();
      // Starts at INFORMATIONAL, so with no results the event stays INFORMATIONAL. The greatest
      // EventSeverity ordinal wins, so the enum's declaration order ranks the severities.
      EventSeverity severity = EventSeverity.INFORMATIONAL;
      for (HealthEventTestResult r : results) {
        if (r.getEventCode() != null) {
          codes.add(r.getEventCode());
        }
        // A result whose severity string gives null here doesn't affect the event's severity.
        EventSeverity s = EventSeverity.safeSeverity(r.getSeverity());
        if (s != null && s.ordinal() > severity.ordinal()) {
          severity = s;
        }
      }
      int good = 0;
      int concerning = 0;
      int bad = 0;
      int disabled = 0;
      int unknown = 0;
      for (HealthTestResult.Summary summary : summaries) {
        if (summary == HealthTestResult.Summary.GREEN) {
          good++;
        } else if (summary == HealthTestResult.Summary.YELLOW) {
          concerning++;
        } else if (summary == HealthTestResult.Summary.RED) {
          bad++;
        } else if (summary == HealthTestResult.Summary.DISABLED) {
          disabled++;
        } else {
          unknown++;
        }
      }
      // Counts are written as decimal strings, e.g. two GREEN and one null summary give GOOD 2 and
      // UNKNOWN 1.
      return new SimpleEvent(content, new Date(timestamp), new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
          .put(EventAttribute.EVENTCODE, codes)
          .put(EventAttribute.SEVERITY, severity.name())
          .put(EventAttribute.HEALTH_TEST_RESULTS,
              HealthEventSerializer.generateHealthTestResultsJson(results))
          .put(EventAttribute.GOOD_TEST_RESULTS, Integer.toString(good))
          .put(EventAttribute.CONCERNING_TEST_RESULTS, Integer.toString(concerning))
          .put(EventAttribute.BAD_TEST_RESULTS, Integer.toString(bad))
          .put(EventAttribute.DISABLED_TEST_RESULTS, Integer.toString(disabled))
          .put(EventAttribute.UNKNOWN_TEST_RESULTS, Integer.toString(unknown))
          .build());
    }
  }
}
