/*
 * Checks that the HDFS history event wrapper exposes the fields of a wrapped Avro HDFS audit
 * event. The test fills a builder, wraps the built event, then compares each builder getter with
 * the matching wrapper getter and with the map of extra values the wrapper derives.
 */
package com.wellerix.server.web.cmf.history.navigator.hdfs;

import static org.junit.Assert.assertEquals;

import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

public class HdfsHistoryEventWrapperTest {
  @Test
  public void testWrappedAccessors() {
    // The builder is kept after build() so that its getters supply the expected value for every
    // assertion below.
    AvroHdfsAuditEvent.Builder auditEvent = AvroHdfsAuditEvent.newBuilder();
    auditEvent.setAllowed(true);
    auditEvent.setOperation("bob");
    auditEvent.setDest("somewhere.");
    auditEvent.setSrc("somewhere else.");
    auditEvent.setEventTime(1234L);
    auditEvent.setServiceName("some name");
    auditEvent.setIpAddress("0.0.0.255");
    auditEvent.setPermissions("permissions");
    auditEvent.setUsername("no, I'm bob.");

    HdfsHistoryEventWrapper wrapper = new HdfsHistoryEventWrapper();
    wrapper.wrap(auditEvent.build());

    assertEquals(auditEvent.getAllowed(), wrapper.getAllowed());
    // The operation comes back through getCommand and the service name through getService, so
    // those two pairs differ in name.
    assertEquals(auditEvent.getOperation(), wrapper.getCommand());
    assertEquals(auditEvent.getDest(), wrapper.getDest());
    assertEquals(auditEvent.getSrc(), wrapper.getSrc());
    assertEquals(auditEvent.getServiceName(), wrapper.getService());
    assertEquals(auditEvent.getIpAddress(), wrapper.getIpAddress());
    assertEquals(auditEvent.getPermissions(), wrapper.getPermissions());
    assertEquals(auditEvent.getUsername(), wrapper.getUsername());

    // Only these four keys are expected in the extra values, so the event time and IP address must
    // not appear there.
    Map<String, String> expectedExtraValues = Maps.newHashMap();
    expectedExtraValues.put("src", auditEvent.getSrc());
    expectedExtraValues.put("dest", auditEvent.getDest());
    expectedExtraValues.put("permissions", auditEvent.getPermissions());
    // The delegation token id is never set above, so this entry holds whatever the builder returns
    // for that unset field.
    expectedExtraValues.put("delegation_token_id", auditEvent.getDelegationTokenId());
    assertEquals(expectedExtraValues, wrapper.getExtraValues());
  }
}
