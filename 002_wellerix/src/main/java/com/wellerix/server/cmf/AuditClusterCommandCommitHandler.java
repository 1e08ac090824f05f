/*
 * Captures the details of a cluster-scoped command at construction and publishes them as one audit
 * event through AuditEventPublisher when handleCmfEmEvent is called. Entities are reduced to names
 * and ids up front, so the handler keeps no reference to the user, cluster or command.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Publish an audit event command events that are cluster scoped.
 */
public class AuditClusterCommandCommitHandler implements CmfEntityManager.CmfEMEventHandler{
  private final AuditEventPublisher eventPublisher;
  private final String userName;
  private final String clusterName;
  private final String command;
  private final ArrayList<String> args;
  private final String commandResult;
  private final Long commandId;
  private final Long clusterId;
  private final CommandStatus commandStatus;
  private final boolean isAlert;
  private final EventCode eventCode;

  public AuditClusterCommandCommitHandler(DbUser user,
      DbCluster cluster, DbCommand command,
      List<String> args, String commandResult, CommandStatus commandStatus,
      boolean isAlert, SupportedLocale locale, EventStorePublishAPI publishAPI,
      EventCode eventCode) {
    // Fails fast with NullPointerException on a null required argument; commandResult and
    // commandStatus are not checked and may be null.
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(command);
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(publishAPI);
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(eventCode);
    userName = user.getName();
    clusterName = cluster.getName();
    clusterId = cluster.getId();
    this.command = command.getName();
    this.commandId = command.getId();
    // Copies the list so later changes to the caller's list do not alter the published arguments.
    this.args = Lists.newArrayList(args);
    this.commandResult = commandResult;
    this.commandStatus = commandStatus;
    this.isAlert = isAlert;
    this.eventCode = eventCode;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Forwards the captured values unchanged; isAlert and eventCode are whatever the creator of
    // the handler chose.
    eventPublisher.publishClusterCommandEvent(userName, clusterName, clusterId,
        command, commandId, args, commandResult, commandStatus, isAlert, eventCode);
  }
}
