package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current value of one SCM parameter. The value is read from the database when the
 * tracker is built and taken from every config update that changes the parameter; an optional
 * {@link TrackerRunnable} is told of every change.
 */
public class ScmParamTracker<T> implements ConfigUpdateListener {
  private static final Logger LOG = LoggerFactory.getLogger(ScmParamTracker.class);

  /**
   * Told of changes of a tracked parameter. Implement either form of {@code run}.
   */
  public interface TrackerRunnable<T> {
    /**
     * Called with the parameter and its previous and new value.
     */
    default void run(ParamSpec<T> param, T oldValue, T newValue) {
      run(oldValue, newValue);
    }

    /**
     * Called with the previous and new value.
     */
    default void run(T oldValue, T newValue) {
    }
  }

  private final EntityManagerFactory emf;
  private final ParamSpec<T> paramSpec;
  private final TrackerRunnable<T> runnable;
  private final AtomicReference<T> value = new AtomicReference<T>();

  /**
   * Tracks the parameter after commit of each config update.
   */
  public ScmParamTracker(EntityManagerFactory emf, OperationsManager om,
      ParamSpec<T> paramSpec, TrackerRunnable<T> runnable) {
    this(emf, om, paramSpec, runnable, true);
  }

  private ScmParamTracker(EntityManagerFactory emf, OperationsManager om,
      ParamSpec<T> paramSpec, TrackerRunnable<T> runnable, boolean postCommit) {
    this.emf = Preconditions.checkNotNull(emf);
    this.paramSpec = Preconditions.checkNotNull(paramSpec);
    this.runnable = runnable;
    value.set(load());
    om.addConfigUpdateListener(this, postCommit);
    // The runnable starts from the default, so it can bring whatever it built from the default
    // in line with the stored value.
    if (runnable != null) {
      runnable.run(paramSpec, paramSpec.getDefaultValueNoVersion(), value.get());
    }
  }

  /**
   * @param postCommit whether the tracker reads the new value after the config update commits
   *     (true) or before (false).
   */
  public static <T> ScmParamTracker<T> of(EntityManagerFactory emf,
      OperationsManager om, ParamSpec<T> paramSpec, TrackerRunnable<T> runnable,
      boolean postCommit) {
    return new ScmParamTracker<T>(emf, om, paramSpec, runnable, postCommit);
  }

  public T getValue() {
    return value.get();
  }

  public ParamSpec<T> getParamSpec() {
    return paramSpec;
  }

  /**
   * Takes the new value from the last change of the parameter in the update; a deleted config
   * gives the default.
   */
  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    ConfigChange last = null;
    for (ConfigChange change : changedConfigs.get(paramSpec)) {
      DbConfigContainer container = change.getConfigContainer();
      if (container == null
          || container.getConfigTypeEnum() == Enums.ConfigContainerType.SCM) {
        last = change;
      }
    }
    if (last == null) {
      return;
    }
    T newValue;
    try {
      newValue = paramSpec.extract(last.getNewValue());
    } catch (ParamParseException e) {
      LOG.warn("Ignoring invalid value of " + paramSpec.getTemplateName(), e);
      return;
    }
    update(newValue);
  }

  @VisibleForTesting
  public void set(T newValue) {
    update(newValue);
  }

  /**
   * Reloads the value from the database.
   */
  @VisibleForTesting
  public void reset() {
    value.set(load());
  }

  private void update(T newValue) {
    T oldValue = value.getAndSet(newValue);
    if (runnable != null && !Objects.equal(oldValue, newValue)) {
      try {
        runnable.run(paramSpec, oldValue, newValue);
      } catch (RuntimeException e) {
        LOG.error("Tracker of " + paramSpec.getTemplateName() + " failed", e);
      }
    }
  }

  /**
   * Reads the value through the entity manager of the current thread, or a read-only one of its
   * own when there is none.
   */
  private T load() {
    CmfEntityManager current = CmfEntityManager.currentCmfEntityManager();
    if (current != null) {
      return ScmHandler.getScmConfigValue(paramSpec, current.getScmConfigProvider());
    }
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      return ScmHandler.getScmConfigValue(paramSpec, cmfEM.getScmConfigProvider());
    } finally {
      cmfEM.close();
    }
  }
}
