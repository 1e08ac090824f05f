package com.wellerix.csd.descriptors;

/**
 * Whether a parameter is offered, and whether it must be set.
 */
public enum CsdParameterOptionality {
  REQUIRED,
  OPTIONAL,
  NOT_EXPOSED
}
