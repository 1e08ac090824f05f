package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

/**
 * An interface that follows the JMX getter-method bean pattern. Note that this
 * is not convenient for use, as it is difficult to get values out of JSON
 * programmatically. Please use {@code NameNodeMXBeanWrapper} instead.
 */
public interface NameNodeMXBean {

  /**
   * The Safemode property when the NameNode is not in safe mode.
   */
  String NOT_IN_SAFE_MODE = "";

  /**
   * @return the version of Hadoop being used.
   */
  String getVersion();

  /**
   * @return the used space in the NameNode.
   */
  Long getUsed();

  /**
   * @return the free space in the NameNode.
   */
  Long getFree();

  /**
   * @return the total available space in the NameNode.
   */
  Long getTotal();

  /**
   * @return information about whether the NameNode is in safe mode.
   */
  String getSafemode();

  /**
   * @return if the upgrade has been finalized.
   */
  Boolean isUpgradeFinalized();

  /**
   * @return information on the state of the rolling upgrade
   */
  Object getRollingUpgradeStatus();

  /**
   * @return the non-DFS-used space in the NameNode.
   */
  Long getNonDfsUsedSpace();

  /**
   * @return the percent of the DFS filesystem in use.
   */
  Float getPercentUsed();

  /**
   * @return the percent of the DFS filesystem available.
   */
  Float getPercentRemaining();

  /**
   * @return the used space in the block pool.
   */
  Long getBlockPoolUsedSpace();

  /**
   * @return the percent of the block pool space used.
   */
  Float getPercentBlockPoolUsed();

  /**
   * @return the total number of blocks.
   */
  Long getTotalBlocks();

  /**
   * @return the total number of files.
   */
  Long getTotalFiles();

  /**
   * @return the number of missing blocks.
   */
  Long getNumberOfMissingBlocks();

  /**
   * @return the number of threads.
   */
  Integer getThreads();

  /**
   * @return the live nodes (stored as a JSON string).
   */
  String getLiveNodes();

  /**
   * @return the dead nodes (stored as a JSON string).
   */
  String getDeadNodes();

  /**
   * @return the decommissioning nodes (stored as a JSON string).
   */
  String getDecomNodes();

  /**
   * @return the cluster ID.
   */
  String getClusterId();

  /**
   * @return the block pool ID.
   */
  String getBlockPoolId();

  /**
   * @return the NameDir statuses (stored as a JSON string).
   */
  String getNameDirStatuses();

  /**
   * @return the journal transaction information (stored as a JSON string).
   */
  String getJournalTransactionInfo();

  /**
   * @return the result of the EC with topology validation for the cluster (stored
   * as a JSON string).
   */
  String getVerifyECWithTopologyResult();

}
