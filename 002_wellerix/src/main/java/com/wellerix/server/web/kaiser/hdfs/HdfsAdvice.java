/*
 * Builds, once at class load, an immutable table from the unique names of twenty-one HDFS health
 * tests to their HealthAdvice entries. Each entry pairs an advice key with the descriptor's
 * description key and names the configuration parameters tied to that test, drawn from
 * MonitoringParams and, for two tests, HdfsParams. Two entries also carry lists of CommandInfo
 * values. The static block fills a builder and publishes the result through the public field.
 */
package com.wellerix.server.web.kaiser.hdfs;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.NameNodeSafemodeCommand;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class HdfsAdvice {
  /**
   * Assigned once by the static block; the built ImmutableMap rejects any later put or remove.
   */
  public static final ImmutableMap<String, HealthAdvice> all;
  static {
    // The builder keeps insertion order, so the built map iterates in the order of the puts below;
    // it also rejects null keys and values.
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();
    // The advice key is written out by hand and does not mirror the descriptor constant
    // (HDFS_HA_NAMENODE_HEALTH versus advice.hdfs_namenode_health), so it cannot be derived from
    // the constant name. This entry lists four parameters after the two keys, the most of any
    // entry here.
    b.put(
        HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_namenode_health",
            HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH.getDescriptionKey(),
            MonitoringParams.HDFS_NAMENODE_HEALTH_ENABLED,
            MonitoringParams.HDFS_STANDBY_NAMENODE_HEALTH_ENABLED,
            MonitoringParams.HDFS_ACTIVE_NAMENODE_DETECTION_WINDOW,
            MonitoringParams.HDFS_NAMENODE_ACTIVATION_STARTUP_TOLERANCE));
    // Most entries follow this shape: the two keys and a single thresholds or enable parameter.
    b.put(
        HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_free_space_remaining",
            HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING.getDescriptionKey(),
            MonitoringParams.HDFS_FREE_SPACE_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_blocks_with_corrupt_replicas",
            HdfsTestDescriptors.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS.getDescriptionKey(),
            MonitoringParams.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.HDFS_MISSING_BLOCKS.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_missing_blocks",
            HdfsTestDescriptors.HDFS_MISSING_BLOCKS.getDescriptionKey(),
            MonitoringParams.HDFS_MISSING_BLOCK_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.HDFS_UNDER_REPLICATED_BLOCKS.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_under_replicated_blocks",
            HdfsTestDescriptors.HDFS_UNDER_REPLICATED_BLOCKS.getDescriptionKey(),
            MonitoringParams.HDFS_UNDER_REPLICATED_BLOCK_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.HDFS_CANARY_HEALTH.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_canary_health",
            HdfsTestDescriptors.HDFS_CANARY_HEALTH.getDescriptionKey(),
            MonitoringParams.HDFS_CANARY_HEALTH_ENABLED));
    // Here two lists come between the description key and the parameter. The first holds one
    // CommandInfo built from a literal command name and a message key, and the second is empty.
    // The command name is a plain string, so nothing in this class ties it to a command class,
    // unlike the safe mode entry below.
    b.put(
        HdfsTestDescriptors.NAME_NODE_UPGRADE_STATUS.getUniqueName(),
        new HealthAdvice(
            "advice.name_node_upgrade_status",
            HdfsTestDescriptors.NAME_NODE_UPGRADE_STATUS.getDescriptionKey(),
            ImmutableList.of(
                new HealthAdvice.CommandInfo("HdfsFinalizeUpgrade", "message.command.service.hdfs.finalizeUpgrade.name")),
            ImmutableList.of(),
            MonitoringParams.NAMENODE_UPGRADE_STATUS_ENABLED));
    b.put(
        HdfsTestDescriptors.NAME_NODE_ROLLING_UPGRADE_STATUS.getUniqueName(),
        new HealthAdvice(
            "advice.name_node_rolling_upgrade_status",
            HdfsTestDescriptors.NAME_NODE_ROLLING_UPGRADE_STATUS.getDescriptionKey(),
            MonitoringParams.NAMENODE_ROLLING_UPGRADE_STATUS_ENABLED));
    b.put(
        HdfsTestDescriptors.NAME_NODE_DIRECTORY_FAILURES.getUniqueName(),
        new HealthAdvice(
            "advice.name_node_directory_failures",
            HdfsTestDescriptors.NAME_NODE_DIRECTORY_FAILURES.getDescriptionKey(),
            MonitoringParams.NAMENODE_DIRECTORY_FAILURES_THRESHOLDS));
    // Both CommandInfo values take their name and message key from
    // NameNodeSafemodeCommand.Operation, so a rename there carries through to this advice. The
    // second list is again empty, and two parameters follow.
    b.put(
        HdfsTestDescriptors.NAME_NODE_SAFE_MODE.getUniqueName(),
        new HealthAdvice(
            "advice.name_node_safe_mode",
            HdfsTestDescriptors.NAME_NODE_SAFE_MODE.getDescriptionKey(),
            ImmutableList.of(new HealthAdvice.CommandInfo(NameNodeSafemodeCommand.Operation.ENTER.getCommandName(), NameNodeSafemodeCommand.Operation.ENTER.getCommandNameKey()),
                    new HealthAdvice.CommandInfo(NameNodeSafemodeCommand.Operation.LEAVE.getCommandName(), NameNodeSafemodeCommand.Operation.LEAVE.getCommandNameKey())),
            ImmutableList.of(),
            MonitoringParams.NAMENODE_SAFE_MODE_ENABLED,
            MonitoringParams.NAMENODE_STARTUP_TOLERANCE));
    b.put(
        HdfsTestDescriptors.NAME_NODE_HA_CHECKPOINT_AGE.getUniqueName(),
        new HealthAdvice(
            "advice.name_node_ha_checkpoint_age",
            HdfsTestDescriptors.NAME_NODE_HA_CHECKPOINT_AGE.getDescriptionKey(),
            MonitoringParams.NAMENODE_CHECKPOINT_AGE_THRESHOLDS,
            MonitoringParams.NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.NAME_NODE_RPC_LATENCY.getUniqueName(),
        new HealthAdvice(
            "advice.name_node_rpc_latency",
            HdfsTestDescriptors.NAME_NODE_RPC_LATENCY.getDescriptionKey(),
            MonitoringParams.NAMENODE_RPC_LATENCY_THRESHOLDS,
            MonitoringParams.NAMENODE_RPC_LATENCY_WINDOW));
    b.put(
        HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING.getUniqueName(),
        new HealthAdvice(
            "advice.data_node_free_space_remaining",
            HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING.getDescriptionKey(),
            MonitoringParams.DATANODE_FREE_SPACE_THRESHOLDS));
    // NAMENODE_STARTUP_TOLERANCE is listed here as well as in the safe mode entry, so one
    // parameter constant may back several advice entries. The map keys, not the parameters, must
    // be unique.
    b.put(
        HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY.getUniqueName(),
        new HealthAdvice(
            "advice.data_node_ha_connectivity",
            HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY.getDescriptionKey(),
            MonitoringParams.DATANODE_CONNECTIVITY_HEALTH_ENABLED,
            MonitoringParams.DATANODE_CONNECTIVITY_TOLERANCE,
            MonitoringParams.NAMENODE_STARTUP_TOLERANCE));
    b.put(
        HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES.getUniqueName(),
        new HealthAdvice(
            "advice.data_node_volume_failures",
            HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES.getDescriptionKey(),
            MonitoringParams.DATANODE_VOLUME_FAILURES_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT.getUniqueName(),
        new HealthAdvice(
            "advice.data_node_block_count",
            HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT.getDescriptionKey(),
            MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS));
    // The second parameter comes from HdfsParams rather than MonitoringParams, so one entry may
    // mix parameter classes.
    b.put(
        HdfsTestDescriptors.DATA_NODE_TRANSCEIVERS_USAGE.getUniqueName(),
        new HealthAdvice(
            "advice.data_node_transceivers_usage",
            HdfsTestDescriptors.DATA_NODE_TRANSCEIVERS_USAGE.getDescriptionKey(),
            MonitoringParams.DATANODE_TRANSCEIVERS_USAGE_THRESHOLDS,
            HdfsParams.DATANODE_TRANSFER_THREADS_MAX));
    // As with the NameNode health entry, the advice key spelling (journalnode) differs from the
    // constant name (JOURNAL_NODE), so keys must be copied exactly.
    b.put(
        HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS.getUniqueName(),
        new HealthAdvice(
            "advice.journalnode_sync_status",
            HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS.getDescriptionKey(),
            MonitoringParams.JOURNALNODE_SYNC_STATUS_ENABLED,
            MonitoringParams.JOURNALNODE_SYNC_STATUS_STARTUP_TOLERANCE));
    b.put(
        HdfsTestDescriptors.JOURNAL_NODE_FSYNC_LATENCY.getUniqueName(),
        new HealthAdvice(
            "advice.journalnode_fsync_latency",
            HdfsTestDescriptors.JOURNAL_NODE_FSYNC_LATENCY.getDescriptionKey(),
            MonitoringParams.JOURNALNODE_FSYNC_LATENCY_THRESHOLDS));
    b.put(
        HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS.getUniqueName(),
        new HealthAdvice(
            "advice.namenode_journal_node_sync_status",
            HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS.getDescriptionKey(),
            MonitoringParams.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_THRESHOLDS));
    // Pairs an enable flag from MonitoringParams with the default erasure coding policy parameter
    // from HdfsParams.
    b.put(
        HdfsTestDescriptors.HDFS_VERIFY_EC_WITH_TOPOLOGY.getUniqueName(),
        new HealthAdvice(
            "advice.hdfs_verify_ec_with_topology",
            HdfsTestDescriptors.HDFS_VERIFY_EC_WITH_TOPOLOGY.getDescriptionKey(),
            MonitoringParams.HDFS_VERIFY_EC_WITH_TOPOLOGY_ENABLED,
            HdfsParams.ERASURE_CODING_DEFAULT_POLICY));
    // build() throws IllegalArgumentException if two puts share a unique name. Thrown from this
    // static block, that would fail loading the class, so each new entry needs a descriptor not
    // already used above.
    all = b.build();
  }
}
