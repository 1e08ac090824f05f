package com.wellerix.cmf.event;

import com.google.common.base.Objects;

import java.util.List;
import java.util.Map;

/**
 * Compares events for tests.
 */
public class EventComparator {

  private EventComparator() {
  }

  /**
   * Whether actual has the content and time of expected and every attribute of expected with the
   * same values; attributes that only actual has (such as those the event store adds) are
   * ignored.
   */
  public static boolean equalsIgnoringAddedAttrs(Event expected, Event actual) {
    if (!Objects.equal(expected.getContent(), actual.getContent())
        || !Objects.equal(expected.getTimestamp(), actual.getTimestamp())) {
      return false;
    }
    for (Map.Entry<String, List<String>> e : expected.getAttributes().entrySet()) {
      if (!Objects.equal(e.getValue(), actual.getAttributes().get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }
}
