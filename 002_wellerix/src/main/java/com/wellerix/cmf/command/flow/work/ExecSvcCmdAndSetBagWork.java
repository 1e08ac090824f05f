package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A work that executes a service command and updates the value in bag with the given key, depending
 * on the command outcome.
 */
public class ExecSvcCmdAndSetBagWork extends ExecSvcCmdWork {

  private final String bagKey;

  @JsonCreator
  protected ExecSvcCmdAndSetBagWork(
      @JsonProperty("svcId") Long svcId,
      @JsonProperty("cmdName") String cmdName,
      @JsonProperty("args") SvcCmdArgs args,
      @JsonProperty("targetRoleIds") List<Long> targetRoleIds,
      @JsonProperty("skipIfUnavailable") boolean skipIfUnavailable,
      @JsonProperty("bagKey") String bagKey) {
    super(svcId, cmdName, args, targetRoleIds, skipIfUnavailable);
    this.bagKey = bagKey;
  }

  /**
   * Creates a new {@link ExecSvcCmdAndSetBagWork} that exec a service command with the given name
   * and set the result to a bag.
   *
   * @param svc     Database representation of the service
   * @param cmdName The name of the command to run
   * @param args    Arguments to the command
   * @param bagKey  The bag key where the cmd result is set
   */
  public static ExecSvcCmdAndSetBagWork of(DbService svc, String cmdName, SvcCmdArgs args,
      String bagKey) {
    checkArguments(svc, cmdName);
    List<Long> targetRoleIds = Lists.newArrayList();
    // Role IDs are collected in sorted role order, so equal target sets always serialize to the
    // same list.
    if (args.targetRoles != null) {
      for (DbRole role : Util.getSortedRoles(args.targetRoles)) {
        targetRoleIds.add(role.getId());
      }
    }
    // This variant never skips an unavailable command; a null args here throws before the check on
    // targetRoles.
    return new ExecSvcCmdAndSetBagWork(svc.getId(), cmdName, args, targetRoleIds, false, bagKey);
  }

  /**
   * Creates a new {@link ExecSvcCmdAndSetBagWork} that exec a service command with the given name
   * without a bag key.
   * @param svc Database representation of the service
   * @param cmdName The name of the command to run
   * @param args Arguments to the command
   * @param skipIfUnavailable Whether the command should be skipped if it's unavailable
   */
  public static ExecSvcCmdAndSetBagWork of(DbService svc, String cmdName, SvcCmdArgs args,
      boolean skipIfUnavailable) {
    checkArguments(svc, cmdName);
    List<Long> targetRoleIds = Lists.newArrayList();
    if (args.targetRoles != null) {
      for (DbRole role : Util.getSortedRoles(args.targetRoles)) {
        targetRoleIds.add(role.getId());
      }
    }
    // With a null bag key, onFinish writes nothing, so this behaves like a plain ExecSvcCmdWork
    // with skipping.
    return new ExecSvcCmdAndSetBagWork(svc.getId(), cmdName, args, targetRoleIds,
        skipIfUnavailable, null /** bag key **/);
  }

  private static void checkArguments(DbService svc, String cmdName) {
    Preconditions.checkNotNull(svc, "Target service must be supplied.");
    Preconditions.checkNotNull(svc.getId(), "Target service must have persisted id");
    Preconditions.checkNotNull(cmdName, "Command name must be supplied.");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // The bag value is the text "true" only for SUCCESS; every other output type, including a skip
    // reported as success, is handled by the type alone.
    if (bagKey != null) {
      // A skipped command returns a SUCCESS output, so it also stores "true".
      if (output.getType().equals(WorkOutputType.SUCCESS)) {
        ctx.putIntoBag(bagKey, String.valueOf(Boolean.TRUE));
      } else {
        ctx.putIntoBag(bagKey, String.valueOf(Boolean.FALSE));
      }
    }

  }
}
