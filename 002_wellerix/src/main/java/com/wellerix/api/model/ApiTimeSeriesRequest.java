/*
 * Carries the inputs of a time-series query as a timeSeriesRequest element. These are the query
 * text, from and to bounds kept as strings, a content type, a desired rollup, and a flag for
 * whether that rollup must be used. The three-argument constructor sets only query, from and to,
 * leaving the other three null.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesRequest")
public class ApiTimeSeriesRequest {
  private String query;
  /**
   * from and to stay as raw strings; nothing here parses them or checks that from comes before to.
   */
  private String from;
  private String to;
  private String contentType;
  private String desiredRollup;
  /**
   * A boxed Boolean, so unset means null rather than false. Unboxing it without a null check
   * throws NullPointerException.
   */
  private Boolean mustUseDesiredRollup;

  public ApiTimeSeriesRequest() {
  }

  public ApiTimeSeriesRequest(String query, String from, String to) {
    this.query = query;
    this.from = from;
    this.to = to;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getDesiredRollup() {
    return desiredRollup;
  }

  public void setDesiredRollup(String desiredRollup) {
    this.desiredRollup = desiredRollup;
  }

  public Boolean getMustUseDesiredRollup() {
    return mustUseDesiredRollup;
  }

  public void setMustUseDesiredRollup(Boolean mustUseDesiredRollup) {
    this.mustUseDesiredRollup = mustUseDesiredRollup;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesRequest that = (ApiTimeSeriesRequest) o;
    // A null-safe comparison of all six fields. A request built with the three-argument
    // constructor equals one built empty and filled by the same three setters.
    return Objects.equal(query, that.query) &&
        Objects.equal(from, that.from) &&
        Objects.equal(to, that.to) &&
        Objects.equal(contentType, that.contentType) &&
        Objects.equal(desiredRollup, that.desiredRollup) &&
        Objects.equal(mustUseDesiredRollup, that.mustUseDesiredRollup);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(query, from, to, contentType, desiredRollup, mustUseDesiredRollup);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("query", query)
        .add("from", from)
        .add("to", to)
        .add("contentType", contentType)
        .add("desiredRollup", desiredRollup)
        .add("mustUseDesiredRollup", mustUseDesiredRollup)
        .toString();
  }
}
