/*
 * Tests the HBase shell command model: toString prints its payload, equals and hashCode compare
 * the payload, and checkJsonXML round-trips it through JSON and XML.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiHBaseShellCommand;
import com.wellerix.api.model.ApiModelTest;

import org.junit.Test;

public class ApiHBaseShellCommandTest {
  @Test
  public void testToString() {
    ApiHBaseShellCommand cmd1 = new ApiHBaseShellCommand("addPeer");
    String expected = String.format("ApiHBaseShellCommand{payload=addPeer}");
    assertEquals(expected, cmd1.toString());
  }

  @Test
  public void testEquals() {
    ApiHBaseShellCommand cmd1 = new ApiHBaseShellCommand("addPeer");
    ApiHBaseShellCommand cmd2 = new ApiHBaseShellCommand("addPeer");

    assertTrue(cmd1.equals(cmd2));
    assertEquals(cmd1.hashCode(), cmd2.hashCode());

    // Changing only the payload must break equality, and copying the other object's payload back
    // must restore it.
    cmd1.setPayload("list_peers");
    assertFalse(cmd1.equals(cmd2));
    cmd1.setPayload(cmd2.getPayload());
    assertTrue(cmd1.equals(cmd2));
  }

  @Test
  public void testSerialization() throws Exception {
    ApiHBaseShellCommand cmd1 = new ApiHBaseShellCommand("addPeer");
    ApiModelTest.checkJsonXML(cmd1);
  }
}
