/*
 * Moves a set of hosts into or out of maintenance mode as one unit of a command flow. The
 * JSON-bound constructor takes the host ids and a direction flag, and rejects a null flag. doWork
 * loads the hosts by id and calls the operations manager's enter or exit method on each. It then
 * reports success with a localized direction phrase, and getDescription reuses that phrase in the
 * help message.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

public class HostsSetMaintenanceModeCmdWork extends AbstractCmdWork {

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * The number after each key is how many arguments its message takes; the three one-argument
     * keys receive the direction phrase.
     */
    HELP ("message.command.hosts-set-maint-mode.help", 1),
    DIRECTION_INTO ("message.command.hosts-set-maint-mode.direction.into", 0),
    DIRECTION_OUT_OF ("message.command.hosts-set-maint-mode.direction.out-of", 0),
    SUCCESS ("message.command.hosts-set-maint-mode.success", 1),
    FAILURE ("message.command.hosts-set-maint-mode.failure", 1);

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Marks the list as holding host ids for the flow framework.
   */
  @DbBaseId(DbBaseId.IdType.HOST_ID)
  private final List<Long> hostIds;

  // true => entering, false => leaving
  private final Boolean entering;


  @JsonCreator
  public HostsSetMaintenanceModeCmdWork(
      @JsonProperty("hostIds") List<Long> hostIds,
      @JsonProperty("entering") Boolean entering
      ) {
    // The flag is unboxed in doWork and getDirectionPhrase, so a null here would otherwise fail
    // later with a NullPointerException.
    Preconditions.checkArgument(entering != null);
    this.hostIds = hostIds;
    this.entering = entering;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
    for (DbHost h : em.findHosts(hostIds)) {
      if (entering) {
        om.enterMaintenanceMode(em, h);
      } else {
        om.exitMaintenanceMode(em, h);
      }
    }
    // The direction phrase is the single argument that SUCCESS declares.
    return WorkOutputs.success(I18nKeys.SUCCESS.getKey(), getDirectionPhrase());
  }

  private String getDirectionPhrase() {
    return entering ?
        I18n.t(I18nKeys.DIRECTION_INTO) :
        I18n.t(I18nKeys.DIRECTION_OUT_OF);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.HELP, getDirectionPhrase());
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {}

  /**
   * Goes through the same null check as the JSON path.
   */
  public static HostsSetMaintenanceModeCmdWork of(List<Long> hostIds,
      Boolean entering) {
    return new HostsSetMaintenanceModeCmdWork(hostIds, entering);
  }

  @VisibleForTesting
  List<Long> getHostIds() {
    return hostIds;
  }

  @VisibleForTesting
  Boolean isEntering() {
    return entering;
  }
}
