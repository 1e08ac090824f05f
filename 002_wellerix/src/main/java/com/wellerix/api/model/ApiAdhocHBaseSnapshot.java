/*
 * Describes an ad hoc HBase snapshot request by its source account, mapper count, scheduler pool,
 * table and service reference. It is a mutable JAXB bean with only a no-argument constructor, so
 * callers fill it through setters, and equals, hashCode and toString all cover the five fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "adhocHBaseSnapshot")
public class ApiAdhocHBaseSnapshot {
  private String sourceAccount;
  /**
   * Boxed Integer, so an unset count stays null, distinct from 0; callers unboxing it must check
   * for null first or get a NullPointerException.
   */
  private Integer sourceNumMappers;
  private String sourceSchedulerPool;
  private String sourceTable;
  /**
   * Compared in equals through ApiServiceRef's own equals, so that type's notion of equality
   * decides whether two snapshots match.
   */
  private ApiServiceRef sourceService;

  public ApiAdhocHBaseSnapshot() {
  }

  public String getSourceAccount() {
    return sourceAccount;
  }

  public void setSourceAccount(String sourceAccount) {
    this.sourceAccount = sourceAccount;
  }

  public Integer getSourceNumMappers() {
    return sourceNumMappers;
  }

  public void setSourceNumMappers(Integer sourceNumMappers) {
    this.sourceNumMappers = sourceNumMappers;
  }

  public String getSourceSchedulerPool() {
    return sourceSchedulerPool;
  }

  public void setSourceSchedulerPool(String sourceSchedulerPool) {
    this.sourceSchedulerPool = sourceSchedulerPool;
  }

  public String getSourceTable() {
    return sourceTable;
  }

  public void setSourceTable(String sourceTable) {
    this.sourceTable = sourceTable;
  }

  public ApiServiceRef getSourceService() {
    return sourceService;
  }

  public void setSourceService(ApiServiceRef sourceService) {
    this.sourceService = sourceService;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAdhocHBaseSnapshot that = (ApiAdhocHBaseSnapshot) o;
    return Objects.equal(sourceAccount, that.sourceAccount) &&
        Objects.equal(sourceNumMappers, that.sourceNumMappers) &&
        Objects.equal(sourceSchedulerPool, that.sourceSchedulerPool) &&
        Objects.equal(sourceTable, that.sourceTable) &&
        Objects.equal(sourceService, that.sourceService);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal objects share a hash code.
    return Objects.hashCode(sourceAccount, sourceNumMappers, sourceSchedulerPool, sourceTable, sourceService);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sourceAccount", sourceAccount)
        .add("sourceNumMappers", sourceNumMappers)
        .add("sourceSchedulerPool", sourceSchedulerPool)
        .add("sourceTable", sourceTable)
        .add("sourceService", sourceService)
        .toString();
  }
}
