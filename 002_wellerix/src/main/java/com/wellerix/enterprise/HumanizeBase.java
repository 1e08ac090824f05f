package com.wellerix.enterprise;

import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

/**
 * Turns numbers, sizes, durations and type names into text for people.
 *
 * The process* methods return the key of a message and its arguments
 * ({@link PreTranslatedResult}); the caller translates them in its own way
 * (the web UI through I18n, the other programs through {@link Translator}).
 */
public class HumanizeBase {

  /**
   * A message key and its arguments, not translated yet.
   */
  public static class PreTranslatedResult {
    public final String key;
    public final Object[] args;

    public PreTranslatedResult(String key, Object... args) {
      this.key = key;
      this.args = args;
    }

    @Override
    public String toString() {
      return key;
    }
  }

  /**
   * A message key whose arguments are message keys too, each translated
   * before it is put into the message.
   */
  public static class PreTranslatedResultAndArgs {
    public final String key;
    public final String[] argKeys;

    public PreTranslatedResultAndArgs(String key, String... argKeys) {
      this.key = key;
      this.argKeys = argKeys;
    }

    @Override
    public String toString() {
      return key;
    }
  }

  static final String SERVICE_TYPE_KEY = "common.service.type.";
  static final String ROLE_TYPE_KEY = "common.role.type.";
  static final String PLURAL_SUFFIX = ".plural";
  static final String EVENT_LABEL_PREFIX = "label.";

  /** A number and a unit: "{0}{1}" or "{0} {1}". */
  static final String QUANTITY_KEY = "common.quantity";
  static final String QUANTITY_SPACED_KEY = "common.quantity.spaced";
  /** A list of parts, already formatted. */
  static final String DURATION_KEY = "common.duration";
  static final String PER_SECOND_KEY = "common.perSecond";

  private static final int DEFAULT_PRECISION = 2;
  private static final List<String> BYTE_UNITS =
      ImmutableList.of("B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB");

  private static final long SECOND = 1000L;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;

  /** Duration units, largest first: millis, short unit, long unit. */
  private static final long[] DURATION_MILLIS = {DAY, HOUR, MINUTE, SECOND};
  private static final String[] DURATION_SHORT = {"d", "h", "m", "s"};
  private static final String[] DURATION_LONG = {" day(s)", " hour(s)", " minute(s)", " second(s)"};

  protected HumanizeBase() {
  }

  /** Keys are lower case; "HDFS" and "hdfs" have the same key. */
  public static String formatResultKey(String key) {
    return key == null ? null : key.toLowerCase(Locale.ENGLISH);
  }

  private static NumberFormat numberFormat(int precision, boolean pad, Locale locale) {
    DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(locale));
    f.setMaximumFractionDigits(precision);
    f.setMinimumFractionDigits(pad ? precision : 0);
    return f;
  }

  public static <T extends Number> String humanizeNumber(T number, Locale locale) {
    return humanizeNumber(number, DEFAULT_PRECISION, true, locale);
  }

  public static <T extends Number> String humanizeNumber(T number, boolean pad,
      Locale locale) {
    return humanizeNumber(number, DEFAULT_PRECISION, pad, locale);
  }

  public static <T extends Number> String humanizeNumber(T number, int precision,
      Locale locale) {
    return humanizeNumber(number, precision, true, locale);
  }

  /**
   * The number with grouping and at most {@code precision} decimals, rounded
   * half up; with {@code pad} the decimals are filled with zeros. Empty for
   * null.
   */
  public static <T extends Number> String humanizeNumber(T number, int precision,
      boolean pad, Locale locale) {
    if (number == null) {
      return "";
    }
    return numberFormat(precision, pad, locale).format(number);
  }

  public static <T extends Number> String humanizePercentage(T number, Locale locale) {
    return humanizePercentage(number, DEFAULT_PRECISION, true, locale);
  }

  public static <T extends Number> String humanizePercentage(T number, boolean pad,
      Locale locale) {
    return humanizePercentage(number, DEFAULT_PRECISION, pad, locale);
  }

  public static <T extends Number> String humanizePercentage(T number, int precision,
      Locale locale) {
    return humanizePercentage(number, precision, true, locale);
  }

  /** Like humanizeNumber, with "%" after it: the number is already a percentage. */
  public static <T extends Number> String humanizePercentage(T number, int precision,
      boolean pad, Locale locale) {
    if (number == null) {
      return "";
    }
    return humanizeNumber(number, precision, pad, locale) + "%";
  }

  /** The date and time in the given Joda style ("MM", "SS", ...); empty for null. */
  public static String humanizeDateTime(Instant instant, String style, Locale locale) {
    if (instant == null) {
      return "";
    }
    // In the JVM's time zone; an Instant on its own prints in UTC.
    return DateTimeFormat.forStyle(style).withLocale(locale).print(instant.getMillis());
  }

  /**
   * Bytes in the largest binary unit they reach, with one decimal
   * ("1.5 KiB"); with {@code round} false, in the largest unit that holds
   * them without a remainder ("1536 B").
   */
  public static PreTranslatedResult processBytes(long bytes, boolean round, Locale locale) {
    int unit = 0;
    if (round) {
      double value = bytes;
      while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.size() - 1) {
        value /= 1024;
        unit++;
      }
      String number = unit == 0
          ? humanizeNumber(bytes, 0, false, locale)
          : numberFormat(1, true, locale).format(value);
      return new PreTranslatedResult(QUANTITY_SPACED_KEY, number, BYTE_UNITS.get(unit));
    }
    long value = bytes;
    while (value != 0 && value % 1024 == 0 && unit < BYTE_UNITS.size() - 1) {
      value /= 1024;
      unit++;
    }
    return new PreTranslatedResult(QUANTITY_SPACED_KEY, Long.toString(value),
        BYTE_UNITS.get(unit));
  }

  public static PreTranslatedResult processBytesPerSec(long bytesPerSec, Locale locale) {
    PreTranslatedResult bytes = processBytes(bytesPerSec, true, locale);
    return new PreTranslatedResult(PER_SECOND_KEY,
        bytes.args[0] + " " + bytes.args[1]);
  }

  public static PreTranslatedResult processPerSecond(Long number, Locale locale) {
    return new PreTranslatedResult(PER_SECOND_KEY, humanizeNumber(number, false, locale));
  }

  /**
   * Milliseconds in one unit: "13ms", "1.23s", "2.0m", "2.0h", "2.0d". Null
   * for null.
   */
  public static PreTranslatedResult processMilliseconds(Long ms, Locale locale) {
    if (ms == null) {
      return null;
    }
    long abs = Math.abs(ms);
    if (abs < SECOND) {
      return new PreTranslatedResult(QUANTITY_KEY, Long.toString(ms), "ms");
    } else if (abs < MINUTE) {
      return new PreTranslatedResult(QUANTITY_KEY,
          numberFormat(2, true, locale).format(ms / (double) SECOND), "s");
    }
    for (int i = 0; i < 3; i++) {
      if (abs >= DURATION_MILLIS[i]) {
        return new PreTranslatedResult(QUANTITY_KEY,
            numberFormat(1, true, locale).format(ms / (double) DURATION_MILLIS[i]),
            DURATION_SHORT[i]);
      }
    }
    return new PreTranslatedResult(QUANTITY_KEY,
        numberFormat(1, true, locale).format(ms / (double) MINUTE), "m");
  }

  /**
   * Nanoseconds: "123ns", "23.46us", and from a millisecond on as
   * {@link #processMilliseconds}. Null for null.
   */
  public static PreTranslatedResult processNanoseconds(Long ns, Locale locale) {
    if (ns == null) {
      return null;
    }
    long abs = Math.abs(ns);
    if (abs < 1000) {
      return new PreTranslatedResult(QUANTITY_KEY, Long.toString(ns), "ns");
    } else if (abs < 1000000) {
      return new PreTranslatedResult(QUANTITY_KEY,
          numberFormat(2, true, locale).format(ns / 1000.0), "us");
    }
    return processMilliseconds(ns / 1000000, locale);
  }

  /**
   * A duration as a list of units: "2m, 5s", "1d, 6h, 2m"; or in words with
   * {@code longFormat}: "2 minute(s), 5 second(s)". From an hour on, seconds
   * are left out; below, seconds keep one decimal. With {@code veryAccurate}
   * every unit down to the millisecond is shown.
   */
  public static PreTranslatedResult processDuration(long millis, boolean longFormat,
      boolean veryAccurate, Locale locale) {
    String[] units = longFormat ? DURATION_LONG : DURATION_SHORT;
    StringBuilder sb = new StringBuilder();
    long rest = Math.abs(millis);
    if (millis < 0) {
      sb.append('-');
    }
    if (rest < SECOND && (longFormat || veryAccurate)) {
      sb.append(rest).append(longFormat ? " millisecond(s)" : "ms");
      return new PreTranslatedResult(DURATION_KEY, sb.toString());
    }
    boolean first = true;
    for (int i = 0; i < DURATION_MILLIS.length; i++) {
      long unit = DURATION_MILLIS[i];
      if (unit == SECOND) {
        if (Math.abs(millis) >= HOUR && !veryAccurate) {
          break;
        }
        double seconds = rest / (double) SECOND;
        if (veryAccurate) {
          seconds = rest / SECOND;
        }
        if (seconds > 0 || first) {
          appendPart(sb, first, numberFormat(1, false, locale).format(seconds), units[i]);
          first = false;
        }
        rest = rest % SECOND;
      } else {
        long count = rest / unit;
        rest = rest % unit;
        if (count > 0) {
          appendPart(sb, first, Long.toString(count), units[i]);
          first = false;
        }
      }
    }
    if (veryAccurate && rest > 0) {
      appendPart(sb, first, Long.toString(rest), longFormat ? " millisecond(s)" : "ms");
    }
    return new PreTranslatedResult(DURATION_KEY, sb.toString());
  }

  private static void appendPart(StringBuilder sb, boolean first, String number,
      String unit) {
    if (!first) {
      sb.append(", ");
    }
    sb.append(number).append(unit);
  }

  public static PreTranslatedResult processServiceType(String serviceType) {
    if (serviceType == null) {
      return null;
    }
    return new PreTranslatedResult(SERVICE_TYPE_KEY + formatResultKey(serviceType));
  }

  public static PreTranslatedResult processServiceTypePlural(String serviceType) {
    if (serviceType == null) {
      return null;
    }
    return new PreTranslatedResult(
        SERVICE_TYPE_KEY + formatResultKey(serviceType) + PLURAL_SUFFIX);
  }

  public static PreTranslatedResult processRoleType(String roleType) {
    if (roleType == null) {
      return null;
    }
    return new PreTranslatedResult(ROLE_TYPE_KEY + formatResultKey(roleType));
  }

  public static PreTranslatedResult processRoleTypePlural(String roleType) {
    if (roleType == null) {
      return null;
    }
    return new PreTranslatedResult(
        ROLE_TYPE_KEY + formatResultKey(roleType) + PLURAL_SUFFIX);
  }

  /** "EV_ROLE_CREATED" has the key "label.evRoleCreated". */
  private static PreTranslatedResult processEnumLabel(String name) {
    if (name == null) {
      return null;
    }
    return new PreTranslatedResult(EVENT_LABEL_PREFIX
        + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name));
  }

  public static PreTranslatedResult processEventCode(String code) {
    return processEnumLabel(code);
  }

  public static PreTranslatedResult processEventCategory(String category) {
    return processEnumLabel(category);
  }

  public static PreTranslatedResult processEventSeverity(String severity) {
    return processEnumLabel(severity);
  }

  /**
   * The short name of a host: the part before the first dot, or the whole
   * name when it is an IP address.
   */
  public static String humanizeHostName(String hostname) {
    if (hostname == null || InetAddresses.isInetAddress(hostname)) {
      return hostname;
    }
    int dot = hostname.indexOf('.');
    return dot > 0 ? hostname.substring(0, dot) : hostname;
  }

  /**
   * "DataNode (host1)": the role type's name and the short name of its host.
   * The role type's key, in lower case, stands in when it has no translation.
   */
  public static String humanizeRoleName(String roleType, String hostname) {
    PreTranslatedResult type = processRoleType(roleType);
    String typeName = type != null && Translator.present(type)
        ? Translator.t(type) : formatResultKey(roleType);
    return typeName + " (" + humanizeHostName(hostname) + ")";
  }
}
