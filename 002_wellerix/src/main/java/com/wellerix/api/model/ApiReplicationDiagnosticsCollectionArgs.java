/*
 * Gathers the inputs for a replication diagnostics collection: a reference number, free-text
 * comments, a phoneHome flag and a command list. JAXB binds it to the
 * replicationDiagnosticsCollectionArgs root element. All four fields take part in equality,
 * hashing and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationDiagnosticsCollectionArgs")
public class ApiReplicationDiagnosticsCollectionArgs {
  /**
   * This is kept as a String rather than a number, so leading zeros and letters survive unchanged.
   */
  private String ticketNumber;
  private String comments;
  /**
   * This boxed flag starts null, so callers must check for null before unboxing it.
   */
  private Boolean phoneHome;
  /**
   * This is an ApiCommandList rather than a raw list, so that class's own equals decides whether
   * two argument sets match on commands.
   */
  private ApiCommandList commands;

  public ApiReplicationDiagnosticsCollectionArgs() {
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

  public Boolean getPhoneHome() {
    return phoneHome;
  }

  public void setPhoneHome(Boolean phoneHome) {
    this.phoneHome = phoneHome;
  }

  public ApiCommandList getCommands() {
    return commands;
  }

  public void setCommands(ApiCommandList commands) {
    this.commands = commands;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiReplicationDiagnosticsCollectionArgs that = (ApiReplicationDiagnosticsCollectionArgs) o;
    return Objects.equal(ticketNumber, that.ticketNumber) &&
        Objects.equal(comments, that.comments) &&
        Objects.equal(phoneHome, that.phoneHome) &&
        Objects.equal(commands, that.commands);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(ticketNumber, comments, phoneHome, commands);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("ticketNumber", ticketNumber)
        .add("comments", comments)
        .add("phoneHome", phoneHome)
        .add("commands", commands)
        .toString();
  }
}
