/*
 * Carries the progress and outcome of a replication run as reported values, serialized by JAXB
 * under the hiveOnTezReplicationResult root element. Besides three strings for error, status and
 * type, it holds five pairs of current and total counters for tables, functions, events, policies
 * and entities. Every value is a boxed type with no default, so an unreported counter reads as
 * null rather than zero, and nothing in the class checks that a current value stays at or below
 * its total. Equality, hashing and toString all cover the same thirteen fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveOnTezReplicationResult")
public class ApiHiveOnTezReplicationResult {
  private String error;
  private String status;
  private String type;
  /**
   * Long rather than long, so a missing count stays null; a caller that unboxes it into a
   * primitive gets a NullPointerException when it was never set.
   */
  private Long tablesCurrent;
  private Long tablesTotal;
  private Long functionsCurrent;
  private Long functionsTotal;
  private Long eventsCurrent;
  private Long eventsTotal;
  private Long policiesCurrent;
  private Long policiesTotal;
  private Long entitiesCurrent;
  private Long entitiesTotal;

  /**
   * Public no-argument constructor that JAXB uses to create the object before it fills the fields
   * from XML.
   */
  public ApiHiveOnTezReplicationResult() {
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Long getTablesCurrent() {
    return tablesCurrent;
  }

  public void setTablesCurrent(Long tablesCurrent) {
    this.tablesCurrent = tablesCurrent;
  }

  public Long getTablesTotal() {
    return tablesTotal;
  }

  public void setTablesTotal(Long tablesTotal) {
    this.tablesTotal = tablesTotal;
  }

  public Long getFunctionsCurrent() {
    return functionsCurrent;
  }

  public void setFunctionsCurrent(Long functionsCurrent) {
    this.functionsCurrent = functionsCurrent;
  }

  public Long getFunctionsTotal() {
    return functionsTotal;
  }

  public void setFunctionsTotal(Long functionsTotal) {
    this.functionsTotal = functionsTotal;
  }

  public Long getEventsCurrent() {
    return eventsCurrent;
  }

  public void setEventsCurrent(Long eventsCurrent) {
    this.eventsCurrent = eventsCurrent;
  }

  public Long getEventsTotal() {
    return eventsTotal;
  }

  public void setEventsTotal(Long eventsTotal) {
    this.eventsTotal = eventsTotal;
  }

  public Long getPoliciesCurrent() {
    return policiesCurrent;
  }

  public void setPoliciesCurrent(Long policiesCurrent) {
    this.policiesCurrent = policiesCurrent;
  }

  public Long getPoliciesTotal() {
    return policiesTotal;
  }

  public void setPoliciesTotal(Long policiesTotal) {
    this.policiesTotal = policiesTotal;
  }

  public Long getEntitiesCurrent() {
    return entitiesCurrent;
  }

  public void setEntitiesCurrent(Long entitiesCurrent) {
    this.entitiesCurrent = entitiesCurrent;
  }

  public Long getEntitiesTotal() {
    return entitiesTotal;
  }

  public void setEntitiesTotal(Long entitiesTotal) {
    this.entitiesTotal = entitiesTotal;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveOnTezReplicationResult that = (ApiHiveOnTezReplicationResult) o;
    // Objects.equal compares with equals, so two Long counters holding 500 match even though
    // values outside -128 to 127 are usually separate boxed objects; two nulls also count as
    // equal.
    return Objects.equal(error, that.error) &&
        Objects.equal(status, that.status) &&
        Objects.equal(type, that.type) &&
        Objects.equal(tablesCurrent, that.tablesCurrent) &&
        Objects.equal(tablesTotal, that.tablesTotal) &&
        Objects.equal(functionsCurrent, that.functionsCurrent) &&
        Objects.equal(functionsTotal, that.functionsTotal) &&
        Objects.equal(eventsCurrent, that.eventsCurrent) &&
        Objects.equal(eventsTotal, that.eventsTotal) &&
        Objects.equal(policiesCurrent, that.policiesCurrent) &&
        Objects.equal(policiesTotal, that.policiesTotal) &&
        Objects.equal(entitiesCurrent, that.entitiesCurrent) &&
        Objects.equal(entitiesTotal, that.entitiesTotal);
  }

  @Override
  public int hashCode() {
    // Hashes the same thirteen fields that equals compares, so equal results hash alike; adding a
    // field to only one of the two methods would break HashMap and HashSet lookups.
    return Objects.hashCode(error, status, type, tablesCurrent, tablesTotal, functionsCurrent, functionsTotal, eventsCurrent, eventsTotal, policiesCurrent, policiesTotal, entitiesCurrent, entitiesTotal);
  }

  @Override
  public String toString() {
    // Nulls are printed as the word null, so an unset counter shows as tablesCurrent=null rather
    // than being skipped.
    return MoreObjects.toStringHelper(this)
        .add("error", error)
        .add("status", status)
        .add("type", type)
        .add("tablesCurrent", tablesCurrent)
        .add("tablesTotal", tablesTotal)
        .add("functionsCurrent", functionsCurrent)
        .add("functionsTotal", functionsTotal)
        .add("eventsCurrent", eventsCurrent)
        .add("eventsTotal", eventsTotal)
        .add("policiesCurrent", policiesCurrent)
        .add("policiesTotal", policiesTotal)
        .add("entitiesCurrent", entitiesCurrent)
        .add("entitiesTotal", entitiesTotal)
        .toString();
  }
}
