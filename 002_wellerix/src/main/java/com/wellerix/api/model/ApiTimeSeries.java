/*
 * Pairs one ApiTimeSeriesMetadata with the list of ApiTimeSeriesData points it goes with, as a
 * timeSeries element. The two-argument constructor stores both references as given, without
 * copying.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeries")
public class ApiTimeSeries {
  private ApiTimeSeriesMetadata metadata;
  /**
   * Stays null until set, since neither the field nor the no-argument constructor supplies a list.
   */
  private List<ApiTimeSeriesData> data;

  public ApiTimeSeries() {
  }

  public ApiTimeSeries(ApiTimeSeriesMetadata metadata, List<ApiTimeSeriesData> data) {
    this.metadata = metadata;
    this.data = data;
  }

  public ApiTimeSeriesMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(ApiTimeSeriesMetadata metadata) {
    this.metadata = metadata;
  }

  public List<ApiTimeSeriesData> getData() {
    return data;
  }

  public void setData(List<ApiTimeSeriesData> data) {
    this.data = data;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeries that = (ApiTimeSeries) o;
    // Compares the data lists element by element through List.equals, so order matters. Each
    // ApiTimeSeriesData is matched on all four of its fields.
    return Objects.equal(metadata, that.metadata) &&
        Objects.equal(data, that.data);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(metadata, data);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("metadata", metadata)
        .add("data", data)
        .toString();
  }
}
