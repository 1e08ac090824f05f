package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Base class for validators which check the given paramSpec and return an error
 * when a passed in condition is true.
 */

public class ConditionalErrorParamSpecValidator<T>
  extends AbstractParamSpecValidator<T> {

  /**
   * The service data provider used to evaluate the condition.
   */
  protected final ServiceDataProvider sdp;
  /**
   * The condition, when true, triggers the validation error.
   */
  protected final ConfigEvaluationPredicate condition;
  /**
   * The key to get the message to display when the param is invalid and
   * condition is true.
   */
  protected final String msgKey;
  /**
   * Whether the validation is an error or just a warning.
   */
  protected boolean warn = false;

  /**
   * Returns a Builder that allows for more readable parameter configuration.
   */
  public static <T> Builder<?, T> builder(ServiceDataProvider sdp,
      ParamSpec<T> targetParam, String notificationProducerId, String msgKey) {
    // The target param, producer id and message key are fixed here; a condition must still be set
    // before build.
    return new Builder<>(sdp, targetParam, notificationProducerId, msgKey);
  }

  /**
   * A Builder that handles building the ConditionalErrorParamSpecValidator.
   * Subclasses inherit from this builder and can add their own convenience
   * methods.
   *
   * @param <S> The subclass building this.
   * @param <T> the ParamSpec value type this class is built to validate
   */
  public static class Builder<S extends Builder<S, T>, T> {

    private final ServiceDataProvider sdp;
    private ConfigEvaluationPredicate condition;
    private final String msgKey;
    private boolean warn = false;
    private String notificationProducerId;
    private final ParamSpec<T> targetParam;

    /**
     * @param sdp The service data provider
     * @param targetParam The ParamSpec being checked.
     * @param msgKey The key of the message for the error/warning message to
     * display.
     */

    protected Builder(ServiceDataProvider sdp, ParamSpec<T> targetParam,
        String notificationProducerId, String msgKey) {
      // Only the producer id is checked for null; sdp, targetParam and msgKey are not.
      Preconditions.checkNotNull(notificationProducerId);

      this.sdp = sdp;
      this.targetParam = targetParam;
      this.notificationProducerId = notificationProducerId;
      this.msgKey = msgKey;
    }

    /**
     * Sets the condition. Any pre-existing condition will cause an illegal
     * state exception.
     *
     * @param condition the new condition.
     * @return this builder
     */
    public S condition(ConfigEvaluationPredicate condition) {
      // Each condition setter allows one call; setting a second condition throws instead of
      // replacing the first.
      Preconditions.checkState(this.condition == null);
      this.condition = condition;
      // Unchecked cast so subclass builders can chain their own methods; valid only when S is the
      // actual builder class.
      return (S) this;
    }

    /**
     * Uses the value of the examined parameter to determine whether to
     * invalidate the given target parameter. Any pre-existing condition will
     * cause an illegal state exception.
     *  @param examineParam the other parameter to examine
     * @param expectedValue the expected value that signals that a problem
     * should be raised.
     */
    public <M> S ifOtherParamEquals(ParamSpec<M> examineParam,
        M expectedValue) {
      Preconditions.checkState(condition == null);
      condition = ConditionalEvaluator
          .paramEvaluatesToValue(examineParam, expectedValue);
      return (S) this;
    }

    /**
     * Similar to ifOtherParamEquals, except the condition is the opposite.
     *  @param examineParam the other parameter to examine
     * @param expectedValue the expected value that signals that a problem
     * should be raised.
     */
    public <M> S ifOtherParamNotEquals(ParamSpec<M> examineParam,
        M expectedValue) {
      Preconditions.checkState(condition == null);
      condition =  ConditionalEvaluator.not(ConditionalEvaluator
          .paramEvaluatesToValue(examineParam, expectedValue));
      return (S) this;
    }

    /**
     * Triggers the condition to raise an error when the given string paramSpec
     * is null or empty.
     *
     * @param examineParam the parameter to examine
     */
    public S ifOtherStringParamEmpty(ParamSpec<String> examineParam) {
      Preconditions.checkState(condition == null);
      condition = ConditionalEvaluator.isNullOrEmpty(
          examineParam);
      return (S) this;
    }

    /**
     * Triggers the condition to raise an error when the given string paramSpec
     * is neither null nor empty.
     *
     * @param examineParam the parameter to examine
     */
    public S ifOtherStringParamNotEmpty(ParamSpec<String> examineParam) {
        Preconditions.checkState(condition == null);
        condition = ConditionalEvaluator.not(
            ConditionalEvaluator.isNullOrEmpty(
              examineParam));
        return (S) this;

    }

    /**
     * Flags this validator as a warning only.
     *
     * @return this builder
     */
    public S warnOnly() {
      warn = true;
      return (S) this;
    }

    /**
     * Builds the validator.
     *
     * @return the validator.
     */
    public ConditionalErrorParamSpecValidator<T> build() {
      // Building without any condition throws NullPointerException.
      Preconditions.checkNotNull(condition);
      return new ConditionalErrorParamSpecValidator<T>(this);
    }

  }

  protected ConditionalErrorParamSpecValidator(Builder<?, T> builder) {
    // The warn flag goes both to the base class and to the field read by addValidationFailure.
    super(builder.targetParam, builder.warn, builder.notificationProducerId);
    this.sdp = builder.sdp;
    this.condition = builder.condition;
    this.msgKey = builder.msgKey;
    this.warn = builder.warn;
  }

  /**
   * configsMap and shr are unused; configs come from a fresh evaluation context built from sdp and
   * the validation context.
   */
  protected boolean checkCondition(ServiceHandlerRegistry shr,
      ValidationContext context, Map<String, String> configsMap)
      throws ConfigGenException {
      ConfigEvaluationContext evalContext =
          ConfigEvaluationContext.of(sdp, context);
    return condition.checkCondition(sdp, evalContext.getService(),
        evalContext.getRole(),
        evalContext.getRh(),
        evalContext.getConfigs());
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr, ValidationContext context,
      Release serviceVersion, Map<String, String> configsMap,
      T targetParamValue) throws ParamParseException {
    try {
      // A false condition means the param is acceptable and no validation is raised.
      boolean result = checkCondition(shr, context, configsMap);
      if (!result) {
        return Collections.emptyList();
      }
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      // A condition that cannot be evaluated raises no validation.
      return Collections.emptyList();
    } catch (ConfigGenException e) {
      // Any config generation failure while evaluating is treated as no problem, not as an error.
      return Collections.emptyList();
    }
    Collection<Validation> validationFailures = Lists.newArrayList();
    addValidationFailure(validationFailures, context);
    return validationFailures;
  }

  /**
   * Adds a warning or an error for the target paramSpec, depending on the
   * warn flag. Subclasses should override if the target param needs to be
   * treated differently.
   */
  protected void addValidationFailure(Collection<Validation> validationFailures,
      ValidationContext context) {
    if (warn) {
      // Warning or error only changes severity; the message is the same.
      validationFailures.add(Validation.warning(context,
          makeValidationErrorMessage(getParamSpec())));
    } else {
      validationFailures.add(Validation.error(context,
          makeValidationErrorMessage(getParamSpec())));
    }
  }

  /**
   * Creates a validation error message from the message key and the
   * paramSpec's display name.
   *
   * @param paramSpec the ParamSpec to create a message about.
   * @return a validation message (MessageWithArgs) for this paramSpec.
   */
  @VisibleForTesting
  public MessageWithArgs makeValidationErrorMessage(ParamSpec<T> paramSpec) {
    // The message key receives one argument, the target param's display name.
    return MessageWithArgs.of(msgKey,
        paramSpec.getDisplayName());
  }

}
