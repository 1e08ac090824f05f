/*
 * Holds the user's choice to switch the quorum journal on or off for an HDFS high-availability
 * setup, plus a set of journal node arguments, on top of the fields inherited from
 * HaFedCommandArguments. Equality and hashing combine the parent's result with the enable flag and
 * the journal node set.
 */
package com.wellerix.cmf.command;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * States the user input for enabling/disabling quorum journal for HDFS HA/FailAutoOver
 * scenario.
 */
public class QuorumJournalArguments extends HaFedCommandArguments {

  private boolean enableQuorumJournal;
  private boolean disableQuorumJournal;
  /**
   * Starts as an empty immutable set, so getJns returns a non-null value until setJns is given
   * null; the default cannot be added to, so callers replace it through setJns.
   */
  private Set<JournalNodeArguments> jns = ImmutableSet.of();

  public boolean isEnableQuorumJournal() {
    return enableQuorumJournal;
  }

  public void setEnableQuorumJournal(boolean enableQuorumJournal) {
    this.enableQuorumJournal = enableQuorumJournal;
  }

  public boolean isDisableQuorumJournal() {
    return disableQuorumJournal;
  }

  public void setDisableQuorumJournal(boolean disableQuorumJournal) {
    this.disableQuorumJournal = disableQuorumJournal;
  }

  public Set<JournalNodeArguments> getJns() {
    return jns;
  }

  public void setJns(Set<JournalNodeArguments> jns) {
    this.jns = jns;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), enableQuorumJournal,
        jns);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Compares exact runtime classes, so a subclass instance never equals an instance of this
    // class, even with matching fields.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final QuorumJournalArguments that = (QuorumJournalArguments) obj;
    return (super.equals(that)
        && Objects.equal(this.enableQuorumJournal, that.enableQuorumJournal)
        && Objects.equal(this.jns, that.jns));
  }
}
