/*
 * Holds hard and soft bounds, a set of forbidden values and a set of exempt values for a
 * comparable parameter, and checks values against them. A fluent builder collects the settings,
 * and the constructor copies them into immutable sets. The constructor throws
 * IllegalArgumentException for inconsistent bounds or out-of-range defaults. Validation returns
 * exactly one result for a non-null value: an error for a hard-bound or forbidden-value breach, a
 * warning for a soft-bound breach, or a check otherwise. Exempt values skip every other test.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class implementation for {@link BoundedParamSpec}. Intended to be a right
 * superclass for {@link ParamSpec}s which have bounded values
 *
 * @param <T> a {@link Comparable} type
 */
public abstract class BoundedParamSpecImpl<T extends Comparable<T>>
    extends ParamSpecImpl<T> implements BoundedParamSpec<T> {

  /**
   * Hard bounds; a null bound is not checked, and breaching a set one yields a validation error.
   */
  protected final T min;
  protected final T max;
  /**
   * Soft bounds; breaching one yields only a warning, and the constructor requires each to lie
   * strictly inside its hard counterpart when both are set.
   */
  protected final T softMin;
  protected final T softMax;
  // Invalid means cannot take on this value, regardless
  protected Set<T> invalids = Collections.emptySet();

  // Valids is for special values which skip the bound checks
  protected Set<T> valids = Collections.emptySet();

  // Messages for specific validation cases
  protected final String lessThanMinMessage;
  protected final String lessThanSoftMinMessage;
  protected final String greaterThanMaxMessage;
  protected final String greaterThanSoftMaxMessage;

  /**
   * Default message identifiers handed to MessageWithArgs.of; each builder starts with these until
   * overridden.
   */
  public static final String DEFAULT_LESS_THAN_MIN_MESSAGE =
      "message.configBound.lessThan";
  public static final String DEFAULT_LESS_THAN_SOFT_MIN_MESSAGE =
      "message.configBound.lessThanSuggested";
  public static final String DEFAULT_GREATER_THAN_MAX_MESSAGE =
      "message.configBound.greaterThan";
  public static final String DEFAULT_GREATER_THAN_SOFT_MAX_MESSAGE =
      "message.configBound.greaterThanSuggested";
  public static final String DEFAULT_INVALID_VAL_MESSAGE =
      "message.configBound.notAllowed";

  /**
   * Builder for creation of a bounded parameter spec implmention.
   * @param <S> is a subtype of the {@link Builder}.
   * @param <T> is the value type.
   */
  public static abstract class Builder<S extends Builder<S,T>, T> extends
      ParamSpecImpl.Builder<S,T> {

    protected T min;
    protected T max;
    protected T softMin;
    protected T softMax;
    /**
     * Mutable accumulators; the spec constructor copies them into immutable sets, so builder calls
     * after build do not alter a built spec.
     */
    protected Set<T> invalids = new HashSet<T>();
    protected Set<T> valids = new HashSet<T>();
    protected String lessThanMinMessage = DEFAULT_LESS_THAN_MIN_MESSAGE;
    protected String lessThanSoftMinMessage = DEFAULT_LESS_THAN_SOFT_MIN_MESSAGE;
    protected String greaterThanMaxMessage = DEFAULT_GREATER_THAN_MAX_MESSAGE;
    protected String greaterThanSoftMaxMessage = DEFAULT_GREATER_THAN_SOFT_MAX_MESSAGE;
    protected String invalidValMessage = DEFAULT_INVALID_VAL_MESSAGE;

    protected Builder() {
    }

    public S min(T min) {
      this.min = min;
      // Unchecked cast to the concrete builder type so chained calls keep subclass methods; it
      // holds only while each subclass declares itself as S.
      return (S) this;
    }

    public S max(T max) {
      this.max = max;
      return (S) this;
    }

    public S softMin(T min) {
      this.softMin = min;
      return (S) this;
    }

    public S softMax(T max) {
      this.softMax = max;
      return (S) this;
    }

    /**
     * Adds to the forbidden set rather than replacing it, so repeated calls accumulate.
     */
    public S invalid(Collection<T> values) {
      this.invalids.addAll(values);
      return (S) this;
    }

    public S specialValidValue(T value) {
      this.valids.add(value);
      return (S) this;
    }

    public S lessThanMinMessage(String msg) {
      this.lessThanMinMessage = msg;
      return (S) this;
    }

    public S greaterThanMaxMessage(String msg) {
      this.greaterThanMaxMessage = msg;
      return (S) this;
    }

    public S lessThanSoftMinMessage(String msg) {
      this.lessThanSoftMinMessage = msg;
      return (S) this;
    }

    public S greaterThanSoftMaxMessage(String msg) {
      this.greaterThanSoftMaxMessage = msg;
      return (S) this;
    }

    public S invalidValMessage(String msg) {
      this.invalidValMessage = msg;
      return (S) this;
    }

    public abstract <U> U build();
  }

  /**
   * Creates a bounded parameter spec from the given builder.
   * @param builder is an instance of {@link Builder} holding the bounds and messages.
   */
  protected BoundedParamSpecImpl(Builder<?,T> builder) {
    super(builder);
    this.min = builder.min;
    this.max = builder.max;
    this.softMin = builder.softMin;
    this.softMax = builder.softMax;
    // Guava's ImmutableSet copy rejects null elements, so a null put into the builder's sets fails
    // here with NullPointerException.
    this.invalids = ImmutableSet.<T>builder().addAll(builder.invalids).build();
    this.valids = ImmutableSet.<T>builder().addAll(builder.valids).build();

    this.lessThanMinMessage = builder.lessThanMinMessage;
    this.greaterThanMaxMessage = builder.greaterThanMaxMessage;
    this.lessThanSoftMinMessage = builder.lessThanSoftMinMessage;
    this.greaterThanSoftMaxMessage = builder.greaterThanSoftMaxMessage;

    // Sanity check
    if (min != null && max != null) {
      // The hard range may be a single point, but soft bounds must sit strictly inside: with min 1
      // and max 10, softMin must exceed 1 and softMax must be below 10.
      Preconditions.checkArgument(min.compareTo(max) <= 0);
    }
    if (min != null && softMin != null) {
      Preconditions.checkArgument(min.compareTo(softMin) < 0);
    }
    if (max != null && softMax != null) {
      Preconditions.checkArgument(max.compareTo(softMax) > 0);
    }
    if (softMin != null && softMax != null) {
      Preconditions.checkArgument(softMin.compareTo(softMax) <= 0);
    }

    // Each versioned default must fall within the hard bounds unless it is an exempt value; soft
    // bounds are not applied to defaults.
    for (T value : this.versionedDefaultValues.asMapOfRanges().values()) {
      if (valids.contains(value)) {
        // sanity checks to not apply
        continue;
      }

      if (min != null) {
        Preconditions.checkArgument(min.compareTo(value) <= 0,
            "Default value of %s is less than minimum value %s", value, min);
      }
      if (max != null) {
        Preconditions.checkArgument(max.compareTo(value) >= 0,
            "Default value of %s is greater than maximum value %s", value, max);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public T getMin() {
    return this.min;
  }

  /** {@inheritDoc} */
  @Override
  public T getMax() {
    return this.max;
  }

  /** {@inheritDoc} */
  @Override
  public T getSoftMin() {
    return this.softMin;
  }

  /** {@inheritDoc} */
  @Override
  public T getSoftMax() {
    return this.softMax;
  }

  /** {@inheritDoc} */
  @Override
  public Set<T> getInvalids() {
    return this.invalids;
  }

  /** {@inheritDoc} */
  @Override
  public ParamUnits getUnit() {
    return units;
  }

  /** {@inheritDoc} */
  @Override
  public Set<T> getSpecialValidValues() {
    return valids;
  }

  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value, ParamSpec<T> specRef) {
    // Null goes to the superclass rule, so the bound comparisons never see it.
    if (value == null) {
      return super.validate(shr, context, value);
    }

    T tVal = (T) value;
    // Exempt values pass even when out of range or also listed as forbidden.
    if (valids.contains(tVal)) {
      return Collections.singleton(Validation.check(context));
    }

    // Checks run in this order and stop at the first hit. With min 1, softMin 10, softMax 100 and
    // max 1000: 0 gives the min error, 5 the soft-min warning, 2000 the max error, 500 the
    // soft-max warning, and 50 a check unless forbidden.
    if (min != null && tVal.compareTo(min) < 0) {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of(lessThanMinMessage,
              toUserDisplayString(tVal), toUserDisplayString(min))));
    }
    if (softMin != null && tVal.compareTo(softMin) < 0) {
      return Collections.singleton(Validation.warning(context,
          MessageWithArgs.of(lessThanSoftMinMessage, toUserDisplayString(tVal),
              toUserDisplayString(softMin))));
    }
    if (max != null && tVal.compareTo(max) > 0) {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of(greaterThanMaxMessage,
              toUserDisplayString(tVal), toUserDisplayString(max))));
    }
    if (softMax != null && tVal.compareTo(softMax) > 0) {
      return Collections.singleton(Validation.warning(context,
          MessageWithArgs.of(greaterThanSoftMaxMessage,
              toUserDisplayString(tVal), toUserDisplayString(softMax))));
    }

    // Forbidden values are tested only after the bounds, so a forbidden value below min reports
    // the min error instead.
    if (!invalids.isEmpty()) {
      if (invalids.contains(tVal)) {
        return Collections.singleton(Validation.error(context,
            MessageWithArgs.of(DEFAULT_INVALID_VAL_MESSAGE, toUserDisplayString(tVal))));
      }
    }

    return Collections.singleton(Validation.check(context));
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // Passes this spec as the reference for the four-argument form.
    return validate(shr, context, value, this);
  }

  @Override
  public boolean isSuppressible() {
    // Only the soft bounds produce warnings, so a spec is suppressible only when at least one of
    // them is set.
    return softMin != null || softMax != null;
  }
}
