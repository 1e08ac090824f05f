package com.wellerix.server.web.kaiser;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import org.springframework.web.util.HtmlUtils;

/**
 * Advice for a deprecated health test.
 */
public class DeprecatedHealthTestAdvice extends HealthAdvice {
  private static final String ADVICE_KEY = "advice.health_test_deprecated";

  // The name of the deprecated health test.
  private final String healthTestName;

  /**
   * Creates a deprecated health test advice object with the given name.
   */
  public DeprecatedHealthTestAdvice(String healthTestName) {
    // The title here has no name argument; getTitle formats it with the test name.
    super(ADVICE_KEY, new HumanizeBase.PreTranslatedResult("health.test.deprecated.description"));
    Preconditions.checkNotNull(healthTestName);
    this.healthTestName = healthTestName;
  }

  @Override
  public String getTitle() {
    return I18n.t("health.test.deprecated.description", healthTestName);
  }

  @Override
  public String getAdvice() {
    // The test name is HTML-escaped only in the advice text; the title passes it unescaped.
    return I18n.t(ADVICE_KEY, getAdviceArguments(HtmlUtils.htmlEscape(healthTestName)));
  }
}
