/*
 * Captures a host-scoped command at construction and publishes it as one audit event through
 * AuditEventPublisher when handleCmfEmEvent is called. The host is recorded by both its name and
 * its host id, and the argument list is copied so later edits by the caller are not published.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Publish an audit event command events that are host scoped.
 */
public class AuditHostCommandCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  private final AuditEventPublisher eventPublisher;
  private final String userName;
  private final String hostName;
  private final String hostId;
  private final String command;
  private final List<String> args;
  private final String commandResult;
  private final CommandStatus commandStatus;
  private final boolean isAlert;
  private final Long commandId;
  private final EventCode eventCode;


  public AuditHostCommandCommitHandler(DbUser user, DbHost host,
      DbCommand command, List<String> args, String commandResult,
      CommandStatus commandStatus, boolean isAlert, SupportedLocale locale,
      EventStorePublishAPI publishAPI, EventCode eventCode) {
    // Null checks run before any field is set; commandResult and locale are not checked, so either
    // may be null here.
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(command);
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(commandStatus);
    Preconditions.checkNotNull(publishAPI);
    Preconditions.checkNotNull(eventCode);
    this.userName = user.getName();
    this.hostName = host.getName();
    // getHostId returns a String, unlike the Long id kept for the command.
    this.hostId = host.getHostId();
    this.command = command.getName();
    this.commandId = command.getId();
    this.args = Lists.newArrayList(args);
    this.commandResult = commandResult;
    this.commandStatus = commandStatus;
    this.isAlert = isAlert;
    this.eventCode = eventCode;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // The captured values are forwarded unchanged, in the order the publisher expects.
    eventPublisher.publishHostCommandEvent(userName, hostName, hostId,
        command, commandId, args, commandResult, commandStatus, isAlert, eventCode);
  }
}
