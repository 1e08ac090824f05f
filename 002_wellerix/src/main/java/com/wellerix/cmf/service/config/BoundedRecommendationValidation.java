package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Collections;

/**
 * A validator that issues recommendations based on some
 * predefined bounds.
 *
 * @param <T> the bounded value type
 */
public abstract class BoundedRecommendationValidation<T extends Comparable<T>>
    extends AbstractValidator {

  private final BoundedParamSpec<T> paramSpec;
  private final String recDescription;

  protected BoundedParamSpec<T> getParamSpec() {
    return paramSpec;
  }
  protected String getRecDescription() {
    return recDescription;
  }

  /**
   * The true flag and the producer id are passed unchanged to AbstractValidator.
   */
  public BoundedRecommendationValidation(String notificationProducerId,
      BoundedParamSpec<T> paramSpec, String recDescription) {
    super(true, notificationProducerId);
    this.paramSpec = paramSpec;
    this.recDescription = recDescription;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    DbService service = context.getService();
    String configTemplateName = getParamSpec().getTemplateName();

    DbConfig config;
    // Only role and role config group levels are checked. Any other level yields no validations.
    switch (context.getLevel()) {
      case ROLE:
        config = context.getRole().getConfig(configTemplateName);
        break;
      case ROLE_CONFIG_GROUP:
        config = service.getServiceConfig(context.getRoleConfigGroup(),
        configTemplateName);
        break;
      default:
        return Collections.emptyList();
    }

    String configDisplayName = getParamSpec().getDisplayName();
    T configValue;
    Range<T> recommendedValue;
    try {
      // A missing config is passed as a null raw value. Extract may then return the default or
      // null.
      String dbConfigValue = (config == null) ? null : config.getValueCoercingNull();
      // Without a service, the value is extracted with Release.NULL.
      Release ver = (service == null) ? Release.NULL : service.getServiceVersion();
      configValue = paramSpec.extract(dbConfigValue, ver);
      // A null extracted value or a null recommended range both yield an empty result, not a
      // warning.
      if (configValue == null) {
        return Collections.emptyList();
      }
      recommendedValue = getRecommendedValue(context);
      if (recommendedValue == null) {
        return Collections.emptyList();
      }

    } catch (ParamParseException e) {
     String msg = "Could not run bounded recommendation check for " +
         configDisplayName + ": " + e.getMessage();
      return Collections.singleton(
          Validation.error(context, MessageWithArgs.of(msg)));
    }

    // Check and warning results are tied to this spec and config. The parse error above is not.
    ValidationContext tiedContext = context.detail(getParamSpec(), config);
    if (passValidation(recommendedValue, configValue)) {
      return Collections.singleton(
          Validation.check(tiedContext,
              getCheckMsg(configDisplayName, recommendedValue)));
    } else {
      return Collections.singleton(
          Validation.warning(tiedContext,
              getWarnMsg(configDisplayName, recommendedValue)));
    }
  }

  /**
   * Get the recommended value range for the given validation context.
   *
   * @param context is the validation context
   * @return a Range of value, of which the validator accepts.
   * @throws ParamParseException if a value cannot be parsed.
   */
  protected abstract Range<T> getRecommendedValue(
      ValidationContext context) throws ParamParseException;

  /**
   * @param recommendedValue a recommended value range
   * @param configValue a given value
   * @return true if the validation is passed otherwise false.
   */
  protected boolean passValidation(Range<T> recommendedValue, T configValue) {
    // Range.contains follows the range's own open or closed endpoints.
    return recommendedValue.contains(configValue);
  }

  /**
   * @param configDisplayName the display name of a configuration.
   * @param recommendedValue a recommended value range.
   * @return a message give a configuration display name and computed range.
   */
  protected abstract MessageWithArgs getCheckMsg(
      String configDisplayName, Range<T> recommendedValue);

  /**
   * @param configDisplayName the display name of a configuration.
   * @param recommendedValue a recommended value range.
   * @return a message give a configuration display name and computed range.
   */
  protected abstract MessageWithArgs getWarnMsg(
      String configDisplayName, Range<T> recommendedValue);
}
