package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the text of attributes taken from log messages into values that can be compared:
 * HBase durations such as "2hrs, 46mins, 40sec" into milliseconds, file sizes such as "94.0m"
 * into bytes, and region names into their table name. Each returns null for text it cannot read.
 */
public class EventAttributeConverters {

  private static final Pattern DURATION_PART =
      Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]+)$");

  private static final Map<String, Long> DURATION_UNITS_MS = ImmutableMap.<String, Long>builder()
      .put("ms", 1L)
      .put("sec", 1000L)
      .put("secs", 1000L)
      .put("s", 1000L)
      .put("min", 60 * 1000L)
      .put("mins", 60 * 1000L)
      .put("hr", 60 * 60 * 1000L)
      .put("hrs", 60 * 60 * 1000L)
      .build();

  /** A number with an optional binary unit at the start of the text. */
  private static final Pattern FILE_SIZE =
      Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*([kKmMgGtT]?)(?:[bB])?(?:\\s.*)?$");

  private EventAttributeConverters() {
  }

  /**
   * The table of a region name "table,startkey,id.hash.": the text before the first comma.
   */
  public static String getTableNameFromRegionName(String regionName) {
    if (regionName == null) {
      return null;
    }
    int comma = regionName.indexOf(',');
    if (comma <= 0) {
      return null;
    }
    return regionName.substring(0, comma);
  }

  /**
   * Sums the comma-separated parts of a duration, each a number and a unit (ms, sec, mins, hrs).
   */
  public static Long getMsFromDuration(String duration) {
    if (duration == null || duration.trim().isEmpty()) {
      return null;
    }
    double total = 0;
    for (String part : duration.split(",")) {
      Matcher m = DURATION_PART.matcher(part.trim());
      if (!m.matches()) {
        return null;
      }
      Long unit = DURATION_UNITS_MS.get(m.group(2).toLowerCase());
      if (unit == null) {
        return null;
      }
      total += Double.parseDouble(m.group(1)) * unit;
    }
    return (long) total;
  }

  /**
   * Reads the size at the start of the text ("94.0m", "512k", "1.5g", "100"); units are powers
   * of 1024 and text after the size, such as a list of file sizes, is ignored.
   */
  public static Long getBytesFromFileSize(String fileSize) {
    if (fileSize == null) {
      return null;
    }
    Matcher m = FILE_SIZE.matcher(fileSize);
    if (!m.matches()) {
      return null;
    }
    double value = Double.parseDouble(m.group(1));
    String unit = m.group(2).toLowerCase();
    long multiplier = 1;
    if (unit.equals("k")) {
      multiplier = 1L << 10;
    } else if (unit.equals("m")) {
      multiplier = 1L << 20;
    } else if (unit.equals("g")) {
      multiplier = 1L << 30;
    } else if (unit.equals("t")) {
      multiplier = 1L << 40;
    }
    return (long) (value * multiplier);
  }
}
