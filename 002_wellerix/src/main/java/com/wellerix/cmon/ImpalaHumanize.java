package com.wellerix.cmon;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileCounter;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the counters and times of an Impala query profile in a readable form.
 */
public class ImpalaHumanize implements ImpalaHumanizer {
  protected static final Logger LOG = LoggerFactory.getLogger(ImpalaHumanize.class);

  /**
   * Returns a string representation of the counter passed in, in a human-readable form.
   */
  @Override
  public String humanizeCounter(ImpalaRuntimeProfileCounter counter) {
    // A null counter fails here at once instead of later inside the switch.
    Preconditions.checkNotNull(counter);
    TCounter tCounter = counter.getCounter();
    switch (tCounter.getType()) {
    case BYTES:
      return Humanize.humanizeBytes(tCounter.getValue());
    case BYTES_PER_SECOND:
      return Humanize.humanizeBytesPerSec(tCounter.getValue());
    case UNIT:
    case CPU_TICKS:
      // Unit and CPU-tick counts are plain integers, shown with no decimal places.
      return Humanize.humanizeNumber(tCounter.getValue(), 0);
    case DOUBLE_VALUE:
      // Values are serialized as a double encoded in a long's bits.
      return Humanize.humanizeNumber(
          Double.longBitsToDouble(tCounter.getValue()), 2);
    // TIME_NS values are nanoseconds, e.g. 1500000000 is 1.5 seconds.
    case TIME_NS:
      return Humanize.humanizeNanoseconds(tCounter.getValue());
    case UNIT_PER_SECOND:
      return Humanize.humanizePerSecond(tCounter.getValue());
    default:
      LOG.warn("Failed to humanize a TCounter: name: {} value: {}", tCounter.getName(),
        tCounter.getValue());
      // Unknown counter types fall back to the raw long value, so a string is always returned.
      return String.valueOf(tCounter.getValue());
    }
  }

  /**
   * Returns the raw nanosecond time count humanized inline.
   */
  @Override
  public String humanizeNameWithTime(Long time, String name) {
    // With a null time only the name is returned, with no empty parentheses.
    if (time != null) {
      return name + " (" + Humanize.humanizeNanoseconds(time) + ")";
    } else {
      return name;
    }
  }
}
