/*
 * Internal service command that removes an HBase replication peer on the remote source cluster. It
 * builds HBaseRemoteCmdWork with a single remove_peer step. The command is not exclusive, is
 * available for every target and reports the BDR feature.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class HBaseRemovePeerRemoteCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "hbase remove_peer remote command";

  protected HBaseRemovePeerRemoteCommand (ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws CmdNoopException {
    // The cast assumes callers pass HBaseReplicationCmdArgs; any other SvcCmdArgs throws
    // ClassCastException here.
    HBaseReplicationCmdArgs hbaseReplicationCmdArgs = (HBaseReplicationCmdArgs) args;

    // For peer id p1 the payload is remove_peer 'p1';.
    return HBaseRemoteCmdWork.builder(hbaseReplicationCmdArgs)
            .removePeer().build();
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.replication.removePeerRemoteCmd";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_REMOVE_PEER_COMMAND;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }
}
