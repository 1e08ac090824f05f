package com.wellerix.cmf.model.migration;

import com.google.common.annotations.VisibleForTesting;

import org.joda.time.DateTime;
import org.joda.time.Instant;

/**
 * Schema upgrade step for the schedule that refreshes the YARN ResourceManagers.
 */
public class AddYarnRMsRefreshCommandSchedule {

  /**
   * @return the start of the first whole hour at or after {@code now}, in the time zone of
   * {@code now}; a time on an hour boundary is kept as it is.
   */
  @VisibleForTesting
  static Instant calculateStartTimeForYarnRefresh(DateTime now) {
    return now.hourOfDay().roundCeilingCopy().toInstant();
  }
}
