/*
 * Exposes hosts to the API layer: creating, reading, filtering and deleting them, editing their
 * rack id, tags and config, toggling maintenance mode, and listing their active components. Most
 * methods look up a DbHost with findHost or cmfEM, delegate changes to operationsManager, and
 * convert results back with modelFactory. Config writes first call beginConfigWork and then
 * updateConfigs on the right container. Single-host reads ask the StatusProvider for that one
 * host, so status and health reports can be attached to the returned ApiHost. Lists returned by
 * createHosts and deleteAllHosts are sorted by hostname.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.HostManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiComponentInfo;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Instant;

public class HostManagerDaoImpl extends ManagerDaoBase implements HostManagerDao {

  protected HostManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Orders hosts by hostname, with a null host compared as the empty string, so null entries sort
   * ahead of every named host.
   */
  private static class HostnameComparator implements Comparator<ApiHost> {
    public int compare(ApiHost a, ApiHost b) {
      String aName = a == null ? "" : a.getHostname();
      String bName = b == null ? "" : b.getHostname();
      return aName.compareTo(bName);
    }
  }

  /**
   * Returns true at the first host that carries a config, and false for a null or config-free
   * list; for [h1 without config, h2 with config] it returns true after checking h2.
   */
  private boolean hostsHaveConfig(List<ApiHost> hosts) {
    if (hosts != null) {
      for (ApiHost host : hosts) {
        if (host.getConfig() != null) {
          return true;
        }
      }
    }

    return false;
  }

  @TxCommit
  public List<ApiHost> createHosts(List<ApiHost> hosts) {
    List<ApiHost> createdHosts = Lists.newArrayList();

    if (hostsHaveConfig(hosts)) {
      // Config work is begun once for the whole batch, and only when some host has config, so
      // updateDbHostConfig below runs inside it.
      operationsManager.beginConfigWork(cmfEM, "API host import config work", false);
    }

    // Each host is converted once its config and tags are applied, so the returned entries hold
    // them.
    for (ApiHost host : hosts) {
      DbHost dbHost = operationsManager.createHost(cmfEM,
          host.getHostId(), host.getHostname(), host.getIpAddress(),
          host.getRackId());

      if (host.getConfig() != null) {
        updateDbHostConfig(dbHost, host.getConfig());
      }

      if (host.getTags() != null) {
        operationsManager.populateHostTags(cmfEM, dbHost, host.getTags());
      }
      // The API model is built after config and tags are applied, using the FULL view.
      createdHosts.add(modelFactory.newHost(dbHost, DataView.FULL));
    }

    // The result is in hostname order, not input order: creating hosts "b" then "a" returns "a"
    // first.
    Collections.sort(createdHosts, new HostnameComparator());
    return createdHosts;
  }

  @TxCommit
  public ApiHost deleteHost(String hostId) {
    DbHost dbHost = findHost(hostId);
    // The API view is captured before deletion, so the caller gets the host as it was just before
    // removal.
    ApiHost host = modelFactory.newHost(dbHost, DataView.FULL);
    operationsManager.deleteHost(cmfEM, dbHost);
    return host;
  }

  @TxCommit
  public List<ApiHost> deleteAllHosts() {
    List<ApiHost> hosts = Lists.newArrayList();
    List<DbHost> dbHosts = cmfEM.findAllHosts();
    for (DbHost dbHost : dbHosts) {
      // Each host is converted before its own deletion, for the same reason as in deleteHost.
      hosts.add(modelFactory.newHost(dbHost, DataView.FULL));
      operationsManager.deleteHost(cmfEM, dbHost);
    }

    Collections.sort(hosts, new HostnameComparator());
    return hosts;
  }

  @TxReadOnly
  public List<ApiHost> getFilteredHosts(String configName, String configValue,
                                        DataView dataView) {
    // The attribute must be a known host config parameter, or an IllegalArgumentException is
    // thrown before any host is read.
    Preconditions.checkNotNull(configName);
    ConfigSpec cfgSpec = serviceHandlerRegistry.getHostHandler().getConfigSpec();
    if (cfgSpec.getParam(configName) == null) {
      throw new IllegalArgumentException("Unknown host configuration attribute '" +
          configName + "'");
    }

    // Matching is exact equality through Objects.equal, so a null configValue selects the hosts
    // whose value for configName is null, and "x" keeps only hosts whose value is "x".
    List<DbHost> filteredDbHosts =  cmfEM.findAllHosts()
        .stream()
        .filter(host -> Objects.equal(configValue, host.getConfigValue(configName)))
        .collect(Collectors.toList());

    return getHostsHelper(filteredDbHosts, dataView);
  }

  @TxReadOnly
  public List<ApiHost> getAllHosts(DataView dataView) {
    List<DbHost> dbHosts = cmfEM.findAllHosts();
    return getHostsHelper(dbHosts, dataView);
  }

  @TxReadOnly
  public ApiHost getHost(String hostId, DataView dataView) {
    checkDataView(dataView);
    DbHost dbHost = findHost(hostId);
    // The status request covers only this host, and the data view decides whether health reports
    // are included.
    StatusProvider.Request request = new StatusProvider.Request.Builder()
        .addHost(dbHost)
        .setIncludeHealthReports(includeHealthReports(dataView))
        .build();
    StatusProvider.Response response =
        getStatusProvider().getStatus(serviceHandlerRegistry, request,
            new Instant(), true);
    // Status and report are looked up by the same DbHost key used in the request; a missing entry
    // comes back as null and is passed on as is.
    return modelFactory.newHost(dbHost,
        response.getHosts().get(dbHost),
        response.getHostReports().get(dbHost),
        dataView);
  }

  @TxCommit
  public ApiHost updateHost(String hostId, ApiHost host) {
    Preconditions.checkArgument(host != null, "Host cannot be null");
    Preconditions.checkArgument(hostId != null,
        "The hostId must be specified");
    DbHost dbHost = findHost(hostId);

    // Set rack id if requested
    String newRackId = host.getRackId();
    // Only fields present in the request are applied, so a null rack id leaves the current one
    // unchanged.
    if (newRackId != null) {
      operationsManager.setHostRackId(cmfEM, dbHost.getHostId(), newRackId);
    }

    // Set tags if requested.
    if (CollectionUtils.isNotEmpty(host.getTags())) {
      // A null or empty tag list leaves the host's tags untouched, so this path cannot clear tags.
      operationsManager.populateHostTags(cmfEM, dbHost, host.getTags());
    }

    StatusProvider.Request request = new StatusProvider.Request.Builder()
        .addHost(dbHost)
        .setIncludeHealthReports(ApiVersionContext.getVersion() >= 11)
        .build();
    StatusProvider.Response response = getStatusProvider().
        getStatus(serviceHandlerRegistry, request, new Instant(), true);
    return modelFactory.newHost(dbHost,
        response.getHosts().get(dbHost),
        response.getHostReports().get(dbHost),
        DataView.FULL);
  }

  @TxReadOnly
  public ApiConfigList getHostConfig(String hostId, DataView dataView) {
    checkDataView(dataView);
    DbHost dbHost = findHost(hostId);
    HostHandler handler = serviceHandlerRegistry.getHostHandler();
    ValidationCollection validation = null;
    // Validation is computed only for the FULL view; any other view passes null validation to
    // populateConfigList.
    if (dataView == DataView.FULL) {
      validation = handler.validateModel(
          serviceHandlerRegistry, dbHost);
    }
    ValidationContext context = ValidationContext.of(dbHost);
    return modelFactory.populateConfigList(new ApiConfigList(),
        context,
        dbHost.getConfigs(), handler.getConfigSpec(),
        validation, dataView, null, Enums.ConfigScope.HOST);
  }

  /**
   * Writes the given configs to the host's own config container and returns the stored host
   * configs as a SUMMARY view without validation; callers begin config work before calling it.
   */
  private ApiConfigList updateDbHostConfig(DbHost dbHost, ApiConfigList config) {
    ConfigSpec cspec = serviceHandlerRegistry.getHostHandler().getConfigSpec();
    updateConfigs(dbHost, null, null, null,
        dbHost.getConfigContainer(),
        cspec, config);
    ValidationContext context = ValidationContext.of(dbHost);
    return modelFactory.populateConfigList(new ApiConfigList(),
        context,
        dbHost.getConfigs(), cspec,
        null, DataView.SUMMARY, null, Enums.ConfigScope.HOST);
  }

  @TxCommit
  public ApiConfigList updateHostConfig(String hostId, ApiConfigList config,
      String message) {
    DbHost dbHost = findHost(hostId);
    if (message == null) {
      // The default message names the host, for example "Host 'h1' config update from API."
      message = String.format(
          "Host '%s' config update from API.", hostId);
    }
    operationsManager.beginConfigWork(cmfEM, message, false);
    return updateDbHostConfig(dbHost, config);
  }

  @TxCommit
  public ApiCommand enterMaintenanceMode(String hostId) {
    DbHost dbHost = findHost(hostId);
    operationsManager.enterMaintenanceMode(cmfEM, dbHost);
    return modelFactory.newSynchronousCommand("Enter Maintenance Mode", true,
        null, null, null, dbHost);
  }

  @TxCommit
  public ApiCommand exitMaintenanceMode(String hostId) {
    DbHost dbHost = findHost(hostId);
    operationsManager.exitMaintenanceMode(cmfEM, dbHost);
    return modelFactory.newSynchronousCommand("Exit Maintenance Mode", true,
        null, null, null, dbHost);
  }

  @TxReadOnly
  public ApiConfigList getAllHostsConfig(DataView dataView) {
    checkDataView(dataView);
    // Reads the config container shared by all hosts rather than any single host's configs, which
    // is why the scope is CONFIG_CONTAINER.
    DbConfigContainerConfigProvider provider = cmfEM.getHostsConfigProvider();
    ValidationCollection validation = null;
    HostHandler handler = serviceHandlerRegistry.getHostHandler();
    if (dataView == DataView.FULL) {
      validation = handler.validateModel(
          serviceHandlerRegistry, provider);
    }
    ValidationContext context = ValidationContext.of(provider.getConfigContainer());
    return modelFactory.populateConfigList(new ApiConfigList(),
        context,
        provider.getImmutableConfigs(), handler.getConfigSpec(),
        validation, dataView, null, Enums.ConfigScope.CONFIG_CONTAINER);
  }

  @TxCommit
  public ApiConfigList updateAllHostsConfig(String message, ApiConfigList configs) {
    DbConfigContainerConfigProvider provider = cmfEM.getHostsConfigProvider();
    if (message == null) {
      message = "All hosts config update from API.";
    }
    operationsManager.beginConfigWork(cmfEM, message, false);

    ConfigSpec cspec = serviceHandlerRegistry.getHostHandler().getConfigSpec();
    // No host is passed, so the updates land on the shared hosts container instead of a host's own
    // configs.
    updateConfigs(null, null, null, null,
        provider.getConfigContainer(),
        cspec, configs);
    ValidationContext context = ValidationContext.of(provider.getConfigContainer());
    return modelFactory.populateConfigList(new ApiConfigList(),
        context, provider.getConfigContainer().getImmutableConfigs(), cspec,
        null, DataView.SUMMARY, null, Enums.ConfigScope.CONFIG_CONTAINER);
  }

  @TxReadOnly
  public Collection<ApiComponentInfo> getHostComponents(final String hostId) {
    DbHost dbHost = findHost(hostId);
    // Each active component is converted in turn, so the returned list follows the collection's
    // iteration order.
    Collection<ComponentInfo> components = dbHost.safeGetActiveComponents();
    List<ApiComponentInfo> componentsList = Lists.newArrayList();
    for (ComponentInfo ci : components) {
      ApiComponentInfo ai = modelFactory.getComponentVersion(ci);
      componentsList.add(ai);
    }
    return componentsList;
  }

}
