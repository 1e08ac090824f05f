package com.wellerix.server.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.web.common.I18n;

/**
 * Thrown in response to attempts to use a feature (e.g, from API or GUI)
 * that is not available.
 */
public class FeatureUnavailableException extends RuntimeException {

  private final ProductState.Feature feature;

  public FeatureUnavailableException(ProductState.Feature feature) {
    this.feature = feature;
  }

  @Override
  public String getMessage() {
    // The feature's description ID is itself translated before being put into the message.
    return I18n.t("error.feature.unavailable",
        I18n.t(feature.getDescID()));
  }
}
