/*
 * Declares host operations: bulk create and delete, listing all hosts or those matching one filter
 * name and value, per-host read and update keyed by host id, host config for one host or for all
 * hosts, maintenance-mode commands and a host's components.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiComponentInfo;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;

import java.util.Collection;
import java.util.List;

/**
 * Interface that defines the Host operations supported by this CDH API Server.
 * 
 */
public interface HostManagerDao {

  public List<ApiHost> createHosts(List<ApiHost> hosts);

  public ApiHost deleteHost(String hostId);

  public List<ApiHost> deleteAllHosts();

  public List<ApiHost> getAllHosts(DataView view);

  public List<ApiHost> getFilteredHosts(String filterName, String filterValue, DataView view);

  public ApiHost getHost(String hostId, DataView view);

  public ApiHost updateHost(String hostId, ApiHost hostInfo);

  public ApiConfigList getHostConfig(String hostId, DataView view);

  /**
   * Config writes take a free-text reason alongside the new list, and return an ApiConfigList like
   * getHostConfig does.
   */
  public ApiConfigList updateHostConfig(String hostId, ApiConfigList config, String reason);

  /**
   * Maintenance-mode changes return an ApiCommand rather than the updated host.
   */
  public ApiCommand enterMaintenanceMode(String hostId);

  public ApiCommand exitMaintenanceMode(String hostId);

  public ApiConfigList getAllHostsConfig(DataView view);

  /**
   * Takes the reason before the config, the reverse of updateHostConfig; the types differ, so a
   * swapped call fails to compile.
   */
  public ApiConfigList updateAllHostsConfig(String reason, ApiConfigList config);

  public Collection<ApiComponentInfo> getHostComponents(String hostId);
}
