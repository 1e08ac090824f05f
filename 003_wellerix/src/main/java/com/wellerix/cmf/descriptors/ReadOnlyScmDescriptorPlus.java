package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.wellerix.enterprise.config.SMONDerivedConfigs;
import com.wellerix.enterprise.config.TemplateConstants;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a base ReadOnlyScmDescriptor and adds lookup, name service and derived-config helpers.
 * Lazily built indexes and the per-service override caches are filled once and never refreshed, so
 * an instance reflects the base as it stood at first use.
 */
public class ReadOnlyScmDescriptorPlus implements ReadOnlyScmDescriptor,
    ReadOnlyConfigDescriptorPlus {

  /**
   * Prefix for canary test file names.
   */
  public static final String CANARY_FILE_NAME_PREFIX = ".canary_file_";

  /**
   * Random source for the suffix of canary test file names.
   */
  protected static final Random random = new Random();

  /**
   * All plain descriptor calls delegate here; the constructor rejects null.
   */
  private final ReadOnlyScmDescriptor base;
  /**
   * Lazily built with double-checked locking. The fields are not volatile, so the write of the
   * finished map or set is the only publication step.
   */
  private Set<String> activeRacks;
  private Set<String> activeClusters;
  private Map<String, ReadOnlyHostDescriptor> hostsByNameOrIp;
  private Map<String, ReadOnlyRoleDescriptor> roles;
  /**
   * Keyed by service name only. Whichever overrides config name is asked for first for a service
   * is the one cached, and later calls with another name get that same parsed result.
   */
  private final Cache<String, MapConfiguration> derivedConfigs;
  /**
   * Keyed by service name only, like derivedConfigs, so the first config name requested per
   * service wins.
   */
  private final Cache<String, MapConfiguration> clientConfigOverrides;
  private static final Logger LOG = LoggerFactory.getLogger(ReadOnlyScmDescriptorPlus.class);

  /**
   * Limits repeated warnings, such as unparsable overrides, to one per message every 15 minutes.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * The string to look for in the leaderServes configuration parameter value. The parameter is set to "yes"
   * in order to denote that the leader does participate in serving the quorum.
   */
  private static final String LEADER_SERVES_ENABLED = "yes";

  /**
   * Constant representing that uptime information was not available for a given role.
   */
  public static final long NO_UPTIME_INFORMATION = -1L;

  public ReadOnlyScmDescriptorPlus(ReadOnlyScmDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    this.base = descriptor;
    // Caches have no size or expiry bound; they live as long as this descriptor.
    this.derivedConfigs = CacheBuilder.newBuilder().build();
    this.clientConfigOverrides = CacheBuilder.newBuilder().build();
  }

  /**
   * Searches the given scmDescriptor for a service with the specified type. Return the first
   * match, or null if none found.
   */
  public ReadOnlyServiceDescriptor findSingletonService(String requestedServiceType) {
    Map<String, ReadOnlyServiceDescriptor> services = getServices();
    if (services == null) {
      return null;
    }
    for (ReadOnlyServiceDescriptor serviceDescriptor : services.values()) {
      String serviceType = serviceDescriptor.getServiceType();
      // Service types are assumed non-null; a null type throws here.
      if (serviceType.equals(requestedServiceType)) {
        return serviceDescriptor;
      }
    }
    return null;
  }

  /**
   * Searches the given scmDescriptor for the management service.
   */
  public ReadOnlyServiceDescriptor findMgmtService() {
    return findSingletonService("MGMT");
  }

  /**
   * Hosts provide an interface to lookup by name and IP. IPs and hostnames need to be unique.
   * On first use, build a map of all hosts keyed by hostname and IP.
   */
  public ReadOnlyHostDescriptor getHostByNameOrIp(String nameOrIp) {
    // The map is built into a local and assigned only when complete, so a reader never sees a
    // partial map.
    if (hostsByNameOrIp == null) {
      synchronized (this) {
        if (hostsByNameOrIp == null) {
          Map<String, ReadOnlyHostDescriptor> hosts = Maps.newHashMap();
          for (ReadOnlyHostDescriptor host : getHosts().values()) {
            // Names and IPs share one key space. If a host's name equals another host's IP, or
            // there are duplicates, the later host in iteration order wins.
            hosts.put(host.getName(), host);
            hosts.put(host.getIpAddress(), host);
          }
          hostsByNameOrIp = hosts;
        }
      }
    }
    return hostsByNameOrIp.get(nameOrIp);
  }

  /**
   * Returns the IP address of the host associated with a given role.
   */
  public String getIp(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getHost(role).getIpAddress();
  }

  public String getHostname(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getHost(role).getName();
  }

  public String getRackId(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getHost(role).getRackId();
  }

  public Release getVersion(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getService(role).getServiceVersion();
  }

  public String getServiceType(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getService(role).getServiceType();
  }

  /**
   * Searches the given serviceDescriptor for a role with the specified type running on
   * the specified host. Return the first match, or null if none found.
   * The running matching role can be found even if the host is in maintenance mode.
   */
  public ReadOnlyRoleDescriptor findRole(ReadOnlyServiceDescriptor service, String roleType,
                                         String hostName) {
    ReadOnlyHostDescriptor host = getHostByNameOrIp(hostName);
    if (host == null) {
      return null;
    }

    ReadOnlyRoleDescriptor role = null;
    for (String roleName : host.getRoles()) {
      // Only roles of the given service are matched, even though the host may carry roles of other
      // services.
      ReadOnlyRoleDescriptor candidate = service.getRoles().get(roleName);
      if (candidate != null && candidate.getRoleType().equals(roleType)) {
        // Break out if we find a match
        role = candidate;
        break;
      }
    }
    return role;
  }

  /**
   * Searches the given serviceDescriptor for a role with the specified type.
   * Return the first match, or null if none found.
   */
  public ReadOnlyRoleDescriptor findSingletonRole(ReadOnlyServiceDescriptor service,
                                                  String roleType) {
    for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
      if (role.getRoleType().equals(roleType)) {
        // Break out if we find a match
        return role;
      }
    }
    return null;
  }

  /**
   * Searches the management service for a role with the specified type.
   * Returns the first match, or null if none found.
   */
  public ReadOnlyRoleDescriptor findMgmtServiceSingletonRole(String roleType) {
    ReadOnlyServiceDescriptor serviceDescriptor = findMgmtService();
    if (serviceDescriptor == null) {
      return null;
    }
    return findSingletonRole(serviceDescriptor, roleType);
  }

  /**
   * Given a roleName, it searches the services roles,
   * to return the roles service.
   */
  public ReadOnlyServiceDescriptor findServiceForRoleName(String roleName) {
    ReadOnlyRoleDescriptor role = getRoles().get(roleName);
    if (role == null) {
      return null;
    }
    String serviceName = role.getServiceName();
    return getServices().get(serviceName);
  }

  /**
   * Returns the roles of the service filtered by the specified role type (e.g. NAMENODE).
   */
  static public Collection<ReadOnlyRoleDescriptor> getRolesByType(
      ReadOnlyServiceDescriptor service,
      final String roleType) {

    final Collection<ReadOnlyRoleDescriptor> all = service.getRoles().values();

    Predicate<ReadOnlyRoleDescriptor>
        matchRolePredicate =
        new Predicate<ReadOnlyRoleDescriptor>() {

          @Override
          public boolean apply(ReadOnlyRoleDescriptor descriptor) {
            if (null == descriptor) {
              return false;
            }
            return descriptor.getRoleType().equals(roleType);
          }
        };

    // Collections2.filter returns a live view over the service's roles, not a copy; changes in the
    // underlying map show through.
    return Collections2.filter(all, matchRolePredicate);
  }

  /**
   * Returns the running roles of the service filtered by the specified role type (e.g. NAMENODE).
   */
  public static Collection<ReadOnlyRoleDescriptor> getRunningRolesByType(
      ReadOnlyServiceDescriptor service,
      final String roleType) {

    final Collection<ReadOnlyRoleDescriptor> all = service.getRoles().values();

    Predicate<ReadOnlyRoleDescriptor>
        matchRolePredicate =
        new Predicate<ReadOnlyRoleDescriptor>() {

          @Override
          public boolean apply(ReadOnlyRoleDescriptor descriptor) {
            if (null == descriptor) {
              return false;
            }
            if (!descriptor.getRoleType().equals(roleType)) {
              return false;
            } else if (!descriptor.getConfiguredStatus().generatesMetrics()) {
              return false;
            }
            return true;
          }
        };

    return Collections2.filter(all, matchRolePredicate);
  }

  /**
   * Returns the running services filtered by the given serviceType and major version.
   * A majorVersion of 0 matches any version.
   */
  public Collection<ReadOnlyServiceDescriptor> getRunningServicesByTypeAndVersion(
      final String serviceType,
      final long majorVersion) {

    final Collection<ReadOnlyServiceDescriptor> all = getServices().values();

    Predicate<ReadOnlyServiceDescriptor>
        matchServicePredicate =
        new Predicate<ReadOnlyServiceDescriptor>() {

          @Override
          public boolean apply(ReadOnlyServiceDescriptor descriptor) {
            if (null == descriptor) {
              return false;
            } else if ((0 != majorVersion) && (descriptor.getServiceVersion().major() != majorVersion)) {
              return false;
            } else if (!descriptor.getConfiguredStatus().generatesMetrics()) {
              return false;
            } else if (!descriptor.getServiceType().equals(serviceType)) {
              return false;
            }
            return true;
          }
        };

    return Collections2.filter(all, matchServicePredicate);
  }

  @Override
  public SortedMap<Long, ReadOnlyClusterDescriptor> getClusters() {
    return base.getClusters();
  }

  @Override
  public SortedMap<String, ReadOnlyServiceDescriptor> getServices() {
    return base.getServices();
  }

  @Override
  public SortedMap<String, ReadOnlyHostDescriptor> getHosts() {
    return base.getHosts();
  }

  @Override
  public String getConfigForService(String serviceName, String serviceType, Release serviceVersion,
                                    String configTemplateName) {
    return base.getConfigForService(serviceName, serviceType, serviceVersion,
        configTemplateName);
  }

  /**
   * Returns a {@link Work.WorkListSetting} instance for the given parameters. If the server side
   * value is unknown (invalid), logs a warning message, and returns {@link Work.WorkListSetting#NONE}
   */
  public Work.WorkListSetting getWorkListSettingForService(String serviceName, String serviceType,
                                                           Release serviceVersion,
                                                           String configTemplateName) {
    String listSetting = getConfigForService(serviceName, serviceType, serviceVersion,
        configTemplateName);
    try {
      // valueOf throws on null and on unknown names; both fall back to NONE.
      return Work.WorkListSetting.valueOf(listSetting);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Unknown visibility setting: " + listSetting + " for service "
          + serviceName + ". Effective visibility setting is none", e);
      return Work.WorkListSetting.NONE;
    }
  }

  @Override
  public String getConfigForRole(String roleName, String serviceType, String roleType,
                                 Release serviceVersion, String configTemplateName) {
    return base.getConfigForRole(roleName, serviceType, roleType,
        serviceVersion, configTemplateName);
  }

  @Override
  public String getPrincipalForRole(String roleName, String principalType) {
    return base.getPrincipalForRole(roleName, principalType);
  }

  @Override
  public String getConfigForHost(String hostId, String configName) {
    return base.getConfigForHost(hostId, configName);
  }

  public int getInt(ReadOnlyRoleDescriptor role, String configTemplateName) {
    // Throws NumberFormatException when the config is missing or not an integer; use safeGetInt
    // for a default.
    return Integer.parseInt(getString(role, configTemplateName));
  }

  private boolean getBoolean(ReadOnlyRoleDescriptor role, String configTemplateName) {
    return Boolean.parseBoolean(getString(role, configTemplateName));
  }

  private String getString(ReadOnlyRoleDescriptor role, String configTemplateName) {
    return getConfigForRole(role.getName(), getServiceType(role), role.getRoleType(), getVersion(role), configTemplateName);
  }

  public int safeGetInt(ReadOnlyRoleDescriptor role, String configTemplateName, int defaultValue) {
    String valueString = getConfigForRole(role.getName(), getServiceType(role), role.getRoleType(), getVersion(role),
        configTemplateName);
    if (valueString == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(valueString);
    } catch (NumberFormatException ex) {
      LOG.warn("Cannot convert value {} to a number for role: {}. Exception: {}",
          new Object[]{valueString, role.getName(), ex.toString()});
      return defaultValue;
    }
  }

  public long safeGetLong(ReadOnlyRoleDescriptor role, String configTemplateName, long defaultValue) {
    String valueString = getConfigForRole(role.getName(), getServiceType(role), role.getRoleType(), getVersion(role),
        configTemplateName);
    if (valueString == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(valueString);
    } catch (NumberFormatException ex) {
      LOG.warn("Cannot convert value {} to a number for role: {}. Exception: {}",
          new Object[]{valueString, role.getName(), ex.toString()});
      return defaultValue;
    }
  }

  /**
   * Retrieve the specified name service name that this role belongs to.
   * Presently, only NAMENODE and SECONDARYNAMENODE roles belong to a name services. The name service name is
   * encoded in their configuration.
   *
   * @return the name service name, or non-federated constant if this is not a name node or secondary name node
   * or if the request role does not belong to a name service in the context of federation.
   */
  public String getNameServiceName(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);

    String nameServiceName = null;
    if (role.getRoleType().equals("NAMENODE")) {
      // we can pull this information straight away from the role configuration
      nameServiceName = getConfigForRole(role.getName(), "HDFS", role.getRoleType(),
          getVersion(role), "dfs_federation_namenode_nameservice");
    } else if (role.getRoleType().equals("SECONDARYNAMENODE")) {
      // the secondary name node's configuration names the name service it checkpoints
      nameServiceName = getConfigForRole(role.getName(), "HDFS", role.getRoleType(),
          getVersion(role), "dfs_secondarynamenode_nameservice");
    }

    // Both a missing config and a role that is neither NAMENODE nor SECONDARYNAMENODE map to the
    // non-federated token.
    return nameServiceName == null ? "__cloudera__internal__no_nameservice__" : nameServiceName;
  }

  /**
   * Constructs a name for a service name + name service name pair suitable for a tsIDName.
   * Basically, it creates a name that follows $service_name:$name_service_name convention.
   * <p/>
   * If the given name service is the non-federated name service, the service name is returned as is.
   */
  public static String constructNameServiceTSIDName(String serviceName, String nameServiceName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(nameServiceName);

    if (nameServiceName.equals("__cloudera__internal__no_nameservice__")) {
      return serviceName;
    }
    // For example, "hdfs1" with name service "ns1" gives "hdfs1:ns1".
    return serviceName + ":" + nameServiceName;
  }

  public static String deconstructNameServiceTSIDName(String serviceName, String tsIDName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(tsIDName);

    if (tsIDName.equals(serviceName)) {
      return "__cloudera__internal__no_nameservice__";
    }

    // Assumes tsIDName starts with serviceName plus ":". For example, "hdfs1:ns1" with "hdfs1"
    // gives "ns1".
    return tsIDName.substring(serviceName.length() + 1);
  }

  public static boolean isServiceNameHDFSNameServiceFormat(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    // A colon at index 0 or 1 does not count. For example, "a:b" returns false, while "ab:c"
    // returns true.
    return serviceName.indexOf(':') > 1;
  }

  public static String getServiceNameForNameServiceTSIDName(String nameServiceTSIDName) {
    Preconditions.checkState(isServiceNameHDFSNameServiceFormat(nameServiceTSIDName));
    return nameServiceTSIDName.split(":")[0];
  }

  public static String getNameServiceNameForNameServiceTSIDName(String nameServiceTSIDName) {
    Preconditions.checkState(isServiceNameHDFSNameServiceFormat(nameServiceTSIDName));
    // Takes only the text between the first and second colon; anything after a further colon is
    // dropped.
    return nameServiceTSIDName.split(":")[1];
  }

  public boolean containsNameServices(ReadOnlyServiceDescriptor service) {
    Set<String> nameServices = getNameServices(service);
    // The removal mutates the key set returned by getNameNodesByNameService. This is safe only
    // because that map is freshly built on each call.
    nameServices.remove("__cloudera__internal__no_nameservice__");
    return !nameServices.isEmpty();
  }

  /**
   * Gets the name services for the HDFS service.
   *
   * @return Name services.
   */
  public Set<String> getNameServices(ReadOnlyServiceDescriptor service) {
    return getNameNodesByNameService(service).keySet();
  }

  /**
   * Gets the name nodes, organized by name service. If name services are not enabled for the service,
   * the mapping will default to the non-federated name service token
   * which will be used as the mapping for all name nodes.
   *
   * @param service The HDFS service.
   * @return Mapping of name service to a set of NameNode descriptors for that service.
   */
  public Map<String, Set<ReadOnlyRoleDescriptor>> getNameNodesByNameService(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    Preconditions.checkState(service.getServiceType().equals("HDFS"));

    Map<String, Set<ReadOnlyRoleDescriptor>> ns2nameNodes = Maps.newHashMap();

    // build our map of name service name to name nodes
    for (ReadOnlyRoleDescriptor nameNode : getRolesByType(service, "NAMENODE")) {
      String ns = getNameServiceName(nameNode);
      Set<ReadOnlyRoleDescriptor> nameNodes = ns2nameNodes.get(ns);
      if (nameNodes == null) {
        nameNodes = Sets.newHashSet();
        ns2nameNodes.put(ns, nameNodes);
      }
      nameNodes.add(nameNode);
    }

    return ns2nameNodes;
  }

  /**
   * Gets the running name nodes for the specified name service of this service.
   *
   * @param nameService Name service.
   * @return Name node descriptors.
   */
  public Collection<ReadOnlyRoleDescriptor> getRunningNameNodesForNameService(ReadOnlyServiceDescriptor service,
                                                                              String nameService) {
    Preconditions.checkNotNull(service);
    Preconditions.checkState(service.getServiceType().equals("HDFS"));
    Preconditions.checkNotNull(nameService);

    if (nameService.equals("__cloudera__internal__no_nameservice__")) {
      return getRunningRolesByType(service, "NAMENODE");
    }

    Set<ReadOnlyRoleDescriptor> nameNodes = Sets.newHashSet();
    for (ReadOnlyRoleDescriptor nameNode : getRunningRolesByType(service, "NAMENODE")) {
      // In the federated case, a new set is returned instead of a live view.
      if (getNameServiceName(nameNode).equals(nameService)) {
        nameNodes.add(nameNode);
      }
    }
    return nameNodes;
  }

  /**
   * Retrieves the checkpointing node for the request name node in the request service for the requested name
   * service.
   *
   * @param service     the HDFS service
   * @param nameNode    a name node
   * @param nameService the name service of the specified name node
   * @return the checkpointing node for the request name node in the request service for the requested name
   * or null if none exists
   */
  public ReadOnlyRoleDescriptor getCheckpointingNodeForNameNode(ReadOnlyServiceDescriptor service,
                                                                ReadOnlyRoleDescriptor nameNode,
                                                                String nameService) {
    Preconditions.checkNotNull(service);
    Preconditions.checkState(service.getServiceType().equals("HDFS"));
    Preconditions.checkNotNull(nameService);

    for (String roleType : ImmutableSet.of("NAMENODE", "SECONDARYNAMENODE")) {
      for (ReadOnlyRoleDescriptor role : getRolesByType(service, roleType)) {
        // With the non-federated token, any other NAMENODE or SECONDARYNAMENODE of the service
        // qualifies. NAMENODE roles are searched before SECONDARYNAMENODE roles.
        if (nameService.equals("__cloudera__internal__no_nameservice__") ||
            nameService.equals(getNameServiceName(role))) {
          if (!role.equals(nameNode)) {
            return role;
          }
        }
      }
    }

    return null;
  }

  @Override
  public String getConfigForService(
      String serviceName,
      String serviceType,
      Release serviceVersion,
      String configTemplateName,
      String defaultValue) {
    String value = base.getConfigForService(serviceName, serviceType, serviceVersion, configTemplateName);
    if (null == value) {
      value = defaultValue;
    }

    return value;
  }

  /**
   * Returns a lookup table from role name to role descriptors for all roles in
   * this cluster
   */
  public Map<String, ReadOnlyRoleDescriptor> getRoles() {
    if (roles == null) {
      synchronized (this) {
        if (roles == null) {
          Map<String, ReadOnlyRoleDescriptor> rolesMap = Maps.newHashMap();
          for (ReadOnlyServiceDescriptor service : getServices().values()) {
            rolesMap.putAll(service.getRoles());
          }
          roles = rolesMap;
        }
      }
    }
    return roles;
  }

  public NameNodeConfigs getNameNodeConfigs(ReadOnlyServiceDescriptor hdfs,
                                            ReadOnlyRoleDescriptor nameNode) {
    Preconditions.checkNotNull(nameNode);
    Preconditions.checkState(nameNode.getRoleType().equals(
        "NAMENODE"));

    String httpsCfg = getConfigForService(hdfs.getName(), hdfs.getServiceType(),
        hdfs.getServiceVersion(), TemplateConstants.getHadoopSSLEnabledTemplateName("HDFS"));
    String securityCfg = getConfigForService(hdfs.getName(), hdfs.getServiceType(),
        hdfs.getServiceVersion(), "hadoop_security_authentication");
    String rpcProtection = getConfigForService(hdfs.getName(), hdfs.getServiceType(),
        hdfs.getServiceVersion(), "hadoop_rpc_protection");
    String dfsTimeoutMs = getConfigForService(hdfs.getName(), hdfs.getServiceType(),
        hdfs.getServiceVersion(), "dfs_image_transfer_timeout");

    boolean isSecure = "kerberos".equals(securityCfg);

    return new NameNodeConfigs(getHostname(nameNode),
        getInt(nameNode, "dfs_http_port"),
        getInt(nameNode, "dfs_https_port"),
        getInt(nameNode, "namenode_port"),
        getPrincipalForRole(nameNode.getName(), "kerberos_principal_role"),
        Long.parseLong(dfsTimeoutMs),
        isSecure,
        rpcProtection,
        Boolean.parseBoolean(httpsCfg));
  }

  public boolean useRoleForCheckpointingConfigs(ReadOnlyServiceDescriptor service, ReadOnlyRoleDescriptor role) {
    if (role.getRoleType().equals("SECONDARYNAMENODE")) {
      // secondary name nodes are always relevant
      return true;
    } else if (role.getRoleType().equals("NAMENODE")) {
      // a name node is relevant only if its name service has at least two name nodes
      String nameservice = getNameServiceName(role);
      Collection<ReadOnlyRoleDescriptor> namenodes = getNameNodesByNameService(service).get(nameservice);
      return namenodes != null && namenodes.size() >= 2;
    }
    return false;
  }

  @VisibleForTesting
  public ReadOnlyScmDescriptor getBase() {
    return base;
  }

  /**
   * Is Activity Monitor in maintenance mode?
   */
  public boolean isActivityMonitorInMaintenanceMode() {
    ReadOnlyServiceDescriptor service = findMgmtService();
    if (service == null) {
      return false;
    }
    ReadOnlyRoleDescriptor role = findSingletonRole(service,
        "ACTIVITYMONITOR");
    if (role == null) {
      return false;
    }
    return role.isInEffectiveMaintenanceMode();
  }

  /**
   * Is ServiceMonitor in maintenance mode?
   */
  public boolean isServiceMonitorInMaintenanceMode() {
    ReadOnlyRoleDescriptor smon = getServiceMonitor();
    if (null == smon) {
      return false;
    }
    return smon.isInEffectiveMaintenanceMode();
  }

  /**
   * Get the ServiceMonitor role, or null if there is none.
   */
  public ReadOnlyRoleDescriptor getServiceMonitor() {
    ReadOnlyServiceDescriptor service = findMgmtService();
    if (service == null) {
      return null;
    }
    ReadOnlyRoleDescriptor role = findSingletonRole(service,
        "SERVICEMONITOR");
    return role;
  }

  /**
   * Is HostMonitor in maintenance mode?
   */
  public boolean isHostMonitorInMaintenanceMode() {
    ReadOnlyServiceDescriptor service = findMgmtService();
    if (service == null) {
      return false;
    }
    ReadOnlyRoleDescriptor role = findSingletonRole(service,
        "HOSTMONITOR");
    if (role == null) {
      return false;
    }
    return role.isInEffectiveMaintenanceMode();
  }

  /**
   * Is the given service in maintenance mode?
   *
   * @param serviceName The name of the service to query, non-null.
   * @return true if the service exist and is in maintenance mode, false otherwise.
   */
  public boolean isServiceInMaintenanceMode(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    ReadOnlyServiceDescriptor service = base.getServices().get(serviceName);
    if (service == null) {
      return false;
    }

    return service.isInEffectiveMaintenanceMode();
  }

  /**
   * Is the given cluster is in maintenance mode?
   */
  public boolean isClusterInMaintenanceMode(Long clusterId) {
    if (clusterId == null) {
      return false;
    }
    ReadOnlyClusterDescriptor cluster = base.getClusters().get(clusterId);
    if (cluster == null) {
      return false;
    }
    return cluster.isInMaintenanceMode();
  }

  /**
   * Is the given host in maintenance mode?
   *
   * @param hostId The ID of the host to query, non-null.
   * @return true if the host exist and is in maintenance mode, false otherwise.
   */
  public boolean isHostInMaintenanceMode(String hostId) {
    Preconditions.checkNotNull(hostId);
    ReadOnlyHostDescriptor host = base.getHosts().get(hostId);
    if (host == null) {
      return false;
    }

    return host.isInMaintenanceMode();
  }

  /**
   * Get a humanized role name.
   *
   * @return Humanized role name if possible, "role name :: role type @ host" if such a transform fails.
   */
  public String getHumanizedRoleName(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return MgmtHumanize.safeHumanizeRoleName(role.getName(), role.getRoleType(), getHostname(role));
  }

  /**
   * Retrieves the feature availability by delegating to the base descriptor.
   */
  @Override
  public boolean hasFeature(ProductState.Feature feature) {
    return base.hasFeature(feature);
  }

  /**
   * Return true if the role is in the "Startup Tolerance", i.e. the role's start time is known and the role
   * was started within the configured number of minutes (or defaultValue if not configured) before now.
   *
   * @param role role descriptor
   * @return true if the role is in the "Startup Tolerance".
   */
  public boolean inStartupTolerance(ReadOnlyRoleDescriptor role,
                                    String configName,
                                    long defaultValue) {
    // Only possible to check if the role start timestamp is known.
    if (role.getStartTimeMs() != -1L) {
      Instant start = new Instant(role.getStartTimeMs());
      Duration tolerance =
          Duration.standardMinutes(safeGetLong(role, configName, defaultValue));
      // Strictly after: a role started exactly tolerance minutes ago is outside the window.
      if (start.isAfter(new Instant().minus(tolerance))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the number of seconds a role has run for.  If a role has not run and start time
   * is unknown, return {@link ReadOnlyScmDescriptorPlus#NO_UPTIME_INFORMATION}
   */
  public static long getUptimeSeconds(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getUptimeSeconds(role.getStartTimeMs(), Instant.now());
  }

  /**
   * Returns the number of seconds between startTime and now.  If a role has not run and start time
   * is unknown, return {@link ReadOnlyScmDescriptorPlus#NO_UPTIME_INFORMATION}
   *
   * @param roleStartTimeMs start time for the role
   * @param instant         current time
   * @return number of seconds between startTime and now
   */
  public static long getUptimeSeconds(long roleStartTimeMs, Instant instant) {
    Preconditions.checkNotNull(instant);
    if (roleStartTimeMs == NO_UPTIME_INFORMATION) {
      return NO_UPTIME_INFORMATION;
    }
    // A start time in the future gives a negative duration, reported as no information rather than
    // a negative number.
    Duration d = new Duration(new Instant(roleStartTimeMs), instant);
    if (d.getMillis() < 0L) {
      return NO_UPTIME_INFORMATION;
    }
    return d.getStandardSeconds();
  }

  /**
   * Returns the service descriptor of the HDFS dependency if
   * one is configured
   */

  public ReadOnlyServiceDescriptor getHdfsDependency(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    String hdfsDependencyName = getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "hdfs_service");
    ReadOnlyServiceDescriptor hdfsService = null;
    if (hdfsDependencyName != null) {
      hdfsService = getServices().get(hdfsDependencyName);
    }
    return hdfsService;
  }

  public boolean isActiveServiceOrNameService(String name) {
    Preconditions.checkNotNull(name);
    if (isServiceNameHDFSNameServiceFormat(name)) {
      // check if the NameService refers to an active NameService
      String serviceName = getServiceNameForNameServiceTSIDName(name);
      String nameServiceName = deconstructNameServiceTSIDName(serviceName, name);
      ReadOnlyServiceDescriptor service = getServices().get(serviceName);
      if (service == null) {
        // there is no such service
        return false;
      } else {
        // Name service names are checked against the current NAMENODE configuration, so a
        // configured but node-less name service is inactive.
        return getNameServices(service).contains(nameServiceName);
      }
    } else {
      // check if service is active
      return getServices().containsKey(name);
    }
  }

  public boolean isActiveRack(String rackId) {
    Preconditions.checkNotNull(rackId);
    if (activeRacks == null) {
      synchronized (this) {
        if (activeRacks == null) {
          Set<String> racks = Sets.newHashSet();
          for (ReadOnlyHostDescriptor host : getHosts().values()) {
            racks.add(host.getRackId());
          }
          activeRacks = racks;
        }
      }
    }
    return activeRacks.contains(rackId);
  }

  public boolean isActiveCluster(String clusterId) {
    Preconditions.checkNotNull(clusterId);
    if (activeClusters == null) {
      synchronized (this) {
        if (activeClusters == null) {
          Set<String> clusters = Sets.newHashSet();
          for (Long id : getClusters().keySet()) {
            clusters.add(id.toString());
          }
          activeClusters = clusters;
        }
      }
    }
    return activeClusters.contains(clusterId);
  }

  public static SubjectRecordId getSubjectRecordId(
      ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(role);
    SubjectType subjectType = SubjectType.fromRoleType(service.getServiceType(), role.getRoleType());
    if (subjectType == null) {
      // not a monitored role
      return null;
    }
    return SubjectRecordId.createForSubjectType(role.getName(), subjectType);
  }

  public SubjectRecordId getSubjectRecordId(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return getSubjectRecordId(getService(role), role);
  }

  /**
   * Generate a SubjectRecordId for a health test subject.
   *
   * @param subject health test subject
   * @return SubjectRecordId
   */
  public static SubjectRecordId getIdForSubject(HealthTestSubject subject) {
    Preconditions.checkNotNull(subject);

    if (isServiceNameHDFSNameServiceFormat(subject.getContextKey())) {
      // name service
      String serviceName = subject.getConfigKey();
      String nameServiceName = deconstructNameServiceTSIDName(serviceName, subject.getContextKey());
      return SubjectRecordId.createForNameService(serviceName, nameServiceName);
    } else {
      // not name service
      return SubjectRecordId.createForSubjectType(subject.getContextKey(), subject.getSubjectType());
    }
  }

  /**
   * Return the service name or name service name if this role is part of a federated setup.
   */
  public String getServiceOrNameServiceName(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    return ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(
        role.getServiceName(), getNameServiceName(role));
  }

  @Override
  public String getMetricSchemaHash() {
    return base.getMetricSchemaHash();
  }

  @Override
  public byte[] getClientConfigForService(String serviceName) {
    return base.getClientConfigForService(serviceName);
  }

  public boolean isServiceRequiresKerberosAuthentication(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    ReadOnlyServiceDescriptor service = getServices().get(serviceName);
    Preconditions.checkState(null != service, "Could not find service descriptor for service: " + serviceName);
    return isServiceRequiresKerberosAuthentication(service);
  }

  /**
   * Returns the mr or yarn dependency, only applicable to HIVE
   */

  public ReadOnlyServiceDescriptor getMrOrYarnDependency(ReadOnlyServiceDescriptor service) {

    Preconditions.checkNotNull(service);

    String mrYarnDependencyName = null;
    if ("HIVE".equals(service.getServiceType())) {
      mrYarnDependencyName = getConfigForService(service.getName(), service.getServiceType(),
          service.getServiceVersion(), "mapreduce_yarn_service");

      ReadOnlyServiceDescriptor mrYarnService = null;
      if (mrYarnDependencyName != null) {
        mrYarnService = getServices().get(mrYarnDependencyName);
      }
      return mrYarnService;
    } else {
      throw new UnsupportedOperationException("service type " + service.getServiceType() + " is not supported for this operation");
    }

  }

  public boolean isServiceRequiresKerberosAuthentication(ReadOnlyServiceDescriptor service) {
    return Boolean.parseBoolean(getConfigForServiceWithOverrides(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "requires_authentication",
        "smon_derived_configs_safety_valve"));
  }

  public String getUserToImpersonateForService(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    ReadOnlyServiceDescriptor service = getServices().get(serviceName);
    Preconditions.checkState(null != service, "Could not find service descriptor for service: " + serviceName);
    SubjectType st = SubjectType.fromServiceType(service.getServiceType());
    if (st == null) {
      return null;
    }
    if (st.providesDfs()) {
      // hdfs
      return getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "hdfs_user_to_impersonate");
    } else if ("HBASE".equals(service.getServiceType())) {
      return getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "hbase_user_to_impersonate");
    } else if ("MAPREDUCE".equals(service.getServiceType())) {
      return getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(), "mr_user_to_impersonate");
    }
    return null;
  }

  public boolean isSecureWebUIEnabled(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    if ("SOLR".equals(service.getServiceType())) {
      return isSolrUsingSentry(service);
    }
    return Boolean.valueOf(getConfigForServiceWithOverrides(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "hadoop_secure_web_ui", "smon_derived_configs_safety_valve"));
  }

  private boolean isSolrUsingSentry(ReadOnlyServiceDescriptor service) {
    String oldSolrSentryParam = "solr_sentry_enabled";
    boolean oldSolrSentryVal = Boolean.valueOf(getConfigForServiceWithOverrides(service.getName(),
        service.getServiceType(), service.getServiceVersion(), oldSolrSentryParam, "smon_derived_configs_safety_valve"));

    // for cdh6, need to check if sentry_service is set to a non-empty value, which also indicates using Sentry
    if (!oldSolrSentryVal && !service.getServiceVersion().lessThan(CdhReleases.CDH6_0_0)) {
      String solrSentryServiceParam = "sentry_service";
      String sentryService = getConfigForServiceWithOverrides(service.getName(),
          service.getServiceType(), service.getServiceVersion(), solrSentryServiceParam, "smon_derived_configs_safety_valve");
      return !StringUtils.isEmpty(sentryService);
    }
    // return the sentry value set in solr_sentry_enabled
    return oldSolrSentryVal;
  }

  public boolean isHttpsWebUIEnabled(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    return Boolean.parseBoolean(getConfigForServiceWithOverrides(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "web_ui_ssl_enabled", "smon_derived_configs_safety_valve"));
  }

  public String getConfigForServiceWithOverrides(String serviceName, String serviceType,
                                                 Release serviceVersion, String configName, String overridesConfigName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(serviceVersion);
    Preconditions.checkNotNull(configName);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(serviceName, serviceType, serviceVersion,
        overridesConfigName);
    // A value in the derived overrides wins over the service configuration, even if it is empty.
    String ret = overrides.getString(configName);
    if (null == ret) {
      ret = getConfigForService(serviceName, serviceType, serviceVersion, configName);
    }

    return ret;
  }

  public String getConfigForServiceWithOverrides(String serviceName, String serviceType,
                                                 Release serviceVersion, String configName, String overridesConfigName,
                                                 String defaultValue) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(serviceVersion);
    Preconditions.checkNotNull(configName);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(serviceName, serviceType, serviceVersion,
        overridesConfigName);
    String ret = overrides.getString(configName);
    if (null == ret) {
      ret = getConfigForService(serviceName, serviceType, serviceVersion, configName, defaultValue);
    }

    return ret;
  }

  private MapConfiguration getDerivedConfigForService(final String serviceName,
                                                      final String serviceType,
                                                      final Release serviceVersion,
                                                      final String overridesConfigName) {
    try {
      // A parse failure is not cached, so it is retried and logged on every call; an empty or
      // missing snippet caches an empty map.
      return derivedConfigs.get(serviceName, new Callable<MapConfiguration>() {
        @Override
        public MapConfiguration call() throws Exception {
          String overrides = getConfigForService(serviceName, serviceType, serviceVersion, overridesConfigName);
          if (null == overrides || overrides.isEmpty()) {
            return new MapConfiguration(Maps.<String, Object>newHashMap());
          }
          try {
            return ConfigUtil.loadFromString(ConfigUtil.getValidXmlDocForHadoopConfSnippet(overrides));
          } catch (Exception e) {
            THROTTLED_LOG.warn("Could not parse service " + serviceName + " derived configs:" + overrides, e);
            throw Throwables.propagate(e);
          }
        }
      });
    } catch (ExecutionException | UncheckedExecutionException e) {
      THROTTLED_LOG.warn("Could not get service " + serviceName + " derived configs",
          null != e.getCause() ? e.getCause() : e);
      return new MapConfiguration(Maps.<String, Object>newHashMap());
    }
  }

  public String getDerivedConfigForRole(ReadOnlyRoleDescriptor role, String derivedConfigSuffix,
                                        String overridesConfigName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(derivedConfigSuffix);
    Preconditions.checkNotNull(overridesConfigName);

    ReadOnlyServiceDescriptor service = getService(role);
    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), overridesConfigName);
    return overrides.getString(SMONDerivedConfigs.getDerivedConfigNameForRole(derivedConfigSuffix, role.getName()));
  }

  /**
   * It first checks for the config in the overridesConfigName, if there is one.
   * If there is no derived config override, it uses the role config as is.
   * Returns a role config for given configTemplateName
   */
  public String getConfigForRoleWithOverrides(ReadOnlyRoleDescriptor role, String configTemplateName,
                                              String overridesConfigName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(configTemplateName);
    Preconditions.checkNotNull(overridesConfigName);

    String ret = getDerivedConfigForRole(role, configTemplateName, overridesConfigName);
    if (null != ret) {
      return ret;
    }

    ReadOnlyServiceDescriptor service = getService(role);
    return getConfigForRole(role.getName(), service.getServiceType(), role.getRoleType(),
        service.getServiceVersion(), configTemplateName);
  }

  /**
   * Returns a jmx url for the namenode or null if
   * its not possible to determine it
   *
   * @param namenode namenode role descriptor
   * @return jmx url
   */
  public URL getNameNodeJmxUrl(ReadOnlyRoleDescriptor namenode) {
    Preconditions.checkNotNull(namenode);
    String namenodeUrl =
        getDerivedConfigForRole(namenode, "namenode_webserver_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null != namenodeUrl) {
        // The derived URL is only a base; "/jmx" replaces its path.
        return new URL(new URL(namenodeUrl), "/jmx");
      }
      String protocol;
      int port;
      if (isHttpsWebUIEnabled(getService(namenode))) {
        protocol = "https";
        port = getInt(namenode, "dfs_https_port");
      } else {
        protocol = "http";
        port = getInt(namenode, "dfs_http_port");
      }
      return new URL(protocol, getHostname(namenode), port, "/jmx");
    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the namenode webserver url for " + namenode.getName() + " and derived config " + namenodeUrl, ex);
      return null;
    }
  }

  /**
   * Returns a RM url for the given endpoint or null if
   * its not possible to determine it
   *
   * @param resourceManager resource manager role descriptor
   * @param endpoint        RM's jmx or v1 api
   * @return RM url
   */
  public URL getResourceManagerWebServerUrlEndpoint(ReadOnlyRoleDescriptor resourceManager, String endpoint) {
    Preconditions.checkNotNull(resourceManager);
    Preconditions.checkNotNull(endpoint);
    String resourceManagerUrl =
        getDerivedConfigForRole(resourceManager, "resourcemanager_webserver_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null != resourceManagerUrl) {
        return new URL(new URL(resourceManagerUrl), endpoint);
      }
      String protocol;
      int port;
      if (isHttpsWebUIEnabled(getService(resourceManager))) {
        protocol = "https";
        port = getInt(resourceManager, "resourcemanager_webserver_https_port");
      } else {
        protocol = "http";
        port = getInt(resourceManager, "resourcemanager_webserver_port");
      }
      return new URL(protocol, getHostname(resourceManager), port, endpoint);
    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the ResourceManager " + endpoint + " url for " + resourceManager.getName() + " and derived config " + resourceManagerUrl, ex);
      return null;
    }
  }

  /**
   * Returns a jmx url for the given endpoint or null if
   * its not possible to determine it
   *
   * @param jobHistoryServer job history server role descriptor
   * @param endpoint         jhs's jmx or v1 api
   * @return jhs url
   */
  public URL getJobHistoryWebServerUrlEndpoint(ReadOnlyRoleDescriptor jobHistoryServer, String endpoint) {
    Preconditions.checkNotNull(jobHistoryServer);
    Preconditions.checkNotNull(endpoint);

    String jobHistoryUrl =
        getDerivedConfigForRole(jobHistoryServer, "jobhistory_webserver_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null != jobHistoryUrl) {
        return new URL(new URL(jobHistoryUrl), endpoint);
      }
      String protocol;
      int port;
      if (isHttpsWebUIEnabled(getService(jobHistoryServer))) {
        protocol = "https";
        port = getInt(jobHistoryServer, "mapreduce_jobhistory_webapp_https_address");
      } else {
        protocol = "http";
        port = getInt(jobHistoryServer, "mapreduce_jobhistory_webapp_address");
      }
      return new URL(protocol, getHostname(jobHistoryServer), port, endpoint);
    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the JobHistory server " + endpoint + " url for " + jobHistoryServer.getName() + " and derived config " + jobHistoryUrl, ex);
      return null;
    }
  }

  /**
   * Returns the cluster state url for the given Solr server or null if
   * its not possible to determine it
   *
   * @param solrServer Solr server role descriptor
   * @return cluster state url.
   */
  public URL getSolrServerClusterStateUrlEndpoint(ReadOnlyRoleDescriptor solrServer, boolean secureWebUIEnabled) {
    Preconditions.checkNotNull(solrServer);

    String solrServerUrl = getDerivedConfigForRole(solrServer, "solrserver_clusterstate_url",
        "smon_derived_configs_safety_valve");
    try {
      if (solrServerUrl != null) {
        return new URL(solrServerUrl);
      }
      ReadOnlyServiceDescriptor service = getService(solrServer);

      // Releases before CDH6 read cluster state through the ZooKeeper servlet, and later ones
      // through the Collections API.
      String zkPath = service.getServiceVersion().lessThan(CdhReleases.CDH6_0_0) ? "/zookeeper" : "/admin/collections";
      String urlParams = service.getServiceVersion().lessThan(CdhReleases.CDH6_0_0) ?
          "?wt=json&detail=true&path=/clusterstate.json" : "?wt=json&action=CLUSTERSTATUS";
      String urlSuffix = "/solr" + zkPath + urlParams;

      if (secureWebUIEnabled) {
        String sentryAuthSuperuser = getConfigForServiceWithOverrides(service.getName(), service.getServiceType(),
            service.getServiceVersion(), "kerberos_princ_name",
            "smon_derived_configs_safety_valve"); // for ex: solr
        // The principal is appended unencoded, and a null value becomes the text "null".
        urlSuffix += "&doAs=" + sentryAuthSuperuser;
      }

      String hostname = getHostname(solrServer);

      String protocol;
      int webPort;
      if (isHttpsWebUIEnabled(service)) {
        protocol = "https";
        webPort = getInt(solrServer, "solr_https_port");
      } else {
        protocol = "http";
        webPort = getInt(solrServer, "solr_http_port");
      }
      return new URL(protocol, hostname, webPort, urlSuffix);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not determine the cluster state  url for " + solrServer.getName() + " and derived config " + solrServerUrl, ex);
      return null;
    }
  }

  public Duration getSolrClusterStateRequestTimeout(ReadOnlyServiceDescriptor service, long defaultTimeout) {
    Preconditions.checkNotNull(service);
    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "smon_derived_configs_safety_valve");
    String ret = overrides.getString("solr_clusterstate_request_timeout_ms");
    long timeoutValue = defaultTimeout;
    if (ret != null) {
      try {
        timeoutValue = Long.parseLong(ret);
      } catch (NumberFormatException ex) {
        LOG.warn("Cannot convert value {} to a number for service: {}. Exception: {}",
            new Object[]{ret, service.getName(), ex.toString()});
      }
    }
    return Duration.millis(timeoutValue);
  }

  private String appendHdfsCanaryFileName(String directory) {
    if (directory == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(directory);
    if (!directory.endsWith("/")) {
      sb.append("/");
    }
    sb.append(CANARY_FILE_NAME_PREFIX)
        .append(JodaUtil.FORMATTER_NO_SPACE.print(new Instant()))
        .append(String.format(".%x", random.nextLong()));
    return sb.toString();
  }

  /**
   * Returns the HDFS canary path per name service. This algorithm handles federation by
   * creating a directory path for every name service instance.
   */
  public Map<String, String> getCanaryTestPathByNameService(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);

    Map<String, String> testPathMap = Maps.newHashMap();

    boolean isFederation = Boolean.parseBoolean(getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "dfs.is_federation", Boolean.FALSE.toString()));

    String directory = getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "firehose_hdfs_canary_directory", "/tmp/.cloudera_health_monitoring_canary_files");

    Map<String, Set<ReadOnlyRoleDescriptor>> nameNodesByNameService = getNameNodesByNameService(service);
    if (nameNodesByNameService.isEmpty()) {
      // no name nodes: use the non-federated name service
      testPathMap.put("__cloudera__internal__no_nameservice__", appendHdfsCanaryFileName(directory));
    } else {
      // one path per name service
      for (java.util.Map.Entry<String, Set<ReadOnlyRoleDescriptor>> nameNodeEntry : nameNodesByNameService.entrySet()) {
        if (isFederation) {
          /*
          In case of federated clusters, since there could be more than 1 namespace and the canary thread runs
          on all those namespaces, we need to write the test file in a path that is namespace specific. So, we will
          add namespace based directory to the default canary path prefix. Example: For nameservice 'ns1' and
          default canary path prefix of '/tmp/.cloudera_health_monitoring_canary_files', the generated canary path
          file would look like:
          /nameservices/ns1/tmp/.cloudera_health_monitoring_canary_files.
           */
          String nsDirectory = Paths.get("/nameservices", nameNodeEntry.getKey(), directory).toString();
          testPathMap.put(nameNodeEntry.getKey(), appendHdfsCanaryFileName(nsDirectory));
        } else {
          testPathMap.put(nameNodeEntry.getKey(), appendHdfsCanaryFileName(directory));
        }
      }
    }

    return testPathMap;
  }

  /**
   * Returns the desired permissions of the HDFS canary test path. Defaults to '-rwxrwxrwx'
   * if the service configuration is not set.
   */
  public String getCanaryTestPathPermissions(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);

    return getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(),
        "firehose_hdfs_canary_directory_permissions", "-rwxrwxrwx");
  }

  /**
   * Check whether the HDFS canary test is enabled.
   */
  public boolean isHdfsCanaryEnabled(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);

    return Boolean.valueOf(getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(),
            HdfsThresholdConstants.HDFS_CANARY_HEALTH_ENABLED_NAME));
  }

  public boolean isHiveMetastoreCanaryEnabled(ReadOnlyRoleDescriptor metastore) {
    Preconditions.checkNotNull(metastore);

    return Boolean.valueOf(getConfigForRole(metastore.getName(),
            getServiceType(metastore), metastore.getRoleType(), getVersion(metastore),
            "metastore_canary_health_enabled"));
  }

  public Duration getPollingTaskFrequencyForService(String pollingTaskName, ReadOnlyServiceDescriptor service,
                                                    Duration defaultValue, String overridesConfigName) {
    Preconditions.checkNotNull(pollingTaskName);

    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), overridesConfigName);
    String configName = SMONDerivedConfigs.getCdhTaskFrequencyDerivedConfigName(pollingTaskName);
    // Configured values are seconds. For example, 30 gives a 30-second Duration.
    return Duration.standardSeconds(overrides.getLong(configName, defaultValue.getStandardSeconds()));
  }

  /**
   * Returns the role's principal from the derived config overrides, falling back to the role's configured principal.
   */
  public String getPrincipalForRoleWithOverrides(ReadOnlyRoleDescriptor role, String principalType,
                                                 String overridesConfigName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(principalType);
    Preconditions.checkNotNull(overridesConfigName);

    String ret = getDerivedConfigForRole(role, principalType, overridesConfigName);
    if (null == ret) {
      return getPrincipalForRole(role.getName(), principalType);
    }

    return ret;
  }

  public Map<String, String> getClientConfigOverridesForService(
      final ReadOnlyServiceDescriptor service,
      final String clientConfigOverridesConfigName) {

    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(clientConfigOverridesConfigName);
    MapConfiguration overrides;
    try {
      overrides = clientConfigOverrides.get(service.getName(), new Callable<MapConfiguration>() {
        @Override
        public MapConfiguration call() throws Exception {
          String overrides = getConfigForService(service.getName(),
              service.getServiceType(),
              service.getServiceVersion(),
              clientConfigOverridesConfigName);

          if (StringUtils.isEmpty(overrides)) {
            return new MapConfiguration(Maps.<String, Object>newHashMap());
          }

          try {
            return ConfigUtil.loadFromString(ConfigUtil.getValidXmlDocForHadoopConfSnippet(overrides));
          } catch (Exception e) {
            THROTTLED_LOG.warn("Could not parse service " + service.getName() +
                " client config overrides:" + overrides, e);
            throw Throwables.propagate(e);
          }
        }
      });
    } catch (ExecutionException | UncheckedExecutionException e) {
      THROTTLED_LOG.warn("Could not get service " + service.getName() + " connection setting",
          null != e.getCause() ? e.getCause() : e);
      overrides = new MapConfiguration(Maps.<String, Object>newHashMap());
    }

    return HadoopConfiguration.toStringMap(overrides);
  }

  public InetSocketAddress getInetSocketAddressForJobClient(ReadOnlyRoleDescriptor role,
                                                            String overridesConfigName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(overridesConfigName);

    ReadOnlyServiceDescriptor service = getService(role);
    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), overridesConfigName);
    String inetsocketaddress = overrides.getString(SMONDerivedConfigs
        .getDerivedConfigNameForRole("jobclient_inetsocketaddress", role.getName()));

    String hostname;
    String portStr;
    if (null == inetsocketaddress) {
      hostname = getHostname(role);
      portStr = getConfigForRole(role.getName(), service.getServiceType(), role.getRoleType(),
          service.getServiceVersion(), "job_tracker_port");
      if (null == portStr) {
        throw new RuntimeException("Could not determine port for " + role.getName());
      }
    } else {
      // Exactly one colon is required, so an IPv6 literal host is rejected.
      String[] parts = ConfigUtil.split(inetsocketaddress, ":");
      if (parts.length != 2) {
        throw new RuntimeException("Invalid jobclient inetsocketaddress override: " + inetsocketaddress);
      } else {
        hostname = parts[0];
        portStr = parts[1];
      }
    }

    return new InetSocketAddress(hostname, Integer.parseInt(portStr));
  }

  public ReadOnlyServiceDescriptor getService(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    ReadOnlyServiceDescriptor service = getServices().get(role.getServiceName());
    Preconditions.checkNotNull(service);
    return service;
  }

  public ReadOnlyHostDescriptor getHost(ReadOnlyRoleDescriptor role) {
    Preconditions.checkNotNull(role);
    ReadOnlyHostDescriptor host = getHosts().get(role.getHostId());
    Preconditions.checkNotNull(host);
    return host;
  }

  @Override
  public Long getJobTrackerId(String jobTrackerName) {
    return base.getJobTrackerId(jobTrackerName);
  }

  public boolean isRegionHealthCanaryEnabled(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    return Boolean.valueOf(getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(),
        "hbase_region_health_canary_enabled"));
  }

  public boolean isHBaseErasureCodeCanaryEnabled(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    return Boolean.valueOf(getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "hbase_erasure_code_canary_enabled"));
  }

  @Override
  public List<String> getNameNodesForNameService(List<String> allNameNodes,
                                                 String nameServiceTSIDName, Release serviceVersion) {
    return ReadOnlyConfigDescriptorPlusImpl.getNameNodesForNameService(allNameNodes, nameServiceTSIDName, serviceVersion,
            this);
  }

  public List<YarnCounterDescription> getYarnCounterDescriptions() {
    ReadOnlyRoleDescriptor smon = this.findMgmtServiceSingletonRole("SERVICEMONITOR");
    if (smon == null) {
      throw new RuntimeException("No SERVICEMONITOR role in cluster descriptor.");
    }

    String json = getConfigForRole(smon.getName(),
        "MGMT",
        smon.getRoleType(),
        CmReleases.MGMT,
        "yarn_application_mapreduce_counters");

    if (json == null) {
      throw new RuntimeException("No YARN application counters metadata.");
    }
    return JsonUtil2.valueFromString(new TypeReference<List<YarnCounterDescription>>() {
    }, json);
  }

  /**
   * Retrieves an Oozie server's base url, preferring the derived config override
   * over the server's "oozie.base.url" configuration.
   */
  public String getOozieServerBaseUrlWithOverrides(ReadOnlyRoleDescriptor oozieServer,
                                                   String overridesConfigName) {
    Preconditions.checkNotNull(oozieServer);
    Preconditions.checkNotNull(overridesConfigName);

    ReadOnlyServiceDescriptor service = getService(oozieServer);

    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), overridesConfigName);
    String baseUrl = overrides.getString(SMONDerivedConfigs
        .getDerivedConfigNameForRole("base_url", oozieServer.getName()));
    if (null == baseUrl) {
      baseUrl = getConfigForRole(oozieServer.getName(), service.getServiceType(), oozieServer.getRoleType(),
          service.getServiceVersion(), "oozie.base.url");
    }

    return baseUrl;
  }

  public String getOozieMr1SharedLibSubstringWithOverrides(ReadOnlyServiceDescriptor oozie,
                                                           String overridesConfigName) {
    Preconditions.checkNotNull(oozie);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(oozie.getName(), oozie.getServiceType(),
        oozie.getServiceVersion(), overridesConfigName);
    String mr1Substr = overrides.getString(SMONDerivedConfigs
        .getDerivedConfigNameForRole("mr1_shared_lib_substring", oozie.getName()));
    if (null == mr1Substr) {
      // Fall back to the default mr1 shared lib substring.
      mr1Substr = "-mr1-";
    }

    return mr1Substr;
  }

  public String getOozieHadoopConfDirPropNameWithOverrides(ReadOnlyServiceDescriptor oozie,
                                                           String overridesConfigName) {
    Preconditions.checkNotNull(oozie);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(oozie.getName(), oozie.getServiceType(),
        oozie.getServiceVersion(), overridesConfigName);
    String hadoopConfDir = overrides.getString(SMONDerivedConfigs
        .getDerivedConfigNameForRole("hadoop_conf_dir_prop_name", oozie.getName()));
    if (null == hadoopConfDir) {
      // Fall back to the default Oozie property naming its Hadoop configurations.
      hadoopConfDir = "oozie.service.HadoopAccessorService.hadoop.configurations";
    }

    return hadoopConfDir;
  }

  public String getHiveMetastoreCanaryDbName(ReadOnlyRoleDescriptor metastore,
                                             String defaultHiveMetastoreCanaryDbName, String overridesConfigName) {
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(metastore.getServiceName(), getServiceType(metastore),
        getVersion(metastore), overridesConfigName);
    String dbName = overrides.getString(SMONDerivedConfigs
        .getDerivedConfigNameForRole("metastore_canary_db_name", metastore.getName()));
    if (null == dbName) {
      dbName = defaultHiveMetastoreCanaryDbName;
    }

    return dbName;
  }

  public String getHiveMetastoreCanaryCatalogName(ReadOnlyRoleDescriptor metastore,
                                           String defaultHiveMetastoreCanaryCatalogName, String overridesConfigName) {
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(metastore.getServiceName(), getServiceType(metastore),
        getVersion(metastore), overridesConfigName);
    String catName = overrides.getString(SMONDerivedConfigs
        .getDerivedConfigNameForRole("metastore_canary_catalog_name", metastore.getName()));
    if (null == catName) {
      catName = defaultHiveMetastoreCanaryCatalogName;
    }
    return catName;
  }

  public int getHiveMetastoreCanaryNumPartitionsToCreate(ReadOnlyRoleDescriptor metastore,
                                                         int defaultNumPartitionsToCreate, String overridesConfigName) {
    Preconditions.checkNotNull(metastore);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(metastore.getServiceName(), getServiceType(metastore),
        getVersion(metastore), overridesConfigName);
    return overrides.getInt(SMONDerivedConfigs
        .getDerivedConfigNameForRole("metastore_canary_num_partitions_to_create", metastore.getName()),
        defaultNumPartitionsToCreate);
  }

  public ReadOnlyServiceDescriptor getHiveHdfsDependentService(ReadOnlyServiceDescriptor hiveService) {
    Preconditions.checkNotNull(hiveService);
    // Check for a hdfs dependency.
    ReadOnlyServiceDescriptor hdfsDep = getHdfsDependency(hiveService);
    if (hdfsDep != null) {
      return hdfsDep;
    }
    // If no HDFS dependency exists, use the HDFS dependency of the MapReduce or YARN dependency.
    return getHdfsDependency(getMrOrYarnDependency(hiveService));
  }

  public Duration getMasterStatusDetectionWindow(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    long defaultValue;
    String masterStatusDetectionWindowName;

    if ("HDFS".equals(service.getServiceType())) {
      defaultValue = 3L;
      masterStatusDetectionWindowName = "hdfs_active_namenode_detection_window";
    } else if ("HBASE".equals(service.getServiceType())) {
      defaultValue = 3L;
      masterStatusDetectionWindowName = "hbase_active_master_detection_window";
    } else if ("MAPREDUCE".equals(service.getServiceType())) {
      defaultValue = 3L;
      masterStatusDetectionWindowName = "mapreduce_active_jobtracker_detection_window";
    } else if ("YARN".equals(service.getServiceType())) {
      defaultValue = 3L;
      masterStatusDetectionWindowName = "yarn_active_resourcemanager_detection_window";
    } else {
      throw new UnsupportedOperationException("service type " + service.getServiceType() + " is not supported for this operation");
    }
    String masterStatusDetectionWindowString = getConfigForService(service.getName(), service.getServiceType(), service.getServiceVersion(),
        masterStatusDetectionWindowName, Long.toString(defaultValue));
    long detectionWindow = defaultValue;
    try {
      detectionWindow = Long.parseLong(masterStatusDetectionWindowString);
    } catch (NumberFormatException e) {
      THROTTLED_LOG.warn("Failed to parse master status detection window " +
              masterStatusDetectionWindowString + " for " + service.getName());
    }
    return Duration.standardMinutes(detectionWindow);
  }

  public String getHiveMetastoreCanaryPrincHomeDirPermissions(ReadOnlyServiceDescriptor hiveService, String defaultHueHomeDirPermissions,
                                                              String overridesConfigName) {
    Preconditions.checkNotNull(hiveService);
    Preconditions.checkNotNull(defaultHueHomeDirPermissions);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(hiveService.getName(), hiveService.getServiceType(),
        hiveService.getServiceVersion(), overridesConfigName);
    return overrides.getString("hive_metastore_canary_principal_home_directory_permissions", defaultHueHomeDirPermissions);
  }

  public String getYarnUsageOutputDirPermissions(ReadOnlyServiceDescriptor yarnService,
                                                 String defaultOutputDirPermissions, String overridesConfigName) {
    Preconditions.checkNotNull(yarnService);
    Preconditions.checkNotNull(defaultOutputDirPermissions);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
        yarnService.getServiceVersion(), overridesConfigName);
    return overrides.getString("yarn_usage_aggregation_output_directory_permissions", defaultOutputDirPermissions);
  }

  public String getYarnUsageUserHomeDirPermissions(ReadOnlyServiceDescriptor yarnService,
                                                   String defaultUserHomeDirPermissions, String overridesConfigName) {
    Preconditions.checkNotNull(yarnService);
    Preconditions.checkNotNull(defaultUserHomeDirPermissions);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
        yarnService.getServiceVersion(), overridesConfigName);
    return overrides.getString("yarn_usage_aggregation_user_home_directory_permissions", defaultUserHomeDirPermissions);
  }

  public boolean getYarnRetainRawUsageMetricsDirAfterJob(ReadOnlyServiceDescriptor yarnService,
                                                         boolean defaultRetainRawUsageMetricsDirAfterJob, String overridesConfigName) {
    Preconditions.checkNotNull(yarnService);
    // The boolean is autoboxed, so this check never fails.
    Preconditions.checkNotNull(defaultRetainRawUsageMetricsDirAfterJob);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
        yarnService.getServiceVersion(), overridesConfigName);
    return overrides.getBoolean("yarn_retain_raw_usage_metrics_dir_after_job", defaultRetainRawUsageMetricsDirAfterJob);
  }

  public long getYarnUsageAggregationJobTimeoutMs(ReadOnlyServiceDescriptor yarnService,
                                                  long defaultYarnUsageAggregationJobTimeoutMs, String overridesConfigName) {
    Preconditions.checkNotNull(yarnService);
    Preconditions.checkNotNull(defaultYarnUsageAggregationJobTimeoutMs);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
        yarnService.getServiceVersion(), overridesConfigName);
    return overrides.getLong("yarn_usage_aggregation_job_timeout_ms", defaultYarnUsageAggregationJobTimeoutMs);
  }

  public String getHiveMetastoreCanaryDbLocationUri(ReadOnlyServiceDescriptor hiveService, String defaultCanaryDbLocationUri,
                                                    String overridesConfigName) {
    Preconditions.checkNotNull(hiveService);
    Preconditions.checkNotNull(defaultCanaryDbLocationUri);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(hiveService.getName(), hiveService.getServiceType(),
        hiveService.getServiceVersion(), overridesConfigName);
    return overrides.getString("hive_metastore_canary_database_location_uri", defaultCanaryDbLocationUri);
  }

  /**
   * Gets the service configuration 'collect_metrics_from_oozie_servers' from the derived config overrides,
   * or null if the service does not exist or the configuration is not set.
   */
  public Boolean getPollOozieMetricsOverride(String serviceName, String overridesConfigName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(overridesConfigName);

    ReadOnlyServiceDescriptor oozieService = getServices().get(serviceName);
    if (null == oozieService) {
      return null;
    }
    MapConfiguration overrides = getDerivedConfigForService(oozieService.getName(), oozieService.getServiceType(),
        oozieService.getServiceVersion(), overridesConfigName);
    return overrides.getBoolean("collect_metrics_from_oozie_servers", null);
  }

  public int getThreadPoolSizeForTask(ReadOnlyServiceDescriptor service, String cdhTaskTypeName,
                                      int defaultNumOfExectorThreads, String overridesConfigName) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(overridesConfigName);

    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), overridesConfigName);
    return overrides.getInt(SMONDerivedConfigs.getCdhTaskNumOfExectorThreads(cdhTaskTypeName),
        defaultNumOfExectorThreads);
  }

  public URL getStateStoreUrl(ReadOnlyRoleDescriptor stateStore, String endpoint) {
    Preconditions.checkNotNull(stateStore);
    Preconditions.checkNotNull(endpoint);

    String stateStoreUrl =
        getDerivedConfigForRole(stateStore, "impala_statestore_webserver_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null != stateStoreUrl) {
        return new URL(new URL(stateStoreUrl), endpoint);
      }
      int port = getInt(stateStore, "statestore_webserver_port");
      boolean sslEnabled = isSslEnabledForStateStore(stateStore);
      String protocol;
      if (sslEnabled) {
        protocol = "https";
      } else {
        protocol = "http";
      }
      return new URL(protocol, getHostname(stateStore), port, endpoint);
    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the StateStore server " + endpoint + " url for " + stateStore.getName() + " and derived config " + stateStoreUrl, ex);
      return null;
    }
  }

  public URL getLlamaApplicationMasterUrl(ReadOnlyRoleDescriptor llama, String endpoint) {
    Preconditions.checkNotNull(llama);
    Preconditions.checkNotNull(endpoint);

    String llamaUrl =
        getDerivedConfigForRole(llama, "impala_llama_webserver_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null != llamaUrl) {
        return new URL(new URL(llamaUrl), endpoint);
      }
      int port = getInt(llama, "llama_http_port");
      boolean sslEnabled = isSslEnabledForLlamaApplicationMaster(llama);
      String protocol;
      if (sslEnabled) {
        protocol = "https";
      } else {
        protocol = "http";
      }
      return new URL(protocol, getHostname(llama), port, endpoint);
    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the Llama Application Master server " + endpoint + " url for " + llama.getName() + " and derived config " + llamaUrl, ex);
      return null;
    }
  }

  /**
   * Always false, so the derived-config fallback URL is always http.
   */
  private boolean isSslEnabledForLlamaApplicationMaster(ReadOnlyRoleDescriptor llama) {
    // The Llama web server is always treated as non-SSL.
    return false;
  }


  private boolean isSslEnabledForStateStore(ReadOnlyRoleDescriptor stateStore) {
    String certFile = getConfigForRole(stateStore.getName(), getServiceType(stateStore),
        stateStore.getRoleType(), getVersion(stateStore),
        "webserver_certificate_file");
    // A certificate path that is only whitespace counts as no SSL.
    return StringUtils.trimToNull(certFile) != null;
  }

  //zk
  public String getZkServerJmxUrl(ReadOnlyRoleDescriptor zooKeeperServer) {
    Preconditions.checkNotNull(zooKeeperServer);

    String jmxUrl =
        getDerivedConfigForRole(zooKeeperServer, "zookeeper_server_jmx_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null == jmxUrl) {
        int port = getInt(zooKeeperServer, "server_jmx_agent_port");
        String hostname = getHostname(zooKeeperServer);
        jmxUrl = String.format("%s%s:%d%s", "service:jmx:rmi:///jndi/rmi://", hostname, port, "/jmxrmi");
      }
      return jmxUrl;
    } catch (NumberFormatException ex) {
      THROTTLED_LOG.info("JMX agent port not enabled for ZooKeeper server '"
          + zooKeeperServer.getName() + "', poller ignoring server. To avoid "
          + "inconsistent monitoring, please ensure that the agent is either "
          + "enabled or disabled on all servers that make up the ZooKeeper "
          + "ensemble.");
      return null;
    }
  }

  public Duration getZooKeeperCanaryConnectionTimeout(ReadOnlyServiceDescriptor zooKeeperService) {
    Preconditions.checkNotNull(zooKeeperService);
    // Values are milliseconds. A missing config throws NumberFormatException.
    return new Duration(Long.valueOf(
        getConfigForService(zooKeeperService.getName(),
            zooKeeperService.getServiceType(),
            zooKeeperService.getServiceVersion(),
            "zookeeper_canary_connection_timeout")));
  }

  public Duration getZooKeeperCanarySessionTimeout(ReadOnlyServiceDescriptor zooKeeperService) {
    Preconditions.checkNotNull(zooKeeperService);
    return new Duration(Long.valueOf(
        getConfigForService(zooKeeperService.getName(),
            zooKeeperService.getServiceType(),
            zooKeeperService.getServiceVersion(),
            "zookeeper_canary_session_timeout")));
  }

  /**
   * Retrieves the ZooKeeper operation timeout for a given service.
   * @param zooKeeperService the ZooKeeper service being operated on
   * @return the timeout converted to a duration object
   */
  public Duration getZooKeeperOperationTimeout(ReadOnlyServiceDescriptor zooKeeperService) {
    Preconditions.checkNotNull(zooKeeperService);
    return new Duration(Long.valueOf(
        getConfigForService(zooKeeperService.getName(),
            zooKeeperService.getServiceType(),
            zooKeeperService.getServiceVersion(),
            "zookeeper_canary_operation_timeout")));
  }

  /**
   * Retrieves the ZooKeeper root path for a given service.
   * @param zooKeeperService the ZooKeeper service that contains the root path
   * @return the root path as a string
   */
  public String getZooKeeperRootPath(ReadOnlyServiceDescriptor zooKeeperService) {
    Preconditions.checkNotNull(zooKeeperService);
    return getConfigForService(zooKeeperService.getName(),
            zooKeeperService.getServiceType(),
            zooKeeperService.getServiceVersion(),
            "zookeeper_canary_root_path");
  }

  /**
   * Checks if the leader serves the ZooKeeper quorum.
   * @param zooKeeperService the ZooKeeper service that may enable this mode in its configuration
   * @return true if enabled, false otherwise
   */
  public boolean isLeaderServesEnabled(ReadOnlyServiceDescriptor zooKeeperService) {
    Preconditions.checkNotNull(zooKeeperService);
    return LEADER_SERVES_ENABLED.equals(
        getConfigForService(zooKeeperService.getName(),
            zooKeeperService.getServiceType(),
            zooKeeperService.getServiceVersion(),
            "leaderServes"));
  }

  public String getZkServerClientUrl(ReadOnlyRoleDescriptor zooKeeperServer) {
    Preconditions.checkNotNull(zooKeeperServer);

    String zkServerClientUrl =
        getDerivedConfigForRole(zooKeeperServer, "zookeeper_server_client_url",
            "smon_derived_configs_safety_valve");
    try {
      if (null == zkServerClientUrl) {
        // if not in override, then get from config
        int port = getInt(zooKeeperServer, "clientPort");
        String ip = getIp(zooKeeperServer);
        zkServerClientUrl = String.format("%s:%d", ip, port);
      }
      return zkServerClientUrl;
    } catch (NumberFormatException ex) {
      THROTTLED_LOG.info("ZooKeeper Server client port is invalid for'" +
          zooKeeperServer.getName());
      return null;
    }
  }

  /**
   * Get the YARN client configuration for the maximum number of running
   * applications to track.  If not set returns the default.
   *
   * @param yarnService YARN service descriptor.
   * @param defaultMaxRunningAppToTrack Default maximum number of running applications to track, used when
   *                                    the max number of running applications is not set.
   * @return Maximum running applications for this YARN service
   */
  public int getYarnMaxRunningAppToTrack(ReadOnlyServiceDescriptor yarnService,
      int defaultMaxRunningAppToTrack) {
    Preconditions.checkNotNull(yarnService);

    MapConfiguration overrides =
        getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
            yarnService.getServiceVersion(), "smon_derived_configs_safety_valve");
    return overrides.getInt(
        "max_mr_running_apps_to_track",
        defaultMaxRunningAppToTrack);
  }

  /**
   * Get the YARN client configuration for frequency of polling the ResourceManager to refresh the running
   * YARN application list.  If not set returns the default.
   *
   * @param yarnService YARN service descriptor.
   * @param yarnRunningAppPollingFrequency The system-wide default running application polling frequency.
   * @return A duration represents Frequency of polling the ResourceManager to refresh the running YARN application list
   */
  public Duration getYarnRunningAppPollingFrequency(ReadOnlyServiceDescriptor yarnService,
                                                    Duration yarnRunningAppPollingFrequency) {
    Preconditions.checkNotNull(yarnService);
    Preconditions.checkNotNull(yarnRunningAppPollingFrequency);

    MapConfiguration overrides =
        getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
            yarnService.getServiceVersion(), "smon_derived_configs_safety_valve");
    long frequencyMs = overrides.getLong(
        "running_app_polling_frequency_ms",
        yarnRunningAppPollingFrequency.getMillis());
    return new Duration(frequencyMs);
  }

  /**
   * Get the YARN client number of running application info fetchers to track.  If not set returns the default.
   *
   * @param yarnService YARN service descriptor.
   * @param defaultYarnNumRunningAppInfoFetchers Default number of running application info fetchers to track.
   * @return Number of running application info fetchers to track for this YARN service
   */
  public int getYarnNumRunningAppInfoFetchers(ReadOnlyServiceDescriptor yarnService,
                                              int defaultYarnNumRunningAppInfoFetchers) {
    Preconditions.checkNotNull(yarnService);

    MapConfiguration overrides =
        getDerivedConfigForService(yarnService.getName(), yarnService.getServiceType(),
            yarnService.getServiceVersion(), "smon_derived_configs_safety_valve");
    return overrides.getInt(
        "max_running_app_info_fetchers",
        defaultYarnNumRunningAppInfoFetchers);
  }

  /**
   * Returns the principal name of the Service Monitor, or null if there is no Service Monitor.
   */
  public String getSmonPrincipal() {
    ReadOnlyRoleDescriptor smon = getServiceMonitor();
    if (null == smon) {
      return null;
    }
    return getConfigForRole(smon.getName(),
        getServiceType(smon),
        smon.getRoleType(),
        getService(smon).getServiceVersion(),
        "kerberos_role_princ_name");
  }

  /**
   * Returns the home directory for a given principal. The
   * {@link SMONDerivedConfigs#HDFS_USER_HOME_DIRECTORY} is looked up in the derived configs of the
   * given service, falling back to {@link SMONDerivedConfigs#DEFAULT_HDFS_USER_HOME_DIRECTORY}.
   *
   * @param service            service owner of the principal
   * @param principal          principal name
   * @param overridesConfigName config overrides
   * @return home directory path
   */
  public String getHomeDirectoryForPrincipal(ReadOnlyServiceDescriptor service, String principal,
                                             String overridesConfigName) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(principal);
    Preconditions.checkNotNull(overridesConfigName);

    // Reads the fixed safety valve name; the overridesConfigName argument is only null-checked.
    MapConfiguration overrides = getDerivedConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "smon_derived_configs_safety_valve");

    // check if the user home directory is set on the current service
    String hdfsUserHomeDir = overrides.getString(SMONDerivedConfigs.HDFS_USER_HOME_DIRECTORY,
        SMONDerivedConfigs.DEFAULT_HDFS_USER_HOME_DIRECTORY);

    if (!hdfsUserHomeDir.endsWith("/")) {
      hdfsUserHomeDir = hdfsUserHomeDir + "/";
    }
    return String.format("%s%s", hdfsUserHomeDir, principal);
  }

  public URL getKafkaBrokerUrlEndPoint(ReadOnlyRoleDescriptor broker, String endPoint) {
    Preconditions.checkNotNull(broker);
    Preconditions.checkNotNull(endPoint);

    String brokerUrl = getDerivedConfigForRole(broker, "broker_webserver_url", "smon_derived_configs_safety_valve");

    try {
      if (null != brokerUrl) {
        return new URL(new URL(brokerUrl), endPoint);
      }

      String protocol = "http";

      int port = getInt(broker, "kafka.http.metrics.port");

      return new URL(protocol, getHostname(broker), port, endPoint);

    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the Kafka Broker " + endPoint + " url for " + broker.getName() + " and derived config " + brokerUrl, ex);
      return null;
    }
  }

  /**
   * Check whether the Kafka Monitoring is enabled for the given service.
   */
  public boolean isMonitoringEnabledForKafka(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    return Boolean.parseBoolean(getConfigForService(service.getName(), service.getServiceType(),
        service.getServiceVersion(), "monitoring.enabled"));
  }

  @Override
  public boolean isSuppressed(HealthTestSubject subject, HealthTestDescriptor healthTest) {
    return ReadOnlyConfigDescriptorPlusImpl.isSuppressed(this, subject, healthTest);
  }

  @Override
  public String getConfig(HealthTestSubject subject, String configTemplateName) {
    return base.getConfig(subject, configTemplateName);
  }

  @Override
  public String getConfigForHostOfRoleOrHost(HealthTestSubject subject, String configTemplateName) {
    return base.getConfigForHostOfRoleOrHost(subject, configTemplateName);
  }

  public URL getKuduMasterUrlEndPoint(ReadOnlyRoleDescriptor master, String endPoint) {
    Preconditions.checkNotNull(master);
    Preconditions.checkNotNull(endPoint);

    String masterUrl = getDerivedConfigForRole(master, "master_webserver_url",
        "smon_derived_configs_safety_valve");

    try {
      if (null != masterUrl) {
        return new URL(new URL(masterUrl), endPoint);
      }

      String protocol = this.getBoolean(master, "ssl_enabled") ? "https" : "http";

      int port = getInt(master, "webserver_port");

      return new URL(protocol, getHostname(master), port, endPoint);
    } catch (MalformedURLException ex) {
      THROTTLED_LOG.warn("Could not determine the Kudu Master " + endPoint + " url for " + master.getName() + " and derived config " + masterUrl, ex);
      return null;
    }
  }

  /**
   * Determine if replication peer collection is enabled
   *
   * @return true if replication peer collection is enabled, false otherwise
   */
  public boolean isReplicationPeerCollectionEnabled(ReadOnlyServiceDescriptor hbaseService) {
    Preconditions.checkNotNull(hbaseService);

    // only CDH5 and above are supported; services requiring Kerberos authentication are skipped
    if (hbaseService.getServiceVersion().lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }
    // Kerberos-secured HBase services are skipped even on CDH5 and later.
    if (isServiceRequiresKerberosAuthentication(hbaseService)) {
      return false;
    }

    MapConfiguration overrides = getDerivedConfigForService(hbaseService.getName(), hbaseService.getServiceType(),
        hbaseService.getServiceVersion(), "smon_derived_configs_safety_valve");

    return overrides.getBoolean("collect_replication_peer_metadata", true);
  }

}
