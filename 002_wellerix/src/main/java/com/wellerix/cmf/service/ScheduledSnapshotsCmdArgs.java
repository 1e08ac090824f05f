/*
 * Arguments for a scheduled snapshot service command: a policy id, a prefix for snapshot names,
 * retention schedules, the entities to snapshot and a remote flag. The accessors are plain bean
 * getters and setters. Equality, hashing and toString cover every field plus what the base class
 * contributes. The nested SnapshotSchedule pairs a frequency with how many snapshots to keep and
 * is built from JSON through its annotated constructor.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

public class ScheduledSnapshotsCmdArgs extends SvcCmdArgs {
  private String policyId;
  private String snapshotPrefix;
  private List<SnapshotSchedule> snapshotSchedules;
  private List<String> entitiesToSnapshot;
  private boolean remote;

  public String getPolicyId() {
    return policyId;
  }

  public void setPolicyId(String policyId) {
    this.policyId = policyId;
  }

  public String getSnapshotPrefix() {
    return snapshotPrefix;
  }

  public void setSnapshotPrefix(String snapshotPrefix) {
    this.snapshotPrefix = snapshotPrefix;
  }

  public List<String> getEntitiesToSnapshot() {
    return entitiesToSnapshot;
  }

  public void setEntitiesToSnapshot(List<String> entitiesToSnapshot) {
    this.entitiesToSnapshot = entitiesToSnapshot;
  }

  public List<SnapshotSchedule> getSnapshotSchedules() {
    return snapshotSchedules;
  }

  public void setSnapshotSchedules(List<SnapshotSchedule> snapshotSchedules) {
    this.snapshotSchedules = snapshotSchedules;
  }

  public boolean isRemote() {
    return remote;
  }

  public void setRemote(boolean remote) {
    this.remote = remote;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
        .add("policyId", policyId)
        .add("snapshotPrefix", snapshotPrefix)
        .add("snapshotSchedules", snapshotSchedules)
        .add("entitiesToSnapshot", entitiesToSnapshot)
        .add("remote", remote);
  }

  @Override
  public boolean equals(Object o) {
    // The cast below relies on super.equals returning false for objects that are not of this type.
    if (!super.equals(o)) {
      return false;
    }
    ScheduledSnapshotsCmdArgs that = (ScheduledSnapshotsCmdArgs) o;
    // The lists are compared element by element in order, so the same schedules in a different
    // order make two argument sets unequal.
    return Objects.equal(this.policyId, that.getPolicyId()) &&
      Objects.equal(this.snapshotPrefix, that.getSnapshotPrefix()) &&
      Objects.equal(this.snapshotSchedules, that.getSnapshotSchedules()) &&
      Objects.equal(this.entitiesToSnapshot, that.getEntitiesToSnapshot()) &&
      this.remote == that.isRemote();
  }

  @Override
  public int hashCode() {
    // The base hash is mixed in so that objects equal under equals, which also checks the base
    // fields, hash the same.
    return Objects.hashCode(
      super.hashCode(),
      policyId, snapshotPrefix, snapshotSchedules, entitiesToSnapshot, remote);
  }

  public enum SnapshotScheduleFreq {
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY
  }

  /**
   * One retention rule: at a given frequency, keep at most maxSnapshotsToRetain snapshots.
   */
  public static class SnapshotSchedule {

    public final SnapshotScheduleFreq snapshotScheduleFreq;
    public final long maxSnapshotsToRetain;

    public SnapshotSchedule(
        @JsonProperty("snapshotScheduleFreq") SnapshotScheduleFreq snapshotScheduleFreq,
        @JsonProperty("maxSnapshotsToretain") long maxSnapshotsToretain) {
      this.snapshotScheduleFreq = snapshotScheduleFreq;
      this.maxSnapshotsToRetain = maxSnapshotsToretain;
    }

    @Override
    public String toString() {
      // The count is labelled "maxSnapshots" in the string form.
      return MoreObjects.toStringHelper(this)
          .add("snapshotScheduleFreq", snapshotScheduleFreq)
          .add("maxSnapshots", maxSnapshotsToRetain)
          .toString();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof SnapshotSchedule)) {
        return false;
      }
      SnapshotSchedule other = (SnapshotSchedule) obj;
      // The long is boxed for Objects.equal, which still compares by value.
      return Objects.equal(this.snapshotScheduleFreq, other.snapshotScheduleFreq) &&
          Objects.equal(this.maxSnapshotsToRetain, other.maxSnapshotsToRetain);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(snapshotScheduleFreq, this.maxSnapshotsToRetain);
    }
  }
}
