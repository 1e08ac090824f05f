/*
 * Holds a service's snapshot policy as a plain persisted bean: getters and setters over retention
 * counts, schedule fields, alert flags and a pause flag, none of which check the values they are
 * given. Only the hourly-hours list is converted, between a List<Byte> that callers see and a
 * comma-joined string that is stored. Identity rests on policyId alone, so a policy keeps its
 * equality and hash while every other field changes. Changing policyId while the policy sits in a
 * hash-based set or map makes it unreachable there.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A snapshot policy of a service: how many hourly, daily, weekly, monthly and yearly snapshots
 * of which entities to keep, when to take them, and when to alert. Equality uses the policy id only.
 * The hours of the hourly snapshots are kept as a comma separated list.
 */
public class DbSnapshotPolicy implements DbBase {
  /**
   * Database id, null until the policy is saved; equality and hash ignore it.
   */
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  /**
   * The identity of the policy: equals and hashCode use this field alone.
   */
  private String policyId;
  private String name;
  /**
   * In JSON the service and the schedule are written through ReferenceSerializer rather than as
   * nested objects.
   */
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCommandSchedule schedule;
  private String description;
  /**
   * Counts are stored as given; no setter rejects zero or negative values.
   */
  private long hourlySnapshots;
  private long dailySnapshots;
  private long weeklySnapshots;
  private long monthlySnapshots;
  private long yearlySnapshots;
  /**
   * These five schedule fields are bytes with no range check in their setters, so any value from
   * -128 to 127 is accepted.
   */
  private byte minuteOfHour;
  private byte hourOfDay;
  private byte dayOfWeek;
  private byte dayOfMonth;
  private byte monthOfYear;
  /**
   * Storage form of the hourly hours, for example "0,6,12"; null and the empty string both read
   * back as an empty list.
   */
  private String hoursForHourlySnapshots;
  private String entitiesToSnapshot;
  private String hBaseArguments;
  private boolean alertOnStart;
  private boolean alertOnSuccess;
  private boolean alertOnFail;
  private boolean alertOnAbort;
  private boolean paused;

  /**
   * Package-private, so code outside this package must build a policy through the four-argument
   * constructor.
   */
  DbSnapshotPolicy() {
  }

  /**
   * Only identity, name, service and schedule are set here: counts and schedule bytes start at 0,
   * all flags start false and the hours string stays null.
   */
  public DbSnapshotPolicy(String policyId, String name, DbService service, DbCommandSchedule schedule) {
    this.policyId = policyId;
    this.name = name;
    this.service = service;
    this.schedule = schedule;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getPolicyId() {
    return policyId;
  }

  public void setPolicyId(String policyId) {
    this.policyId = policyId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DbService getService() {
    return service;
  }

  public void setService(DbService service) {
    this.service = service;
  }

  public DbCommandSchedule getSchedule() {
    return schedule;
  }

  public void setSchedule(DbCommandSchedule schedule) {
    this.schedule = schedule;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public long getHourlySnapshots() {
    return hourlySnapshots;
  }

  public void setHourlySnapshots(long hourlySnapshots) {
    this.hourlySnapshots = hourlySnapshots;
  }

  public long getDailySnapshots() {
    return dailySnapshots;
  }

  public void setDailySnapshots(long dailySnapshots) {
    this.dailySnapshots = dailySnapshots;
  }

  public long getWeeklySnapshots() {
    return weeklySnapshots;
  }

  public void setWeeklySnapshots(long weeklySnapshots) {
    this.weeklySnapshots = weeklySnapshots;
  }

  public long getMonthlySnapshots() {
    return monthlySnapshots;
  }

  public void setMonthlySnapshots(long monthlySnapshots) {
    this.monthlySnapshots = monthlySnapshots;
  }

  public long getYearlySnapshots() {
    return yearlySnapshots;
  }

  public void setYearlySnapshots(long yearlySnapshots) {
    this.yearlySnapshots = yearlySnapshots;
  }

  public byte getMinuteOfHour() {
    return minuteOfHour;
  }

  public void setMinuteOfHour(byte minuteOfHour) {
    this.minuteOfHour = minuteOfHour;
  }

  public byte getHourOfDay() {
    return hourOfDay;
  }

  public void setHourOfDay(byte hourOfDay) {
    this.hourOfDay = hourOfDay;
  }

  public byte getDayOfWeek() {
    return dayOfWeek;
  }

  public void setDayOfWeek(byte dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  public byte getDayOfMonth() {
    return dayOfMonth;
  }

  public void setDayOfMonth(byte dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
  }

  public byte getMonthOfYear() {
    return monthOfYear;
  }

  public void setMonthOfYear(byte monthOfYear) {
    this.monthOfYear = monthOfYear;
  }

  public String getEntitiesToSnapshot() {
    return entitiesToSnapshot;
  }

  public void setEntitiesToSnapshot(String entitiesToSnapshot) {
    this.entitiesToSnapshot = entitiesToSnapshot;
  }

  public void setAlertOnStart(boolean alertOnStart) {
    this.alertOnStart = alertOnStart;
  }

  public void setAlertOnSuccess(boolean alertOnSuccess) {
    this.alertOnSuccess = alertOnSuccess;
  }

  public void setAlertOnFail(boolean alertOnFail) {
    this.alertOnFail = alertOnFail;
  }

  public void setAlertOnAbort(boolean alertOnAbort) {
    this.alertOnAbort = alertOnAbort;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public String getHBaseArguments() {
    return hBaseArguments;
  }

  public void setHBaseArguments(String hBaseArguments) {
    this.hBaseArguments = hBaseArguments;
  }

  public boolean getAlertOnStart() {
    return alertOnStart;
  }

  public boolean getAlertOnSuccess() {
    return alertOnSuccess;
  }

  public boolean getAlertOnFail() {
    return alertOnFail;
  }

  public boolean getAlertOnAbort() {
    return alertOnAbort;
  }

  public boolean getPaused() {
    return paused;
  }

  /**
   * The hours of the day at which hourly snapshots are taken; empty for every hour.
   */
  public List<Byte> getHoursForHourlySnapshots() {
    // A new list is built on each call, so changing the returned list does not change the policy;
    // the setter must be called to store it.
    List<Byte> ret = Lists.newArrayList();
    if (!Strings.isNullOrEmpty(hoursForHourlySnapshots)) {
      // Each comma-separated piece goes to Byte.valueOf, which throws NumberFormatException for a
      // piece that is not a whole number from -128 to 127; "0,6,12" gives [0, 6, 12].
      for (String h : hoursForHourlySnapshots.split(",")) {
        ret.add(Byte.valueOf(h));
      }
    }
    return ret;
  }

  public void setHoursForHourlySnapshots(List<Byte> hours) {
    // Null is stored as null, while an empty list joins to the empty string; both read back as an
    // empty list. [0, 6, 12] is stored as "0,6,12".
    this.hoursForHourlySnapshots = hours == null ? null : Joiner.on(',').join(hours);
  }

  @Override
  public String toString() {
    // Leaves out service, schedule and hBaseArguments, and prints the hours in their stored
    // comma-joined form.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("policyId", policyId)
        .add("name", name)
        .add("description", description)
        .add("hourlySnapshots", hourlySnapshots)
        .add("dailySnapshots", dailySnapshots)
        .add("weeklySnapshots", weeklySnapshots)
        .add("monthlySnapshots", monthlySnapshots)
        .add("yearlySnapshots", yearlySnapshots)
        .add("minuteOfHour", minuteOfHour)
        .add("hourOfDay", hourOfDay)
        .add("dayOfWeek", dayOfWeek)
        .add("dayOfMonth", dayOfMonth)
        .add("monthOfYear", monthOfYear)
        .add("hoursForHourlySnapshots", hoursForHourlySnapshots)
        .add("entitiesToSnapshot", entitiesToSnapshot)
        .add("alertOnStart", alertOnStart)
        .add("alertOnSuccess", alertOnSuccess)
        .add("alertOnFail", alertOnFail)
        .add("alertOnAbort", alertOnAbort)
        .add("paused", paused)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbSnapshotPolicy)) {
      return false;
    }
    DbSnapshotPolicy other = (DbSnapshotPolicy) obj;
    // Two policies that both have a null policyId count as equal, whatever their other fields.
    return Objects.equal(policyId, other.policyId);
  }

  @Override
  public int hashCode() {
    // Hashes the same single field that equals compares, so equal policies always share a hash.
    return Objects.hashCode(policyId);
  }
}
