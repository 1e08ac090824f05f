package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.SimpleRefreshCmdWork;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Regenerates an Impala Daemon's configuration and updates its refreshable files, such as its
 * resource pools.
 */
public class ImpaladRefreshCmdWork extends SimpleRefreshCmdWork {

  private ImpaladRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.impala.impaladRefresh.help");
  }

  /**
   * Rejects a null role, an unsaved role without an id, or any role type other than IMPALAD.
   */
  public static ImpaladRefreshCmdWork of(DbRole impalad) {
    Preconditions.checkNotNull(impalad);
    Preconditions.checkNotNull(impalad.getId());
    Preconditions.checkArgument(
        ImpalaServiceHandler.RoleNames.IMPALAD.name().equals(impalad.getRoleType()));
    return new ImpaladRefreshCmdWork(impalad.getId());
  }
}
