/*
 * Service command that fans work out to child commands and later gathers their results. Execution
 * runs three hooks in order: create the parent, create the children, then post-scatter. The chain
 * stops as soon as the command stops being active. Each update recomputes the parent from its
 * children and calls postGather once the parent is FINISHED; abort stops the children and then
 * calls postGather.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.Set;

public abstract class AbstractScatterGatherServiceCommand<A extends SvcCmdArgs>
  extends AbstractServiceCommand<A> {

  public AbstractScatterGatherServiceCommand(ServiceDataProvider sdp) {
    super(sdp);
  }


  protected abstract void createParent(
      DbCommand parent,
      DbService service,
      Set<DbRole> targetRoles,
      A args);

  protected abstract void createChildren(
      DbCommand parent,
      DbService service,
      Set<DbRole> targetRoles,
      A args);

  protected abstract void postScatter(DbCommand parent);

  protected abstract void postGather(DbCommand command);

  protected abstract ServiceHandler getServiceHandler();

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
                             Set<DbRole> targetRoles, A args) {
    createParent(cmd, service, targetRoles, args);
    // A hook can end the command, for example by failing it. The later steps then do not run.
    if (!cmd.isActive()) {
      return;
    }

    createChildren(cmd, service, targetRoles, args);
    if (!cmd.isActive()) {
      return;
    }

    postScatter(cmd);
  }


  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) {
    // postGather runs only when the state reaches FINISHED. Updates that leave the command in
    // another state only refresh it.
    CommandHelpers.scatterGatherUpdate(command);
    if (command.getStateEnum() == CommandState.FINISHED) {
      postGather(command);
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
    // postGather runs after an abort whatever the resulting state is.
    postGather(command);
  }
}
