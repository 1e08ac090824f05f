/*
 * Converts Hive audit events between their Avro form and rows of the HIVE_AUDIT_EVENTS table. The
 * nested column enum gives one order for both directions. bindParams sets the insert parameters
 * from an entity, and buildAuditEvent reads a selected row, whose first entry is the ID, back into
 * an Avro event. The Avro constructor fills the common fields through setCommon and copies the
 * database, table, object type, query text and resource path. These same five are appended to the
 * canonical attributes after the common ones.
 */
package com.wellerix.navigator.model;

import com.wellerix.navigator.ipc.AvroHiveAuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A Hive audit event: an operation on a database, table or other object, with its query text.
 */
@Entity
@Table(name = "HIVE_AUDIT_EVENTS")
public class DbHiveAuditEvent extends NavigatorAuditEvent {

  /**
   * The columns of the table, in the order of the insert statement's parameters and of the
   * selected columns after the ID.
   */
  public enum HiveAuditCols {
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
    /**
     * OPERATION_TEXT (ordinal 10) is bound as parameter 11 and read from row index 11. Where the
     * database returns the text columns as CLOBs, str reads the whole CLOB into a String.
     */
    OPERATION_TEXT,
    RESOURCE_PATH;

    public static void bindParams(PreparedStatement stmt, DbHiveAuditEvent ev)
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
      bind(stmt, RESOURCE_PATH, ev.getResourcePath());
    }

    public static AvroHiveAuditEvent buildAuditEvent(Object[] row) {
      return AvroHiveAuditEvent.newBuilder()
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
          .setResourcePath(str(row, RESOURCE_PATH))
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
   * The query text gets length 4000 and the resource path 1024. The other extra columns keep the
   * JPA default of 255.
   */
  @Column(name = "OPERATION_TEXT", length = 4000)
  private String operationText;

  @Column(name = "RESOURCE_PATH", length = 1024)
  private String resourcePath;

  public DbHiveAuditEvent() {
  }

  /**
   * The Avro event time is a count of epoch milliseconds, which setCommon wraps in an Instant.
   * bindParams later binds it back as the same long, so an event that is written and read again
   * keeps its exact millisecond.
   */
  public DbHiveAuditEvent(AvroHiveAuditEvent e) {
    setCommon(e.getServiceName(), e.getAllowed(), e.getUsername(), e.getImpersonator(),
        e.getIpAddress(), e.getEventTime(), e.getOperation());
    this.databaseName = e.getDatabaseName();
    this.tableName = e.getTableName();
    this.objectType = e.getObjectType();
    this.operationText = e.getOperationText();
    this.resourcePath = e.getResourcePath();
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

  public String getResourcePath() {
    return resourcePath;
  }

  public void setResourcePath(String resourcePath) {
    this.resourcePath = resourcePath;
  }

  @Override
  protected String getServiceType() {
    return "HIVE";
  }

  /**
   * Adds five entries after the eight common ones, which start with serviceType, so the canonical
   * map has 13 keys in a fixed order. A field without a value still appears as a key, mapped to
   * null.
   */
  @Override
  protected void addCanonicalAttributes(Map<String, String> attrs) {
    attrs.put("databaseName", databaseName);
    attrs.put("tableName", tableName);
    attrs.put("objectType", objectType);
    attrs.put("operationText", operationText);
    attrs.put("resourcePath", resourcePath);
  }
}
