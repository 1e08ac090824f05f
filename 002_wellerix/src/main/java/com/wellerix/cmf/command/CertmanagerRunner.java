/*
 * Runs the certmanager script under the agent directory and returns its results as bytes or as
 * stored certificates. runCmcaCommand builds the command line, runs it and returns standard
 * output, throwing IllegalStateException on a non-zero exit. importAdditionalCerts calls it once
 * per host certificate. It first writes inline certificate and key text to temp files when needed,
 * and can persist each returned archive as a DbCertificate.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiHostCertInfo;
import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.TempFileUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes 'certmanager' script.
 */
public class CertmanagerRunner {
  private static Logger LOG =
            LoggerFactory.getLogger(CertmanagerRunner.class);

  private static final String CERTMANAGER_BIN = "bin/certmanager";
  public static final String TEMP_DIR_MARKER = "{{TEMP_DIR}}";

  protected String certmanagerPath;

  public CertmanagerRunner() {
    this.certmanagerPath = Paths.get(Environment.getAgentDir(), CERTMANAGER_BIN).toString();
  }

  public byte[] runCmcaCommand(String location, List<String> cmcaArgs) {
    // Only the argument list is required; a blank location just omits the --location option.
    Preconditions.checkNotNull(cmcaArgs);

    LOG.info("Running CMCA command with args: " + cmcaArgs.toString());

    // certmanager [--location <dir>] <args>
    List<String> command = Lists.newArrayList(certmanagerPath);
    if (StringUtils.isNotBlank(location)) {
      command.add("--location");
      command.add(location);
    }
    command.addAll(cmcaArgs);
    // No working directory or environment is passed; output is collected in a WriterCommandResult,
    // hence the cast.
    CommandRunner.WriterCommandResult result = (CommandRunner.WriterCommandResult) CommandRunner.run(
        command, /* directory */ null, /* env */ null, new CommandRunner.WriterCommandResult());

    // On failure stderr goes only to the log; the exception message carries just the return code.
    if (result.retcode != 0) {
      LOG.error(String.format("Failed to run CMCA command, return code: %s, stderr:\n%s",
          result.retcode, result._error));
      throw new IllegalStateException("Failed to run CMCA command, return code: "
          + result.retcode);
    }
    // The output is returned as raw bytes without String conversion;
    // callers must know what to do with this data.
    byte[] data = result._output.toByteArray();
    return data;
  }

  public void importAdditionalCerts(String location, List<ApiHostCertInfo> hostCerts,
      boolean interpretAsFilenames, boolean storeInDb, CmfEntityManager cmfEM)
      throws IOException {
    // One certmanager run per host. An exception stops the loop, while hosts already handled stay
    // done and, with storeInDb, persisted. A null list throws NullPointerException here.
    for (ApiHostCertInfo certInfo : hostCerts) {
      Path hostCertFile = null;
      Path hostKeyFile = null;
      try {
        String hostCertFileName = certInfo.getCertificate();
        String hostKeyFileName = certInfo.getKey();
        // When the strings are content rather than paths, each is written to its own temp file,
        // and the absolute paths take their place in the command.
        if (!interpretAsFilenames) {
          hostCertFile = TempFileUtils.writeTempFile("host-cert", certInfo.getCertificate());
          hostKeyFile = TempFileUtils.writeTempFile("host-key", certInfo.getKey());

          hostCertFileName = hostCertFile.toAbsolutePath().toString();
          hostKeyFileName = hostKeyFile.toAbsolutePath().toString();
        }
        // Example: for host h1 with storeInDb, the arguments are add_custom_cert --host-cert
        // <cert> --host-key <key> h1 --output=-, and runCmcaCommand puts the script path and
        // --location <dir> in front.
        List<String> command = Lists.newArrayList("add_custom_cert",
            "--host-cert", hostCertFileName,
            "--host-key", hostKeyFileName,
            certInfo.getHostname());
        if (storeInDb) {
          // Asks certmanager to write the archive to standard output, which runCmcaCommand returns
          // as the bytes stored below.
          command.add("--output=-");
        }
        byte[] certtar = runCmcaCommand(location, command);
        if (storeInDb) {
          // Each run creates a new DbCertificate holding the hostname, the returned archive bytes
          // unchanged, and the creation time.
          DbCertificate cert = new DbCertificate();
          cert.setHostname(certInfo.getHostname());
          cert.setCerttar(certtar);
          cert.setCreatedInstant(Instant.now());
          LOG.info("Persisting host cert for: " + cert.getHostname());
          cmfEM.persistCertificate(cert);
        }
      } finally {
        // Runs on every iteration, so temp files holding certificate and key text are removed even
        // when the script fails; both paths are null when the inputs are filenames.
        TempFileUtils.deleteFileAndSwallowException(hostCertFile);
        TempFileUtils.deleteFileAndSwallowException(hostKeyFile);
      }
    }
  }

  @VisibleForTesting
  void setCertmanagerPath(String path) {
    this.certmanagerPath = path;
  }
}
