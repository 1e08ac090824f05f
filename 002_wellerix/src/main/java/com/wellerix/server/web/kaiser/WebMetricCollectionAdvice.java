package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * Health advice used for roles that are collected by the web metric collector. Retrieves the
 * collector based on the role type and passes it to the i18n system.
 */
public class WebMetricCollectionAdvice extends HealthAdvice {
  protected final String roleType;

  /**
   * The message key is fixed, so only the title, the role type and the options vary between
   * instances.
   */
  public WebMetricCollectionAdvice(PreTranslatedResult titleKey, String roleType,
      ParamSpec<?>... configurationOptions) {
    super("advice.web_metric_collection", titleKey, configurationOptions);
    Preconditions.checkNotNull(roleType);
    this.roleType = roleType;
  }

  @Override
  public String getAdvice() {
    String collector;
    // Only OOZIE_SERVER names the other collector label; every other role type, including unknown
    // ones, gets the agent label.
    if (roleType.equals("OOZIE_SERVER")) {
      collector = I18n.t("label.cm.smon");
    } else {
      collector = I18n.t("label.cm.agent");
    }
    // The arguments are the humanized role type, then the collector label, then any option names.
    return I18n.t(key, getAdviceArguments(Humanize.humanizeRoleType(roleType), collector));
  }
}
