/*
 * Sets up HBase replication credentials between a source peer's HBase service and the target HBase
 * service as one internal command. It first runs the "check" operation of
 * HBaseReplicationSetupAdminCommand on the source peer and then locally, storing each result in
 * the context bag. Only when both bag values are "true" does a nested sequence run. That sequence
 * creates a directory, generates a keystore at a fixed HDFS path and copies it to the source. It
 * then runs "init" on the peer and then on the target.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.model.ApiHBaseReplicationSetupCommandArgs;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ConditionalAllCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdAndSetBagWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseReplicationSetupCommand extends AbstractServiceCmdWorkCommand<HBaseReplicationSetupCommand.HBaseReplicationSetupCommandArgs> {

  /**
   * Bag keys written by the remote and local check steps and read by the conditional setup step.
   */
  private static final String LOCAL_WAS_CLEAR = "LOCAL_WAS_CLEAR";
  private static final String REMOTE_WAS_CLEAR = "REMOTE_WAS_CLEAR";
  /**
   * Operation names shared with HBaseReplicationSetupAdminCommand, which dispatches on these exact
   * strings.
   */
  public static final String CHECK_OP = "check";
  public static final String INIT_OP = "init";
  /**
   * The keystore is generated at this HDFS path. Copying and both init steps then refer to
   * this HDFS path.
   */
  private static final String CREDENTIALS_JCEKS_HDFS = "/hbase-replication/credentials.jceks";

  /**
   * of() rejects a null keystore password, replication user, source reference or peer definition
   * name. The source reference provides the peer, cluster and service names.
   */
  public static class HBaseReplicationSetupCommandArgs extends SvcCmdArgs {
    public String keystorePassword;
    public String replicationUser;
    public String sourcePeer;
    public String sourceCluster;
    public String sourceService;
    public String cmPeerDefinitionName;

    public static HBaseReplicationSetupCommandArgs of(ApiHBaseReplicationSetupCommandArgs apiHBaseReplicationSetupCommandArgs) {
      Preconditions.checkNotNull(apiHBaseReplicationSetupCommandArgs.getKeystorePassword(), "keystore password cannot be null");
      Preconditions.checkNotNull(apiHBaseReplicationSetupCommandArgs.getReplicationUser(), "replication user cannot be null");
      Preconditions.checkNotNull(apiHBaseReplicationSetupCommandArgs.getSourceRef(), "source cannot be null");
      Preconditions.checkNotNull(apiHBaseReplicationSetupCommandArgs.getCmPeerDefinitionName(), "source peer cannot be null");

      HBaseReplicationSetupCommandArgs args = new HBaseReplicationSetupCommandArgs();
      args.keystorePassword = apiHBaseReplicationSetupCommandArgs.getKeystorePassword();
      args.replicationUser = apiHBaseReplicationSetupCommandArgs.getReplicationUser();
      args.sourcePeer = apiHBaseReplicationSetupCommandArgs.getSourceRef().getPeerName();
      args.sourceCluster = apiHBaseReplicationSetupCommandArgs.getSourceRef().getClusterName();
      args.sourceService = apiHBaseReplicationSetupCommandArgs.getSourceRef().getServiceName();
      args.cmPeerDefinitionName = apiHBaseReplicationSetupCommandArgs.getCmPeerDefinitionName();
      return args;
    }
  }

  private static Logger Log = LoggerFactory.getLogger(HBaseReplicationSetupCommand.class);

  public static final String COMMAND_NAME = "HBaseReplicationSetupCommand";

  /**
   * Used only by the availability check to find a master.
   */
  private final HbaseServiceHandler sh;

  protected HBaseReplicationSetupCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_REPLICATION_SETUP;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.replication.setup";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // The command is unavailable when the target has no running or busy master; the message reuses
    // HBaseCreateSnapshotCommand's key with the service display name.
    return null == sh.getRunningOrBusyMaster(service) ?
        MessageWithArgs.of(HBaseCreateSnapshotCommand.I18nKeys.RUNNING_MASTER,
            service.getDisplayName()) : null;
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
  public CmdWork constructWork(DbService target,
                               HBaseReplicationSetupCommandArgs args)
      throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();


    // check that the remote peer has no replication setup yet
    steps.add(CmdStep.of(HBaseReplicationSetupAdminCommand.RemoteHBaseReplicationSetupAdmin.of(args.sourcePeer, args.sourceCluster, args.sourceService, SvcCmdArgs.of(CHECK_OP), REMOTE_WAS_CLEAR), true));



    // Runs the admin command's check locally with LOCAL_WAS_CLEAR as its bag key, so the local
    // result sits beside the remote one.
    steps.add(CmdStep.of(ExecSvcCmdAndSetBagWork.of(target,
            HBaseReplicationSetupAdminCommand.COMMAND_NAME,
            SvcCmdArgs.of(CHECK_OP)
            , LOCAL_WAS_CLEAR), true));

    // Order matters: the directory must exist before the keystore is generated at
    // CREDENTIALS_JCEKS_HDFS. That file must exist before it is copied to the source, and both
    // init steps refer to the same path on each side.
    List<CmdStep> setupSteps = Lists.newArrayList();


    // These steps run target-service commands looked up by the given names; the keystore password
    // is passed only to the generation step.
    setupSteps.add(CmdStep.of(ExecSvcCmdWork.of(target, "CreateHBaseReplicationDir", SvcCmdArgs.of())));
    setupSteps.add(CmdStep.of(ExecSvcCmdWork.of(target, "hbase replication security command", SvcCmdArgs.of(args.keystorePassword, CREDENTIALS_JCEKS_HDFS))));
    setupSteps.add(CmdStep.of(ExecSvcCmdWork.of(target, "remote hdfs copy command", SvcCmdArgs.of(CREDENTIALS_JCEKS_HDFS, CREDENTIALS_JCEKS_HDFS, args.sourcePeer, args.sourceCluster, args.sourceService))));

    // Now configure the remote peer.

    setupSteps.add(CmdStep.of(HBaseReplicationSetupAdminCommand.RemoteHBaseReplicationSetupAdmin.of(args.sourcePeer, args.sourceCluster, args.sourceService, SvcCmdArgs.of(INIT_OP, args.replicationUser, CREDENTIALS_JCEKS_HDFS, args.cmPeerDefinitionName))));

    // destination: configure the credentials
    setupSteps.add(CmdStep.of(ExecSvcCmdWork.of(target, HBaseReplicationSetupAdminCommand.COMMAND_NAME, SvcCmdArgs.of(INIT_OP, args.replicationUser, CREDENTIALS_JCEKS_HDFS, args.cmPeerDefinitionName))));

    // The setup sequence runs only if both check entries equal "true". If either side already
    // holds auxiliary info, its check stores "false" and the sequence is skipped with the
    // already-done message.
    steps.add(CmdStep.of(ConditionalAllCmdWork.onBag(SeqCmdWork.of(setupSteps), Lists.newArrayList(REMOTE_WAS_CLEAR, LOCAL_WAS_CLEAR), Lists.newArrayList(String.valueOf(Boolean.TRUE), String.valueOf(Boolean.TRUE)), "message.command.service.hbase.replication.setup.already-done")));

    // Overall order: remote check, local check, then the conditional setup.
    return SeqCmdWork.of(steps);
  }
}
