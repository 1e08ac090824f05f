/*
 * Plain bean that Jackson fills through its setters from FSNamesystem JMX JSON, exposing the
 * values through the FsNamesystemMXBean getters that FsNamesystemMXBeanWrapper calls. Unknown JSON
 * properties are ignored, so only these twelve fields are read. All but one field are boxed, so a
 * value the JSON omits reads back as null.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * This class is used for deserializing JSON from the FSNamesystemMBean.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FsNamesystemMXBeanImpl implements FsNamesystemMXBean {

  private Long capacityTotal;

  private Long capacityUsed;

  private Long capacityRemaining;

  private Integer totalLoad;

  private Long blocksTotal;

  private Long filesTotal;

  private Long pendingReplicationBlocks;

  /**
   * Unlike the other counters this is a primitive long, so an absent JSON value reads as 0 and the
   * getter boxes it instead of returning null.
   */
  private long underReplicatedBlocks;

  private Long scheduledReplicationBlocks;

  private String fSState;

  private Integer numLiveDataNodes;

  private Integer numDeadDataNodes;

  @Override
  public Long getCapacityTotal() {
    return capacityTotal;
  }

  public void setCapacityTotal(Long capacityTotal) {
    this.capacityTotal = capacityTotal;
  }

  @Override
  public Long getCapacityUsed() {
    return capacityUsed;
  }

  public void setCapacityUsed(Long capacityUsed) {
    this.capacityUsed = capacityUsed;
  }

  @Override
  public Long getCapacityRemaining() {
    return capacityRemaining;
  }

  public void setCapacityRemaining(Long capacityRemaining) {
    this.capacityRemaining = capacityRemaining;
  }

  @Override
  public Integer getTotalLoad() {
    return totalLoad;
  }

  /**
   * Takes a primitive int that is boxed into the Integer field, so once this setter has run the
   * getter cannot return null.
   */
  public void setTotalLoad(int totalLoad) {
    this.totalLoad = totalLoad;
  }

  @Override
  public Long getBlocksTotal() {
    return blocksTotal;
  }

  public void setBlocksTotal(Long blocksTotal) {
    this.blocksTotal = blocksTotal;
  }

  @Override
  public Long getFilesTotal() {
    return filesTotal;
  }

  public void setFilesTotal(Long filesTotal) {
    this.filesTotal = filesTotal;
  }

  @Override
  public Long getPendingReplicationBlocks() {
    return pendingReplicationBlocks;
  }

  public void setPendingReplicationBlocks(Long pendingReplicationBlocks) {
    this.pendingReplicationBlocks = pendingReplicationBlocks;
  }

  @Override
  public Long getUnderReplicatedBlocks() {
    return underReplicatedBlocks;
  }

  public void setUnderReplicatedBlocks(long underReplicatedBlocks) {
    this.underReplicatedBlocks = underReplicatedBlocks;
  }

  @Override
  public Long getScheduledReplicationBlocks() {
    return scheduledReplicationBlocks;
  }

  public void setScheduledReplicationBlocks(Long scheduledReplicationBlocks) {
    this.scheduledReplicationBlocks = scheduledReplicationBlocks;
  }

  @Override
  public String getFSState() {
    return fSState;
  }

  public void setFSState(String fSState) {
    this.fSState = fSState;
  }

  @Override
  public Integer getNumLiveDataNodes() {
    return numLiveDataNodes;
  }

  /**
   * Same int-to-Integer boxing as setTotalLoad; the dead-node setter below behaves the same way.
   */
  public void setNumLiveDataNodes(int numLiveDataNodes) {
    this.numLiveDataNodes = numLiveDataNodes;
  }

  @Override
  public Integer getNumDeadDataNodes() {
    return numDeadDataNodes;
  }

  public void setNumDeadDataNodes(int numDeadDataNodes) {
    this.numDeadDataNodes = numDeadDataNodes;
  }

}
