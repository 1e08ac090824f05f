package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.service.config.ParamSpec;

/**
 * Keeps the current value of every SCM parameter in memory, refreshed whenever a committed config
 * change touches it, so readers need no entity manager.
 */
public interface ScmParamTrackerStore {

  /**
   * @return the current value of an SCM parameter (one of {@link ScmParams#SCM_PARAMS}).
   */
  <T> T get(ParamSpec<T> ps);

  /**
   * Calls the runnable whenever the value of the parameter changes.
   */
  <T> void track(ParamSpec<T> paramSpec,
      ScmParamTracker.TrackerRunnable<T> trackerRunnable);
}
