package com.wellerix.csd.descriptors;

/**
 * An attribute of metric entities, defined by a CSD.
 */
public interface MetricEntityAttributeDescriptor {

  String getName();

  String getLabel();

  String getDescription();

  boolean isValueCaseSensitive();
}
