package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.protocol.ParcelDownload;
import com.wellerix.cmf.protocol.ParcelErr;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.components.ParcelTrackStatus;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main entry point of a collector of a global status of parcels on a
 * cluster. The call on the main entry point
 * {@link ParcelMgmtStatus#of(DbCluster, HostHandler)} will walk through the
 * cluster hosts and collect status info.
 */
public class ParcelMgmtStatus {

  private static final Logger LOG = LoggerFactory
      .getLogger(ParcelMgmtStatus.class);

  /**
   * A download error whose code is in this set is left out of getErrors(); the code compared is
   * HTTP 503 as a string, "503".
   */
  private static final Set<String> IGNORABLE_ERROR_CODES =
      ImmutableSet.of(Integer.toString(HttpURLConnection.HTTP_UNAVAILABLE));

  /**
   * Progress over a set of operations. Used, for example, to report download
   * progress on a set of hosts.
   * 
   */
  public static class Progress {
    /**
     * Both fields are plain counts in the same unit; current is expected to stay between zero and
     * total.
     */
    public final long current;
    public final long total;

    @VisibleForTesting
    public Progress(long current, long total) {
      this.current = current;
      this.total = total;
    }

    /**
     * Returns the progress as a fraction.
     * 
     * @return the fraction
     */
    public float getPct() {
      // A span with no total counts as zero progress instead of dividing by zero.
      if (total == 0) {
        return 0;
      }

      return (float) current / total;
    }

    /**
     * Get the progress percentage.
     * 
     * @return The percentage
     */
    public int getPercent() {
      // Truncates, so 0.999 reports 99 and only a full span reports 100.
      return (int) (100f * getPct());
    }

    /**
     * Merge two progress spans.
     * 
     */
    public Progress merge(Progress that) {
      // Scales both spans to the common total this.total * that.total and averages them. Example:
      // 150/300 merged with 1/3 gives total 900 and current (150*3 + 1*300)/2 = 375, about 41
      // percent. The product can overflow long for very large totals.
      long total = this.total * that.total;
      long current =
          (this.current * that.total + that.current * this.total) / 2l;

      return new Progress(current, total);
    }
  }

  public static enum Status {
    UNAVAILABLE, // no parcel bits on any hosts
    DISTRIBUTING, // available on some hosts, downloading on some
    DISTRIBUTED, // available on some hosts, downloading on none
    UNDISTRIBUTING; // being removed from hosts

    public boolean isTransient() {
      return this == UNDISTRIBUTING || this == DISTRIBUTING;
    }
  }

  /**
   * Status info about a specific parcel across the cluster.
   * 
   */
  public class Info implements ParcelInfo {

    /**
     * Host specific status info.
     * 
     */
    public class HostState {
      boolean available;
      boolean active;
      DownloadDetail download = new DownloadDetail();

      /**
       * Only meaningful when the cluster manages parcels: the bits are still on the host although
       * the cluster no longer lists the version as managed.
       */
      boolean isUndistributing() {
        return cmManagesParcels && !managed && available;
      }
      public HostParcelDetail.HostParcelState getState() {
        // Availability wins over any download record, so a host with the parcel reports
        // DISTRIBUTED even while a download entry remains.
        if (available) {
          return HostParcelDetail.HostParcelState.DISTRIBUTED;
        } else if (download.isActive()) {
          return HostParcelDetail.HostParcelState.DISTRIBUTING;
        } else if (download.isCompleted()) {
          return HostParcelDetail.HostParcelState.UNPACKING;
        } else {
          return HostParcelDetail.HostParcelState.NONE;
        }
      }
    }

    private final ProductVersion parcel;
    private final Map<DbHost, HostState> host2state = Maps.newHashMap();

    /**
     * Null until getStatus() first runs; the counters below are filled by that same pass and read
     * zero before it.
     */
    private Status status = null;
    private int availableCount = 0;
    private int undistributingCount = 0;
    private int activeCount = 0;
    private int progress = 0;
    // Was this parcel version managed by the cluster
    private boolean managed;

    @Override
    public String toString() {
      // Calls getAvailableHosts() but not getStatus(), so the counts shown may still be zero if
      // status has not been computed yet.
      return MoreObjects.toStringHelper(this)
          .add("parcel", parcel)
          .add("status", status)
          .add("availableCount", availableCount)
          .add("undistributingCount", undistributingCount)
          .add("activeCount", activeCount)
          .add("progress", progress)
          .add("managed", managed)
          .add("availableHosts", Joiner.on(',').join(getAvailableHosts()))
          .toString();
    }

    private Info(ProductVersion parcel) {
      this.parcel = parcel;
    }

    public ProductVersion getParcel() {
      return parcel;
    }

    public Map<DbHost, HostState> getHost2state() {
      return host2state;
    }

    /**
     * If being distributed, returns the progress merged with the secondary
     * progress. Otherwise returns the progress.
     * 
     * @see #getProgress()
     * @see #getSecondaryProgress()
     */
    public Progress getCombinedProgress() {
      // getStatus() is called first so the counters used by both progress spans are populated.
      if (getStatus() == Status.DISTRIBUTING) {
        return getProgress().merge(getSecondaryProgress());
      } else {
        return getProgress();
      }
    }

    /**
     * Progress towards having the parcel available on all hosts. Depending on
     * the status, the progress is measured differently:
     * 
     * <ul>
     * <li>{@link Status#DISTRIBUTING}: measured by average download
     * percentage</li>
     * <li>{@link Status#DISTRIBUTED}: measured by hosts that have the parcel
     * available</li>
     * <li>{@link Status#UNDISTRIBUTING}: measured by hosts that do not have the
     * parcel available</li>
     * </ul>
     */
    public Progress getProgress() {
      switch (getStatus()) {
        case DISTRIBUTING:
          // Each host contributes up to 100 points, so the total is hosts * 100. Example: 3 hosts,
          // one available and one at 50 percent gives 150/300.
          return new Progress(progress, hosts.size() * 100);
        case DISTRIBUTED:
          return new Progress(progress, hosts.size() * 100);
        case UNDISTRIBUTING:
          // Counts hosts that no longer have the bits; uses all evaluated hosts, not only those
          // with state for this parcel.
          return new Progress(hosts.size() - availableCount, hosts.size());
        default:
          return new Progress(0, 0);
      }
    }

    /**
     * Progress towards having the missing bits available on all hosts. Depends
     * on the status, progress is measured differently:
     * 
     * <ul>
     * <li>{@link Status#DISTRIBUTING}: measured by hosts that have the parcel
     * available</li>
     * <li>{@link Status#DISTRIBUTED}: measured by hosts that have the parcel
     * available</li>
     * </ul>
     */
    public Progress getSecondaryProgress() {
      switch (getStatus()) {
        case DISTRIBUTING:
          return new Progress(availableCount, hosts.size());
        case DISTRIBUTED:
          return new Progress(availableCount, hosts.size());
        default:
          return new Progress(0, 0);
      }
    }

    /**
     * Compute the status of the parcel, based on per host info.
     */
    public Status getStatus() {
      // Result and counters are cached on first call; later changes to host2state are never
      // reflected, and calling the counting loop twice would double the counts.
      if (status != null) {
        return status;
      }

      for (HostState state : host2state.values()) {
        if (state.available) {
          availableCount++;
          progress += 100;
        } else {
          // Negative download progress is clamped so an unknown value never lowers the total.
          progress += Math.max(0, state.download.getProgress());
        }
        if (state.active) {
          activeCount++;
        }

        if (state.isUndistributing()) {
          undistributingCount++;
        }
      }

      // When the cluster does not manage parcels, only presence matters; undistributing and
      // distributing never apply.
      if (!cmManagesParcels) {
        status =
            availableCount > 0 ? Status.DISTRIBUTED : Status.UNAVAILABLE;
      } else if (availableCount == 0 && !managed && activeCount == 0) {
        status = Status.UNAVAILABLE;
      } else if (undistributingCount > 0 && availableCount > 0) {
        status = Status.UNDISTRIBUTING;
      } else if (availableCount > 0 && activeCount == 0) {
        status = Status.DISTRIBUTED;
      } else {
        // Downloads are still active, or the parcel is managed but not yet
        // available on any host.
        status = Status.DISTRIBUTING;
      }

      return status;
    }

    @Override
    public String getDescription() {
      return I18n.t("message.parcel.mgmt.description", getProgress()
          .getPercent(), getSecondaryProgress().getPercent());
    }

    public int getActiveCount() {
      return activeCount;
    }

    /**
     * True when one or more hosts have the parcel available but the cluster
     * does not consider it managed.
     */
    public boolean isManuallyDistributed() {
      // Reads availableCount, so it is false until getStatus() has run.
      return availableCount > 0 && !managed;
    }

    /**
     * Fetches the set of hosts that have this parcel.
     */
    public Set<DbHost> getAvailableHosts() {
      Set<DbHost> hosts = Sets.newHashSet();

      for (Map.Entry<DbHost, HostState> e : host2state.entrySet()) {
        HostState hs = e.getValue();
        if (hs.available) {
          hosts.add(e.getKey());
        }
      }

      return hosts;
    }

    /**
     * Was this parcel version managed by the cluster
     */
    public boolean isManaged() {
      return managed;
    }

    /**
     * Fetch errors on the agent trying to download a parcel.
     */
    public Map<DbHost, ParcelError> getErrors() {
      return getErrors(IGNORABLE_ERROR_CODES);
    }

    public Map<DbHost, ParcelError> getErrors(Set<String> errorsToIgnore) {
      Map<DbHost, ParcelError> errors = Maps.newHashMap();

      for (Map.Entry<DbHost, HostState> e : host2state.entrySet()) {
        HostState hs = e.getValue();
        for (ParcelError err : hs.download.getErrors()) {
          if (!errorsToIgnore.contains(err.getCode())) {
            // Only the last non-ignored error per host is kept; earlier ones on the same host are
            // overwritten.
            errors.put(e.getKey(), err);
          }
        }
      }

      return errors;
    }
  }

  /**
   * Every evaluated host, including bad ones; used as the denominator in progress spans.
   */
  private final List<DbHost> hosts = Lists.newArrayList();
  private final Map<ProductVersion, Info> parcel2info = Maps.newHashMap();
  private final HostHandler hostHandler;
  private final boolean cmManagesParcels;

  private ParcelMgmtStatus(HostHandler hh, boolean cmManagesParcels) {
    this.hostHandler = hh;
    this.cmManagesParcels = cmManagesParcels;
  }

  public Set<ProductVersion> getParcels() {
    return parcel2info.keySet();
  }

  public Info get(ProductVersion parcel) {
    return parcel2info.get(parcel);
  }

  /**
   * Creates the Info and HostState on demand, so any lookup here registers the parcel and host.
   */
  private Info.HostState getState(ProductVersion parcel, DbHost host) {
    Info info = parcel2info.get(parcel);
    if (info == null) {
      info = new Info(parcel);
      parcel2info.put(parcel, info);
    }
    Info.HostState state = info.host2state.get(host);
    if (state == null) {
      state = info.new HostState();
      info.host2state.put(host, state);
    }
    return state;
  }

  private void evaluateHost(DbHost host) {
    hosts.add(host);

    boolean badHost = false;

    DbHostHeartbeat hb = host.getHeartbeat();
    Enums.ScmHealth health = hostHandler.health(host);
    // Bad host
    badHost = hb == null || health == Enums.ScmHealth.BAD
        || health == Enums.ScmHealth.UNKNOWN;

    // Runs before the badHost return so managed parcels are always registered and flagged managed,
    // even on bad hosts.
    for (DbRelease managedParcel : host.getCluster().getManagedReleases()) {
      ProductVersion pv =
          new ProductVersion(managedParcel.getProduct(), managedParcel
              .getVersion());
      Info.HostState state = getState(pv, host);

      get(pv).managed = true;

      if (badHost) {
        state.download.getErrors().add(
            new ParcelError("host error", I18n
                .t("message.parcel.distribute.errorBadHostHealth"), host));
      }
    }

    if (badHost) {
      return;
    }

    // Available parcels are tracked before downloads, because trackDownloads ignores versions not
    // yet registered.
    if (hb.getHostStatus() != null && hb.getHostStatus().getParcelInfo() != null) {
      trackAvailableParcels(host, hb.getHostStatus().getParcelInfo());
    }

    if (hb.getHostStats() != null && hb.getHostStats().getParcelDownloads() != null) {
      trackDownloads(host, hb.getHostStats().getParcelDownloads());
    }

    // Inventory errors are added last so an error already recorded from a download or bad host
    // takes precedence.
    if (hb.getHostStatus() != null && hb.getHostStatus().getParcelErr() != null) {
      trackInvErrors(host, hb.getHostStatus().getParcelErr());
    }
  }

  private void trackInvErrors(DbHost host,
      Map<String, Map<String, ParcelErr>> parcelErrs) {
    for (String product : parcelErrs.keySet()) {
      for (String version : parcelErrs.get(product).keySet()) {
        ProductVersion parcel = new ProductVersion(product, version);
        Info.HostState state = getState(parcel, host);
        ParcelError error =
            ParcelError.from(host, parcelErrs.get(product).get(version));
        // Only the first error is kept for a host and version; later inventory errors are only
        // logged.
        if (state.download.getErrors().isEmpty()) {
          // Assume an inventory error is a permanent error.
          state.download.getErrors().add(error);
        } else {
          LOG.warn(host + " has inventory error " + error + " on top of error "
              + state.download.getErrors());
        }
      }
    }
  }

  private void trackDownloads(DbHost host, List<ParcelDownload> dls) {
    for (ParcelDownload dl : dls) {
      ParcelIdentity pid;
      try {
        pid = ParcelIdentity.url(dl.getUrl());
      } catch (IllegalArgumentException e) {
        LOG.error("Invalid parcel url : " + dl.getUrl());
        // A download with an unparseable URL is skipped instead of failing the whole evaluation.
        continue;
      }

      // Downloads of versions that are neither managed nor available on any host so far are
      // ignored.
      if (!parcel2info.containsKey(pid.getProductVersion())) {
        continue;
      }

      Info.HostState state = getState(pid.getProductVersion(), host);
      state.download.setTotalBytes(dl.getTotalBytes());
      state.download.setDownloadedBytes(dl.getDownloadedBytes());
      state.download.setStartTime(new DateTime(dl.getStartTime()));
      state.download.setEndTime(dl.getEndTime() == null ? null : new DateTime(
          dl.getEndTime()));
      if (dl.getParcelErr() != null) {
        state.download.getErrors().add(ParcelError.from(host, dl.getParcelErr()));
      }

      // Feeds activeCount, which keeps status at DISTRIBUTING while any host downloads.
      state.active = dl.getActive();
    }
  }

  private void trackAvailableParcels(DbHost host,
      Map<String, Map<String, com.wellerix.cmf.protocol.ParcelInfo>> availParcels) {
    for (String product : availParcels.keySet()) {
      for (String version : availParcels.get(product).keySet()) {
        ProductVersion parcel = new ProductVersion(product, version);
        Info.HostState state = getState(parcel, host);
        state.available = true;
      }
    }
  }

  /**
   * Factory method to create an instance of parcel management status for a
   * given cluster
   */
  public static ParcelMgmtStatus of(DbCluster cluster, HostHandler hh) {
    return of(cluster, hh, AppContext.getBeanByClass(
        ScmParamTrackerStore.class));
  }

  @VisibleForTesting
  public static ParcelMgmtStatus of(DbCluster cluster, HostHandler hh,
      ScmParamTrackerStore scmPts) {
    ParcelMgmtStatus status =
        new ParcelMgmtStatus(hh, scmPts.get(ScmParams.MANAGES_PARCELS));
    for (DbHost host : cluster.getHosts()) {
      status.evaluateHost(host);
    }

    ParcelTrackStatus pts =
      AppContext.getBeanByClass(ParcelTrackStatus.class);
    // The tracker is updated with each freshly built status, so every call to of() has this side
    // effect.
    pts.update(cluster, status);

    return status;
  }
}
