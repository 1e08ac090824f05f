/*
 * Version 11 commands resource that adds retry. An authorizer bean checks the caller against the
 * command id, then the command manager retries that command and returns the resulting ApiCommand.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.impl.CommandsResourceImpl;
import com.wellerix.api.v11.CommandsResourceV11;

import org.springframework.security.access.prepost.PreAuthorize;

public class CommandsResourceV11Impl extends CommandsResourceImpl
        implements CommandsResourceV11 {

  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected CommandsResourceV11Impl() {
    this(null);
  }

  public CommandsResourceV11Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @PreAuthorize("@authorizer.cmd(authentication, #commandId)")
  @Override
  public ApiCommand retry(long commandId) {
    return daoFactory.newCommandManager().retryCommand(commandId);
  }


}
