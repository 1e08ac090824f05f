/*
 * Describes a replication schedule: its start and end, how often it repeats, whether it is paused,
 * which events raise alerts, its next run, its past runs, and argument blocks for each replication
 * kind. A fresh instance starts with interval 0, unit DAY, and paused and every alert flag false;
 * all other fields start null. The six-argument constructor sets the timing fields and paused in
 * one call, and everything else goes through setters. JAXB binds it to the replicationSchedule
 * root element, and equals, hashCode and toString each cover all 21 fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationSchedule")
public class ApiReplicationSchedule {
  /**
   * This boxed id takes part in equality. Two otherwise identical schedules with different ids, or
   * where one id is null, therefore compare unequal.
   */
  private Long id;
  /**
   * Date is mutable, and the setters and getters pass the same reference through. Changing a Date
   * after setting it changes this schedule and its hash.
   */
  private Date startTime;
  private Date endTime;
  // A schedule given no interval runs once; one given no unit counts its interval in days.
  private Long interval = 0L;
  /**
   * The unit defaults to DAY only at construction. A null passed to the setter or the constructor
   * replaces it, so readers cannot assume the unit is non-null.
   */
  private ApiScheduleInterval intervalUnit = ApiScheduleInterval.DAY;
  /**
   * These Boolean flags start false rather than null, so on a new instance isPaused and the alert
   * getters can be unboxed without a null check. That stops holding once a setter or the
   * constructor stores null.
   */
  private Boolean paused = false;
  private Boolean alertOnStart = false;
  private Boolean alertOnSuccess = false;
  private Boolean alertOnFail = false;
  private Boolean alertOnAbort = false;
  /**
   * nextRun is a plain stored value; nothing here derives it from startTime, interval or unit.
   */
  private Date nextRun;
  /**
   * Past commands are kept in list order. Equality compares them pairwise through
   * ApiReplicationCommand.equals, so a longer history makes equals and hashCode costlier.
   */
  private List<ApiReplicationCommand> history;
  /**
   * Unlike paused, active has no default and starts null, so isActive can return null on a fresh
   * instance.
   */
  private Boolean active;
  /**
   * There are six optional argument blocks, one per replication kind. Nothing here requires
   * exactly one of them to be set, and each takes part in equality.
   */
  private ApiHive3ReplicationArguments hive3Arguments;
  private ApiHiveReplicationArguments hiveArguments;
  private ApiHdfsReplicationArguments hdfsArguments;
  private ApiHdfsCloudReplicationArguments hdfsCloudArguments;
  private ApiHiveCloudReplicationArguments hiveCloudArguments;
  private ApiHBaseReplicationArguments hbaseArguments;
  private String displayName;
  private String description;

  public ApiReplicationSchedule() {
  }

  /**
   * Sets only the id, timing and paused fields, and the alert flags keep their false defaults. Any
   * null argument overwrites the field's default: new ApiReplicationSchedule(1L, start, null,
   * null, null, false) ends with both interval and intervalUnit null.
   */
  public ApiReplicationSchedule(Long id, Date startTime, Date endTime, Long interval, ApiScheduleInterval intervalUnit, Boolean paused) {
    this.id = id;
    this.startTime = startTime;
    this.endTime = endTime;
    this.interval = interval;
    this.intervalUnit = intervalUnit;
    this.paused = paused;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Long getInterval() {
    return interval;
  }

  public void setInterval(Long interval) {
    this.interval = interval;
  }

  public ApiScheduleInterval getIntervalUnit() {
    return intervalUnit;
  }

  public void setIntervalUnit(ApiScheduleInterval intervalUnit) {
    this.intervalUnit = intervalUnit;
  }

  public Boolean isPaused() {
    return paused;
  }

  public void setPaused(Boolean paused) {
    this.paused = paused;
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

  public Date getNextRun() {
    return nextRun;
  }

  public void setNextRun(Date nextRun) {
    this.nextRun = nextRun;
  }

  public List<ApiReplicationCommand> getHistory() {
    return history;
  }

  public void setHistory(List<ApiReplicationCommand> history) {
    this.history = history;
  }

  public Boolean isActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public ApiHive3ReplicationArguments getHive3Arguments() {
    return hive3Arguments;
  }

  public void setHive3Arguments(ApiHive3ReplicationArguments hive3Arguments) {
    this.hive3Arguments = hive3Arguments;
  }

  public ApiHiveReplicationArguments getHiveArguments() {
    return hiveArguments;
  }

  public void setHiveArguments(ApiHiveReplicationArguments hiveArguments) {
    this.hiveArguments = hiveArguments;
  }

  public ApiHdfsReplicationArguments getHdfsArguments() {
    return hdfsArguments;
  }

  public void setHdfsArguments(ApiHdfsReplicationArguments hdfsArguments) {
    this.hdfsArguments = hdfsArguments;
  }

  public ApiHdfsCloudReplicationArguments getHdfsCloudArguments() {
    return hdfsCloudArguments;
  }

  public void setHdfsCloudArguments(ApiHdfsCloudReplicationArguments hdfsCloudArguments) {
    this.hdfsCloudArguments = hdfsCloudArguments;
  }

  public ApiHiveCloudReplicationArguments getHiveCloudArguments() {
    return hiveCloudArguments;
  }

  public void setHiveCloudArguments(ApiHiveCloudReplicationArguments hiveCloudArguments) {
    this.hiveCloudArguments = hiveCloudArguments;
  }

  public ApiHBaseReplicationArguments getHbaseArguments() {
    return hbaseArguments;
  }

  public void setHbaseArguments(ApiHBaseReplicationArguments hbaseArguments) {
    this.hbaseArguments = hbaseArguments;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiReplicationSchedule that = (ApiReplicationSchedule) o;
    // Every field takes part, including nextRun and history, so two schedules with the same setup
    // but different run records compare unequal. The getClass check above rules out matches with
    // subclasses.
    return Objects.equal(id, that.id) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(interval, that.interval) &&
        Objects.equal(intervalUnit, that.intervalUnit) &&
        Objects.equal(paused, that.paused) &&
        Objects.equal(alertOnStart, that.alertOnStart) &&
        Objects.equal(alertOnSuccess, that.alertOnSuccess) &&
        Objects.equal(alertOnFail, that.alertOnFail) &&
        Objects.equal(alertOnAbort, that.alertOnAbort) &&
        Objects.equal(nextRun, that.nextRun) &&
        Objects.equal(history, that.history) &&
        Objects.equal(active, that.active) &&
        Objects.equal(hive3Arguments, that.hive3Arguments) &&
        Objects.equal(hiveArguments, that.hiveArguments) &&
        Objects.equal(hdfsArguments, that.hdfsArguments) &&
        Objects.equal(hdfsCloudArguments, that.hdfsCloudArguments) &&
        Objects.equal(hiveCloudArguments, that.hiveCloudArguments) &&
        Objects.equal(hbaseArguments, that.hbaseArguments) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description);
  }

  @Override
  public int hashCode() {
    // The hash covers the same 21 fields, in the same order as equals, which keeps the two
    // consistent. Changing any field after using the object as a map key or set member makes it
    // unfindable.
    return Objects.hashCode(id, startTime, endTime, interval, intervalUnit, paused, alertOnStart, alertOnSuccess, alertOnFail, alertOnAbort, nextRun, history, active, hive3Arguments, hiveArguments, hdfsArguments, hdfsCloudArguments, hiveCloudArguments, hbaseArguments, displayName, description);
  }

  @Override
  public String toString() {
    // Prints every field, including the full history list, so the text grows with each recorded
    // command.
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("interval", interval)
        .add("intervalUnit", intervalUnit)
        .add("paused", paused)
        .add("alertOnStart", alertOnStart)
        .add("alertOnSuccess", alertOnSuccess)
        .add("alertOnFail", alertOnFail)
        .add("alertOnAbort", alertOnAbort)
        .add("nextRun", nextRun)
        .add("history", history)
        .add("active", active)
        .add("hive3Arguments", hive3Arguments)
        .add("hiveArguments", hiveArguments)
        .add("hdfsArguments", hdfsArguments)
        .add("hdfsCloudArguments", hdfsCloudArguments)
        .add("hiveCloudArguments", hiveCloudArguments)
        .add("hbaseArguments", hbaseArguments)
        .add("displayName", displayName)
        .add("description", description)
        .toString();
  }
}
