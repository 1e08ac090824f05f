/*
 * Manages hosts through the host manager. Creation verifies and copies every incoming host, fills
 * in default ids and passes the copies on. Updates, reads, deletes and config calls are forwarded
 * after light null checks. Metric reads validate the time window with the shared
 * ServicesResourceImpl helper and send interface and storage filters only when their flags are
 * set.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.v1.HostsResource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class HostsResourceImpl implements HostsResource {

  protected final DAOFactory daoFactory;

  public HostsResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * Just checks if the host information is valid or not.
   * @param host the host to validate
   */
  private void verifyHost(ApiHost host) {
    String hostname = host.getHostname();
    Preconditions.checkArgument(hostname != null, "Hostname cannot be null");
    String ipAddress = host.getIpAddress();
    Preconditions.checkArgument(ipAddress != null, "IP address cannot be null");
    // Guava's isInetAddress accepts only literal IPv4 or IPv6 addresses, so a hostname given as
    // the IP is rejected.
    Preconditions.checkArgument(InetAddresses.isInetAddress(ipAddress),
        "IP address must be a valid IP address");
  }

  @Override
  public ApiHostList createHosts(ApiHostList hosts) {
    Preconditions.checkArgument(hosts != null,
        "Hosts cannot be null");
    // Defaults are set on copies, not on the caller's objects. Verification runs inside the same
    // loop before the manager is called, so one invalid host aborts the request before any host is
    // created. A null entry throws NullPointerException in verifyHost.
    List<ApiHost> hostsCopy = Lists.newArrayList();
    for (ApiHost host : hosts.getHosts()) {
      verifyHost(host);
      hostsCopy.add(new ApiHost(host));
    }

    // Fill in default host id and rack id.
    for (ApiHost host : hostsCopy) {
      String hostId = host.getHostId();
      // A missing host id falls back to the hostname, so hostname "node1" with no id is created
      // with id "node1".
      if (hostId == null) {
        host.setHostId(host.getHostname());
      }
      String rackId = host.getRackId();
      // Hosts without a rack id are placed in rack "/default".
      if (rackId == null) {
        host.setRackId("/default");
      }
    }
    return new ApiHostList(daoFactory.newHostManager().createHosts(hostsCopy));
  }

  @Override
  public ApiHost updateHost(String hostId, ApiHost host) {
    Preconditions.checkArgument(hostId != null, "The hostId must be specified");
    Preconditions.checkArgument(host != null, "Host cannot be null");
    return daoFactory.newHostManager().updateHost(hostId, host);
  }

  @Override
  public ApiHostList readHosts(DataView dataView) {
    List<ApiHost> allHosts = daoFactory.newHostManager().getAllHosts(dataView);
    return new ApiHostList(allHosts);
  }

  @Override
  public ApiHost readHost(String hostId) {
    Preconditions.checkArgument(hostId != null, "hostId cannot be null");
    // A single host is always read with the FULL view, whereas readHosts uses the caller's view.
    return daoFactory.newHostManager().getHost(hostId, DataView.FULL);
  }

  @Override
  public ApiHost deleteHost(String hostId) {
    Preconditions.checkArgument(hostId != null, "hostId cannot be null");
    return daoFactory.newHostManager().deleteHost(hostId);
  }

  @Override
  public ApiHostList deleteAllHosts() {
    List<ApiHost> deletedHosts =
        daoFactory.newHostManager().deleteAllHosts();
    return new ApiHostList(deletedHosts);
  }

  @Override
  public ApiConfigList readHostConfig(String hostId, DataView dataView) {
    return daoFactory.newHostManager().getHostConfig(hostId, dataView);
  }

  @Override
  public ApiConfigList updateHostConfig(String hostId, String message,
      ApiConfigList config) {
    // The manager takes config before message, the reverse of this method's parameter order.
    return daoFactory.newHostManager().updateHostConfig(hostId, config, message);
  }

  @Override
  public ApiMetricList getMetrics(String hostId, String from, String to,
                                  boolean queryNw, Set<String> ifs,
                                  boolean queryStorage, Set<String> storageIds,
                                  Set<String> metrics,
                                  DataView dataView) {
    // The end is parsed first because the start of the window is validated against the parsed end
    // date.
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = ServicesResourceImpl.validateMetricWindow(from, toDate);
    // A false queryNw sends null instead of the interface set, and a false queryStorage does the
    // same for storageIds, so each set has effect only with its flag on.
    return daoFactory.newMetricsProvider().getHostMetrics(hostId, fromDate,
        toDate, queryNw ? ifs : null, queryStorage ? storageIds : null, metrics,
        dataView);
    }
}
