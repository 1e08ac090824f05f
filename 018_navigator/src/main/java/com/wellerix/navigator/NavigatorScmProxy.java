/*
 * Polls the management server's descriptor through PollingScmProxy. On each descriptor change it
 * rebuilds the event trackers of all services and replaces the IPC endpoint's set with them.
 */
package com.wellerix.navigator;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.DefaultsDescriptorFragment;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the management server's descriptor: the activity poller reads the services from it,
 * and on every change the event trackers configured for the services' audits (parameter
 * "navigator_event_tracker") are handed to the IPC endpoint.
 */
public class NavigatorScmProxy extends PollingScmProxy {
  private static final Logger LOG = LoggerFactory.getLogger(NavigatorScmProxy.class);

  /**
   * Name of the per-service parameter whose value is a TrackerConfig written in JSON.
   */
  static final String EVENT_TRACKER_CONFIG = "navigator_event_tracker";

  private final NavigatorIPCImpl ipcServer;
  private final ObjectMapper mapper = new ObjectMapper();

  public NavigatorScmProxy(NavigatorOptions opts, NavigatorIPCImpl ipcServer)
      throws IOException, NoSuchAlgorithmException {
    // Timeout and poll interval are handed to the superclass as Durations built from the seconds
    // in the options, along with the defaults and descriptor fragments and their hashes.
    super(opts.scmUrl, opts.scmUser, opts.scmPassword,
        Duration.standardSeconds(opts.scmTimeoutSeconds),
        Duration.standardSeconds(opts.scmPollSeconds),
        ImmutableMap.of(
            AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS,
            new DefaultsDescriptorFragment().getFragmentAndHash(),
            AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR,
            new com.wellerix.cmf.descriptors.ScmDescriptorFragment().getFragmentAndHash()),
        null, DO_NOT_FETCH_METRIC_SCHEMA);
    this.ipcServer = ipcServer;
  }

  @Override
  protected void notifyDescriptorChanged() {
    ReadOnlyScmDescriptorPlus scm = getScmDescriptor();
    // While there is no descriptor yet, the trackers already set stay in place.
    if (scm == null) {
      return;
    }
    // A new map is built each time, and setTrackers replaces the whole set, so a service whose
    // parameter is now empty or invalid loses its tracker.
    Map<String, TrackerConfig> trackers = Maps.newHashMap();
    for (ReadOnlyServiceDescriptor service : scm.getServices().values()) {
      String json = scm.getConfigForService(service.getName(), service.getServiceType(),
          service.getServiceVersion(), EVENT_TRACKER_CONFIG);
      if (Strings.isNullOrEmpty(json)) {
        continue;
      }
      try {
        trackers.put(service.getName(), mapper.readValue(json, TrackerConfig.class));
      } catch (IOException e) {
        LOG.warn("Ignoring the invalid event tracker of service {}: {}", service.getName(),
            e.getMessage());
      }
    }
    ipcServer.setTrackers(trackers);
  }
}
