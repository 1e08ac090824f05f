package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbService;

/**
 * Command handler for service targets whose arguments carry target roles.
 */
public interface ServiceCommandHandler<A extends SvcCmdArgs> extends
    BasicCommandHandler<DbService, A> {

  /**
   * @return True if the command should be run on all instances of a role,
   * False otherwise
   */
  public boolean isApplicableToAllRoleInstances();
}
