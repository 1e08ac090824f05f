/*
 * Jackson-populated bean for FSNamesystem metrics JSON: each field has a setter used during
 * deserialization and a getter read by FsNamesystemMetricsWrapper. Unknown JSON properties are
 * ignored. Every field is boxed, so any metric the JSON omits is null rather than zero, and the
 * wrapper passes that null on. The three HA_STATE constants are the raw strings the wrapper
 * compares haState against to choose its HAState enum value.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * This class is used for deserializing JSON from the FSMetrics.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FsNamesystemMetrics {

  /**
   * The wrapper compares these with equals, so the match is case-sensitive. Any other non-empty
   * value is logged there and treated as unknown.
   */
  public static final String HA_STATE_ACTIVE = "active";
  public static final String HA_STATE_STANDBY = "standby";
  public static final String HA_STATE_INITIALIZING = "initializing";

  private String haState;
  private Long transactionsSinceLastCheckpoint;
  /**
   * The wrapper reads this as epoch milliseconds and turns it into the elapsed time up to now.
   */
  private Long lastCheckpointTime;
  private Long missingBlocks;
  private Long blocksTotal;
  private Long underReplicatedBlocks;
  private Long corruptBlocks;
  private Long pendingDeletionBlocks;
  private Long excessBlocks;
  private Long expiredHeartbeats;
  private Long totalLoad;
  private Long pendingReplicationBlocks;
  private Long scheduledReplicationBlocks;
  private Long blockCapacity;
  private Long filesTotal;

  /**
   * Jackson derives the property name hastate from these HA accessors, and the wrapper's naming
   * strategy redirects that name to the tag.HAState JSON key.
   */
  public String getHAState() {
    return haState;
  }

  public void setHAState(String haState) {
    this.haState = haState;
  }

  public Long getTransactionsSinceLastCheckpoint() {
    return transactionsSinceLastCheckpoint;
  }

  public void setTransactionsSinceLastCheckpoint(Long transactionsSinceLastCheckpoint) {
    this.transactionsSinceLastCheckpoint = transactionsSinceLastCheckpoint;
  }

  public Long getLastCheckpointTime() {
    return lastCheckpointTime;
  }

  public void setLastCheckpointTime(Long lastCheckpointTime) {
    this.lastCheckpointTime = lastCheckpointTime;
  }

  public Long getMissingBlocks() {
    return missingBlocks;
  }

  public void setMissingBlocks(Long missingBlocks) {
    this.missingBlocks = missingBlocks;
  }

  public Long getBlocksTotal() {
    return blocksTotal;
  }

  public void setBlocksTotal(Long blocksTotal) {
    this.blocksTotal = blocksTotal;
  }

  public Long getUnderReplicatedBlocks() {
    return underReplicatedBlocks;
  }

  public void setUnderReplicatedBlocks(Long underReplicatedBlocks) {
    this.underReplicatedBlocks = underReplicatedBlocks;
  }

  public Long getCorruptBlocks() {
    return corruptBlocks;
  }

  public void setCorruptBlocks(Long corruptBlocks) {
    this.corruptBlocks = corruptBlocks;
  }

  public Long getPendingDeletionBlocks() {
    return pendingDeletionBlocks;
  }

  public void setPendingDeletionBlocks(Long pendingDeletionBlocks) {
    this.pendingDeletionBlocks = pendingDeletionBlocks;
  }

  public Long getExpiredHeartbeats() {
    return expiredHeartbeats;
  }

  public void setExpiredHeartbeats(Long expiredHeartbeats) {
    this.expiredHeartbeats = expiredHeartbeats;
  }

  public Long getTotalLoad() {
    return totalLoad;
  }

  public void setTotalLoad(Long totalLoad) {
    this.totalLoad = totalLoad;
  }

  public Long getPendingReplicationBlocks() {
    return pendingReplicationBlocks;
  }

  public void setPendingReplicationBlocks(Long pendingReplicationBlocks) {
    this.pendingReplicationBlocks = pendingReplicationBlocks;
  }

  public Long getExcessBlocks() {
    return excessBlocks;
  }

  public void setExcessBlocks(Long excessBlocks) {
    this.excessBlocks = excessBlocks;
  }

  public Long getScheduledReplicationBlocks() {
    return scheduledReplicationBlocks;
  }

  public void setScheduledReplicationBlocks(Long scheduledReplicationBlocks) {
    this.scheduledReplicationBlocks = scheduledReplicationBlocks;
  }

  public Long getBlockCapacity() {
    return blockCapacity;
  }

  public void setBlockCapacity(Long blockCapacity) {
    this.blockCapacity = blockCapacity;
  }

  public Long getFilesTotal() {
    return filesTotal;
  }

  public void setFilesTotal(Long filesTotal) {
    this.filesTotal = filesTotal;
  }

}
