/*
 * Finds a finished command by id or by name, then flattens it and its whole child tree into one
 * list ordered by start time, with helpers that format each entry's name and duration. The
 * constructor does all the lookup work. found() tells whether a command was chosen, and when none
 * was, getReason() says which key failed. Callers should check found() before asking for the list
 * or the main command's instants.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.ApiUtils;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Builds the list of a finished command and all its descendants, sorted by
 * start time.
 *
 */
public class CommandCompletionTracer {
  public static final Logger LOG = Logger.getLogger(CommandCompletionTracer.class);

  private DbCommand mainCommand;
  private List<DbCommand> cmds;
  private ServiceHandlerRegistry serviceHandlerRegistry;
  private String reason;
  private PeriodFormatter durationFormatter;

  /**
   * Orders by start time in milliseconds, earliest first; equal starts return 0, so
   * Collections.sort, which is stable, keeps their depth-first order.
   */
  private static final Comparator<DbCommand> START_INSTANT_COMPARATOR = new Comparator<DbCommand>() {
    @Override
    public int compare(DbCommand lhs, DbCommand rhs) {
      if (lhs.getStartInstant().getMillis() < rhs.getStartInstant().getMillis()) {
        return -1;
      } else if (lhs.getStartInstant().getMillis() > rhs.getStartInstant().getMillis()) {
        return 1;
      }
      return 0;
    }
  };

  /**
   * Runs findCommand first; reason stays empty unless the lookup fails.
   */
  public CommandCompletionTracer(String commandName, String commandId,
      CmfEntityManager cmfEM, ServiceHandlerRegistry serviceHandlerRegistry) {
    this.reason = "";
    findCommand(commandName, commandId, cmfEM);
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    // Formats durations as hh:mm:ss.SSS.
    this.durationFormatter = new PeriodFormatterBuilder()
        .printZeroIfSupported()
        .minimumPrintedDigits(2)
        .appendHours()
        .appendSeparator(":")
        .minimumPrintedDigits(2)
        .appendMinutes()
        .appendSeparator(":")
        .appendSecondsWithMillis()
        .toFormatter();
  }
  /**
   * An id takes precedence over a name; a name only matches commands in the FINISHED state. With
   * id "42" and no match, reason becomes "Unable to find command by id: 42".
   */
  private void findCommand(String commandName, String commandId, CmfEntityManager cmfEM) {
    List<DbCommand> finishedCmds = null;
    if (commandId != null) {
      finishedCmds = cmfEM.findCommandsByIds(
          ImmutableList.of(Long.valueOf(commandId)));
    } else if (commandName != null) {
      finishedCmds = cmfEM.findCommandsByName(
          commandName, Enums.CommandState.FINISHED);
    }

    // With neither an id nor a name the list stays null, so no command is found.
    mainCommand = filterCommands(finishedCmds);
    if (mainCommand != null) {
      flattenSort();
    } else {
      this.reason = String.format(
          "Unable to find command by %s: %s",
          (commandId != null) ? "id" : "name",
          (commandId != null) ? commandId: commandName);
    }
  }

  /**
   * Drops active commands from the given list in place, then keeps the one with the latest start;
   * on a tie the strict comparison keeps the first one seen.
   */
  private DbCommand filterCommands(List<DbCommand> finishedCmds) {
    if (finishedCmds == null) {
      return null;
    }
    // Remove still active commands
    Iterator<DbCommand> iterator = finishedCmds.iterator();
    while (iterator.hasNext()) {
      DbCommand dbCommand = iterator.next();
      if (dbCommand.isActive()) {
        iterator.remove();
      }
    }

    // Choose the most recently started command
    if (finishedCmds.size() > 1) {
      DbCommand keep = null;
      for (DbCommand cmd : finishedCmds) {
        if (keep == null || 
            (keep.getStartInstant().getMillis() < cmd.getStartInstant().getMillis())) {
          keep = cmd;
        }
      }
      return keep;
    } else if (finishedCmds.size() == 1) {
      return finishedCmds.get(0);
    } else {
      return null;
    }

  }

  /**
   * Adds a parent before its children, recursing depth-first through the whole subtree.
   */
  private void addCommand(DbCommand cmd) {
    cmds.add(cmd);
    for (DbCommand child : cmd.getChildren()) {
      addCommand(child);
    }
  }

  private void flattenSort() {
    if (mainCommand == null) {
      return;
    }
    // cmds is assigned only here, so it stays null when no command was found.
    this.cmds = new ArrayList<DbCommand>();
    addCommand(mainCommand);
    Collections.sort(cmds, START_INSTANT_COMPARATOR);
  }

  public List<DbCommand> getCommandsList() {
    return ImmutableList.copyOf(cmds);
  }

  /**
   * Builds "id, name", adding the service's display name for service handlers or the role's
   * display name for role handlers; other handlers get just "id, name".
   */
  public String formatCommandName(DbCommand cmd) {
    StringBuilder sb = new StringBuilder();
    sb.append(cmd.getId().toString());
    sb.append(", ");
    sb.append(cmd.getName());
    CommandHandler handler = serviceHandlerRegistry.getCommandHandler(cmd);
    if (handler instanceof ServiceCommandHandler) {
      sb.append(" ");
      sb.append(cmd.getService().getDisplayName());
    } else if (handler instanceof RoleCommandHandler) {
      sb.append(" ");
      sb.append(cmd.getRole().getDisplayName());
    }
    return sb.toString();
  }

  public String formatDuration(DbCommand cmd) {
    // For example, 3723456 ms becomes the period 1h 2m 3s 456ms, printed as "01:02:03.456"; a zero
    // hour still prints as "00".
    long duration = cmd.getEndInstant().getMillis() - cmd.getStartInstant().getMillis();
    return durationFormatter.print(new Period(duration));
  }

  public boolean found() {
    return this.mainCommand != null;
  }

  public String getCommandName() {
    if (!found()) {
      return "Unknown Command";
    }
    return mainCommand.getName();
  }

  public String getCommandStart() {
    if (!found()) {
      // With no command found, this falls back to the current time.
      return ApiUtils.printDate(Instant.now());
    }
    return ApiUtils.printDate(mainCommand.getStartInstant());
  }

  /**
   * Requires found(); mainCommand is null otherwise.
   */
  public Instant getMainCommandStartInstant() {
    return mainCommand.getStartInstant();
  }

  public Instant getMainCommandEndInstant() {
    return mainCommand.getEndInstant();
  }

  public String getReason() {
    return reason;
  }
}
