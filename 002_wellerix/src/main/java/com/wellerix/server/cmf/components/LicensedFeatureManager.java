package com.wellerix.server.cmf.components;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.license.LicenseEventListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.TrialManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The feature manager of the server. A free feature is available while its feature flag is on; a
 * paid one also needs the trial to run or the installed licence, in effect, to list it. Feature
 * flags start at each feature's default and are changed with setFeatureFlag; turning a flag off
 * tells the listeners of that feature. Expiry of the trial or the licence tells no listener: the
 * features simply stop being available.
 */
@Component
public class LicensedFeatureManager implements FeatureManager,
    TrialManager.TrialEventListener, LicenseEventListener {
  private static final Logger LOG = LoggerFactory.getLogger(LicensedFeatureManager.class);

  private final LicenseLoader licenseLoader;
  private final Map<Feature, Boolean> featureFlags = Maps.newConcurrentMap();
  private final Multimap<Feature, FeatureEventListener> listeners =
      Multimaps.synchronizedMultimap(HashMultimap.<Feature, FeatureEventListener>create());

  @Autowired
  public LicensedFeatureManager(LicenseLoader licenseLoader, TrialManager trialManager) {
    this.licenseLoader = licenseLoader;
    for (Feature f : Feature.values()) {
      featureFlags.put(f, f.isEnabled());
    }
    trialManager.addListener(this);
    licenseLoader.addLicenseEventListener(this);
  }

  @Override
  public boolean hasFeature(Feature feature) {
    // What names no feature (the handlers' default) needs none.
    if (feature == null) {
      return true;
    }
    if (!getFeatureFlag(feature)) {
      return false;
    }
    if (!ProductState.getEnterpriseExclusiveFeatures().contains(feature)) {
      return true;
    }
    return isLicensed(feature);
  }

  /** Whether the trial or the licence in effect grants the paid feature. */
  private boolean isLicensed(Feature feature) {
    LicenseData.State state = licenseLoader.getState();
    if (state == LicenseData.State.TRIAL) {
      return true;
    }
    License license = licenseLoader.getLicense();
    return state == LicenseData.State.LICENSED && license != null
        && license.hasFeature(feature);
  }

  @Override
  public void check(FeatureAware featureAware) throws FeatureUnavailableException {
    Feature feature = featureAware.getFeature();
    if (feature != null && !hasFeature(feature)) {
      throw new FeatureUnavailableException(feature);
    }
  }

  @Override
  public void addListener(Feature feature, FeatureEventListener listener) {
    listeners.put(feature, listener);
  }

  @Override
  public Set<ParamSpec<Boolean>> getFeatureFlags() {
    return ScmParams.FEATURE_FLAGS.values();
  }

  @Override
  public Feature getFeature(ParamSpec<Boolean> flag) {
    return ScmParams.FEATURE_FLAGS.inverse().get(flag);
  }

  @Override
  public boolean getFeatureFlag(Feature feature) {
    return Boolean.TRUE.equals(featureFlags.get(feature));
  }

  @Override
  public void setFeatureFlag(Feature feature, boolean enabled) {
    Boolean old = featureFlags.put(feature, enabled);
    if (!enabled && Boolean.TRUE.equals(old)) {
      LOG.info("Feature {} disabled", feature);
      ImmutableList<FeatureEventListener> toTell;
      synchronized (listeners) {
        toTell = ImmutableList.copyOf(listeners.get(feature));
      }
      for (FeatureEventListener l : toTell) {
        l.disabled();
      }
    }
  }

  @Override
  public void began() {
    LOG.info("Trial began");
  }

  @Override
  public void durationReduced(int days) {
  }

  @Override
  public void expired() {
    LOG.info("Trial expired; paid features are no longer available");
  }

  @Override
  public void aborted() {
    LOG.info("Trial ended; paid features are no longer available");
  }

  @Override
  public void licenseDurationReduced(int remainingDays) {
  }

  @Override
  public void licenseExpired() {
  }

  @Override
  public void licenseHardExpired() {
    LOG.info("License deactivated; paid features are no longer available");
  }
}
