/*
 * Keeps product features in step with their boolean flag parameters. After construction it
 * registers itself with the parameter tracker store for every flag the feature manager reports. On
 * each change notification it looks up the matching feature and sets that feature's flag to the
 * new value.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTracker;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.base.Preconditions;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tracks feature flags. When a tracked feature flag changes, the corresponding feature is
 * enabled or disabled appropriately.
 */
@Component
public class FeatureFlagTracker implements ScmParamTracker.TrackerRunnable<Boolean> {
  private static Logger LOG = LoggerFactory.getLogger(FeatureFlagTracker.class);

  private FeatureManager fm;
  private ScmParamTrackerStore spts;

  @Autowired
  public FeatureFlagTracker(final FeatureManager fm,
                            final ScmParamTrackerStore spts) {
    this.fm = fm;
    this.spts = spts;
  }

  @PostConstruct
  public void init() {
    for (ParamSpec<Boolean> flag : fm.getFeatureFlags()) {
      spts.track(flag, this);
    }
  }

  @Override
  public void run(ParamSpec<Boolean> flag, Boolean oldValue, Boolean newValue) {
    Preconditions.checkNotNull(flag);
    Preconditions.checkNotNull(newValue);

    LOG.debug("Notified for feature flag {} set to {}", flag, newValue);
    ProductState.Feature feature = Preconditions.checkNotNull(fm.getFeature(flag));
    fm.setFeatureFlag(feature, newValue);
  }
}
