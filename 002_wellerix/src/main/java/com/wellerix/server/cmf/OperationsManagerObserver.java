package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.ServiceChange;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;

/**
 * Collects the role, service and config changes observed during a
 * transaction, so that they can be processed at the end of it.
 */
public class OperationsManagerObserver {

  /**
   * Changes are kept in the order they were added, so listeners see them in that order. Duplicates
   * are kept.
   */
  private final List<RoleChange> roleChanges = Lists.newArrayList();
  private final List<ServiceChange> serviceChanges = Lists.newArrayList();

  /**
   * Keyed by ParamSpec, so listeners can group changes per parameter. A HashMultimap drops a
   * change equal to one already stored under the same key.
   */
  private final Multimap<ParamSpec<?>, ConfigChange> configChanges =
    HashMultimap.create();
  /**
   * Set once per observer and never cleared here. A second prepareRevision on the same observer is
   * refused.
   */
  private boolean revPrepared;


  OperationsManagerObserver() {
  }


  /**
   * Prepares the revision listener necessary for creating a new revision on
   * commit.
   * <p>
   * When prepare is called, the revision message, revision user, and a lambda
   * (or runnable) which could be used to update the database is initialized.
   *
   * @param message user-message describing the revision
   * @param user user who 'owns' the revision
   * @param run a lambda or runnable that updates the database using revision
   *            object
   * @param throwExceptionIfAlreadySet throw instead of returning false if a
   *                                   revision was already prepared
   * @return true if the revision was prepared, false otherwise
   * @throws IllegalStateException If a revision was already prepared and
   *                               throwExceptionIfAlreadySet was enabled
   */
  public boolean prepareRevision(String message, DbUser user,
    DbRevisionListener.RunnableWithDbRevision run,
    boolean throwExceptionIfAlreadySet) {
    // Only the first preparation takes effect. Later calls either fail or return false without
    // touching DbRevisionListener.
    if (revPrepared) {
      if (throwExceptionIfAlreadySet) {
        throw new IllegalStateException("Revision was already prepared");
      } else {
        return false;
      }
    }
    // The flag is set only after setAll returns, so if setAll throws, a later call can retry.
    DbRevisionListener.setAll(user, message, run);
    revPrepared = true;
    return true;
  }


  public void addServiceChange(DbService orig, DbService dirty) {
    serviceChanges.add(new ServiceChange(orig, dirty));
  }


  public void addRoleChange(DbRole orig, DbRole dirty) {
    roleChanges.add(new RoleChange(orig, dirty));
  }


  public void addConfigChange(ParamSpec<?> paramSpec, DbConfig orig,
    DbConfig dirty) {
    configChanges.put(paramSpec, new ConfigChange(paramSpec, orig, dirty));
  }


  /**
   * Returns the live list, not a copy. Changes added during dispatch are visible to the caller.
   */
  public List<RoleChange> getRoleChanges() {
    return roleChanges;
  }


  public Multimap<ParamSpec<?>, ConfigChange> getConfigChanges() {
    return configChanges;
  }


  public List<ServiceChange> getServiceChanges() {
    return serviceChanges;
  }

}
