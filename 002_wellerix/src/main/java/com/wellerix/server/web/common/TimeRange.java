package com.wellerix.server.web.common;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Date;

/**
 * A class to represent an time range (start and end time)
 */
public final class TimeRange implements Serializable {
  private static final long serialVersionUID = 4448667199514236901L;
  
  private final long startTime;
  private final long endTime;

  public TimeRange(long startTime, long endTime) {
    // Equal start and end is allowed, giving a zero-length range.
    Preconditions.checkArgument(startTime <= endTime);
    this.startTime = startTime;
    this.endTime = endTime;
  }
  
  /**
   * Constructor for a range of the given duration ending now
   */
  public TimeRange(long duration) {
    // Ends at the wall-clock time of construction, so two ranges built with the same duration
    // differ by when they were made.
    Preconditions.checkArgument(duration >= 0);
    endTime = new Date().getTime();
    startTime = endTime - duration;
  }
  
  public long getStartTime() {
    return startTime;
  }
  
  public long getEndTime() {
    return endTime;
  }
  
  public long getDuration() {
    return endTime - startTime;
  }
}
