package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * One rule of a log event whitelist ({@link FiltererConfig}): which log lines it matches, how
 * many of them become events, the attributes those events get and whether they are alerts.
 */
public class CategoryRule {

  /** A rate that lets every matching line through. */
  static final int UNLIMITED_RATE = -1;

  private final boolean alert;
  private final int rate;
  private final int periodMinutes;
  private final Level threshold;
  private final Pattern content;
  private final Pattern exceptionType;
  private final Map<String, List<String>> attributes;
  private final List<String> captures;

  CategoryRule(boolean alert, int rate, int periodMinutes, Level threshold, Pattern content,
      Pattern exceptionType, Map<String, List<String>> attributes, List<String> captures) {
    this.alert = alert;
    this.rate = rate;
    this.periodMinutes = periodMinutes;
    this.threshold = threshold;
    this.content = content;
    this.exceptionType = exceptionType;
    this.attributes = ImmutableMap.copyOf(attributes);
    this.captures = ImmutableList.copyOf(captures);
  }

  /** Whether the events of this rule are alerts. */
  public boolean getAlert() {
    return alert;
  }

  int getRate() {
    return rate;
  }

  int getPeriodMinutes() {
    return periodMinutes;
  }

  /** The least level of the lines this rule matches; null for any level. */
  Level getThreshold() {
    return threshold;
  }

  /** The pattern found in the messages this rule matches; null for any message. */
  Pattern getContent() {
    return content;
  }

  /** The pattern one of the exception types of a matched line fits; null for any line. */
  Pattern getExceptionType() {
    return exceptionType;
  }

  /** Attributes added to every event of this rule. */
  Map<String, List<String>> getAttributes() {
    return attributes;
  }

  /** For group i+1 of the content pattern, the attribute that gets its text. */
  List<String> getCaptures() {
    return captures;
  }
}
