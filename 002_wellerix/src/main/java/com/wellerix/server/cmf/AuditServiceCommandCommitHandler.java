/*
 * Publishes one audit event for a command run on a service. The constructor checks its inputs and
 * captures the user name, service name and type, the command name and id, the arguments, the
 * result and the status. handleCmfEmEvent forwards these to the publisher and does not read the
 * entity manager it receives.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Publishes service commands related log entries.
 * 
 */
public class AuditServiceCommandCommitHandler implements CmfEntityManager.CmfEMEventHandler {

  private final String userName;
  private final String command;
  private final Long commandId;
  private final String serviceName;
  private final String serviceType;
  private final List<String> args;
  private final String commandResult;
  private final CommandStatus commandStatus;
  private final boolean isAlert;
  private final AuditEventPublisher eventPublisher;
  private final EventCode eventCode;

  public AuditServiceCommandCommitHandler(DbUser user, DbService service,
      DbCommand command, List<String> args,
      String commandResult, CommandStatus commandStatus,
      boolean isAlert, SupportedLocale locale, EventStorePublishAPI publishAPI,
      EventCode eventCode) {
    // Each check throws NullPointerException. commandResult alone may be null and is passed
    // through as-is.
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(command);
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(commandStatus);
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(publishAPI);
    Preconditions.checkNotNull(eventCode);
    userName = user.getName();
    serviceName = service.getName();
    serviceType = service.getServiceType();
    this.command = command.getName();
    this.commandId = command.getId();
    // Copies the list so that later changes by the caller do not affect the event.
    this.args = Lists.newArrayList(args);
    this.commandResult = commandResult;
    this.commandStatus = commandStatus;
    this.isAlert = isAlert;
    this.eventCode = eventCode;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    eventPublisher.publishServiceCommandEvent(userName, serviceName,
        serviceType, command, commandId, args, commandResult, commandStatus,
        isAlert, eventCode);
  }
}
