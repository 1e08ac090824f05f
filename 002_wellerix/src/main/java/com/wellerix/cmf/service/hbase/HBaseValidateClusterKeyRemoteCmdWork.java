package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;

import java.util.List;

/**
 * First step of setting up HBase replication: lists the peers of the source HBase and fails when
 * one of them already replicates to the cluster key being added. Cluster keys are compared
 * without regard to case; peer IDs are not compared.
 */
public class HBaseValidateClusterKeyRemoteCmdWork extends HBaseListPeersRemoteCmdWork {

  public HBaseValidateClusterKeyRemoteCmdWork() {
  }

  public HBaseValidateClusterKeyRemoteCmdWork(HBaseReplicationCmdArgs args) {
    super(args);
  }

  @Override
  protected WorkOutput processResult(CmdWorkCtx ctx, List<HBasePeer> hbasePeers) {
    String clusterKey = getCmdArgs().getHbaseClusterKey();
    for (HBasePeer peer : hbasePeers) {
      if (peer.getClusterKey().equalsIgnoreCase(clusterKey)) {
        return WorkOutputs.failure(ctx.getCommandId(),
            "message.hbase.replication.clusterKeyClash", clusterKey, peer.getId());
      }
    }
    return WorkOutputs.success("message.hbase.replication.clusterKeyValid", clusterKey);
  }
}
