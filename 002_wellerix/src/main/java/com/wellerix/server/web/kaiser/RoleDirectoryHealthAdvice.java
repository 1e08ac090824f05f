/*
 * Advice about a role's directory that fills the message key with the readable role type and the
 * translated directory name.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * Health advice to provide information about a role's directory
 */
public class RoleDirectoryHealthAdvice extends HealthAdvice {
  protected final String roleType;
  protected final String directoryDisplayNameKey;

  public RoleDirectoryHealthAdvice(String key, PreTranslatedResult titleKey, String roleType,
      String directoryDisplayNameKey, ParamSpec<?>... configurationOptions) {
    super(key, titleKey, configurationOptions);
    // Both values are needed by getAdvice, so null is refused at construction.
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(directoryDisplayNameKey);
    this.roleType = roleType;
    this.directoryDisplayNameKey = directoryDisplayNameKey;
  }

  @Override
  public String getAdvice() {
    // The order is fixed: role type, directory name, then the display name of each configuration
    // option, so two options give four arguments.
    return I18n.t(key, getAdviceArguments(
        Humanize.humanizeRoleType(roleType), I18n.t(directoryDisplayNameKey)));
  }
}
