/*
 * Parses a ResourceManager applications response stream into ResourceManagerPolledAppInfo and
 * returns its application list. create() returns null on any failure. getApplications() turns a
 * missing apps or apps.app into an empty list, so a caller holding a wrapper never gets null.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerPolledAppInfoWrapper {
  private static final Logger LOG = LoggerFactory.getLogger(ResourceManagerPolledAppInfoWrapper.class);
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
          LOG, Duration.standardMinutes(15));

  private final ResourceManagerPolledAppInfo polledInfo;

  public ResourceManagerPolledAppInfoWrapper(ResourceManagerPolledAppInfo applications) {
    Preconditions.checkNotNull(applications);
    this.polledInfo = applications;
  }

  /**
   * No null check on the stream comes before the try, so any exception here, including the
   * constructor rejecting a JSON null body, is logged and returns null.
   */
  public static ResourceManagerPolledAppInfoWrapper create(InputStream is) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return new ResourceManagerPolledAppInfoWrapper(mapper.readValue(is, ResourceManagerPolledAppInfo.class));
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to parse app info from InputStream: {}", is, e);
      return null;
    }
  }

  public List<ResourceManagerPolledAppInfo.Application> getApplications() {
    if (polledInfo.apps == null) {
      return Collections.emptyList();
    }
    if (polledInfo.apps.app == null) {
      return Collections.emptyList();
    }
    // Returns the parsed list itself, so any change a caller makes to it is seen by later calls.
    return polledInfo.apps.app;
  }

}
