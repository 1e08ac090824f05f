/*
 * A JAXB-mapped result of a time-series query: the series it returned, any warning strings, and
 * the query text. Instances are plain mutable holders. Equality, hashing and the string form all
 * use the same three fields, in the same order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesResponse")
public class ApiTimeSeriesResponse {
  private List<ApiTimeSeries> timeSeries;
  private List<String> warnings;
  private String timeSeriesQuery;

  public ApiTimeSeriesResponse() {
  }

  /**
   * The lists are stored as given rather than copied, so later changes to them show through this
   * object.
   */
  public ApiTimeSeriesResponse(List<ApiTimeSeries> timeSeries, List<String> warnings, String timeSeriesQuery) {
    this.timeSeries = timeSeries;
    this.warnings = warnings;
    this.timeSeriesQuery = timeSeriesQuery;
  }

  public List<ApiTimeSeries> getTimeSeries() {
    return timeSeries;
  }

  public void setTimeSeries(List<ApiTimeSeries> timeSeries) {
    this.timeSeries = timeSeries;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  public String getTimeSeriesQuery() {
    return timeSeriesQuery;
  }

  public void setTimeSeriesQuery(String timeSeriesQuery) {
    this.timeSeriesQuery = timeSeriesQuery;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesResponse that = (ApiTimeSeriesResponse) o;
    // Objects.equal treats two nulls as equal, and the lists compare element by element in order.
    // So the warnings ["a","b"] and ["b","a"] make two responses unequal.
    return Objects.equal(timeSeries, that.timeSeries) &&
        Objects.equal(warnings, that.warnings) &&
        Objects.equal(timeSeriesQuery, that.timeSeriesQuery);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal responses always get equal hash
    // codes.
    return Objects.hashCode(timeSeries, warnings, timeSeriesQuery);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("timeSeries", timeSeries)
        .add("warnings", warnings)
        .add("timeSeriesQuery", timeSeriesQuery)
        .toString();
  }
}
