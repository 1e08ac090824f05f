/*
 * Converts HBase audit events between their Avro form and rows of the HBASE_AUDIT_EVENTS table.
 * The nested column enum drives both directions. bindParams fills an insert's parameters from an
 * entity, and buildAuditEvent turns a selected row back into an Avro event. Both place each column
 * at its enum ordinal plus one, through the shared helpers of NavigatorAuditEvent. The Avro
 * constructor copies the seven common fields through setCommon and keeps the table, family and
 * qualifier itself. Those three also close the canonical attribute map, after the common entries.
 */
package com.wellerix.navigator.model;

import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An HBase audit event: an operation on a table, column family or qualifier.
 */
@Entity
@Table(name = "HBASE_AUDIT_EVENTS")
public class DbHBaseAuditEvent extends NavigatorAuditEvent {

  /**
   * The columns of the table, in the order of the insert statement's parameters and of the
   * selected columns after the ID.
   */
  public enum HBaseAuditCols {
    /**
     * The ordinal fixes each column's position. SERVICE_NAME (ordinal 0) is insert parameter 1 and
     * row index 1, after the ID. QUALIFIER (ordinal 9) is parameter 10 and row index 10. Inserting
     * a constant in the middle shifts every later column in both the insert and the read.
     */
    SERVICE_NAME,
    ALLOWED,
    USERNAME,
    IMPERSONATOR,
    IP_ADDR,
    EVENT_TIME,
    OPERATION,
    TABLE_NAME,
    FAMILY,
    QUALIFIER;

    public static void bindParams(PreparedStatement stmt, DbHBaseAuditEvent ev)
        throws SQLException {
      bind(stmt, SERVICE_NAME, ev.getServiceName());
      bind(stmt, ALLOWED, ev.isAllowed());
      bind(stmt, USERNAME, ev.getUsername());
      bind(stmt, IMPERSONATOR, ev.getImpersonator());
      bind(stmt, IP_ADDR, ev.getIpAddress());
      bind(stmt, EVENT_TIME, ev.getEventTime());
      bind(stmt, OPERATION, ev.getOperation());
      bind(stmt, TABLE_NAME, ev.getTableName());
      bind(stmt, FAMILY, ev.getFamily());
      bind(stmt, QUALIFIER, ev.getQualifier());
    }

    /**
     * Reads by enum position, so the row must come from a select that lists the ID and then these
     * columns in this order. str gives null for a null column and reads a CLOB value as text.
     */
    public static AvroHBaseAuditEvent buildAuditEvent(Object[] row) {
      return AvroHBaseAuditEvent.newBuilder()
          .setServiceName(str(row, SERVICE_NAME))
          .setAllowed(bool(row, ALLOWED))
          .setUsername(str(row, USERNAME))
          .setImpersonator(str(row, IMPERSONATOR))
          .setIpAddress(str(row, IP_ADDR))
          .setEventTime(lng(row, EVENT_TIME))
          .setOperation(str(row, OPERATION))
          .setTableName(str(row, TABLE_NAME))
          .setFamily(str(row, FAMILY))
          .setQualifier(str(row, QUALIFIER))
          .build();
    }
  }

  @Column(name = "TABLE_NAME")
  private String tableName;

  @Column(name = "FAMILY")
  private String family;

  @Column(name = "QUALIFIER")
  private String qualifier;

  public DbHBaseAuditEvent() {
  }

  public DbHBaseAuditEvent(AvroHBaseAuditEvent e) {
    setCommon(e.getServiceName(), e.getAllowed(), e.getUsername(), e.getImpersonator(),
        e.getIpAddress(), e.getEventTime(), e.getOperation());
    this.tableName = e.getTableName();
    this.family = e.getFamily();
    this.qualifier = e.getQualifier();
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getFamily() {
    return family;
  }

  public void setFamily(String family) {
    this.family = family;
  }

  public String getQualifier() {
    return qualifier;
  }

  public void setQualifier(String qualifier) {
    this.qualifier = qualifier;
  }

  @Override
  protected String getServiceType() {
    return "HBASE";
  }

  @Override
  protected void addCanonicalAttributes(Map<String, String> attrs) {
    attrs.put("tableName", tableName);
    attrs.put("family", family);
    attrs.put("qualifier", qualifier);
  }
}
