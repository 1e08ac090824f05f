/*
 * Parses a ResourceManager nodes response stream into ResourceManagerMetrics, using the
 * org.codehaus mapper that matches that class's annotations, and exposes the result as a public
 * final field.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.io.InputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerMetricsWrapper {
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
          LoggerFactory.getLogger(ResourceManagerMetricsWrapper.class),
          Duration.standardMinutes(15));

  public final ResourceManagerMetrics metrics;

  public ResourceManagerMetricsWrapper(ResourceManagerMetrics metrics) {
    Preconditions.checkNotNull(metrics);
    this.metrics = metrics;
  }

  public static ResourceManagerMetricsWrapper create(InputStream is) {
    // A null stream fails here, outside the try, so it throws instead of returning null; any later
    // parse failure, or a JSON null body rejected by the constructor check, is logged and yields
    // null.
    Preconditions.checkNotNull(is);
    ObjectMapper mapper = new ObjectMapper();
    try {
      return new ResourceManagerMetricsWrapper(mapper.readValue(is, ResourceManagerMetrics.class));
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to parse metrics from InputStream: {}", is, e);
      return null;
    }
  }
}
