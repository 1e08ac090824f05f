package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.Set;

import org.joda.time.Instant;

/**
 * Provides health and status information for hosts.
 */
public interface HostHealthProvider {

  /**
   * Get the {@link HostStatusModel} of a host at the given instant; currentMode tells whether the
   * current health is wanted.
   */
  public HostStatusModel getHostStatus(HostHandler hostHandler,
                                       DbHost host,
                                       Instant instant,
                                       boolean currentMode);

  /**
   * Given a set of hosts produces a {@link HostHealthAndState} containing the health and status
   * information.
   */
  public HostHealthAndState getHostHealthAndState(ServiceHandlerRegistry registry,
                                                  Set<DbHost> hosts,
                                                  Instant instant,
                                                  boolean currentMode);
}
