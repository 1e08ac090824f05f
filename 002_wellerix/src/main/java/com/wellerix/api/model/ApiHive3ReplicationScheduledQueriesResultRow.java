/*
 * Holds one scheduled-query record as a mutable JAXB bean with the root element
 * hive3ReplicationScheduledQueriesResultRow. It has ids, a name, a namespace, schedule text, a
 * user, query text, an enabled flag and a next-execution number. Every field starts null and is
 * set through setters. equals, hashCode and toString cover all nine fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationScheduledQueriesResultRow")
public class ApiHive3ReplicationScheduledQueriesResultRow {
  /**
   * Boxed id, null until set. Nothing here links it to the queryId of an execution row.
   */
  private Long queryId;
  private String name;
  /**
   * Boxed, so null, TRUE and FALSE are three distinct states in equals.
   */
  private Boolean enabled;
  private String nameSpace;
  private String schedule;
  private String user;
  private String query;
  /**
   * Raw Long with no unit enforced here; null means unset and differs from 0 in equals.
   */
  private Long nextExecution;
  /**
   * Stored independently of queryId; no relation between the two ids is checked here.
   */
  private Long executionId;

  public ApiHive3ReplicationScheduledQueriesResultRow() {
  }

  public Long getQueryId() {
    return queryId;
  }

  public void setQueryId(Long queryId) {
    this.queryId = queryId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getNameSpace() {
    return nameSpace;
  }

  public void setNameSpace(String nameSpace) {
    this.nameSpace = nameSpace;
  }

  public String getSchedule() {
    return schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public Long getNextExecution() {
    return nextExecution;
  }

  public void setNextExecution(Long nextExecution) {
    this.nextExecution = nextExecution;
  }

  public Long getExecutionId() {
    return executionId;
  }

  public void setExecutionId(Long executionId) {
    this.executionId = executionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationScheduledQueriesResultRow that = (ApiHive3ReplicationScheduledQueriesResultRow) o;
    // All nine fields must match. Strings compare exactly, so schedule or query text differing
    // only in whitespace or case makes rows unequal.
    return Objects.equal(queryId, that.queryId) &&
        Objects.equal(name, that.name) &&
        Objects.equal(enabled, that.enabled) &&
        Objects.equal(nameSpace, that.nameSpace) &&
        Objects.equal(schedule, that.schedule) &&
        Objects.equal(user, that.user) &&
        Objects.equal(query, that.query) &&
        Objects.equal(nextExecution, that.nextExecution) &&
        Objects.equal(executionId, that.executionId);
  }

  @Override
  public int hashCode() {
    // The hash uses the same fields in the same order as equals. The query text takes part, so
    // changing it after insertion into a hash-based collection breaks lookups.
    return Objects.hashCode(queryId, name, enabled, nameSpace, schedule, user, query, nextExecution, executionId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("queryId", queryId)
        .add("name", name)
        .add("enabled", enabled)
        .add("nameSpace", nameSpace)
        .add("schedule", schedule)
        .add("user", user)
        .add("query", query)
        .add("nextExecution", nextExecution)
        .add("executionId", executionId)
        .toString();
  }
}
