package com.wellerix.cmf.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes and reads the health test results of health events. The HEALTH_TEST_RESULTS attribute
 * holds one JSON object per result. Results that describe the state of a test before the change
 * that raised the event carry {@code "previous": true}.
 */
public class HealthEventSerializer {
  private static final Logger LOG = LoggerFactory.getLogger(HealthEventSerializer.class);

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final String TEST_NAME = "testName";
  private static final String CONTENT = "content";
  private static final String EVENT_CODE = "eventCode";
  private static final String SEVERITY = "severity";
  private static final String SUPPRESSED = "suppressed";
  private static final String MESSAGE_CODES = "messageCodes";
  private static final String PREVIOUS = "previous";

  private HealthEventSerializer() {
  }

  /**
   * One JSON object for each of the given (changed) test results.
   */
  public static List<String> generateHealthTestResultsJson(
      List<HealthEvent.HealthEventTestResult> results) {
    List<String> ret = Lists.newArrayList();
    for (HealthEvent.HealthEventTestResult r : results) {
      Map<String, Object> m = Maps.newLinkedHashMap();
      m.put(TEST_NAME, r.getTestName());
      m.put(CONTENT, r.getContent());
      m.put(EVENT_CODE, r.getEventCode());
      m.put(SEVERITY, r.getSeverity());
      m.put(SUPPRESSED, r.isSuppressed());
      m.put(MESSAGE_CODES, r.getMessageCodes());
      try {
        ret.add(MAPPER.writeValueAsString(m));
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write health test result " + r, e);
      }
    }
    return ret;
  }

  /**
   * The changed test results of a health event. An event without HEALTH_TEST_RESULTS, written
   * before results were kept in JSON, gives one result made of its HEALTH_TEST_NAME, content,
   * code and severity; an event without either gives none.
   */
  public static List<HealthEvent.HealthEventTestResult> extractHealthEventTestResults(
      Event event) {
    List<String> json = EventUtil.getHealthTestResults(event);
    if (json == null) {
      String testName = EventUtil.getHealthTestName(event);
      if (testName == null) {
        return Collections.emptyList();
      }
      return Lists.newArrayList(new HealthEvent.HealthEventTestResult(testName,
          event.getContent(), EventUtil.getFirstCode(event), EventUtil.getSeverity(event),
          false));
    }
    return parse(json, false);
  }

  /**
   * The results of the tests before the change that raised the event; empty when not recorded.
   */
  public static List<HealthEvent.HealthEventTestResult> extractPreviousTestResults(
      Event event) {
    List<String> json = EventUtil.getHealthTestResults(event);
    if (json == null) {
      return Collections.emptyList();
    }
    return parse(json, true);
  }

  @SuppressWarnings("unchecked")
  private static List<HealthEvent.HealthEventTestResult> parse(List<String> json,
      boolean previous) {
    List<HealthEvent.HealthEventTestResult> ret = Lists.newArrayList();
    for (String s : json) {
      Map<String, Object> m;
      try {
        m = MAPPER.readValue(s, Map.class);
      } catch (IOException e) {
        LOG.warn("Skipping unreadable health test result: {}", s);
        continue;
      }
      if (Boolean.TRUE.equals(m.get(PREVIOUS)) != previous) {
        continue;
      }
      ret.add(new HealthEvent.HealthEventTestResult(
          (String) m.get(TEST_NAME), (String) m.get(CONTENT), (String) m.get(EVENT_CODE),
          (String) m.get(SEVERITY), Boolean.TRUE.equals(m.get(SUPPRESSED)),
          (List<String>) m.get(MESSAGE_CODES)));
    }
    return ret;
  }
}
