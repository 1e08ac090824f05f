package com.wellerix.cmf.security;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.DeleteCredentialsCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;

/**
 * Deletes the Kerberos credentials of one cluster's roles, by running the global
 * {@link DeleteCredentialsCommand} for that cluster.
 */
public class ClusterDeleteCredentialsCommand extends AbstractClusterCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "ClusterDeleteCredentials";

  public ClusterDeleteCredentialsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  /** The API issues this command by its purpose. */
  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.CLUSTER_DELETE_CREDENTIALS;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DELETE_CREDENTIALS;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.deleteCredentials";
  }

  /** Offered for every cluster: the global command it runs finds the credentials to delete. */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    return null;
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, CmdArgs args) throws CmdNoopException {
    DeleteCredentialsCmdArgs deleteArgs = new DeleteCredentialsCmdArgs();
    deleteArgs.setClusterName(cluster.getName());
    return ExecGlobalCmdWork.of(DeleteCredentialsCommand.COMMAND_NAME, deleteArgs);
  }
}
