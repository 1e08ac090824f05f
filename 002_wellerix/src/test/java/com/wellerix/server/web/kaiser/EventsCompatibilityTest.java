/*
 * Checks that event codes recorded from earlier releases still exist in the current
 * EventSchema.SCHEMA and still require at least the attributes they required then. Each test reads
 * a JSON fixture that maps event code names to descriptor maps, walks every recorded code, and
 * sorts failures into two groups. A code missing from the current schema counts as removed; a code
 * whose current required attributes lack a recorded one counts as modified, along with the missing
 * attribute names. Each group is then turned into a message and asserted empty, removals first, so
 * a removal failure stops the test before modified codes are reported.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventDescriptor;
import com.wellerix.cmf.event.EventSchema;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Assert;
import org.junit.Test;

/**
 * Checks whether there are any EVENT code compatibility issues between the
 * current set of EVENTS and the set of EVENTS available in past releases.
 *
 */
public class EventsCompatibilityTest {

  /**
   * The leading slash makes getResourceAsStream resolve this path from the classpath root rather
   * than from this class's package.
   */
  private final String CM4_EVENTS_FIXTURE =
      "/com/wellerix/server/web/kaiser/events-fixture-cm4.json";

  private final String CM5_EVENTS_FIXTURE =
      "/com/wellerix/server/web/kaiser/events-fixture-cm5.json";

  /**
   * Codes listed here are skipped entirely by the CM5 test, so neither their removal nor their
   * attribute changes are checked; it is empty, so nothing is currently excused this way.
   */
  private Set<String> CM5_MODIFIED_EVENTS = ImmutableSet.of();

  /**
   * Only testCm5EventCompatibility consults this set; the CM6 test has no exclusions, so any of
   * these names in the CM5 fixture that are gone from the schema would fail it.
   */
  private Set<String> CM5_DEPRECATED_EVENTS = ImmutableSet.of(
      "EV_HOST_CONFIG_REVISION_CREATED",
      "EV_SERVICE_CONFIG_REVISION_CREATED");

  @Test
  public void testCm5EventCompatibility() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    InputStream is = EventsCompatibilityTest.class.getResourceAsStream(
        CM4_EVENTS_FIXTURE);
    // The fixture is an object keyed by event code name, and each value is an object of string
    // lists; only the "requiredAttributes" list is read later.
    Map<String, Map<String, List<String>>> serializedSchema =
        mapper.readValue(is,
            new TypeReference<Map<String, Map<String, List<String>>>>() {
            });
    Map<EventCode, EventDescriptor> actualEventSchema =
        EventSchema.SCHEMA;
    // The comparison works on names because the fixture keys are strings, so current codes are
    // converted with name() before lookup.
    Set<String> actualEventCodeStrings = getEventCodeStrings(
        actualEventSchema.keySet());
    Set<String> removedEventCodes = Sets.newHashSet();
    // event codes for which the set of required attributes have changed
    Map<String, Set<String>> modifiedEventCodes = Maps.newHashMap();
    for (Map.Entry<String, Map<String, List<String>>> eventSchemaEntry : serializedSchema
        .entrySet()) {
      String expectedEventCodeString = eventSchemaEntry.getKey();
      Map<String, List<String>> expectedEventDescriptor =
          eventSchemaEntry.getValue();
      // Excluded codes are dropped before any lookup, so they are counted neither as removed nor
      // as modified.
      if (CM5_DEPRECATED_EVENTS.contains(expectedEventCodeString)
          || CM5_MODIFIED_EVENTS.contains(expectedEventCodeString)) {
        continue;
      } else if (actualEventCodeStrings.
          contains(expectedEventCodeString)) {
        /*
         * The event code has not been removed. Fetch the actual
         * EventDescriptor instance(current) and ensure both the list of
         * required attributes for the event code have not changed in the
         * newer release
         */
        EventCode eventCode =
            EventCode.safeCode(expectedEventCodeString);
        // The name matched the current schema's names, but the descriptor lookup needs an
        // EventCode; if safeCode yields null the test fails here, naming the code.
        Assert.assertNotNull("No event corresponding to " + expectedEventCodeString,
            eventCode);
        EventDescriptor actualEventDescriptor = actualEventSchema.
            get(eventCode);
        // Only attributes that disappeared are collected, because the loop walks the recorded
        // list; attributes newly required by the current descriptor are never flagged.
        Set<String> removedReqdAttr = getRemovedRequiredAttributes(
            expectedEventDescriptor, actualEventDescriptor);
        if (!removedReqdAttr.isEmpty()) {
          // Example: recorded [A, B] against current [A] stores code -> {B}; an empty result means
          // the code is compatible and nothing is stored.
          modifiedEventCodes.put(expectedEventCodeString, removedReqdAttr);
        }
      } else {
        removedEventCodes.add(expectedEventCodeString);
      }
    }
    StringBuilder helpfulMessage = new StringBuilder();
    // Check for removed EVENT codes.
    getHelpfulRemovedEventCodesMessage(
        removedEventCodes, helpfulMessage);
    // The message is empty exactly when the set is empty, so it only carries text when the
    // assertion fails.
    Assert.assertTrue(helpfulMessage.toString(),
        0 == removedEventCodes.size());

    helpfulMessage = new StringBuilder();
    // Check for EVENT codes which have modified required attributes
    getHelpfulModifiedEventCodesMessage(
        modifiedEventCodes, helpfulMessage);
    Assert.assertTrue(helpfulMessage.toString(),
        0 == modifiedEventCodes.size());
  }

  /**
   * Same comparison as the CM5 test, but against the CM5 fixture and with no deprecated or
   * modified exclusions.
   */
  @Test
  public void testCm6EventCompatibility() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    InputStream is = EventsCompatibilityTest.class.getResourceAsStream(
        CM5_EVENTS_FIXTURE);
    Map<String, Map<String, List<String>>> serializedSchema =
        mapper.readValue(is,
            new TypeReference<Map<String, Map<String, List<String>>>>() {
            });
    Map<EventCode, EventDescriptor> actualEventSchema =
        EventSchema.SCHEMA;
    Set<String> actualEventCodeStrings = getEventCodeStrings(
        actualEventSchema.keySet());
    Set<String> removedEventCodes = Sets.newHashSet();
    // event codes for which the set of required attributes have changed
    Map<String, Set<String>> modifiedEventCodes = Maps.newHashMap();
    for (Map.Entry<String, Map<String, List<String>>> eventSchemaEntry : serializedSchema
        .entrySet()) {
      String expectedEventCodeString = eventSchemaEntry.getKey();
      Map<String, List<String>> expectedEventDescriptor =
          eventSchemaEntry.getValue();
      if (actualEventCodeStrings.
          contains(expectedEventCodeString)) {
        /*
         * The event code has not been removed. Fetch the actual
         * EventDescriptor instance(current) and ensure both the list of
         * required attributes for the event code have not changed in the
         * newer release
         */
        EventCode eventCode =
            EventCode.safeCode(expectedEventCodeString);
        Assert.assertNotNull("No event corresponding to " + expectedEventCodeString,
            eventCode);
        EventDescriptor actualEventDescriptor = actualEventSchema.
            get(eventCode);
        Set<String> removedReqdAttr = getRemovedRequiredAttributes(
            expectedEventDescriptor, actualEventDescriptor);
        if (!removedReqdAttr.isEmpty()) {
          modifiedEventCodes.put(expectedEventCodeString, removedReqdAttr);
        }
      } else {
        removedEventCodes.add(expectedEventCodeString);
      }
    }
    StringBuilder helpfulMessage = new StringBuilder();
    // Check for removed EVENT codes.
    getHelpfulRemovedEventCodesMessage(
        removedEventCodes, helpfulMessage);
    Assert.assertTrue(helpfulMessage.toString(),
        0 == removedEventCodes.size());

    helpfulMessage = new StringBuilder();
    // Check for EVENT codes which have modified required attributes
    getHelpfulModifiedEventCodesMessage(
        modifiedEventCodes, helpfulMessage);
    Assert.assertTrue(helpfulMessage.toString(),
        0 == modifiedEventCodes.size());
  }

  /**
   * Uses each code's name(), so the strings match the keys written in the fixtures.
   */
  private Set<String> getEventCodeStrings(
      Set<EventCode> eventCodes) {
    Set<String> eventCodeStrings = Sets.newHashSet();
    for (EventCode code : eventCodes) {
      eventCodeStrings.add(code.name());
    }
    return eventCodeStrings;
  }

  /**
   * Retrieve a set of required attributes which are no longer required
   */
  private Set<String> getRemovedRequiredAttributes(
      Map<String, List<String>> expectedEventDescriptor,
      EventDescriptor actualEventDescriptor) {
    // Every fixture entry must carry a "requiredAttributes" key; if it is absent, get returns null
    // and the loop below cannot iterate.
    Set<String> removedRequiredAttributes = Sets.newHashSet();
    List<EventAttribute> actualRequiredAttributes =
        actualEventDescriptor.getRequiredAttributes();
    List<String> expectedRequiredAttributes =
        expectedEventDescriptor.get("requiredAttributes");
    for (String attribute : expectedRequiredAttributes) {
      // Each recorded name is converted with EventAttribute.safeAttribute before the membership
      // test, so the comparison is between attribute objects, not strings.
      if (!actualRequiredAttributes.contains(
          EventAttribute.safeAttribute(attribute))) {
        removedRequiredAttributes.add(attribute);
      }
    }

    return removedRequiredAttributes;
  }

  private void getHelpfulRemovedEventCodesMessage(
      Set<String> removedEventCodes,
      StringBuilder helpfulMessage) {
    // With an empty set nothing is appended, leaving the caller's builder empty.
    if (removedEventCodes.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (String eventCode : removedEventCodes) {
        // One code per line, in HashSet iteration order, which is not sorted.
        sb.append(eventCode + '\n');
      }
      helpfulMessage.append("The following list of event codes ");
      helpfulMessage.append("have been removed ");
      helpfulMessage.append("resulting in Event Compatibility violations:\n");
      helpfulMessage.append(sb.toString());
    }
  }

  private void getHelpfulModifiedEventCodesMessage(
      Map<String, Set<String>> modifiedEventCodes,
      StringBuilder helpfulMessage) {
    // The header is written once, then one block per code, e.g. "...removed from event code - X:"
    // followed by "A,B" on the next line.
    if (modifiedEventCodes.size() > 0) {
      helpfulMessage.append("The following list of event codes ");
      helpfulMessage.append("have been modified ");
      helpfulMessage.append("resulting in Event Compatibility violations:\n");

      for (Map.Entry<String, Set<String>> entry :
          modifiedEventCodes.entrySet()) {
        StringBuilder sb = new StringBuilder();
        sb.append("The following required attributes have been ");
        sb.append("removed from event code - ");
        sb.append(entry.getKey());
        sb.append(":\n");
        // Joins with a bare comma and no spaces, in the set's iteration order.
        sb.append(Joiner.on(',').join(entry.getValue()));
        sb.append("\n");
        helpfulMessage.append(sb.toString());
      }
    }
  }
}
