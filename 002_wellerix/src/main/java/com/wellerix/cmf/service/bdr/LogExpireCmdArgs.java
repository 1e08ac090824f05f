/*
 * Arguments for a log expire command, a day count and a scheduled flag, carried as public JSON
 * fields on top of BasicCmdArgs.
 */
package com.wellerix.cmf.service.bdr;

import com.wellerix.cmf.command.BasicCmdArgs;

import org.codehaus.jackson.annotate.JsonProperty;

public class LogExpireCmdArgs extends BasicCmdArgs {
  /**
   * No of days.
   */
  @JsonProperty
  public Long days;

  /**
   * Whether to run log expire as a schedule invocation or not.
   */
  @JsonProperty
  public Boolean scheduled;

  public Long getDays() {
    return days;
  }

  public void setDays(Long days) {
    this.days = days;
  }

  public Boolean getScheduled() {
    return scheduled;
  }

  public void setScheduled(Boolean scheduled) {
    this.scheduled = scheduled;
  }

  /**
   * Builds an instance in one call; both values are stored without checks, so either may be null.
   */
  public static LogExpireCmdArgs of(Long days, Boolean scheduled) {
    LogExpireCmdArgs args = new LogExpireCmdArgs();
    args.days = days;
    args.scheduled = scheduled;
    return args;
  }
}
