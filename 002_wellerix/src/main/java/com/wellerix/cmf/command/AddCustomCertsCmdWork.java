/*
 * Runs the add-custom-certificate step: it settles which directory certmanager works in, then
 * hands every host certificate to CertmanagerRunner. With no location given, it unpacks the CMCA
 * archive stored in the database into a fresh temp directory and has the runner persist each
 * resulting host archive. With no CMCA stored, it falls back to a fixed default directory and
 * persists nothing. IO errors and IllegalStateException become a failed WorkOutput carrying the
 * stack trace. The temp directory is removed only after success.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.enterprise.ArchiveUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.TempFileUtils;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes 'certmanager' script.
 */
public class AddCustomCertsCmdWork extends AbstractCmdWork {
  private static Logger LOG =
            LoggerFactory.getLogger(AddCustomCertsCmdWork.class);

  private static final String CERTMANAGER_BIN = "bin/certmanager";

  protected AddCustomCertsCmdArgs args;
  protected String certmanagerPath;

  public AddCustomCertsCmdWork(@JsonProperty("args") AddCustomCertsCmdArgs args) {
    this.args = args;
    this.certmanagerPath = Paths.get(Environment.getAgentDir(), CERTMANAGER_BIN).toString();
  }

  @VisibleForTesting
  void setCertmanagerPath(String path) {
    this.certmanagerPath = path;
  }

  /**
   * Kept as a separate method so tests can substitute the runner; doWork creates one runner per
   * call.
   */
  @VisibleForTesting
  CertmanagerRunner createCertmanager() {
    return new CertmanagerRunner();
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    boolean success = false;
    Path tempDir = null;
    try {
      // Becomes true only when the CMCA was restored from the database, so host archives are
      // persisted rather than left in a directory that is deleted on success.
      boolean storeInDb = false;
      String location = args.getLocation();

      if (StringUtils.isBlank(location)) {
        // Load existing CMCA into the directory if not provided and
        // then add the host certs there.
        DbCertificate cmca = ctx.getCmfEM().findCertificate("__root__");
        // A missing CMCA record is not an error: certmanager then works on the default directory
        // and nothing is persisted.
        if (cmca == null) {
          // No CMCA stored in the database; use the default location.
          location = "/var/lib/cloudera-scm-server/certmanager";
        } else {
          byte[] certtar = cmca.getCerttar();
          // IllegalStateException is caught below, so this ends as a failed WorkOutput rather than
          // an escaping exception.
          if (certtar == null) {
            throw new IllegalStateException("CMCA is stored in DB but certtar is null");
          }
          LOG.info("Creating temporary directory for certificate generation.");
          tempDir = TempFileUtils.createTempDir("generateHostCerts");
          // The archive is unpacked before the runner is called, because the runner passes this
          // directory to certmanager as --location.
          ArchiveUtils.runTarExtract(certtar, tempDir.toAbsolutePath().toString());
          location = tempDir.toAbsolutePath().toString();
          storeInDb = true;
        }
      }

      CertmanagerRunner certmanager = createCertmanager();
      certmanager.importAdditionalCerts(location, args.getHostCerts(),
          args.isInterpretAsFilenames(), storeInDb, ctx.getCmfEM());

      success = true;
    } catch (IOException | IllegalStateException e) {
      return WorkOutputs.failure(ctx.getCommandId(),
          I18n.t(AddCustomCertsCommand.I18nKeys.ADD_CERTS_FAILED, ExceptionUtils.getStackTrace(e)));
    } finally {
      // Also runs after the failure return above; the directory is deleted only on success and is
      // otherwise left in place with its path logged.
      if (tempDir != null) {
        if (success) {
          TempFileUtils.deleteDirAndSwallowException(tempDir);
        } else {
          LOG.error("Certificate generation failed. Temporary directory is at: " + tempDir);
        }
      }
    }

    // The success output carries the HELP message key string, not translated text.
    return WorkOutputs.success(
        AddCustomCertsCommand.I18nKeys.HELP.getKey());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(AddCustomCertsCommand.I18nKeys.HELP);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }
}
