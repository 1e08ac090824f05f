/*
 * A JAXB list wrapper for time-series responses that keeps the responses in the values list it
 * inherits. It also carries a separate list of flat rows. The rows are stored in their own field
 * and are never merged into values.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesResponseList")
public class ApiTimeSeriesResponseList extends ApiListBase<ApiTimeSeriesResponse> {
  private List<ApiTimeSeriesRow> timeSeriesRows;

  public ApiTimeSeriesResponseList() {
  }

  public ApiTimeSeriesResponseList(List<ApiTimeSeriesResponse> values) {
    super(values);
  }

  public List<ApiTimeSeriesRow> getTimeSeriesRows() {
    return timeSeriesRows;
  }

  public void setTimeSeriesRows(List<ApiTimeSeriesRow> timeSeriesRows) {
    this.timeSeriesRows = timeSeriesRows;
  }

  /**
   * getResponses and setResponses read and write the inherited values field directly. The
   * responses are marshalled inside a wrapper element named by ApiListBase.ITEMS_ATTR.
   */
  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiTimeSeriesResponse> getResponses() {
    return values;
  }

  public void setResponses(List<ApiTimeSeriesResponse> responses) {
    this.values = responses;
  }

  /**
   * The responses go to the superclass constructor first; the rows are then stored as given, and
   * they may be null.
   */
  public ApiTimeSeriesResponseList(List<ApiTimeSeriesResponse> responses,
      List<ApiTimeSeriesRow> timeSeriesRows) {
    super(responses);
    this.timeSeriesRows = timeSeriesRows;
  }
}
