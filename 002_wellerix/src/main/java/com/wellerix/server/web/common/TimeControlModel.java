package com.wellerix.server.web.common;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * This class encapsulates the time parameters used by the charts.
 *
 * On every entry in the chart controller, the caller of the controller
 * will supply the time range and or marker time instant and the
 * controller will return a model.  We encapsulates every logic deriving
 * from a marker time, duration, selected time range, etc in this class.
 */
public class TimeControlModel implements Serializable {
  private static final long serialVersionUID = -6384087530647084483L;
  
  private TimeRange selectedRange;

  public enum Mode {
    /** Full controller with all the features */
    INTERACTIVE,
    /** No slider, no navigation bar, show duration control */
    READONLY,
    /** Only show time navigation bar, no slider */
    TIMEONLY,
  };

  private final Mode mode;
  
  /** The current mode.  This is in addition to interactive and readonly mode<br>
   * Forever moving chart uses current mode.  Everything else is static.<br>
   * currentMode = true  ==>  moving chart
   * currentMode = false ==>  static mode
   */
  private final boolean currentMode;
  
  /** Flag for whether to show the interval header at the top of chart */
  private boolean showRange = false;

  /** Flag to show the interval marker at the top of chart */
  private boolean showMarker = false;

  /** Flag for whether to allow the time range sliders to move from there */
  private boolean shouldLockDuration = false;

  /** Marker instant */
  private Instant markerInstant;

  /** Total time range of the chart; always covers the selected range */
  private TimeRange totalTimeRange;
  
  /** Default duration for the whole chart */
  public static final long DEFAULT_TOTAL_DURATION_IN_MILLIS = 90 * 60 * 1000;
  
  /** Default duration for the selected time range */
  public static final long DEFAULT_SELECTED_DURATION_IN_MILLIS = 30 * 60 * 1000;
  
  /**
   * Session keys take the form "{class} . {name}".
   */
  private static String getSessionKeyForTimeRange() {
    // Keys include the class's toString, "class " plus the full name, so they match only keys
    // built the same way.
    return TimeControlModel.class.toString() + ".selectedRange";
  }  
  private static String getSessionKeyForCurrentMode() {
    return TimeControlModel.class.toString() + ".currentMode";
  }
  private static String getSessionKeyForTotalTimeRange() {
    return TimeControlModel.class.toString() + ".totalTimeRange";
  }  
  private static String getSessionKeyForMarkerInstant() {
    return TimeControlModel.class.toString() + ".markerInstant";
  }

  /**
   * Resolves the current mode.  Uses the given flag if set, otherwise
   * the last value stored in the session, otherwise true.
   */
  private static boolean resolveCurrentMode(HttpSession session, Boolean isCurrent) {
    if (isCurrent == null) {
      // controller doesn't wanted to specified isCurrentMode flag.
      // resort to last value from the session
      Object currentModeObj = session.getAttribute(getSessionKeyForCurrentMode());

      if (currentModeObj instanceof Boolean ) {
        // last set mode will determine the current mode
        return (Boolean)currentModeObj;
      } else {
        // currentMode should start with true
        return true;
      }
    } else {
      return isCurrent;
    }    
  }
  
  /**
   * In current mode only the duration is kept and the range is re-anchored to now; otherwise the
   * given or stored absolute range is reused. Example: a stored 10:00–10:30 range in current mode
   * at 12:00 becomes 11:30–12:00.
   */
  private static TimeRange resolveTimeRange(HttpSession session, Interval interval, boolean currentMode, String sessionKey, long defaultDuration) {    
    TimeRange timeRange = null;

    if (interval != null) {
      // Since interval parameter is set.  Controller is changing it.
      if (currentMode) {
        long duration = interval.toDurationMillis();
        timeRange = new TimeRange(duration);
      } else {
        timeRange = new TimeRange(interval.getStartMillis(), interval.getEndMillis());
      }
    } else {
      // Controller didn't specified it.  Resort to session to see if
      // a value has been set before
      Object currentTimeRangeObj = session.getAttribute(sessionKey);

      if (currentTimeRangeObj instanceof TimeRange) {
        TimeRange currentTimeRange = (TimeRange)currentTimeRangeObj;
        if (currentMode) {
          timeRange = new TimeRange(currentTimeRange.getDuration());
        } else {
          timeRange = currentTimeRange; 
        }
      } else {
        // This is the default value.
        timeRange = new TimeRange(defaultDuration);
      }
    }

    return timeRange;
  }

  /**
   * Sets the marker instant.  This must be run after resolveTimeRange.
   */
  private static Instant resolveMarkerInstant(HttpSession session, TimeRange selectedRange, Instant instant, boolean currentMode) {
    // Midpoint of a 10:00–10:30 range is 10:15; used when no marker is known or the marker falls
    // outside the range.
    long midPoint = (selectedRange.getEndTime() + selectedRange.getStartTime()) / 2;
    Instant markerInstant = null;
    
    if (currentMode) {
      // In current mode the marker always follows the newest data at the range end.
      markerInstant = new Instant(selectedRange.getEndTime());
    } else {
      if (instant != null) {
        // controller is updating instant
        markerInstant = instant;
      } else {
        // controller didn't set the instant.  use session var
        Object sessionObj = session.getAttribute(getSessionKeyForMarkerInstant());
        // if session value is not found, set things to midpoint
        if (sessionObj instanceof Instant) {
          markerInstant = (Instant)sessionObj;
        } else {          
          markerInstant = new Instant(midPoint);
        }
      }
    }

    // verify time range
    if ((markerInstant.getMillis() < selectedRange.getStartTime()) || 
        (markerInstant.getMillis() > selectedRange.getEndTime())) {
      markerInstant = new Instant(midPoint);
    }
    
    return markerInstant;
  }
    
  /**
   * Calculate the total interval.
   */
  private static TimeRange resolveTotalTimeRange(TimeRange totalTimeRange, TimeRange selectedRange, boolean currentMode) {
    long latestEndTime;
    long eariestStartTime;
    TimeRange newTotalTimeRange;

    if (currentMode) {
      // In current mode, keep the total duration but end it at the selected end time.
      latestEndTime = selectedRange.getEndTime();
      // Example: a 90 minute total with selected end 12:00 gives 10:30–12:00; if the selected
      // duration exceeds the total, the selected duration is used so the selected start is covered.
      eariestStartTime = latestEndTime - Math.max(totalTimeRange.getDuration(), selectedRange.getDuration());
    } else {
      // In non-current mode, we figure out the new total time range by
      // finding the minimum of start time and max of end time
      eariestStartTime = Math.min(totalTimeRange.getStartTime(), selectedRange.getStartTime());
      latestEndTime = Math.max(totalTimeRange.getEndTime(), selectedRange.getEndTime());
    }

    newTotalTimeRange = new TimeRange(eariestStartTime, latestEndTime);

    return newTotalTimeRange;
  }

  /**
   * Given a marker time instant, it will calculate a new selected time
   * range.  This is used when controller only supplies the marker.
   */
  private static TimeRange resolveSelectedTimeRangeFromMarker(Instant markerInstant, boolean currentMode) {
    TimeRange timeRange = null;
    long markerTime = markerInstant.getMillis();
    
    if (currentMode) {
      timeRange = new TimeRange(DEFAULT_SELECTED_DURATION_IN_MILLIS);
    } else {
      // Assign a 30 minutes duration using DEFAULT_SELECTED_DURATION_IN_MILLIS
      timeRange = new TimeRange(markerTime - (DEFAULT_SELECTED_DURATION_IN_MILLIS / 2),
                                markerTime + (DEFAULT_SELECTED_DURATION_IN_MILLIS / 2));
    }
    
    return timeRange;
  }
  
  /**
   * Process input for ctor 
   */
  private static Interval getIntervalFromTimeControlParameter(TimeControlParameters params) {
    Interval interval = null;

    if (params != null) {
      //
      // The start / end time may be empty, in which case no interval
      // is returned.
      //
      Long startTime = params.getStartTime();
      Long endTime = params.getEndTime();
            
      // Both start and end must be present; one alone yields no interval.
      return getIntervalFromStartAndEndTime(startTime, endTime);
    }
    
    return interval;
  }

  private static Instant getMarkerTimeFromTimeControlParameter(TimeControlParameters params) {
    if (params != null) { 
      if (params.getMarkerTime() != null) {
        return new Instant(params.getMarkerTime());
      }
    }

    return null;
  }
  
  private static Interval getIntervalFromStartAndEndTime(Long startTime, Long endTime) {
    Interval interval = null;
    
    if ((startTime != null) && (endTime != null)) {
      interval = new Interval(startTime, endTime);
    }
    
    return interval;
  }
  
  /**
   * Master constructor.
   */
  public TimeControlModel (HttpSession session, Mode mode, Interval selectedInterval,
                           Interval totalInterval, Instant markerInstant, Boolean isCurrent) {
    // Any explicit time input implies static mode unless isCurrent is given
    if (((selectedInterval != null) || (markerInstant != null) || (totalInterval != null)) &&
        (isCurrent == null)) {
      isCurrent = false; 
    }

    currentMode = resolveCurrentMode(session, isCurrent);
    session.setAttribute(getSessionKeyForCurrentMode(), currentMode);

    // selectedRange, the time range that the chart data has to fall in
    String sessionKey = getSessionKeyForTimeRange();
    // A marker without a selected interval centers a default-length range on the marker instead of
    // reading the session.
    if ((markerInstant != null) && (selectedInterval == null)) {
      // In case when marker instant has set by controller, but not selectedRange
      selectedRange = resolveSelectedTimeRangeFromMarker(markerInstant, currentMode);
    } else {
      selectedRange = resolveTimeRange(session, selectedInterval, currentMode, sessionKey, DEFAULT_SELECTED_DURATION_IN_MILLIS);
    }
    // Each resolved value is written back so later requests without parameters continue from it.
    session.setAttribute(sessionKey, selectedRange);

    // totalTimeRange, this differs from selectedRange in that it
    // always contains the selected range
    sessionKey = getSessionKeyForTotalTimeRange();
    // The total range resolution runs after the selected range because it widens to contain it.
    TimeRange totalTimeRange = resolveTimeRange(session, totalInterval, currentMode, sessionKey, DEFAULT_TOTAL_DURATION_IN_MILLIS);
    this.totalTimeRange = resolveTotalTimeRange(totalTimeRange, selectedRange, currentMode);
    session.setAttribute(sessionKey, this.totalTimeRange);

    // The marker is resolved last since it is clamped into the final selected range.
    this.markerInstant = resolveMarkerInstant(session, selectedRange, markerInstant, currentMode);
    session.setAttribute(getSessionKeyForMarkerInstant(), this.markerInstant);

    // Enforces total start <= selected start <= marker <= selected end <= total end; a violation
    // throws IllegalStateException.
    Preconditions.checkState(this.totalTimeRange.getStartTime() <= selectedRange.getStartTime());
    Preconditions.checkState(selectedRange.getStartTime() <= this.markerInstant.getMillis());
    Preconditions.checkState(this.markerInstant.getMillis() <= selectedRange.getEndTime());
    Preconditions.checkState(selectedRange.getEndTime() <= this.totalTimeRange.getEndTime());

    this.mode = mode;
  }
  
  /** 
   * Constructor from the start, end and marker times of the parameters.
   */
  public TimeControlModel (HttpSession session, Mode mode, TimeControlParameters params) {
    this(session, mode, 
         getIntervalFromTimeControlParameter(params),
         null,
         getMarkerTimeFromTimeControlParameter(params), 
         null); 
  }

  /**
   * Constructor
   */
  public TimeControlModel (HttpSession session, Mode mode, Long startTime, Long endTime) {
    this(session, mode, getIntervalFromStartAndEndTime(startTime, endTime));
  }
  
  /**
   * Constructor: doesn't take in selected, total or marker; the mode
   * comes from the session
   */
  public TimeControlModel (HttpSession session, TimeControlModel.Mode mode) {
    this(session, mode, null, null, null, null);
  }  
  
  /**
   * Constructor: doesn't take in selected, total or marker; the mode
   * comes from isCurrent
   */
  public TimeControlModel (HttpSession session, TimeControlModel.Mode mode, Boolean isCurrent) {
    this(session, mode, null, null, null, isCurrent);
  }  
  
  /**
   * Constructor
   * 1) use session to set the current terminate time if controller didn't do it
   * 2) use session to set the current duration if controller didn't do it
   */
  public TimeControlModel (HttpSession session, TimeControlModel.Mode mode, Interval interval) {
    this(session, mode, interval, null, null, null);
  }  
  
  /**
   * Builds parameters from the selected range and the marker.
   */
  public TimeControlParameters getTimeControlParameters() {
    TimeControlParameters tcParams = new TimeControlParameters();

    if (selectedRange != null) {
      tcParams.setStartTime(selectedRange.getStartTime());
      tcParams.setEndTime(selectedRange.getEndTime());
    }
    
    if (markerInstant != null) {
      tcParams.setMarkerTime(markerInstant.getMillis());
    }
    
    return tcParams;
  }
  
  /**
   * Override the duration, keeping the end time.  This will cause a new TimeRange to
   * be constructed.
   */
  public void overrideDuration(long duration) {
    // must already has the timeRange instantiated
    Preconditions.checkNotNull(selectedRange);
    Preconditions.checkNotNull(totalTimeRange);

    // Keeps the new start time positive-side of zero relative to the end; durations at or past the
    // end time are rejected.
    Preconditions.checkState(duration < selectedRange.getEndTime());

    long currentEndTime = selectedRange.getEndTime();
    long startTime = currentEndTime - duration;

    // reset everything
    selectedRange = new TimeRange(startTime, currentEndTime);
    
    // The total range is recomputed when it ends after the selected range or starts after the
    // new selected start, so it keeps covering the selected range.
    if ((totalTimeRange.getEndTime() > selectedRange.getEndTime()) ||
        (totalTimeRange.getStartTime() > selectedRange.getStartTime())) 
      totalTimeRange = resolveTotalTimeRange(totalTimeRange, selectedRange, currentMode);

    // The marker moves to the range end and the duration is locked against slider changes.
    markerInstant = new Instant(selectedRange.getEndTime());    
    shouldLockDuration = true;
  }

  public TimeRange getTimeRange() {
    return selectedRange;
  }

  public TimeRange getTotalTimeRange() {
    return totalTimeRange;
  }

  /**
   * Return the single timestamp this time control represents.
   */
  public Instant getSingleTimestamp() {
    
  	// Return marker instant if set
    if (getShowMarker()) {
      Instant result = getMarkerInstant();
      if (result != null) {
        return result;
      }
    }
    
    // Fall back to the end time
    long endMs = getTimeRange().getEndTime();
    // A negative end time falls back to the current time.
    if (endMs >= 0) {
      return new Instant(endMs);
    } else {
      return new Instant();
    }
  }

  public Mode getMode() {
    return mode;
  }

  public boolean isCurrentMode() {
    return currentMode;
  }

  public boolean getShowRange() {
    return showRange;
  }
  public boolean getShowMarker() {
    return showMarker;
  }
  public boolean getShouldLockDuration() {
    return shouldLockDuration;
  }  

  public void setShowRange(boolean value) {
    showRange = value;
  }
  public void setShowMarker(boolean value) {
    showMarker = value;
  }
  public void setShouldLockDuration(boolean value) {
    shouldLockDuration = value;
  }  

  public Instant getMarkerInstant() {
    return markerInstant;
  }
  
}
