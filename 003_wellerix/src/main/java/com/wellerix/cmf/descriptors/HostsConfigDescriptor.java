/*
 * Stores host configuration values at two levels, values applying to every host and overrides
 * keyed by host, and resolves a lookup per-host first, then all-hosts, then the caller's default.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.Preconditions;

import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class HostsConfigDescriptor {
  private SortedMap<String, String>                  allHostsConfigs  = new TreeMap<String, String>();
  private SortedMap<String, SortedMap<String, String>> perHostConfigs = new TreeMap<String, SortedMap<String, String>>();

  public HostsConfigDescriptor() {

  }

  public void addConfig(String attr, String value, String host) {
    // A null host means the value applies to all hosts; otherwise the host's map is created on
    // first use.
    if (host == null) {
      allHostsConfigs.put(attr, value);
    } else {
      SortedMap<String, String> configs = perHostConfigs.get(host);
      if (configs == null) {
        configs = new TreeMap<String, String>();
        perHostConfigs.put(host, configs);
      }
      configs.put(attr, value);
    }
  }

  public String getHostConfig(String hostId, String config, String defaultValue) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(config);
    SortedMap<String, String> hostConfs = perHostConfigs.get(hostId);
    // containsKey rather than a null check, so a per-host entry stored with a null value still
    // wins and returns null. E.g. no host entry and all-hosts "x" gives "x"; both absent gives
    // defaultValue.
    if ((hostConfs != null) && hostConfs.containsKey(config)) {
      return hostConfs.get(config);
    }
    String overRide = getAllHostsConfigs().get(config);
    return overRide == null ? defaultValue : overRide;
  }

  public SortedMap<String, String> getAllHostsConfigs() {
    return allHostsConfigs;
  }

  public SortedMap<String, SortedMap<String, String>> getPerHostConfigs() {
    return perHostConfigs;
  }
}
