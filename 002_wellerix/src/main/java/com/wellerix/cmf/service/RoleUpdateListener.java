/*
 * Callback that receives a list of role changes together with the entity manager in use.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;

public interface RoleUpdateListener {
  public void onRoleUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges);
}
