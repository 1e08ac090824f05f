package com.wellerix.parcel;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.DiagnosticsEventPhase;
import com.wellerix.cmf.model.Enums.DiagnosticsEventType;
import com.wellerix.cmf.model.ParcelManagerDiagnosticsEventDetails;
import com.wellerix.cmf.model.ParcelServicesRestartInfo;
import com.wellerix.cmf.model.ParcelServicesRestartInfo.VersionInfo;
import com.wellerix.cmf.model.ParcelServicesRestartInfo.VersionInfo.RestartScope;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.Hardware;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.parcel.ParcelInventory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides convenience methods for operations addressing common
 * use-cases in the Parcel system.
 */
public class ParcelHelpers {
  private static final Logger LOG = LoggerFactory.getLogger(ParcelHelpers.class);

  // Tests want to disable dynamic caching to avoid mocking issues.
  private static volatile boolean cachingDisabled = false;
  private static volatile ServiceHandlerRegistry shr;
  private static volatile ParcelManager pm;

  /**
   * Generates a database parcel record and associated product record from basic
   * information provided by looking at a given parcel name and hash.
   *
   * @param parcelName the name of the parcel. MUST be the full filename.
   * @param hash the hash of the parcel
   * @param status the status of the parcel
   * @param releaseNotes a newline-delimited string of release notes, or null.
   * @return a {@link DbParcel} parcel instance
   * @throws ParcelException if the parcel name is malformed
   */
  static public DbParcel generateDbParcelFromName(CmfEntityManager em,
                                                  String parcelName,
                                                  String hash,
                                                  ParcelStatus status,
                                                  String releaseNotes,
                                                  String depends,
                                                  String conflicts,
                                                  String replaces,
                                                  ParcelServicesRestartInfo servicesRestartInfo)
      throws ParcelException {
    ParcelIdentity pid;
    try {
      // Malformed filenames surface as ParcelException, so callers need not catch
      // IllegalArgumentException.
      pid = ParcelIdentity.filename(parcelName);
    } catch (IllegalArgumentException e) {
      throw new ParcelException("Parcel name malformed: " + parcelName);
    }
    DbRelease r = em.findReleaseByProductVersion(pid.getProduct(), pid.getVersion());
    // A release is created only for a new product and version, and only then do the metadata
    // arguments apply. An existing release keeps its stored notes, depends, conflicts, replaces
    // and restart info.
    if (r == null) {
      r = new DbRelease(pid.getProduct(), pid.getVersion());
      r.setReleaseNotes(releaseNotes);
      r.setDepends(depends);
      r.setConflicts(conflicts);
      r.setReplaces(replaces);
      r.setServicesRestartInfo(servicesRestartInfo);
      em.persistRelease(r);
    }
    return new DbParcel(r, pid.getDistro().getSuffix(), parcelName, hash,
        pid.isDiff(), status);
  }

  /**
   * Updates the {@link DbParcel} instance given with info unpacked from the
   * given metadata.
   *
   * @param repo the repository field of the parcel
   * @param components the {component, version} mapping, if known
   * @param released the release date, if known
   * @param releaseNotes the newline-delimited string of release notes, if known
   */
  static public void updateParcelMetadata(DbParcel parcel,
                                          String repo,
                                          Map<String, String> components,
                                          Instant released,
                                          String releaseNotes,
                                          String depends,
                                          String conflicts,
                                          String replaces, ParcelServicesRestartInfo servicesRestartInfo,
                                          String displayName,
                                          String description) {
    // Adjust parcel-specific metadata.
    parcel.setSource(repo);
    parcel.setComponents(components);
    parcel.setReleased(released);

    // Adjust product-wide metadata.
    DbRelease r = parcel.getRelease();
    // Release-level fields are shared by every parcel of this product and version, across distros,
    // and null arguments overwrite existing values.
    r.setReleaseNotes(releaseNotes);
    r.setDepends(depends);
    r.setConflicts(conflicts);
    r.setReplaces(replaces);
    r.setServicesRestartInfo(servicesRestartInfo);

    parcel.setDisplayName(displayName);
    parcel.setDescription(description);
  }

  /**
   * Maps the Linux distribution and hardware reported by a host to the
   * distro value used throughout the system.
   * @param distro the distribution info reported by the host
   * @param hw the hardware info reported by the host, or null
   * @return the distro as represented internally in CM
   */
  public static CDHResources.Distro getOSForLinuxDistro(Distro distro, Hardware hw) {
    String name = distro.getName();
    String version = distro.getVersion();
    String id = distro.getId();
    // An empty string stands in for missing hardware info, so the ppc64le check below simply fails
    // instead of throwing.
    String machine = "";
    if (hw != null) {
      machine = hw.getMachine();
    }

    if (name.equals("Ubuntu")) {
      if (id.equals("precise")) {
        return CDHResources.Distro.UBUNTU_PRECISE;
      } else if (id.equals("maverick")) {
        return CDHResources.Distro.UBUNTU_MAVERICK;
      } else if (id.equals("lucid")) {
        return CDHResources.Distro.UBUNTU_LUCID;
      } else if (id.equals("trusty")) {
        return CDHResources.Distro.UBUNTU_TRUSTY;
      } else if (id.equals("xenial")) {
        return CDHResources.Distro.UBUNTU_XENIAL;
      } else if (id.equals("bionic")) {
        return CDHResources.Distro.UBUNTU_BIONIC;
      }
    } else if (name.equals("redhat") ||
        name.equals("centos") ||
        name.equals("oracle")) {
      // RHEL7 on ppc64le has its own distro value
      if (machine.equals("ppc64le") && version.startsWith("7.")) {
        return CDHResources.Distro.RHEL7_PPC64LE;
      }
      // Version strings are matched on their leading "N." prefix, so 6.10 maps to RHEL6. Unmatched
      // versions fall through to UNKNOWN.
      if (version.startsWith("5.")) {
        return CDHResources.Distro.RHEL5;
      } else if (version.startsWith("6.")) {
        return CDHResources.Distro.RHEL6;
      } else if (version.startsWith("7.")) {
        return CDHResources.Distro.RHEL7;
      }
    } else if (name.equals("debian")) {
      if (version.startsWith("6.")) {
        return CDHResources.Distro.DEBIAN_SQUEEZE;
      } else if (version.startsWith("7.")) {
        return CDHResources.Distro.DEBIAN_WHEEZY;
      } else if (version.startsWith("8.")) {
        return CDHResources.Distro.DEBIAN_JESSIE;
      }
    } else if (name.equals("SuSE")) {
      // Matches on prefix without a dot, so "110" would also match SLES11.
      if (version.startsWith("11")) {
        return CDHResources.Distro.SLES11;
      } else if (version.startsWith("12")) {
        return CDHResources.Distro.SLES12;
      }
    }
    return CDHResources.Distro.UNKNOWN;
  }

  /**
   * @return a map (collection) of Product -> VersionStrings taken from a set of 
   * Parcel objects.
   */
  public static Multimap<String, String> getProduct2Version(List<DbParcel> parcels) {
    Multimap<String, String> prod2ver = HashMultimap.create();
    for (DbParcel parcel : parcels) {
      prod2ver.put(parcel.getProduct(), parcel.getVersion());
    }
    return prod2ver;
  }

  /*
   * @return a map (collection) of Product -> VersionString taken from an
   * iterable over Release objects.
   */
  public static Map<String, String> releasesToMap(Iterable<DbRelease> releases) {
    Map<String, String> map = Maps.newHashMap();
    for (DbRelease release : releases) {
      map.put(release.getProduct(), release.getVersion());
    }
    return map;
  }

  /*
   * @return the set of releases activated on the host's cluster, or the empty
   * set if unassigned. The set is not ordered.
   */
  static public Set<DbRelease> getActiveReleases(DbHost host) {
    Preconditions.checkNotNull(host);
    if (host.getCluster() == null) {
      // Hosts with no cluster get an immutable empty set, while clustered hosts get a mutable
      // copy.
      return ImmutableSet.of();
    }
    // Caller may modify this instance without affecting the actual list.
    return Sets.newHashSet(host.getCluster().getActivatedReleases());
  }

  /**
   * A convenience function to determine from a Service object's view what
   * parcels are required on each host it runs. Note that this provides no
   * indication of whether this is satisfied properly on any given host.
   *
   * @param service the service to be inspected
   * @return the list of required parcel tags (the empty list if none)
   */
  static public List<String> getRequiredParcelTags(DbService service) {
    ServiceHandler sh = getServiceHandlerRegistry().get(service);
    if (sh == null) {
      return ImmutableList.of();
    }
    return sh.getRequiredParcelTags();
  }

  /**
   * A convenience function to determine from a Service object's view what
   * parcels are needed (but not required) on each host it runs.
   *
   * @param service the service to be inspected
   * @return the list of optional parcel tags (the empty list if none)
   */
  static public List<String> getOptionalParcelTags(DbService service) {
    ServiceHandler sh = getServiceHandlerRegistry().get(service);
    if (sh == null) {
      return ImmutableList.of();
    }
    return sh.getOptionalParcelTags();
  }

  /**
   * Helper for role/service dependent parcel requirements.
   * Uses the role to determine the service it belongs to, and sets up the
   * process's runtime parcel environment appropriately.
   *
   * @param proc the process requiring setup.
   */
  static public void setParcelsForProcess(DbProcess proc) {
    // Requires that the process is part of a DbRole.
    setParcelsForProcess(proc, proc.getRole());
  }

  static public void setParcelsForProcess(DbProcess proc, DbRole role) {
    Preconditions.checkArgument(role != null);
    Preconditions.checkArgument(role.getService() != null);
    DbService service = role.getService();
    proc.setParcelTags(getActiveReleases(role),
        getRequiredParcelTags(service),
        getOptionalParcelTags(service));
  }

  private static Set<DbRelease> getActiveReleases(DbRole role) {
    return getActiveReleases(role.getHost());
  }

  private static ServiceHandlerRegistry getServiceHandlerRegistry() {
    // With caching disabled the bean is looked up again on every call. The field is still
    // overwritten, so turning caching back on keeps the last looked-up bean.
    if (cachingDisabled) {
      shr = AppContext.getBeanByClass(ServiceHandlerRegistry.class);
      return shr;
    }
    // The lazy lookup is unsynchronized, so concurrent first calls may each fetch the bean. The
    // volatile field makes any one of those results visible to other threads.
    if (shr == null) {
      shr = AppContext.getBeanByClass(ServiceHandlerRegistry.class);
    }
    return shr;
  }

  private static ParcelManager getParcelManager() {
    if (cachingDisabled) {
      pm = AppContext.getBeanByClass(ParcelManager.class);
      return pm;
    }
    if (pm == null) {
      pm = AppContext.getBeanByClass(ParcelManager.class);
    }
    return pm;
  }

  /**
   * @return a map from clusters to the products available on their hosts.
   */
  public static Multimap<DbCluster, String> getAvailableProductsByCluster(
    CmfEntityManager em) {
    Multimap<DbCluster, String> cluster2products = HashMultimap.create();
    for (DbCluster cluster : em.findAllClusters()) {
      for (DbHost host : em.findHostsInCluster(cluster)) {
        if (host.getHeartbeat() == null ||
            host.getHeartbeat().getHostStatus() == null ||
            host.getHeartbeat().getHostStatus().getParcelInfo() == null) {
          continue;
        }
        cluster2products.putAll(cluster,
            host.getHeartbeat().getHostStatus().getParcelInfo().keySet());
      }
    }
    return cluster2products;
  }

  /**
   * Given a list of hosts, return the distributions present on them, with
   * UNKNOWN for hosts that have not reported their distribution.
   */
  public static Set<CDHResources.Distro> getDistrosOfHosts(Collection<DbHost> hosts) {
    Set<CDHResources.Distro> distros = Sets.newHashSet();
    for (DbHost host : hosts) {
      if (host.getHeartbeat() != null &&
          host.getHeartbeat().getHostStatus() != null &&
          host.getHeartbeat().getHostStatus().getDistroInfo() != null) {
        Distro distro = host.getHeartbeat().getHostStatus().getDistroInfo();
        Hardware hw = host.getHeartbeat().getHostStatus().getHwInfo();
        distros.add(getOSForLinuxDistro(distro, hw));
      } else {
        distros.add(CDHResources.Distro.UNKNOWN);
      }
    }
    return distros;
  }

  /**
   * Determines whether any marked-running process on the given role reflects
   * a predicted change of parcel usage.
   *
   * @param role the role to check
   * @return true if and only if the {@code role} contains an
   * actual/predicted parcel mismatch.
   */
  static public boolean isRoleRunningStaleParcel(DbRole role) {
    Set<ProductVersion> activePvs =
        ProductVersion.toProductVersions(getActiveReleases(role.getHost()));
    for (DbProcess proc : role.getImmutableProcesses()) {
      if (!proc.isRunning()) {
        continue; // Non-running processes can't reflect a mismatch
      }
      Set<ProductVersion> inUse = getParcelsFromProcess(proc);
      Set<ProductVersion> nextUse = predictParcelsInUse(activePvs, proc);
      // Any running process whose reported parcels differ from what the active releases predict
      // counts as stale, whether it has extra or missing parcels.
      if (!inUse.equals(nextUse)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if the cluster settings indicate that Parcels should be used
   * for the hosts on that cluster. That is, if Parcels are activated in the
   * cluster those parcels will be used.
   */
  static public boolean usingParcels(DbCluster cluster) {
    return !cluster.getActivatedReleases().isEmpty();
  }

  /**
   * Extracts the major version number from the given parcel or product
   * version string.
   *
   * Example:
   * {@code getMajorVersion("5.4.0-SNAPSHOT")} returns {@code 5}.
   *
   * @param version the version string of the form "X.Y.Z"
   * @return the X component of the version string
   */
  static public long getMajorVersion(String version) {
    Preconditions.checkNotNull(version);
    String[] versionParts = version.split("\\.");
    // Only the part before the first dot is parsed. "5.4.0-SNAPSHOT" gives 5, but "5-beta" throws
    // NumberFormatException.
    return Long.parseLong(versionParts[0]);
  }

  /*
   * NOTE: This method fetches the parcel inventory from the ParcelManager.
   * Do not write methods which call this method multiple times unless
   * necessary.
   *
   * @param cmfEM cmf entity manager
   * @param cluster cluster to examine
   * @param pv product version to examine
   * @return the inventory stage of a parcel on a given cluster
   */
  static public ParcelStage getParcelStage(CmfEntityManager cmfEM, DbCluster cluster, ProductVersion pv) {
    try {
      ParcelInventory inv = getParcelManager().getParcelInventory(cmfEM);
      ClusterParcelStatus status = inv.getParcelStatus(cluster);
      // Null means the stage is unknown, either for an unlisted cluster or product, or after a
      // swallowed ParcelException.
      if (status == null) {
        return null;
      }
      ClusterParcelStatus.Info info = status.getInfo(pv);
      if (info == null) {
        return null;
      }
      return info.getStage();
    } catch (ParcelException e) {
      LOG.debug("Caught unexpeted Parcel Exception. Eating and moving on.", e);
      return null;
    }
  }

  /**
   * Finds the set of hosts in the given cluster using the given release.
   * Will not return hosts whose processes are not currently using the
   * given release.
   *
   * @param em Managed entity manager
   * @param cluster Cluster to check
   * @param release Parcel release to find hosts on
   * @return the set of hosts using the given release in the cluster
   */
  static public Set<DbHost> findHostsUsingParcel(CmfEntityManager em,
                                                 DbCluster cluster,
                                                 DbRelease release) {
    ImmutableSet.Builder<DbHost> builder = ImmutableSet.builder();
    for (DbProcess p : em.findProcessesPossiblyUsingParcel(cluster, release)) {
      if (isProcessReallyUsingParcel(p, release)) {
        builder.add(p.getHost());
      }
    }
    return builder.build();
  }

  /**
   * Similar to findHostsUsingParcel, but returns the set of roles using the
   * given parcel.
   *
   * @param em Managed entity manager
   * @param cluster Cluster to check
   * @param release Parcel release to find roles for
   * @return the set of roles using the given parcel release in the cluster
   */
  static public Set<DbRole> findRolesUsingParcel(CmfEntityManager em,
                                                 DbCluster cluster,
                                                 DbRelease release) {
    ImmutableSet.Builder<DbRole> builder = ImmutableSet.builder();
    for (DbProcess p : em.findProcessesPossiblyUsingParcel(cluster, release)) {
      if (isProcessReallyUsingParcel(p, release)) {
        builder.add(p.getRole());
      }
    }
    return builder.build();
  }

  /**
  * Given a set of candidate DbReleases, determines, across the cluster and as best possible,
  * which are required by each DbProcess.
  *
  * @param em Managed entity manager
  * @param cluster Cluster to check
  * @param releases The set of DbReleases to use. Null means "all releases."
  * @return a map of DbReleases used by each process.
  */
  static public Map<DbProcess, Set<DbRelease>> findProcessesUsingParcels(CmfEntityManager em,
    DbCluster cluster,
    Collection<DbRelease> releases) {
    Map<DbProcess, Set<DbRelease>> processReleaseMap = Maps.newHashMap();
    List<DbProcess> dbp = em.findProcessesPossiblyUsingParcels(cluster, releases);
    Collection<DbRelease> checkReleases = releases;
    if (releases == null) {
      checkReleases = em.findAllReleases();
    }


    for (DbProcess p : dbp) {
      Set<ProductVersion> parcels = getParcelsFromProcess(p);
      // Every possibly-using process gets an entry, even an empty one, so callers can tell
      // "checked, uses none" from "not considered".
      processReleaseMap.put(p, Sets.<DbRelease>newHashSet());
      for (DbRelease r : checkReleases) {
        ProductVersion parcel = new ProductVersion(r.getProduct(), r.getVersion());
        if (parcels.contains(parcel)) {
          processReleaseMap.get(p).add(r);
        }
      }
    }
    return processReleaseMap;
  }

  /*
   * Given a process and a desired parcel, determine if that process is really using
   * that parcel.
   * @param p Process to check
   * @param release Release to match
   * @return true if the process is using that parcel, false otherwise.
   */
  private static boolean isProcessReallyUsingParcel(DbProcess p, DbRelease release) {
    Set<ProductVersion> parcels = getParcelsFromProcess(p);
    ProductVersion parcel = new ProductVersion(release.getProduct(), release.getVersion());
    return parcels.contains(parcel);
  }

  /**
   * This method will get the set of parcels used by a process. A running process
   * will have a process heartbeat containing information about what parcels
   * the running process is actually using. If the heartbeat does not contain
   * a parcel status, a prediction will be made based on known use cases of
   * parcels by services.
   *
   * @param proc The process instance to look at.
   * @return the set of parcels in use.
   */
  static public Set<ProductVersion> getParcelsFromProcess(DbProcess proc) {
    ImmutableSet.Builder<ProductVersion> builder = ImmutableSet.builder();
    DbProcessHeartbeat phb = proc.getProcessHeartbeat();
    // Only a heartbeat that carries a parcels-in-use map is taken as fact. Otherwise the process's
    // assigned parcels are filtered through the same prediction used for active releases.
    if (phb == null || phb.getStatus() == null
        || phb.getStatus().getParcelsInUse() == null) {
      // We cannot always 100% determine the parcels in use by a non-running
      // process. Let's make a best effort to guess.
      return predictParcelsInUse(ProductVersion.toProductVersions(proc.getParcels()), proc);
    }
    for (Map.Entry<String, String> parcel : phb.getStatus().getParcelsInUse().entrySet()) {
      builder.add(new ProductVersion(parcel.getKey(), parcel.getValue()));
    }
    return builder.build();
  }

  /**
   * This method will examine the provided process and determine whether the
   * candidate parcels would be in use for that service and host.
   *
   * @param candidates the candidate list
   * @param proc the process to check
   * @return the set of those candidates that would be in use for this service
   */
  static public Set<ProductVersion> predictParcelsInUse(Set<ProductVersion> candidates,
                                                        DbProcess proc) {
    Preconditions.checkNotNull(proc);
    Preconditions.checkArgument(proc.getHost() != null);
    // A process without a role uses no parcels. The host check above still applies in that case.
    if (proc.getRole() == null) {
      // If the process is not given a role, it can use no parcels, even if
      // that role could use some.
      return ImmutableSet.of();
    }
    Preconditions.checkArgument(proc.getRole().getService() != null);

    DbHost host = proc.getHost();
    DbService service = proc.getRole().getService();
    return predictParcelsInUse(candidates, host, service);
  }

  /**
   * This method will examine the provided host and determine whether the
   * candidate parcels would be in use for that service.
   *
   * Prefer {@link #predictParcelsInUse(Set, DbProcess)} when a process is
   * available; this is provided for quick determination regarding a
   * partially-installed service.
   *
   * @param candidates the candidate list
   * @param host the host to check
   * @param service the associated service
   * @return the set of those candidates that would be in use for this service
   */
  static public Set<ProductVersion> predictParcelsInUse(Set<ProductVersion> candidates,
                                                        DbHost host, DbService service) {
    Set<ProductVersion> ret = Sets.newHashSet();
    DbHostHeartbeat hhb = host.getHeartbeat();
    // Without a host parcel report the candidates come back as the same set instance, not a
    // filtered copy, so callers should not modify it.
    if (hhb == null || hhb.getHostStatus() == null
        || hhb.getHostStatus().getParcelInfo() == null) {
      // We don't know; best effort: assume all are in.
      return candidates;
    }

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);
    Preconditions.checkNotNull(sh);
    Set<String> relevant = Sets.union(
      ImmutableSet.copyOf(sh.getRequiredParcelTags()),
      ImmutableSet.copyOf(sh.getOptionalParcelTags()));

    Map<String, Map<String, com.wellerix.cmf.protocol.ParcelInfo>> parcelInfos =
      hhb.getHostStatus().getParcelInfo();
    for (ProductVersion pv : candidates) {
      Map<String, com.wellerix.cmf.protocol.ParcelInfo> versions = parcelInfos.get(pv.product);
      if (versions == null) {
        continue;
      }
      com.wellerix.cmf.protocol.ParcelInfo info = versions.get(pv.version);
      if (info == null) {
        continue;
      }

      // Determine whether this parcel would fulfill any of the
      // dependencies of the service.
      Set<String> provides = getProvidedTags(info);
      // A "*" provides set stands for any tag. Replacing it with the service's own tags makes it
      // intersect whenever the service needs any parcel. A service with no tags still gets an
      // empty result.
      if (provides.contains("*")) {
        // The parcel accepts any requirement, and we care about it.
        provides = ImmutableSet.copyOf(relevant);
      }
      if (!Sets.intersection(relevant, provides).isEmpty()) {
        ret.add(pv);
      }
    }
    return ret;
  }

  /**
   * Predicts whether any host for the given service matches the given set of
   * parcels. Intended primarily for deploying clients.
   *
   * @param candidates the list of candidate parcels
   * @param service the service being checked
   * @return true if and only if some host for the service is using precisely
   * the given set of parcels.
   */
  static public boolean isParcelInUseForService(Set<ProductVersion> candidates,
                                                DbService service) {
    Preconditions.checkNotNull(candidates);
    // An empty candidate set would trivially equal the prediction on every host, so it is rejected
    // up front.
    if (candidates.isEmpty()) {
      return false;
    }
    for (DbRole role : service.getRoles()) {
      // The predicted set must equal the candidates exactly, so a host where only part of the set
      // would be used does not count.
      if (predictParcelsInUse(candidates, role.getHost(), service).equals(candidates)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines which required parcel tags of the given service are not
   * provided by the parcels activated for the given host.
   *
   * @param host the host in question
   * @param service the service in question
   * @return the set of required tags not provided on the host; empty if the
   * host is not in good health, no parcel information is known, no parcels
   * are active, or an active parcel provides everything.
   */
  static public Set<String> getUnsatisfiedRequiredParcelTags(DbHost host, DbService service) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // Hosts not in GOOD health are skipped, and an empty set here means "not checked" rather than
    // "satisfied".
    if (shr.getHostHandler().health(host) != Enums.ScmHealth.GOOD) {
      return ImmutableSet.of();
    }
    DbHostHeartbeat hhb = host.getHeartbeat();
    if (hhb == null || hhb.getHostStatus() == null
        || hhb.getHostStatus().getParcelInfo() == null) {
      // We can't 100% know chance of availability; instead, waive this check.
      return ImmutableSet.of();
    }
    Map<String, Map<String, com.wellerix.cmf.protocol.ParcelInfo>> parcelInfos =
        hhb.getHostStatus().getParcelInfo();

    Set<DbRelease> active = getActiveReleases(host);
    if (active.isEmpty()) {
      return ImmutableSet.of();
    }

    // Find all "provides" on all active parcels:
    Set<String> available = Sets.newHashSet();
    for (DbRelease release : active) {
      Map<String, com.wellerix.cmf.protocol.ParcelInfo> versions = parcelInfos.get(release.getProduct());
      if (versions == null) {
        continue;
      }
      com.wellerix.cmf.protocol.ParcelInfo info = versions.get(release.getVersion());
      if (info == null) {
        continue;
      }

      Set<String> provides = getProvidedTags(info);
      // One active parcel providing everything satisfies every requirement, so no tag can be
      // unsatisfied on this host.
      if (provides.contains("*")) {
        // The parcel provides everything, waive check.
        return ImmutableSet.of();
      }
      available.addAll(provides);
    }

    ServiceHandler sh = shr.get(service);
    Preconditions.checkNotNull(sh);
    Set<String> relevant = ImmutableSet.copyOf(sh.getRequiredParcelTags());
    return Sets.difference(relevant, available);
  }

  private static Set<String> getProvidedTags(com.wellerix.cmf.protocol.ParcelInfo info) {
    String name = info.getName();
    Set<String> provides;
    // Only a null provides list gets the name-based defaults. An explicitly empty list yields an
    // empty set, and such a parcel fulfills nothing.
    if (info.getProvides() == null) {
      // Special-case known parcels that declare no "provides" so that they
      // fulfill the client requirements of their components.
      if (name.equals("CDH")) {
        provides = ImmutableSet.of("cdh");
      } else if (name.equals("IMPALA")) {
        provides = ImmutableSet.of("impala");
      } else if (name.equals("SOLR")) {
        provides = ImmutableSet.of("solr", "flume-plugin", "hbase-plugin",
          "hue-plugin");
      } else if (name.equals("HADOOP_LZO")) {
        provides = ImmutableSet.of("hadoop_lzo", "cdh-plugin",
          "impala-plugin", "solr-plugin");
      } else {
        // Otherwise, by default, assume everything.
        provides = ImmutableSet.of("*");
      }
    } else {
      provides = ImmutableSet.copyOf(info.getProvides());
    }
    return provides;
  }

  /**
   * Deletes the parcel only if no host is using its release and no cluster
   * references its release.
   *
   * @param em The entity manager
   * @param parcel The parcel to detect and delete, if no longer referenced.
   * @return true if the parcel was deleted
   */
  static public boolean safeDeleteParcel(CmfEntityManager em,
                                         DbParcel parcel) {
    // A null cluster is passed so that hosts in every cluster count as users.
    Set<DbHost> hosts = findHostsUsingParcel(em, null, parcel.getRelease());
    List<DbCluster> clusters = em.findClustersUsingRelease(parcel.getRelease());
    // The parcel is deleted only when no process uses its release and no cluster references it.
    // Otherwise the reason is logged and the parcel is kept.
    if (hosts.isEmpty() && clusters.isEmpty()) {
      em.deleteParcel(parcel);
      return true;
    }
    if (!hosts.isEmpty()) {
      LOG.debug("Attempted to delete parcel {} in use by hosts {}",
        parcel, concatHostNames(hosts));
    } else {
      LOG.debug("Attempted to delete parcel {} in use by clusters {}",
        parcel, concatClusterNames(clusters));
    }
    return false;
  }

  /**
   * Joins cluster names for use in log messages.
   */
  private static String concatClusterNames(Iterable<DbCluster> clusters) {
    List<String> names = Lists.newArrayList();
    for (DbCluster cluster : clusters) {
      names.add(cluster.getName());
    }
    return Joiner.on(", ").join(names);
  }

  /**
   * Joins host names for use in log messages.
   */
  private static String concatHostNames(Iterable<DbHost> hosts) {
    List<String> names = Lists.newArrayList();
    for (DbHost host : hosts) {
      names.add(host.getName());
    }
    return Joiner.on(", ").join(names);
  }

  /**
   * @return the host distro that matches the distro stored in the host heartbeat.
   */
  static public CDHResources.Distro getHostDistro(DbHost host) {
    Preconditions.checkNotNull(host);
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null
        || hb.getHostStatus() == null
        || hb.getHostStatus().getDistroInfo() == null) {
      // Throws instead of returning UNKNOWN, unlike getDistrosOfHosts, so callers must only pass
      // hosts that have reported distro info.
      throw new IllegalStateException("Unable to determine host distro for " + host.getDisplayName());
    }
    Distro distro = hb.getHostStatus().getDistroInfo();
    Hardware hw = hb.getHostStatus().getHwInfo();

    return getOSForLinuxDistro(distro, hw);
  }


  /**
   * This method determines whether the given service can keep running
   * without a restart when its parcels change from the actual to the
   * expected set.
   *
   * @return true if it is safe to not restart this service due to the given
   * parcel change.
   */
  static public boolean safeWithoutRestartOnParcelChange(CmfEntityManager em,
      DbService service, Set<ProductVersion> expectedParcels,
      Set<ProductVersion> actualParcels, ConfigHelper ch) {
    return !servicesNeedingRestart(em, Sets.newHashSet(service),
        expectedParcels, actualParcels, ch).contains(service);
  }

  /**
   * This is a batch version of safeWithoutRestartOnParcelChange with the same
   * semantics as that method.
   */
  static public Set<DbService> servicesNeedingRestart(CmfEntityManager em,
                                                      Set<DbService> services,
                                                      Set<ProductVersion> expectedParcels,
                                                      Set<ProductVersion> actualParcels,
                                                      ConfigHelper ch) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(expectedParcels);
    Preconditions.checkNotNull(actualParcels);
    Preconditions.checkNotNull(ch);

    // Invariant: set of services thus far determined to require restart.
    Set<DbService> servicesNeedingRestart = Sets.newHashSet();

    // Pre-fetch the ParcelServicesRestartInfo objects:
    Map<String, DbRelease> expectedParcelsWithRestartInfo =
      getReleasesWithParcelRestartInfo(em, expectedParcels, actualParcels);
    Map<String, DbRelease> actualParcelsWithRestartInfo =
      getReleasesWithParcelRestartInfo(em, actualParcels, null);

    // Returns the caller's own set unchanged, meaning every service needs a restart. Callers
    // should not modify the returned set expecting to affect only a copy.
    if (expectedParcelsWithRestartInfo.isEmpty() &&
        actualParcelsWithRestartInfo.isEmpty()) {
      // There is absolutely no restart info, short-circuit.
      LOG.debug("Service restart information unavailable; all services marked for restart");
      return services;
    }

    // This outer loop visits each ProductVersion in actual parcels:
    // 1. Use the restart information of the expected release (upgrade) or
    //    of the actual release (downgrade), if it covers the other version.
    // 2. Otherwise, if the product changed or was removed, mark every
    //    service using the actual parcel for restart.
    for (final ProductVersion actualParcel : actualParcels) {
      // Find the product version in expectedParcels matching the given
      // actual parcel, if one exists.
      DbRelease expectedRelease = expectedParcelsWithRestartInfo.get(actualParcel.product);
      DbRelease actualParcelRelease = actualParcelsWithRestartInfo.get(actualParcel.product);
      // getOnlyElement throws if expectedParcels holds more than one version of the same product.
      // So the expected set must carry at most one version per product, and the result is null
      // when that product is absent.
      ProductVersion expectedParcelMatching = Iterators.getOnlyElement(
          Sets.filter(expectedParcels, new Predicate<ProductVersion>() {
            @Override
            public boolean apply(ProductVersion input) {
              return input.product.equals(actualParcel.product);
            }
          }).iterator(), null);
      // Upgrade case: the expected release's restart info must already know the actual version.
      // The version walk then runs from the expected version back through parent links to the
      // actual version.
      if (expectedParcelMatching != null
          && expectedRelease != null
          && expectedRelease.getServicesRestartInfo().getVersionInfo()
              .containsKey(actualParcel.version)) {
        // Only services not yet marked for restart are considered.
        LOG.debug("(Upgrade) Using selective restart information from "
            + expectedParcelMatching);
        servicesNeedingRestart.addAll(servicesNeedingRestart(em,
            expectedRelease.getServicesRestartInfo(),
            expectedParcelMatching.version, actualParcel.version, true,
            Sets.difference(services, servicesNeedingRestart), ch));
        continue;
      } else if (expectedParcelMatching != null
          && actualParcelRelease != null
          && actualParcelRelease.getServicesRestartInfo().getVersionInfo()
              .containsKey(expectedParcelMatching.version)) {

        // Follow the child chain of the actual release's restart information.
        LOG.debug("(Downgrade) Using selective restart information from "
            + actualParcel);
        servicesNeedingRestart.addAll(servicesNeedingRestart(em,
            actualParcelRelease.getServicesRestartInfo(),
            expectedParcelMatching.version, actualParcel.version, false,
            Sets.difference(services, servicesNeedingRestart), ch));
        continue;
      } else if (expectedParcelMatching == null
          || !actualParcel.equals(expectedParcelMatching)) {
        // If we don't have a matching expectedParcel to an actual parcel, or
        // no usable restart information, consult all potentially-dependent
        // services, so as to leave no doubt that this operation is being
        // done with the correct parcel set.
        for (DbService service : services) {
          if (isParcelInUseForService(
              Sets.newHashSet(actualParcel), service)) {
            servicesNeedingRestart.add(service);
            LOG.debug(
                "(Selective Restart) Service marked for restart as parcel "
                + "{} is in use and  no valid restart information was available,"
                + " or the matching product was removed: {} ",
                actualParcel, service);
          }
        }
      }
    }

    if (!servicesNeedingRestart.isEmpty()) {
      LOG.info("(Selective Restart) Services checked: {}, Services needing restart: {}",
          services.toString(), servicesNeedingRestart.toString());
    }
    return servicesNeedingRestart;
  }

  /**
   * This method is a simple helper to obtain the releases carrying restart
   * information for the given candidates, removing any parcels whose product
   * is not within {@code filterByProduct}, if specified. Also, it asserts that
   * a release exists for every remaining candidate.
   */
  private static Map<String, DbRelease> getReleasesWithParcelRestartInfo(
      CmfEntityManager em, Set<ProductVersion> candidates, Set<ProductVersion> filterByProduct) {
    Set<String> allowedProducts = null; // Default filter is all.
    if (filterByProduct != null) {
      allowedProducts = Sets.newHashSet();
      for (ProductVersion pv : filterByProduct) {
        allowedProducts.add(pv.product);
      }
    }
    Map<String, DbRelease> ret = Maps.newHashMap();
    for (ProductVersion pv : candidates) {
      if (allowedProducts != null && !allowedProducts.contains(pv.product)) {
        continue;
      }
      DbRelease r = em.findReleaseByProductVersion(pv.product, pv.version);
      // Every candidate that passes the filter must have a release row. A missing row fails here
      // rather than being skipped.
      Preconditions.checkNotNull(r);
      // Releases without restart info are left out, so an empty map means no usable info, not no
      // parcels.
      if (r.getServicesRestartInfo() != null) {
        ret.put(pv.product, r);
      }
    }
    return ret;
  }

  /**
   * This method will examine the provided set of services and determine which
   * would be dirtied by a parcel (single) change defined by requiredVersion and
   * existingVersion.
   *
   * @param psri the service restart info to inspect
   * @param requiredVersion the expected version of the parcel
   * @param existingVersion the current version of the parcel on this cluster
   * @param isUpgrade whether to follow parent (true) or child (false) versions
   * @param services the set of services to check for dirtiness
   * @return the set of services which must be restarted on the basis of this
   * parcel change.
   */
  private static Set<DbService> servicesNeedingRestart(CmfEntityManager em,
      ParcelServicesRestartInfo psri, String requiredVersion,
      String existingVersion, boolean isUpgrade,
      Set<DbService> services, ConfigHelper ch) {
    List<String> versionsMatched = findVersionsMatchingRange(psri,
        requiredVersion, existingVersion, isUpgrade);
    // A null result means the search range could not be determined. In that case every service
    // passed in is treated as needing a restart.
    if (versionsMatched == null) {
      return services;
    }

    return getServicesMatchingParcelInfo(em, psri, ch, services, versionsMatched);
  }

  /**
   * Walks the version chain of the restart info from {@code requiredVersion}
   * to {@code lastVersion}, visiting at most as many versions as the restart
   * info contains.
   *
   * @return the list of matched versions, or {@code null} indicating failure to
   * determine required search range.
   */
  private static List<String> findVersionsMatchingRange(
      ParcelServicesRestartInfo psri, String requiredVersion,
      String lastVersion, boolean isUpgrade) {
    // Identify required parcel versions for calculation:
    String current = requiredVersion;
    List<String> versionsMatched = Lists.newLinkedList();

    // Walks the restart-info version chain. With chain 5.2 -> parent 5.1 -> parent 5.0 and an
    // upgrade from 5.0 to 5.2, the walk records 5.2 and then 5.1, and it stops on reaching 5.0.
    // For a downgrade it moves to the child first and then records it, so the starting version
    // itself is never recorded.
    Map<String, VersionInfo> versionInfoMap = psri.getVersionInfo();
    boolean complete = false;
    // Bounds the walk to one step per entry in the map, so a cyclic parent or child chain ends
    // here instead of looping forever. A chain that does not reach lastVersion within that many
    // steps is reported as incomplete.
    for (int numLookups = 0; numLookups < versionInfoMap.size(); numLookups++) {
      VersionInfo versionInfo = versionInfoMap.get(current);
      if (versionInfo == null) {
        LOG.warn("Version required but not found in parcel services restart info: "
            + current);
        return null;
      }

      // The end check comes after the lookup, so lastVersion itself must also appear in the map.
      // If it is missing, the lookup above returns null for the whole walk.
      if (current.equals(lastVersion)) {
        complete = true;
        break;
      }

      // UPGRADE: Record this version, then move to its parent version.
      // DOWNGRADE: Move to the child version, then record it.
      if (isUpgrade) {
        versionsMatched.add(current);
        current = versionInfo.getParentVersion();
        if (current == null) {
          return null;
        }
      } else { // isUpgrade == false
        current = versionInfo.getChildVersion();
        if (current == null) {
          return null;
        }
        versionsMatched.add(current);
      }
    }
    // Only reached when the loop ran out of steps without meeting lastVersion. This also covers an
    // empty version map, where the loop never runs at all.
    if (!complete) {
      LOG.warn("Restart information incomplete or corrupted: "
        + "info: {}, requiredVersion: {}, existingVersion: {}, isUpgrade: {}",
        psri, requiredVersion, lastVersion, isUpgrade);
      return null;
    }
    return versionsMatched;
  }

  private static Set<DbService> getServicesMatchingParcelInfo(CmfEntityManager em,
      ParcelServicesRestartInfo psri, ConfigHelper ch, Set<DbService> services,
      List<String> versionsMatched) {
    Set<DbService> servicesNeedingRestart = Sets.newHashSet();
    Map<String, VersionInfo> versionInfoMap = psri.getVersionInfo();
    for (String current : versionsMatched) {
      VersionInfo versionInfo = versionInfoMap.get(current);
      // The walk recorded versions only after finding or stepping to them, but a child reached
      // during a downgrade is never looked up itself. This check catches such a child when it is
      // missing from the map.
      Preconditions.checkNotNull(versionInfo,
          "Incomplete selective restart chain specified in parcel, " +
          "does not include " + current);
      for (Entry<String, RestartScope> info : versionInfo
          .getServiceInfo().entrySet()) {
        servicesNeedingRestart.addAll(filterToServicesNeedingRestart(
            em, info, services, ch));
      }
    }
    return servicesNeedingRestart;
  }

  /**
   * Filters a set of services to those that need to restart because of some
   * change.
   * @param em entity manager
   * @param info a restart info field
   * @param services a set of services where one or several MUST satisfy
   * {@code info}
   * @param ch the configuration helper for determining service dependencies
   * @return the set of affected services, a subset of {@code services}.
   */
  private static Set<DbService> filterToServicesNeedingRestart(
      CmfEntityManager em,
      final Entry<String, RestartScope> info,
      final Set<DbService> services, ConfigHelper ch) {
    if (services.isEmpty()) {
      return Sets.newHashSet();
    }
    // Get any service DB entity in %cluster of the type matching info for
    // dependents lookup:
    DbService representativeService = em.findAnyServiceMatchingFilter(
      new Predicate<DbService>() {

        @Override
        public boolean apply(DbService input) {
          // Uses the cluster of an arbitrary service from the set. This assumes all the services
          // passed in share one cluster.
          return Objects.equal(input.getCluster(), services.iterator().next().getCluster())
              && Objects.equal(input.getServiceType(), info.getKey());
        }
      });

    // The scope is resolved through any one service of the named type in that cluster. If none
    // exists the rule cannot apply, so an empty set is returned.
    if (representativeService == null) {
      // No service of this type exists in the cluster; the rule cannot apply.
      LOG.debug("Unable to apply selective start rule; cannot find any "
          + "services of the type {} in cluster: {}, skipping match checking for this rule",
          info.getKey(), services.iterator().next().getCluster());
      return Sets.newHashSet();
    }

    RestartScope includes = info.getValue();
    Set<DbService> affectedServices = Sets.newHashSet();

    // Mark services for restart based on the behavior scope
    // from the parcel behavior annotations:
    switch (includes) {
    case DEPENDENTS_ONLY:
      // All of the services depending on this service:
      affectedServices.addAll(ch.getDependentServices(em,
          representativeService, false, false));
      break;
    case SERVICE_AND_DEPENDENTS:
      // This service and all of the services depending on it:
      affectedServices.addAll(ch.getDependentServices(em,
          representativeService, false, false, true));
      break;
    case SERVICE_ONLY:
      // Only this service itself restarts.
      affectedServices.add(representativeService);
      break;
    default:
      // Any RestartScope value added later must be handled above, or this lookup fails at runtime.
      throw new IllegalStateException("unsupported option: " + includes.name());
    }

    // Restricts the result to the services passed in, so dependents outside the checked set are
    // never reported.
    return Sets.intersection(services, affectedServices);
  }

  @VisibleForTesting
  public static void setCaching(boolean enable) {
    // Stored inverted, so the default false means caching is on.
    ParcelHelpers.cachingDisabled = !enable;
  }

  public static DbDiagnosticsEvent createDiagnosticsEvent(DiagnosticsEventType eventType,
      DiagnosticsEventPhase phase, String clusterUuid, ProductVersion pv) {
    return createDiagnosticsEvent(eventType, phase, clusterUuid, pv, null);
  }

  public static DbDiagnosticsEvent createDiagnosticsEvent(DiagnosticsEventType eventType,
      DiagnosticsEventPhase phase, String clusterUuid, ProductVersion pv, MessageWithArgs message) {
    // A null cluster UUID becomes an empty string in the event details.
    clusterUuid = StringUtils.defaultString(clusterUuid);
    return DbDiagnosticsEvent.builder()
        .eventName(eventType, phase)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(phase, clusterUuid,
            pv.product, pv.version, ImmutableList.<String>of(), message))
        .build();
  }

  public static DbDiagnosticsEvent createDiagnosticsFailureEvent(
      DiagnosticsEventType eventType, String clusterUuid, ProductVersion pv, String args) {
    // No host list is given for this failure, so the details carry null hosts.
    return createDiagnosticsFailureEvent(eventType, clusterUuid, pv, null, args);
  }

  public static DbDiagnosticsEvent createDiagnosticsFailureEvent(
      DiagnosticsEventType eventType, String uuid, ProductVersion pv,
      List<String> hosts, String args) {
    uuid = StringUtils.defaultString(uuid);
    return DbDiagnosticsEvent.builder()
        .eventName(eventType, DiagnosticsEventPhase.FAILURE)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
            DiagnosticsEventPhase.FAILURE, uuid, pv.product, pv.version, hosts,
            ParcelManagerDiagnosticsEventDetails.type2ErrorMessage(eventType, args)))
        .build();
  }
}
