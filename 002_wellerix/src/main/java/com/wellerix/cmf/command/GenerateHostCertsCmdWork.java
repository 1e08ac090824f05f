/*
 * Generates TLS host certificates for one host over SSH and installs them. doWork checks the SSH
 * credentials and the configured generator command, then builds a certificate tarball. The tarball
 * comes from a stored per-host custom tar if one exists; otherwise the generator command is run,
 * optionally with the tar of the certificate named "__root__". The tarball is handed to a
 * HostCertConfigurator, whose configure call is retried with a growing delay. Every
 * IllegalStateException from these steps becomes a FAILURE output rather than escaping the work.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.node.HostCertConfigurator;
import com.wellerix.server.cmf.node.HostCertConfiguratorService;
import com.google.common.annotations.VisibleForTesting;

import net.schmizz.sshj.xfer.LocalSourceFile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateHostCertsCmdWork extends AbstractCmdWork {
  private static Logger LOG =
      LoggerFactory.getLogger(GenerateHostCertsCmdWork.class);
  /**
   * Total number of configure attempts, counting the first one, not only the retries.
   */
  private static final int MAX_CONFIGURE_ATTEMPTS = 3;

  private final String hostname;
  private final int port;
  private final String user;
  private final String password;
  private final String passphrase;
  private final String privateKey;
  private final String publicKey;

  private final ScmParamTrackerStore scmParamTrackerStore;

  public GenerateHostCertsCmdWork(
      String hostname,
      GenerateHostCertsCommandArgs args,
      ScmParamTrackerStore scmParamTrackerStore) {
    this.hostname = hostname;
    this.port = args.getSshPort();
    this.user = args.getUserName();
    this.password = args.getPassword();
    this.passphrase = args.getPassphrase();
    // Always null here, so the configurator never receives a public key from this work.
    this.publicKey = null;
    this.privateKey = args.getPrivateKey();
    this.scmParamTrackerStore = scmParamTrackerStore;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    LOG.info("Generating host certs for host: {}", hostname);

    // Repeats the routing test in GenerateHostCertsCommand.constructWork: a user name plus either
    // a password or a private key is required. Otherwise the work fails with NO_SSH_ARGS instead
    // of throwing.
    if (user == null || (password == null && privateKey == null)) {
      return WorkOutputs.failure(ctx.getCommandId(),
          GenerateHostCertsCommand.I18nKeys.NO_SSH_ARGS.getKey());
    }

    // The generator command comes from the SCM config value HOST_CERT_GENERATOR; a blank value
    // fails with NO_HOST_CERT_GEN before any tarball work starts.
    String command = ScmHandler.getScmConfigValue(
        ScmParams.HOST_CERT_GENERATOR,
        ctx.getCmfEM().getScmConfigProvider());
    if (StringUtils.isBlank(command)) {
      LOG.error("No host certificate generator is set.");
      return WorkOutputs.failure(ctx.getCommandId(),
          GenerateHostCertsCommand.I18nKeys.NO_HOST_CERT_GEN.getKey());
    }

    try {
      HostCertConfigurator configurator;

      LocalSourceFile hostCertTarFile;

      // A stored custom tar for this host takes precedence, and the generator command is then not
      // run at all.
      byte[] certtar = HostCertConfigurator.retrieveCustomCertTar(ctx.getCmfEM(), hostname);
      if (certtar != null) {
        hostCertTarFile = HostCertConfigurator.buildCertTarFileFromBytes(certtar);
      } else {

        // A missing "__root__" certificate leaves cmcaCertTarFile null and the generator still
        // runs. A certificate present without tar data throws, and the outer catch turns that into
        // FAILURE.
        DbCertificate cmca = ctx.getCmfEM().findCertificate("__root__");
        byte[] cmcaCertTarFile = null;
        if (cmca != null) {
          cmcaCertTarFile = cmca.getCerttar();
          if (cmcaCertTarFile == null) {
            throw new IllegalStateException(String.format(
                "Invalid CMCA in database: missing cert data", hostname));
          }
        }
        LOG.info("Using host certificate generator command: " + command);
        hostCertTarFile = buildCertTarFile(command, cmcaCertTarFile);
      }
      // Either source may yield null, and that is reported as FAILURE before any SSH connection is
      // attempted.
      if (hostCertTarFile == null) {
        LOG.error("Failed to run host cert generator command");
        return WorkOutputs.failure(ctx.getCommandId(),
            GenerateHostCertsCommand.I18nKeys.FAILURE.getKey());
      }
      // With a blank private key the password fills the credential argument; with a private key
      // the passphrase is passed in that same position instead.
      if (StringUtils.isBlank(privateKey)) {
        configurator = HostCertConfiguratorService.newConfigurator(hostname, port, user, password,
            privateKey, publicKey, hostCertTarFile);
      } else {
        configurator = HostCertConfiguratorService.newConfigurator(hostname, port, user, passphrase,
            privateKey, publicKey, hostCertTarFile);
      }
      // Trace of the retry loop: attempt 1 fails, so it sleeps 2000 ms and the delay becomes 3000.
      // Attempt 2 fails, so it sleeps 3000 ms and the delay becomes 4500. A failure on attempt 3
      // is rethrown.
      long delayMs = 2000;
      for (int i = 1; i <= MAX_CONFIGURE_ATTEMPTS; ++i) {
        try {
          configurator.configure();
          break;
        } catch (IllegalStateException e) {
          // On the last attempt the exception goes to the outer catch, which logs the stack trace
          // and returns FAILURE.
          if (i == MAX_CONFIGURE_ATTEMPTS) {
            throw e;
          }
          LOG.warn(String.format("Error generating certificates. Retrying in %d ms.", delayMs));
          try {
            Thread.sleep(delayMs);
          } catch (InterruptedException ie) {
            LOG.error("Interrupted while retrying. Exiting early.");
            return WorkOutputs.failure(ctx.getCommandId(),
                GenerateHostCertsCommand.I18nKeys.FAILURE.getKey());
          }
          // The compound assignment converts the double product back to long, so 2000 becomes 3000
          // and then 4500.
          delayMs *= 1.5;
        }
      }
    } catch (IllegalStateException e) {
      // Only IllegalStateException is caught here; other runtime exceptions from configure or the
      // tar lookup propagate out of doWork.
      LOG.error("Error generating certificates: " + ExceptionUtils.getStackTrace(e));
      return WorkOutputs.failure(ctx.getCommandId(),
          GenerateHostCertsCommand.I18nKeys.FAILURE.getKey());
    }
    return WorkOutputs.success(GenerateHostCertsCommand.I18nKeys.SUCCESS.getKey());
  }

  /**
   * This hook is protected and VisibleForTesting, so tests can override it and skip running the
   * real generator command.
   */
  @VisibleForTesting
  protected LocalSourceFile buildCertTarFile(String command, byte[] cmca) {
    return HostCertConfigurator.buildCertTarFile(command, hostname, true, cmca);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(GenerateHostCertsCommand.I18nKeys.SSH_HELP);
  }

  /**
   * This work has no cleanup or follow-up once it completes.
   */
  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Do nothing
  }
}
