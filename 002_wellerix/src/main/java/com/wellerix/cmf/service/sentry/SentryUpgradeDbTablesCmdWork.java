/*
 * Builds the one-off process that upgrades the Sentry database schema for a single Sentry server
 * role. The factory `of` keeps only the role id, which is the sole value bound to a JSON property
 * (`roleId`). The `beforeProcessCreation` hook gets configuration, environment, user, group and
 * resources from the role's SentryServerRoleHandler. It then points the process at the sentry
 * script with the `upgradeSchema` argument. After the process, the role state given is STOPPED.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Executes the sentry-upgrade-dbtables process as the sentry role, by
 * creating the necessary process and delegating to the {@code OneOffRoleProcCmdWork}
 * superclass to run it.
 */
public class SentryUpgradeDbTablesCmdWork extends OneOffRoleProcCmdWork {

  /**
   * Private, so callers go through `of`, which null-checks the role and its id first; the `roleId`
   * property name binds this argument to the serialized field of that name.
   */
  private SentryUpgradeDbTablesCmdWork(@JsonProperty("roleId") Long id) {
    super(id);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs
        .of("message.command.service.sentry.serverUpgradeDbTables.name");
  }

  @Override
  public String getProcessName() {
    return "sentry-upgrade-dbtables";
  }

  /**
   * Order matters here: `configData` from `prepareConfiguration` is the input to every later
   * handler call (config bytes, environment, user, group, resources), so it is computed first. The
   * cast expects the registry to return a SentryServerRoleHandler for this role; any other handler
   * type throws ClassCastException.
   */
  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
                                       DbRole role) {
    // get role handler
    SentryServerRoleHandler rh =
        (SentryServerRoleHandler) ctx.getServiceDataProvider()
            .getServiceHandlerRegistry().getRoleHandler(role);

    // prepare configuration, create data and generate data bytes
    Map<String, Object> configData = rh.prepareConfiguration(role);
    byte[] configBytes = rh.generateConfiguration(role, configData);

    // Get user, group and environment variables

    Map<String, String> env;
    try {
      // The hook's signature declares no checked exceptions, so a ProcessSupplierException is
      // wrapped in an unchecked RuntimeException and process setup stops there.
      env = rh.getEnvironment(role, configData);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }
    proc.setUser(rh.getProcessUser(configData));
    proc.setGroup(rh.getProcessGroup(configData));

    // Update the process
    proc.setProgram("sentry/sentry.sh");
    // `upgradeSchema` is the only command-line argument; the script's other inputs are the
    // configuration bytes and environment set on the process.
    proc.setArguments(ImmutableList.of("upgradeSchema"));
    proc.setConfigurationData(configBytes);
    proc.setEnvironment(env);
    proc.setResources(rh.makeResources(role, configData));
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
                                               CmdWorkCtx ctx) {
    // Ignores the output and context, so STOPPED is returned for every outcome of the upgrade
    // process.
    return RoleState.STOPPED;
  }

  static SentryUpgradeDbTablesCmdWork of(DbRole role) {
    // Both checks throw NullPointerException before construction, so no work object is built
    // without a role id.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return new SentryUpgradeDbTablesCmdWork(role.getId());
  }
}
