/*
 * Converts Impala audit events between their Avro form and rows of the IMPALA_AUDIT_EVENTS table.
 * The nested column enum sets the order of the insert parameters bound by bindParams and of the
 * row columns read by buildAuditEvent. Each sits at its ordinal plus one, since the row begins
 * with the ID. The Avro constructor copies the common fields through setCommon and the eight
 * Impala-specific fields directly. The same eight follow the common entries in the canonical
 * attributes.
 */
package com.wellerix.navigator.model;

import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An Impala audit event: a query's operation on a database, table or other object.
 */
@Entity
@Table(name = "IMPALA_AUDIT_EVENTS")
public class DbImpalaAuditEvent extends NavigatorAuditEvent {

  /**
   * The columns of the table, in the order of the insert statement's parameters and of the
   * selected columns after the ID.
   */
  public enum ImpalaAuditCols {
    SERVICE_NAME,
    ALLOWED,
    USERNAME,
    IMPERSONATOR,
    IP_ADDR,
    EVENT_TIME,
    OPERATION,
    DATABASE_NAME,
    TABLE_NAME,
    OBJECT_TYPE,
    OPERATION_TEXT,
    /**
     * STATUS, PRIVILEGE, QUERY_ID and SESSION_ID come after the columns shared with Hive events,
     * at ordinals 11 to 14. So SESSION_ID is insert parameter 15 and row index 15, and a row
     * passed to buildAuditEvent needs 16 entries.
     */
    STATUS,
    PRIVILEGE,
    QUERY_ID,
    SESSION_ID;

    /**
     * Sets each of the 15 parameters exactly once, in enum order. The allowed flag goes through
     * setBoolean and the event time is bound as epoch milliseconds. Every other value is bound as
     * a string, or as a VARCHAR null when the getter returns null.
     */
    public static void bindParams(PreparedStatement stmt, DbImpalaAuditEvent ev)
        throws SQLException {
      bind(stmt, SERVICE_NAME, ev.getServiceName());
      bind(stmt, ALLOWED, ev.isAllowed());
      bind(stmt, USERNAME, ev.getUsername());
      bind(stmt, IMPERSONATOR, ev.getImpersonator());
      bind(stmt, IP_ADDR, ev.getIpAddress());
      bind(stmt, EVENT_TIME, ev.getEventTime());
      bind(stmt, OPERATION, ev.getOperation());
      bind(stmt, DATABASE_NAME, ev.getDatabaseName());
      bind(stmt, TABLE_NAME, ev.getTableName());
      bind(stmt, OBJECT_TYPE, ev.getObjectType());
      bind(stmt, OPERATION_TEXT, ev.getOperationText());
      bind(stmt, STATUS, ev.getStatus());
      bind(stmt, PRIVILEGE, ev.getPrivilege());
      bind(stmt, QUERY_ID, ev.getQueryId());
      bind(stmt, SESSION_ID, ev.getSessionId());
    }

    /**
     * ALLOWED may come back as a Boolean, as a number where 0 means false, or as text parsed with
     * Boolean.parseBoolean. The event time may come back as any Number or as a numeric string.
     */
    public static AvroImpalaAuditEvent buildAuditEvent(Object[] row) {
      return AvroImpalaAuditEvent.newBuilder()
          .setServiceName(str(row, SERVICE_NAME))
          .setAllowed(bool(row, ALLOWED))
          .setUsername(str(row, USERNAME))
          .setImpersonator(str(row, IMPERSONATOR))
          .setIpAddress(str(row, IP_ADDR))
          .setEventTime(lng(row, EVENT_TIME))
          .setOperation(str(row, OPERATION))
          .setDatabaseName(str(row, DATABASE_NAME))
          .setTableName(str(row, TABLE_NAME))
          .setObjectType(str(row, OBJECT_TYPE))
          .setOperationText(str(row, OPERATION_TEXT))
          .setStatus(str(row, STATUS))
          .setPrivilege(str(row, PRIVILEGE))
          .setQueryId(str(row, QUERY_ID))
          .setSessionId(str(row, SESSION_ID))
          .build();
    }
  }

  @Column(name = "DATABASE_NAME")
  private String databaseName;

  @Column(name = "TABLE_NAME")
  private String tableName;

  @Column(name = "OBJECT_TYPE")
  private String objectType;

  /**
   * Only the query text has a declared length (4000). The other Impala columns keep the JPA
   * default of 255.
   */
  @Column(name = "OPERATION_TEXT", length = 4000)
  private String operationText;

  @Column(name = "STATUS")
  private String status;

  @Column(name = "PRIVILEGE")
  private String privilege;

  @Column(name = "QUERY_ID")
  private String queryId;

  @Column(name = "SESSION_ID")
  private String sessionId;

  public DbImpalaAuditEvent() {
  }

  /**
   * Fills a new entity from the Avro event but leaves the ID alone. The ID stays null until the
   * database assigns it through the identity column.
   */
  public DbImpalaAuditEvent(AvroImpalaAuditEvent e) {
    setCommon(e.getServiceName(), e.getAllowed(), e.getUsername(), e.getImpersonator(),
        e.getIpAddress(), e.getEventTime(), e.getOperation());
    this.databaseName = e.getDatabaseName();
    this.tableName = e.getTableName();
    this.objectType = e.getObjectType();
    this.operationText = e.getOperationText();
    this.status = e.getStatus();
    this.privilege = e.getPrivilege();
    this.queryId = e.getQueryId();
    this.sessionId = e.getSessionId();
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getOperationText() {
    return operationText;
  }

  public void setOperationText(String operationText) {
    this.operationText = operationText;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getPrivilege() {
    return privilege;
  }

  public void setPrivilege(String privilege) {
    this.privilege = privilege;
  }

  public String getQueryId() {
    return queryId;
  }

  public void setQueryId(String queryId) {
    this.queryId = queryId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  protected String getServiceType() {
    return "IMPALA";
  }

  @Override
  protected void addCanonicalAttributes(Map<String, String> attrs) {
    attrs.put("databaseName", databaseName);
    attrs.put("tableName", tableName);
    attrs.put("objectType", objectType);
    attrs.put("operationText", operationText);
    attrs.put("status", status);
    attrs.put("privilege", privilege);
    attrs.put("queryId", queryId);
    attrs.put("sessionId", sessionId);
  }
}
