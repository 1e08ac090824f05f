package com.wellerix.server.cmf;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.ParamSpec;

import java.util.Set;

/**
 * Interface to provide uniform feature-based validation for API and UI. Features
 * are enabled and disabled through params.
 */
public interface FeatureManager {
  /**
   * Returns true if the feature is enabled in the current config.
   *
   * @param feature the feature to test.
   * @return true if the feature is enabled, false otherwise.
   */
  boolean hasFeature(ProductState.Feature feature);

  /**
   * Validate that the current configuration has privileges for a feature.
   *
   * @param featureAware feature object to test
   * @throws FeatureUnavailableException if the configuration lacks privileges for the feature
   */
  void check(FeatureAware featureAware) throws FeatureUnavailableException;

  /**
   * Adds a FeatureEventListener to the feature manager. The {@link FeatureEventListener} methods
   * will be called whenever a feature settings change triggers an event.
   */
  void addListener(ProductState.Feature feature, FeatureEventListener listener);

  /**
   * Gets the ParamSpec for all the FeatureFlags that can toggle features.
   *
   * @return the list of ParamSpecs for the toggleable features.
   */
  Set<ParamSpec<Boolean>> getFeatureFlags();

  /**
   * Gets the Feature that the specified ParamSpec enables/disables.
   *
   * @param flag the ParamSpec to inspect
   * @return The Feature that given ParamSpec toggles.
   */
  ProductState.Feature getFeature(ParamSpec<Boolean> flag);

  /**
   * Gets the state of the specified feature.
   *
   * @param feature the feature to be interrogated
   * @return the state of the specified feature.
   */
  boolean getFeatureFlag(ProductState.Feature feature);

  /**
   * Sets the state of the specified feature.
   *
   * @param feature the feature to enable
   * @param enabled the new enable state of the feature
   */
  void setFeatureFlag(ProductState.Feature feature, boolean enabled);

  /**
   * Implemented by classes that want to receive events from the feature manager.
   */
  interface FeatureEventListener {
    /**
     * Called when the feature this listener is registered for has been disabled.
     */
    void disabled();
  }

}
