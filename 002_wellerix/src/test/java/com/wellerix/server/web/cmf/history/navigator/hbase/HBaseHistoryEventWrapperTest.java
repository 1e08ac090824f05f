/*
 * Builds an AvroHBaseAuditEvent, wraps it in HBaseHistoryEventWrapper, and checks that each
 * accessor returns the matching builder field. The table, family and qualifier must also appear as
 * extra values under fixed keys.
 */
package com.wellerix.server.web.cmf.history.navigator.hbase;

import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HBaseHistoryEventWrapperTest {

  @Test
  public void testWrappedAccessors() {
    AvroHBaseAuditEvent.Builder auditEvent = AvroHBaseAuditEvent.newBuilder();
    auditEvent.setOperation("bob");
    auditEvent.setAllowed(true);
    // Family and qualifier get the same text, so the expected-values map below differs only in its
    // keys for those two entries.
    auditEvent.setTableName("somewhere.");
    auditEvent.setFamily("somewhere else.");
    auditEvent.setQualifier("somewhere else.");
    auditEvent.setEventTime(1234L);
    auditEvent.setServiceName("some name");
    auditEvent.setIpAddress("0.0.0.255");
    auditEvent.setUsername("no, I'm bob.");

    HBaseHistoryEventWrapper wrapper = new HBaseHistoryEventWrapper();
    wrapper.wrap(auditEvent.build());

    // The wrapper's primitive boolean is boxed to compare with the builder's Boolean.
    Assert.assertEquals(auditEvent.getAllowed(), Boolean.valueOf(wrapper.getAllowed()));
    Assert.assertEquals(auditEvent.getOperation(), wrapper.getCommand());
    Assert.assertEquals(auditEvent.getTableName(), wrapper.getTable());
    Assert.assertEquals(auditEvent.getFamily(), wrapper.getFamily());
    Assert.assertEquals(auditEvent.getQualifier(), wrapper.getQualifier());
    Assert.assertEquals(auditEvent.getServiceName(), wrapper.getService());
    Assert.assertEquals(auditEvent.getIpAddress(), wrapper.getIpAddress());
    Assert.assertEquals(auditEvent.getUsername(), wrapper.getUsername());

    // The extra values must be exactly these three entries, keyed table_name, family and
    // qualifier. The map comparison fails on any extra or missing key.
    Map<String, String> expectedExtraValues =
        ImmutableMap.of("table_name", auditEvent.getTableName(),
            "family", auditEvent.getFamily(),
            "qualifier", auditEvent.getQualifier());
    Assert.assertEquals(expectedExtraValues, wrapper.getExtraValues());
  }
}
