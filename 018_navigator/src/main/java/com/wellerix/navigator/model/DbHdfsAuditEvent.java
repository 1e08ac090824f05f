/*
 * Converts HDFS audit events between their Avro form and rows of the HDFS_AUDIT_EVENTS table. The
 * nested column enum orders both the insert parameters, filled by bindParams, and the selected row
 * read by buildAuditEvent. Each column sits at its ordinal plus one, because the row holds the ID
 * first. The Avro constructor copies the common fields through setCommon and then the source,
 * destination, permissions and delegation token ID. These four are added, in that order, after the
 * common entries of the canonical attribute map.
 */
package com.wellerix.navigator.model;

import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An HDFS audit event: an operation on a path (and, for renames, its destination).
 */
@Entity
@Table(name = "HDFS_AUDIT_EVENTS")
public class DbHdfsAuditEvent extends NavigatorAuditEvent {

  /**
   * The columns of the table, in the order of the insert statement's parameters and of the
   * selected columns after the ID.
   */
  public enum HdfsAuditCols {
    SERVICE_NAME,
    ALLOWED,
    USERNAME,
    IMPERSONATOR,
    IP_ADDR,
    EVENT_TIME,
    OPERATION,
    /**
     * SRC and DEST follow the seven common columns, so they are insert parameters 8 and 9.
     * DELEGATION_TOKEN_ID, last at ordinal 10, is parameter 11 and row index 11.
     */
    SRC,
    DEST,
    PERMISSIONS,
    DELEGATION_TOKEN_ID;

    /**
     * The helper binds a null getter value as a VARCHAR null. It binds the event time as its epoch
     * milliseconds and the allowed flag as a boolean. Every other value is bound through toString.
     */
    public static void bindParams(PreparedStatement stmt, DbHdfsAuditEvent ev)
        throws SQLException {
      bind(stmt, SERVICE_NAME, ev.getServiceName());
      bind(stmt, ALLOWED, ev.isAllowed());
      bind(stmt, USERNAME, ev.getUsername());
      bind(stmt, IMPERSONATOR, ev.getImpersonator());
      bind(stmt, IP_ADDR, ev.getIpAddress());
      bind(stmt, EVENT_TIME, ev.getEventTime());
      bind(stmt, OPERATION, ev.getOperation());
      bind(stmt, SRC, ev.getSrc());
      bind(stmt, DEST, ev.getDest());
      bind(stmt, PERMISSIONS, ev.getPermissions());
      bind(stmt, DELEGATION_TOKEN_ID, ev.getDelegationTokenId());
    }

    public static AvroHdfsAuditEvent buildAuditEvent(Object[] row) {
      return AvroHdfsAuditEvent.newBuilder()
          .setServiceName(str(row, SERVICE_NAME))
          .setAllowed(bool(row, ALLOWED))
          .setUsername(str(row, USERNAME))
          .setImpersonator(str(row, IMPERSONATOR))
          .setIpAddress(str(row, IP_ADDR))
          .setEventTime(lng(row, EVENT_TIME))
          .setOperation(str(row, OPERATION))
          .setSrc(str(row, SRC))
          .setDest(str(row, DEST))
          .setPermissions(str(row, PERMISSIONS))
          .setDelegationTokenId(str(row, DELEGATION_TOKEN_ID))
          .build();
    }
  }

  /**
   * Source and destination are declared with length 4000. Permissions and the delegation token ID
   * keep the JPA default length of 255.
   */
  @Column(name = "SRC", length = 4000)
  private String src;

  @Column(name = "DEST", length = 4000)
  private String dest;

  @Column(name = "PERMISSIONS")
  private String permissions;

  @Column(name = "DELEGATION_TOKEN_ID")
  private String delegationTokenId;

  public DbHdfsAuditEvent() {
  }

  public DbHdfsAuditEvent(AvroHdfsAuditEvent e) {
    setCommon(e.getServiceName(), e.getAllowed(), e.getUsername(), e.getImpersonator(),
        e.getIpAddress(), e.getEventTime(), e.getOperation());
    this.src = e.getSrc();
    this.dest = e.getDest();
    this.permissions = e.getPermissions();
    this.delegationTokenId = e.getDelegationTokenId();
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public String getDest() {
    return dest;
  }

  public void setDest(String dest) {
    this.dest = dest;
  }

  public String getPermissions() {
    return permissions;
  }

  public void setPermissions(String permissions) {
    this.permissions = permissions;
  }

  public String getDelegationTokenId() {
    return delegationTokenId;
  }

  public void setDelegationTokenId(String delegationTokenId) {
    this.delegationTokenId = delegationTokenId;
  }

  @Override
  protected String getServiceType() {
    return "HDFS";
  }

  @Override
  protected void addCanonicalAttributes(Map<String, String> attrs) {
    attrs.put("src", src);
    attrs.put("dest", dest);
    attrs.put("permissions", permissions);
    attrs.put("delegationTokenId", delegationTokenId);
  }
}
