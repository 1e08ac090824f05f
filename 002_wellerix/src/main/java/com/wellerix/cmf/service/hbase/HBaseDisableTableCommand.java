/*
 * Defines an internal HBase service command that disables a single table and hands the actual work
 * to HBaseTableEnableCmdWork.disable. It is offered only while the service handler reports a
 * running or busy master, and its success message names the service.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Service level command for disabling a table.
 * 
 */
public class HBaseDisableTableCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "Disable table";
  
  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  private final HbaseServiceHandler sh;
  
  public HBaseDisableTableCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }
  
  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_ENABLE_TABLE;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Null means the command is available. Without a running or busy master the caller gets the
    // table runningMaster message, which names the service.
    return sh.getRunningOrBusyMaster(service) == null ? getUnavailableMessage(service) : null;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs cmdArgs) {
    // Exactly one argument is accepted, and zero or several throw IllegalArgumentException before
    // any work is built. getOnlyElement then passes that single value on as the table.
    Preconditions.checkArgument(cmdArgs.args.size() == 1);
    return HBaseTableEnableCmdWork.disable(sh, service, Iterables.getOnlyElement(cmdArgs.args));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.disableTable";
  }

  /**
   * Only the service display name is supplied, so the table name does not appear in the success
   * message arguments.
   */
  @Override
  protected List<String> getSuccessMsgArgs(DbService service, SvcCmdArgs arg) {
    return ImmutableList.of(service.getDisplayName());
  }
  
  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Uses a literal key with one argument, the display name. The enable command uses the same key.
   */
  private MessageWithArgs getUnavailableMessage(DbService service) {
    return MessageWithArgs.of("message.command.service.hbase.table.runningMaster",
      service.getDisplayName());
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

}
