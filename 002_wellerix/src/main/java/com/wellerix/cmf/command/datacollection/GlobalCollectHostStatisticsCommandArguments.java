/*
 * Holds the options for a global host-statistics collection command as public mutable fields on
 * top of BasicCmdArgs, and supplies them by name to the toString helper.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.google.common.base.MoreObjects;

import org.joda.time.Instant;

public class GlobalCollectHostStatisticsCommandArguments extends BasicCmdArgs {
  public boolean phoneHome;
  public String licenseKey;
  public Instant startTime;
  public Instant endTime;
  public boolean includeInfo;
  public String ticketNumber;
  public String comments;

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // The helper is built from this object's own fields only, so any state in BasicCmdArgs is not
    // listed here; null fields are printed as null.
    return MoreObjects
      .toStringHelper(this)
      .add("phoneHome", phoneHome)
      .add("licenseKey", licenseKey)
      .add("startTime", startTime)
      .add("endTime", endTime)
      .add("includeInfo", includeInfo)
      .add("ticketNumber", ticketNumber)
      .add("comments", comments);
  }
}
