package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A validator for one @ParamSpec representing a value that should be
 * less than or equal to, or greater than or equal to, a second value.
 *
 * This is useful for any relative resource allocations, e.g., a min-heap
 * value cannot be bigger than a max-heap value.
 *
 * @RelativeValueValidator extends @AbstractParamSpecValidator and implements
 * specific validation: a comparison between a primary @ParamSpec value and a
 * secondary value.
 *
 * The secondary value can be anything determined during runtime and can be from
 * some paramspec's, be constant, or be some combination of whatever. The
 * secondary value must be available from the perspective of the primary value.
 *
 * Another thing: By default, this validator is an "error". One can override
 * this and have it be just a warning.
 *
 */
public class RelativeValueValidator<T extends Comparable<T>>
    extends AbstractParamSpecValidator<T> {
  /**
   * Read on every validation, so the secondary value reflects the current configs.
   */
  private final ComputedValue<T> secondaryComputedValue;
  private final Comparison comparison;
  private String msgKey;
  private boolean shouldError;

  public static interface ComputedValue<T> {
    T getValue(ValidationContext context) throws ConfigGenException,
        ParamParseException;
    String getNameForMessage();
  }

  /*
   * Simple implementation which simply grabs a paramspec value
   */
  private static class ParamSpecValue<T> implements ComputedValue<T> {
    private final ParamSpec<T> ps;
    private ServiceDataProvider sdp;

    public ParamSpecValue(ParamSpec<T> ps, ServiceDataProvider sdp) {
      this.ps = ps;
      this.sdp = sdp;
    }

    @Override
    public T getValue(ValidationContext context) throws ConfigGenException {
      ConfigEvaluationContext evalContext =
          ConfigEvaluationContext.of(sdp, context);
      return ConfigEvaluatorHelpers.getParamSpecValue(evalContext, ps);
    }

    @Override
    public String getNameForMessage() {
      return ps.getDisplayName();
    }
  }

  public static enum Comparison implements I18nKey {
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL;

    @Override
    public String getKey() {
      // For example, LESS_THAN_OR_EQUAL maps to
      // "message.relativeValueValidator.less_than_or_equal.error".
      return "message.relativeValueValidator." + name().toLowerCase() + ".error";
    }

    @Override
    public int getNumArgs() {
      // The 4 args are the names and the values of the configs.
      return 4;
    }

    <T extends Comparable<T>> boolean isValid(T primaryValue, T secondaryValue) {
      // Equal values always pass. For example, min 4 and max 4 is valid in either direction, and
      // min 5 with max 4 fails LESS_THAN_OR_EQUAL.
      int comparisonResult = primaryValue.compareTo(secondaryValue);
      if (comparisonResult < 0) {
        // Primary < secondary
        return Comparison.LESS_THAN_OR_EQUAL.equals(this);
      } else if (comparisonResult == 0) {
        // Primary == secondary
        return true;
      } else {
        // Primary > secondary
        return Comparison.GREATER_THAN_OR_EQUAL.equals(this);
      }
    }
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(RelativeValueValidator.class.getName());

  // Make the logger throttled so we don't spam the logs if a validation fails due
  // to missing configuration.
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /*
   * General constructor.
   *
   * A comparison is made between the primary spec and the secondary spec. If
   * the comparison is invalid, then an ERROR is generated if shouldError is
   * set to true, or a warning is issued if shouldError is set to false.
   */
  public RelativeValueValidator(ParamSpec<T> primaryPs,
      Comparison comparison, ComputedValue<T> secondaryComputedValue,
      String messageKey, boolean shouldError, String notificationProducerId) {
    // The second flag is the inverse of shouldError, so passing false here reports failures as
    // warnings.
    super(primaryPs, !shouldError, notificationProducerId);
    this.secondaryComputedValue = secondaryComputedValue;
    this.comparison = comparison;
    this.msgKey = messageKey;
    this.shouldError = shouldError;
  }

  /*
   * Constructor for the case where the secondary value is a paramspec. The
   * ComputedValue is automatically constructed internally. A custom message
   * cannot be given, the default message associated with the comparison will be
   * used.
   *
   * Further, arg 5 indicates the notificationProducerId.
   */
  public RelativeValueValidator(ServiceDataProvider serviceProvider,
      ParamSpec<T> primaryPs,
      Comparison comparison, ParamSpec<T> secondaryPs,
      String notificationProducerId) {
    // Uses the comparison's default message key and always reports an error.
    this(serviceProvider, primaryPs, comparison, secondaryPs,
        comparison.getKey(), true, notificationProducerId);
  }

  /*
   * Constructor for the case where the secondary value is a paramspec. The
   * ComputedValue is automatically constructed internally. A custom message is
   * given. This message will be used instead of the default message associated
   * with the comparison.
   *
   * Arg 6 indicates whether failures are errors rather than warnings.
   * Arg 7 indicates the notificationProducerId.
   */
  public RelativeValueValidator(ServiceDataProvider serviceProvider,
      ParamSpec<T> primaryPs,
      Comparison comparison, ParamSpec<T> secondaryPs,
      String messageKey, boolean shouldError, String notificationProducerId) {
    this(primaryPs, comparison, new ParamSpecValue(secondaryPs, serviceProvider),
        messageKey, shouldError, notificationProducerId);
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr, ValidationContext context,
      Release serviceVersion, Map<String, String> configsMap, T paramValue)
      throws ParamParseException {
    T secondaryValue = null;
    try {
      // Only ConfigGenException is caught here; a ParamParseException from the computed value
      // propagates to the caller.
      secondaryValue = secondaryComputedValue.getValue(context);
    } catch (ConfigGenException e) {
      THROTTLED_LOG.error("Not able to find the computed value {} during " +
          "RelativeValueValidator. ({})",
          secondaryComputedValue.getNameForMessage(), e.getMessage());
      // An unavailable secondary value skips validation without reporting anything, and is logged
      // at most once every 15 minutes.
      return Collections.emptyList();
    }

    // A secondary value that comes back null is not guarded: compareTo or toString on it fails
    // here.
    if (!comparison.isValid(paramValue, secondaryValue)) {
      Validation validation = null;
      // Arguments to the message are:
      // 1. name of primary param spec
      // 2. name of secondary param spec / computed value
      // 3. value of primary param spec
      // 4. value of secondary param spec / computed value
      if (shouldError) { // Default is error
        // The argument order must match the four placeholders that getNumArgs declares.
        validation =
            Validation.error(context, MessageWithArgs.of(msgKey, getParamSpec().getDisplayName(),
                secondaryComputedValue.getNameForMessage(), paramValue.toString(),
                secondaryValue.toString()));
      } else { // Otherwise warning
        validation =
            Validation.warning(context, MessageWithArgs.of(msgKey, getParamSpec().getDisplayName(),
                secondaryComputedValue.getNameForMessage(), paramValue.toString(),
                secondaryValue.toString()));
      }

      return ImmutableList.of(validation);
    }

    return Collections.emptyList();
  }
}
