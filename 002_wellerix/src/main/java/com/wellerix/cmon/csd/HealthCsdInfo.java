package com.wellerix.cmon.csd;

import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * What health monitoring needs to know of the installed CSDs: a {@link MiniServiceDescriptor} for
 * each. The server fills it at start-up from its CSD repository and then marks it initialized;
 * the monitors fetch it from the server as JSON ({@link #fromJson(String)}).
 */
public class HealthCsdInfo {
  /** By CSD name; a later CSD of the same name replaces the earlier one. */
  private final Map<String, MiniServiceDescriptor> services = Maps.newLinkedHashMap();
  private boolean initialized;

  public synchronized void addService(MiniServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    Preconditions.checkState(!initialized, "Already initialized");
    services.put(service.getName(), service);
  }

  /** Marks the info complete: all installed CSDs have been added. */
  public synchronized void initialized() {
    initialized = true;
  }

  public synchronized boolean isInitialized() {
    return initialized;
  }

  public synchronized List<MiniServiceDescriptor> getServices() {
    return ImmutableList.copyOf(services.values());
  }

  // For JSON.
  private synchronized void setServices(List<MiniServiceDescriptor> services) {
    this.services.clear();
    for (MiniServiceDescriptor service : services) {
      this.services.put(service.getName(), service);
    }
  }

  public static HealthCsdInfo fromJson(String json) {
    return JsonUtil2.valueFromString(HealthCsdInfo.class, json);
  }
}
