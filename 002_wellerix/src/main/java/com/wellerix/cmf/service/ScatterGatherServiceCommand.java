package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that scatters role commands and gather them later.
 */
public abstract class ScatterGatherServiceCommand extends
    AbstractServiceCommand {
  private static Logger LOG =
      LoggerFactory.getLogger(ScatterGatherServiceCommand.class);

  /**
   * Create a parent command, if necessary, and return it.
   */
  protected abstract DbCommand createParent(DbService service);

  /**
   * Create a child command for the passed in role. If no command needs to be
   * run, return null.
   */
  protected abstract DbCommand createChild(DbRole role);

  /**
   * Do stuff after the child commands have been generated.
   */
  protected abstract void postScatter(DbCommand parent);

  /**
   * Do stuff after all the children have finished.
   */
  protected abstract void postGather(DbCommand command);

  /**
   * Return the handler for this type of service.
   * This is needed if we abort the command.
   */
  protected abstract ServiceHandler getServiceHandler();

  @Override
  protected DbCommand executeImpl(DbService service, Set<DbRole> roles,
      List<String> arguments) {
    DbCommand parent = createParent(service);

    // An inactive parent means creation or refresh failed; it is returned without adding children.
    if (!parent.isActive()) {
      // Failed to create or refresh the parent, give up.
      return parent;
    }
    Set<DbCommand> children = parent.getChildren();

    // Create children commands for different roles.
    for (DbRole r : roles) {
      DbCommand child = createChild(r);
      // Roles that need no work yield null and get no child.
      if (child != null) {
        child.setParent(parent);
        children.add(child);
      }
    }

    // postScatter sees every child before the parent is attached to the service.
    postScatter(parent);
    service.addCommand(parent);
    return parent;
  }

  @Override
  public void update(DbCommand command) {
    int successCount = 0;

    // Any active child postpones completion; update returns and is polled again.
    for (DbCommand child : command.getChildren()) {
      if (child.isActive()) {
        LOG.info("Command ({}, {}) is still active on service {}.",
            command.getName(), command.getId(), command.getService());
        return;
      }

      if (child.isSuccess()) {
        successCount++;
      }
    }

    LOG.info("BringUp command ({}) has finished on service {}.", command.getId(),
        command.getService());

    int totalCount = command.getChildren().size();
    // Success needs every child to succeed; with no children 0/0 counts as success.
    boolean success = (totalCount == successCount);
    String msg =
        String.format("Command completed with %d/%d successful subcommands",
            successCount, totalCount);
    command.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, success, msg);
    // postGather runs only after the parent is finished.
    postGather(command);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    if (!command.isActive()) {
      return;
    }

    LOG.info("Aborting command ({}, {}) on service {}.", command.getName(),
             command.getId(), command.getService());

    Set<DbCommand> children = command.getChildren();
    // We have to go to each child's RoleHandler, as the child command does not
    // know "which" RoleCommand it belongs to.
    for (DbCommand cmd : children) {
      DbRole r = cmd.getRole();
      // Each child's role type picks the role handler whose command of the same name can abort it.
      ServiceHandler.RoleCommand rcmd = getServiceHandler().getRoleHandler(r.getRoleType()).getRoleCommand(cmd.getName());
      rcmd.abort(cmd);
    }

    // Children are aborted first, then the parent is cancelled and postGather runs as after a
    // normal finish.
    command.finish(com.wellerix.cmf.model.Enums.CommandState.CANCELLED, false,
        "Aborted command");
    postGather(command);
  }

}
