/*
 * Captures a command that has no cluster or host scope and publishes it as an audit event through
 * AuditEventPublisher when handleCmfEmEvent is called. Names, ids and a copy of the argument list
 * are taken at construction, so later changes to the entities or the list are not seen.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Publish an audit event command events that are global.
 */
public class AuditGlobalCommandCommitHandler implements CmfEntityManager.CmfEMEventHandler{
  private final AuditEventPublisher eventPublisher;
  private final String userName;
  private final String command;
  private final ArrayList<String> args;
  private final String commandResult;
  private final CommandStatus commandStatus;
  private final boolean isAlert;
  private final Long commandId;
  private final EventCode eventCode;

  public AuditGlobalCommandCommitHandler(DbUser user,
      DbCommand command, List<String> args, String commandResult,
      CommandStatus commandStatus, boolean isAlert, SupportedLocale locale,
      EventStorePublishAPI publishAPI, EventCode eventCode) {

    // Rejects null for every reference argument except commandResult, throwing
    // NullPointerException before any field is set.
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(command);
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(publishAPI);
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(commandStatus);
    Preconditions.checkNotNull(eventCode);
    userName = user.getName();
    this.command = command.getName();
    this.commandId = command.getId();
    // A copy of args, isolating the event from later edits to the caller's list.
    this.args = Lists.newArrayList(args);
    this.commandResult = commandResult;
    this.commandStatus = commandStatus;
    this.isAlert = isAlert;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
    this.eventCode = eventCode;
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Unlike the cluster and host variants, no scope name or id is sent with the event.
    eventPublisher.publishGlobalCommandEvent(userName, command, commandId,
        args, commandResult, commandStatus, isAlert, eventCode);
  }
}
