package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

/**
 * Read-only NameNode namesystem metrics; boxed return types let a value missing from the source
 * come back as null.
 */
public interface FsNamesystemMXBean {
  /**
   * @return the state of the filesystem: e.g. "safemode" if in
   *         safemode, else "Operational".
   */
  String getFSState();

  /**
   * Get the total number of blocks in the system.
   *
   * @return the total number of blocks
   */
  Long getBlocksTotal();

  /**
   * Returns the capacity in bytes of the filesystem.
   *
   * @return the capacity in bytes of the filesystem
   */
  Long getCapacityTotal();

  /**
   * Returns the remaining capacity in bytes as
   * computed using the heartbeats from the
   * DataNodes.
   *
   * @return the remaining capacity in bytes
   */
  Long getCapacityRemaining();

  /**
   * Returns the used capacity in bytes of the filesystem.
   *
   * @return the used capacity in bytes of the filesystem
   */
  Long getCapacityUsed();

  /**
   * Get the total number of files in the system.
   *
   * @return the total number of files in the system
   */
  Long getFilesTotal();

  /**
   * Get the number of pending replication blocks.
   *
   * @return the number of pending replication blocks
   */
  Long getPendingReplicationBlocks();

  /**
   * Get the total number of blocks in the system that need replication.
   *
   * @return the total number of blocks in the system that need replication
   */
  Long getUnderReplicatedBlocks();

  /**
   * Get the number of scheduled replication blocks.
   *
   * @return The NameNode-specific number of pending replication blocks.
   */
  Long getScheduledReplicationBlocks();

  /**
   * Get the total number of data nodes actively involved in writes.
   *
   * @return the total number of data nodes that are alive and active writers
   */
  Integer getTotalLoad();

  /**
   * Get the total number of live data nodes on this name node.
   *
   * @return the number of live data nodes
   */
  Integer getNumLiveDataNodes();

  /**
   * Get the total number of dead data nodes on this name node.
   *
   * @return the number of dead data nodes
   */
  Integer getNumDeadDataNodes();
}
