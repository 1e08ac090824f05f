/*
 * Turns the operations listed in HBaseReplicationCmdArgs into one sequential work. constructWork
 * walks the operation list in order, and collectCmdWorks maps each operation to its works. Each
 * work becomes a CmdStep, and the steps run as a SeqCmdWork. Creating a schedule validates the
 * cluster key, adds a disabled peer with table replication, then enables the peer. A peer state
 * update enables or disables the peer, and a table update sets the peer table CFs and disables
 * replication for the listed tables; when no steps result, the command is reported as a no-op.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.model.HBasePeerState;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs the HBase replication operations requested in {@link HBaseReplicationCmdArgs}
 * (creating a schedule, changing the peer state, updating the peer tables) as a
 * sequence of remote works.
 */
public class HBaseReplicationCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
    public static final String COMMAND_NAME = "hbase replication remote command";

    public enum I18nKeys implements I18nKey {
        NOOP("noop", 0);

        private final String key;
        private final int argc;

        I18nKeys(String key, int argc) {
            // Message prefix for the service.
            this.key = "message.command.service.hbase.replication." + key;
            this.argc = argc;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public int getNumArgs() {
            return argc;
        }
    }

    public HBaseReplicationCommand(ServiceDataProvider sdp) {
        super(sdp);
    }

    @Override
    public CmdWork constructWork(DbService target, SvcCmdArgs args)
            throws CmdNoopException {
        // Only HBaseReplicationCmdArgs is accepted; any other SvcCmdArgs fails the cast with
        // ClassCastException.
        HBaseReplicationCmdArgs cmdArgs = (HBaseReplicationCmdArgs) args;
        // Steps keep the order of the operation list and of the works within each operation, and a
        // repeated operation adds its works again.
        List<HBaseReplicationCmdArgs.HBaseReplicationOperation> replicationOperations = cmdArgs.getReplicationOperations();
        // Chain the works of all requested operations.
        List<CmdStep> allSteps = replicationOperations.stream()
                .map(replicationOperation -> collectCmdWorks(replicationOperation, cmdArgs))
                .flatMap(Collection::stream)
                .map(cmdWork -> CmdStep.of(cmdWork))
                .collect(Collectors.toList());
        // Reached when the operation list is empty, or when every operation is UPDATE_PEER_STATE
        // with a peer state that is neither ENABLED nor DISABLED, such as null.
        if (allSteps.isEmpty()) {
            throw new CmdNoopException(MessageWithArgs.of(I18nKeys.NOOP));
        }
        // Return a sequence work.
        return SeqCmdWork.of(allSteps);
    }

    private List<CmdWork> collectCmdWorks(HBaseReplicationCmdArgs.HBaseReplicationOperation replicationOperation,
            HBaseReplicationCmdArgs cmdArgs) {
        List<CmdWork> cmdWorks;
        // A null operation makes the switch throw NullPointerException; the default branch fires
        // only for enum constants not listed here.
        switch (replicationOperation) {
            case CREATE_SCHEDULE:
                cmdWorks = collectCreateScheduleCmdWorks(cmdArgs);
                break;
            case UPDATE_PEER_STATE:
                cmdWorks = collectUpdatePeerStateCmdWorks(cmdArgs);
                break;
            case UPDATE_PEER_TABLES:
                cmdWorks = collectUpdatePeerTablesCmdWorks(cmdArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown HBase replication operation: " + replicationOperation);
        }
        return cmdWorks;
    }

    private List<CmdWork> collectCreateScheduleCmdWorks(HBaseReplicationCmdArgs cmdArgs) {
        List<CmdWork> createScheduleCmdWorks = new ArrayList<>();
        // These works should be chained.
        createScheduleCmdWorks.add(new HBaseValidateClusterKeyRemoteCmdWork(cmdArgs));
        // The peer is added in DISABLED state together with table replication, and it is enabled
        // only by the next work, which runs after this one in the sequence.
        createScheduleCmdWorks.add(HBaseRemoteCmdWork.builder(cmdArgs)
                .addPeer(HBasePeerState.DISABLED)
                .enableTableReplication(cmdArgs.getTables())
                .build());
        createScheduleCmdWorks.add(HBaseRemoteCmdWork.builder(cmdArgs)
                .enablePeer()
                .build());
        return createScheduleCmdWorks;
    }

    public List<CmdWork> collectUpdatePeerStateCmdWorks(HBaseReplicationCmdArgs cmdArgs) {
        List<CmdWork> updatePeerStateCmdWorks = new ArrayList<>();
        // Any other state, including null, yields an empty list and thus no step for this
        // operation.
        if (cmdArgs.getPeerState() == HBasePeerState.ENABLED) {
            updatePeerStateCmdWorks.add(HBaseRemoteCmdWork.builder(cmdArgs)
                    .enablePeer()
                    .build());
        } else if (cmdArgs.getPeerState() == HBasePeerState.DISABLED) {
            updatePeerStateCmdWorks.add(HBaseRemoteCmdWork.builder(cmdArgs)
                    .disablePeer()
                    .build());
        }
        return updatePeerStateCmdWorks;
    }

    private List<CmdWork> collectUpdatePeerTablesCmdWorks(HBaseReplicationCmdArgs cmdArgs) {
        // A single work makes both changes: it sets the peer table CFs, then disables replication
        // for the tables in tableNamesToDisable.
        List<CmdWork> updatePeerTablesCmdWorks = new ArrayList<>();
        // These works should be chained.
        updatePeerTablesCmdWorks.add(HBaseRemoteCmdWork.builder(cmdArgs)
                .setPeerTableCFs()
                .disableTableReplication(cmdArgs.getTableNamesToDisable())
                .build());
        return updatePeerTablesCmdWorks;
    }

    @Override
    protected String getMsgKeyInfix() {
        // Infix used to build this command's message keys.
        return "service.hbase.replication.remoteCmd";
    }

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
        return CommandEventCode.EV_HBASE_REPLICATION_COMMAND;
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
        // The replication command is an internal command.
        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbService service) {
        // The only availability requirement is a non-null service; no role state is checked.
        if (service == null) {
            return getUnavailableMessage();
        }
        return null;
    }
}
