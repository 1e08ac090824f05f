package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple class that tracks various pieces information related to the
 * activated-ness of a parcel.
 */
public class ParcelActiveStatus {
  /**
   * For each process found running which does not have the correct tags, this class
   * contains the process's name and role's display name.
   */
  public static class StaleProcess {
    /**
     * Identity is the process name plus role display name, so two processes with equal names under
     * roles sharing a display name collapse into one entry in the exceptions set.
     */
    public String processName;
    public String roleDisplayName;

    public static StaleProcess of(DbProcess process) {
      Preconditions.checkNotNull(process);

      StaleProcess pae = new StaleProcess();
      pae.processName = process.getName();

      // A process without a role leaves roleDisplayName null; equals and hashCode accept null
      // through Objects.equal and Objects.hashCode.
      if (process.getRole() != null) {
        pae.roleDisplayName = process.getRole().getDisplayName();
      }

      return pae;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof StaleProcess)) {
        return false;
      }

      StaleProcess other = (StaleProcess) o;

      return Objects.equal(processName, other.processName) &&
          Objects.equal(roleDisplayName, other.roleDisplayName);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(processName, roleDisplayName);
    }
  }

  /**
   * Per-parcel activation state for one cluster. Activated infos start with every cluster host as
   * relevant; infos for parcels found in use but not activated start with no hosts and gain them
   * one at a time.
   */
  public static class Info implements ParcelInfo {
    public final ProductVersion parcel;
    private final boolean activated;
    private final Set<StaleProcess> exceptions = Sets.newHashSet();
    /**
     * Keyed by service id, holding role ids, so a service-level check is a key lookup and a
     * role-level check is a lookup followed by contains.
     */
    private final SetMultimap<Long, Long> rolesRequiringRestart =
        HashMultimap.create();
    private final Set<DbHost> activeHosts = Sets.newHashSet();
    private final Set<DbHost> hostsAwaitingActivation = Sets.newHashSet();
    private final Set<DbHost> relevantHosts = Sets.newHashSet();

    public Info(ProductVersion product, boolean activated, Set<DbHost> hosts) {
      this.parcel = Preconditions.checkNotNull(product);
      this.activated = activated;
      // The caller's set is copied, so adding hosts later for unexpectedly used parcels never
      // changes the cluster's host set.
      relevantHosts.addAll(hosts);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("activated", activated)
          .add("exceptions", Joiner.on(',').join(exceptions))
          .toString();
    }

    @Override
    public String getDescription() {
      if (isActivated()) {
        if (getNumHostsAwaitingActivation() == 0) {
          return I18n.t("message.parcel.active.description.activated",
              getExceptions().size());
        } else {
          // Every host awaiting activation is also in relevantHosts when the info was built as
          // activated, so current never drops below zero; with 10 hosts and 3 waiting it reports 7
          // of 10.
          int total = getNumHosts();
          int current = total - getNumHostsAwaitingActivation();
          return I18n.t("message.parcel.active.description.activating",
              current, total);
        }
      } else {
        return I18n.t("message.parcel.active.description.notActivated",
            getExceptions().size());
      }
    }

    public ParcelMgmtStatus.Progress getProgress() {
      // Same arithmetic as the activating description, for example Progress(7, 10) when 3 of 10
      // hosts still wait.
      return new ParcelMgmtStatus.Progress(getNumHosts() - getNumHostsAwaitingActivation(), getNumHosts());
    }

    public boolean isActivated() {
      return activated;
    }

    public Set<StaleProcess> getExceptions() {
      return exceptions;
    }

    public Multimap<Long, Long> getRolesRequiringRestart() {
      return rolesRequiringRestart;
    }

    /**
     * The stale process is always recorded; only processes with a role also mark their service and
     * role for restart.
     */
    private void addException(DbProcess process) {
      exceptions.add(StaleProcess.of(process));
      DbRole role = process.getRole();
      if (role == null) {
        return;
      }
      rolesRequiringRestart.put(role.getService().getId(), role.getId());
    }

    public Set<DbHost> getRelevantHosts() {
      return relevantHosts;
    }

    public int getNumHosts() {
      return getRelevantHosts().size();
    }

    private void addActiveHost(DbHost host) {
      activeHosts.add(host);
    }

    public Set<DbHost> getActiveHosts() {
      return activeHosts;
    }

    private void addRelevantHost(DbHost host) {
      relevantHosts.add(host);
    }

    public int getNumHostsAwaitingActivation() {
      return hostsAwaitingActivation.size();
    }

    private void addHostAwaitingActivation(DbHost host) {
      hostsAwaitingActivation.add(host);
    }

    public Set<DbHost> getHostsAwaitingActivation() {
      return hostsAwaitingActivation;
    }

    public HostParcelDetail.HostParcelState getHostState(DbHost host) {
      // Awaiting activation is checked first, so a host that reports an older version of the same
      // product shows as ACTIVATING, not ACTIVE.
      if (getHostsAwaitingActivation().contains(host)) {
        return HostParcelDetail.HostParcelState.ACTIVATING;
      } else if (getActiveHosts().contains(host)) {
        return HostParcelDetail.HostParcelState.ACTIVE;
      } else {
        return HostParcelDetail.HostParcelState.NONE;
      }
    }
  }

  private final HostHandler hostHandler;
  private final List<DbHost> hosts = Lists.newArrayList();
  /**
   * Only getInfo is guarded against a null key; every lookup returns null for a parcel never
   * added.
   */
  private final Map<ProductVersion, Info> parcel2info = Maps.newHashMap();

  private ParcelActiveStatus(HostHandler hostHandler) {
    this.hostHandler = hostHandler;
  }

  public Info getInfo(ProductVersion parcel) {
    Preconditions.checkArgument(parcel != null);
    return parcel2info.get(parcel);
  }

  public Map<ProductVersion, Info> getAllInfo() {
    return parcel2info;
  }

  public int size() {
    return parcel2info.size();
  }

  private void putInfo(Info state) {
    parcel2info.put(state.parcel, state);
  }

  /**
   * Gathers up the activation status of the specified parcels, hosts,
   * and services. Note that it's possible to have both an activated parcel and
   * one with stale processes running.
   *
   * @param cmfEM DB entity manager
   * @param cluster the cluster in question
   * @return the aggregated parcel status
   */
  public static ParcelActiveStatus of(CmfEntityManager cmfEM,
      HostHandler hostHandler, DbCluster cluster) {
    // Infos for activated parcels must exist before any host is evaluated, since evaluateHost
    // calls getInfo on them without a null check.
    ParcelActiveStatus cps = new ParcelActiveStatus(hostHandler);
    Set<ProductVersion> activePvs = ProductVersion.toProductVersions(
        cluster.getActivatedReleases());
    Set<DbHost> hosts = cluster.getHosts();
    for (ProductVersion e : activePvs) {
      cps.putInfo(new Info(e, true, hosts));
    }
    for (DbHost host : hosts) {
      cps.evaluateHost(cmfEM, host, activePvs);
    }
    return cps;
  }

  /**
   * Obtains or creates (using nil host sets) an Info object.
   */
  private Info getOrCreateUnexpectedlyInUseInfo(ProductVersion pv) {
    Info info = getInfo(pv);
    if (info == null) {
      info = new Info(pv, false, Sets.<DbHost>newHashSet());
      putInfo(info);
    }
    return info;
  }

  private void evaluateHost(CmfEntityManager cmfEM,
        DbHost host, Set<ProductVersion> activatedParcels) {
    hosts.add(host);
    boolean badHost = false;
    DbHostHeartbeat hb = host.getHeartbeat();
    Enums.ScmHealth health = hostHandler.health(host);
    // A missing heartbeat or a BAD or UNKNOWN health makes hostActiveParcels null, which skips
    // both the awaiting-activation check and the active-host bookkeeping for this host.
    badHost = hb == null || health == Enums.ScmHealth.BAD || health == Enums.ScmHealth.UNKNOWN;
    HostStatus hostStatus = badHost ? null : hb.getHostStatus();
    Map<String, String> hostActiveParcels =
        hostStatus == null ? null : hostStatus.getActiveParcels();

    // First check that the parcel is active (but don't bother if hb is null)
    for (ProductVersion pv : activatedParcels) {
      // A host with a usable heartbeat that reports no version, or a different version, for the
      // product counts as still awaiting activation.
      if (hostActiveParcels != null &&
          !pv.version.equals(hostActiveParcels.get(pv.product))) {
        getInfo(pv).addHostAwaitingActivation(host);
      }
    }

    // Add active parcels to a map
    if (hostActiveParcels != null) {
      for (Map.Entry<String, String> e : hostActiveParcels.entrySet()) {
        ProductVersion activePv = new ProductVersion(e.getKey(), e.getValue());
        // Each product and version the host reports counts as active, which may create a
        // not-activated info for a version the cluster did not activate.
        getOrCreateUnexpectedlyInUseInfo(activePv).addActiveHost(host);
      }
    }

    // Otherwise, add all the extra processes (and read-only transactions must
    // detach). Only do this if the tag data is present.
    for (DbProcess proc : host.getImmutableProcesses()) {
      if (proc.isRunning() && !isMgmtProcess(proc)) {
        // A running process with parcels but neither required nor optional tags is treated as old:
        // its parcels still count against relevant hosts, but it never becomes an exception or a
        // restart request.
        boolean isOldProc =
            !proc.getParcels().isEmpty() && // has parcels, but...
            proc.getRequiredParcelTags().isEmpty() &&
            proc.getOptionalParcelTags().isEmpty();
        Set<ProductVersion> actualParcels = ParcelHelpers.getParcelsFromProcess(proc);

        // If the expected list of parcels is different...
        Set<ProductVersion> expectedParcels =
            ParcelHelpers.predictParcelsInUse(activatedParcels, proc);

        for (ProductVersion pv :
                Sets.difference(expectedParcels, actualParcels)) {
          if (!isOldProc) {
            // If we can't find the new set of parcels.
            getInfo(pv).addException(proc);
          }
        }

        for (ProductVersion pv :
                Sets.difference(actualParcels, expectedParcels)) {
          Info state = getOrCreateUnexpectedlyInUseInfo(pv);
          // The host becomes relevant to the unexpected parcel even when the process is old, so
          // that parcel's host count includes it.
          state.addRelevantHost(host);
          if (!isOldProc) {
            // If we're using a parcel that's not in the new set of parcels.
            state.addException(proc);
          }
        }

        for (ProductVersion version :
                Sets.intersection(actualParcels, expectedParcels)) {
        }
        detachProcessIfReadOnlyTransaction(cmfEM, proc);
      } else {
        // This process will never be modified. If this transaction is read
        // only, then we must tell the EM not to get out of sync with the cache
        // that's in the cache.
        detachProcessIfReadOnlyTransaction(cmfEM, proc);
      }
    }
  }

  /**
   * Detaches the process in the DB if the specified transaction is read-only.
   */
  private void detachProcessIfReadOnlyTransaction(CmfEntityManager cmfEM,
      DbProcess proc) {
    // A rollback-only transaction is taken here as read-only, and its processes are detached so
    // the entity manager's state cannot fall out of step.
    if (cmfEM.getRollbackOnly()) {
      cmfEM.detach(proc);
    }
  }

  /**
   * Returns true if the process is a management process.
   */
  private boolean isMgmtProcess(DbProcess proc) {
    // A process without a role is never a management process.
    return proc.getRole() == null ? false :
        proc.getRole().getService().getServiceType().equals("MGMT");
  }

  public boolean serviceRestartNeeded(DbService service) {
    Preconditions.checkNotNull(service);

    for (Info info : parcel2info.values()) {
      // Any single info holding the service id is enough; no info being present returns false.
      if (info.rolesRequiringRestart.containsKey(service.getId())) {
        return true;
      }
    }

    return false;
  }

  public boolean roleRestartNeeded(DbRole role) {
    Preconditions.checkNotNull(role);

    DbService service = role.getService();
    for (Info info : parcel2info.values()) {
      // HashMultimap.get returns an empty set, never null, for an absent key, so the null check
      // never triggers.
      Set<Long> roles = info.rolesRequiringRestart.get(service.getId());
      if (roles != null && roles.contains(role.getId())) {
        return true;
      }
    }

    return false;
  }
}
