package com.wellerix.reports;

import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A model class for generating utilization-report reports
 */
public class UtilizationReportConfig {
  private static final Logger LOG = LoggerFactory.getLogger(UtilizationReportConfig.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  public enum UtilizationReportTenantType {
    USER, POOL
  }

  //====================================================
  // fields
  //====================================================

  private String name;

  // the tenant type to group by
  private UtilizationReportTenantType tenantType = UtilizationReportTenantType.POOL;

  // The following define the daysOfWeek and hourOfDay fields
  private List<Integer> daysOfWeek;
  private boolean isAllDay;
  private int startHourOfDay;
  private int endHourOfDay;

  //====================================================

  /**
   * A helper to load /reports/default-configs.json and return a json string
   * representing a list of {@code UtilizationReportConfig} objects.
   *
   * @return A json string representing a List<UtilizationReportConfig>.
   */
  public static String getDefaultConfigsJson() {
    return ConfigGeneratorHelpers.loadFileToString("/reports/default-configs.json");
  }

  /**
   * A helper to translate a json string into a list of configs.
   * @param json A json string representing the list.
   * @return A list {@code UtilizationReportConfig} objects. If the json is null
   *         or a parse error occurs, an empty list is returned.
   */
  public static List<UtilizationReportConfig> getConfigsFromJson(String json) {
    List<UtilizationReportConfig> configs = Lists.newArrayList();
    if (json == null) {
      return configs;
    }

    try {
      // On any parse failure, configs keeps the empty list created above, so callers never get
      // null from this method.
      configs = JsonUtil.valueFromString(new TypeReference<List<UtilizationReportConfig>>(){}, json);
    } catch (Exception e) {
      // The throttled logger limits repeats of this error to one per 15 minutes, and the full json
      // is included in the message.
      THROTTLED_LOG.error("Error extracting configs from json " + json, e);
    }

    return configs;
  }

  /**
   * Returns null both when json is null and when parsing fails, unlike getConfigsFromJson, which
   * returns an empty list.
   */
  public static UtilizationReportConfig getConfigFromJson(String json) {
    if (json != null) {
      try {
        return JsonUtil.valueFromString(new TypeReference<UtilizationReportConfig>(){}, json);
      } catch (Exception e) {
        THROTTLED_LOG.error("Error extracting config from json " + json, e);
      }
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public UtilizationReportTenantType getTenantType() {
    return tenantType;
  }

  public void setTenantType(UtilizationReportTenantType tenantType) {
    this.tenantType = tenantType;
  }

  public List<Integer> getDaysOfWeek() {
    return daysOfWeek;
  }

  /**
   * Sets the days of week to report on.
   *
   * @param daysOfWeek A list of ints between 1 and 7 inclusive indicating the
   *                   day of week to report on according to Joda.
   */
  public void setDaysOfWeek(List<Integer> daysOfWeek) {
    this.daysOfWeek = daysOfWeek;
  }

  public boolean getIsAllDay() {
    return isAllDay;
  }

  public void setIsAllDay(boolean isAllDay) {
    this.isAllDay = isAllDay;
  }

  /**
   * Returns the hour of day to start, in the range of 0 to 23 inclusive.
   */
  public int getStartHourOfDay() {
    return startHourOfDay;
  }

  /**
   * Sets the hour of day of start time, between 0 and 23 inclusive.
   *
   * @param startHourOfDay The hour of day of start time, between 0 and 23 inclusive.
   */
  public void setStartHourOfDay(int startHourOfDay) {
    this.startHourOfDay = startHourOfDay;
  }

  /**
   * @return The hour of day to end, in the range of 0 to 23 inclusive.
   */
  public int getEndHourOfDay() {
    return endHourOfDay;
  }

  /**
   * Sets the hour of day of end time, between 0 and 23 inclusive.
   *
   * @param endHourOfDay The hour of day of end time, between 0 and 23 inclusive.
   */
  public void setEndHourOfDay(int endHourOfDay) {
    this.endHourOfDay = endHourOfDay;
  }

  /**
   * @return True if daysOfWeek is either null, empty, or has all 7 values set.
   */
  @JsonIgnore
  public boolean isEveryday() {
    // A null or empty list means no day filter, so it is treated as every day. Seven entries also
    // count, but duplicates are not checked, so seven repeated days would pass too.
    if (daysOfWeek == null) {
      return true;
    }

    return daysOfWeek.isEmpty() || daysOfWeek.size() == 7;
  }

  /**
   * @return A comma separated list of day names.
   */
  @JsonIgnore
  public String getDaysOfWeekString() {
    final ImmutableMap<Integer, String> dayMap = ImmutableMap.<Integer, String>builder()
        .put(DateTimeConstants.SUNDAY, "sun")
        .put(DateTimeConstants.MONDAY, "mon")
        .put(DateTimeConstants.TUESDAY, "tue")
        .put(DateTimeConstants.WEDNESDAY, "wed")
        .put(DateTimeConstants.THURSDAY, "thu")
        .put(DateTimeConstants.FRIDAY, "fri")
        .put(DateTimeConstants.SATURDAY, "sat")
        .build();

    // Checking this first keeps the loop below from running on a null daysOfWeek.
    if (isEveryday()) {
      return I18n.t("label.everyDay");
    }

    List<String> dayNames = Lists.newArrayList();
    for (int day : daysOfWeek) {
      // A value outside the day constants maps to null and produces the key "label.weekday.null".
      String key = "label.weekday." + dayMap.get(day);
      dayNames.add(I18n.t(key));
    }

    return Joiner.on(", ").join(dayNames);
  }

  @JsonIgnore
  public String getStartHourOfDayString() {
    // The hour is converted to milliseconds since midnight. For example, 13 * 3,600,000 =
    // 46,800,000 ms prints as "1PM" with pattern "ha". Hours outside 0–23 fall outside the valid
    // millis-of-day range.
    LocalTime time = LocalTime.fromMillisOfDay(startHourOfDay * DateTimeConstants.MILLIS_PER_HOUR);
    return time.toString("ha");
  }

  @JsonIgnore
  public String getEndHourOfDayString() {
    LocalTime time = LocalTime.fromMillisOfDay(endHourOfDay * DateTimeConstants.MILLIS_PER_HOUR);
    return time.toString("ha");
  }
}
