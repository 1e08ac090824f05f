package com.wellerix.csd.descriptors.generators;

import com.wellerix.csd.descriptors.CsdConfigEntryType;

/**
 * A key and value added to a generated configuration file; the value is interpolated.
 */
public interface ConfigEntry {

  String getKey();

  String getValue();

  CsdConfigEntryType getType();
}
