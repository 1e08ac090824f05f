/*
 * Holds one ScmParamTracker for each parameter in ScmParams.SCM_PARAMS, built in the constructor
 * and kept in a map keyed by ParamSpec. get reads a tracker's current value and passes it through
 * ScmUtil.getParamOverrideIfNotSet, and set and reset act on the stored trackers. track builds a
 * tracker with the given runnable but does not add it to the map.
 */
package com.wellerix.cmf.service.scm.components;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTracker;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmUtil;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScmParamTrackerStoreImpl implements ScmParamTrackerStore {
  private final Map<ParamSpec<?>, ScmParamTracker<?>> paramTrackers =
      Maps.newHashMap();
  private final EntityManagerFactory emf;
  private final OperationsManager om;

  @Autowired
  public ScmParamTrackerStoreImpl(EntityManagerFactory emf,
      OperationsManager om) {
    this.emf = emf;
    this.om = om;
    for (ParamSpec<?> ps : ScmParams.SCM_PARAMS) {
      paramTrackers.put(ps, ScmParamTracker.of(emf, om, ps, null, true));
    }
  }

  @Override
  public <T> T get(ParamSpec<T> ps) {
    // A spec not in SCM_PARAMS has no entry in the map, so the lookup returns null and getValue
    // throws a NullPointerException. The cast relies on each tracker's type matching its key.
    @SuppressWarnings("unchecked")
    T ret = (T) paramTrackers.get(ps).getValue();
    return ScmUtil.getParamOverrideIfNotSet(ps, ret);
  }

  @Override
  public <T> void track(ParamSpec<T> paramSpec,
      ScmParamTracker.TrackerRunnable<T> trackerRunnable) {
    ScmParamTracker.of(emf, om, paramSpec, trackerRunnable, true);
  }

  @VisibleForTesting
  public void reset() {
    for (ScmParamTracker<?> t : paramTrackers.values()) {
      t.reset();
    }
  }

  @VisibleForTesting
  @SuppressWarnings("unchecked")
  public <T> void set(ParamSpec<T> ps, T value) {
    ScmParamTracker<T> param = (ScmParamTracker<T>) paramTrackers.get(ps);
    param.set(value);
  }
}
