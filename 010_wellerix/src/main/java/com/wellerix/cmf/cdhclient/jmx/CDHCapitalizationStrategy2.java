package com.wellerix.cmf.cdhclient.jmx;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

/**
 * The Jackson 2 form of {@link CDHCapitalizationStrategy}: JSON keys are the bean property names
 * with the first letter upper-cased. Subclasses override {@link #convert(String)} for keys that do
 * not follow the rule.
 */
@SuppressWarnings("deprecation")
public class CDHCapitalizationStrategy2 extends PropertyNamingStrategy.PropertyNamingStrategyBase {

  private static final long serialVersionUID = 1L;

  @Override
  public String translate(String propertyName) {
    return convert(propertyName);
  }

  protected String convert(String input) {
    return CDHCapitalizationStrategyBase.convert(input);
  }
}
