package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import org.springframework.web.util.HtmlUtils;

/**
 * Health advice for an alarm.
 */
public class AlarmAdvice extends HealthAdvice {
  /**
   * The same key is used for the advice text in the super constructor and in getAdvice.
   */
  private static final String ALARM_HEALTH_ADVICE_KEY = "advice.all_alarms";
  private static final String ALARM_HEALTH_ADVICE_TITLE_KEY = "health.test.all_alarms.description";

  private final String alarmName;
  private final String entityName;

  public AlarmAdvice(String alarmName, String entityName, ParamSpec<?>... configurationOptions) {
    super(ALARM_HEALTH_ADVICE_KEY,
        new HumanizeBase.PreTranslatedResult(ALARM_HEALTH_ADVICE_TITLE_KEY),
        configurationOptions);
    Preconditions.checkNotNull(alarmName);
    Preconditions.checkNotNull(entityName);
    // The super constructor is called first, so a null array reaches it before this check.
    Preconditions.checkNotNull(configurationOptions);
    this.alarmName = alarmName;
    this.entityName = entityName;
  }

  @Override
  public String getTitle() {
    // The alarm name and the entity name are HTML-escaped before they are put into the title.
    return I18n.t(ALARM_HEALTH_ADVICE_TITLE_KEY,
        HtmlUtils.htmlEscape(alarmName), HtmlUtils.htmlEscape(entityName));
  }

  @Override
  public String getAdvice() {
    // The advice is written into the page as HTML (HealthDetailsImpl), so the entity name is
    // HTML-escaped here too.
    return I18n.t(ALARM_HEALTH_ADVICE_KEY, getAdviceArguments(HtmlUtils.htmlEscape(entityName)));
  }
}
