package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamSpec;

/**
 * Represents a ParamSpec by its display name.
 */
public class ParamSpecNameProxy {
  private final ParamSpec<?> spec;

  /**
   * Holds the spec so that string conversion yields its display name.
   */
  public ParamSpecNameProxy(ParamSpec<?> spec) {
    this.spec = spec;
  }

  @Override
  public String toString() {
    return spec.getDisplayName();
  }
}
