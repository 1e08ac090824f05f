package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates the consistency of the AutoConfigCollection against the
 * incoming auto-configuration request parameters.
 *
 * It compares the number of expected configuration params in the AutoConfigCollection
 * against the number of incoming auto-configuration parameters, so that a stale
 * config set is caught before any AutoConfig would be applied.
 *
 * Secondly, it compares each regenerated autoconfig against the incoming
 * form param, and validates editable autoconfigs against their param specs.
 */
public class AutoConfigurationValidator {

  private final AutoConfigCollection acc;
  private final ServiceHandlerRegistry shr;
  private final Map<String, String[]> requestParams;
  private final Set<String> excludedRequestParamNames;

  public AutoConfigurationValidator(AutoConfigCollection acc, ServiceHandlerRegistry shr,
                                    Map<String, String[]> requestParams,
                                    List<String> excludedRequestParamNames) {
    this.acc = acc;
    this.shr = shr;
    this.requestParams = requestParams;
    this.excludedRequestParamNames = Sets.newHashSet(excludedRequestParamNames);
    // Only excluded names that are actually present in the request count, so the size check below
    // is not thrown off by absent names.
    this.excludedRequestParamNames.retainAll(requestParams.keySet());
  }

  /**
   * Validates the current auto-generated configs against the AutoConfigCollection storage.
   */
  public Collection<Validation> validate() {
    List<Validation> validationErrors = Lists.newLinkedList();

    // All of the expected config parameters should be present in the regenerated values,
    // when compared to the initial requestParams generation (which is what the AutoConfigCollection
    // hopefully represents).
    if (requestParams.size() != acc.size() + excludedRequestParamNames.size()) {
      validationErrors.add(Validation.error(ValidationContext.of(),
          generateStaleConfigSetMessage()));
      return validationErrors;
    }

    // For each parameter and value from the web request, we compare the value to the
    // current regenerated values in the AutoConfigCollection map. If the values do not match,
    // we have some kind of modification of the AutoConfigs since the last regeneration.
    for (Map.Entry<String, String[]> e : requestParams.entrySet()) {
      String requestParamName = e.getKey();

      // Only look at parameters that have not been excluded.
      if (excludedRequestParamNames.contains(requestParamName)) {
        continue;
      }

      // The request parameter should be associated with an AutoConfig.
      AutoConfig regeneratedAutoConfig = acc.findAutoConfig(requestParamName);
      if (regeneratedAutoConfig != null) {
        // The value currently in the web ui.
        String displayedValue = e.getValue()[0];

        // A non-editable value must equal either the regenerated new value or
        // the current value. Other values would signify that the AutoConfig has
        // changed since it was displayed.
        if (!regeneratedAutoConfig.isEditable() &&
            !regeneratedAutoConfig.getNewValue().equals(displayedValue) &&
            !regeneratedAutoConfig.getCurrentValue().equals(displayedValue)) {
          validationErrors.add(Validation.error(regeneratedAutoConfig.getValidationContext(),
              generateAlreadyUpdatedMessage(
                  regeneratedAutoConfig.getParamSpecDisplayName(),
                  displayedValue,
                  regeneratedAutoConfig.getNewValue())));
          continue;
        }

        // Validates the new editable autoconfig against the param spec.
        if (regeneratedAutoConfig.isEditable()) {
          // Runs after updateWithCustomizedValues has set the new value, if it was called first,
          // so the edited value is what gets validated.
          ParamSpec<?> p = regeneratedAutoConfig.getParamSpec();
          // Only return ERROR validations.
          for (Validation v : p.validate(shr, regeneratedAutoConfig.getValidationContext())) {
            if (v.getState() == Validation.ValidationState.ERROR) {
              validationErrors.add(v);
            }
          }
        }
      } else {
        // An unknown name is recorded as an error and validation goes on, unlike
        // updateWithCustomizedValues, which throws.
        validationErrors.add(Validation.error(ValidationContext.of(),
            generateNotFoundMessage(requestParamName)));
      }
    }

    return validationErrors;
  }

  @VisibleForTesting
  public static MessageWithArgs generateStaleConfigSetMessage() {
    return MessageWithArgs.of("message.autoConfigurationValidatorStaleConfigsFailure", new String[0]);
  }

  @VisibleForTesting
  public static MessageWithArgs generateAlreadyUpdatedMessage(String paramDisplayName, String requestedValue,
                                                              String regeneratedNewValue) {
    return MessageWithArgs.of("message.autoConfigurationValidatorAlreadyUpdatedFailure",
        new String[] { paramDisplayName, requestedValue, regeneratedNewValue });
  }

  @VisibleForTesting
  public static MessageWithArgs generateNotFoundMessage(String requestParamName) {
    return MessageWithArgs.of("message.autoConfigurationValidatorNotFoundFailure",
        new String[] { requestParamName });
  }
}
