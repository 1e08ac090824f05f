/*
 * Defines the host-scoped internal "generateHostCerts" command. constructWork builds a one-step
 * sequence and picks the work from the arguments. With SSH credentials it uses
 * GenerateHostCertsCmdWork; without them it uses GenerateHostCertsNoSshCmdWork, which runs a
 * process through the host's agent. I18nKeys turns each suffix into a full message key, and both
 * works use these keys for their results and descriptions.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.AbstractHostCmdWorkCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.google.common.collect.Lists;

import java.util.List;

public class GenerateHostCertsCommand
    extends AbstractHostCmdWorkCommand<GenerateHostCertsCommandArgs> {
  public static final String COMMAND_NAME = "generateHostCerts";

  /**
   * Every key takes zero message arguments, because each constant uses the one-argument
   * constructor.
   */
  public enum I18nKeys implements I18nKey {
    SSH_HELP(".ssh.help"),
    NO_SSH_HELP(".noSsh.help"),
    NAME(".name"),
    SUCCESS(".success"),
    FAILURE(".failure"),
    NO_SSH_ARGS(".noSshArgs"),
    NO_HOST_CERT_GEN(".noHostCertGen");

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix) {
      this(suffix, 0);
    }

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // For example, SUCCESS yields "message.command.generateHostCerts.success".
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return this.numArgs;
    }
  }

  private static final String MSG_INFIX = "generateHostCerts";
  /**
   * MSG_PREFIX is a compile-time constant, so the enum above can read it even though it is
   * declared later.
   */
  private static final String MSG_PREFIX = "message.command." + MSG_INFIX;

  private final HostHandler hostHandler;
  private final ServiceDataProvider sdp;

  public GenerateHostCertsCommand(HostHandler hostHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.hostHandler = hostHandler;
    this.sdp = sdp;
  }

  @Override
  public CmdWork constructWork(DbHost target,
      GenerateHostCertsCommandArgs args) throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();
    // The SSH path is chosen only when a user name is present together with a password or a
    // private key. Anything less, such as a user name alone, falls to the agent-based work.
    if (args.getUserName() != null && (args.getPassword() != null
        || args.getPrivateKey() != null)) {
      steps.add(CmdStep.of(new GenerateHostCertsCmdWork(target.getName(),
          args,
          sdp.getScmParamTrackerStore())));
    } else {
      // The no-SSH work is keyed by host id rather than by host name, and it receives the full
      // argument object.
      steps.add(CmdStep.of(new GenerateHostCertsNoSshCmdWork(target.getId(), args)));
    }
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GENERATE_HOST_CERTS;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The base value is 600 seconds; getHBAdjustedTimeout derives the effective timeout from it.
    return getHBAdjustedTimeout(600L);
  }

  @Override
  protected boolean isExclusive() {
    // Returning false marks the command as not exclusive.
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbHost target) {
    // The command is offered for every host, with no state check.
    return true;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.AUTO_TLS;
  }
}
