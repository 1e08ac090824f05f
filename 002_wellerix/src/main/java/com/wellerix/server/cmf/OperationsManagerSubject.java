/*
 * Routes the changes collected for each entity manager to registered listeners when that manager
 * commits. getObserver lazily creates one OperationsManagerObserver per CmfEntityManager in the
 * static map and, only when it creates one, registers a pre-commit and a post-commit runner on
 * that manager. At pre-commit the runner sends config changes to the pre-commit config listeners,
 * then role changes, then service changes to their listeners. At post-commit only config changes
 * go out, to the post-commit config listeners. Listener lists belong to each subject instance,
 * while the observer map is shared by all instances.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.ServiceChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.InvalidConfigChangeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches the changes collected per transaction by an
 * {@link OperationsManagerObserver} to the registered listeners.
 */
public class OperationsManagerSubject {
  private static Logger LOG =
      LoggerFactory.getLogger(OperationsManagerSubject.class);

  public static enum UpdateStage {
    PRECOMMIT, POSTCOMMIT
  }

  /**
   * Weak keys let an observer be dropped once its entity manager is no longer referenced. The map
   * is static, so it is shared by every subject instance; access is guarded by locking the map.
   */
  private static final Map<CmfEntityManager, OperationsManagerObserver> OBSERVERS =
      new WeakHashMap<CmfEntityManager, OperationsManagerObserver>();

  private List<ConfigUpdateListener> preCommitConfigUpdateListeners =
    Lists.newArrayList();
  private List<ConfigUpdateListener> postCommitConfigUpdateListeners =
    Lists.newArrayList();
  private List<EntityUpdateListener<RoleChange>> roleChangeListeners =
    Lists.newArrayList();
  private List<EntityUpdateListener<ServiceChange>> serviceUpdateListeners =
    Lists.newArrayList();


  public OperationsManagerObserver getObserver(CmfEntityManager em) {
    OperationsManagerObserver observer;
    synchronized (OBSERVERS) {
      observer = OBSERVERS.get(em);
      // An existing observer is returned without registering handlers again, so each entity
      // manager gets one pair of runners, bound to whichever subject instance first asked for it.
      if (observer != null) {
        return observer;
      }
      observer = new OperationsManagerObserver();
      OBSERVERS.put(em, observer);
    }
    // Handlers are registered outside the lock, and only on the path that just created the
    // observer.
    em.addPostCommitHandler(new PostCommitRunner());
    em.addPreCommitHandler(new PreCommitRunner());
    return observer;
  }


  @VisibleForTesting
  List<ConfigUpdateListener> getPreCommitConfigUpdateListeners() {
    return preCommitConfigUpdateListeners;
  }


  @VisibleForTesting
  List<ConfigUpdateListener> getPostCommitConfigUpdateListeners() {
    return postCommitConfigUpdateListeners;
  }


  @VisibleForTesting
  List<EntityUpdateListener<RoleChange>> getRoleUpdateListeners() {
    return roleChangeListeners;
  }


  public void
      addConfigUpdateListener(ConfigUpdateListener listener, UpdateStage stage) {
    // Any stage other than POSTCOMMIT, including null, selects the pre-commit list.
    if (stage == UpdateStage.POSTCOMMIT) {
      postCommitConfigUpdateListeners.add(listener);
    } else {
      preCommitConfigUpdateListeners.add(listener);
    }
  }


  public boolean removeConfigUpdateListener(ConfigUpdateListener listener,
      UpdateStage stage) {
    // Returns whether the chosen list held the listener; if it was added twice, List.remove drops
    // only the first occurrence.
    return stage == UpdateStage.POSTCOMMIT ?
        this.postCommitConfigUpdateListeners.remove(listener) :
        preCommitConfigUpdateListeners.remove(listener);
  }


  public void clearConfigUpdateListeners() {
    preCommitConfigUpdateListeners.clear();
    postCommitConfigUpdateListeners.clear();
  }


  public void clearRoleUpdateListeners() {
    roleChangeListeners.clear();
  }


  public void clearServiceUpdateListeners() {
    serviceUpdateListeners.clear();
  }


  public void addRoleUpdateListener(EntityUpdateListener<RoleChange> listener) {
    roleChangeListeners.add(listener);
  }


  public void addServiceUpdateListener(
      EntityUpdateListener<ServiceChange> listener) {
    serviceUpdateListeners.add(listener);
  }


  /**
   * Registers a config update listener to be invoked before the collected
   * config changes are committed.
   */
  public void addConfigUpdateListener(ConfigUpdateListener listener) {
    addConfigUpdateListener(listener, UpdateStage.PRECOMMIT);
  }


  private void handleConfigChanges(CmfEntityManager cmfEM, boolean postCommit) {
    OperationsManagerObserver observer = getObserver(cmfEM);
    // With no collected config changes, no listener is called, so listeners never receive an empty
    // multimap.
    if (observer.getConfigChanges().isEmpty()) {
      return;
    }
    List<ConfigUpdateListener> listeners =
        postCommit ? postCommitConfigUpdateListeners :
            preCommitConfigUpdateListeners;
    // Iterating a copy lets a listener add or remove config listeners during dispatch without
    // disturbing this loop.
    for (ConfigUpdateListener cul : Lists.newArrayList(listeners)) {
      try {
        cul.onConfigUpdate(cmfEM, observer.getConfigChanges());
      } catch (PersistenceException e) {
        throw new TransactionInvalidException("Config update listener failed:" +
            cul.toString(), e);
      } catch (InvalidConfigChangeException e) {
        throw e;
      } catch (Exception e) {
        LOG.error("Caught exception while processing config update handlers", e);
      }
    }
  }


  private void handleRoleChanges(CmfEntityManager cmfEM) {
    OperationsManagerObserver observer = getObserver(cmfEM);
    if (observer.getRoleChanges().isEmpty()) {
      return;
    }
    // Unlike config dispatch, this loops over the live list, and any exception other than
    // PersistenceException, InvalidConfigChangeException included, is logged rather than rethrown.
    for (EntityUpdateListener<RoleChange> rul : roleChangeListeners) {
      try {
        rul.onEntityUpdate(cmfEM, observer.getRoleChanges());
      } catch (PersistenceException e) {
        throw new TransactionInvalidException("Role update listener failed:" +
            rul.toString(), e);
      } catch (Exception e) {
        LOG.error("Caught exception while processing role update handlers", e);
      }
    }

  }


  private void handleServiceChanges(CmfEntityManager cmfEM) {
    OperationsManagerObserver observer = getObserver(cmfEM);
    if (observer.getServiceChanges().isEmpty()) {
      return;
    }
    for (EntityUpdateListener<ServiceChange> sul : serviceUpdateListeners) {
      try {
        sul.onEntityUpdate(cmfEM, observer.getServiceChanges());
      } catch (PersistenceException e) {
        throw new TransactionInvalidException(
            "Service update listener failed:" + sul.toString(), e);
      } catch (Exception e) {
        LOG.error("Caught exception while processing role update handlers", e);
      }
    }
  }

  private class PreCommitRunner implements CmfEntityManager.CmfEMEventHandler {
    @Override
    public void handleCmfEmEvent(CmfEntityManager cmfEM) {
      // Config changes are dispatched first, so an exception escaping config dispatch prevents
      // role and service dispatch for this commit.
      handleConfigChanges(cmfEM, false);
      handleRoleChanges(cmfEM);
      handleServiceChanges(cmfEM);
    }
  }

  private class PostCommitRunner implements CmfEntityManager.CmfEMEventHandler {
    @Override
    public void handleCmfEmEvent(CmfEntityManager cmfEM) {
      // Only config changes are dispatched after commit; role and service listeners run solely
      // before it.
      handleConfigChanges(cmfEM, true);
    }
  }
}
