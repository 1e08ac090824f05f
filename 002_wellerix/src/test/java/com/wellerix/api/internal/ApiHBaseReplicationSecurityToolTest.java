/*
 * Tests that the HBase replication security tool model leaves its password out of toString,
 * compares by value including the password, and survives the JSON and XML round trip run by
 * ApiModelTest.checkJsonXML.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiHBaseReplicationSecurityTool;
import com.wellerix.api.model.ApiModelTest;

import org.junit.Test;

public class ApiHBaseReplicationSecurityToolTest {
  @Test
  public void testToString() {
    ApiHBaseReplicationSecurityTool cmd1 = new ApiHBaseReplicationSecurityTool("password1", "keystorefile1");

    // The expected text names only the keystore path, so the password given to the constructor
    // must never appear in toString.
    String expected = String.format("ApiHBaseReplicationSecurityTool{keystoreFilePath=keystorefile1}");
    assertEquals(expected, cmd1.toString());
  }

  @Test
  public void testEquals() {
    ApiHBaseReplicationSecurityTool cmd1 = new ApiHBaseReplicationSecurityTool("password1", "keystorefile1");
    ApiHBaseReplicationSecurityTool cmd2 = new ApiHBaseReplicationSecurityTool("password1", "keystorefile1");

    assertTrue(cmd1.equals(cmd2));
    assertEquals(cmd1.hashCode(), cmd2.hashCode());

    // Only the password differs here, so inequality proves it takes part in equals; copying it
    // back must restore equality.
    cmd2.setPassword("password2");
    assertFalse(cmd1.equals(cmd2));
    cmd1.setPassword(cmd2.getPassword());
    assertTrue(cmd1.equals(cmd2));
  }

  @Test
  public void testSerialization() throws Exception {
    ApiHBaseReplicationSecurityTool cmd1 = new ApiHBaseReplicationSecurityTool("password1", "keystorefile1");
    ApiModelTest.checkJsonXML(cmd1);
  }
}
