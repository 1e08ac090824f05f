/*
 * Represents a refresh work item for one Flume agent role, and it carries only the role id. The
 * static factory checks that the role is non-null, has an id and is of the agent role type before
 * it builds the work. The JSON-annotated private constructor lets the work be rebuilt from its
 * serialized roleId.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.SimpleRefreshCmdWork;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

public class AgentConfigRefreshCmdWork extends SimpleRefreshCmdWork {

  private AgentConfigRefreshCmdWork(
      @JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.flume." +
        "agentConfigRefresh.help");
  }

  public static AgentConfigRefreshCmdWork of(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    // Role types are compared by the AGENT enum name, so a role of any other Flume type is
    // rejected with IllegalArgumentException.
    Preconditions.checkArgument(
        FlumeServiceHandler.RoleNames.AGENT.name().equals(role.getRoleType()));
    return new AgentConfigRefreshCmdWork(role.getId());
  }
}
