/*
 * Builds an AvroGenericAuditEvent through its builder, wraps the built event in
 * GenericHistoryEventWrapper, and checks that each wrapper accessor returns the matching builder
 * field. The operation is exposed as the command and the service name as the service.
 */
package com.wellerix.server.web.cmf.history.navigator;

import com.wellerix.navigator.ipc.AvroGenericAuditEvent;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Test;

public class GenericHistoryEventWrapperTest {

  @Test
  public void testWrappedAccessors() {
    // The builder is kept after build() so its getters supply the expected values.
    AvroGenericAuditEvent.Builder auditEvent = AvroGenericAuditEvent.newBuilder();
    auditEvent.setServiceType("generic");
    auditEvent.setOperation("bob");
    auditEvent.setAllowed(true);
    auditEvent.setEventTime(1234l);
    auditEvent.setServiceName("some name");
    auditEvent.setIpAddress("0.0.0.255");
    auditEvent.setUsername("no, I'm bob.");
    // The keys and values are String literals typed as CharSequence, so the map comparison below
    // compares String keys with the wrapper's map.
    auditEvent.setExtraValues(ImmutableMap.<CharSequence, CharSequence>of(
        "extraKey1", "extraVal1",
        "extraKey2", "extraVal2"));

    GenericHistoryEventWrapper wrapper = new GenericHistoryEventWrapper();
    wrapper.wrap(auditEvent.build());

    // getAllowed returns a primitive boolean, so it is boxed to match the builder's Boolean.
    Assert.assertEquals(auditEvent.getAllowed(),
        Boolean.valueOf(wrapper.getAllowed()));
    Assert.assertEquals(auditEvent.getOperation(),
        wrapper.getCommand());
    Assert.assertEquals(auditEvent.getServiceName(),
        wrapper.getService());
    Assert.assertEquals(auditEvent.getIpAddress(),
        wrapper.getIpAddress());
    Assert.assertEquals(auditEvent.getUsername(),
        wrapper.getUsername());
    Assert.assertEquals(auditEvent.getExtraValues(),
        wrapper.getExtraValues());
  }
}
