package com.wellerix.navigator.model;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.apache.commons.io.IOUtils;
import org.hibernate.annotations.Type;
import org.joda.time.Instant;

/**
 * The columns that every audit event table has. Events are stored in time partitions of their
 * table (see NavigatorEntityManager.persistWithJdbc) and read back as Avro audit events.
 */
@MappedSuperclass
public abstract class NavigatorAuditEvent {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long id;

  @Column(name = "SERVICE_NAME", nullable = false)
  private String serviceName;

  @Column(name = "ALLOWED", nullable = false)
  private boolean allowed;

  @Column(name = "USERNAME")
  private String username;

  @Column(name = "IMPERSONATOR")
  private String impersonator;

  @Column(name = "IP_ADDR")
  private String ipAddress;

  @Column(name = "EVENT_TIME", nullable = false)
  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentInstantAsMillisLong")
  private Instant eventTime;

  @Column(name = "OPERATION")
  private String operation;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getImpersonator() {
    return impersonator;
  }

  public void setImpersonator(String impersonator) {
    this.impersonator = impersonator;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Instant getEventTime() {
    return eventTime;
  }

  public void setEventTime(Instant eventTime) {
    this.eventTime = eventTime;
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  /**
   * The event's attributes by name, in a fixed order, for the audit stream logs; values are
   * strings, or null where the event has none.
   */
  public Map<String, String> getCanonicalAttributes() {
    Map<String, String> attrs = Maps.newLinkedHashMap();
    attrs.put("serviceType", getServiceType());
    attrs.put("serviceName", serviceName);
    attrs.put("allowed", String.valueOf(allowed));
    attrs.put("eventTime", eventTime == null ? null : String.valueOf(eventTime.getMillis()));
    attrs.put("username", username);
    attrs.put("impersonator", impersonator);
    attrs.put("ipAddress", ipAddress);
    attrs.put("operation", operation);
    addCanonicalAttributes(attrs);
    return attrs;
  }

  /** The type of the service the event comes from, e.g. "HDFS". */
  protected abstract String getServiceType();

  /** Adds the attributes of the event's own kind. */
  protected abstract void addCanonicalAttributes(Map<String, String> attrs);

  /** Copies the common fields into the event. */
  protected void setCommon(String serviceName, boolean allowed, String username,
      String impersonator, String ipAddress, long eventTime, String operation) {
    this.serviceName = serviceName;
    this.allowed = allowed;
    this.username = username;
    this.impersonator = impersonator;
    this.ipAddress = ipAddress;
    this.eventTime = new Instant(eventTime);
    this.operation = operation;
  }

  // Helpers for the column enums of the event tables. A row read back holds the ID first, then
  // the columns in the order of their enum.

  static Object col(Object[] row, Enum<?> column) {
    return row[column.ordinal() + 1];
  }

  static String str(Object[] row, Enum<?> column) {
    Object o = col(row, column);
    if (o == null) {
      return null;
    }
    if (o instanceof Clob) {
      // Oracle returns the TO_CLOB columns as CLOBs.
      try (Reader r = ((Clob) o).getCharacterStream()) {
        return IOUtils.toString(r);
      } catch (SQLException | IOException e) {
        throw Throwables.propagate(e);
      }
    }
    return o.toString();
  }

  static long lng(Object[] row, Enum<?> column) {
    Object o = col(row, column);
    return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString());
  }

  static boolean bool(Object[] row, Enum<?> column) {
    Object o = col(row, column);
    if (o instanceof Boolean) {
      return (Boolean) o;
    } else if (o instanceof Number) {
      // Databases without a boolean type keep it as 0 or 1.
      return ((Number) o).intValue() != 0;
    }
    return Boolean.parseBoolean(String.valueOf(o));
  }

  /** Binds the column, whose place in the insert is given by its enum's order. */
  static void bind(PreparedStatement stmt, Enum<?> column, Object value) throws SQLException {
    int index = column.ordinal() + 1;
    if (value == null) {
      stmt.setNull(index, Types.VARCHAR);
    } else if (value instanceof Instant) {
      stmt.setLong(index, ((Instant) value).getMillis());
    } else if (value instanceof Boolean) {
      stmt.setBoolean(index, (Boolean) value);
    } else {
      stmt.setString(index, value.toString());
    }
  }
}
