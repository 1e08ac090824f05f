/*
 * Advice about free space in a role's directory that fills the message with the readable role type
 * and the translated directory name.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * Health advice for role directory free space health tests
 */
public class RoleDirectoryFreeSpaceHealthAdvice extends HealthAdvice {
  protected final String roleType;
  protected final String directoryDisplayNameKey;

  public RoleDirectoryFreeSpaceHealthAdvice(String key, PreTranslatedResult titleKey,
      String roleType, String directoryDisplayNameKey, ParamSpec<?>... configurationOptions) {
    super(key, titleKey, configurationOptions);
    // The checks follow the super call, which Java requires to come first.
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(directoryDisplayNameKey);
    this.roleType = roleType;
    this.directoryDisplayNameKey = directoryDisplayNameKey;
  }

  @Override
  public String getAdvice() {
    // The role type comes first, the directory name second, then one display name per option; one
    // option gives three arguments.
    return I18n.t(key, getAdviceArguments(Humanize.humanizeRoleType(roleType),
            I18n.t(directoryDisplayNameKey)));
  }
}
