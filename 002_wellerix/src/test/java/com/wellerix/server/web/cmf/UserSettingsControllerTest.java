/*
 * Drives the user settings controller through put, get, getAll, getPrefix, remove, clear and
 * putAll calls, checking each JSON response's message and data. Before each test the controller is
 * initialized and its transaction manager is replaced with one built on an operations manager
 * prepared once for the class with a persisted user. The assertions depend on order, since each
 * one expects the settings left by the calls before it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserSettingsControllerTest extends BaseTest {

  /**
   * Built once in setupTest and reused by every setupController call, so all tests in the class
   * share it.
   */
  private static OperationsManager spy;

  private static final Map<String, String> MAP_1 = ImmutableMap.of("foo", "bar");
  private static final Map<String, String> MAP_2 = ImmutableMap.of("foo", "bar", "fat", "poof");
  private static final Map<String, String> MAP_3 =
      ImmutableMap.of("foo", "bar", "fat", "poof", "baz", "baz");
  private static final String OK = "OK";

  private UserSettingsController usc = new UserSettingsController();

  @BeforeClass
  public static void setupTest() {
    spy = getOperationsManagerWithPersistedUser(om);
  }

  @Before
  public void setupController() {
    // The txnManager is assigned after initialize so that this replacement is the one the test
    // uses.
    usc.initialize(emf, sdp, cp);
    // Use the spy as the op manager
    usc.txnManager = new UserSettingTransactionManagerImpl(emf, spy);
  }

  private void assertJSON(JsonResponse resp, String expectedMessage, Object expectedData) {
    Assert.assertEquals(expectedMessage, resp.getMessage());
    Assert.assertEquals(expectedData, resp.getData());
  }

  @Test
  public void testControllerFlow() {
    // DB shouldn't have any settings saved at this time
    // since we haven't called anything yet
    assertJSON(usc.getAll(), OK, Collections.emptyMap());
    assertJSON(usc.get("foo"), OK, null);

    // When we put the first time, the old value should be null
    assertJSON(usc.put("foo", "bar"), OK, null);
    // put returns the previous value, so repeating a put with the same value returns that value
    // rather than null.
    assertJSON(usc.put("foo", "bar"), OK, "bar");

    // Check what we got back
    assertJSON(usc.getAll(), OK, MAP_1);
    assertJSON(usc.get("foo"), OK, "bar");

    // When we put the first time, the old value should be null
    assertJSON(usc.put("fat", "taf"), OK, null);
    assertJSON(usc.put("fat", "taf"), OK, "taf");
    // Changing fat from taf to poof returns the old value taf, and later reads see poof.
    assertJSON(usc.put("fat", "poof"), OK, "taf");
    assertJSON(usc.put("baz", "baz"), OK, null);
    assertJSON(usc.put("baz", "baz"), OK, "baz");

    // Check what we got back
    assertJSON(usc.getAll(), OK, MAP_3);
    assertJSON(usc.get("foo"), OK, "bar");
    assertJSON(usc.get("fat"), OK, "poof");
    assertJSON(usc.get("baz"), OK, "baz");

    // Only foo and fat start with f, so baz is left out and the result equals MAP_2.
    assertJSON(usc.getPrefix("f"), OK, MAP_2);

    assertJSON(usc.remove("baz"), OK, "baz");
    assertJSON(usc.remove("baz"), OK, null);
    assertJSON(usc.get("baz"), OK, null);

    // After clear, every key reads as null and both getAll and getPrefix return an empty map.
    assertJSON(usc.clear(), OK, null);
    assertJSON(usc.getAll(), OK, Collections.emptyMap());
    assertJSON(usc.getPrefix("f"), OK, Collections.emptyMap());
    assertJSON(usc.get("foo"), OK, null);
    assertJSON(usc.get("fat"), OK, null);
    assertJSON(usc.get("baz"), OK, null);

    assertJSON(usc.put("foo", "notbar"), OK, null);
    assertJSON(usc.put("foo", "notbar"), OK, "notbar");

    // putAll takes the map as a JSON string, and its foo value bar replaces the notbar stored just
    // before.
    assertJSON(usc.putAll(JsonUtil.mapToJsonString(MAP_2)), OK, null);
    assertJSON(usc.getAll(), OK, MAP_2);
    assertJSON(usc.getPrefix("f"), OK, MAP_2);
    assertJSON(usc.get("foo"), OK, "bar");
    assertJSON(usc.get("fat"), OK, "poof");
  }
}
