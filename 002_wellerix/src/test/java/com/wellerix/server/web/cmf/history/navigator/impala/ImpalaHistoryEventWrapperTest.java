/*
 * Checks that the Impala history event wrapper exposes the fields of a wrapped Avro Impala audit
 * event. It follows the same pattern as the Hive wrapper test: fill a builder, wrap the built
 * event, and compare each builder getter with the matching wrapper getter. It adds four
 * Impala-specific fields, status, privilege, query id and session id, and checks that they appear
 * both as accessors and in the extra values map.
 */
package com.wellerix.server.web.cmf.history.navigator.impala;

import static org.junit.Assert.assertEquals;

import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;

public class ImpalaHistoryEventWrapperTest {
  @Test
  public void testWrappedAccessors() {
    AvroImpalaAuditEvent.Builder auditEvent = AvroImpalaAuditEvent.newBuilder();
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
    auditEvent.setOperationText("operationText");
    // These four setters fill the fields that have no counterpart in the Hive test, and each gets
    // its own accessor check further down.
    auditEvent.setStatus("status");
    auditEvent.setPrivilege("any");
    auditEvent.setQueryId("query_id");
    auditEvent.setSessionId("session_id");
    
    ImpalaHistoryEventWrapper wrapper = new ImpalaHistoryEventWrapper();
    wrapper.wrap(auditEvent.build());

    assertEquals(auditEvent.getAllowed(), wrapper.getAllowed());
    // As in the other wrappers, the operation surfaces through getCommand, not under a getter of
    // the same name.
    assertEquals(auditEvent.getOperation(), wrapper.getCommand());
    assertEquals(auditEvent.getDatabaseName(), wrapper.getDatabase());
    assertEquals(auditEvent.getTableName(), wrapper.getTable());

    assertEquals(auditEvent.getServiceName(), wrapper.getService());
    assertEquals(auditEvent.getIpAddress(), wrapper.getIpAddress());
    assertEquals(auditEvent.getUsername(), wrapper.getUsername());

    assertEquals(auditEvent.getObjectType(), wrapper.getObjectType());
    assertEquals(auditEvent.getOperationText(), wrapper.getOperationText());
    
    assertEquals(auditEvent.getStatus(), wrapper.getStatus());
    assertEquals(auditEvent.getPrivilege(), wrapper.getPrivilege());
    assertEquals(auditEvent.getQueryId(), wrapper.getQueryId());
    assertEquals(auditEvent.getSessionId(), wrapper.getSessionId());
     
    // There are eight expected entries: database_name, table_name, object_type and operation_text
    // as in Hive, with no resource_path, plus query_id, session_id, status and privilege. The
    // wrapper map must have exactly these keys to be equal.
    Map<String, String> expectedExtraValues = Maps.newHashMap();
    expectedExtraValues.put("database_name", auditEvent.getDatabaseName());
    expectedExtraValues.put("table_name", auditEvent.getTableName());
    expectedExtraValues.put("object_type", auditEvent.getObjectType());
    expectedExtraValues.put("operation_text", auditEvent.getOperationText());
    expectedExtraValues.put("query_id", auditEvent.getQueryId());
    expectedExtraValues.put("session_id", auditEvent.getSessionId());
    expectedExtraValues.put("status", auditEvent.getStatus());
    expectedExtraValues.put("privilege", auditEvent.getPrivilege());
    assertEquals(expectedExtraValues, wrapper.getExtraValues());
  }
}
