package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A configuration parameter declared by a service descriptor.
 *
 * @param <T> the type of the parameter's value
 */
public interface Parameter<T> extends BasicParameter<T> {

  String getLabel();

  String getDescription();

  /** The name of the configuration key; when null the parameter name is used. */
  String getConfigName();

  boolean isRequired();

  boolean isConfigurableInWizard();

  boolean isSensitive();

  boolean isDisabledIfLicenseExpires();

  @JsonProperty("default")
  T getDefault();
}
