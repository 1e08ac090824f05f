/*
 * Wraps another slf4j Logger and drops repeats of the same message text within a fixed period,
 * keeping the state for each message in a bounded, insertion-ordered map. Every logging overload
 * passes its message or format through shouldLog. That method finds or creates the message's
 * ThrottleData under the logger's lock, then asks the entry, under the entry's own lock, whether
 * to write. A null result drops the call. Otherwise the text, possibly prefixed, goes to the same
 * wrapped method with the original marker, arguments and throwable. The key is the unformatted
 * text, so calls that share a format but differ in arguments throttle each other.
 */
package com.wellerix.cmf.cdhclient.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.LinkedHashMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * A drop-in replacement for an slf4j Logger that de-duplicates messages in order
 * to conserve disk space. Messages that are identical within the throttling
 * period are skipped. When the message is logged again, the number of skipped
 * messages is included.
 *
 * This class does not include a special marker when logging skipped counts;
 * if desired, filtering on messages that begin with '(' should suffice.
 *
 */
public class ThrottlingLogger implements Logger {

  /** Maximum number of different messages to track before cleaning up. */
  static final int MAX_MESSAGES = 1000;

  /**
   * Receives every call that passes throttling, and also answers getName and every level query.
   */
  private Logger wrapped;
  /**
   * Maps message text to its throttle state in insertion order. It is capped at MAX_MESSAGES by
   * evicting the earliest inserted key, and that key's pending skipped count is then lost.
   */
  private final LinkedHashMap<String, ThrottleData> data;
  /**
   * The window is measured from the last time a message was actually written, not from the last
   * attempt to log it.
   */
  private final Duration period;

  /**
   * Holds the state for one message: when it was last written (null until the first call) and how
   * many calls have been dropped since.
   */
  private static class ThrottleData {
    private Instant lastLogged = null;
    private int countSinceLastLogged = 0;

    /**
     * Indicates whether the given message should be logged.
     *
     * @param now Time at which this check is performed.
     * @param period Period to skip messages for.  If a message is logged,
     *               future messages will be skipped for this period
     *               (measured against the last message that was logged).
     * @return If non-negative, this is the number of messages skipped.
     *         Else, this message should be skipped.
     */
    synchronized int shouldLog(Instant now, Duration period) {
      // Skips while now is at or before lastLogged plus period, so the boundary instant itself is
      // still skipped. Example with a period of 30 minutes: a message written at minute 0 is
      // skipped at minutes 5 and 10 (count 2). A call at minute 31 returns 2 and resets the state.
      if (lastLogged != null && !lastLogged.plus(period).isBefore(now)) {
        countSinceLastLogged++;
        return -1;

      } else {
        // The very first call returns 0, because lastLogged starts as null and the count starts at
        // 0.
        int ret = countSinceLastLogged;
        lastLogged = now;
        countSinceLastLogged = 0;
        return ret;
      }
    }
  }

  /**
   * Creates a ThrottlingLogger that wraps the passed-in logger. The wrapped
   * logger should no longer be used; all messages should be directed through
   * the new ThrottlingLogger.
   */
  public ThrottlingLogger(Logger wrapped, Duration period) {
    this.wrapped = wrapped;
    this.period = period;
    // The map is not access-ordered, so eviction removes the oldest inserted message even if that
    // message is still logged often.
    data = new LinkedHashMap<String, ThrottleData>();
  }

  /**
   * The clock is package-private, so a subclass can return fixed instants. Every throttling
   * decision reads time only through this method.
   */
  @VisibleForTesting
  Instant getCurrentTime() {
    return new Instant();
  }

  /**
   * Returns the message text, possibly modified, that should be logged:
   * null (do not log), the original text (no applicable skipped messages),
   * or a string that prefixes the original text with the skipped-count.
   */
  String shouldLog(String message) {
    // Time is read before any lock is taken. An instant earlier than one already recorded is
    // simply treated as inside the window.
    Instant now = getCurrentTime();
    ThrottleData td;
    // This lock guards only lookup and insertion. The skip decision runs under td's own lock, so
    // different messages do not contend for it.
    synchronized(this) {
      td = data.get(message);
      if (td == null) {
        td = new ThrottleData();
        // At 1000 entries the earliest inserted key is removed before the new one is added, so the
        // size never exceeds MAX_MESSAGES.
        if (data.size() >= MAX_MESSAGES) {
          data.remove(Iterables.getFirst(data.keySet(), null));
        }
        data.put(message, td);
      }
    }

    // A result of -1 means skip, 0 means nothing was skipped, and a positive value is the number
    // dropped since the last write.
    int count = td.shouldLog(now, period);
    if (count == -1) {
      return null;
    } else if (count == 0) {
      return message;
    } else {
      // The message is inserted through %s, so any % in it is not interpreted, and slf4j
      // placeholders still work afterwards. For example, with 3 skipped, "Failed {}" becomes "(3
      // skipped) Failed {}".
      return String.format("(%d skipped) %s", count, message);
    }
  }

  @Override
  public String getName() {
    return wrapped.getName();
  }

  /**
   * Level queries pass straight through and never touch the throttle state.
   */
  @Override
  public boolean isInfoEnabled() {
    return wrapped.isInfoEnabled();
  }

  @Override
  public boolean isInfoEnabled(Marker marker) {
    return wrapped.isInfoEnabled(marker);
  }

  @Override
  public void info(String msg) {
    // Throttling runs before the wrapped logger checks its level. A call at a disabled level
    // therefore still starts, and uses up, the window for that text.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(msg);
  }

  @Override
  public void info(String format, Object arg) {
    // Only the format is the key and the argument is never compared, so "x={}" with different
    // values counts as one repeated message.
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(format, arg);
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(format, arg1, arg2);
  }

  /**
   * The array goes on unchanged, so the wrapped logger fills the placeholders after any
   * skipped-count prefix has been added.
   */
  @Override
  public void info(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(format, argArray);
  }

  @Override
  public void info(String msg, Throwable t) {
    // The throwable is not part of the key, so a different exception with the same text is still
    // skipped within the window.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(msg, t);
  }

  @Override
  public void info(Marker marker, String msg) {
    // Markers are ignored for throttling. The same text under two markers shares one entry, and
    // the marker reaches the wrapped logger only when the text is written.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(marker, msg);
  }

  @Override
  public void info(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(marker, format, arg);
  }

  @Override
  public void info(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(marker, format, arg1, arg2);
  }

  @Override
  public void info(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.info(marker, format, argArray);
  }

  @Override
  public void info(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.info(marker, msg, t);
  }

  @Override
  public boolean isTraceEnabled() {
    return wrapped.isTraceEnabled();
  }

  @Override
  public boolean isTraceEnabled(Marker marker) {
    return wrapped.isTraceEnabled(marker);
  }

  @Override
  public void trace(String msg) {
    // Follows the same pattern as info: a null result drops the call, and otherwise the wrapped
    // trace receives the returned text, not the original.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(msg);
  }

  @Override
  public void trace(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(format, arg);
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(format, arg1, arg2);
  }

  @Override
  public void trace(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(format, argArray);
  }

  @Override
  public void trace(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(msg, t);
  }

  @Override
  public void trace(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(marker, msg);
  }

  @Override
  public void trace(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(marker, format, arg);
  }

  @Override
  public void trace(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(marker, format, arg1, arg2);
  }

  @Override
  public void trace(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.trace(marker, format, argArray);
  }

  @Override
  public void trace(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.trace(marker, msg, t);
  }

  @Override
  public boolean isErrorEnabled() {
    return wrapped.isErrorEnabled();
  }

  @Override
  public boolean isErrorEnabled(Marker marker) {
    return wrapped.isErrorEnabled(marker);
  }

  @Override
  public void error(String msg) {
    // Every level shares the same map, so an error and a warning with identical text suppress each
    // other within the window.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(msg);
  }

  @Override
  public void error(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(format, arg);
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(format, arg1, arg2);
  }

  @Override
  public void error(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(format, argArray);
  }

  @Override
  public void error(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(msg, t);
  }

  @Override
  public void error(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(marker, msg);
  }

  @Override
  public void error(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(marker, format, arg);
  }

  @Override
  public void error(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(marker, format, arg1, arg2);
  }

  @Override
  public void error(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.error(marker, format, argArray);
  }

  @Override
  public void error(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.error(marker, msg, t);
  }

  @Override
  public boolean isWarnEnabled() {
    return wrapped.isWarnEnabled();
  }

  @Override
  public boolean isWarnEnabled(Marker marker) {
    return wrapped.isWarnEnabled(marker);
  }

  @Override
  public void warn(String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(msg);
  }

  @Override
  public void warn(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(format, arg);
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(format, arg1, arg2);
  }

  @Override
  public void warn(String format, Object[] argArray) {
    // SecurityUtil.reloginFromKeytab reaches this overload, because its StackTraceElement[]
    // argument selects the Object[] signature. Its fixed format is what gets throttled.
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(format, argArray);
  }

  @Override
  public void warn(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(msg, t);
  }

  @Override
  public void warn(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(marker, msg);
  }

  @Override
  public void warn(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(marker, format, arg);
  }

  @Override
  public void warn(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(marker, format, arg1, arg2);
  }

  @Override
  public void warn(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.warn(marker, format, argArray);
  }

  @Override
  public void warn(Marker marker, String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.warn(marker, msg, t);
  }

  @Override
  public boolean isDebugEnabled() {
    return wrapped.isDebugEnabled();
  }

  @Override
  public boolean isDebugEnabled(Marker marker) {
    return wrapped.isDebugEnabled(marker);
  }

  @Override
  public void debug(String msg) {
    // Debug calls are throttled even when debug output is off, because shouldLog runs first, and
    // each new text still adds a map entry.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(msg);
  }

  @Override
  public void debug(String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(format, arg);
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(format, arg1, arg2);
  }

  @Override
  public void debug(String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(format, argArray);
  }

  @Override
  public void debug(String msg, Throwable t) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(msg, t);
  }

  @Override
  public void debug(Marker marker, String msg) {
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(marker, msg);
  }

  @Override
  public void debug(Marker marker, String format, Object arg) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(marker, format, arg);
  }

  @Override
  public void debug(Marker marker, String format, Object arg1, Object arg2) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(marker, format, arg1, arg2);
  }

  @Override
  public void debug(Marker marker, String format, Object[] argArray) {
    format = shouldLog(format);
    if (format == null) {
      return;
    }
    wrapped.debug(marker, format, argArray);
  }

  @Override
  public void debug(Marker marker, String msg, Throwable t) {
    // Each level and signature follows the same shouldLog-then-delegate steps, so changes to the
    // throttling rule belong in shouldLog rather than in these overloads.
    msg = shouldLog(msg);
    if (msg == null) {
      return;
    }
    wrapped.debug(marker, msg, t);
  }
}
