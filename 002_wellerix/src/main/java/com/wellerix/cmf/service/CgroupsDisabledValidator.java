package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Warns when cgroups are disabled on a host while some of its roles still
 * have resource management parameters configured.
 */
public class CgroupsDisabledValidator extends AbstractValidator {
  @VisibleForTesting
  static final String WARN_KEY = "message.cgroupsDisabledValidator.warn";

  public CgroupsDisabledValidator() {
    super(true, "cgroups_disabled_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != ConfigScope.HOST) {
      return Collections.emptyList();
    }

    DbHost host = context.getHost();

    // use a default of true. If the config is missing
    // or there is no config value in the map, assume cgroups are enabled
    boolean cgEnabled = true;
    try {
      cgEnabled = ResourceManagementParams.ENABLED
          .extractFromStringMapNoVersion(host.getConfigsMap()).booleanValue();
    } catch (ParamParseException e) {
      // Ignore the error
    }

    if (cgEnabled) {
      // cgroups are enabled
      return Collections.emptyList();
    }

    // The first role that sets any resource management parameter produces a single warning for the
    // host; the rest are not examined.
    for (DbRole role : host.getRoles()) {
      Map<String, String> configs = role.getConfigsMap();

      for (ParamSpecId<?> ps : ResourceManagementParams.ROLE_PARAMS) {
        if (configs.containsKey(ps.getTemplateName())) {
          // validation failed. Create the validation object.
          return Collections.singletonList(
              Validation.warning(context,
                  MessageWithArgs.of(WARN_KEY, host.getName())));
        }
      }
    }

    return Collections.emptyList();
  }
}
