/*
 * Checks that the Hive history event wrapper exposes the fields of a wrapped Avro Hive audit
 * event. A builder is filled and built into the wrapper. Each builder getter is then compared with
 * the matching wrapper getter, and the five-entry map of extra values is compared with the one the
 * wrapper derives.
 */
package com.wellerix.server.web.cmf.history.navigator.hive;

import static org.junit.Assert.assertEquals;

import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Test;

public class HiveHistoryEventWrapperTest {
  @Test
  public void testWrappedAccessors() {
    AvroHiveAuditEvent.Builder auditEvent = AvroHiveAuditEvent.newBuilder();
    auditEvent.setAllowed(true);
    auditEvent.setOperation("operation");
    auditEvent.setOperationText("operationText");
    auditEvent.setDatabaseName("databaseName");
    auditEvent.setTableName("tableName");
    auditEvent.setEventTime(1234L);
    auditEvent.setServiceName("servieName");
    auditEvent.setIpAddress("0.0.0.255");
    auditEvent.setUsername("userName");
    auditEvent.setObjectType("objectType");
    // The operation text is set a second time with the same value, so the built event still
    // carries "operationText".
    auditEvent.setOperationText("operationText");
    auditEvent.setResourcePath("/tmp/foo");

    HiveHistoryEventWrapper wrapper = new HiveHistoryEventWrapper();
    wrapper.wrap(auditEvent.build());

    assertEquals(auditEvent.getAllowed(), wrapper.getAllowed());
    // The Hive operation is read back through getCommand, while database and table names come back
    // through getDatabase and getTable.
    assertEquals(auditEvent.getOperation(), wrapper.getCommand());
    assertEquals(auditEvent.getDatabaseName(), wrapper.getDatabase());
    assertEquals(auditEvent.getTableName(), wrapper.getTable());
    assertEquals(auditEvent.getResourcePath(), wrapper.getResourcePath());

    assertEquals(auditEvent.getServiceName(), wrapper.getService());
    assertEquals(auditEvent.getIpAddress(), wrapper.getIpAddress());
    assertEquals(auditEvent.getUsername(), wrapper.getUsername());

    assertEquals(auditEvent.getObjectType(), wrapper.getObjectType());
    assertEquals(auditEvent.getOperationText(), wrapper.getOperationText());

     // Keys are in snake_case. Map.equals compares entries only, so this immutable map can equal
     // whatever map type getExtraValues returns. Event time, service, IP address and username are
     // left out of the extras.
     Map<String, String> expectedExtraValues = ImmutableMap.of(
        "database_name", auditEvent.getDatabaseName(),
        "table_name", auditEvent.getTableName(),
        "object_type", auditEvent.getObjectType(),
        "operation_text", auditEvent.getOperationText(),
        "resource_path", auditEvent.getResourcePath()
    );
    assertEquals(expectedExtraValues, wrapper.getExtraValues());
  }
}
