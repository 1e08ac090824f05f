package com.wellerix.server.web.common;

/**
 * The time control's request parameters (epoch milliseconds), bound by Spring MVC into the
 * controllers that show time-based pages. Each may be missing; see TimeControlModel.
 */
public class TimeControlParameters {
  private Long startTime;
  private Long endTime;
  private Long markerTime;

  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public Long getMarkerTime() {
    return markerTime;
  }

  public void setMarkerTime(Long markerTime) {
    this.markerTime = markerTime;
  }
}
