/*
 * Holds the NameNode bean attributes as Jackson binds them. NameNodeMXBeanWrapper.create reads the
 * endpoint JSON into this class through its setters, using its own naming strategy to map JSON
 * keys onto these property names, and then reads the values back through the getters. Keys with no
 * matching property are skipped because of the ignoreUnknown annotation. Every field is a boxed or
 * reference type, so an attribute missing from the JSON stays null rather than becoming zero or
 * false, and the wrapper's null checks depend on that.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The data holder that Jackson will use to deserialize the metrics endpoint
 * JSON. Not intended for use outside of NameNodeMXBeanWrapper, which will
 * handle the fact that some of the properties are JSON strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NameNodeMXBeanImpl implements NameNodeMXBean {

  private String blockPoolId;

  private Long blockPoolUsedSpace;

  private String clusterId;

  /**
   * Like decomNodes, liveNodes, nameDirStatuses, journalTransactionInfo and
   * verifyECWithTopologyResult, this holds a nested JSON document as plain text;
   * NameNodeMXBeanWrapper.create parses it into a map in a second pass.
   */
  private String deadNodes;

  private String decomNodes;

  private Long free;

  private String liveNodes;

  private String nameDirStatuses;

  private Long nonDfsUsedSpace;

  private Long numberOfMissingBlocks;

  private Float percentRemaining;

  private Float percentBlockPoolUsed;

  private Float percentUsed;

  /**
   * The wrapper's inSafeMode compares this with NameNodeMXBean.NOT_IN_SAFE_MODE; null means the
   * attribute was absent, and the wrapper then reports null rather than false.
   */
  private String safemode;

  private Integer threads;

  /**
   * The wrapper's hasSpaceInformation requires this, used and nonDfsUsedSpace to all be non-null.
   */
  private Long total;

  private Long totalBlocks;

  private Long totalFiles;

  private Boolean upgradeFinalized;

  /**
   * Declared as Object so Jackson can bind whatever JSON shape arrives, such as a map for an
   * object, a list for an array, or null, without a fixed type.
   */
  private Object rollingUpgradeStatus;

  private Long used;

  private String version;

  /**
   * After parsing this text as a string map, the wrapper reads its LastAppliedOrWrittenTxId and
   * MostRecentCheckpointTxId keys and converts them to Long.
   */
  private String journalTransactionInfo;

  /**
   * After parsing this text as a string map, the wrapper reads its isSupported and resultMessage
   * keys to build an HdfsEcWithTopologyResult.
   */
  private String verifyECWithTopologyResult;

  public String getBlockPoolId() {
    return blockPoolId;
  }

  public void setBlockPoolId(String blockPoolId) {
    this.blockPoolId = blockPoolId;
  }

  public Long getBlockPoolUsedSpace() {
    return blockPoolUsedSpace;
  }

  public void setBlockPoolUsedSpace(Long blockPoolUsedSpace) {
    this.blockPoolUsedSpace = blockPoolUsedSpace;
  }

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public String getDeadNodes() {
    return deadNodes;
  }

  public void setDeadNodes(String deadNodes) {
    this.deadNodes = deadNodes;
  }

  public String getDecomNodes() {
    return decomNodes;
  }

  public void setDecomNodes(String decomNodes) {
    this.decomNodes = decomNodes;
  }

  public Long getFree() {
    return free;
  }

  public void setFree(Long free) {
    this.free = free;
  }

  public String getLiveNodes() {
    return liveNodes;
  }

  public void setLiveNodes(String liveNodes) {
    this.liveNodes = liveNodes;
  }

  public String getNameDirStatuses() {
    return nameDirStatuses;
  }

  public void setNameDirStatuses(String nameDirStatuses) {
    this.nameDirStatuses = nameDirStatuses;
  }

  public Long getNonDfsUsedSpace() {
    return nonDfsUsedSpace;
  }

  public void setNonDfsUsedSpace(Long nonDfsUsedSpace) {
    this.nonDfsUsedSpace = nonDfsUsedSpace;
  }

  public Long getNumberOfMissingBlocks() {
    return numberOfMissingBlocks;
  }

  public void setNumberOfMissingBlocks(Long numberOfMissingBlocks) {
    this.numberOfMissingBlocks = numberOfMissingBlocks;
  }

  public Float getPercentRemaining() {
    return percentRemaining;
  }

  public void setPercentRemaining(Float percentRemaining) {
    this.percentRemaining = percentRemaining;
  }

  public Float getPercentBlockPoolUsed() {
    return percentBlockPoolUsed;
  }

  public void setPercentBlockPoolUsed(Float percentBlockPoolUsed) {
    this.percentBlockPoolUsed = percentBlockPoolUsed;
  }

  public Float getPercentUsed() {
    return percentUsed;
  }

  public void setPercentUsed(Float percentUsed) {
    this.percentUsed = percentUsed;
  }

  public String getSafemode() {
    return safemode;
  }

  /**
   * The parameter name differs from the field, but Jackson derives the property name from the
   * setter's method name, so this still binds as safemode.
   */
  public void setSafemode(String safeMode) {
    this.safemode = safeMode;
  }

  public Integer getThreads() {
    return threads;
  }

  public void setThreads(Integer threads) {
    this.threads = threads;
  }

  public Long getTotal() {
    return total;
  }

  public void setTotal(Long total) {
    this.total = total;
  }

  public Long getTotalBlocks() {
    return totalBlocks;
  }

  public void setTotalBlocks(Long totalBlocks) {
    this.totalBlocks = totalBlocks;
  }

  public Long getTotalFiles() {
    return totalFiles;
  }

  public void setTotalFiles(Long totalFiles) {
    this.totalFiles = totalFiles;
  }

  /**
   * The is prefix matches the interface; deserialization goes through setUpgradeFinalized, which
   * binds the upgradeFinalized property.
   */
  public Boolean isUpgradeFinalized() {
    return upgradeFinalized;
  }

  public void setUpgradeFinalized(Boolean upgradeFinalized) {
    this.upgradeFinalized = upgradeFinalized;
  }

  public Object getRollingUpgradeStatus() {
    return rollingUpgradeStatus;
  }

  public void setRollingUpgradeStatus(Object status) {
    this.rollingUpgradeStatus = status;
  }

  public Long getUsed() {
    return used;
  }

  public void setUsed(Long used) {
    this.used = used;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getJournalTransactionInfo() {
    return journalTransactionInfo;
  }

  public void setJournalTransactionInfo(String journalTransactionInfo) {
    this.journalTransactionInfo = journalTransactionInfo;
  }

  public String getVerifyECWithTopologyResult() {
    return verifyECWithTopologyResult;
  }

  public void setVerifyECWithTopologyResult(String verifyECWithTopologyResult) {
    this.verifyECWithTopologyResult = verifyECWithTopologyResult;
  }

}
