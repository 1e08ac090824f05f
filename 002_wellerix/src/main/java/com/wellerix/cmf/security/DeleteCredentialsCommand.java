/*
 * Deletes Kerberos principals from a KDC by running a shell script chosen by KDC type, then
 * removes the matching credential rows and clears role keytabs in the database. execute only
 * persists the command; the first update call for it selects the principals (all, unused, or one
 * cluster's) and checks that affected roles are stopped. It then submits a Callable to execService
 * and records the Future in runningCommands under the command id. Later update calls pass that map
 * and RESULT_PROCESSOR to CommandHelpers, and abort uses the same map. setupScripts stores the
 * chosen script in an instance field, and deleteCred reads it in the same run.
 */
package com.wellerix.cmf.security;

import com.beust.jcommander.internal.Sets;
import com.wellerix.api.DeleteCredentialsMode;
import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.DeleteCredentialsCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.cxf.common.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CM command which deletes existing principal names from KDC.
 */
public class DeleteCredentialsCommand extends AbstractCredentialsCommand<DeleteCredentialsCmdArgs> {

  /**
   * Bean which represents application model for credentials to delete.
   */
  @VisibleForTesting
  static class CredentialsToDelete {
    /**
     * List of existing principals.
     */
    public List<String> existingPrincipals = Lists.newArrayList();

    /**
     * Flag which denotes whether all global credentials must be deleted or not.
     */
    public boolean deleteAllGlobal = false;

    /**
     * Cluster which credentials should be deleted
     */
    public String clusterName = null;
  }

  /**
   * Result handler passed to updateAsynchronousCommand. In global mode it deletes every credential
   * row and clears every role keytab, not just the listed principals. Otherwise it deletes only
   * the listed principals, and clears keytabs only for the named cluster's roles, so unused mode
   * (clusterName null) leaves keytabs untouched.
   */
  @VisibleForTesting
  final static CommandHelpers.AsynchronousCommandResultProcessor<CredentialsToDelete> RESULT_PROCESSOR
          = new CommandHelpers.AsynchronousCommandResultProcessor<CredentialsToDelete>() {
    @Override
    public void processResult(CmfEntityManager cmf, CredentialsToDelete t) {
      // Flush all queries before start delete statements
      cmf.flush();
      // deleteAllGlobal is set to true only by findCredentials, which serves
      // DeleteCredentialsMode.ALL without a cluster name.
      if (t.deleteAllGlobal) {
        LOG.info("Deleted from Credentials " + cmf.deleteAllCredentials() + " items.");
        LOG.info("Cleared " + cmf.clearRoleKeytabs() + " keytabs of roles.");
      } else {
        cmf.deleteCredentialsList(t.existingPrincipals);
        LOG.info("Deleted from credentials " + t.existingPrincipals.size() + " items.");
        if (t.clusterName != null) {
          int cleared = cmf.clearRoleKeytabsByCluster(cmf.findClusterByName(t.clusterName));
          LOG.info("Cleared " + cleared + " keytabs of roles.");
        }
      }
    }
  };

  public static final String COMMAND_NAME = "DeleteCredentials";
  static final String MSG_PREFIX = "message.command.deleteCredentials";

  /**
   * Key read from the env map built in createCallable; its value selects which deletion script
   * setupScripts uses.
   */
  final static String KDC_TYPE = "KDC_TYPE";

  private static Logger LOG = LoggerFactory.getLogger(DeleteCredentialsCommand.class);
  private static final String DELCREDS_FILE_NAME = "delete_credentials.sh";
  private static final String DELCREDS_AD_FILE_NAME = "delete_credentials_ad.sh";
  private static final String DELCREDS_IPA_FILE_NAME = "delete_credentials_ipa.sh";

  /**
   * Set on each run by setupScripts and read by deleteCred; if the KDC type matches none of the
   * three known strings, it keeps whatever value it had before.
   */
  private File DELCREDS_FILE = null;

  /**
   * Keyed by command id; holds the pending script run for the command this instance is driving.
   */
  private final ConcurrentMap<Long, Future<CredentialsToDelete>> runningCommands = Maps.newConcurrentMap();

  /**
   * Matches the KDC type by exact string equality, so any other spelling or a missing key selects
   * no script.
   */
  private void setupScripts(Map<String, String> env) throws IOException {
    if ("Active Directory".equals(env.get(KDC_TYPE))) {
      this.DELCREDS_FILE = getUtils().getScriptFile(DELCREDS_AD_FILE_NAME);
    } else if ("MIT KDC".equals(env.get(KDC_TYPE))) {
      this.DELCREDS_FILE = getUtils().getScriptFile(DELCREDS_FILE_NAME);
    } else if ("Red Hat IPA".equals(env.get(KDC_TYPE))) {
      this.DELCREDS_FILE = getUtils().getScriptFile(DELCREDS_IPA_FILE_NAME);
    }
  }

  /**
   * Returns the ids of the given roles which have a merged keytab, or fails the
   * command and returns null if any such role is not stopped.
   */
  private List<Long> checkRoleState(CmfEntityManager cmf, DbCommand command, List<DbRole> roles) {
    // A role counts only if it has a merged keytab. For example, with A (keytab, STOPPED), B (no
    // keytab, RUNNING) and C (keytab, NA), the result is [A, C]; B is ignored despite running.
    List<Long> affectedRoles = Lists.newArrayList();
    for (DbRole role : roles) {
      if (role.getMergedKeytab() != null
          && role.getConfiguredStatusEnum() != RoleState.STOPPED
          && role.getConfiguredStatusEnum() != RoleState.NA) {
        LOG.error("DeleteCredentialsCommand failed because affected roles are not stopped");
        CommandHelpers.failCmd(command,
            I18n.t("message.deleteCredentials.badRoleState", role.getDisplayName()));
        return null;
      }
      if (role.getMergedKeytab() != null) {
        affectedRoles.add(role.getId());
      }
    }
    return affectedRoles;
  }

  private CredentialsToDelete findCredentials(CmfEntityManager cmf,
      DbCommand command) throws IllegalStateException {
    CredentialsToDelete result = new CredentialsToDelete();
    result.deleteAllGlobal = true;

    // Checks roles across all clusters, because ALL mode clears every role keytab.
    List<Long> affectedRoles = checkRoleState(cmf, command, cmf.findAllRoles());

    // A null means checkRoleState already failed the command; the caller sees the command inactive
    // and discards this result.
    if (affectedRoles == null) {
      return result;
    }
    List<DbCredential> dbCreds = cmf.findAllCredentials();
    for (DbCredential cred : dbCreds) {
      result.existingPrincipals.add(cred.getPrincipal());
    }
    // When there are no principals and no keytabs to clear, finishing here makes the command
    // inactive, so update submits no script run.
    if (result.existingPrincipals.isEmpty() && affectedRoles.isEmpty()) {
      // Nothing to do, just mark the command as finished
      command.finish(Enums.CommandState.FINISHED, true,
          I18n.t("message.command.deleteCredentials.noop"));
    }
    return result;
  }

  private CredentialsToDelete findAllCredentialsByCluster(CmfEntityManager cmf, DbCommand command) throws IllegalStateException {
    DeleteCredentialsCmdArgs args = (DeleteCredentialsCmdArgs)CommandUtils.getCmdArguments(command);
    // The cluster is looked up by the name stored in the command arguments; the same name is kept
    // in clusterName for the later keytab clearing.
    List<DbService> services = cmf.findServicesInCluster(cmf.findClusterByName(args.getClusterName()));
    CredentialsToDelete ctd = new CredentialsToDelete();
    List<Long> affectedRoles = checkRoleState(cmf, command,
        cmf.findRolesInCluster(cmf.findClusterByName(args.getClusterName())));
    if (affectedRoles == null) {
      return ctd;
    }
    ctd.existingPrincipals.addAll(getUsedCredentials(cmf, services));
    // Principals also used by MGMT services are kept. Example: cluster services use [a, b] and
    // MGMT uses [b], leaving [a] to delete.
    ctd.existingPrincipals.removeAll(getUsedCredentials(cmf, cmf.findServicesByType("MGMT")));
    ctd.clusterName = args.getClusterName();
    if (ctd.existingPrincipals.isEmpty() && affectedRoles.isEmpty()) {
      //Nothing to do, just mark the command as finished
      command.finish(Enums.CommandState.FINISHED, true, I18n.t("message.command.deleteCredentials.noop"));
    }
    return ctd;
  }

  // Given a set of services returns a list of kerberos credentials (principals)
  private List<String> getUsedCredentials(CmfEntityManager cmf, List<DbService> services) {
    List<String> result = Lists.newArrayList();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    for (DbService service : services) {
      ServiceHandler servHand = shr.get(service);
      if (!servHand.requiresCredentials(cmf, service)) {
        continue;
      }
      Set<String> principals = Sets.newHashSet();
      for (RoleHandler roleHand : servHand.getRoleHandlers()) {
        // Find existing service roles.
        for (DbRole role : service.getRolesWithType(roleHand.getRoleName())) {
          if (requiresKeytab(cmf, roleHand, role)) {
            // Only the map's values, the principal names, are collected; the keys are dropped.
            principals.addAll(roleHand.getRequiredPrincipals(role, null).values());
          }
        }
      }
      List<DbCredential> creds = cmf.findCredentialsByPrincipals(Lists.newArrayList(principals));

      for (DbCredential cred : creds) {
        result.add(cred.getPrincipal());
      }
    }
    return result;
  }

  /**
   * Find Credentials that are not in use by any service.
   */
  private CredentialsToDelete findUnusedCredentials(CmfEntityManager cmf, DbCommand command) throws IllegalStateException {
    List<String> allCreds = Lists.newArrayList();
    for (DbCredential cred : cmf.findAllCredentials()) {
      allCreds.add(cred.getPrincipal());
    }
    CredentialsToDelete ctd = new CredentialsToDelete();
    // Example: stored [x, y, z], with y required by some service, leaves [x, z]. This mode does no
    // role-state check and clears no keytabs.
    allCreds.removeAll(getUsedCredentials(cmf, cmf.findAllServices()));
    ctd.existingPrincipals = allCreds;
    if (ctd.existingPrincipals.isEmpty()) {
      // Nothing to do, just mark the command as finished
      command.finish(Enums.CommandState.FINISHED, true,
          I18n.t("message.command.deleteCredentials.noop"));
    }
    // Kept false so RESULT_PROCESSOR deletes only the listed principals.
    ctd.deleteAllGlobal = false;
    return ctd;
  }

  /**
   * Returns true if the role requires a keytab.
   * @param cmf Current entity manager
   * @param roleHand The role handler for the role
   * @param role The role to test.
   * @return <code>true</code> if the role requires a keytab.
   */
  public static boolean requiresKeytab(CmfEntityManager cmf,
      RoleHandler roleHand, DbRole role) {
    // Gateway role handlers never count as needing a keytab, whatever their requiresCredentials
    // answers.
    return !(roleHand instanceof AbstractGatewayRoleHandler) &&
        roleHand.requiresCredentials(cmf, role);
  }

  private CredentialsToDelete deleteExistingCreds(ServiceHandlerRegistry shr,
      Map<String, String> adminCredentials, CredentialsToDelete ctd) throws Exception {
    LOG.info("Deleting credentials");
    // When a custom keytab-generation script is configured, nothing is run against the KDC. The
    // unchanged ctd still reaches RESULT_PROCESSOR, so the database rows are removed.
    if (!StringUtils.isEmpty(sdp.getScmParamTrackerStore().get(ScmParams.GEN_KEYTAB_SCRIPT))) {
      LOG.info("Using custom script to maintain credentials. " +
          "It's enough to clear credentials from CM.");
      return ctd;
    }
    // Principals are deleted one at a time; the first failing script throws, and the remaining
    // principals are not attempted.
    for (String princ : ctd.existingPrincipals) {
      deleteCred(princ, adminCredentials);
    }
    return ctd;
  }

  /**
   * Deletes a kerberos principal.
   *
   * @param principal
   *            Principal to be deleted.
   * @param adminCredentials
   *            credentials to execute command as
   */
  private void deleteCred(String principal,
      Map<String, String> adminCredentials) throws IOException,
      InterruptedException {
    // No credentials in dev mode
    if (Environment.getDevMode()) {
      // In dev mode no script runs, so each principal is treated as deleted.
      return;
    }
    List<String> args = new ArrayList<String>();
    // The script receives its absolute path followed by one principal per call; adminCredentials
    // is the env map built in createCallable.
    args.add(DELCREDS_FILE.getAbsolutePath());
    args.add(principal);
    CommandRunner.CommandResult result = CommandRunner.run(args, null, adminCredentials);
    int exitcode = result.retcode;
    if (exitcode != 0) {
      String errorMsg = result.stderr;
      // The admin password, if present, is replaced with REDACTED in the script's stderr before
      // that text goes into the exception message.
      if (adminCredentials.containsKey("SIMPLE_AUTH_PASSWORD_KEY")) {
        // Remove password from any exceptions
        errorMsg = errorMsg.replace(adminCredentials.get("SIMPLE_AUTH_PASSWORD_KEY"),
            "REDACTED");
      }
      throw new IOException(DELCREDS_FILE + " failed with exit code " + exitcode
          + " and output of <<\n" + errorMsg + "\n>>");
    }
  }

  public DeleteCredentialsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @VisibleForTesting
  DeleteCredentialsCommand(ServiceDataProvider sdp, KerberosCredentialsReader kerberosCredentialsReader) {
    super(sdp, kerberosCredentialsReader);
  }

  /**
   * Runs on execService inside runWithGenerateKrb5Conf, which supplies the krb5 configuration
   * path. setupScripts must run before deleteExistingCreds because deleteCred reads the script
   * field it sets.
   */
  @VisibleForTesting
  protected Callable<CredentialsToDelete> createCallable(final CredentialsToDelete ctd) {

    return new Callable<CredentialsToDelete>() {
      @Override
      public CredentialsToDelete call() throws Exception {
        return getUtils().runWithGenerateKrb5Conf(sdp,
                new SecurityUtils.RunnableWithKrb5Conf<CredentialsToDelete>() {
                  @Override
                  public CredentialsToDelete run(String krb5Conf) throws Exception {
                    Map<String, String> env = null;
                    try {
                      env = setupEnv();
                      setupScripts(env);
                      env.put("KRB5_CONFIG", krb5Conf);
                      return deleteExistingCreds(sdp.getServiceHandlerRegistry(), env, ctd);
                    } finally {
                      // Runs even when deletion fails. env is null only if setupEnv threw, and the
                      // admin keytab file is removed only when the env flag is exactly "true".
                      if (env != null
                          && Boolean.TRUE.toString().equals(env.get("DELETE_ADMIN_KEYTAB_AT_END"))) {
                        File f = new File(env.get("CMF_KEYTAB_FILE"));
                        FileUtils.deleteQuietly(f);
                      }
                    }
                  }}
              );
      }
    };
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Synchronizes on this, as update does around its polling, so an abort and a result check
    // never run at the same time.
    synchronized (this) {
      CommandHelpers.abortAsynchronousCommand(command, runningCommands, MSG_PREFIX);
    }
  }

  @Override
  public void update(CmfEntityManager cmf, DbCommand command) {

    // While another command is tracked, this one is left waiting, so an instance drives only one
    // deletion at a time.
    if (!runningCommands.isEmpty() && !runningCommands.containsKey(command.getId())) {
      return;
    }

    // The first update for a command selects the principals; cluster mode takes precedence over
    // the mode flag.
    if (!runningCommands.containsKey(command.getId())) {
      CredentialsToDelete ctd;
      DeleteCredentialsCmdArgs args = (DeleteCredentialsCmdArgs) CommandUtils.getCmdArguments(command);
      if (args.getClusterName() == null) {
        if (args.getMode() == DeleteCredentialsMode.ALL) {
          ctd = findCredentials(cmf, command);
        } else {
          ctd = findUnusedCredentials(cmf, command);
        }
      } else {
        ctd = findAllCredentialsByCluster(cmf, command);
      }

      // The finders may already have finished the command as a no-op or failed it on a running
      // role; in either case no script run is started.
      if (!command.isActive()) {
        return;
      }

      Future<CredentialsToDelete> future = execService
          .submit(createCallable(ctd));
      // Recording the future makes later updates skip selection and go straight to polling.
      runningCommands.put(command.getId(), future);
    }

    synchronized (this) {
      // Passes the tracked futures and RESULT_PROCESSOR to CommandHelpers, under the same lock
      // that abort takes.
      CommandHelpers.updateAsynchronousCommand(command, runningCommands, MSG_PREFIX, RESULT_PROCESSOR);
    }
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // Not available while a command of this name is active but not tracked here
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Any command of this name that is not in runningCommands makes the command unavailable; an
    // empty list leaves it available.
    List<DbCommand> activeCommands = cmfEM.findCommandsByName(getName());
    for (DbCommand cmd : activeCommands) {
      if (!runningCommands.containsKey(cmd.getId())) {
        return false;
      }
    }
    return true;
  }

  @VisibleForTesting
  ConcurrentMap<Long, Future<CredentialsToDelete>> getRunningCommands() {
    return runningCommands;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DELETE_CREDENTIALS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.deleteCredentials.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.deleteCredentials.help");
  }

  @Override
  public DbCommand execute(DbNull target, DeleteCredentialsCmdArgs arguments,
                           DbCommand parent) {
    // Only creates and persists the command with its arguments; selecting and deleting credentials
    // start on the first update call.
    DbCommand cmd = CommandUtils.createCommand(getName());
    CommandUtils.storeCmdArguments(cmd, arguments);
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
    cmd.setParent(parent);
    return cmd;
  }

}
