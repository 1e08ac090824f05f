package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;

import java.util.Set;

/**
 * A scatter-gather command which runs per-role on all roles of a service.
 *
 * This abstract command exists to handle NA roles on the service; the child classes don't need to worry about roles that
 * have a configured status of NA.
 */
public abstract class AbstractScatterGatherServiceRolesCommand<A extends SvcCmdArgs> extends
    AbstractScatterGatherServiceCommand<A> {

  /**
   * Returns the child command for one role, or null to add no child for that role; roles
   * configured as NA never reach this method.
   */
  protected abstract DbCommand createChild(DbRole r, A args, DbCommand parent);

  protected AbstractScatterGatherServiceRolesCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected final void createChildren(DbCommand parent, DbService service,
          Set<DbRole> roles, A args) {
    Set<DbCommand> children = parent.getChildren();
    for (DbRole r : roles) {
      // NA roles are dropped here so subclasses never see them; a service whose roles are all NA
      // gets no children.
      if (RoleState.NA.equals(r.getConfiguredStatusEnum())) {
        continue;
      }
      DbCommand child = createChild(r, args, parent);
      if (child != null) {
        // The link is set in both directions: the child points at the parent and the parent's
        // child set gets the child.
        child.setParent(parent);
        children.add(child);
      }
    }
  }
}
