package com.wellerix.cmf.service;

import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;

/**
 * Listener for RoleType update.
 */
public abstract class RoleTypeUpdateListener implements EntityUpdateListener<RoleChange> {

  private final String roleType;

  /**
   * roleType is compared with equals against each change, so it must not be null whenever a change
   * list is not empty.
   */
  protected RoleTypeUpdateListener(String roleType) {
    this.roleType = roleType;
  }

  @Override
  public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
    for (RoleChange rc : roleChanges) {
      // Only the first matching change in the batch is delivered. Later changes for the same role
      // type in that list are ignored.
      if (rc.getRoleType().equals(roleType)) {
        onRoleTypeUpdate(cmfEM, rc);
        break; // only the first change for the roletype is handled
      }
    }
  }

  /**
   * Notifies about an update to a role
   *
   * @param cmfEM to use
   * @param roleChange describing the update
   */
  protected abstract void onRoleTypeUpdate(CmfEntityManager cmfEM, RoleChange roleChange);
}
