/*
 * Supplies the advice for a preview alarm from two fixed message keys; the cast passes the options
 * argument as a null array rather than as an array holding one null.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;

/**
 * This class is for showing advice when there is a preview alarm.
 */
public class PreviewAlarmAdvice extends HealthAdvice {
  private static final String PREVIEW_ALARM_HEALTH_ADVICE_KEY =
      "advice.all_alarms.preview";
  private final static String PREVIEW_ALARM_HEALTH_ADVICE_TITLE_KEY =
      "advice.all_alarms.preview.title";

  public PreviewAlarmAdvice() {
    super(PREVIEW_ALARM_HEALTH_ADVICE_KEY,
        new PreTranslatedResult(PREVIEW_ALARM_HEALTH_ADVICE_TITLE_KEY), (ParamSpec<?>[]) null);
  }
}
