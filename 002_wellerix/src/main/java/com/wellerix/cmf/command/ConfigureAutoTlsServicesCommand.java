/*
 * Defines the cluster command that enables Auto-TLS on a cluster's existing services, together
 * with its message keys, availability check and step list. constructWork builds a sequence that
 * first runs ConfigureAutoTlsServicesCmdWork for the target cluster. When the cluster has HDFS and
 * needs credentials, it then adds a scattered batch of Kerberos port and SASL changes. The
 * Kerberos step builder is public, static and takes sslNowEnabled, so it can add the matching
 * steps for either enabling or disabling TLS.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.ConfigureForKerberosCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.AutoTLSServicesType;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to enable Auto-TLS for the existing services of a cluster
 *
 */
public class ConfigureAutoTlsServicesCommand extends AbstractClusterCmdWorkCommand<BasicCmdArgs> {

  private static Logger LOG = LoggerFactory.getLogger(GenerateCmcaCommand.class);

  private static final String MSG_INFIX = "cluster.configureAutoTlsServices";
  /**
   * Keys are built as MSG_PREFIX plus an enum suffix; for example, SUCCESS gives
   * "message.command.cluster.configureAutoTlsServices.success".
   */
  private static final String MSG_PREFIX = "message.command." + MSG_INFIX;

  public static final String COMMAND_NAME = "ConfigureAutoTlsServices";

  public static enum I18nKeys implements I18nKey {

    HELP(".help", 0),
    NAME(".name", 0),
    SUCCESS(".success", 0),
    /**
     * numArgs is the number of arguments each message expects; both revision messages take one,
     * the display name of the changed entity.
     */
    REV_MSG(".revision_message", 1),
    REV_MSG_DISABLE(".revision_message_disable", 1),
    NOT_ENABLED(".notEnabled", 0), ;

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }

  }

  public ConfigureAutoTlsServicesCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster target, BasicCmdArgs args) throws CmdNoopException {

    List<CmdStep> steps = Lists.newLinkedList();

    steps.add(CmdStep.of(
        ConfigureAutoTlsServicesCmdWork.forCluster(target.getId())));

    // Appended after the Auto-TLS configuration step, so in the sequence the Kerberos
    // reconfiguration comes second.
    addReconfigureKerberosStep(target, sdp, steps, true);

    return SeqCmdWork.of(steps);
  }

  public static void addReconfigureKerberosStep(DbCluster target,
      ServiceDataProvider sdp, List<CmdStep> steps, boolean sslNowEnabled) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Reconfiguration is needed only when the cluster has an HDFS service and its cluster handler
    // reports that credentials are required; the second check is skipped when there is no HDFS.
    boolean needToReconfigure = hasHDFSInCluster(cmfEM, target) &&
        shr.get(target).requiresCredentials(shr, cmfEM, target);

    if (needToReconfigure) {
      LOG.info(String.format("%s has Kerberos enabled and will be " +
          "reconfigured to%s use SASL", target.getDisplayName(),
          sslNowEnabled ? "" : " not"));
      // With TLS on, ports come from the HDFS defaults for the cluster's CDH version; with TLS
      // off, the fixed values 1004 and 1006 are used.
      long datanodeTransceiverPort = sslNowEnabled ?
          HdfsParams.DATANODE_TRANSCEIVER_PORT.getDefaultValue(target.getCdhVersion()) : 1004;
      long datanodeWebPort = sslNowEnabled ?
          HdfsParams.DATANODE_HTTPS_PORT.getDefaultValue(target.getCdhVersion()) : 1006;
      List<CmdWork> krbWork = Lists.newArrayList();
      ConfigureForKerberosCommand.configurePortsAndSasl(target, sdp, krbWork,
          datanodeTransceiverPort, datanodeWebPort, sslNowEnabled);
      // All Kerberos works go into one ScatterCmdWork step; if no reconfiguration is needed, steps
      // is left unchanged.
      steps.add(CmdStep.of(ScatterCmdWork.of(krbWork)));
    }
  }

  private static boolean hasHDFSInCluster(CmfEntityManager cmfEM,
      DbCluster cluster) {
    // True when the type query yields at least one service, because getFirst returns the null
    // default on an empty result.
    return Iterables.getFirst(
        cmfEM.findServicesInClusterByType(cluster, "HDFS"),
        null) != null;
  }


  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_CONFIGURE_AUTO_TLS_SERVICES;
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
    return CommandPurpose.CONFIGURE_AUTO_TLS_SERVICES;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    // Returning null marks the command as available. Users with global authority skip the check.
    // For other users, a missing tracker store also leaves it available, and only NONE blocks it,
    // though the work itself still fails unless the value is ALL.
    if (!CurrentUser.hasGlobalAuthority(getAuthority())) {
      ScmParamTrackerStore scmParamTrackerStore =
          sdp.getScmParamTrackerStore();
      if (scmParamTrackerStore != null) {
        AutoTLSServicesType autoTlsServices =
            scmParamTrackerStore.get(ScmParams.AUTO_TLS_SERVICES);
        if (autoTlsServices.equals(AutoTLSServicesType.NONE)) {
          return MessageWithArgs.of(I18nKeys.NOT_ENABLED.getKey());
        }
      }
    }
    return null;
  }
}
