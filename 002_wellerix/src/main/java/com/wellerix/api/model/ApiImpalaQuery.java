/*
 * A JAXB bean, the impalaQuery element, with thirteen fields: id, statement, type, state, start
 * and end times, row count, attributes, user, coordinator host, details flag, database and
 * duration. The full constructor takes a Joda-Time Duration and keeps only its millisecond count
 * as a Long, while the bean accessors work on that Long directly. All thirteen fields take part in
 * equals, hashCode and toString. Every reference passed in is stored without copying.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.Duration;

/**
 * An Impala query as the monitoring service reports it. The duration is in milliseconds.
 */
@XmlRootElement(name = "impalaQuery")
public class ApiImpalaQuery {
  private String queryId;
  private String statement;
  private String queryType;
  private String queryState;
  /**
   * java.util.Date is mutable and is stored and returned as the same object. Changing a Date after
   * passing it in, or one taken from a getter, therefore changes this query and its hashCode.
   */
  private Date startTime;
  private Date endTime;
  private Long rowsProduced;
  /**
   * The map is kept by reference; map equality is entry-wise, so key order never matters to
   * equals.
   */
  private Map<String, String> attributes;
  private String user;
  private ApiHostRef coordinator;
  /**
   * Boxed here, though the constructor takes a primitive boolean. A query built by that
   * constructor always has a non-null value, while one built by the no-argument constructor starts
   * with null.
   */
  private Boolean detailsAvailable;
  private String database;
  private Long durationMillis;

  public ApiImpalaQuery() {
  }

  /**
   * Takes every field at once; a null Duration gives a null durationMillis instead of throwing.
   */
  public ApiImpalaQuery(String queryId, String statement, String queryType,
      String queryState, Date startTime, Date endTime, Long rowsProduced,
      Map<String, String> attributes, String user, ApiHostRef coordinator,
      boolean detailsAvailable, String database, Duration duration) {
    this.queryId = queryId;
    this.statement = statement;
    this.queryType = queryType;
    this.queryState = queryState;
    this.startTime = startTime;
    this.endTime = endTime;
    this.rowsProduced = rowsProduced;
    this.attributes = attributes;
    this.user = user;
    this.coordinator = coordinator;
    this.detailsAvailable = detailsAvailable;
    this.database = database;
    // Example: Duration.standardSeconds(90) becomes 90000, a long that is boxed into the Long
    // field.
    this.durationMillis = duration == null ? null : duration.getMillis();
  }

  public String getQueryId() {
    return queryId;
  }

  public void setQueryId(String queryId) {
    this.queryId = queryId;
  }

  public String getStatement() {
    return statement;
  }

  public void setStatement(String statement) {
    this.statement = statement;
  }

  public String getQueryType() {
    return queryType;
  }

  public void setQueryType(String queryType) {
    this.queryType = queryType;
  }

  public String getQueryState() {
    return queryState;
  }

  public void setQueryState(String queryState) {
    this.queryState = queryState;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Long getRowsProduced() {
    return rowsProduced;
  }

  public void setRowsProduced(Long rowsProduced) {
    this.rowsProduced = rowsProduced;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public ApiHostRef getCoordinator() {
    return coordinator;
  }

  public void setCoordinator(ApiHostRef coordinator) {
    this.coordinator = coordinator;
  }

  public Boolean getDetailsAvailable() {
    return detailsAvailable;
  }

  public void setDetailsAvailable(Boolean detailsAvailable) {
    this.detailsAvailable = detailsAvailable;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public Long getDurationMillis() {
    return durationMillis;
  }

  public void setDurationMillis(Long durationMillis) {
    this.durationMillis = durationMillis;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaQuery that = (ApiImpalaQuery) o;
    return Objects.equal(queryId, that.queryId) &&
        Objects.equal(statement, that.statement) &&
        Objects.equal(queryType, that.queryType) &&
        Objects.equal(queryState, that.queryState) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(rowsProduced, that.rowsProduced) &&
        Objects.equal(attributes, that.attributes) &&
        Objects.equal(user, that.user) &&
        Objects.equal(coordinator, that.coordinator) &&
        Objects.equal(detailsAvailable, that.detailsAvailable) &&
        Objects.equal(database, that.database) &&
        Objects.equal(durationMillis, that.durationMillis);
  }

  @Override
  public int hashCode() {
    // Hashes all thirteen fields in declaration order through Arrays.hashCode, so the same values
    // in two queries give the same hash.
    return Objects.hashCode(queryId, statement, queryType, queryState, startTime, endTime, rowsProduced, attributes, user, coordinator, detailsAvailable, database, durationMillis);
  }

  @Override
  public String toString() {
    // Prints the full statement and every attribute, so the output grows with the query text.
    return MoreObjects.toStringHelper(this)
        .add("queryId", queryId)
        .add("statement", statement)
        .add("queryType", queryType)
        .add("queryState", queryState)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("rowsProduced", rowsProduced)
        .add("attributes", attributes)
        .add("user", user)
        .add("coordinator", coordinator)
        .add("detailsAvailable", detailsAvailable)
        .add("database", database)
        .add("durationMillis", durationMillis)
        .toString();
  }
}
