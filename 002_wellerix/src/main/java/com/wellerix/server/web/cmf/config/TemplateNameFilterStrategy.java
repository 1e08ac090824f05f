package com.wellerix.server.web.cmf.config;

/**
 * Extension of BaseConfigFilterStrategy that matches properties with a specific templateName
 * exactly.
 */
public class TemplateNameFilterStrategy extends BaseConfigFilterStrategy {
  private final String templateName;

  public TemplateNameFilterStrategy(String templateName) {
    this.templateName = templateName;
  }

  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    // An exact, case-sensitive match; a null template name in the constructor fails with
    // NullPointerException at the first call.
    return templateName.equals(paramSpecProperty.getTemplateName());
  }
}
