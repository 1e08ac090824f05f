package com.wellerix.cmon.snitch;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The rules that tell how long an activity (a job) is expected to run. One rule a line,
 * "NAME_PATTERN = DURATION": a regular expression that the activity's name matches in full, and
 * a whole number with its unit, ms, s, m or h, e.g. "nightly_etl.* = 2h". Blank lines and lines
 * that start with # are skipped. The first rule whose pattern matches applies.
 */
public class ActivityDurationRuleEngine {

  /** One rule: activities whose names match take at most the duration. */
  public static class Rule {
    private final Pattern namePattern;
    private final long durationMs;

    Rule(Pattern namePattern, long durationMs) {
      this.namePattern = namePattern;
      this.durationMs = durationMs;
    }

    public Pattern getNamePattern() {
      return namePattern;
    }

    public long getDurationMs() {
      return durationMs;
    }
  }

  private ActivityDurationRuleEngine() {
  }

  /** @throws ActivityDurationSyntaxException at the first line that is no rule */
  public static List<Rule> parseRules(String text) throws ActivityDurationSyntaxException {
    Preconditions.checkNotNull(text);
    ImmutableList.Builder<Rule> rules = ImmutableList.builder();
    String[] lines = text.split("\r?\n", -1);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      int eq = line.lastIndexOf('=');
      if (eq < 0) {
        throw new ActivityDurationSyntaxException("Missing '='", i + 1, line.length() + 1, line);
      }
      String pattern = line.substring(0, eq).trim();
      if (pattern.isEmpty()) {
        throw new ActivityDurationSyntaxException("Missing name pattern", i + 1, 1, line);
      }
      Pattern p;
      try {
        p = Pattern.compile(pattern);
      } catch (PatternSyntaxException e) {
        throw new ActivityDurationSyntaxException("Bad name pattern: " + e.getDescription(),
            i + 1, line.indexOf(pattern) + Math.max(e.getIndex(), 0) + 1, line);
      }
      rules.add(new Rule(p, parseDuration(line, eq + 1, i + 1)));
    }
    return rules.build();
  }

  private static long parseDuration(String line, int start, int lineNum)
      throws ActivityDurationSyntaxException {
    String d = line.substring(start).trim();
    int col = line.indexOf(d, start) + 1;
    int unitStart = 0;
    while (unitStart < d.length() && Character.isDigit(d.charAt(unitStart))) {
      unitStart++;
    }
    if (unitStart == 0) {
      throw new ActivityDurationSyntaxException("Missing duration", lineNum, col, line);
    }
    long value;
    try {
      value = Long.parseLong(d.substring(0, unitStart));
    } catch (NumberFormatException e) {
      throw new ActivityDurationSyntaxException("Duration too long", lineNum, col, line);
    }
    TimeUnit unit;
    switch (d.substring(unitStart).trim()) {
    case "ms":
      unit = TimeUnit.MILLISECONDS;
      break;
    case "s":
      unit = TimeUnit.SECONDS;
      break;
    case "m":
      unit = TimeUnit.MINUTES;
      break;
    case "h":
      unit = TimeUnit.HOURS;
      break;
    default:
      throw new ActivityDurationSyntaxException("Unknown unit, use ms, s, m or h", lineNum,
          col + unitStart, line);
    }
    return unit.toMillis(value);
  }
}
