package com.wellerix.cmf;

/**
 * Something that needs a product feature to be used.
 */
public interface FeatureAware {
  /** The feature needed, or null or {@link ProductState#NO_FEATURE} if none. */
  ProductState.Feature getFeature();
}
