package com.wellerix.cmf.event;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Applies a log event whitelist to log lines: a line is categorized by the first rule that
 * matches it, and is let through to the sink, with the rule's attributes, unless the rule's rate
 * for the current period is used up. Lines that no rule matches are dropped.
 */
public class LogEventFilterer {

  /**
   * The rule that a line matched (its index in the config) and the attributes it gives.
   */
  public static class Categorization {
    public final int ruleIndex;
    public final Map<String, List<String>> attributes;

    Categorization(int ruleIndex, Map<String, List<String>> attributes) {
      this.ruleIndex = ruleIndex;
      this.attributes = attributes;
    }
  }

  private final FiltererConfig config;
  private final LogEventSink sink;
  /** Per rule: start (ms) of its current period, and the events let through in it. */
  private final long[] periodStart;
  private final int[] periodCount;

  /**
   * @param sink receives the events let through; may be null when only categorizing
   */
  public LogEventFilterer(FiltererConfig config, LogEventSink sink) {
    this.config = config;
    this.sink = sink;
    this.periodStart = new long[config.getCategoryRules().size()];
    this.periodCount = new int[config.getCategoryRules().size()];
  }

  public FiltererConfig getConfig() {
    return config;
  }

  /**
   * The first rule that matches the line, or null when none does.
   */
  public Categorization categorize(LogEvent event) {
    List<CategoryRule> rules = config.getCategoryRules();
    for (int i = 0; i < rules.size(); i++) {
      CategoryRule rule = rules.get(i);
      if (rule.getThreshold() != null && event.getLevel() != null
          && !event.getLevel().isGreaterOrEqual(rule.getThreshold())) {
        continue;
      }
      if (rule.getExceptionType() != null && !hasMatchingException(rule, event)) {
        continue;
      }
      Matcher m = null;
      if (rule.getContent() != null) {
        m = rule.getContent().matcher(event.getMessage() == null ? "" : event.getMessage());
        if (!m.find()) {
          continue;
        }
      }
      EventAttributeMapBuilder attrs = new EventAttributeMapBuilder();
      for (Map.Entry<String, List<String>> e : rule.getAttributes().entrySet()) {
        attrs.put(e.getKey(), e.getValue());
      }
      List<String> captures = rule.getCaptures();
      for (int g = 0; m != null && g < captures.size() && g < m.groupCount(); g++) {
        attrs.put(captures.get(g), m.group(g + 1));
      }
      return new Categorization(i, attrs.build());
    }
    return null;
  }

  private static boolean hasMatchingException(CategoryRule rule, LogEvent event) {
    for (String type : event.getExceptionTypes()) {
      if (rule.getExceptionType().matcher(type).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Categorizes the line and, if its rule's rate allows, adds the rule's attributes to it and
   * hands it to the sink.
   *
   * @return whether the line was let through
   */
  public boolean filter(LogEvent event) {
    Categorization c = categorize(event);
    if (c == null || !takeFromRate(c.ruleIndex, event.getTimestamp())) {
      return false;
    }
    for (Map.Entry<String, List<String>> e : c.attributes.entrySet()) {
      List<String> values = event.getAttributes().get(e.getKey());
      if (values == null) {
        values = Lists.newArrayList();
        event.getAttributes().put(e.getKey(), values);
      }
      values.addAll(e.getValue());
    }
    if (sink != null) {
      sink.acceptEvent(event);
    }
    return true;
  }

  private synchronized boolean takeFromRate(int ruleIndex, long timestamp) {
    CategoryRule rule = config.getCategoryRules().get(ruleIndex);
    if (rule.getRate() == CategoryRule.UNLIMITED_RATE) {
      return true;
    }
    long periodMs = rule.getPeriodMinutes() * 60L * 1000L;
    if (timestamp - periodStart[ruleIndex] >= periodMs || timestamp < periodStart[ruleIndex]) {
      periodStart[ruleIndex] = timestamp;
      periodCount[ruleIndex] = 0;
    }
    if (periodCount[ruleIndex] >= rule.getRate()) {
      return false;
    }
    periodCount[ruleIndex]++;
    return true;
  }
}
