package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostUtils {

  private static final Logger LOG = LoggerFactory.getLogger(HostUtils.class);

  /**
   * Service versions 3 to 7 map one-to-one onto host versions; a bimap keeps the inverse lookup
   * below consistent, and any other version maps to null.
   */
  private static final BiMap<Long, HostCDHVersion> SERVICE_VER_TO_HOST_VER = ImmutableBiMap.of(
      3L, HostCDHVersion.CDH3,
      4L, HostCDHVersion.CDH4,
      5L, HostCDHVersion.CDH5,
      6L, HostCDHVersion.CDH6,
      7L, HostCDHVersion.CDH7);

  private static final BiMap<HostCDHVersion, Long> HOST_VER_TO_SERVICE_VER = SERVICE_VER_TO_HOST_VER.inverse();


  /**
   * Components whose absence on a CDH4 cluster affects the mapped service types.
   */
  private static final ImmutableMultimap<String, String> MISSING_COMPONENTS_TO_SERVICES_CDH4 = ImmutableMultimap.of(
      "impala", "IMPALA",
      "sqoop2", "SQOOP");

  /**
   * Used for clusters at CDH5 or later; every other cluster version is checked against the CDH4
   * table.
   */
  private static final ImmutableMultimap<String, String> MISSING_COMPONENTS_TO_SERVICES_SINCE_CDH5 = ImmutableMultimap.<String, String>builder()
      .put("keytrustee-server", "KEYTRUSTEE_SERVER")
      .put("keytrustee-keyprovider", "KEYTRUSTEE")
      .put("luna-hsm-keyprovider", "LUNA_KMS")
      .put("thales-hsm-keyprovider", "THALES_KMS")
      .put("kafka", "KAFKA")
      .put("cdsw", "CDSW")
      .build();

  /**
   * Maps a service version to the derived host CDH version. A service version
   * of -3 maps to CDH3.
   */
  public static HostCDHVersion getHostCDHVersion(long serviceVersion) {
    // -3 is not in the bimap, so it is special-cased here; getServiceVersion(CDH3) still returns
    // 3, not -3.
    if (serviceVersion == -3L) {
      return HostCDHVersion.CDH3;
    }
    return SERVICE_VER_TO_HOST_VER.get(serviceVersion);
  }

  public static Long getServiceVersion(HostCDHVersion cdhVersion) {
    return HOST_VER_TO_SERVICE_VER.get(cdhVersion);
  }

  /**
   * Finds hosts that are available to be assigned to the given cluster
   * based on its CDH version. This method won't automatically unassign
   * hosts from other clusters with incompatible CDH version.
   */
 public static Collection<DbHost> findEligibleHostsByVersion(
     CmfEntityManager cmfEM,
     DbCluster cluster,
     Long serviceVersion) {
    Collection<DbHost> hosts = cmfEM.findEligibleHostsForCluster(cluster);

    // -3 skips version filtering entirely, and -1 keeps every host whose version is not UNKNOWN,
    // including hosts reporting NONE.
    if (serviceVersion.longValue() == -3L) {
      return hosts;
    }
    if (serviceVersion.longValue() == -1L) {
      return findHostsForEnterpriseVersion(hosts);
    }

    // A version outside 3 to 7 yields a null filter version, so only hosts reporting NONE pass.
    return findHostsForCDHVersion(hosts, SERVICE_VER_TO_HOST_VER.get(serviceVersion));
  }

  /** Enumeration of possible ways to determine host eligibility */
  public enum HostEligibility {
    OK("Host is eligible"),
    UNKNOWN_CDH_VERSION("Unknown host software version"),
    CDH_MISMATCH("Host software version incompatible with service version"),
    WRONG_CLUSTER("Host already belongs to a different cluster");

    private final String description;

    private HostEligibility(String desc) {
      description = desc;
    }

    @Override
    public String toString() {
      return description;
    }
  }

  public static HostEligibility checkHostEligibility(DbHost host, DbService service) {
    // A host with no heartbeat is treated as NONE, which never counts as a version mismatch.
    HostCDHVersion hostCDHVersion = HostCDHVersion.NONE;
    DbHostHeartbeat heartbeat = host.getHeartbeat();
    if (heartbeat != null) {
      hostCDHVersion = heartbeat.getHostCDHVersion();
    }

    if (ServiceHandlerRegistry.isNonClusterService(service.getServiceType())) {
      // Non-cluster services only reject hosts whose version is UNKNOWN; cluster membership is not
      // checked for them.
      return (hostCDHVersion != HostCDHVersion.UNKNOWN) ?
          HostEligibility.OK : HostEligibility.UNKNOWN_CDH_VERSION;
    }

    DbCluster cluster = service.getCluster();
    Preconditions.checkNotNull(cluster);

    // If cdh version is not none and doesn't match the service, it's not eligible.
    // We check to make sure the cdh version is known so that we return "unknown cdh version," and
    // not an incorrect "cdh mismatch" message to the user.
    if (hostCDHVersion != HostCDHVersion.NONE
        && hostCDHVersion != SERVICE_VER_TO_HOST_VER.get(cluster.getVersion())) {
      LOG.warn(String.format("Host %s (derived version %s) not eligible for cluster %s",
                             host, hostCDHVersion, cluster));
      // The heartbeat is non-null here, because a null heartbeat leaves the version at NONE and
      // skips this branch.
      List<ComponentInfo> infos = heartbeat.getActiveComponentInfo();
      if (infos != null) {
        LOG.warn("Begin component information dump");
        for (ComponentInfo c : infos) {
          LOG.warn(c.toString());
        }
        LOG.warn("End component information dump");
      } else {
        LOG.warn("No component information available");
      }
      return (hostCDHVersion == HostCDHVersion.UNKNOWN) ?
          HostEligibility.UNKNOWN_CDH_VERSION : HostEligibility.CDH_MISMATCH;
    }
    // An unassigned host is eligible for any cluster whose version it matches.
    if (host.getCluster() == null) {
      return HostEligibility.OK;
    }
    return (host.getCluster().equals(cluster)) ? HostEligibility.OK : HostEligibility.WRONG_CLUSTER;
  }

  /**
   * Returns the hosts that match the given derived CDH version from the input.
   */
  public static Collection<DbHost> findHostsForCDHVersion(Collection<DbHost> hosts,
      final HostCDHVersion cdhVersion) {
    // Returns a live filtered view backed by hosts, not a copy; later changes to hosts show
    // through.
    return Collections2.filter(hosts, new Predicate<DbHost>() {
      @Override
      public boolean apply(DbHost input) {
        DbHostHeartbeat heartbeat = input.getHeartbeat();
        if (heartbeat == null) {
          return false;
        }

        HostCDHVersion hostCDHVersion = heartbeat.getHostCDHVersion();
        // Hosts reporting NONE match every version; hosts without a heartbeat never match.
        return (hostCDHVersion == HostCDHVersion.NONE || hostCDHVersion == cdhVersion);
      }
    });
  }

  private static Collection<DbHost> findHostsForEnterpriseVersion(Collection<DbHost> hosts) {
    return Collections2.filter(hosts, new Predicate<DbHost>() {
      @Override
      public boolean apply(DbHost host) {
        DbHostHeartbeat heartbeat = host.getHeartbeat();
        return (heartbeat != null && heartbeat.getHostCDHVersion() != HostCDHVersion.UNKNOWN);
      }
    });
  }

  /*
   * Filter the provided host collection to eligible member hosts for the given cluster.
   */
  public static Collection<DbHost> filterEligibleMembersForCluster(Collection<DbHost> hosts, DbCluster cluster) {
    // Parcel clusters skip version filtering, so hosts without a heartbeat are kept here too.
    if (ParcelHelpers.usingParcels(cluster)) {
      // If the cluster is using parcels, the CDH version cannot be easily determined so don't filter anything.
      return hosts;
    }
    return findHostsForCDHVersion(hosts, HostUtils.getHostCDHVersion(cluster.getVersion()));
  }

  public static List<DbHost> filterOutMgmtRoles(List<DbHost> hosts) {
    // A host is dropped if any of its roles belongs to a MGMT service.
    List<DbHost> filteredHosts = hosts.stream().filter(host -> host.getRoles()
      .stream().noneMatch(role -> Objects.equal("MGMT", role.getService().getServiceType()))
    ).collect(Collectors.toList());
    return filteredHosts;
  }

  /**
   * Method to get all the assignable hosts for the given service.
   * <ul>
   *   <li>For non-cluster services, all existing hosts can be assigned</li>
   *   <li>For a cluster service, only the hosts in that cluster can be assigned</li>
   * </ul>
   * @param em EntityManager
   * @param svc DbService
   * @return list of assignable hosts
   */
  public static Collection<DbHost> getAssignableHosts(CmfEntityManager em, DbService svc) {
    Preconditions.checkArgument(svc != null);
    return svc.getCluster() == null ? em.findAllHosts() : svc.getCluster().getHosts();
  }

  public static List<String> getAllRoleTypes(List<DbHost> allHosts) {
    Set<String> roleTypeSet = Sets.newHashSet();
    for (DbHost host : allHosts) {
      for (DbRole role : host.getRoles()) {
        roleTypeSet.add(role.getRoleType());
      }
    }

    List<String> allRoleTypes = Lists.newArrayList();
    // Role types are de-duplicated before humanizing, then sorted by their display form.
    for (String roleType : roleTypeSet) {
      allRoleTypes.add(Humanize.humanizeRoleType(roleType));
    }
    Collections.sort(allRoleTypes);
    return allRoleTypes;
  }


  /**
   * Test whether the given component is known by the given hosts. If allHosts is true,
   * all hosts must know the component. Otherwise, only one host needs to know the component.
   *
   * Component information is gleaned from heartbeat values, so may be out of date.
   *
   * @param hosts The hosts to query.
   * @param name The name of the component.
   * @param allHosts Whether all hosts or just one host must know.
   * @return true iff the component is described on all or one host, respectively.
   */
  public static boolean hasComponent(Collection<DbHost> hosts, String name, boolean allHosts) {
    // We have a minimal implementation that doesn't cache the hosts that have the components
    // at the time of the last heartbeat.
    int count = 0;
    for (DbHost host : hosts) {
      DbHostHeartbeat hb = host.getHeartbeat();
      if (hb == null) {
        continue;
      }

      List<ComponentInfo> components = hb.getActiveComponentInfo();
      if (components == null) {
        continue;
      }
      for (ComponentInfo component : components) {
        // A component reporting no version is unavailable and counts as absent.
        if (component.getCdhVersion() == null) {
          continue;
        }
        boolean available;
        // Components whose version script or file is missing or unreadable count as absent.
        switch(component.getCdhVersion()) {
        case NO_VERSION_FILE:
        case BAD_VERSION_FILE:
        case NO_SCRIPT:
          available = false;
          break;
        default:
          available = true;
        }
        if (component.getName().equals(name) && available) {
          if (allHosts) {
            // Counts matching entries, not hosts, so a host listing the component twice adds 2;
            // the total must equal the host count exactly.
            ++count;
          } else {
            return true;
          }
        }
      }
    }
    // With allHosts false and no match this returns true only for an empty host collection; with
    // allHosts true, an empty collection returns true.
    return (count == hosts.size());
  }

  /**
   * Returns a map of service types to the names of the components they need that
   * are missing in a cluster. Note that the method may "overreport"
   * in the case that the service could still run on a subset of hosts.
   *
   * @param cluster The cluster.
   * @param onAllHosts Whether a component must be present on all hosts (vs. just one host).
   * @return the affected service types mapped to their missing components.
   */
  public static Multimap<String, String> getServicesAffectedByMissingComponents(DbCluster cluster,
                                                                         boolean onAllHosts) {
    Preconditions.checkNotNull(cluster);

    // The cluster version must be non-null because it is unboxed here.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(CdhReleases.of(cluster.getVersion().longValue()))) {
      return getServicesAffectedByMissingComponents(MISSING_COMPONENTS_TO_SERVICES_SINCE_CDH5, cluster, onAllHosts);

    }
    return getServicesAffectedByMissingComponents(MISSING_COMPONENTS_TO_SERVICES_CDH4, cluster, onAllHosts);
  }

  private static Multimap<String, String> getServicesAffectedByMissingComponents(
      ImmutableMultimap<String, String> missingComponentsToServices,
      DbCluster cluster,
      boolean onAllHosts) {
    ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();
    // Copied once so that hasComponent's size check and iteration see the same host list.
    List<DbHost> hosts = ImmutableList.copyOf(cluster.getHosts());
    for (Map.Entry<String, Collection<String>> entry : missingComponentsToServices.asMap().entrySet()) {
      if (!hasComponent(hosts, entry.getKey(), onAllHosts)) {
        builder.putAll(entry.getKey(), entry.getValue());
      }
    }
    // The builder holds component to services; inverse turns it into service type to missing
    // components.
    return builder.build().inverse();
  }

  public static String getLabelForComponent(String componentName) {
    String key = "label.cdhVersionTable." + componentName;
    String ret = I18n.t(key);
    // I18n.t evidently returns the key itself when no label exists, so the raw component name is
    // shown instead.
    return (key.equals(ret)) ? componentName : ret;
  }


  public static Collection<DbHost> findHostsWithMostCommonSupportedCDHVersion(Collection<DbHost> candidates) {
    Multimap<HostCDHVersion, DbHost> hostsByVersion = HashMultimap.create();
    for (DbHost host : candidates) {
      DbHostHeartbeat hb = host.getHeartbeat();
      if (hb == null) {
        continue;
      }
      // Hosts without a heartbeat or with an unsupported version are ignored; an empty result
      // means none qualified.
      if (hb.getHostCDHVersion().isSupported()) {
        hostsByVersion.put(hb.getHostCDHVersion(), host);
      }
    }
    Collection<DbHost> hostsWithCommonCDHVersion = Collections.emptySet();
    for (HostCDHVersion version : hostsByVersion.keySet()) {
      Collection<DbHost> hosts = hostsByVersion.get(version);
      // TODO: change this function signature to return a tuple of the version & hosts.
      if (hosts.size() > hostsWithCommonCDHVersion.size()) {
        hostsWithCommonCDHVersion = hosts;
      }
    }
    return hostsWithCommonCDHVersion;
  }

  public static String getCdhVersionFromComponentInfo(ComponentInfo info) {
    // Get the CDHVersion from host.
    CDHVersion cdhVersion = info.getCdhVersion();

    // This code presumes that if a version is available, then the release string should be
    // too. Currently this is true, since for each version we require a corresponding release.
    // The reverse is not true - the agent can send us a valid release with an invalid host version,
    // when we don't know about the release.
    String cdhRelease = info.getCdhRelease();

    String cdhParsedVersion = null;
    if (cdhVersion != null) {
      // Sentinel states get fixed labels; only a real version is parsed from the release string.
      if (CDHVersion.NO_SCRIPT.equals(cdhVersion)) {
        cdhParsedVersion = I18n.t("label.cdhVersionTable.version.no_script");
      } else if (CDHVersion.NO_VERSION_FILE.equals(cdhVersion)) {
        // The separate host-version package has likely not been installed.
        cdhParsedVersion = I18n.t("label.cdhVersionTable.version.no_version_file");
      } else if (CDHVersion.NOT_APPLICABLE.equals(cdhVersion)) {
        cdhParsedVersion = I18n.t("label.cdhVersionTable.version.not_applicable");
      } else if (CDHVersion.BAD_VERSION_FILE.equals(cdhVersion)) {
        cdhParsedVersion = I18n.t("label.cdhVersionTable.version.bad_version_file");
      } else {
        try {
          // roundOff shortens the parsed release before display; any parse failure falls back to a
          // label named after the enum constant.
          cdhParsedVersion = Release.parse(cdhRelease).roundOff().toString();
        } catch (Exception e) {
          // we have more versions on the agent-side than on the backend.
          cdhParsedVersion = I18n.t("label.cdhVersionTable.version."
            + cdhVersion.name().toLowerCase());
        }
      }
    } else {
      // A null version shows as unavailable and the release string is not consulted.
      cdhParsedVersion = I18n.t("label.unavailable");
    }
    return cdhParsedVersion;
  }

}
