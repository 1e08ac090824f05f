/*
 * Runs one caller-supplied HBase shell payload as an internal command, with ROLE_USER authority.
 * It is available only when the handler finds a running or busy master. The single argument is
 * logged and passed unchanged to HBaseReplicationCmdWork.hbaseShellCommand, which builds the work.
 * The success message takes only the service display name.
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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseShellCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(HBaseShellCommand.class);
  /**
   * The handler is used only to find a running or busy master for the availability check.
   */
  private final HbaseServiceHandler sh;
  public static final String COMMAND_NAME = "hbase shell command";

  public HBaseShellCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_SHELL_COMMAND;
  }

  @Override
  public String getAuthority() {
    // Any caller with ROLE_USER can request this command.
    return "ROLE_USER";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    if (null == sh.getRunningOrBusyMaster(service)) {
      return getUnavailableMessage(service);
    }
    return null;
  }

  public CmdWork constructWork(DbService service, SvcCmdArgs cmdArgs) {
    // Exactly one argument is accepted; any other count throws IllegalArgumentException before the
    // payload is read.
    Preconditions.checkArgument(cmdArgs.args.size() == 1);
    List<String> commandArgs = cmdArgs.getArgs();
    String payload = commandArgs.get(0);
    // The full payload text is written to the info log.
    LOG.info("payload " + payload);
    return HBaseReplicationCmdWork.hbaseShellCommand(service, payload);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.shellCommand";
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service, SvcCmdArgs arg) {
    // The success message takes one argument, the service display name.
    return ImmutableList.of(service.getDisplayName());
  }

  private MessageWithArgs getUnavailableMessage(DbService service) {
    // The unavailability message takes the service display name as its only argument.
    return MessageWithArgs.of("message.command.service.hbase.table.runningMaster", service.getDisplayName());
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

}
