/*
 * Hamcrest matcher that passes when the list contains every given EvaluatedConfig; order and extra
 * entries are ignored. The string overloads build configs from name/value pairs, so of("a", "1",
 * "b", "2") expects configs a=1 and b=2 to be present.
 */
package com.wellerix.test.matchers;

import com.wellerix.cmf.service.config.EvaluatedConfig;

import java.util.List;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

/*
 * Checks the list to ensure that each config in the varargs is contained by the list.
 */
public class ContainsConfigs extends BaseMatcher<List<EvaluatedConfig>> {

  private final EvaluatedConfig[] expected;

  private ContainsConfigs(EvaluatedConfig[] expected) {
    this.expected = expected;
  }

  @Override
  public boolean matches(Object item) {
    List<EvaluatedConfig> list = (List<EvaluatedConfig>) item;
    boolean result = true;
    for (EvaluatedConfig cfg : expected) {
      // Membership is decided by List.contains, so it rests on EvaluatedConfig equality rather
      // than identity.
      result &= list.contains(cfg);
    }
    return result;
  }

  @Override
  public void describeTo(Description description) {
    // Hamcrest renders an array value as a bracketed list of its elements.
    description.appendValue(expected);
  }

  public static ContainsConfigs of(EvaluatedConfig... cfgs) {
    return new ContainsConfigs(cfgs);
  }

  public static ContainsConfigs of(String name1, String value1) {
    return of(new EvaluatedConfig(name1, value1));
  }

  public static ContainsConfigs of(String name1, String value1, String name2, String value2) {
    return of(new EvaluatedConfig(name1, value1), new EvaluatedConfig(name2, value2));
  }

}
