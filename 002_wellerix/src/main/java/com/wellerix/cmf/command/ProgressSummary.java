/*
 * Collects the state, description, outcome and time span of a group of commands, together with
 * per-command summaries, context entities and nested child summaries that may be flagged as
 * parallel. Commands arrive two ways: the deprecated setCommand keeps raw DbCommand objects that
 * only getId reads, while addCommand wraps each one in a CommandSummary that getCommands returns.
 * Contexts are converted to JSON-friendly forms as they are added.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.JsonDbClientConfigUtil;
import com.wellerix.cmf.command.flow.JsonDbProcess;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.joda.time.Instant;

/**
 * Summarizes the progress of a sequence of commands.
 */
public class ProgressSummary {

  // Progress state of the summarized commands.
  public static enum State {
    NOT_RUN,
    RUNNING,
    SUCCEEDED,
    FAILED;

  }

  private State state;
  private String description;
  private String outcome;

  /**
   * Filled only by setCommand and kept apart from cmdSummaries, so getId returns -1 when every
   * command came through addCommand.
   */
  private List<DbCommand> cmds = Lists.newArrayList();
  private List<CommandSummary> cmdSummaries = Lists.newArrayList();
  private List<TypedDbBase> contexts = Lists.newArrayList();

  private boolean ignoreError;
  private List<ProgressSummary> children = Lists.newArrayList();
  private boolean parallel = false;

  private Date start;
  private Date end;

  public void setState(State state) {
    this.state = state;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  /**
   * Converts the Joda Instant to a java.util.Date; passing null clears the start.
   */
  public void setStartFromInstant(Instant start) {
    this.start = (start == null ? null : start.toDate());
  }

  public void setEndFromInstant(Instant end) {
    this.end = (end == null ? null : end.toDate());
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setOutcome(String outcome) {
    this.outcome = outcome;
  }

  @Deprecated
  public void setCommand(DbCommand cmd) {
    this.cmds.add(cmd);
  }

  public State getState() {
    return state;
  }

  public String getDescription() {
    return description;
  }

  public String getOutcome() {
    return outcome;
  }

  /**
   * Returns the id of the first command, or -1 if there are no commands.
   */
  @Deprecated
  @JsonIgnore
  public Long getId() {
    DbCommand first = Iterables.<DbCommand>getFirst(cmds, null);

    return first == null ? -1L : first.getId();
  }
  
  public void addCommand(DbCommand cmd, ServiceHandlerRegistry shr, OperationsManager opsMgr, CurrentUserManager userMgr, CmfEntityManager em) {
    cmdSummaries.add(new CommandSummary(shr, opsMgr, userMgr, em, cmd));
  }
  

  public List<CommandSummary> getCommands() {
    return cmdSummaries;
  }

  public List<TypedDbBase> getContexts() {
    // Returns an immutable copy, so callers can't change the stored contexts; additions have to go
    // through addContext.
    return ImmutableList.copyOf(contexts);
  }

  public void addContext(TypedDbBase context) {
    // Processes are wrapped in JsonDbProcess. A client config is replaced by the processes it
    // yields, so the config itself never lands in contexts. Other entity types are stored as
    // given.
    if (context.getEntityType() == EntityType.PROCESS) {
      context = new JsonDbProcess((DbProcess) context);
      contexts.add(context);
    } else if (context.getEntityType() == EntityType.CLIENTCONFIG) {
      contexts.addAll(JsonDbClientConfigUtil.getJsonDbProcesses((DbClientConfig) context));
    } else {
      contexts.add(context);
    }
  }

  public boolean isIgnoreError() {
    return ignoreError;
  }

  public void setIgnoreError(boolean ignoreError) {
    this.ignoreError = ignoreError;
  }

  public List<ProgressSummary> getChildren() {
    return children;
  }

  public void setChildren(List<ProgressSummary> children) {
    // Keeps the caller's list rather than a copy, so later changes to it show here; getChildren
    // likewise hands out the live list.
    this.children = children;
  }

  public boolean isParallel() {
    return parallel;
  }

  public void setParallel(boolean parallel) {
    this.parallel = parallel;
  }

  @Override
  public String toString() {
    // Uses the description, which is null until setDescription is called.
    return getDescription();
  }
}
