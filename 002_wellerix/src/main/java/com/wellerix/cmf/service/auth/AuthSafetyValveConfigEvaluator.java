/*
 * Turns a user-supplied XML paragraph parameter into at most one configuration entry for the
 * property being evaluated, flattened onto a single line.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Handles AUTH service configuration snippets given by the user.
 */
public class AuthSafetyValveConfigEvaluator extends AbstractGenericConfigEvaluator {

  private XmlParagraphParamSpec ps;

  public AuthSafetyValveConfigEvaluator(XmlParagraphParamSpec ps) {
    super(ps.getRoleTypesToEmitFor(), ps.getPropertyNameMap());

    this.ps = ps;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {

    String value = ConfigEvaluatorHelpers.getParamSpecValue(context, ps);

    // A null or empty value emits no entry at all rather than an empty one.
    if (Strings.isNullOrEmpty(value)) {
      return ImmutableList.of();
    }

    // Each CR and each LF becomes a space, so "a", CR, LF, "b" turns into "a  b" with two spaces,
    // and the value stays on one line.
    value = value.replaceAll("[\n\r]", " ");

    return ImmutableList.of(new EvaluatedConfig(propertyName, value));
  }
}
