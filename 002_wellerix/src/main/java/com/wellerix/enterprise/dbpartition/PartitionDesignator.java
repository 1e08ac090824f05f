package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Names the partitions of partitioned entity tables: each partition is a
 * table of its own, named after the base table and the start of its time
 * span (UTC), e.g. "HDFS_AUDIT_EVENTS_20240301" for a daily partition.
 */
public class PartitionDesignator {

  /** How much time one partition holds. */
  public enum PartitionRollup {
    HOURLY(DateTimeConstants.MILLIS_PER_HOUR, "yyyyMMddHH"),
    DAILY(DateTimeConstants.MILLIS_PER_DAY, "yyyyMMdd"),
    WEEKLY(DateTimeConstants.MILLIS_PER_WEEK, "yyyyMMdd");

    final long millis;
    final DateTimeFormatter format;

    private PartitionRollup(long millis, String pattern) {
      this.millis = millis;
      this.format = DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.UTC);
    }

    /** The start of the span that holds the time. */
    Instant start(Instant time) {
      MutableDateTime t = new MutableDateTime(time, DateTimeZone.UTC);
      t.setMillisOfSecond(0);
      t.setSecondOfMinute(0);
      t.setMinuteOfHour(0);
      if (this != HOURLY) {
        t.setHourOfDay(0);
      }
      if (this == WEEKLY) {
        t.setDayOfWeek(DateTimeConstants.MONDAY);
      }
      return t.toInstant();
    }
  }

  static final PartitionRollup DEFAULT_ROLLUP = PartitionRollup.DAILY;

  private final Map<Class<?>, PartitionRollup> rollups;

  /** Daily partitions for every table. */
  public PartitionDesignator() {
    this(ImmutableMap.<Class<?>, PartitionRollup>of());
  }

  public PartitionDesignator(Map<Class<?>, PartitionRollup> rollups) {
    this.rollups = ImmutableMap.copyOf(rollups);
  }

  public PartitionRollup getRollup(Class<?> clazz) {
    PartitionRollup r = rollups.get(clazz);
    return r == null ? DEFAULT_ROLLUP : r;
  }

  /** The base table of the entity class, in upper case. */
  static String baseTable(Class<?> clazz) {
    return DatabaseManager.classToTable(clazz).toUpperCase(Locale.ENGLISH);
  }

  /** The partition that holds the time. */
  public String getPartitionName(Class<?> clazz, Instant time) {
    PartitionRollup rollup = getRollup(clazz);
    return baseTable(clazz) + "_" + rollup.format.print(rollup.start(time));
  }

  /** The partitions that hold the times from start to end, both included. */
  public Set<String> getPartitionRange(Class<?> clazz, Instant start, Instant end) {
    PartitionRollup rollup = getRollup(clazz);
    Set<String> ret = Sets.newLinkedHashSet();
    for (Instant t = rollup.start(start); !t.isAfter(end); t = t.plus(rollup.millis)) {
      ret.add(getPartitionName(clazz, t));
    }
    return ret;
  }

  /**
   * The latest time that a partition of the class may hold, from its name
   * alone: hourly names (10 digits) end an hour after their start; other
   * names (8 digits) are taken as weekly, which keeps a daily partition
   * longer rather than dropping it early. Null for other names.
   */
  static Instant getPartitionEnd(Class<?> clazz, String partition) {
    String prefix = baseTable(clazz) + "_";
    String name = partition.toUpperCase(Locale.ENGLISH);
    if (!name.startsWith(prefix)) {
      return null;
    }
    String suffix = name.substring(prefix.length());
    PartitionRollup rollup = suffix.length() == 10 ? PartitionRollup.HOURLY
        : suffix.length() == 8 ? PartitionRollup.WEEKLY : null;
    if (rollup == null) {
      return null;
    }
    try {
      return rollup.format.parseDateTime(suffix).toInstant().plus(rollup.millis);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
