package com.wellerix.cmf.command;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.ArchiveUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.TempFileUtils;
import com.wellerix.server.cmf.ClientProtocolUtils;
import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.Instant;
import org.parboiled.common.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command work that generates CMCA. This itself doesn't actually do the work of
 * generating CMCA. It instantiates a class which calls 'certmanager' to do all
 * the work.
 *
 */
public class GenerateCmcaCmdWork extends AbstractCmdWork {
  /**
   * Only the certmanager path is derived here; arguments may be changed later, for example the
   * location in doWork.
   */
  private static Logger LOG = LoggerFactory.getLogger(GenerateCmcaCmdWork.class);
  private static final String CERTMANAGER_BIN = "bin/certmanager";

  protected GenerateCmcaCmdArgs args;
  protected String certmanagerPath;

  public GenerateCmcaCmdWork(@JsonProperty("args") GenerateCmcaCmdArgs args) {
    this.args = args;
    // Resolved against the agent directory, e.g. an agent dir of /opt/agent gives
    // /opt/agent/bin/certmanager.
    this.certmanagerPath = Paths.get(Environment.getAgentDir(), CERTMANAGER_BIN).toString();
  }

  /**
   * Run the setup or setup_custom_certdir command.
   *
   * @param cmcaSetupArgs arguments for the command
   * @return the configuration of services generated from the setup command
   */
  private String runSetupCmcaCommand(List<String> cmcaSetupArgs)
      throws IOException {
    // Set only when the trusted CA certificates are passed as contents; null is passed to the
    // delete in finally otherwise.
    Path trustedCaCertsFile = null;
    try {
      // A blank value adds no flag, so certmanager runs without trusted CA certificates.
      if (StringUtils.isNotBlank(args.getTrustedCaCerts())) {
        cmcaSetupArgs.add("--trusted-ca-certs");
        if (args.isInterpretAsFilenames()) {
          cmcaSetupArgs.add(args.getTrustedCaCerts());
        }
        else {
          trustedCaCertsFile =
            TempFileUtils.writeTempFile("trusted-ca-certs", args.getTrustedCaCerts());
          cmcaSetupArgs.add(trustedCaCertsFile.toAbsolutePath().toString());
        }
      }
      CertmanagerRunner certmanager = createCertmanager();
      // The command output is the configuration text that configureCm later parses line by line.
      return new String(certmanager.runCmcaCommand(args.getLocation(), cmcaSetupArgs));
    }
    finally {
      // Runs whether certmanager succeeds or throws, so the temporary copy of the certificates is
      // removed either way.
      TempFileUtils.deleteFileAndSwallowException(trustedCaCertsFile);
    }
  }

  /*
   * When the arguments hold the contents of the certificates and password
   * files rather than file names, write them into temporary files before
   * calling setup CMCA. These files are deleted afterwards.
   */
  private String copyFilesAndSetupCustomCmca(String keystoreType)
      throws IOException {

    // Callers must resolve a blank keystore type to the platform default before calling this.
    Preconditions.checkState(StringUtils.isNotEmpty(keystoreType));
    Path hostCertFile = null;
    Path hostKeyFile = null;
    Path caCertFile = null;
    Path keystorePasswdFile = null;
    Path truststorePasswdFile = null;

    // The default to these is in case we were using the IS_FILENAMES flag
    String hostCertFileName = args.getCmHostCert();
    String hostKeyFileName = args.getCmHostKey();
    String caCertFileName = args.getCaCert();
    String keystorePasswdFileName = args.getKeystorePasswd();
    String truststorePasswdFileName = args.getTruststorePasswd();

    try {
      // The temporary files are created in this order; if a write fails, the ones already made are
      // still removed in finally.
      if (!args.isInterpretAsFilenames()) {
        hostCertFile = TempFileUtils.writeTempFile("host-cert", args.getCmHostCert());
        hostKeyFile = TempFileUtils.writeTempFile("host-key", args.getCmHostKey());
        caCertFile = TempFileUtils.writeTempFile("ca-cert", args.getCaCert());
        keystorePasswdFile =
          TempFileUtils.writeTempFile("keystore-pw", args.getKeystorePasswd());
        truststorePasswdFile =
          TempFileUtils.writeTempFile("truststore-pw", args.getTruststorePasswd());
        hostCertFileName = hostCertFile.toAbsolutePath().toString();
        hostKeyFileName = hostKeyFile.toAbsolutePath().toString();
        caCertFileName = caCertFile.toAbsolutePath().toString();
        keystorePasswdFileName = keystorePasswdFile.toAbsolutePath().toString();
        truststorePasswdFileName = truststorePasswdFile.toAbsolutePath().toString();
      }

      // Uses the file names or the temporary paths, whichever was chosen above.
      List<String> command = Lists.newArrayList("setup_custom_certdir", "--host-cert", hostCertFileName,
              "--host-key", hostKeyFileName, "--ca-cert", caCertFileName,
              "--keystore-pw-file", keystorePasswdFileName,
              "--truststore-pw-file", truststorePasswdFileName,
              "--configure-services", "--skip-cm-init",
              "--override", "keystore_type=" + keystoreType);

      return runSetupCmcaCommand(command);
    }
    finally {
      TempFileUtils.deleteFileAndSwallowException(hostCertFile);
      TempFileUtils.deleteFileAndSwallowException(hostKeyFile);
      TempFileUtils.deleteFileAndSwallowException(caCertFile);
      TempFileUtils.deleteFileAndSwallowException(keystorePasswdFile);
      TempFileUtils.deleteFileAndSwallowException(truststorePasswdFile);
    }
  }

  /**
   * Configure CM using the given configuration. The config should be a series of
   * CMF command-parser based commands used to configure CM.
   *
   * @throws IllegalArgumentException for a bad command
   */
  @VisibleForTesting
  void configureCm(String config, CmdWorkCtx ctx) {
    // Commands come in as a string separated by newlines
    LOG.info("Configuring CM to turn on Auto-TLS");
    // Each line is one command; blank or unparsable-to-null lines are skipped, any other command
    // must be SETSETTINGS with exactly two arguments.
    for (String command : config.split("\\n")) {
      try {
        CommandRequest request = ClientProtocolUtils.parseRequest(command);
        // Expects commands to be SET_SETTINGS with two arguments
        if (request == null || StringUtils.isBlank(request.name)) {
          // ignore
          continue;
        }
        if (!request.name.equalsIgnoreCase("setsettings") || request.arguments == null || request.arguments.size() != 2) {
          throw new IllegalArgumentException("Encountered bad command: " + command);
        }
        LOG.info("Setting TLS configuration: " + request.arguments.get(0));
        ClientProtocolUtils.setSetting(request.arguments.get(0), request.arguments.get(1),
            ctx.getCmfEM(), ctx.getServiceDataProvider().getServiceHandlerRegistry(),
            ctx.getServiceDataProvider().getOperationsManager());
      } catch (IOException e) {
          // A parse failure is reported the same way as a wrong command so doWork can turn it into
          // a BAD_COMMAND failure.
          throw new IllegalArgumentException("Encountered bad command: " + command);
      }
    }
  }

  @VisibleForTesting
  void setCertmanagerPath(String path) {
    this.certmanagerPath = path;
  }

  @VisibleForTesting
  CertmanagerRunner createCertmanager() {
    return new CertmanagerRunner();
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    boolean useDb = false;

    // With a custom CA, all five certificate, key and password values are needed; any blank one
    // ends the work before anything is written.
    if (args.isCustomCA() && (StringUtils.isBlank(args.getCmHostCert()) ||
            StringUtils.isBlank(args.getCmHostKey()) ||
            StringUtils.isBlank(args.getCaCert()) ||
            StringUtils.isBlank(args.getKeystorePasswd()) ||
            StringUtils.isBlank(args.getTruststorePasswd()))) {
      return WorkOutputs.failure(ctx.getCommandId(), I18n.t(GenerateCmcaCommand.I18nKeys.NO_CUSTOM_CERTS));
    }

    // Without a location we must store our certificates in the DB
    // instead of the local filesystem. In this case, we create a temporary
    // directory to hold the CMCA, and later store the contents in the DB.
    Path tempDir = null;
    // An empty location means the CA is built in a temporary directory and then stored in the
    // database.
    if (StringUtils.isEmpty(args.getLocation())) {
      LOG.info("Storing CMCA in database for HA");
      useDb = true;
      try {
        LOG.info("Creating temporary directory for CA generation.");
        tempDir = TempFileUtils.createTempDir("generateCmca");
      } catch (IOException e1) {
        return WorkOutputs.failure(ctx.getCommandId(),
                                   I18n.t(GenerateCmcaCommand.I18nKeys.GEN_CMCA_FAILED, ExceptionUtils.getStackTrace(e1)));
      }
      // The location is overwritten on the args object itself, so later steps reading these args
      // see the temporary path.
      args.setLocation(tempDir.toAbsolutePath().toString());
    }

    // The keystore type from ScmConfigStore may not have a default value
    // if Cloudera Manager has never written a value for the key store type.
    // KeyStore provides a 'default' type that is used if the type is blank
    String keystoreType = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_TYPE,
        ctx.getCmfEM().getScmConfigProvider()).getString();
    // An unset keystore type falls back to the JVM default keystore type.
    if (StringUtils.isEmpty(keystoreType)) {
      keystoreType = KeyStore.getDefaultType();
    }


    LOG.info("Generating CMCA");
    boolean success = false;
    String config;
    try {
      if (args.isCustomCA()) {
        // Setup custom CMCA
        config = copyFilesAndSetupCustomCmca(keystoreType);
        // Import any of the host certs that were sent.
        // When using the DB, the certificates are stored there
        // instead of the local filesystem.
        if (!ListUtils.emptyIfNull(args.getHostCerts()).isEmpty()) {
          CertmanagerRunner certmanager = createCertmanager();
          certmanager.importAdditionalCerts(args.getLocation(),
                  args.getHostCerts(), args.isInterpretAsFilenames(),
                  useDb, ctx.getCmfEM());
        }
      } else {
        // Setup auto-generated CMCA
        // Run command using stdout to report the settings needed for TLS
        // configuration.
        config =
            runSetupCmcaCommand(Lists.newArrayList(
                "setup", "--rotate",
                "--configure-services", "--skip-cm-init",
                "--override", "keystore_type=" + keystoreType));
      }

      //
      // At this point, we've generated the CMCA. If we are to use the DB, then
      // generate the TAR and store it in the DB
      if (useDb) {
        // An existing root certificate is not removed here; a new row is persisted and the old CA
        // is only logged as being rotated.
        if (ctx.getCmfEM().findCertificate("__root__") != null) {
          LOG.info("There is already an existing CMCA. It will be rotated.");
        }

        // Create a tar of the CMCA directory
        byte[] certtar = ArchiveUtils.runTarCompress(args.getLocation(), true);

        DbCertificate ca = new DbCertificate();
        ca.setCreatedInstant(Instant.now());
        ca.setHostname("__root__");
        ca.setCerttar(certtar);

        LOG.info("Persisting new CMCA to database");
        ctx.getCmfEM().persistCertificate(ca);
      }

      success = true;
    } catch (IOException e) {
        LOG.error("Failed to generate CMCA: ", e);
        // IO failures escape as unchecked exceptions rather than a failure output; success stays
        // false so the temporary directory is kept.
        throw new IllegalStateException(e);
    }
    finally {
      // If we created a temporary directory, delete on success, but keep on
      // failure, emitting a message to that effect.
      if (tempDir != null) {
        // The temporary directory is deleted only after the tar is stored; on failure it is left
        // in place for inspection.
        if (success) {
          TempFileUtils.deleteDirAndSwallowException(tempDir);
        }
        else {
          LOG.info("CMCA generation failed. Temporary directory is at: " + tempDir);
        }
      }
    }

    try {
      // Runs only after generation succeeded, because config is assigned only on that path.
      configureCm(config, ctx);
      // If we are using the DB, then configure CM to get CMCA from DB rather
      // than from the local filesystem
      if (useDb) {
        // In database mode, host certificate generation is pointed at the placeholder value
        // instead of a filesystem CMCA.
        ClientProtocolUtils.setSetting("HOST_CERT_GENERATOR",
            "{{TEMP_DIR}}", ctx.getCmfEM(),
            ctx.getServiceDataProvider().getServiceHandlerRegistry(),
            ctx.getServiceDataProvider().getOperationsManager());
      }
    }
    catch (IllegalArgumentException e) {
      return WorkOutputs.failure(ctx.getCommandId(), I18n.t(GenerateCmcaCommand.I18nKeys.BAD_COMMAND, ExceptionUtils.getStackTrace(e)));
    }
    return WorkOutputs.success(GenerateCmcaCommand.I18nKeys.HELP.getKey());
  }

  @Override
  public void onFinish(WorkOutput workOutput, CmdWorkCtx ctx) {
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(GenerateCmcaCommand.I18nKeys.HELP);
  }
}
