package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmon.kaiser.RoleStateDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.ScmHealthUtil;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A combination of command and wait cmd work that verifies that the running
 * roles of a service were properly started. It checks that those roles are
 * healthy and have been up for at least 20 seconds. We time out in update
 * after 25 seconds. Even if these two requirements are not met, the service
 * only fails if it as a whole does not have enough running roles.
 *
 * When the work fails, there is no rollback of the service.
 */
public class FirstRunVerificationCmdWork extends AbstractCmdWork implements WorkOutput {
  /** The id of the service we're verifying. */
  private final Long serviceId;

  /** The (possibly) fixed display name of the service. */
  private final String serviceDisplayName;

  /** The time we started to do work. */
  private Instant startTime = null;

  private static final Logger LOG =
      LoggerFactory.getLogger(FirstRunVerificationCmdWork.class);

  /** Useful constant. */
  private static final Joiner SPACE_JOINER = Joiner.on(" ");

  /**
   * How long, in seconds, we keep waiting for roles with insufficient uptime
   * before giving up.
   */
  @VisibleForTesting
  static final long TIMEOUT = 25;

  /**
   * I18N keys for messages.
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * The number given to each constant is how many arguments its message takes, and every call
     * site passes exactly that many.
     */
    DESCRIPTION(1),
    WAIT_MESSAGE(2),
    SERVICE_NOT_FOUND(1),
    SUCCESS(1),
    PARTIAL_SUCCESS(2),
    FAILURE(1),
    FAILED_ROLE_NAME(1),
    INSUFFICIENT_UPTIME(2);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Keys are built from the lower-cased constant name, so renaming a constant changes the
      // message key it looks up.
      return "message.command.firstRunVerification." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * @param serviceId The id of the service being verified
   * @param serviceDisplayName The display name of the service being verified
   */
  @JsonCreator
  private FirstRunVerificationCmdWork(
      @JsonProperty("serviceId") Long serviceId,
      @JsonProperty("serviceDisplayName") String serviceDisplayName) {
    this.serviceId = serviceId;
    this.serviceDisplayName = serviceDisplayName;
  }

  /**
   * Only records when verification began; the checking happens in update, which is polled while
   * inWait returns true.
   */
  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    setStartTime(Instant.now());
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION, serviceDisplayName);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public WorkOutputType getType() {
    return null;
  }

  @Override
  public MessageWithArgs getMessage() {
    return MessageWithArgs.of(I18nKeys.WAIT_MESSAGE, serviceDisplayName,
        String.valueOf(20L));
  }

  @Override
  public boolean inWait() {
    return true;
  }

  /**
   * Running and busy roles are sorted into unhealthy and too-young groups. The work keeps waiting
   * while any role is too young and no more than TIMEOUT seconds have passed since doWork. After
   * that it succeeds outright, succeeds partially, or fails when the service handler reports too
   * few running roles.
   */
  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    DbService service = ctx.getCmfEM().findService(serviceId);
    if (service == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          I18nKeys.SERVICE_NOT_FOUND.getKey(), serviceId.toString());
    }

    /**
     * Do a preliminary check to see if all running roles are considered
     * healthy by their role handlers.
     */
    Instant now = Instant.now();
    Map<DbRole, ScmHealthAndReason> unhealthyRoles = Maps.newLinkedHashMap();
    List<DbRole> rolesWithInsufficientUptime = Lists.newArrayList();
    // Sorting by host name keeps the order of the problem description stable between polls, and
    // the linked map keeps that order.
    for (DbRole role : Util.sortRolesByHostNames(service.getRoles())) {
      RoleState rs = role.getConfiguredStatusEnum();
      // Stopped or starting roles are not judged here; only roles configured as running or busy
      // are checked.
      if (!EnumSet.of(RoleState.RUNNING, RoleState.BUSY).contains(rs)) {
        continue;
      }

      RoleHandler rh =
          ctx.getServiceDataProvider()
              .getServiceHandlerRegistry().getRoleHandler(role);
      ScmHealthAndReason healthAndReason = rh.getHealthAndReason(role);
      if (healthAndReason.health != Enums.ScmHealth.GOOD) {
        unhealthyRoles.put(role, healthAndReason);
      } else {
        // A role with GOOD health must have a start time, otherwise this throws instead of
        // reporting a zero uptime.
        Instant roleStartTime = Preconditions.checkNotNull(role.getStartTime());
        // Whole seconds, truncated: a role started 19.9 seconds ago counts as 19 and is still too
        // young.
        int uptime = Seconds.secondsBetween(roleStartTime, now).getSeconds();
        if (uptime < 20L) {
          rolesWithInsufficientUptime.add(role);
        }
      }
    }

    /**
     * If we have roles that have insufficient run time but we are before the
     * timeout, we need to exit and keep waiting on those roles
     */
    if (!rolesWithInsufficientUptime.isEmpty()
        && Seconds.secondsBetween(startTime, now).getSeconds() <= TIMEOUT) {
      // With a start at t=0, a poll at t=25 still waits because the check is inclusive, and a poll
      // at t=26 goes on to judge the service.
      return this;
    }

    /**
     * Super non-exceptional case that we don't call the handler.
     */
    if (unhealthyRoles.isEmpty() && rolesWithInsufficientUptime.isEmpty()) {
      ctx.addContext(service);
      return WorkOutputs.success(I18nKeys.SUCCESS.getKey(),
          String.valueOf(20L));
    }

    ServiceHandler sh =
        ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
    // A null result means the service has enough running roles, so problem roles only lower the
    // result to partial success.
    String insufficientRolesMsg = sh.hasSufficientRunningRoles(service);
    if (insufficientRolesMsg == null) {
      ctx.addContext(service);
      String problematicRolesDescription =
          describeProblematicRoles(now, unhealthyRoles,
              rolesWithInsufficientUptime);
      return WorkOutputs.success(I18nKeys.PARTIAL_SUCCESS.getKey(),
          String.valueOf(20L), problematicRolesDescription);
    }

    /**
     * This is where we fail. The service is not removed; the unhealthy roles
     * are added to the context.
     */
    for (DbRole role : unhealthyRoles.keySet()) {
      ctx.addContext(role);
    }

    LOG.warn(I18n.t(I18nKeys.FAILURE.getKey(), insufficientRolesMsg));
    return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.FAILURE.getKey(),
        insufficientRolesMsg);
  }

  /**
   * Returns a string describing each problematic role. A problematic role is
   * either a role that is in bad or concerning in its health state or a role
   * that is running but has insufficient uptime.
   *
   * @param now The current time
   * @param unhealthyRoles The Map of roles to scm health and reasons that have
   *          unhealthy health states.
   * @param rolesWithInsufficientUptime Roles that might have passed their
   *          local checks but do not have sufficient uptime.
   * @return A frontend consumable string describing the problematic roles.
   */
  private String describeProblematicRoles(Instant now,
      Map<DbRole, ScmHealthAndReason> unhealthyRoles,
      List<DbRole> rolesWithInsufficientUptime) {
    List<String> badRoleMessages =
        Lists.newArrayListWithCapacity(unhealthyRoles.size()
            + rolesWithInsufficientUptime.size());

    for (Map.Entry<DbRole, ScmHealthAndReason> entry : unhealthyRoles
        .entrySet()) {
      DbRole role = entry.getKey();
      ScmHealthAndReason healthAndReason = entry.getValue();
      String badHealthMsg =
          ScmHealthUtil.translateScmHealthReason(
              healthAndReason.health,
              healthAndReason.reason,
              Translator.t(
                  RoleStateDisabledHealthTestResult
                      .getStatusStringKey(role.getConfiguredStatusEnum())));
      badRoleMessages.add(String.format(
          "%s: %s",
          I18n.t(I18nKeys.FAILED_ROLE_NAME.getKey(), role.getDisplayName()),
          badHealthMsg));
    }

    for (DbRole role : rolesWithInsufficientUptime) {
      // Measured against the same now as update, so the seconds reported match the ones that put
      // the role in this list.
      int uptime = Seconds.secondsBetween(role.getStartTime(), now).getSeconds();
      badRoleMessages.add(I18n.t(I18nKeys.INSUFFICIENT_UPTIME.getKey(),
          role.getDisplayName(), String.valueOf(uptime)));
    }

    return SPACE_JOINER.join(badRoleMessages);
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    /** can't do anything useful with this at the moment. */
    return false;
  }

  /**
   * Returns a fresh instance with a null start time; doWork must run again before update, or the
   * timeout check has no start to measure from.
   */
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return new FirstRunVerificationCmdWork(serviceId, serviceDisplayName);
  }

  @VisibleForTesting
  Long getServiceId() {
    return serviceId;
  }

  @VisibleForTesting
  String getServiceDisplayName() {
    return serviceDisplayName;
  }

  /**
   * Only useful for tests.
   */
  @VisibleForTesting
  Instant getStartTime() {
    return startTime;
  }

  /**
   * Only useful for tests.
   */
  @VisibleForTesting
  void setStartTime(Instant startTime) {
    this.startTime = startTime;
  }

  public static FirstRunVerificationCmdWork of(DbService service) {
    Preconditions.checkNotNull(service);
    return new FirstRunVerificationCmdWork(service.getId(),
        service.getDisplayName());
  }
}
