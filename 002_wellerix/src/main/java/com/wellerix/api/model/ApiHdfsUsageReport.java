/*
 * Holds a usage report as a mutable JAXB bean with the root element hdfsUsageReport: one update
 * timestamp plus a list of row objects. The no-argument constructor and setters let a binder fill
 * it field by field. The two-argument constructor stores the given Date and List references
 * directly. equals, hashCode and toString all use both fields through Guava's null-tolerant
 * helpers, so two reports whose fields are both null compare equal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsUsageReport")
public class ApiHdfsUsageReport {
  private Date lastUpdateTime;
  /**
   * The list is stored and returned by reference, so a caller that changes it after setReportRows
   * also changes this report's equality and hash.
   */
  private List<ApiHdfsUsageReportRow> reportRows;

  public ApiHdfsUsageReport() {
  }

  public ApiHdfsUsageReport(Date lastUpdateTime, List<ApiHdfsUsageReportRow> reportRows) {
    this.lastUpdateTime = lastUpdateTime;
    this.reportRows = reportRows;
  }

  public Date getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void setLastUpdateTime(Date lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public List<ApiHdfsUsageReportRow> getReportRows() {
    return reportRows;
  }

  public void setReportRows(List<ApiHdfsUsageReportRow> reportRows) {
    this.reportRows = reportRows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsUsageReport that = (ApiHdfsUsageReport) o;
    // Row lists compare element by element in order through List.equals, so the same rows in a
    // different order make two reports unequal.
    return Objects.equal(lastUpdateTime, that.lastUpdateTime) &&
        Objects.equal(reportRows, that.reportRows);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(lastUpdateTime, reportRows);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("lastUpdateTime", lastUpdateTime)
        .add("reportRows", reportRows)
        .toString();
  }
}
