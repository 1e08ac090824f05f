/*
 * Refreshes one role's configuration in place. doWork loads the role by id, requires a daemon role
 * handler and an existing daemon process, prepares and generates the configuration bytes, and
 * writes the refreshable config files. It then marks a role that was stale but refreshable as
 * fresh. The work keeps only the role id, so retry returns the same instance and getDescription
 * looks the role up again.
 */
package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;

import java.util.Map;

/**
 * Regenerates a role's configuration and updates its refreshable
 * configuration files.
 */
public class SimpleRefreshCmdWork extends AbstractCmdWork {
  /**
   * Stored as a primitive; the constructor rejects null before unboxing into it.
   */
  private final long roleId;
  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  /**
   * SUCCESS takes one argument, the role's display name, as doWork supplies it.
   */
  public enum I18nKeys implements I18nKey {
    SUCCESS;

    @Override
    public String getKey() {
      return "message.command.service.refresh.success";
    }

    @Override
    public int getNumArgs() {
      return 1;
    }
  }

  protected SimpleRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    checkNotNull(roleId);
    this.roleId = roleId;
  }

  private DaemonRoleHandler getRoleHandler(CmdWorkCtx ctx, DbRole role) {
    RoleHandler rh =
        ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(role);
    // Throws IllegalStateException for any handler that is not a DaemonRoleHandler, since the
    // refresh calls daemon-specific methods on it.
    checkState(rh instanceof DaemonRoleHandler);
    return (DaemonRoleHandler)rh;
  }

  @Override
  public final WorkOutput doWork(CmdWorkCtx ctx) {
    DbRole role = ctx.getCmfEM().findRole(roleId);
    checkNotNull(role);
    DaemonRoleHandler rh = getRoleHandler(ctx, role);

    // The role must have a daemon process
    DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(),
      rh.makeProcessName(role));
    // Refresh requires the role's named daemon process to exist; otherwise the work fails with a
    // message naming the role.
    if (process == null) {
      throw new RuntimeException("Could not find daemon process for role " +
          role.getName());
    }

    Map<String, Object> confData = rh.prepareConfiguration(role);
    byte[] configBytes = rh.generateConfiguration(role, confData);

    rh.updateRefreshableConfigFiles(role, configBytes);

    // Only STALE_REFRESHABLE becomes FRESH; every other staleness value is left as it is.
    if (role.getConfigStalenessStatus() == ConfigStalenessStatus.STALE_REFRESHABLE) {
      role.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    }

    return WorkOutputs.success(I18nKeys.SUCCESS.getKey(), role.getDisplayName());
  }

  @Override
  public final void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // no-op
  }

  @Override
  public SimpleRefreshCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    DbRole role = ctx.getCmfEM().findRole(roleId);
    String roleName;
    // Falls back to generic unknown labels when the role id no longer resolves, so a description
    // can still be built.
    if (null == role) {
      roleName = I18n.t("label.unknownName");
    } else {
      roleName = Humanize.humanizeRoleType(role.getRoleType());
    }
    DaemonRoleHandler rh = null == role ? null :
      (DaemonRoleHandler)ctx.getServiceDataProvider().getServiceHandlerRegistry()
      .getRoleHandler(role);
    String files;
    if (null == rh) {
      files = I18n.t("label.unknown");
    } else {
      files = COMMA_JOINER.join(rh.getRefreshableConfigFiles());
    }

    return MessageWithArgs.of("message.command.service.roleRefresh.help", roleName, files);
  }

  public static SimpleRefreshCmdWork of(DbRole role) {
    checkNotNull(role);
    return new SimpleRefreshCmdWork(role.getId());
  }
}
