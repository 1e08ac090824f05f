package com.wellerix.cmf.service.config;

import java.util.Set;

/**
 * A {@link ParamSpec} whose values are bounded: hard bounds make a value invalid, soft bounds
 * only raise a warning. A null bound means no limit on that side.
 *
 * @param <T> a {@link Comparable} type
 */
public interface BoundedParamSpec<T extends Comparable<T>> extends ParamSpec<T> {

  T getMin();

  T getMax();

  T getSoftMin();

  T getSoftMax();

  /** Values that are never allowed, even within the bounds. */
  Set<T> getInvalids();

  /** Special values that are allowed outside the bounds. */
  Set<T> getSpecialValidValues();
}
