package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A memory size in bytes (or in the parameter's unit).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface MemoryParameter extends LongParameter {

  /** Factor applied to the value when it is written to the configuration. */
  Double getScaleFactor();

  /** Share, in percent, of the host's memory that auto-configuration hands to this role. */
  Integer getAutoConfigShare();
}
