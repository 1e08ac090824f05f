/*
 * Carries a snapshot policy under the XML element snapshotPolicy. It holds a name and description,
 * five snapshot counts from hourly to yearly, five schedule fields from minuteOfHour to
 * monthOfYear, four alert flags, an optional list of hours, a paused flag, the last and last
 * successful ApiSnapshotCommand, and two argument objects. The counts, schedule bytes and alert
 * flags start from fixed defaults rather than null, so a policy built with the no-argument
 * constructor already has a full schedule. paused, the hour list, the commands and the argument
 * objects start null. equals and hashCode cover all twenty-two fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "snapshotPolicy")
public class ApiSnapshotPolicy {
  /**
   * name and description have no default and stay null until set.
   */
  private String name;
  private String description;
  // A policy that leaves these out keeps no snapshots, takes them at 0 and sends no alerts.
  private Long hourlySnapshots = 0L;
  /**
   * A boxed Long with a 0L default; a setter can still put null back, and equals then treats that
   * as different from 0.
   */
  private Long dailySnapshots = 0L;
  private Long weeklySnapshots = 0L;
  private Long monthlySnapshots = 0L;
  private Long yearlySnapshots = 0L;
  /**
   * Byte holds -128 to 127 and nothing here checks the range, so any byte value, or null through
   * the setter, is stored as given.
   */
  private Byte minuteOfHour = 0;
  private Byte hourOfDay = 0;
  private Byte dayOfWeek = 0;
  private Byte dayOfMonth = 0;
  private Byte monthOfYear = 0;
  /**
   * The alert flags are boxed Booleans defaulting to false, and equals compares each one on its
   * own.
   */
  private Boolean alertOnStart = false;
  private Boolean alertOnSuccess = false;
  private Boolean alertOnFail = false;
  private Boolean alertOnAbort = false;
  /**
   * Unlike the counts above this has no default, so it stays null unless set; in equals a null
   * list and an empty list are unequal.
   */
  private List<Byte> hoursForHourlySnapshots;
  /**
   * paused has no default either, so an unset policy reports null here rather than false.
   */
  private Boolean paused;
  /**
   * Both command fields take part in equals and hashCode, so two policies with the same schedule
   * but different last runs compare unequal.
   */
  private ApiSnapshotCommand lastCommand;
  private ApiSnapshotCommand lastSuccessfulCommand;
  private ApiHBaseSnapshotPolicyArguments hBaseArguments;
  private ApiHdfsSnapshotPolicyArguments hdfsArguments;

  public ApiSnapshotPolicy() {
  }

  /**
   * Sets only name, description and the five counts. The schedule bytes and alert flags keep their
   * 0 and false defaults, paused and the other references stay null, and a null count argument
   * replaces its 0L default with null. Example: new ApiSnapshotPolicy("p", null, 24L, 7L, 0L, 0L,
   * 0L) has hourlySnapshots 24 and minuteOfHour 0.
   */
  public ApiSnapshotPolicy(String name, String description, Long hourlySnapshots, Long dailySnapshots, Long weeklySnapshots, Long monthlySnapshots, Long yearlySnapshots) {
    this.name = name;
    this.description = description;
    this.hourlySnapshots = hourlySnapshots;
    this.dailySnapshots = dailySnapshots;
    this.weeklySnapshots = weeklySnapshots;
    this.monthlySnapshots = monthlySnapshots;
    this.yearlySnapshots = yearlySnapshots;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getHourlySnapshots() {
    return hourlySnapshots;
  }

  /**
   * Accepts null as well as a number; the field then loses its 0L default.
   */
  public void setHourlySnapshots(Long hourlySnapshots) {
    this.hourlySnapshots = hourlySnapshots;
  }

  public Long getDailySnapshots() {
    return dailySnapshots;
  }

  public void setDailySnapshots(Long dailySnapshots) {
    this.dailySnapshots = dailySnapshots;
  }

  public Long getWeeklySnapshots() {
    return weeklySnapshots;
  }

  public void setWeeklySnapshots(Long weeklySnapshots) {
    this.weeklySnapshots = weeklySnapshots;
  }

  public Long getMonthlySnapshots() {
    return monthlySnapshots;
  }

  public void setMonthlySnapshots(Long monthlySnapshots) {
    this.monthlySnapshots = monthlySnapshots;
  }

  public Long getYearlySnapshots() {
    return yearlySnapshots;
  }

  public void setYearlySnapshots(Long yearlySnapshots) {
    this.yearlySnapshots = yearlySnapshots;
  }

  public Byte getMinuteOfHour() {
    return minuteOfHour;
  }

  public void setMinuteOfHour(Byte minuteOfHour) {
    this.minuteOfHour = minuteOfHour;
  }

  public Byte getHourOfDay() {
    return hourOfDay;
  }

  public void setHourOfDay(Byte hourOfDay) {
    this.hourOfDay = hourOfDay;
  }

  public Byte getDayOfWeek() {
    return dayOfWeek;
  }

  public void setDayOfWeek(Byte dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  public Byte getDayOfMonth() {
    return dayOfMonth;
  }

  public void setDayOfMonth(Byte dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
  }

  public Byte getMonthOfYear() {
    return monthOfYear;
  }

  public void setMonthOfYear(Byte monthOfYear) {
    this.monthOfYear = monthOfYear;
  }

  public Boolean getAlertOnStart() {
    return alertOnStart;
  }

  public void setAlertOnStart(Boolean alertOnStart) {
    this.alertOnStart = alertOnStart;
  }

  public Boolean getAlertOnSuccess() {
    return alertOnSuccess;
  }

  public void setAlertOnSuccess(Boolean alertOnSuccess) {
    this.alertOnSuccess = alertOnSuccess;
  }

  public Boolean getAlertOnFail() {
    return alertOnFail;
  }

  public void setAlertOnFail(Boolean alertOnFail) {
    this.alertOnFail = alertOnFail;
  }

  public Boolean getAlertOnAbort() {
    return alertOnAbort;
  }

  public void setAlertOnAbort(Boolean alertOnAbort) {
    this.alertOnAbort = alertOnAbort;
  }

  public List<Byte> getHoursForHourlySnapshots() {
    return hoursForHourlySnapshots;
  }

  /**
   * Keeps the caller's list reference, and nothing here checks the entries.
   */
  public void setHoursForHourlySnapshots(List<Byte> hoursForHourlySnapshots) {
    this.hoursForHourlySnapshots = hoursForHourlySnapshots;
  }

  public Boolean getPaused() {
    return paused;
  }

  public void setPaused(Boolean paused) {
    this.paused = paused;
  }

  public ApiSnapshotCommand getLastCommand() {
    return lastCommand;
  }

  public void setLastCommand(ApiSnapshotCommand lastCommand) {
    this.lastCommand = lastCommand;
  }

  public ApiSnapshotCommand getLastSuccessfulCommand() {
    return lastSuccessfulCommand;
  }

  public void setLastSuccessfulCommand(ApiSnapshotCommand lastSuccessfulCommand) {
    this.lastSuccessfulCommand = lastSuccessfulCommand;
  }

  public ApiHBaseSnapshotPolicyArguments getHBaseArguments() {
    return hBaseArguments;
  }

  public void setHBaseArguments(ApiHBaseSnapshotPolicyArguments hBaseArguments) {
    this.hBaseArguments = hBaseArguments;
  }

  public ApiHdfsSnapshotPolicyArguments getHdfsArguments() {
    return hdfsArguments;
  }

  public void setHdfsArguments(ApiHdfsSnapshotPolicyArguments hdfsArguments) {
    this.hdfsArguments = hdfsArguments;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiSnapshotPolicy that = (ApiSnapshotPolicy) o;
    // Compares all twenty-two fields, with nested commands and argument objects checked through
    // their own equals.
    return Objects.equal(name, that.name) &&
        Objects.equal(description, that.description) &&
        Objects.equal(hourlySnapshots, that.hourlySnapshots) &&
        Objects.equal(dailySnapshots, that.dailySnapshots) &&
        Objects.equal(weeklySnapshots, that.weeklySnapshots) &&
        Objects.equal(monthlySnapshots, that.monthlySnapshots) &&
        Objects.equal(yearlySnapshots, that.yearlySnapshots) &&
        Objects.equal(minuteOfHour, that.minuteOfHour) &&
        Objects.equal(hourOfDay, that.hourOfDay) &&
        Objects.equal(dayOfWeek, that.dayOfWeek) &&
        Objects.equal(dayOfMonth, that.dayOfMonth) &&
        Objects.equal(monthOfYear, that.monthOfYear) &&
        Objects.equal(alertOnStart, that.alertOnStart) &&
        Objects.equal(alertOnSuccess, that.alertOnSuccess) &&
        Objects.equal(alertOnFail, that.alertOnFail) &&
        Objects.equal(alertOnAbort, that.alertOnAbort) &&
        Objects.equal(hoursForHourlySnapshots, that.hoursForHourlySnapshots) &&
        Objects.equal(paused, that.paused) &&
        Objects.equal(lastCommand, that.lastCommand) &&
        Objects.equal(lastSuccessfulCommand, that.lastSuccessfulCommand) &&
        Objects.equal(hBaseArguments, that.hBaseArguments) &&
        Objects.equal(hdfsArguments, that.hdfsArguments);
  }

  @Override
  public int hashCode() {
    // Hashes the same twenty-two fields equals compares, in the same order, so equal policies
    // always hash alike; any field added to one must be added to the other.
    return Objects.hashCode(name, description, hourlySnapshots, dailySnapshots, weeklySnapshots, monthlySnapshots, yearlySnapshots, minuteOfHour, hourOfDay, dayOfWeek, dayOfMonth, monthOfYear, alertOnStart, alertOnSuccess, alertOnFail, alertOnAbort, hoursForHourlySnapshots, paused, lastCommand, lastSuccessfulCommand, hBaseArguments, hdfsArguments);
  }

  @Override
  public String toString() {
    // Prints every field, with nested commands and argument objects shown through their own
    // toString.
    return MoreObjects.toStringHelper(this)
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
        .add("alertOnStart", alertOnStart)
        .add("alertOnSuccess", alertOnSuccess)
        .add("alertOnFail", alertOnFail)
        .add("alertOnAbort", alertOnAbort)
        .add("hoursForHourlySnapshots", hoursForHourlySnapshots)
        .add("paused", paused)
        .add("lastCommand", lastCommand)
        .add("lastSuccessfulCommand", lastSuccessfulCommand)
        .add("hBaseArguments", hBaseArguments)
        .add("hdfsArguments", hdfsArguments)
        .toString();
  }
}
