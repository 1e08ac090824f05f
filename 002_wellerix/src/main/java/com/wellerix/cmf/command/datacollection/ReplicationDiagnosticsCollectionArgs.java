/*
 * Carries the arguments of a replication diagnostics collection: the schedule to inspect, an
 * optional list of command ids, a ticket number, comments, the phone-home flag and a license key.
 * The constructor's @JsonProperty names let Jackson build an instance from JSON. from() builds one
 * from an API argument object plus values the caller supplies. Equality, hashing and toString add
 * these fields to the SvcCmdArgs versions.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

public class ReplicationDiagnosticsCollectionArgs extends SvcCmdArgs {

  private Long replicationScheduleId;
  /**
   * When the list is non-null, the command requires it to hold at least one id and rejects an
   * empty list.
   */
  private List<Long> commandIds; // optional, if null, uses the latest
  // commands of the schedule
  private String ticketNumber; // optional
  private String comments; // optional
  private boolean phoneHome;
  private String licenseKey;

  public ReplicationDiagnosticsCollectionArgs() {
    super();
  }

  public ReplicationDiagnosticsCollectionArgs(
    @JsonProperty("replicationScheduleId") Long replicationScheduleId,
    @JsonProperty("commandIds") List<Long> commandIds,
    @JsonProperty("ticketNumber") String ticketNumber,
    @JsonProperty("comments") String comments,
    @JsonProperty("phoneHome") boolean phoneHome,
    @JsonProperty("licenseKey") String licenseKey) {
    super();
    this.replicationScheduleId = replicationScheduleId;
    this.commandIds = commandIds;
    this.ticketNumber = ticketNumber;
    this.comments = comments;
    this.phoneHome = phoneHome;
    this.licenseKey = licenseKey;
  }

  public Long getReplicationScheduleId() {
    return replicationScheduleId;
  }

  public void setReplicationScheduleId(Long replicationScheduleId) {
    this.replicationScheduleId = replicationScheduleId;
  }

  public List<Long> getCommandIds() {
    return commandIds;
  }

  public void setCommandIds(List<Long> scheduleIds) {
    this.commandIds = scheduleIds;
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

  public boolean isPhoneHome() {
    return phoneHome;
  }

  public void setPhoneHome(boolean phoneHome) {
    this.phoneHome = phoneHome;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  @Override
  public boolean equals(Object obj) {
    // Inherited fields are compared first; the cast below assumes super.equals has already
    // returned false for objects of other types.
    if (!super.equals(obj)) {
      return false;
    }
    ReplicationDiagnosticsCollectionArgs that =
      (ReplicationDiagnosticsCollectionArgs) obj;
    // Guava Objects.equal treats two nulls as equal, so unset optional fields match. The list
    // comparison is element by element and depends on order.
    return Objects.equal(this.replicationScheduleId,
      that.replicationScheduleId) &&
      Objects.equal(this.commandIds, that.commandIds) &&
      Objects.equal(this.ticketNumber, that.ticketNumber) &&
      Objects.equal(this.comments, that.comments) &&
      Objects.equal(this.phoneHome, that.phoneHome) &&
      Objects.equal(this.licenseKey, that.licenseKey);
  }

  @Override
  public int hashCode() {
    // Mixes the parent's hash with the listed field values through Guava's varargs helper.
    return Objects.hashCode(super.hashCode(), replicationScheduleId, commandIds,
      comments, phoneHome, licenseKey);
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // Appends each field after the parent's entries, in declaration order.
    return super.toStringHelper()
      .add("replicationScheduleId", replicationScheduleId)
      .add("commandIds", commandIds).add("ticketNumber", ticketNumber)
      .add("comments", comments).add("phoneHome", phoneHome)
      .add("licenseKey", licenseKey);
  }

  /**
   * A null API object leaves commandIds, comments and ticketNumber null, so the command falls back
   * to the schedule's latest commands.
   */
  public static ReplicationDiagnosticsCollectionArgs from(
    long replicationScheduleId, boolean phoneHome, String licenseKey,
    ApiReplicationDiagnosticsCollectionArgs replicationDiagnosticsCollectionArgs) {
    ReplicationDiagnosticsCollectionArgs args =
      new ReplicationDiagnosticsCollectionArgs();
    args.setReplicationScheduleId(replicationScheduleId);
    args.setPhoneHome(phoneHome);
    args.setLicenseKey(licenseKey);
    if (replicationDiagnosticsCollectionArgs != null) {
      ApiCommandList commands =
        replicationDiagnosticsCollectionArgs.getCommands();
      // A null command list keeps commandIds null. An empty list yields an empty id list, which
      // constructWork rejects with an IndexOutOfBoundsException.
      if (commands != null) {
        List<Long> commandIds = Lists.newLinkedList();
        for (ApiCommand command : commands) {
          // Ids keep the iteration order of the API list.
          commandIds.add(command.getId());
        }
        args.setCommandIds(commandIds);
      }
      args.setComments(replicationDiagnosticsCollectionArgs.getComments());
      args.setTicketNumber(replicationDiagnosticsCollectionArgs
        .getTicketNumber());
    }
    return args;
  }

}
