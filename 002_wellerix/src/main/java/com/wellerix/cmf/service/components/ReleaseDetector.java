/*
 * Detects which product releases run on hosts by reading the active components in each
 * commissioned host's heartbeat and grouping hosts by parsed release. A ReleaseInfo collects
 * results for one service, for an arbitrary host set, or for a whole cluster. Per-host problems
 * are kept beside the releases and rendered as localized errors or warnings, and a consistent
 * release exists only when exactly one release was seen. ClusterReleaseInfo folds per-service
 * results into a common CDH release and compares it with the cluster's configured version and the
 * running manager version to give a ClusterStatus.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.HostGroup;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ReleaseDetector tries to detect the release version for a given service.
 * It can also detect if there's a cluster level CDH release version that's
 * common to all services in a cluster.
 *
 * Release detection is only performed for commissioned hosts.
 *
 */
@Component
public class ReleaseDetector {

  /**
   * Per-host detection failures. numArgs is how many message arguments each key takes: the
   * component name for NO_MATCHING_PRIMARY_COMPONENT, the unparsable string for
   * INVALID_RELEASE_STRING, and none for the others.
   */
  public static enum HostErr implements I18nKey {
    NO_HEARTBEAT_INFO("noHb", 0),
    NO_MATCHING_PRIMARY_COMPONENT("noPrimary", 1),
    INVALID_RELEASE_STRING("invalidRelease", 1),
    BAD_HOST_HEALTH("badHostHealth", 0);

    /**
     * Each key is this prefix plus the suffix, for example message.version.detection.hosts.noHb.
     */
    private static final String MESSAGE_KEY_PREFIX = "message.version.detection.hosts.";
    private final String suffix;
    private final int numArgs;

    HostErr(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MESSAGE_KEY_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  /**
   * Holds release detection information at the service level.
   * For a given service, it allows to query if there's a consistent release version
   * among all its hosts.
   */
  public class ReleaseInfo {
    private final DbService service; // null if not detecting for a service
    /**
     * One release can map to many hosts, and a host whose components report different releases
     * appears under each of them, which makes getConsistentRelease return null.
     */
    private final Multimap<Release, DbHost> rel2Hosts
        = HashMultimap.create();
    /**
     * Keeps one error per host; a later put for the same host, such as a second unparsable
     * component string, replaces the earlier one.
     */
    private final Map<DbHost, HostsErrWithMsg> host2Err
        = Maps.newHashMap();

    private ReleaseInfo(@Nullable DbService service) {
      this(service, true);
    }

    /**
     * @param onlyCdhComponents If false, the detected release can be from
     * non-CDH components.
     */
    private ReleaseInfo(@Nullable DbService service, boolean onlyCdhComponents) {
      this.service = service;
      // The ALL_COMPONENTS and ONLY_CDH_COMPONENTS initializers run before this constructor body,
      // so both are already set when one is chosen here.
      this.addComponentFunction =
          onlyCdhComponents ? ONLY_CDH_COMPONENTS : ALL_COMPONENTS;
    }

    /**
     * Skips decommissioned hosts silently. For any other host it records an error and stops when
     * the heartbeat or its component list is missing, or when host health is not GOOD, before
     * looking at components.
     */
    private void add(DbHost host) {
      if (!host.isCommissioned()) {
        return;
      }
      DbHostHeartbeat hb = host.getHeartbeat();
      List<ComponentInfo> components = null;
      if (hb != null) {
        components = hb.getActiveComponentInfo();
      }
      if (components == null) {
        host2Err.put(host, new HostsErrWithMsg(HostErr.NO_HEARTBEAT_INFO));
        return;
      }
      Enums.ScmHealth health = shr.getHostHandler().health(host);
      if (!Enums.ScmHealth.GOOD.equals(health)) {
        host2Err.put(host, new HostsErrWithMsg(HostErr.BAD_HOST_HEALTH));
        return;
      }
      // With no service, every active component is offered to the add function. With a service,
      // only the first component named like the service's primary component is offered, and a host
      // without one gets an error carrying that name.
      if (service == null) {
        for (ComponentInfo comp : components) {
          addComponentFunction.addComponent(host, comp);
        }
      } else {
        String compName = shr.get(service).getPrimaryComponentName();
        for (ComponentInfo comp : components) {
          if (compName.equals(comp.getName())) {
            addComponentFunction.addComponent(host, comp);
            return;
          }
        }
        host2Err.put(host, new HostsErrWithMsg(HostErr.NO_MATCHING_PRIMARY_COMPONENT,
            compName));
      }
    }

    @VisibleForTesting
    Map<DbHost, HostErr> getHost2Err() {
      Map<DbHost, HostErr> rs = Maps.newHashMap();
      for (Map.Entry<DbHost, HostsErrWithMsg> e : host2Err.entrySet()) {
        rs.put(e.getKey(), e.getValue().err);
      }
      return rs;
    }

    /**
     * Only bad health is reported as a warning; every other error kind goes to getErrors.
     */
    private boolean showHostErrAsWarning(HostsErrWithMsg errWithMsg) {
      return HostErr.BAD_HOST_HEALTH.equals(errWithMsg.err);
    }

    private Multimap<HostsErrWithMsg, String> getError2Hostnames() {
      // Grouping by the error-with-message value puts hosts with the same error and the same
      // arguments into one message line that lists all their names.
      Multimap<HostsErrWithMsg, String> rs = LinkedHashMultimap.create();
      for (Map.Entry<DbHost, HostsErrWithMsg> e : host2Err.entrySet()) {
        if (!showHostErrAsWarning(e.getValue())) {
          rs.put(e.getValue(), e.getKey().getName());
        }
      }
      return rs;
    }

    private Multimap<HostsErrWithMsg, String> getWarning2Hostnames() {
      Multimap<HostsErrWithMsg, String> rs = LinkedHashMultimap.create();
      for (Map.Entry<DbHost, HostsErrWithMsg> e : host2Err.entrySet()) {
        if (showHostErrAsWarning(e.getValue())) {
          rs.put(e.getValue(), e.getKey().getName());
        }
      }
      return rs;
    }

    public List<String> getErrors() {
      List<String> errors = Lists.newArrayList();
      // More than one distinct release is itself an error; for example, two hosts on different
      // releases produce one message listing both releases.
      if (rel2Hosts.keySet().size() > 1) {
        errors.add(I18n.t(
            MessageWithArgs.of("message.version.detection.multiple",
            rel2Hosts.keySet().toString())));
      }

      for (Map.Entry<HostsErrWithMsg, Collection<String>> e :
            getError2Hostnames().asMap().entrySet()) {
        Collection<String> hostnames = e.getValue();
        errors.add(I18n.t(e.getKey().msg) +
            " " + new HostGroup(hostnames).toString());
      }
      return errors;
    }

    public List<String> getWarnings() {
      List<String> warnings = Lists.newArrayList();
      for (Map.Entry<HostsErrWithMsg, Collection<String>> e :
        getWarning2Hostnames().asMap().entrySet()) {
        Collection<String> hostnames = e.getValue();
        warnings.add(I18n.t(e.getKey().msg) +
            " " + new HostGroup(hostnames).toString());
      }
      return warnings;
    }

    public Release getConsistentRelease() {
      // Returns null both when no release was seen and when several were.
      if (rel2Hosts.keySet().size() == 1) {
        return rel2Hosts.keySet().iterator().next();
      }
      return null;
    }

    /**
     * Return detected releases.
     */
    public Multimap<Release, DbHost> getDetectedReleases() {
       return rel2Hosts;
    }

    /**
     * Records every component release except those whose product is CM, so detection can report
     * products other than CDH. A string that fails to parse becomes that host's
     * INVALID_RELEASE_STRING error.
     */
    private final AddComponentFunction ALL_COMPONENTS = new AddComponentFunction() {
      @Override
      public void addComponent(DbHost host, ComponentInfo comp) {
        String cdhRelease = comp.getCdhRelease();
        if (cdhRelease == null) {
          return;
        }
        try {
          Release rel = Release.parse(cdhRelease);
          if (Release.sameProduct(rel.getProduct(), "CM")) {
            // We don't care about CM host detection.
            return;
          } else {
            rel2Hosts.put(rel, host);
          }
        } catch (Exception e) {
          host2Err.put(host, new HostsErrWithMsg(HostErr.INVALID_RELEASE_STRING,
              cdhRelease));
        }
      }
    };

    /**
     * With a service, every component passed in is parsed, including a null string, and any
     * exception becomes INVALID_RELEASE_STRING. Without a service, only strings starting with CDH
     * in any letter case are considered. Releases of components listed under their major in
     * IGNORED_COMPONENTS_BY_MAJOR are dropped, for example kafka on a major-5 release.
     */
    private final AddComponentFunction ONLY_CDH_COMPONENTS = new AddComponentFunction() {
      @Override
      public void addComponent(DbHost host, ComponentInfo comp) {
        String cdhRelease = comp.getCdhRelease();
        if (cdhRelease == null && service == null) {
          // Allow this to be null when detection is for a service.
          return;
        }
        if (service != null
            || (cdhRelease != null
                && cdhRelease.toUpperCase().startsWith("CDH"))) {
          try {
            Release rel = Release.parse(cdhRelease);
            if (IGNORED_COMPONENTS_BY_MAJOR.containsEntry(rel.major(),
                comp.getName())) {
              // Ignore releases of the excluded components.
            } else {
              rel2Hosts.put(rel, host);
            }
          } catch (Exception e) {
            host2Err.put(host, new HostsErrWithMsg(HostErr.INVALID_RELEASE_STRING,
                cdhRelease));
          }
        }
      }
    };

    private final AddComponentFunction addComponentFunction;

    /**
     * Pairs the error kind with its formatted message; equality on both lets identical errors from
     * different hosts group together.
     */
    private class HostsErrWithMsg {
      HostErr err;
      MessageWithArgs msg;
      HostsErrWithMsg(HostErr err, String... args) {
        this.err = err;
        this.msg = MessageWithArgs.of(err, args);
      }
      @Override
      public boolean equals(Object obj) {
        if (!(obj instanceof HostsErrWithMsg)) {
          return false;
        }
        HostsErrWithMsg other = (HostsErrWithMsg) obj;
        return Objects.equal(err, other.err)
            && Objects.equal(msg, other.msg);
      }
      @Override
      public int hashCode() {
        return Objects.hashCode(err, msg);
      }
    }
  }

  private final ServiceHandlerRegistry shr;

  /**
   * Some components have versions that start the CDH version number, but have their own
   * version. This defines some exclusion for older versions of CDH.
   */
  private static final Multimap<Long, String> IGNORED_COMPONENTS_BY_MAJOR =
      new ImmutableMultimap.Builder<Long, String>()
          .putAll(4L, new String[] {
              "solr", "hbase-solr", "spark", "impala", "accumulo"
          })
          .putAll(5L, new String[] {
              "accumulo",
              "kafka",
              "keytrustee-keyprovider",
              "keytrustee-server"
          })
          .build();

  @Autowired
  public ReleaseDetector(ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  @VisibleForTesting
  public ReleaseInfo detect(DbService service) {
    // A set, so a host that runs several roles of the service is examined only once.
    Set<DbHost> hosts = Sets.newHashSet();
    for (DbRole role : service.getRoles()) {
      hosts.add(role.getHost());
    }
    ReleaseInfo info = new ReleaseInfo(service);
    for (DbHost host : hosts) {
      info.add(host);
    }
    return info;
  }

  public ReleaseInfo detectCluster(DbCluster cluster) {
    // Cluster detection counts all non-CM components across every cluster host, not only CDH ones.
    ReleaseInfo info = new ReleaseInfo(null, false);
    for (DbHost host : cluster.getHosts()) {
      info.add(host);
    }
    return info;
  }

  public static enum ClusterStatus {
    CONFIGURED_MATCHES_DETECTED,
    NO_COMMON_RELEASE,
    MAJOR_VERSION_DIFFERS, // Different across majors
    MINOR_VERSION_DIFFERS, // Different across minors, same majors
    NEWER_VERSION_THAN_CM  // Detected is newer than CM version
  };

  /**
   * Holds release detection information at the cluster level.
   *
   */
  public class ClusterReleaseInfo {
    private final DbCluster cluster;
    private final List<ReleaseInfo> infos = Lists.newArrayList();
    /**
     * Release.NULL means no CDH service release has been seen yet, while null means two services
     * disagreed; once null, it stays null.
     */
    private Release common = Release.NULL;

    private ClusterReleaseInfo(DbCluster cluster) {
      this.cluster = cluster;
    }

    public DbCluster getCluster() {
      return cluster;
    }

    private void add(ReleaseInfo info) {
      infos.add(info);

      Release serviceRelease = info.getConsistentRelease();
      if (serviceRelease == null || common == null) {
        return;
      }
      // Compute common cdh release for whole cluster
      if (!Release.sameProduct("CDH", serviceRelease.getProduct())) {
        return;
      }

      // The first CDH release seen becomes the common release. A later one for which sameMinor is
      // false clears it for good. Services with no consistent release or with a non-CDH product
      // were skipped above.
      if (common == Release.NULL) {
        common = serviceRelease;
      } else if (!common.sameMinor(serviceRelease)) {
        common = null;
      }
    }

    public Release getCommonCdhRelease() {
      return common == Release.NULL ? null : common;
    }

    public Multimap<Release, DbService> getDetectedReleases() {
      Multimap<Release, DbService> detected = HashMultimap.create();
      for (ReleaseInfo info : infos) {
        Release serviceRelease = info.getConsistentRelease();
        // Services without a consistent release are grouped under Release.NULL.
        detected.put(serviceRelease == null ? Release.NULL : serviceRelease,
            info.service);
      }
      return detected;
    }

    /**
     * Checks in this order: no common release; a match with the configured version after roundOff;
     * a detected release newer than the manager's rounded release; then whether the major version
     * is the same as or different from the configured version.
     */
    public ClusterStatus getStatus() {
      Release cdhRelease = getCommonCdhRelease();
      Release cmRelease = VersionData.getRelease().roundOff();
      if (cdhRelease == null) {
        return ClusterStatus.NO_COMMON_RELEASE;
      } else if (cdhRelease.roundOff().equals(cluster.getCdhVersion().roundOff())) {
        return ClusterStatus.CONFIGURED_MATCHES_DETECTED;
      }

      // Compares the manager's rounded release with the detected release rounded down to its
      // minor, so a detected release ahead of the manager at that level is reported as newer.
      if (cmRelease.getVersion().compareTo(cdhRelease.roundDownMinor().getVersion()) < 0) {
        return ClusterStatus.NEWER_VERSION_THAN_CM;
      }

      if (cdhRelease.sameMajor(cluster.getCdhVersion())) {
        return ClusterStatus.MINOR_VERSION_DIFFERS;
      } else {
        return ClusterStatus.MAJOR_VERSION_DIFFERS;
      }
    }
  }

  public ClusterReleaseInfo detect(CmfEntityManager em, DbCluster cluster) {
    ClusterReleaseInfo info = new ClusterReleaseInfo(cluster);
    for (DbService service : em.findServicesInCluster(cluster)) {
      info.add(detect(service));
    }
    return info;
  }

  /**
   * Detects the CDH release from the components on the given hosts.
   */
  public ReleaseInfo detect(Iterable<DbHost> hosts) {
    // Unlike detectCluster, this keeps only components whose release strings start with CDH.
    ReleaseInfo info = new ReleaseInfo(null);
    for (DbHost host : hosts) {
      info.add(host);
    }
    return info;
  }

  public static class RoleReleaseInfo {
    private final DbRole role;
    private final Release release;
    private final HostErr err;

    private RoleReleaseInfo(DbRole role, Release release, HostErr err) {
      this.role = role;
      this.release = release;
      this.err = err;
    }

    public DbRole getRole() {
      return role;
    }

    public Release getRelease() {
      return release;
    }

    public HostErr getErr() {
      return err;
    }
  }

  /**
   * Detects the release of the role's service on the role's host.
   */
  @VisibleForTesting
  public RoleReleaseInfo detect(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getService());
    Preconditions.checkNotNull(role.getHost());
    // Runs service detection on the role's host alone. err is null when that host recorded no
    // error, and release is null when no single release was found.
    ReleaseInfo info = new ReleaseInfo(role.getService());
    info.add(role.getHost());
    return new RoleReleaseInfo(role, info.getConsistentRelease(),
        info.getHost2Err().get(role.getHost()));
  }

  /**
   * Records the release of a component found on a host.
   */
  private interface AddComponentFunction {
    void addComponent(DbHost host, ComponentInfo comp);
  }
}
