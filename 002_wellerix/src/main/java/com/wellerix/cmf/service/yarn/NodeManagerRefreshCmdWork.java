/*
 * Packages a refresh of one NodeManager role as command work that carries only the role id. The
 * static factory checks the role before building the work, and the JSON-bound constructor lets the
 * work be rebuilt from its serialized form.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.SimpleRefreshCmdWork;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Command work which refreshes a NodeManager.
 */
public class NodeManagerRefreshCmdWork extends SimpleRefreshCmdWork {

  @VisibleForTesting
  static final String PROC_NAME = "yarn-NODEMANAGER-refresh";

  private NodeManagerRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.yarn.nodeManagerRefresh.help");
  }

  /**
   * Factory method.
   */
  public static NodeManagerRefreshCmdWork of(DbRole nm) {
    // Both null checks throw NullPointerException. The role-type check throws
    // IllegalArgumentException for any role whose type string is not exactly the NODEMANAGER enum
    // name.
    Preconditions.checkNotNull(nm);
    Preconditions.checkNotNull(nm.getId());
    Preconditions.checkArgument(YarnServiceHandler.RoleNames.NODEMANAGER.name().equals(nm.getRoleType()));
    return new NodeManagerRefreshCmdWork(nm.getId());
  }

}
