package com.wellerix.csd.descriptors.parameters;

import java.util.Set;

/**
 * A parameter whose value has a range.
 */
public interface BoundedParameter<T extends Comparable<T>> extends Parameter<T> {

  T getMin();

  T getMax();

  T getSoftMin();

  T getSoftMax();

  CsdParamUnits getUnit();

  Set<T> getInvalidValues();
}
