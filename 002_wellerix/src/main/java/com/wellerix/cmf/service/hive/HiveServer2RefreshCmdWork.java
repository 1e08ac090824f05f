/*
 * Work item for refreshing one HiveServer2 role, holding only that role's id. Instances come from
 * the static factory, which validates the role first; the private constructor takes the id under
 * the JSON property roleId.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.SimpleRefreshCmdWork;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * HiveServer2 refresh command work.
 */
public class HiveServer2RefreshCmdWork extends SimpleRefreshCmdWork {

  private HiveServer2RefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
        "message.command.service.hive.hiveServer2Refresh.help");
  }

  public static HiveServer2RefreshCmdWork of(DbRole hs2) {
    Preconditions.checkNotNull(hs2);
    // The id is the only state kept, so it must be present.
    Preconditions.checkNotNull(hs2.getId());
    // A role of any other type fails with IllegalArgumentException, and a null role or id with
    // NullPointerException.
    Preconditions.checkArgument(HiveServiceHandler.RoleNames.HIVESERVER2.name().equals(hs2.getRoleType()));
    return new HiveServer2RefreshCmdWork(hs2.getId());
  }

}
