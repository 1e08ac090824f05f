/*
 * Wraps a list of ApiMrUsageReportRow under the root element mrUsageReport. The list is held by
 * reference without copying, and rows are compared in order, so two reports with the same rows in
 * a different order are unequal. Unlike the ApiListBase wrappers it has no items wrapper or
 * iteration helpers; callers go through getReportRows.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mrUsageReport")
public class ApiMrUsageReport {
  private List<ApiMrUsageReportRow> reportRows;

  public ApiMrUsageReport() {
  }

  public ApiMrUsageReport(List<ApiMrUsageReportRow> reportRows) {
    this.reportRows = reportRows;
  }

  public List<ApiMrUsageReportRow> getReportRows() {
    return reportRows;
  }

  public void setReportRows(List<ApiMrUsageReportRow> reportRows) {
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
    ApiMrUsageReport that = (ApiMrUsageReport) o;
    return Objects.equal(reportRows, that.reportRows);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(reportRows);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("reportRows", reportRows)
        .toString();
  }
}
