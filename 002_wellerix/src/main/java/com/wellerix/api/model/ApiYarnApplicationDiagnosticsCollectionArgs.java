/*
 * Carries the arguments of a diagnostics collection request: a ticketNumber string, free-text
 * comments and a list of application id strings. All three are nullable and are set only through
 * setters. equals, hashCode and toString cover the same three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnApplicationDiagnosticsCollectionArgs")
public class ApiYarnApplicationDiagnosticsCollectionArgs {
  private String ticketNumber;
  private String comments;
  /**
   * The list reference is stored and returned exactly as given, so later changes the caller makes
   * to it show up in this object, in its equality and in its hashCode.
   */
  private List<String> applicationIds;

  public ApiYarnApplicationDiagnosticsCollectionArgs() {
  }

  public String getTicketNumber() {
    return ticketNumber;
  }

  public void setTicketNumber(String ticketNumber) {
    this.ticketNumber = ticketNumber;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public List<String> getApplicationIds() {
    return applicationIds;
  }

  public void setApplicationIds(List<String> applicationIds) {
    this.applicationIds = applicationIds;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiYarnApplicationDiagnosticsCollectionArgs that = (ApiYarnApplicationDiagnosticsCollectionArgs) o;
    // List equality goes element by element in order, so ids ["a","b"] and ["b","a"] make two
    // otherwise identical args unequal.
    return Objects.equal(ticketNumber, that.ticketNumber) &&
        Objects.equal(comments, that.comments) &&
        Objects.equal(applicationIds, that.applicationIds);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(ticketNumber, comments, applicationIds);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("ticketNumber", ticketNumber)
        .add("comments", comments)
        .add("applicationIds", applicationIds)
        .toString();
  }
}
