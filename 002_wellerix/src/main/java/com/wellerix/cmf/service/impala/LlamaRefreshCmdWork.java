/*
 * Builds the refresh work for one Llama role, checking the role before the work is made.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.SimpleRefreshCmdWork;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

public class LlamaRefreshCmdWork extends SimpleRefreshCmdWork {

  /**
   * Private, so outside code goes through of; the JsonProperty name lets the role id be restored
   * when the work is read back from JSON.
   */
  private LlamaRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.impala.llamaRefresh.help");
  }

  public static LlamaRefreshCmdWork of(DbRole llama) {
    Preconditions.checkNotNull(llama);
    Preconditions.checkNotNull(llama.getId());
    // Only roles whose type equals the LLAMA role name are accepted; any other role type fails
    // here.
    Preconditions.checkArgument(ImpalaServiceHandler.RoleNames.LLAMA.name().equals(llama.getRoleType()));
    return new LlamaRefreshCmdWork(llama.getId());
  }
}
