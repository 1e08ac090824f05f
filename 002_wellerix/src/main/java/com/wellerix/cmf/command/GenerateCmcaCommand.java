/*
 * Defines the global GenerateCMCACommand, whose work is built as a sequence of steps. The first
 * step is the CMCA generation work from GenerateCmcaCmdWork. Next comes one host-certificate step
 * for each host found. Last come TLS configuration steps, either for all services plus a Kerberos
 * reconfigure step per cluster, or for the management services only. The localized texts come from
 * the I18nKeys message keys.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate CMCA and the host certificates.
 */
public class GenerateCmcaCommand extends AbstractGlobalCmdWorkCommand<GenerateCmcaCmdArgs> {
  private static Logger LOG = LoggerFactory.getLogger(GenerateCmcaCommand.class);

  public static final String COMMAND_NAME = "GenerateCMCACommand";
  private static final String MSG_INFIX = "generateCmca";
  private static final String MSG_PREFIX = "message.command.generateCmca";

  /**
   * Each constant pairs a message key under the command prefix with the number of arguments it
   * takes. GEN_CMCA_FAILED and BAD_COMMAND take one argument, the stack trace supplied by
   * GenerateCmcaCmdWork; the others take none.
   */
  public static enum I18nKeys implements I18nKey {
    HELP(MSG_PREFIX + ".help", 0),
    NAME(MSG_PREFIX + ".name", 0),
    SUCCESS(MSG_PREFIX + ".success", 0),
    GEN_CMCA_FAILED(MSG_PREFIX + ".genCmcaFailed", 1),
    BAD_COMMAND(MSG_PREFIX + ".badCommand", 1),
    NO_CUSTOM_CERTS(MSG_PREFIX + ".noCustomCerts", 0);

    private final String key;
    private final int numArgs;

    I18nKeys(String key, int numArgs) {
      this.key = key;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  /**
   * Kept so the host-certificate steps can get the param tracker store and the Kerberos steps can
   * receive the provider.
   */
  private ServiceDataProvider sdp;

  public GenerateCmcaCommand(final ServiceDataProvider sdp) {
    super(sdp);
    this.sdp = sdp;
  }

  @Override
  public boolean changesRoleState() {
    return false;
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GENERATE_CMCA;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  /**
   * Offered for any target with no further check.
   */
  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public CmdWork constructWork(DbNull target, GenerateCmcaCmdArgs args)
      throws CmdNoopException {

    List<CmdStep> steps = Lists.newArrayList();

    // Generate CMCA
    steps.add(CmdStep.of(new GenerateCmcaCmdWork(args)));
    // Generate Host certs for all hosts
    List<DbHost> hosts =
        CmfEntityManager.currentCmfEntityManager().findAllHosts();

    // A null host list adds no host steps. Otherwise each host gets its own
    // GenerateHostCertsCommandArgs built from the same args; for example, three hosts give the CA
    // step plus three host steps before the TLS configuration steps.
    if (hosts != null) {
      for (DbHost host : hosts) {
        GenerateHostCertsCommandArgs hostArgs =
            new GenerateHostCertsCommandArgs(args);
        steps.add(CmdStep.of(new GenerateHostCertsCmdWork(host.getName(), hostArgs, sdp.getScmParamTrackerStore())));
      }
    }
    // With two clusters this appends the all-services step and then whatever Kerberos steps
    // addReconfigureKerberosStep adds for each cluster, all after the host-certificate steps.
    if (args.isConfigureAllServices()) {
      steps.add(CmdStep.of(ConfigureAutoTlsServicesCmdWork.forAllServices()));
      List<DbCluster> clusters =  CmfEntityManager.currentCmfEntityManager().findAllClusters();
      if (clusters != null) {
        for (DbCluster cluster: clusters) {
          ConfigureAutoTlsServicesCommand.addReconfigureKerberosStep(cluster, sdp, steps, true);
        }
      }
    }
    else {
      steps.add(CmdStep.of(ConfigureAutoTlsServicesCmdWork.forMgmt()));
    }

    // The steps are wrapped in the order they were added, so the CMCA step comes first and the TLS
    // configuration steps come last.
    return SeqCmdWork.of(steps);
  }
}
