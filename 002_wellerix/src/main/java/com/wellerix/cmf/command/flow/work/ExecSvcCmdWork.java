package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractExecCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Executes a service command for a specified service.
 */
public class ExecSvcCmdWork extends AbstractExecCmdWork {

  public static final boolean DEFAULT_SKIP_IF_UNAVAILABLE = false;

  private final Long svcId;
  private final String cmdName;
  private final SvcCmdArgs args;
  /**
   * Marked as role IDs so that stored IDs can be recognised as such when the work is persisted.
   */
  @DbBaseId(DbBaseId.IdType.ROLE_ID)
  private final List<Long> targetRoleIds;
  private final boolean skipIfUnavailable;

  @JsonCreator
  protected ExecSvcCmdWork(
      @JsonProperty("svcId") Long svcId,
      @JsonProperty("cmdName") String cmdName,
      @JsonProperty("args") SvcCmdArgs args,
      @JsonProperty("targetRoleIds") List<Long> targetRoleIds,
      @JsonProperty("skipIfUnavailable") boolean skipIfUnavailable) {
    this.svcId = svcId;
    this.cmdName = cmdName;
    this.args = args;
    this.targetRoleIds = targetRoleIds;
    this.skipIfUnavailable = skipIfUnavailable;
  }

  @Override
  public WorkOutput doWork(final CmdWorkCtx ctx) {
    // Lookup the service and check that it exists.
    final CmfEntityManager em = ctx.getCmfEM();
    // The service is reloaded by ID on every run, because only the ID is serialized.
    final DbService svc = em.findService(svcId);
    if (svc == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.work.execSvcCmd.svcNotFound", svcId.toString());
    }
    // Push the service into the context, so nested work commands can reference
    // it.
    ctx.addContext(svc);
    // The handler is looked up even without skipping, since its display name is used for the
    // result messages below; an unknown name fails there.
    ServiceCommandHandler<?> ch = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry()
        .get(svc)
        .getServiceCommand(cmdName);
    // Whether the command should be skipped if it's unavailable.
    if (skipIfUnavailable) {
      Preconditions.checkNotNull(ch);
      if (ch.checkAvailability(svc) != null) {
        return WorkOutputs.success("message.command.flow.work.execCmd.skipped", cmdName);
      }
    }

    // Look up the target roles by ID, or use all of the service's roles if
    // none were given.
    final Set<DbRole> targetRoles;
    // A null or empty ID list means every role of the service is targeted.
    if (CollectionUtils.isNotEmpty(targetRoleIds)) {
      targetRoles = Sets.newHashSet(em.findRoles(targetRoleIds));
      // Check that all of the IDs were correct and found roles.
      if (targetRoles.size() != targetRoleIds.size()) {
        return WorkOutputs.failure(ctx.getCommandId(),
            "message.command.flow.work.execSvcCmd.rolesNotFound", targetRoleIds.toString());
      }
    } else {
      targetRoles = svc.getRoles();
    }

    // Reset the args to use the resolved target roles.
    args.targetRoles = targetRoles;

    // Delegate to Ctx to execute the service command, and wait for it to finish
    return WorkOutputs.withMessages(
        waitFor(ctx, ctx.execSvcCmd(svc, cmdName, args)),
        MessageWithArgs.of("message.command.flow.work.execSvcCmd.success", ch.getDisplayName(),
            svc.getDisplayName()),
        MessageWithArgs.of("message.command.flow.work.execSvcCmd.failure", ch.getDisplayName(),
            svc.getDisplayName()));
  }

  /**
   * Command will not be skipped if it's unavailable.
   */
  public static ExecSvcCmdWork of(DbService svc, String cmdName, SvcCmdArgs args) {
    return of(svc, cmdName, args, DEFAULT_SKIP_IF_UNAVAILABLE);
  }

  /**
   * Creates a new {@link ExecSvcCmdWork} that exec a service command with the given name.
   *
   * @param svc     Database representation of the service
   * @param cmdName The name of the command to run
   * @param args    Arguments to the command
   * @param skipIfUnavailable Whether the command should be skipped if it's unavailable
   */
  public static ExecSvcCmdWork of(DbService svc, String cmdName, SvcCmdArgs args,
      boolean skipIfUnavailable) {
    Preconditions.checkNotNull(svc);
    Preconditions.checkNotNull(svc.getId());
    Preconditions.checkNotNull(cmdName);
    List<Long> targetRoleIds = Lists.newArrayList();
    // A null targetRoles leaves the ID list empty, which at run time means all roles of the
    // service.
    if (args.targetRoles != null) {
      for (DbRole role : Util.getSortedRoles(args.targetRoles)) {
        targetRoleIds.add(role.getId());
      }
    }
    // args must be non-null; it is dereferenced above without a check.
    return new ExecSvcCmdWork(svc.getId(), cmdName, args, targetRoleIds, skipIfUnavailable);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    String cmdName = this.cmdName;
    try {
      DbService service = ctx.getCmfEM().findService(svcId);
      ServiceHandler sh = ctx.getServiceDataProvider()
          .getServiceHandlerRegistry()
          .get(service);
      CommandHandler ch = sh.getServiceCommand(cmdName);
      cmdName = ch.getDisplayName();
      return MessageWithArgs.of("message.command.flow.work.execSvcCmd.desc.full",
          cmdName, service.getDisplayName());
    } catch (Exception e) {
      return MessageWithArgs.of("message.command.flow.work.execSvcCmd.desc", cmdName);
    }
  }

  @Override
  public void onFinish(final WorkOutput output, final CmdWorkCtx ctx) {
    // Default no-op.
  }

  @VisibleForTesting
  public String getCmdName() {
    return cmdName;
  }

  @VisibleForTesting
  public List<Long> getTargetRoleIds() {
    return this.targetRoleIds;
  }

  @VisibleForTesting
  public SvcCmdArgs getArgs() {
    return this.args;
  }

  @VisibleForTesting
  public Long getServiceId() {
    return this.svcId;
  }

  @VisibleForTesting
  public boolean getSkipIfUnavailable() {
    return skipIfUnavailable;
  }
}
