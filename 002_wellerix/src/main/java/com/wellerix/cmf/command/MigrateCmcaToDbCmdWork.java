/*
 * Moves the certificate authority directory into the database and then points the manager's
 * settings at it. doWork reads the host-cert generator command from the manager configuration and
 * takes the directory as that command minus its "/generate_host_cert" suffix. It comments out any
 * cm_init.txt lines that would set one of the three configs, tars the directory and stores the
 * archive as a certificate row. It then makes sure the agent keystore and truststore files exist.
 * Last, it sets the three configs, and the generator config becomes "{{TEMP_DIR}}", so a second
 * run ends as a no-op.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.ArchiveUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.ClientProtocolUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateCmcaToDbCmdWork extends AbstractCmdWork {

  private static Logger LOG = LoggerFactory
      .getLogger(MigrateCmcaToDbCmdWork.class);

  /**
   * Default agent cert location and the keystore and truststore paths under it.
   */
  private static final String DEFAULT_AGENT_CERT_LOCATION =
      "/var/lib/cloudera-scm-agent/agent-cert/";
  /**
   * The keystore and truststore target paths, and the three configs below, are the values this
   * work writes into the configuration at the end of doWork.
   */
  private static final String KEYSTORE_PATH =
      DEFAULT_AGENT_CERT_LOCATION + "cm-auto-host_keystore.jks";
  private static final String TRUSTSTORE_PATH =
      DEFAULT_AGENT_CERT_LOCATION + "cm-auto-global_truststore.jks";

  /**
   * Configs to set for CM DB CMCA.
   */
  private static Map<String, String> CM_CONFIGS_TO_SET = ImmutableMap.of(
      "HOST_CERT_GENERATOR", "{{TEMP_DIR}}",
      "KEYSTORE_PATH", KEYSTORE_PATH,
      "TRUSTSTORE_PATH", TRUSTSTORE_PATH);

  /**
   * Path to CMCA. Populated by doWork().
   */
  protected String location;

  /**
   * Setup keystore files on the CM host.
   */
  @VisibleForTesting
  protected void bootstrapKeystores(CmdWorkCtx ctx) {
    // Each step runs only when its target is missing, so files left by an earlier run are kept and
    // never overwritten.
    try {
      String truststoreDirPerms = "rwxr-xr-x";
      if (Files.notExists(Paths.get(DEFAULT_AGENT_CERT_LOCATION))) {
        Files.createDirectory(
            Paths.get(DEFAULT_AGENT_CERT_LOCATION),
            PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString(truststoreDirPerms)));
        // Permissions are set again after creation because the attribute given to createDirectory
        // is filtered by the process umask.
        Files.setPosixFilePermissions(Paths.get(DEFAULT_AGENT_CERT_LOCATION),
            PosixFilePermissions.fromString(truststoreDirPerms));
      }
      if (Files.notExists(Paths.get(KEYSTORE_PATH))) {
        // The source is whatever path the KEYSTORE_PATH config holds right now, which is why
        // doWork calls this before it rewrites that config.
        copyFileFromParam(ScmParams.KEYSTORE_PATH, KEYSTORE_PATH, ctx);
      }
      if (Files.notExists(Paths.get(TRUSTSTORE_PATH))) {
        copyFileFromParam(ScmParams.TRUSTSTORE_PATH, TRUSTSTORE_PATH, ctx);
        // The copied truststore is made readable by everyone. The keystore gets no such change.
        Files.setPosixFilePermissions(Paths.get(TRUSTSTORE_PATH),
            PosixFilePermissions.fromString("rw-r--r--"));
      }
    } catch (IOException e) {
      // Wrapped as unchecked so the failure ends the command work instead of being handled here.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Given the name of the init file, disable all commands that would set CM configs.
   * @return true iff the cm_init.txt file was found and successfully disabled.
   */
  @VisibleForTesting
  boolean disableInitFile(String filename) {
    Path file = Paths.get(filename);
    if (Files.notExists(file)) {
      LOG.info("No init file found, skipping.");
      return false;
    }
    try {
      List<String> contents = Files.readAllLines(file);
      for (int i = 0; i < contents.size() ; ++i) {
        String line = contents.get(i);
        if (StringUtils.isBlank(line)) {
          continue;
        }
        // Tokens are split on single spaces, so a line with runs of spaces gets empty tokens and
        // will not match.
        String[] tokens = line.split(" ");
        // A line is disabled only when it has at least three tokens, starts with setsettings in
        // any case, and names one of the three configs in any case. For example "setsettings
        // keystore_path /x" becomes "# setsettings keystore_path /x". Lines already disabled start
        // with "#", so they are never prefixed twice.
        if (tokens.length < 3 ||
            !StringUtils.equalsIgnoreCase(tokens[0], "setsettings") ||
            !CM_CONFIGS_TO_SET.containsKey(tokens[1].toUpperCase())) {
          continue;
        }
        contents.set(i, "# " + line);
      }
      // The file is rewritten from the joined lines, and true is returned even when no line
      // changed.
      String newContents = StringUtils.join(contents, "\n");
      Files.write(file, newContents.getBytes());
      return true;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    String command = ScmHandler.getScmConfigValue(ScmParams.HOST_CERT_GENERATOR,
        ctx.getCmfEM().getScmConfigProvider());
    // The CMCA location is the generator command minus this script suffix.
    String scriptName = "/generate_host_cert";
    // Nothing is done when there is no generator command, when it is not the script form, or when
    // it already holds the placeholder that this work itself sets.
    if (StringUtils.isBlank(command) ||
        StringUtils.equals(command, "{{TEMP_DIR}}") ||
        !command.endsWith(scriptName)) {
      return WorkOutputs.failure(ctx.getCommandId(),
          MigrateCmcaToDbCommand.I18nKeys.NOOP.getKey());
    }
    // For example "/opt/ca/generate_host_cert" gives location "/opt/ca".
    location = command.substring(0, command.length() - scriptName.length());
    LOG.info("Determined CMCA location: " + location);
    String initFile = location + "/cm_init.txt";
    LOG.info("Modifying init file if present: " + initFile);
    // The result is ignored, so a missing init file does not stop the migration. It runs before
    // tarring so that the archive holds the edited file.
    disableInitFile(initFile);
    LOG.info("Tarring CMCA directory: " + location);
    byte[] certtar = ArchiveUtils.runTarCompress(location, true);
    LOG.info("Persisting new CMCA to database");
    DbCertificate ca = new DbCertificate();
    ca.setCreatedInstant(Instant.now());
    // The __root__ entry holds the archived CMCA directory.
    ca.setHostname("__root__");
    ca.setCerttar(certtar);
    ctx.getCmfEM().persistCertificate(ca);
    LOG.info("Ensuring truststore and keystore files exist");
    // This must come before the config loop, because copying reads the old keystore and truststore
    // paths that the loop replaces.
    bootstrapKeystores(ctx);
    LOG.info("Configuring CM to read from DB");
    // The generator config is set to the placeholder here, which is what makes a later run return
    // NOOP.
    for (Map.Entry<String, String> entry : CM_CONFIGS_TO_SET.entrySet()) {
      ClientProtocolUtils.setSetting(entry.getKey(), entry.getValue(), ctx.getCmfEM(),
          ctx.getServiceDataProvider().getServiceHandlerRegistry(),
          ctx.getServiceDataProvider().getOperationsManager());
    }

    return WorkOutputs.success(MigrateCmcaToDbCommand.I18nKeys.HELP.getKey());
  }

  private void copyFileFromParam(ParamSpec<String> config, String newPath,
      CmdWorkCtx ctx) throws IOException {
    String oldConfig = ScmHandler.getScmConfigValue(config,
        ctx.getCmfEM().getScmConfigProvider());
    // Files.copy is used without REPLACE_EXISTING, so it throws if the target exists. Callers
    // check that first.
    Files.copy(Paths.get(oldConfig), Paths.get(newPath));
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // There is no follow-up work once the step completes.
    return;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(MigrateCmcaToDbCommand.I18nKeys.HELP);
  }

}
