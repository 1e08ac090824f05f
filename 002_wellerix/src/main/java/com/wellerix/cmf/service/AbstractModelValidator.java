/*
 * Keeps a config spec and a fixed list of validators, and exposes them merged with the spec's
 * non-hidden parameters as the effective validators. The validate method runs one validator
 * against a context and wraps each result with a suppression flag. That flag is read from a
 * per-validator notification-suppression config at the context's level. Runtime failures inside a
 * validator become a single warning validation, logged through a 30-minute throttled logger, while
 * persistence exceptions propagate unchanged.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.notification.NotificationUtils.NotificationEntityType;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.persistence.PersistenceException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides validator management services.
 *
 */
public abstract class AbstractModelValidator implements BaseModelValidator {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractModelValidator.class);
  /**
   * Wraps LOG in a ThrottlingLogger with a 30-minute duration; it is public so other classes can
   * log through it.
   */
  public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private ConfigSpec configSpec;
  private ImmutableList<Validator> validators;

  protected AbstractModelValidator(ConfigSpec configSpec,
      List<Validator> validators) {
    Preconditions.checkNotNull(configSpec);
    Preconditions.checkNotNull(validators);

    this.configSpec = configSpec;
    // Guava's copyOf makes an immutable copy, so later changes to the caller's list do not change
    // the validators held here.
    this.validators = ImmutableList.copyOf(validators);
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return configSpec;
  }

  @Override
  public Collection<Validator> getValidators() {
    // A new mutable list is built on every call: fixed validators first, then each non-hidden
    // ParamSpec, which is itself a Validator. Callers may therefore change the result without
    // affecting this object.
    Collection<Validator> effectiveValidators = Lists.newArrayList(validators);
    for (ParamSpec<?> p: configSpec.getParams()) {
      // Don't include hidden parameters in effective validators.
      if (p.isHidden()) {
        continue;
      }
      effectiveValidators.add(p);
    }
    return effectiveValidators;
  }

  private boolean isSuppressed(ServiceHandlerRegistry shr,
      Validator validator, ValidationContext context) {
    // Stays null for the CLUSTER and EXTERNAL_ACCOUNT levels, and when the entity holds no
    // suppression config, so the validator then counts as not suppressed.
    DbConfig config = null;
    switch (context.getLevel()) {
    case SERVICE:
      config = context.getService().getServiceConfig(
          NotificationUtils.getNotificationSuppressionTemplateName(
          NotificationEntityType.SERVICE, validator));
      break;
    case ROLE_CONFIG_GROUP:
      config = context.getRoleConfigGroup().getConfig(
          NotificationUtils.getNotificationSuppressionTemplateName(NotificationEntityType.ROLE, validator));
      break;
    case ROLE:
      config = context.getRole().getConfig(NotificationUtils.getNotificationSuppressionTemplateName(
          NotificationEntityType.ROLE, validator));
      break;
    case HOST:
      config = context.getHost().getConfig(NotificationUtils.getNotificationSuppressionTemplateName(
          NotificationEntityType.HOST, validator));
      break;
    // This should cover configs for which the config level is just {@link
    // Enums.ConfigLevel#SCM} or {@link Enums.ConfigLevel#HOST}.
    case CONFIG_CONTAINER:
      // An SCM container reads the SCM suppression template and an ALL_HOSTS container reads the
      // host template; any other container type throws.
      switch(context.getConfigContainer().getConfigTypeEnum()) {
        case SCM:
          config = context.getConfigContainer().getConfigContainerConfig(
              NotificationUtils.getNotificationSuppressionTemplateName(NotificationEntityType.SCM, validator));
          break;
        case ALL_HOSTS:
          config = context.getConfigContainer().getConfigContainerConfig(
              NotificationUtils.getNotificationSuppressionTemplateName(NotificationEntityType.HOST, validator));
          break;
        default:
          // Other config container types are not supported here.
          throw new UnsupportedOperationException("Unknown config container: " + context.getConfigContainer().getConfigTypeEnum());
      }
      break;
    case CLUSTER:
    case EXTERNAL_ACCOUNT:
      break;
    default:
      throw new UnsupportedOperationException("Unknown config scope: " + context.getLevel());
    }

    if (config == null) {
      return false;
    }

    return NotificationSuppressionParamSpec.isSuppressed(config.getValue());
  }

  /**
   * For example, a validator returning two results for a suppressed service yields two
   * Validations, each carrying this validator and suppressed set to true.
   */
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      Validator validator, ValidationContext context) {
    // Declared outside the try so the catch block can still attach the flag when isSuppressed
    // succeeded but the validator threw; if isSuppressed itself threw, the warning carries false.
    boolean suppressed = false;
    try {
      suppressed = isSuppressed(shr, validator, context);
      // Mark each validation with the suppressed flag set via the config.
      List<Validation> validations = Lists.newArrayList();
      for (Validation validation: validator.validate(shr, context)) {
        // Validations of proxy clusters are dropped.
        if (context.getCluster() != null && context.getCluster().isProxy()) {
          continue;
        }
        validations.add(new Validation(validator,
            suppressed, validation));
      }
      return validations;
    } catch (PersistenceException e) {
      // PersistenceException is a RuntimeException, so it must be caught and rethrown here or the
      // next catch would turn it into a warning.
      throw e;
    } catch (RuntimeException e) {
      // Any other runtime failure, including an UnsupportedOperationException from isSuppressed
      // for an unknown level, is logged and replaced by exactly one warning validation.
      THROTTLED_LOG.warn("Parameter validation failed", e);
      Validation warning = Validation.warning(context,
          MessageWithArgs.of("Failed parameter validation."));
      Validation result = new Validation(validator, suppressed,
          warning);
      return Lists.newArrayList(result);
    }
  }

}
