/*
 * Parses state store metrics JSON into StateStoreMetrics and exposes the live backend count and
 * the backend list, split into host and port. create reads the stream with Jackson; if parsing
 * fails, it logs a throttled warning and returns null, so callers must check for null.
 * getLiveBackendHostnames splits each list entry on ':' and drops any part of the host up to and
 * including '@'.
 */
package com.wellerix.cmf.cdhclient.common.impala;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateStoreMetricsWrapper {
  private static Logger LOG =
      LoggerFactory.getLogger(StateStoreMetricsWrapper.class);

  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  private final StateStoreMetrics metrics;

  @VisibleForTesting
  public StateStoreMetricsWrapper(StateStoreMetrics metrics) {
    Preconditions.checkNotNull(metrics);
    this.metrics = metrics;
  }

  public static StateStoreMetricsWrapper create(InputStream json) {
    Preconditions.checkNotNull(json);
    ObjectMapper mapper = new ObjectMapper();

    try {
      StateStoreMetrics metrics =
          mapper.readValue(json, StateStoreMetrics.class);
      return new StateStoreMetricsWrapper(metrics);
    } catch (Exception e) {
      // The warning tries to include whatever is left unread in the stream after Jackson's
      // attempt. If reading that fails, the warning is logged without the content.
      try {
        THROTTLED_LOG.warn(
            "Could not parse InputStream {} for state store metrics.",
            new Object[] {IOUtils.toString(json), e});
      } catch (IOException ex) {
        THROTTLED_LOG.warn(
            "Could not parse InputStream for state store metrics.", e);
      }
      return null;
    }
  }

  public Long getLiveBackends() {
    return metrics.getLiveBackends();
  }

  /**
   * Hostname and port of a live backend.
   */
  public class HostAndPortStrings {
    public final String hostname;
    public final String port;

    HostAndPortStrings(String hostname, String port) {
      Preconditions.checkNotNull(hostname);
      Preconditions.checkNotNull(port);

      this.hostname = hostname;
      this.port = port;
    }
  }

  /**
   * Parse each entry in the live backends list into a HostAndPortStrings
   * tuple.
   */
  public List<HostAndPortStrings> getLiveBackendHostnames() {
    List<HostAndPortStrings> backends = Lists.newArrayList();
    // When neither the new-format nor the old-format list is present, the result is an empty list
    // rather than null.
    if (metrics.getLiveBackendsList() == null) {
      return backends;
    }

    for (String backend : metrics.getLiveBackendsList()) {
      // Each entry is of the form [krb5principal@]<hostname>:<port>, where
      // the krb5principal is optional.
      String[] parts = backend.split(":");
      // Example: "svc@host1:22000" gives host "host1" and port "22000". The entries "host1" and
      // "host1:" yield a single part, since split drops trailing empty strings, so they are only
      // logged. For "a:1:x", only the first two parts are used: host "a", port "1".
      if (parts.length >= 2) {
        String host = parts[0];
        // Strip out any kerberos part.
        int atIndex = host.indexOf("@");
        if (atIndex != -1) {
          host = host.substring(atIndex + 1);
        }
        backends.add(new HostAndPortStrings(host, parts[1]));
      } else {
        THROTTLED_LOG.warn("Unparseable live backend entry: {}", backend);
      }
    }
    return backends;
  }
}
