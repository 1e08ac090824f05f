package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * This is a specific type of 'healthAdvice' class which corrects the mappings
 * for service and role types, if there are any, and passes those to the i18n
 * system when creating the advice message.
 */
public class ServiceAndRoleHealthAdvice extends HealthAdvice {
  private final String serviceType;
  private final String roleType;

  /**
   * Both types must be non-null. The message receives the service type first, then the role type,
   * then any option names.
   */
  public ServiceAndRoleHealthAdvice(String key, PreTranslatedResult titleKey,
      String serviceType, String roleType, ParamSpec<?>... configurationOptions) {
    super(key, titleKey, configurationOptions);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    this.serviceType = serviceType;
    this.roleType = roleType;
  }

  @Override
  public String getAdvice() {
    // Swapping these two arguments would swap the service and role placeholders in every message
    // using this key.
    return I18n.t(key, getAdviceArguments(Humanize.humanizeServiceType(serviceType),
        Humanize.humanizeRoleType(roleType)));
  }
}
