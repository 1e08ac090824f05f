/*
 * Parses FSNamesystem metrics JSON into FsNamesystemMetrics and presents it in typed form. The raw
 * HA state string becomes an HAState enum, and the last checkpoint timestamp becomes a Duration up
 * to the current time. Parsing uses a subclass of CDHCapitalizationStrategy that reroutes the HA
 * state property to its tag key before the parent conversion handles every other name. Instances
 * come from create, which returns null on bad JSON. The remaining getters pass counters through
 * unchanged, so they are null wherever the JSON lacked them.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.wellerix.cmf.cdhclient.jmx.CDHCapitalizationStrategy;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around FsNamesystemMetrics parsed from JSON.
 */
public class FsNamesystemMetricsWrapper {

  private static Logger LOG = LoggerFactory
      .getLogger(FsNamesystemMetricsWrapper.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration
      .standardMinutes(30));

  private final static PropertyNamingStrategy strategy = new CDHCapitalizationStrategy() {

    /**
     * Override parts of the naming strategy to work around some issues in the
     * JSON that is returned
     */
    @Override
    protected String convert(String input) {
      // Null or empty names are returned unchanged and never reach the parent conversion.
      if (input == null || input.length() == 0) {
        return input;
      }

      // The HA state is reported under a tag key.
      if (input.equals("hastate")) {
        // The property hastate is read from the JSON key tag.HAState; every other name falls
        // through to the parent strategy.
        return "tag.HAState";
      }

      // Let CapitalizationStrategy do the rest
      return super.convert(input);
    }

  };
  private final FsNamesystemMetrics metrics;

  protected FsNamesystemMetricsWrapper(FsNamesystemMetrics metrics) {
    Preconditions.checkNotNull(metrics);
    this.metrics = metrics;
  }

  /**
   * A null json argument throws; unparsable JSON is logged through the throttled logger and yields
   * null.
   */
  public static FsNamesystemMetricsWrapper create(String json) {
    Preconditions.checkNotNull(json);
    ObjectMapper mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(strategy);
    try {
      return new FsNamesystemMetricsWrapper(mapper.readValue(json,
          FsNamesystemMetrics.class));
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to parse JSON: {}", json, e);
      return null;
    }
  }

  public enum HAState {
    UNKNOWN, INITIALIZING, ACTIVE, STANDBY
  }

  /**
   * Matches the raw string case-sensitively. Null or empty gives UNKNOWN without logging. Any
   * other unmatched value, for example "Active" with a capital A, is logged as unrecognized and
   * also gives UNKNOWN.
   */
  public HAState getHAState() {
    final String s = metrics.getHAState();
    if (s == null || s.length() == 0) {
      return HAState.UNKNOWN;
    } else if (s.equals(FsNamesystemMetrics.HA_STATE_ACTIVE)) {
      return HAState.ACTIVE;
    } else if (s.equals(FsNamesystemMetrics.HA_STATE_STANDBY)) {
      return HAState.STANDBY;
    } else if (s.equals(FsNamesystemMetrics.HA_STATE_INITIALIZING)) {
      return HAState.INITIALIZING;
    } else {
      THROTTLED_LOG.warn("Unrecognized HA state: " + s);
      return HAState.UNKNOWN;
    }
  }

  public Long getTransactionsSinceLastCheckpoint() {
    return metrics.getTransactionsSinceLastCheckpoint();
  }

  /**
   * Treats the stored value as epoch milliseconds and measures from it to the current instant. For
   * example, a checkpoint taken 90000 ms ago yields a 90-second Duration. The result is null when
   * the metric was absent.
   */
  public Duration getTimeSinceLastCheckpoint() {
    final Long lastCheckpointTime = metrics.getLastCheckpointTime();
    if (lastCheckpointTime == null) {
      return null;
    }
    return new Duration(new Instant(lastCheckpointTime), new Instant());
  }

  public Long getTotalBlocks() {
    return metrics.getBlocksTotal();
  }

  public Long getCorruptBlocks() {
    return metrics.getCorruptBlocks();
  }

  public Long getMissingBlocks() {
    return metrics.getMissingBlocks();
  }

  public Long getUnderReplicatedBlocks() {
    return metrics.getUnderReplicatedBlocks();
  }

  public Long getPendingDeletionBlocks() {
    return metrics.getPendingDeletionBlocks();
  }

  public Long getExcessBlocks() {
    return metrics.getExcessBlocks();
  }

  public Long getExpiredHeartbeats() {
    return metrics.getExpiredHeartbeats();
  }

  public Long getTotalLoad() {
    return metrics.getTotalLoad();
  }

  public Long getPendingReplicationBlocks() {
    return metrics.getPendingReplicationBlocks();
  }

  public Long getScheduledReplicationBlocks() {
    return metrics.getScheduledReplicationBlocks();
  }

  public Long getBlockCapacity() {
    return metrics.getBlockCapacity();
  }

  public Long getTotalFiles() {
    return metrics.getFilesTotal();
  }

}
