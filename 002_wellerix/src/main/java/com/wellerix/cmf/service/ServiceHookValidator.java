package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Validates a hook-enable configuration property against the associated
 * service dependency parameter.  When the hook is enabled and the dependency
 * is set, a validation error with the given message key is reported.
 *
 */
public class ServiceHookValidator extends AbstractParamSpecValidator<Boolean> {
  /**
   * Message key reported when the hook and the dependency are both set.
   */
  private final String VALIDATION_MESSAGE_KEY;
  private final ServiceParamSpec serviceParamSpec;


  /**
   * @param hookEnablePs           param spec enabling the hook
   * @param serviceDependencyPs    param spec of the service dependency
   * @param messageKey             key of the validation message
   * @param notificationProducerId id of the notification producer
   */
  public ServiceHookValidator(ParamSpec<Boolean> hookEnablePs, ServiceParamSpec serviceDependencyPs,
                              String messageKey, String notificationProducerId) {
    // The default for the hook flag is false, so an unset hook is treated as disabled.
    super(hookEnablePs, false, notificationProducerId);
    this.VALIDATION_MESSAGE_KEY = messageKey;
    this.serviceParamSpec = serviceDependencyPs;
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean paramValue)
      throws ParamParseException {
    // The check runs only if the dependency param exists in this service version and the hook is
    // turned on. It returns one error per service when the dependency is also set.
    if (serviceParamSpec.supportsVersion(serviceVersion) && paramValue.booleanValue()) {
      if (serviceParamSpec.extractFromStringMap(configsMap, serviceVersion) != null) {
        return Collections.singleton(Validation.error(context, MessageWithArgs.of(VALIDATION_MESSAGE_KEY,
            context.getService().getDisplayName())));
      }
    }
    // An empty result means the configuration passed.
    return Collections.emptyList();
  }

}
