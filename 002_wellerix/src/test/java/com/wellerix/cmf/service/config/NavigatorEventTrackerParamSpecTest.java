/*
 * Checks that a tracker param spec validates JSON tracker definitions with the expected message
 * keys, and that the HDFS and HBase default trackers suppress repeated audit events. Validation
 * goes through a helper that requires exactly one result per JSON string. The behaviour tests
 * parse each default into MockTrackerConfig, wrap it in an EventTracker, and feed it events twice
 * in sequence.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.NavigatorEventTrackerParamSpec.I18nKeys;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.navigator.tracker.EventTracker;
import com.wellerix.navigator.tracker.MockTrackerConfig;
import com.wellerix.server.cmf.BaseTest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.junit.Test;

public class NavigatorEventTrackerParamSpecTest extends BaseTest {

  /**
   * Event class for the spec under test. The valid JSON tracks field foo, matching getFoo, while
   * the invalid-field JSON tracks bar.
   */
  private static class TestObject {
    @SuppressWarnings("unused")
    public String getFoo() {
      return "";
    }
  }

  /**
   * getOnlyElement fails unless validate yields a single Validation. When expectedMessage is null
   * only the state is compared. A message is compared as its key with no arguments.
   */
  private void validate(NavigatorEventTrackerParamSpec spec, String json, ValidationState expectedState, I18nKey expectedMessage) {
    ValidationContext context = ValidationContext.of().detail(spec, (DbConfig) null);
    Validation v = Iterables.getOnlyElement(spec.validate(sdp.getServiceHandlerRegistry(), context, json));

    assertEquals(expectedState, v.getState());
    if (expectedMessage != null) {
      assertEquals(MessageWithArgs.of(expectedMessage.getKey()), v.getMessageWithArgs());
    }
  }

  @Test
  public void testValidation() {
    // timeToLive of 5000 with one value-type field named foo.
    String VALID =
      "{ " +
      "  \"timeToLive\" : 5000," +
      "  \"fields\" : [" +
      "    { \"type\": \"value\", \"name\" : \"foo\" }" +
      "  ]" +
      "}";

    // Malformed because of the trailing comma.
    String INVALID_JSON =
      "{ " +
      "  \"timeToLive\" : 5000," +
      "}";

    // Valid JSON, but its only property is not a tracker property.
    String INVALID_TRACKER =
      "{ " +
      "  \"invalidTrackerField\" : \"invalid\"" +
      "}";

    String INVALID_FIELD =
        "{ " +
        "  \"timeToLive\" : 5000," +
        "  \"fields\" : [" +
        "    { \"type\": \"value\", \"name\" : \"bar\" }" +
        "  ]" +
        "}";

    // Identical to VALID except that timeToLive is negative, so it isolates the range check behind
    // INVALID_VALUE.
    String INVALID_VALUE =
        "{ " +
        "  \"timeToLive\" : -5000," +
        "  \"fields\" : [" +
        "    { \"type\": \"value\", \"name\" : \"foo\" }" +
        "  ]" +
        "}";

    // An unknown field type is expected to report INVALID_TRACKER, the same key as an unknown
    // property, rather than a separate key.
    String INVALID_TRACKER_TYPE =
        "{ " +
        "  \"timeToLive\" : 5000," +
        "  \"fields\" : [" +
        "    { \"type\": \"unknown\", \"name\" : \"foo\" }" +
        "  ]" +
       "}";


    NavigatorEventTrackerParamSpec spec = NavigatorEventTrackerParamSpec.<TestObject> builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .eventClass(TestObject.class)
        .build();

    // A null value is expected to validate as CHECK.
    validate(spec, null, ValidationState.CHECK, null);
    validate(spec, VALID, ValidationState.CHECK, null);
    validate(spec, INVALID_JSON, ValidationState.ERROR, I18nKeys.INVALID_JSON);
    validate(spec, INVALID_TRACKER, ValidationState.ERROR, I18nKeys.INVALID_TRACKER);
    validate(spec, INVALID_FIELD, ValidationState.ERROR, I18nKeys.INVALID_FIELD);
    validate(spec, INVALID_VALUE, ValidationState.ERROR, I18nKeys.INVALID_VALUE);
    validate(spec, INVALID_TRACKER_TYPE, ValidationState.ERROR, I18nKeys.INVALID_TRACKER);
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey k: I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * Reads the CDH4_0_0 default, asserts it exists, and deserializes it with Jackson into
   * MockTrackerConfig before building the EventTracker. A default that does not fit that class
   * throws here.
   */
  private EventTracker newTracker(StringParamSpec pspec) throws IOException {
    String json = pspec.getDefaultValue(CdhReleases.CDH4_0_0);
    assertNotNull(json);
    MockTrackerConfig tracker = new ObjectMapper().readValue(json, MockTrackerConfig.class);
    return new EventTracker(tracker, 2);
  }

  @Test
  public void testHdfsDefault() throws IOException {
    EventTracker tracker = newTracker(HdfsParams.NAVIGATOR_EVENT_TRACKER);
    AvroHdfsAuditEvent e1 = AvroHdfsAuditEvent.newBuilder()
        .setAllowed(true)
        .setServiceName("foo")
        .setIpAddress(null)
        .setEventTime(1)
        .setDest(null)
        .setPermissions(null)
        .setOperation("open")
        .setUsername("alice")
        .setSrc("/foo")
        .build();
    AvroHdfsAuditEvent e2 = AvroHdfsAuditEvent.newBuilder()
        .setAllowed(true)
        .setServiceName("foo")
        .setIpAddress(null)
        .setEventTime(1)
        .setDest(null)
        .setPermissions(null)
        .setOperation("open")
        .setUsername("bob")
        .setSrc("/foo")
        .build();
    // The alice and bob events differ only in username, and both are accepted when first seen.
    assertTrue(tracker.accept(e1));
    assertTrue(tracker.accept(e2));

    // Resubmitting the same two events returns false for each, so a repeat is suppressed per event
    // rather than per operation and path.
    assertFalse(tracker.accept(e1));
    assertFalse(tracker.accept(e2));
  }

  @Test
  public void testHBaseDefault() throws IOException {
    EventTracker tracker = newTracker(HbaseParams.NAVIGATOR_EVENT_TRACKER);
    AvroHBaseAuditEvent e1 = AvroHBaseAuditEvent.newBuilder()
        .setAllowed(true)
        .setServiceName("foo")
        .setIpAddress(null)
        .setEventTime(1)
        .setFamily(null)
        .setQualifier(null)
        .setOperation("open")
        .setUsername("alice")
        .setTableName("table")
        .build();
    AvroHBaseAuditEvent e2 = AvroHBaseAuditEvent.newBuilder()
        .setAllowed(true)
        .setServiceName("foo")
        .setIpAddress(null)
        .setEventTime(1)
        .setFamily(null)
        .setQualifier(null)
        .setOperation("open")
        .setUsername("bob")
        .setTableName("table")
        .build();

    // Same sequence as the HDFS case: first sight of each user's event is accepted and the
    // immediate repeat is rejected.
    assertTrue(tracker.accept(e1));
    assertTrue(tracker.accept(e2));

    assertFalse(tracker.accept(e1));
    assertFalse(tracker.accept(e2));
  }
}
