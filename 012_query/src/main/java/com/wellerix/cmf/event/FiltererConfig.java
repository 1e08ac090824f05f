package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Level;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A log event whitelist: the ordered rules that decide which log lines become events. In JSON:
 *
 * <pre>
 * {"version": "0",
 *  "rules": [
 *    {"alert": false, "rate": 1, "periodminutes": 1, "threshold": "WARN",
 *     "content": "regular expression found in the message",
 *     "exceptiontype": "regular expression one exception type must match",
 *     "attributes": {"CATEGORY": ["HBASE"], "EVENTCODE": ["EV_..."]},
 *     "captures": ["REGION", "DURATION"]}
 *  ]}
 * </pre>
 *
 * Every key of a rule may be left out: "alert" defaults to false, "rate" (events let through per
 * period; 0 lets none) to no limit, "periodminutes" to 1, and a missing "threshold", "content" or
 * "exceptiontype" matches every line. "captures" names, for each group of "content", the
 * attribute that gets the group's text.
 */
public class FiltererConfig {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final List<CategoryRule> categoryRules;

  private FiltererConfig(List<CategoryRule> categoryRules) {
    this.categoryRules = ImmutableList.copyOf(categoryRules);
  }

  public List<CategoryRule> getCategoryRules() {
    return categoryRules;
  }

  /**
   * @throws IOException if the text is not a JSON object
   * @throws IllegalArgumentException if the object is not a valid whitelist
   */
  @SuppressWarnings("unchecked")
  public static FiltererConfig fromJsonString(String json) throws IOException {
    Object tree = MAPPER.readValue(json, Object.class);
    if (!(tree instanceof Map)) {
      throw new IllegalArgumentException("Whitelist is not a JSON object");
    }
    return fromDataStructureTree((Map<String, Object>) tree);
  }

  /**
   * Reads a whitelist from its parsed JSON form.
   *
   * @throws IllegalArgumentException if it is not a valid whitelist
   */
  public static FiltererConfig fromDataStructureTree(Map<String, Object> tree) {
    Object rules = tree.get("rules");
    if (!(rules instanceof List)) {
      throw new IllegalArgumentException("Whitelist has no \"rules\" list");
    }
    List<CategoryRule> ret = Lists.newArrayList();
    for (Object rule : (List<?>) rules) {
      if (!(rule instanceof Map)) {
        throw new IllegalArgumentException("Whitelist rule is not an object: " + rule);
      }
      ret.add(toRule((Map<?, ?>) rule));
    }
    return new FiltererConfig(ret);
  }

  private static CategoryRule toRule(Map<?, ?> rule) {
    boolean alert = Boolean.TRUE.equals(rule.get("alert"));
    int rate = getInt(rule, "rate", CategoryRule.UNLIMITED_RATE);
    int periodMinutes = getInt(rule, "periodminutes", 1);
    if (periodMinutes <= 0) {
      throw new IllegalArgumentException("periodminutes must be positive: " + rule);
    }
    Level threshold = null;
    Object thresholdName = rule.get("threshold");
    if (thresholdName != null) {
      threshold = Level.toLevel(thresholdName.toString(), null);
      if (threshold == null) {
        throw new IllegalArgumentException("Unknown threshold level " + thresholdName);
      }
    }
    Map<String, List<String>> attributes = Maps.newHashMap();
    Object attrs = rule.get("attributes");
    if (attrs != null) {
      if (!(attrs instanceof Map)) {
        throw new IllegalArgumentException("\"attributes\" is not an object: " + rule);
      }
      for (Map.Entry<?, ?> e : ((Map<?, ?>) attrs).entrySet()) {
        attributes.put(e.getKey().toString(), toStringList(e.getValue()));
      }
    }
    return new CategoryRule(alert, rate, periodMinutes, threshold,
        getPattern(rule, "content"), getPattern(rule, "exceptiontype"), attributes,
        toStringList(rule.get("captures")));
  }

  private static int getInt(Map<?, ?> rule, String key, int defaultValue) {
    Object value = rule.get(key);
    if (value == null) {
      return defaultValue;
    }
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("\"" + key + "\" is not a number: " + value);
    }
    return ((Number) value).intValue();
  }

  private static Pattern getPattern(Map<?, ?> rule, String key) {
    Object value = rule.get(key);
    if (value == null) {
      return null;
    }
    try {
      return Pattern.compile(value.toString());
    } catch (PatternSyntaxException e) {
      throw new IllegalArgumentException("Bad \"" + key + "\" pattern: " + value, e);
    }
  }

  private static List<String> toStringList(Object value) {
    List<String> ret = Lists.newArrayList();
    if (value instanceof List) {
      for (Object o : (List<?>) value) {
        ret.add(String.valueOf(o));
      }
    } else if (value != null) {
      ret.add(value.toString());
    }
    return ret;
  }
}
