package com.wellerix.cmf.model.migration;

import com.google.common.annotations.VisibleForTesting;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;

/**
 * Start time of the command schedule that refreshes the YARN ResourceManagers.
 */
public class AddYarnRMsRefreshCommandSchedule {

  /**
   * @return the start of the first whole hour (UTC) at or after {@code now}; a time on an hour
   * boundary is kept as it is.
   */
  @VisibleForTesting
  static Instant calculateStartTimeForYarnRefresh(DateTime now) {
    return now.toDateTime(DateTimeZone.UTC).hourOfDay().roundCeilingCopy().toInstant();
  }
}
