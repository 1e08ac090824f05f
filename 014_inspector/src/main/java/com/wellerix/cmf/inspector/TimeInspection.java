/*
 * Records each agent's clock reading and raw UTC offset, then compares them across hosts when
 * outputs are merged. Gather picks the hosts with the earliest and latest readings and reports
 * clock skew when they are more than ten minutes apart. Separately it reports two differing time
 * zones if hosts disagree. The zone string uses only the raw offset, so daylight saving plays no
 * part in it.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.Duration;

/**
 * Inspect the time and time zone.
 */
public class TimeInspection implements Inspection {
  enum I18nKeys implements I18nKey {
    TIME_DIFF("message.inspector.timeInspectionDiff", 4),
    TIMEZONE_DIFF("message.inspector.timeInspectionTimeZones", 4);
    private String key;
    private int argc;
    
    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
    @Override
    public String getKey() { return key; }
    public int getNumArgs() {return argc; }
  }
  private static final Duration TEN_MINUTES = Duration.standardMinutes(10);
  
  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    long now = System.currentTimeMillis();
    TimeZone tz = TimeZone.getDefault();
    output.nowMillis = now;
    output.timeZone = "UTC" + asHourMinutes(tz.getRawOffset());
  }
  
  @VisibleForTesting
  String asHourMinutes(int millis) {
    boolean negative = false;
    if (millis < 0) {
      millis = -1 * millis;
      negative = true;
    }
    long seconds = millis / 1000;
    long minutes = seconds / 60;
    long hours = minutes / 60;
    minutes = minutes % 60;
    // Returns +00:00 without a minus sign, which also keeps an offset under one minute, such as
    // -30000, from printing as -00:00.
    if (minutes == 0 && hours == 0) {
      return "+00:00";
    } else {
      return (negative ? "-" : "+") + String.format("%02d:%02d", hours, minutes);
    }
  }
  
  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> outputs,
      InspectorMerge merge) {
    InspectorOutput min = null;
    InspectorOutput max = null;
    HashMultimap<String, String> multimap = HashMultimap.create();
    for (InspectorOutput o : outputs) {
      // The first output seeds both min and max; on equal readings the earlier host is kept.
      if (min == null || o.nowMillis < min.nowMillis) {
        min = o;
      }
      if (max == null || o.nowMillis > max.nowMillis) {
        max = o;
      }
      multimap.put(o.timeZone, o.hostname);
    }
    // Both stay null only when there are no outputs.
    if (min == null || max == null) {
      return;
    }
    
    if (max.nowMillis - min.nowMillis > TEN_MINUTES.getMillis()) {
      merge.timeInspectionMessage = MessageWithArgs.of(
          I18nKeys.TIME_DIFF.key,
          max.hostname, millisToString(max.nowMillis),
          min.hostname, millisToString(min.nowMillis));
    }
    
    // Report the first two distinct time zones with one host from each.
    if (multimap.asMap().size() > 1) {
      // With more than one key both it.next() calls find an entry; HashMultimap iteration is not
      // insertion order, so which two zones and hosts are reported is not tied to the order of
      // outputs.
      Map<String, Collection<String>> map = multimap.asMap();
      Iterator<Map.Entry<String, Collection<String>>> it = map.entrySet().iterator();
      Map.Entry<String, Collection<String>> first = it.next();
      Map.Entry<String, Collection<String>> second = it.next();
      merge.timeInspectionTimezoneMessage = MessageWithArgs.of(
          I18nKeys.TIMEZONE_DIFF.key,
          first.getKey(), first.getValue().iterator().next(),
          second.getKey(), second.getValue().iterator().next());
    }
  }
  
  private String millisToString(long nowMillis) {
    return JodaUtil.FORMATTER.print(nowMillis);
  }
}
