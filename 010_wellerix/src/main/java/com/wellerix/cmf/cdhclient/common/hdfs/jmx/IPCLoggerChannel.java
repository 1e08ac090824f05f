/*
 * Jackson-populated bean for one IPC logger channel's JMX values: its hostname, whether it is out
 * of sync, queued edits size, lag in milliseconds and in transactions, and modeler type. Unknown
 * JSON properties are ignored, and every field is boxed, so any value missing from the JSON reads
 * as null.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IPCLoggerChannel {

  private Boolean isOutOfSync;
  private String hostname;
  private Long queuedEditsSize;
  private Long lagTimeMillis;
  private Long currentLagTxns;
  private String modelerType;

  /**
   * Because the accessor is named getIsOutOfSync, Jackson binds it to a property named
   * isOutOfSync.
   */
  public Boolean getIsOutOfSync() {
    return isOutOfSync;
  }

  public void setIsOutOfSync(Boolean isOutOfSync) {
    this.isOutOfSync = isOutOfSync;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public Long getQueuedEditsSize() {
    return queuedEditsSize;
  }

  public void setQueuedEditsSize(Long queuedEditsSize) {
    this.queuedEditsSize = queuedEditsSize;
  }

  public Long getLagTimeMillis() {
    return lagTimeMillis;
  }

  public void setLagTimeMillis(Long lagTimeMillis) {
    this.lagTimeMillis = lagTimeMillis;
  }

  public Long getCurrentLagTxns() {
    return currentLagTxns;
  }

  public void setCurrentLagTxns(Long currentLagTxns) {
    this.currentLagTxns = currentLagTxns;
  }

  public String getModelerType() {
    return modelerType;
  }

  public void setModelerType(String modelerType) {
    this.modelerType = modelerType;
  }

}
