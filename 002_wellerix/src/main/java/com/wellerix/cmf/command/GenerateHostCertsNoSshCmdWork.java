/*
 * Rotates a host certificate without SSH by running a script as a one-off process on the host.
 * Before the process is created, it locates a root-certificate toolkit directory. That directory
 * is either derived from the configured generator path or extracted from the "__root__"
 * certificate tar into a temp directory. It then runs a command that writes a certificate request
 * token to a temp file and reads the token back. The process is then set to run PROGRAM as root
 * with that token, and the temp files are always deleted.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.work.OneOffHostProcCmdWork;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.ArchiveUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.TempFileUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateHostCertsNoSshCmdWork extends OneOffHostProcCmdWork {
  private static Logger LOG =
      LoggerFactory.getLogger(GenerateHostCertsNoSshCmdWork.class);

  private static final String PROGRAM = "certs/rotate_host_cert.sh";
  private static final String PROCESS_NAME = "host-cert-rotation";
  /**
   * This field is static and shared by all instances, and each constructor call assigns a new
   * CertmanagerRunner. Tests can replace it.
   */
  @VisibleForTesting
  static CertmanagerRunner runner;
  private GenerateHostCertsCommandArgs cmdArgs;

  public GenerateHostCertsNoSshCmdWork(
      @JsonProperty("hostId") Long hostId,
      @JsonProperty("cmdArgs") GenerateHostCertsCommandArgs cmdArgs) {
    super(hostId);
    this.cmdArgs = cmdArgs;
    this.runner = new CertmanagerRunner();
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbHost host) {
    LOG.debug("Before process creation for host {}", host.getName());
    String certGenerator = ScmHandler.getScmConfigValue(ScmParams.HOST_CERT_GENERATOR,
        ctx.getCmfEM().getScmConfigProvider());
    // Suffix stripped from the generator path to find the toolkit directory. For example,
    // "/srv/x/generate_host_cert" gives "/srv/x".
    String scriptName = "/generate_host_cert";

    String cmcaLocation;
    Path tempCmcaDir = null;
    Path certRequestTokenFile = null;
    String certRequestToken;
    try {
      // The root certificate tar is extracted whenever the generator value is blank, equals the
      // literal placeholder, or does not end with scriptName.
      if (StringUtils.isBlank(certGenerator) ||
          StringUtils.equals(certGenerator, "{{TEMP_DIR}}") ||
          !certGenerator.endsWith(scriptName)) {
        DbCertificate cmca = ctx.getCmfEM().findCertificate("__root__");
        byte[] cmcaCertTarFile = null;
        if (cmca != null) {
          cmcaCertTarFile = cmca.getCerttar();
        }
        // This path throws IllegalStateException if the root certificate is missing or has no tar
        // data. The exception is not caught by the IOException handler below, but the finally
        // block still runs.
        if (cmcaCertTarFile == null) {
          throw new IllegalStateException("Invalid CMCA in database: missing cert data");
        }
        tempCmcaDir = TempFileUtils.createTempDir("CMCA");
        cmcaLocation = extractAndWriteCmca(tempCmcaDir, cmcaCertTarFile);
      } else {
        cmcaLocation = certGenerator.substring(0, certGenerator.length() - scriptName.length());
      }

      // The token is written to this file and read back later, so the file must exist before
      // runCmcaCommand is called.
      certRequestTokenFile = TempFileUtils.createTempFile("cert-request-token");
      String certRequestTokenFilename = certRequestTokenFile.toAbsolutePath().toString();

      List<String> genCertArgs = Lists.newArrayList();
      genCertArgs.add("gen_cert_request_token");
      genCertArgs.add("--hostname");
      genCertArgs.add(host.getName());
      genCertArgs.add("--lifetime");
      genCertArgs.add("3600");
      genCertArgs.add("--output");
      genCertArgs.add(certRequestTokenFilename);

      // The command runs synchronously, so the output file can be read right after it returns.
      runner.runCmcaCommand(cmcaLocation, genCertArgs);

      try (BufferedReader reader = new BufferedReader(new FileReader(certRequestTokenFilename))) {
        StringBuilder builder = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
          builder.append(line);
          builder.append(System.lineSeparator());
          line = reader.readLine();
        }
        // Lines are joined with the platform separator and trimmed, so a one-line token loses its
        // trailing newline.
        certRequestToken = builder.toString().trim();
      }
    } catch (IOException e) {
      LOG.error("Failed to rotate host certificates: ", e);
      // I/O errors are logged and rethrown as IllegalStateException, so process creation does not
      // continue.
      throw new IllegalStateException(e);
    } finally {
      // The token file and any extracted directory are removed on both success and failure, before
      // the process is configured.
      TempFileUtils.deleteFileAndSwallowException(certRequestTokenFile);
      if (tempCmcaDir != null) {
        TempFileUtils.deleteDirAndSwallowException(tempCmcaDir);
      }
    }

    proc.setProgram(PROGRAM);
    // The token read above is the second argument, after a fixed agent binary path.
    proc.setArguments(ImmutableList.of("/opt/cloudera/cm-agent/bin/cm", certRequestToken));
    setRootUserGroup(ctx, proc);
  }

  @VisibleForTesting
  public String extractAndWriteCmca(Path tempCmcaDir, byte[] cmcaCertTarFile) {
        // The tar bytes are unpacked directly into the given directory, and that same directory's
        // absolute path is returned as the toolkit location.
        ArchiveUtils.runTarExtract(cmcaCertTarFile, tempCmcaDir.toAbsolutePath().toString());
        return tempCmcaDir.toAbsolutePath().toString();
  }

  @Override
  public String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(GenerateHostCertsCommand.I18nKeys.NO_SSH_HELP);
  }
}
