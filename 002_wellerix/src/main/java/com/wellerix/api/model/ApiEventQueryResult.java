/*
 * Pairs a list of events with a separate totalResults count, bound to the XML element
 * eventQueryResult. The two are set independently, so nothing here ties the count to the size of
 * the list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "eventQueryResult")
public class ApiEventQueryResult {
  /**
   * Boxed so that null can mean unset; no code here compares it with the size of the events list.
   */
  private Long totalResults;
  private List<ApiEvent> events;

  public ApiEventQueryResult() {
  }

  /**
   * Stores the given list reference as is, and either argument may be null.
   */
  public ApiEventQueryResult(Long totalResults, List<ApiEvent> events) {
    this.totalResults = totalResults;
    this.events = events;
  }

  public Long getTotalResults() {
    return totalResults;
  }

  public void setTotalResults(Long totalResults) {
    this.totalResults = totalResults;
  }

  public List<ApiEvent> getEvents() {
    return events;
  }

  public void setEvents(List<ApiEvent> events) {
    this.events = events;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEventQueryResult that = (ApiEventQueryResult) o;
    // Both the count and the event list, in order, must match for two results to be equal.
    return Objects.equal(totalResults, that.totalResults) &&
        Objects.equal(events, that.events);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(totalResults, events);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("totalResults", totalResults)
        .add("events", events)
        .toString();
  }
}
