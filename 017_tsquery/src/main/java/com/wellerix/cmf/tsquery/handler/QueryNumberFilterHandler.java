package com.wellerix.cmf.tsquery.handler;

import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.tsquery.QueryException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters on numeric values. A value is a plain number, or a number with a unit of bytes or of
 * time written right after it, such as 10GiB or 1.5h; it is converted to bytes or milliseconds.
 */
public class QueryNumberFilterHandler {

  /**
   * The formats a numeric filter value can be written in, each with its unit suffixes and their
   * multipliers.
   */
  public enum Format {
    BYTES(ImmutableMap.<String, Double>builder()
        .put("B", 1.0)
        .put("KiB", 1024.0)
        .put("MiB", 1024.0 * 1024)
        .put("GiB", 1024.0 * 1024 * 1024)
        .put("TiB", 1024.0 * 1024 * 1024 * 1024)
        .put("PiB", 1024.0 * 1024 * 1024 * 1024 * 1024)
        .build()),
    MILLISECONDS(ImmutableMap.<String, Double>builder()
        .put("ms", 1.0)
        .put("s", 1000.0)
        .put("m", 60 * 1000.0)
        .put("h", 60 * 60 * 1000.0)
        .put("d", 24 * 60 * 60 * 1000.0)
        .build()),
    // Bytes per second take the byte units with "ps", e.g. 10MiBps for 10 MiB/s.
    BYTES_PER_SECOND(ImmutableMap.<String, Double>builder()
        .put("Bps", 1.0)
        .put("KiBps", 1024.0)
        .put("MiBps", 1024.0 * 1024)
        .put("GiBps", 1024.0 * 1024 * 1024)
        .put("TiBps", 1024.0 * 1024 * 1024 * 1024)
        .put("PiBps", 1024.0 * 1024 * 1024 * 1024 * 1024)
        .build());

    private final ImmutableMap<String, Double> units;

    Format(ImmutableMap<String, Double> units) {
      this.units = units;
    }
  }

  /**
   * A filter value converted to a number.
   */
  public static class ParsedNumber {
    public final double value;

    ParsedNumber(double value) {
      this.value = value;
    }
  }

  private static final ImmutableList<Comparator> SUPPORTED_FILTER_OPS = ImmutableList.of(
      Comparator.EQUAL, Comparator.NOT_EQUAL, Comparator.GREATER, Comparator.GREATER_EQUAL,
      Comparator.LESS, Comparator.LESS_EQUAL);

  /**
   * Unit suffixes of all formats in lower case; the byte, rate and time units do not overlap.
   */
  private static final ImmutableMap<String, Double> UNITS;
  static {
    Map<String, Double> units = Maps.newHashMap();
    for (Format format : Format.values()) {
      for (Map.Entry<String, Double> unit : format.units.entrySet()) {
        units.put(unit.getKey().toLowerCase(Locale.ENGLISH), unit.getValue());
      }
    }
    UNITS = ImmutableMap.copyOf(units);
  }

  private static final Pattern NUMBER_WITH_UNIT =
      Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)\\s*([a-zA-Z]+)$");

  private QueryNumberFilterHandler() {
  }

  public static ImmutableList<Comparator> getSupportedFilterOps() {
    return SUPPORTED_FILTER_OPS;
  }

  /**
   * Converts a filter value to a double.
   *
   * @param value a number, optionally followed by a unit of one of the formats.
   * @param filterExpression the filter the value belongs to, for the error message.
   * @throws QueryException if the value is no number.
   */
  public static ParsedNumber tryToConvertToDouble(String value, String filterExpression) {
    Preconditions.checkNotNull(value);
    try {
      // Java reads 2d and 2f as plain doubles; a number with letters after it is one with a unit.
      if (!NUMBER_WITH_UNIT.matcher(value.trim()).matches()) {
        return new ParsedNumber(Double.parseDouble(value));
      }
    } catch (NumberFormatException e) {
      // not a plain number, try a number with a unit
    }
    Matcher matcher = NUMBER_WITH_UNIT.matcher(value.trim());
    if (matcher.matches()) {
      Double multiplier = UNITS.get(matcher.group(2).toLowerCase(Locale.ENGLISH));
      if (multiplier != null) {
        return new ParsedNumber(Double.parseDouble(matcher.group(1)) * multiplier);
      }
    }
    throw new QueryException("tsquery.error.invalid_number",
        Lists.newArrayList(value, filterExpression));
  }

  /**
   * @return one sample value per unit of the format, e.g. 1KiB, for typeahead.
   */
  public static List<String> getTypeaheadValidValues(Format format) {
    Preconditions.checkNotNull(format);
    List<String> values = Lists.newArrayList();
    for (String unit : format.units.keySet()) {
      values.add("1" + unit);
    }
    return values;
  }
}
