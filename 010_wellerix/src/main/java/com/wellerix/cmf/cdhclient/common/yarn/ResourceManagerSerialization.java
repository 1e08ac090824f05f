/*
 * Deserializes a ResourceManager cluster-info JSON stream into a
 * ResourceManagerClusterInfoResponse using one Jackson ObjectMapper held by the instance. A parse
 * failure is logged through the throttled logger and returned to the caller as null rather than
 * thrown.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.InputStream;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerSerialization {
  private final ObjectMapper mapper = new ObjectMapper();
  private static final Logger LOG =
    LoggerFactory.getLogger(ResourceManagerSerialization.class);

  // Use a ThrottlingLogger to prevent large spikes of messages being
  // logged to the log file.
  private final static Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  public ResourceManagerClusterInfoResponse clusterInfoResponse(InputStream is) {
    Preconditions.checkNotNull(is);

    try {
      return mapper.readValue(is, ResourceManagerClusterInfoResponse.class);
    } catch (Exception e) {
      // Every exception ends here, whether from malformed JSON or a failed read, so callers must
      // check the result for null.
      THROTTLED_LOG.warn("Failed to parse cluster info from InputStream: {}", is, e);
      return null;
    }
  }
}
