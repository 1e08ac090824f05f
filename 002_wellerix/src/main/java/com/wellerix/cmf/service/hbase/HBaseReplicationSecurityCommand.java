/*
 * Runs the HBase replication security tool on a service. constructWork passes the command
 * arguments to of, which reads exactly two values, the password and the keystore file, and builds
 * an HBaseRunReplicationSecurityTool work from them. The command is offered only while the service
 * handler finds a running or busy master.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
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

/*
  This command runs the HBase replication security tool with a password
  and a keystore file.
 */
public class HBaseReplicationSecurityCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

    public static final String COMMAND_NAME = "hbase replication security command";
    private static final Logger LOG = LoggerFactory.getLogger(HBaseReplicationSecurityCommand.class);
    /**
     * Service handler, used only to find a running or busy master in the availability check.
     */
    private final HbaseServiceHandler sh;

    public HBaseReplicationSecurityCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
        super(sdp);
        this.sh = sh;
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_HBASE_REPLICATION_SECURITY_COMMAND;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbService service) {
        if (sh.getRunningOrBusyMaster(service) == null) {
            // The unavailable message names the service by its display name.
            return getUnavailableMessage(service);
        }
        return null;
    }

    /**
     * Create a {@link CmdWork} to run the HBase security setup for this hbase service
     */
    public static HBaseRunReplicationSecurityTool of(DbService service, SvcCmdArgs cmdArgs) {
        // Any size other than two fails with IllegalArgumentException. The order is fixed: the
        // password comes first and the keystore file second.
        Preconditions.checkArgument(cmdArgs.args.size() == 2);
        List<String> commandArgs = cmdArgs.getArgs();
        String password = commandArgs.get(0);
        String keystoreFile = commandArgs.get(1);

        // Only the keystore file path is logged; the password is not.
        LOG.info("keystoreFile " + keystoreFile);
        return new HBaseRunReplicationSecurityTool(service, password, keystoreFile);
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs cmdArgs) {
        // Delegates to the static of, which holds the argument checks.
        return of(service, cmdArgs);
    }

    /**
     * The resource bundle prefix for the messages of this command.
     */
    @Override
    protected String getMsgKeyInfix() {
        return "service.hbase.replicationSecurityCommand";
    }

    @Override
    protected List<String> getSuccessMsgArgs(DbService service, SvcCmdArgs arg) {
        // The success message takes one argument, the service display name.
        return ImmutableList.of(service.getDisplayName());
    }

    /**
     * Get an unavailable message.
     *
     * @param service The service
     * @return A message with args representing an unavailable message
     */
    private MessageWithArgs getUnavailableMessage(DbService service) {
        // Uses the running-master message key, with the service display name as its only argument.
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
    public CommandPurpose getPurpose() {
        return CommandPurpose.HBASE_REPLICATION_SECURITY_COMMAND;
    }
}
