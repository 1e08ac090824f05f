package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface PortNumberParameter extends LongParameter {

  /** True when the port is one this role connects to, rather than listens on. */
  boolean isOutbound();

  boolean isZeroAllowed();

  boolean isNegativeOneAllowed();
}
