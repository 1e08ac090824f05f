package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * Health advice to provide information about a role. This class just corrects
 * the role type and passes it to I18n.t()
 */
public class RoleHealthAdvice extends HealthAdvice {
  protected final String roleType;

  /**
   * The message's first argument is the humanized role type, and configuration option names follow
   * it. The role type may not be null.
   */
  public RoleHealthAdvice(String key, PreTranslatedResult titleKey,
      String roleType, ParamSpec<?>... configurationOptions) {
    super(key, titleKey, configurationOptions);
    Preconditions.checkNotNull(roleType);
    this.roleType = roleType;
  }

  @Override
  public String getAdvice() {
    return I18n.t(key, getAdviceArguments(Humanize.humanizeRoleType(roleType)));
  }
}
