package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.hdfs.HdfsMaintenanceStateHost;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines the DataNode hosts of the service into one config, one JSON entry per host, including
 * the address, port, upgrade domain and admin state (decommissioned, in maintenance or normal).
 */
public class CombinedDfsHostsConfigEvaluator extends AbstractGenericConfigEvaluator
    implements ConfigEvaluator {

  /**
   * Every DataNode of the service becomes one JSON line, or two in dev mode, sorted by hostname
   * and joined by newlines.
   */
  private final static Logger LOG = LoggerFactory.getLogger(CombinedDfsHostsConfigEvaluator.class);
  @VisibleForTesting
  static final Joiner NEWLINE_JOINER = Joiner.on("\n");

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public enum AdminState {
    NORMAL,
    DECOMMISSIONED,
    IN_MAINTENANCE
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonPropertyOrder({"hostName", "port", "upgradeDomain", "adminState", "maintenanceExpireTimeInMS"})
  @JsonAutoDetect(
      getterVisibility = JsonAutoDetect.Visibility.ANY,
      fieldVisibility = JsonAutoDetect.Visibility.ANY,
      setterVisibility = JsonAutoDetect.Visibility.ANY)
  public static class NNHostInfo {
    String hostName;
    Long port;
    String upgradeDomain;
    AdminState adminState;
    Long maintenanceExpireTimeInMs;

    private NNHostInfo() {
    }

    // The maintenance expiry is kept only for IN_MAINTENANCE, where it must not be null; for other
    // states it stays null and is left out of the JSON.
    private NNHostInfo(String hostName, Long port,
                         String upgradeDomain, AdminState adminState,
                         Long maintenanceExpireTimeInMs) {
      this.hostName = hostName;
      this.port = port;
      this.upgradeDomain = upgradeDomain;
      this.adminState = adminState;
      if (adminState == AdminState.IN_MAINTENANCE) {
        Preconditions.checkNotNull(maintenanceExpireTimeInMs);
        this.maintenanceExpireTimeInMs = maintenanceExpireTimeInMs;
      }
    }

    public String getHostName() {
      return hostName;
    }

    public Long getPort() {
      return port;
    }

    public String getUpgradeDomain() {
      return upgradeDomain;
    }

    public AdminState getAdminState() {
      return adminState;
    }

    // Changes the JSON name to end in "MS", matching the property order list.
    @JsonProperty(value = "maintenanceExpireTimeInMS")
    public Long getMaintenanceExpireTimeInMs() {
      return maintenanceExpireTimeInMs;
    }

    public void setHostName(String hostName) {
      this.hostName = hostName;
    }

    public void setPort(Long port) {
      this.port = port;
    }

    public void setUpgradeDomain(String upgradeDomain) {
      this.upgradeDomain = upgradeDomain;
    }

    public void setAdminState(AdminState adminState) {
      this.adminState = adminState;
    }

    public void setMaintenanceExpireTimeInMs(Long maintenanceExpireTimeInMs) {
      this.maintenanceExpireTimeInMs = maintenanceExpireTimeInMs;
    }
  }

  private static final Set<Enum<?>> ROLES = ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE);

  public CombinedDfsHostsConfigEvaluator() {
    // The config is emitted only for NameNode roles, although its content lists DataNodes.
    super(ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE), null);
  }

  /**
   * Creates a JSON representation.
   */
  private List<String> format(String hostName, String ipAddr, Long port, String upgradeDomain, AdminState state,
                              Long timeout) {
    ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
    // The IP address is written into the hostName field; dev mode adds a second entry that carries
    // the real host name.
    builder.add(JsonUtil2.valueAsString(new NNHostInfo(ipAddr, port, upgradeDomain, state, timeout)));
    if (Environment.getDevMode()) {
      builder.add(JsonUtil2.valueAsString(new NNHostInfo(hostName, port, upgradeDomain, state, timeout)));
    }
    return builder.build();
  }

  /**
   * Determines the 'adminState' of a DataNode host for the combined dfs hosts config:
   * 1. decommissioned: the host is in the list of decommissioned hosts.
   * 2. maintenance: the host is in the list of maintenance hosts; its expire time is included.
   * 3. normal: a host which is not decommissioned or in maintenance.
   *
   * @param dn                    datanode role
   * @param decommissionedHosts   all the hosts which are currently decommissioned
   * @param inMaintenanceHosts    all the hosts which are currently in maintenance, with their expire time
   * @param upgradeDomain         the upgrade domain of the host, or null
   * @return the DN host info json representation
   */
  private List<String> formatRole(DbRole dn, Set<String> decommissionedHosts, Map<String, Long> inMaintenanceHosts, String upgradeDomain) {
    // If the port cannot be parsed, the parse exception is rethrown as a RuntimeException.
    Long port = 0L;
    try {
      port = HdfsParams.DATANODE_TRANSCEIVER_PORT.extract(dn);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    String hostName = dn.getHost().getName();
    String ipaddr = dn.getHost().getIpAddress();

    AdminState state = null;
    Long timeout = null;
    // Decommission is checked first, so a host in both lists is reported as DECOMMISSIONED.
    if (decommissionedHosts.contains(hostName)) {
      state = AdminState.DECOMMISSIONED;
    } else if (inMaintenanceHosts.keySet().contains(hostName)) {
      Preconditions.checkArgument(dn.getRoleType().equals(HdfsServiceHandler.RoleNames.DATANODE.toString()),
          "Only HDFS DataNodes should be in Maintenance");
      state = AdminState.IN_MAINTENANCE;
      timeout = inMaintenanceHosts.get(hostName);
    } else {
      state = AdminState.NORMAL;
    }
    return format(hostName, ipaddr, port, upgradeDomain, state, timeout);
  }

  /**
   * When a host appears more than once, the last entry's expire time is kept.
   */
  private Map<String, Long> getInMaintenanceHosts(Map<String, Object> configs) {
    List<HdfsMaintenanceStateHost> inMaintenance = HdfsParams.DFS_HOSTS_MAINTENANCE.extract(configs);
    Map<String, Long> hosts = new HashMap<>();
    for (HdfsMaintenanceStateHost m : inMaintenance) {
      hosts.put(m.getHost(), m.getExpireTime());
    }
    return hosts;
  }


  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
                                                 String propertyName) throws ConfigGenException {

    Preconditions.checkNotNull(context.getRole());
    // Copied to a set for fast membership checks by host name.
    Set<String> decommissionedHosts = ImmutableSet.copyOf((Collection<String>) HdfsParams.DFS_HOSTS_DECOMMISSION.extract(context.getConfigs()));
    Map<String, Long> inMaintenanceHosts = getInMaintenanceHosts(context.getConfigs());
    List<DbRole> roles = Lists.newArrayList();
    for (Enum<?> roleType : ROLES) {
      roles.addAll(context.getService().getRolesWithType(roleType.name()));
    }
    // sort by hostname
    Collections.sort(roles, DbRole.COMPARE_BY_HOSTNAME);
    // A set builder drops any JSON line that repeats exactly, and keeps the first-seen order.
    ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<String>();
    for (DbRole r : roles) {
      String upgradeDomain = null;
      if (emitUpgradeDomains(context)) {
        try {
          upgradeDomain = HostParams.UPGRADE_DOMAIN.extract(r.getHost());
        } catch (ParamParseException e) {
          throw new ConfigGenException(e);
        }
        if (StringUtils.isEmpty(upgradeDomain)) {
          String rack = r.getHost().getRackId();
          // An empty upgrade domain falls back to the rack, or to "/default" when there is no
          // rack, e.g. a host with rack "/r1" gets "/r1".
          upgradeDomain = rack == null ? "/default" : rack;
          // assign the rack as the upgrade domain for hosts for which it has not been explicitly defined
          LOG.info("Host " + r.getHost().getName() + " has no upgrade domain assigned, assigning rack " +
              rack + " as upgrade domain.");
        }
      }
      builder.addAll(formatRole(r, decommissionedHosts, inMaintenanceHosts, upgradeDomain));
    }
    return ImmutableList.of(new EvaluatedConfig(null, NEWLINE_JOINER.join(builder.build())));
  }

  /**
   * Upgrade domains are emitted only under the upgrade-domain block placement policy; otherwise
   * they stay null and are left out of the JSON.
   */
  private boolean emitUpgradeDomains(ConfigEvaluationContext context) {
    return HdfsParams.BlockPlacementPolicy.UPGRADE_DOMAINS.equals(HdfsParams.BLOCK_PLACEMENT_POLICY.extract(context.getConfigs()));
  }
}
