package com.wellerix.cmf.service.config;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import difflib.DiffUtils;
import difflib.Patch;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A helper class to output delta between two sets of configuration using the
 * difflib library.
 */
public class DiffHelper {
  /**
   * Splits on "\n" only, so a trailing newline produces a final empty line.
   */
  private static final Splitter NEW_LINE_SPLITTER =
      Splitter.on(Pattern.compile("\n"));

  private static final Joiner NEW_LINE_JOINER = Joiner.on('\n');

  /**
   * Number of unchanged lines shown around each change in the unified diff.
   */
  private static final int CONTEXT_SIZE = 4;

  /**
   * Generates the formatted text difference between 2 sets of configuraton.
   *
   * @param name
   *          Name of the file shown in the diff
   * @param s1
   *          The source configuration set
   * @param s2
   *          The target configuration set
   * @return The text difference between two config files.
   */
  public String generateDiff(String name, String s1, String s2) {
    // Each input is split into lines before diffing, so every change is reported per line.
    List<String> s1Lines = Lists.newArrayList(NEW_LINE_SPLITTER.split(s1));
    List<String> s2Lines = Lists.newArrayList(NEW_LINE_SPLITTER.split(s2));
    return generateDiff(name, s1Lines, s2Lines);
  }

  /**
   * Generates the formatted text difference between 2 sets of configuraton.
   *
   * @param name
   *          Name of the file shown in the diff
   * @param m1
   *          The source configuration set
   * @param m2
   *          The target configuration set
   * @return The text difference between two config files.
   */
  public String generateDiff(String name, Map<String, String> m1,
      Map<String, String> m2) {
    return generateDiff(name, mapToLines(m1), mapToLines(m2));
  }

  /** Helper to convert a map of Key/value pairs to "key=value" lines. */
  private List<String> mapToLines(Map<String, String> m) {
    List<String> sortedKeys = Lists.newArrayList(m.keySet());
    // Keys are sorted so map iteration order never shows up as a false change.
    Collections.sort(sortedKeys);
    List<String> lines = Lists.newArrayListWithExpectedSize(sortedKeys.size());
    for (String key : sortedKeys) {
      // A null value prints as "key=null".
      lines.add(String.format("%s=%s", key, m.get(key)));
    }
    return lines;
  }

  /** Compute the diff, and then prettify it. */
  private String generateDiff(String name, List<String> lines1,
      List<String> lines2) {
    Patch p = DiffUtils.diff(lines1, lines2);
    // The same name labels both sides, and equal inputs give an empty string.
    return NEW_LINE_JOINER.join(
        DiffUtils.generateUnifiedDiff(name, name, lines1, p, CONTEXT_SIZE));
  }
}
