/*
 * Reads and aborts commands by numeric id through a command manager obtained from the DAO factory
 * on each call.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.CommandsResource;

import org.springframework.security.access.prepost.PreAuthorize;

public class CommandsResourceImpl implements CommandsResource {

  protected final DAOFactory daoFactory;

  public CommandsResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiCommand readCommand(long commandId) {
    return daoFactory.newCommandManager().getCommand(commandId);
  }

  /**
   * Only abort is gated: a Spring expression passes the current authentication and the commandId
   * argument to the authorizer bean's cmd check.
   */
  @Override
  @PreAuthorize("@authorizer.cmd(authentication, #commandId)")
  public ApiCommand abortCommand(long commandId) {
    return daoFactory.newCommandManager().abortCommand(commandId);
  }

}
