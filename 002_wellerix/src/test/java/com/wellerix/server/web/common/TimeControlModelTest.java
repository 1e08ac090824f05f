/*
 * Verifies how TimeControlModel derives its selected range, total range and marker instant. The
 * inputs are explicit intervals, a marker, a current-mode flag, parameter objects, or values kept
 * in the HTTP session. In current mode the range is anchored to now, while read-only and time-only
 * modes take the supplied interval. When no interval is given, the model falls back to what an
 * earlier model stored in the same session, and a marker with no range gets a 30-minute window
 * centered on it. Several tests reuse one MockHttpSession, so their order of construction matters.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.LicenseBaseTest;

import java.util.Date;

import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.joda.time.Interval;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class TimeControlModelTest extends LicenseBaseTest {

  @Test
  public void testTimeControlModelBasic() {
    HttpSession session = mock(HttpSession.class);
    // The mocked session holds no stored values, so the model uses the default duration of 30 * 60
    // * 1000 = 1,800,000 ms.
    TimeControlModel model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE);
    TimeRange timeRange = model.getTimeRange();
    assertEquals(timeRange.getDuration(), 30 * 60 * 1000);
  }

  private void assertCurrentTimeRange(TimeRange timeRange) {
    // The ten-second tolerance allows for "now" moving on between building the model and checking
    // it.
    long gapFromNow = Math.abs(new Date().getTime() - timeRange.getEndTime());
    assertTrue(gapFromNow < 10000);
  }

  private void assertCurrentInstant(Instant instant) {
    long gapFromNow = Math.abs(new Date().getTime() - instant.getMillis());
    assertTrue(gapFromNow < 10000);
  }

  @Test
  public void testTimeControlModelFull() {
    // A MockHttpSession keeps what the model stores, so later models in this test can read it
    // back; a Mockito mock would return null.
    HttpSession session = new MockHttpSession();
    boolean isCurrent = true;
    // With isCurrent true, the interval 10..40 contributes only its 30 ms duration, and the range
    // is shifted to end near now.
    TimeControlModel model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE,
        new Interval(10, 40), null, null, isCurrent);
    TimeRange timeRange = model.getTimeRange();

    // current mode overrides the supplied interval
    assertCurrentTimeRange(timeRange);
    assertEquals(30, timeRange.getDuration());
    assertNotSame(Long.valueOf(10), Long.valueOf(timeRange.getStartTime()));
    assertNotSame(Long.valueOf(40), Long.valueOf(timeRange.getEndTime()));

    // check that duration is respected
    model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE);
    timeRange = model.getTimeRange();
    assertCurrentTimeRange(timeRange);
    assertEquals(30, timeRange.getDuration());

    // readonly mode
    isCurrent = false;
    // Not current, so the interval 20..60 is taken as is, giving a duration of 40.
    model = new TimeControlModel(session, TimeControlModel.Mode.READONLY, new Interval(20, 60),
        null, null, isCurrent);
    timeRange = model.getTimeRange();
    assertEquals(40, timeRange.getDuration());
    assertEquals(20, timeRange.getStartTime());
    assertEquals(60, timeRange.getEndTime());
    assertEquals(TimeControlModel.Mode.READONLY, model.getMode());

    // timeonly mode
    model = new TimeControlModel(session, TimeControlModel.Mode.TIMEONLY, new Interval(30, 80));
    timeRange = model.getTimeRange();
    assertEquals(50, timeRange.getDuration());
    assertEquals(30, timeRange.getStartTime());
    assertEquals(80, timeRange.getEndTime());
    assertEquals(TimeControlModel.Mode.TIMEONLY, model.getMode());

    // need to use the session value as no user supplied data
    isCurrent = false;
    // With no interval and not current, 30..80 comes from the session, written by the time-only
    // model just above; this step depends on that order.
    model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, null, null, null, isCurrent);
    timeRange = model.getTimeRange();
    assertEquals(50, timeRange.getDuration());
    assertEquals(30, timeRange.getStartTime());
    assertEquals(80, timeRange.getEndTime());
  }

  @Test
  public void testTimeControlMarkerInstant() {
    HttpSession session = new MockHttpSession();
    // Selected 10..40 and a second interval 40..50 give a total range of 10..50 covering both, and
    // the marker 35 is kept as given.
    TimeControlModel model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, new Interval(10, 40),
        new Interval(40, 50), new Instant(35), false);
    assertEquals(10, model.getTotalTimeRange().getStartTime());
    assertEquals(50, model.getTotalTimeRange().getEndTime());

    assertEquals(10, model.getTimeRange().getStartTime());
    assertEquals(40, model.getTimeRange().getEndTime());

    assertEquals(new Instant(35), model.getMarkerInstant());
  }

  @Test
  public void testNullMarkerInstant() {
    HttpSession session = new MockHttpSession();
    // Same intervals with no marker, so the marker defaults to the midpoint (10 + 40) / 2 = 25.
    TimeControlModel model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, new Interval(10, 40),
        new Interval(40, 50), null, false);
    assertEquals(10, model.getTotalTimeRange().getStartTime());
    assertEquals(50, model.getTotalTimeRange().getEndTime());

    assertEquals(10, model.getTimeRange().getStartTime());
    assertEquals(40, model.getTimeRange().getEndTime());

    // marker instant is the midpoint of the selected range
    // when no marker instant is given.
    assertEquals(new Instant(25), model.getMarkerInstant());
  }

  @Test
  public void testMarkerInstantWithNullSelectedRange() {
    long markerTime = 900035;
    HttpSession session = new MockHttpSession();
    // With no selected range, both ranges become a 30-minute window centered on the marker: 900035
    // ± 900000, i.e. 35..1800035. The 40..50 interval does not change this window.
    TimeControlModel model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, null, new Interval(40, 50),
        new Instant(markerTime), false);

    long expectedDuration = 30 * 60 * 1000; // 30 minutes
    assertEquals(expectedDuration, model.getTotalTimeRange().getDuration());
    assertEquals(expectedDuration, model.getTimeRange().getDuration());

    long halfWidth = 15 * 60 * 1000;
    assertEquals(markerTime - halfWidth, model.getTotalTimeRange().getStartTime());
    assertEquals(markerTime + halfWidth, model.getTotalTimeRange().getEndTime());

    assertEquals(markerTime - halfWidth, model.getTimeRange().getStartTime());
    assertEquals(markerTime + halfWidth, model.getTimeRange().getEndTime());

    // marker instant is exactly the instant
    assertEquals(model.getMarkerInstant(), new Instant(markerTime));
  }

  @Test
  public void testMarkerInstantWithNullSelectedRangeCurrent() {
    long markerTime = 2700035;
    HttpSession session = new MockHttpSession();
    // Current mode overrides the marker 2700035: both ranges and the marker sit near now, and the
    // duration stays 30 minutes.
    TimeControlModel model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, null, null, new Instant(markerTime), true);

    long expectedDuration = 30 * 60 * 1000; // 30 minutes
    assertEquals(expectedDuration, model.getTimeRange().getDuration());
    assertCurrentTimeRange(model.getTotalTimeRange());
    assertCurrentTimeRange(model.getTimeRange());
    assertCurrentInstant(model.getMarkerInstant());
    assertEquals(true, model.isCurrentMode());
  }

  @Test
  public void testCurrentSelectedRangeLongerThanTotal() {
    // A 3 hour live range exceeds the 90 minute default total; the total widens to cover it.
    long threeHours = 3 * 60 * 60 * 1000L;
    // In current mode the 3-hour duration (10,800,000 ms) is kept and shifted to end near now, and
    // the total range then equals the selected range exactly.
    TimeControlModel model = new TimeControlModel(new MockHttpSession(),
        TimeControlModel.Mode.INTERACTIVE, new Interval(0, threeHours), null, null, true);

    assertEquals(threeHours, model.getTimeRange().getDuration());
    assertEquals(model.getTimeRange().getStartTime(), model.getTotalTimeRange().getStartTime());
    assertEquals(model.getTimeRange().getEndTime(), model.getTotalTimeRange().getEndTime());
    assertCurrentTimeRange(model.getTimeRange());
  }

  @Test
  public void testMarkerInstantWithNullSelectedRangeNoCurrent() {
    long markerTime = 2700035;
    HttpSession session = new MockHttpSession();
    // A null current flag behaves like false: the marker is kept as given and current mode is off.
    TimeControlModel model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, null, null, new Instant(markerTime), null);

    long expectedDuration = 30 * 60 * 1000; // 30 minutes
    assertEquals(expectedDuration, model.getTimeRange().getDuration());

    assertEquals(new Instant(markerTime), model.getMarkerInstant());
    assertEquals(false, model.isCurrentMode());
  }

  @Test
  public void testTCWithTCParams() {
    // Start 5 and end 10 give a duration of 5, and the marker is 6; these values also end up
    // stored in the session.
    TimeControlParameters tcParams = new TimeControlParameters();
    tcParams.setStartTime(new Long(5));
    tcParams.setEndTime(new Long(10));
    tcParams.setMarkerTime(new Long(6));
    HttpSession session = new MockHttpSession();

    // using just the timecontrolParams do not set isCurrent mode
    TimeControlModel model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    assertEquals(false, model.isCurrentMode());
    assertEquals(5, model.getTimeRange().getDuration());
    assertEquals(6, model.getMarkerInstant().getMillis());

    // empty or null time control params fall back to the session values
    tcParams = new TimeControlParameters();
    // Empty parameters fall back to the 5 ms range stored in the session by the first model; the
    // null case below does the same.
    model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    assertEquals(false, model.isCurrentMode());
    assertEquals(5, model.getTimeRange().getDuration());

    tcParams = null;
    model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    assertEquals(false, model.isCurrentMode());
    assertEquals(5, model.getTimeRange().getDuration());

  }

  @Test
  public void testTimeControlLockedDuration() {
    TimeControlParameters tcParams = new TimeControlParameters();
    tcParams.setStartTime(new Long(5));
    tcParams.setEndTime(new Long(10));
    tcParams.setMarkerTime(new Long(6));
    HttpSession session = new MockHttpSession();

    // using just the timecontrolParams do not set isCurrent mode
    TimeControlModel model = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    assertEquals(false, model.isCurrentMode());
    assertEquals(5, model.getTimeRange().getDuration());
    // Replaces the 5 ms duration taken from the parameters with 7 after construction.
    model.overrideDuration(7);
    assertEquals(7, model.getTimeRange().getDuration());
  }
}
