/*
 * Builds the work for turning off TLS on one cluster as a single sequence of steps: a step that
 * disables auto-TLS across the cluster's services by cluster id, then whatever Kerberos
 * reconfiguration step the shared helper adds. The nested I18nKeys enum derives every message key
 * from MSG_PREFIX. checkAvailabilityImpl returns null for every target.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterDisableTlsCommand extends AbstractClusterCmdWorkCommand<BasicCmdArgs> {
  private static Logger LOG = LoggerFactory.getLogger(ClusterDisableTlsCommand.class);

  private static final String MSG_INFIX = "cluster.disableTls";
  private static final String MSG_PREFIX = "message.command." + MSG_INFIX;
  public static final String COMMAND_NAME = "ClusterDisableTls";
  /**
   * Each key is MSG_PREFIX plus its suffix, so NAME yields
   * "message.command.cluster.disableTls.name"; numArgs is the argument count the message expects,
   * one only for REV_MSG.
   */
  public enum I18nKeys implements I18nKey {
    HELP(".help", 0),
    NAME(".name", 0),
    SUCCESS(".success", 0),
    REV_MSG(".revision_message", 1) ;

    private final String suffix;
    private final int numArgs;

    I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    public int getNumArgs() {
      return numArgs;
    }
  }

  public ClusterDisableTlsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(
      DbCluster target,
      BasicCmdArgs args) throws CmdNoopException {
    // The list is handed to SeqCmdWork in insertion order, so the auto-TLS disable step always
    // precedes anything the helper appends.
    List<CmdStep> steps = Lists.newLinkedList();
    steps.add(CmdStep.of(ConfigureAutoTlsServicesCmdWork.disableCluster(target.getId())));
    // The helper receives the list itself and may append to it, with false as its final flag.
    ConfigureAutoTlsServicesCommand.addReconfigureKerberosStep(target, sdp, steps, false);
    return SeqCmdWork.of(steps);
  }

  @Override
  public String getName() {
    return "ClusterDisableTls";
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_DISABLE_TLS;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DISABLE_TLS;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    return null;
  }
}
