/*
 * A JAXB bean, the impalaRoleDiagnosticsArgs element, holding options for a diagnostics request.
 * These are a ticketNumber and comments, the gcore, jmap and phoneHome flags, and counts with
 * intervals in seconds for minidumps and stacks. A new instance starts with every flag false and
 * every count and interval 0, while ticketNumber and comments start null. The setters accept any
 * value, including null, so the defaults hold only until something is set.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaRoleDiagnosticsArgs")
public class ApiImpalaRoleDiagnosticsArgs {
  private String ticketNumber;
  private String comments;
  // Nothing is collected unless asked for.
  private Boolean gcore = false;
  private Boolean jmap = false;
  /**
   * A count and its interval are separate fields; nothing here ties them together or checks that
   * either is non-negative.
   */
  private Integer minidumpsCount = 0;
  private Integer minidumpsIntervalSeconds = 0;
  private Integer stacksCount = 0;
  private Integer stacksIntervalSeconds = 0;
  private Boolean phoneHome = false;

  public ApiImpalaRoleDiagnosticsArgs() {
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

  /**
   * Returns the boxed field, which can be null after setGcore(null); unboxing that into a boolean
   * would throw NullPointerException.
   */
  public Boolean isGcore() {
    return gcore;
  }

  public void setGcore(Boolean gcore) {
    this.gcore = gcore;
  }

  public Boolean isJmap() {
    return jmap;
  }

  public void setJmap(Boolean jmap) {
    this.jmap = jmap;
  }

  public Integer getMinidumpsCount() {
    return minidumpsCount;
  }

  public void setMinidumpsCount(Integer minidumpsCount) {
    this.minidumpsCount = minidumpsCount;
  }

  public Integer getMinidumpsIntervalSeconds() {
    return minidumpsIntervalSeconds;
  }

  public void setMinidumpsIntervalSeconds(Integer minidumpsIntervalSeconds) {
    this.minidumpsIntervalSeconds = minidumpsIntervalSeconds;
  }

  public Integer getStacksCount() {
    return stacksCount;
  }

  public void setStacksCount(Integer stacksCount) {
    this.stacksCount = stacksCount;
  }

  public Integer getStacksIntervalSeconds() {
    return stacksIntervalSeconds;
  }

  public void setStacksIntervalSeconds(Integer stacksIntervalSeconds) {
    this.stacksIntervalSeconds = stacksIntervalSeconds;
  }

  /**
   * Like isGcore, the default is false, but a null set later is returned as is.
   */
  public Boolean isPhoneHome() {
    return phoneHome;
  }

  public void setPhoneHome(Boolean phoneHome) {
    this.phoneHome = phoneHome;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaRoleDiagnosticsArgs that = (ApiImpalaRoleDiagnosticsArgs) o;
    // Compares the current values, defaults included. A fresh instance therefore equals another
    // fresh one, while one with gcore set to null differs from one left at false.
    return Objects.equal(ticketNumber, that.ticketNumber) &&
        Objects.equal(comments, that.comments) &&
        Objects.equal(gcore, that.gcore) &&
        Objects.equal(jmap, that.jmap) &&
        Objects.equal(minidumpsCount, that.minidumpsCount) &&
        Objects.equal(minidumpsIntervalSeconds, that.minidumpsIntervalSeconds) &&
        Objects.equal(stacksCount, that.stacksCount) &&
        Objects.equal(stacksIntervalSeconds, that.stacksIntervalSeconds) &&
        Objects.equal(phoneHome, that.phoneHome);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(ticketNumber, comments, gcore, jmap, minidumpsCount, minidumpsIntervalSeconds, stacksCount, stacksIntervalSeconds, phoneHome);
  }

  @Override
  public String toString() {
    // Prints every field, defaults included; a new instance shows gcore=false and
    // minidumpsCount=0.
    return MoreObjects.toStringHelper(this)
        .add("ticketNumber", ticketNumber)
        .add("comments", comments)
        .add("gcore", gcore)
        .add("jmap", jmap)
        .add("minidumpsCount", minidumpsCount)
        .add("minidumpsIntervalSeconds", minidumpsIntervalSeconds)
        .add("stacksCount", stacksCount)
        .add("stacksIntervalSeconds", stacksIntervalSeconds)
        .add("phoneHome", phoneHome)
        .toString();
  }
}
