package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reports a safety valve (of a service, role config group or role) that sets a property which a
 * parameter of its own already manages: the safety valve would override that parameter. Each
 * detected parameter is found by its property name for the service's release, by default as a
 * plain substring of the safety valve, and reported with its own state and message.
 */
public class SafetyValveDetectOverrideValidator extends AbstractValidator {

  /** The message of a detection without a message of its own. */
  static final String STANDARD_MESSAGE_KEY =
      "message.safetyValveDetectOverrideValidator.message.standard";

  /** Decides whether a safety valve value sets the given property. */
  public interface DetectionFunc {
    boolean detect(String propertyName, String safetyValveValue);
  }

  private static final DetectionFunc CONTAINS = new DetectionFunc() {
    @Override
    public boolean detect(String propertyName, String safetyValveValue) {
      return safetyValveValue.contains(propertyName);
    }
  };

  private static final class Detected {
    private final ParamSpec<?> param;
    private final Validation.ValidationState state;
    private final String messageKey;
    private final DetectionFunc func;

    private Detected(ParamSpec<?> param, Validation.ValidationState state, String messageKey,
        DetectionFunc func) {
      this.param = param;
      this.state = state;
      this.messageKey = messageKey;
      this.func = func;
    }
  }

  private final ParamSpec<String> validatedParam;
  private final List<Detected> detected;

  private SafetyValveDetectOverrideValidator(Builder builder) {
    super(false, builder.id);
    this.validatedParam = Preconditions.checkNotNull(builder.validatedParam);
    this.detected = ImmutableList.copyOf(builder.detected);
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    ConfigValueProvider configs;
    switch (context.getLevel()) {
      case SERVICE:
        configs = context.getService();
        break;
      case ROLE_CONFIG_GROUP:
        configs = context.getRoleConfigGroup();
        break;
      case ROLE:
        configs = context.getRole();
        break;
      default:
        return Collections.emptyList();
    }
    String value = configs.getConfigValue(validatedParam.getTemplateName());
    if (Strings.isNullOrEmpty(value) || value.trim().isEmpty()) {
      return Collections.emptyList();
    }
    Release release = context.getService() != null
        ? context.getService().getServiceVersion() : context.getRole().getService()
            .getServiceVersion();
    List<Validation> validations = Lists.newArrayList();
    for (Detected d : detected) {
      if (!d.param.supportsVersion(release)) {
        continue;
      }
      String propertyName = d.param.getPropertyName(release);
      if (Strings.isNullOrEmpty(propertyName) || !d.func.detect(propertyName, value)) {
        continue;
      }
      validations.add(Validation.of(d.state, context.detail(validatedParam),
          MessageWithArgs.of(d.messageKey, propertyName, d.param.getDisplayName(),
              validatedParam.getDisplayName())));
    }
    return validations;
  }

  /** Builds the validator: the safety valve to check and the parameters to look for in it. */
  public static class Builder {
    private final String id;
    private ParamSpec<String> validatedParam;
    private final List<Detected> detected = Lists.newArrayList();

    private Builder(String id) {
      this.id = id;
    }

    public Builder validatedParam(ParamSpec<String> param) {
      this.validatedParam = param;
      return this;
    }

    public Builder addDetectedParam(ParamSpec<?> param, Validation.ValidationState state) {
      return addDetectedParam(param, state, STANDARD_MESSAGE_KEY);
    }

    public Builder addDetectedParam(ParamSpec<?> param, Validation.ValidationState state,
        String messageKey) {
      return addDetectedParam(param, state, messageKey, CONTAINS);
    }

    /**
     * A safety valve or hidden parameter has no setting of its own that a safety valve could
     * override, so it can't be detected.
     */
    public Builder addDetectedParam(ParamSpec<?> param, Validation.ValidationState state,
        String messageKey, DetectionFunc func) {
      Preconditions.checkArgument(!param.isSafetyValve(),
          "A safety valve cannot be detected: %s", param.getTemplateName());
      Preconditions.checkArgument(!param.isHidden(),
          "A hidden parameter cannot be detected: %s", param.getTemplateName());
      detected.add(new Detected(param, Preconditions.checkNotNull(state),
          Preconditions.checkNotNull(messageKey), Preconditions.checkNotNull(func)));
      return this;
    }

    public SafetyValveDetectOverrideValidator build() {
      return new SafetyValveDetectOverrideValidator(this);
    }
  }
}
