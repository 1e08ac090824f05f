/*
 * Turns a principal and password into a stored keytab in two phases. execute only persists the
 * command and its arguments. The first update parses the arguments and submits the import to
 * execService, recording the future in runningCommands under the command id. That update and each
 * later one pass the future and resultProcessor to CommandHelpers.updateAsynchronousCommand, which
 * polls it. The processor saves the keytab as a credential and, for an admin import, writes the
 * KDC admin settings. Aborting goes through the same map, under the same lock as polling.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.cloudera.log4j.redactor.StringRedactor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CM command which makes a keytab for a principal from its password with the import script and
 * stores it as a credential. Its arguments are the principal (the realm is added when it has
 * none), the password, whether the principal is the KDC admin, and the key version number. The
 * KDC admin's principal and password are also recorded in the KDC settings, where the credential
 * scripts find them.
 */
public class ImportCredentialsCommand extends AbstractCredentialsCommand<CmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(ImportCredentialsCommand.class);

  public static final String COMMAND_NAME = "ImportCredentials";
  static final String MSG_PREFIX = "message.command.importCredentials";
  private static final String IMPORT_FILE_NAME = "import_credentials.sh";

  /** A keytab made by the import script. */
  static class ImportedCredentials {
    /**
     * Holds the user argument with the realm added, and is the key under which the credential is
     * found or stored.
     */
    String principal;
    /**
     * Kept so that an admin import can also save the password in the KDC settings.
     */
    String password;
    boolean admin;
    /**
     * Null until the callable fills it on the worker thread.
     */
    byte[] keytab;
  }

  /**
   * An instance field because it reaches sdp for the operations manager.
   */
  private final CommandHelpers.AsynchronousCommandResultProcessor<ImportedCredentials>
      resultProcessor = new CommandHelpers.AsynchronousCommandResultProcessor<ImportedCredentials>() {
    @Override
    public void processResult(CmfEntityManager cmf, ImportedCredentials imported) {
      DbCredential cred = cmf.findCredentialByPrincipal(imported.principal);
      // An existing credential for the same principal keeps its row and only gets the new keytab.
      if (cred == null) {
        cmf.persistCredential(new DbCredential(imported.principal, imported.keytab));
      } else {
        cred.setKeytab(imported.keytab);
      }
      // Config work is begun before both settings are written; the stored admin user is the
      // principal with its realm, not the raw argument.
      if (imported.admin) {
        OperationsManager om = sdp.getOperationsManager();
        DbConfigContainer cc = cmf.getScmConfigProvider().getConfigContainer();
        om.beginConfigWork(cmf, "Imported KDC admin credentials");
        om.setConfig(cmf, ScmParams.KDC_ADMIN_USER, imported.principal, null, null, null, cc,
            null);
        om.setConfig(cmf, ScmParams.KDC_ADMIN_PASSWORD, imported.password, null, null, null, cc,
            null);
      }
    }
  };

  /**
   * Maps command id to the running import; an id present here has been submitted, so later updates
   * only poll.
   */
  private final ConcurrentMap<Long, Future<ImportedCredentials>> runningCommands =
      Maps.newConcurrentMap();

  public ImportCredentialsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Masks the user name and the password, then whatever the redaction rules match, in the output
   * of the import script.
   */
  @VisibleForTesting
  static String redactOutput(String output, String user, String password,
      StringRedactor redactor) {
    String redacted = output;
    if (!StringUtils.isEmpty(user)) {
      redacted = redacted.replace(user, "USERNAME-REDACTED");
    }
    if (!StringUtils.isEmpty(password)) {
      redacted = redacted.replace(password, "PASSWORD-REDACTED");
    }
    // With no redactor, only the user and password masks apply.
    return redactor == null ? redacted : redactor.redact(redacted);
  }

  /**
   * Builds a redactor from the diagnostic bundle redaction policy on each call; a policy that
   * cannot be parsed gives null.
   */
  private StringRedactor getRedactor() {
    try {
      return StringRedactor.createFromJsonString(
          sdp.getScmParamTrackerStore().get(ScmParams.DIAG_BUNDLE_REDACTION_POLICY));
    } catch (IOException e) {
      LOG.warn("Malformed redaction policy; import output is redacted of the user and "
          + "password only", e);
      return null;
    }
  }

  /**
   * The raw user, without the realm, is passed on so that redaction matches it wherever it
   * appears, including inside the full principal.
   */
  private Callable<ImportedCredentials> createCallable(final ImportedCredentials imported,
      final String user, final String kvno) {
    return new Callable<ImportedCredentials>() {
      @Override
      public ImportedCredentials call() throws Exception {
        return getUtils().runWithGenerateKrb5Conf(sdp,
            new SecurityUtils.RunnableWithKrb5Conf<ImportedCredentials>() {
              @Override
              public ImportedCredentials run(String krb5Conf) throws Exception {
                // Fills in and returns the same object that was passed in, while the krb5
                // configuration built by runWithGenerateKrb5Conf is in use.
                imported.keytab = importKeytab(imported, user, kvno, krb5Conf);
                return imported;
              }
            });
      }
    };
  }

  private byte[] importKeytab(ImportedCredentials imported, String user, String kvno,
      String krb5Conf) throws IOException {
    SecurityUtils utils = getUtils();
    File keytabFile = utils.createTempFile("cmf", ".keytab");
    // The script writes the keytab itself.
    keytabFile.delete();
    File script = utils.getScriptFile(IMPORT_FILE_NAME);
    try {
      // The script arguments in order: the keytab to write, the principal, the password and the
      // key version number.
      List<String> args = Lists.newArrayList(script.getAbsolutePath(),
          keytabFile.getAbsolutePath(), imported.principal, imported.password, kvno);
      Map<String, String> env = Maps.newHashMap();
      env.put("KRB5_CONFIG", krb5Conf);
      // The configured encryption types, in config file form, choose the keys the script writes.
      env.put("ENC_TYPES", ScmParams.KRB_ENC_TYPES.toConfigFileString(
          sdp.getScmParamTrackerStore().get(ScmParams.KRB_ENC_TYPES)));
      CommandRunner.CommandResult result = CommandRunner.run(args, null, env);
      if (result.retcode != 0) {
        // The whole message, script path and stderr included, is redacted, so any echo of the user
        // or password in the output is masked.
        throw new IOException(redactOutput(script + " failed with exit code " + result.retcode
            + " and output of <<\n" + result.stderr + "\n>>", user, imported.password,
            getRedactor()));
      }
      return Files.toByteArray(keytabFile);
    } finally {
      // Runs on success and on failure; on success the bytes have already been read.
      FileUtils.deleteQuietly(keytabFile);
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    synchronized (this) {
      CommandHelpers.abortAsynchronousCommand(command, runningCommands, MSG_PREFIX);
    }
  }

  @Override
  public void update(CmfEntityManager cmf, DbCommand command) {
    if (!runningCommands.containsKey(command.getId())) {
      List<String> args = CommandUtils.getCmdArguments(command).getArgs();
      // The arguments must be user, password, admin flag and kvno; with fewer, the command fails
      // without running the script, and any extra arguments are ignored.
      if (args.size() < 4) {
        command.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, false,
            I18n.t(MSG_PREFIX + ".badArguments"));
        return;
      }
      ImportedCredentials imported = new ImportedCredentials();
      String user = args.get(0);
      imported.principal = withRealm(user);
      imported.password = args.get(1);
      // Any value other than "true", in any letter case, makes the import a non-admin one.
      imported.admin = Boolean.parseBoolean(args.get(2));
      runningCommands.put(command.getId(),
          execService.submit(createCallable(imported, user, args.get(3))));
    }
    // Shares the lock with abort, so polling and aborting never run at the same time.
    synchronized (this) {
      CommandHelpers.updateAsynchronousCommand(command, runningCommands, MSG_PREFIX,
          resultProcessor);
    }
  }

  private String withRealm(String principal) {
    if (principal.contains("@")) {
      return principal;
    }
    ScmParamTrackerStore params = sdp.getScmParamTrackerStore();
    String realm = params.get(ScmParams.SECURITY_REALM);
    return StringUtils.isEmpty(realm) ? principal : principal + "@" + realm;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // Always true; imports for different commands can run side by side.
    return true;
  }

  @Override
  public boolean hasSensitiveArgs() {
    // The password is one of the arguments.
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // No event code of its own.
    return CommandEventCode.UNUSED;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(MSG_PREFIX + ".name");
  }

  @Override
  public String getHelp() {
    return I18n.t(MSG_PREFIX + ".help");
  }

  @Override
  public DbCommand execute(DbNull target, CmdArgs arguments, DbCommand parent) {
    // The command is only created here; the import runs in later update calls.
    DbCommand cmd = CommandUtils.createCommand(getName());
    CommandUtils.storeCmdArguments(cmd, arguments);
    // The command is persisted first, and only then linked to its parent.
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
    cmd.setParent(parent);
    return cmd;
  }
}
