/*
 * Abstract base for command arguments that Jackson writes with an "@class" property naming the
 * concrete class, so reading the JSON back builds the right subclass. Field visibility ANY with
 * getters turned off means private fields are serialized directly and getters play no part.
 * Alongside the positional args list it carries an optional alert config and schedule details.
 * toString is final: each subclass supplies the starting helper and the base appends whichever
 * shared fields are non-null. equals and hashCode here cover only the base fields.
 */
package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import org.joda.time.Instant;

/**
 * Base class for command arguments.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class CmdArgs {

  private CmdAlertConfig alertConfig;
  /**
   * Schedule details of the command, if it was scheduled.
   */
  private Long scheduleId;
  private String scheduleName;
  private Instant scheduledTime;

  /**
   * Public, mutable and possibly null; getArgs hands back this same list reference, not a copy.
   */
  public List<String> args;

  public final List<String> getArgs() {
    return args;
  }

  @Override
  public final String toString() {
    MoreObjects.ToStringHelper helper =  toStringHelper();

    if (args != null) {
      helper.add("args", args);
    }
    if (alertConfig != null) {
      helper.add("alertConfig", alertConfig);
    }
    // scheduledTime is printed only when scheduleId is set; a scheduledTime without a scheduleId
    // does not appear in toString.
    if (scheduleId != null) {
      helper.add("scheduleId", scheduleId)
          .add("scheduledTime", scheduledTime);
    }
    if (scheduleName != null) {
      helper.add("scheduleName", scheduleName);
    }

    return helper.toString();
  }

  /**
   * Subclasses return their own helper, typically already holding their fields, and toString adds
   * the shared fields to it.
   */
  protected abstract MoreObjects.ToStringHelper toStringHelper();

  @Override
  public int hashCode() {
    return Objects.hashCode(args, alertConfig, scheduleId, scheduleName, scheduledTime);
  }

  @Override
  public boolean equals(Object obj) {
    // Exact class match, so two different subclasses with identical base fields are never equal.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    CmdArgs that = (CmdArgs) obj;
    return Objects.equal(this.args, that.args) &&
        Objects.equal(this.alertConfig, that.alertConfig) &&
        Objects.equal(this.scheduleId, that.scheduleId) &&
        Objects.equal(this.scheduleName, that.scheduleName) &&
        Objects.equal(this.scheduledTime, that.scheduledTime);
  }

  public CmdAlertConfig getAlertConfig() {
    return alertConfig;
  }

  public void setAlertConfig(CmdAlertConfig alertConfig) {
    this.alertConfig = alertConfig;
  }

  public Long getScheduleId() {
    return scheduleId;
  }

  public void setScheduleId(Long scheduleId) {
    this.scheduleId = scheduleId;
  }

  public String getScheduleName() {
    return scheduleName;
  }

  public void setScheduleName(String scheduleName) {
    this.scheduleName = scheduleName;
  }

  public Instant getScheduledTime() {
    return scheduledTime;
  }

  public void setScheduledTime(Instant scheduledTime) {
    this.scheduledTime = scheduledTime;
  }
}
