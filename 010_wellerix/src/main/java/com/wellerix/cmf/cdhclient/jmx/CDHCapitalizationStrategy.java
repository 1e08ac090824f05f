package com.wellerix.cmf.cdhclient.jmx;

import org.codehaus.jackson.map.PropertyNamingStrategy;

/**
 * Jackson 1 naming strategy for the JSON of Hadoop JMX beans, whose keys are the bean property
 * names with the first letter upper-cased (e.g. "CapacityTotal" for capacityTotal). Subclasses
 * override {@link #convert(String)} for keys that do not follow the rule.
 */
public class CDHCapitalizationStrategy extends PropertyNamingStrategy.PropertyNamingStrategyBase {

  @Override
  public String translate(String propertyName) {
    return convert(propertyName);
  }

  protected String convert(String input) {
    return CDHCapitalizationStrategyBase.convert(input);
  }
}
