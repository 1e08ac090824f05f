/*
 * Confirmation model for a command run on selected role instances. It passes the service and
 * command names to ServiceCommandConfirmModel and asks the command for its confirm info, built
 * with SvcCmdArgs from the same role list that getRoles returns.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.util.List;

/**
 * Model (backing bean) for the role instances command confirm page.
 */
public class RoleInstancesCommandConfirmModel
    extends ServiceCommandConfirmModel {

  private List<DbRole> roles;

  /**
   * Keeps the list reference it was given, so later changes to that list show through getRoles.
   */
  RoleInstancesCommandConfirmModel(DbService service,
      List<DbRole> roles,
      ServiceCommandHandler<SvcCmdArgs> cmd) {
    super(service, cmd.getName(), cmd.getDisplayName(),
        cmd.getConfirmCommandInfo(service, SvcCmdArgs.of(roles)));
    this.roles = roles;
  }

  public List<DbRole> getRoles() {
    return this.roles;
  }

}
