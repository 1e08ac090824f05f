package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.wellerix.cmf.cdhclient.jmx.CDHCapitalizationStrategy;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A convenience wrapper for an {@code IPCLoggerChannel} bean.
 */
public class IPCLoggerChannelWrapper {

  /**
   * Backing logger for THROTTLED_LOG below; nothing in this class logs to it directly.
   */
  private static Logger LOG = LoggerFactory.getLogger(IPCLoggerChannelWrapper.class);

  /**
   * Throttled to one message per 30 minutes, so a metrics endpoint that keeps returning bad JSON
   * does not flood the log.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final Pattern MODELER_TYPE_PATTERN =
      Pattern.compile("^IPCLoggerChannel-(.+)-(\\d+)$");
  private static int MODELER_TYPE_PATTERN_IP_INDEX = 1;
  private static int MODELER_TYPE_PATTERN_PORT_INDEX = 2;

  private static final PropertyNamingStrategy strategy =
      new CDHCapitalizationStrategy() {
        // Only these three bean properties get fixed JSON names. Every other property falls
        // through to the inherited conversion.
        protected String convert(String input) {
          if (input == null || input.length() == 0) {
            return input;
          }
          if (input.equals("hostname")) return "tag.Hostname";
          if (input.equals("isOutOfSync")) return "tag.IsOutOfSync";
          // Returned as is so the inherited conversion cannot rename it; the address parsing below
          // depends on this field.
          if (input.equals("modelerType")) return "modelerType";
          return super.convert(input);
        }
      };

  private final IPCLoggerChannel channel;

  /**
   * Instantiate a new IPCLoggerChannelWrapper.
   *
   * @param channel the underlying IPCLoggerChannel bean
   */
  protected IPCLoggerChannelWrapper(IPCLoggerChannel channel) {
    Preconditions.checkNotNull(channel);
    this.channel = channel;
  }

  /**
   * Creates a new IPCLoggerChannelWrapper from a JSON-encoded string.
   *
   * @param json the JSON string
   * @return the new wrapper, or null if the JSON could not be parsed
   */
  public static IPCLoggerChannelWrapper create(String json) {
    // A null argument throws. Unparseable input returns null instead.
    Preconditions.checkNotNull(json);
    ObjectMapper mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(strategy);

    try {
      return new IPCLoggerChannelWrapper(
          mapper.readValue(json, IPCLoggerChannel.class)
      );
    } catch (Exception e) {
      // Any parse or mapping failure is logged and turned into null, so callers must check the
      // result.
      THROTTLED_LOG.warn("Failed to parse JSON: {}", json, e);
      return null;
    }
  }

  /**
   * Is the channel out of sync?
   *
   * @return Boolean.TRUE if out of sync; Boolean.FALSE otherwise
   */
  public Boolean isOutOfSync() {
    return this.channel.getIsOutOfSync();
  }

  /**
   * Get the JournalNode's hostname.
   */
  public String getHostname() {
    return this.channel.getHostname();
  }

  /**
   * Get the number of queued edits.
   */
  public Long getQueuedEditsSize() {
    return this.channel.getQueuedEditsSize();
  }

  /**
   * Get the lag time in milliseconds.
   */
  public Long getLagTimeMillis() {
    return this.channel.getLagTimeMillis();
  }

  /**
   * Get the current lag in transactions.
   */
  public Long getCurrentLagTxns() {
    return this.channel.getCurrentLagTxns();
  }

  /**
   * Returns null when the bean has no modelerType. A non-null matcher still has to be checked with
   * matches().
   */
  private Matcher matchModelerType() {
    String modelerType = this.channel.getModelerType();
    if (modelerType == null) {
      return null;
    }
    return MODELER_TYPE_PATTERN.matcher(modelerType);
  }

  /**
   * Get the JournalNode's IP address.
   *
   * @return the IP address of the JournalNode
   */
  public String getIpAddress() {
    // The JournalNode IPC Address is encoded into the Bean name (and therefore
    // is available via the Modeler Type). We can parse this as a last-ditch
    // effort.

    Matcher m = matchModelerType();
    if (m != null && m.matches()) {
      return m.group(MODELER_TYPE_PATTERN_IP_INDEX);
    }
    return null;
  }

  /**
   * Get the JournalNode's port.
   *
   * @return the port of the JournalNode's JournalProtocol service
   */
  public Integer getPort() {
    // The JournalNode IPC Address is encoded into the Bean name (and therefore
    // is available via the Modeler Type). We can parse this as a last-ditch
    // effort.

    Matcher m = matchModelerType();
    if (m != null && m.matches()) {
      try {
        // A digit run too long for an int throws NumberFormatException. That case is logged and
        // yields null.
        return Integer.valueOf(m.group(MODELER_TYPE_PATTERN_PORT_INDEX));
      } catch (Exception e) {
        THROTTLED_LOG.warn("Failed to parse port: {}", channel.getModelerType(), e);
        return null;
      }
    }
    return null;
  }
}
