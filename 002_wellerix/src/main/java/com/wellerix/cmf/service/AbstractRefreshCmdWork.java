package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

/**
 * AbstractRefreshCmdWork is a base class for providing the boilerplate code to
 * refresh a role. Sub-classes provide the command-specific parameters and the
 * launch the long running process.
 *
 * @param <T> The type of role handler.
 */
public abstract class AbstractRefreshCmdWork<T extends DaemonRoleHandler> extends
    OneOffRoleProcCmdWork {

  /**
   * Get the program for the command that refreshes the role.
   */
  protected abstract String getProgram();

  /**
   * Get the arguments to pass to the refresh command.
   */
  protected abstract List<String> getArguments(T roleHandler, DbRole role);

  /**
   * Get special file info for this command.
   */
  protected abstract List<SpecialFileInfo> getSpecialFileInfo(
      ScmParamTrackerStore scmParamTrackerStore, DbRole role,
      T roleHandler, Map<String, Object> confData);

  /**
   * The null check runs after the superclass constructor has already received the id, so a null id
   * fails here rather than later when the role is looked up.
   */
  protected AbstractRefreshCmdWork(Long roleId) {
    super(roleId);
    Preconditions.checkNotNull(roleId);
  }


  /**
   * A refresh leaves the daemon up, so the role is always recorded as running once the one-off
   * process completes.
   */
  @Override
  protected final RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return RoleState.RUNNING;
  }

  /**
   * The cast to T is unchecked. The state check only proves the handler is a DaemonRoleHandler, so
   * a subclass bound to a narrower T still relies on the registry returning that type.
   */
  private T getRoleHandler(CmdWorkCtx ctx, DbRole role) {
    RoleHandler rh = ctx.getServiceDataProvider().getServiceHandlerRegistry().
        getRoleHandler(role);
    Preconditions.checkState(rh instanceof DaemonRoleHandler);
    return (T) rh;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    T rh = getRoleHandler(ctx, role);
    // The same confData map feeds config bytes, environment, special files, user and group, so
    // every piece of the process sees one consistent configuration snapshot.
    Map<String, Object> confData = rh.prepareConfiguration(role);
    byte[] configBytes = rh.generateConfiguration(role, confData);

    // Generate environment
    Map<String, String> env;
    try {
      env = rh.getEnvironment(role, confData);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }

    // The on-disk refreshable files and dynamic resources are updated only after config and
    // environment have been generated without error.
    rh.updateRefreshableConfigFiles(role, configBytes);
    rh.updateDynamicResources(role, confData);

    proc.setSpecialFileInfo(getSpecialFileInfo(ctx.getServiceDataProvider().getScmParamTrackerStore(), role, rh,
        confData));

    proc.setUser(rh.getProcessUser(confData));
    proc.setGroup(rh.getProcessGroup(confData));
    proc.setProgram(getProgram());
    proc.setArguments(getArguments(rh, role));
    proc.setConfigurationData(configBytes);
    proc.setEnvironment(env);
  }

  @Override
  protected final boolean isRefreshCommand() {
    return true;
  }
}
