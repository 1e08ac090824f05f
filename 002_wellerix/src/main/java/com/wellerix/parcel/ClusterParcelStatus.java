/*
 * Summarizes, for one cluster, the state of every parcel known from either the availability status
 * or the management status. The static factories build the management status first and use it to
 * find diff parcels whose base parcel is not distributed. Those errors go into the availability
 * status, and the factories then gather activation, upgrade, usage, release-note and detail data
 * and pass it all to the constructor. getInfo returns an Info view per parcel, which resolves one
 * stage and two progress pairs from management, then availability, then activation data. Its
 * getDetail merges per-host distribution and activation state into a ParcelDetail.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClusterParcelStatus are a summary of the parcels for a cluster.
 */
public class ClusterParcelStatus {
  private static final Logger LOG = LoggerFactory.getLogger(
      ClusterParcelStatus.class);
  /**
   * Stages that keep precedence over activation in calculateState: an activated parcel that is
   * downloading, distributing or undistributing keeps that stage instead of becoming ACTIVATING or
   * ACTIVATED.
   */
  private static final Set<ParcelStage> PRE_ACTIVATION_TRANSIENT_STAGES =
      ImmutableSet.of(ParcelStage.DOWNLOADING, ParcelStage.DISTRIBUTING,
          ParcelStage.UNDISTRIBUTING);

  private static final String HTTP_ERROR_503_CODE = "503";

  @VisibleForTesting
  static final Predicate EXCLUDE_503_PREDICATE = new Predicate<ParcelError>() {
    @Override
    public boolean apply(ParcelError parcelError) {
      return parcelError.getCode() != null &&
          !HTTP_ERROR_503_CODE.equals(parcelError.getCode());
    }
  };

  private final DbCluster cluster;
  private final ParcelAvailStatus availStatus;
  private final ParcelMgmtStatus mgmtStatus;
  private final ParcelActiveStatus activeStatus;
  private final Set<ProductVersion> knownParcels;
  private final ParcelClusterUpgradeStatus clusterUpgradeStatus;
  private final ParcelUsageSummary usageSummary;
  private final ParcelReleaseNotesInfo releaseNotes;
  private final ParcelDetailsInfo parcelDetailsInfo;

  ClusterParcelStatus(DbCluster cluster, ParcelAvailStatus availStatus,
                      ParcelMgmtStatus mgmtStatus,
                      ParcelActiveStatus activeStatus,
                      ParcelClusterUpgradeStatus clusterUpgradeStatus,
                      ParcelUsageSummary usageSummary,
                      ParcelReleaseNotesInfo releaseNotes,
                      ParcelDetailsInfo parcelDetailsInfo) {
    this.cluster = cluster;
    this.availStatus = availStatus;
    this.mgmtStatus = mgmtStatus;
    this.activeStatus = activeStatus;
    this.clusterUpgradeStatus = clusterUpgradeStatus;
    this.usageSummary = usageSummary;
    this.releaseNotes = releaseNotes;
    this.parcelDetailsInfo = parcelDetailsInfo;
    // Guava's Sets.union gives a read-only view over both sets, so a parcel reported by both
    // sources appears once.
    knownParcels = Sets.union(availStatus.getParcels(), mgmtStatus.getParcels());
  }

  public Set<ProductVersion> getParcels() {
    return knownParcels;
  }

  // Get status info view of the given parcel.
  public Info getInfo(ProductVersion pv) {
    // Returns null for a parcel neither source knows. Each call builds a new Info, so the state is
    // recomputed every time.
    return knownParcels.contains(pv) ? new Info(pv) : null;
  }

  /**
   * Inner class, so every Info reads the enclosing cluster's status objects directly.
   */
  public class Info {
    // Weights of each phase in the combined progress estimate, out of
    // COMBINED_TOTAL.
    private static final long COMBINED_PCT_DOWNLOAD = 30;
    private static final long COMBINED_PCT_DISTRIBUTE =
        20;
    private static final long COMBINED_PCT_UNPACK =
        45;
    private static final long COMBINED_PCT_ACTIVATE =
        5;
    /**
     * The four weights sum to this total (30 + 20 + 45 + 5 = 100), so a fully downloaded,
     * distributed, unpacked and activated parcel reaches exactly COMBINED_TOTAL.
     */
    private static final long COMBINED_TOTAL =
        100;

    private final ProductVersion parcel;
    private final ParcelAvailStatus.Info availInfo;
    private final ParcelMgmtStatus.Info mgmtInfo;
    private final ParcelActiveStatus.Info activeInfo;
    private final ParcelUsageSummary.Info usageInfo;
    /**
     * Whichever source decided the stage. getDescription reads from it.
     */
    private ParcelInfo currInfo;

    private ParcelStage stage;
    /**
     * Primary progress pair (progress of totalProgress); count and totalCount below form the
     * secondary pair, and each stage picks its own meaning for both.
     */
    private long progress = 0;
    private long totalProgress = 0;
    private long count = 0;
    private long totalCount = 0;

    private List<String> errors = Lists.newArrayList();

    public Info(ProductVersion pv) {
      parcel = pv;
      availInfo = availStatus.get(pv);
      mgmtInfo = mgmtStatus.get(pv);
      activeInfo = activeStatus.getInfo(pv);
      usageInfo = usageSummary.getInfo(pv);
      // Must run after all four source infos are assigned, because it reads each of them.
      calculateState();
    }

    public boolean clusterNeedsUpgrading() {
      return clusterUpgradeStatus.clusterNeedsUpgrading(parcel);
    }

    public String getReleaseNotes() {
      return releaseNotes.getReleaseNotes(parcel);
    }

    public String getParcelDisplayName() {
      return parcelDetailsInfo.getDisplayName(parcel);
    }

    public String getParcelDescription() {
      return parcelDetailsInfo.getDescription(parcel);
    }

    private void calculateState() {
      // Management data is checked first. stage is always null here on construction, so this
      // branch runs whenever management info exists.
      if (stage == null && mgmtInfo != null) {
        currInfo = mgmtInfo;
        ParcelMgmtStatus.Status status = mgmtInfo.getStatus();
        ParcelMgmtStatus.Progress prog = mgmtInfo.getCombinedProgress();
        ParcelMgmtStatus.Progress secProg = null;
        switch (status) {
          case UNAVAILABLE:
            // A management status of UNAVAILABLE sets no stage and clears currInfo, so the
            // availability block, the activation block or the final fallback decides instead.
            currInfo = null;
            break;
          case UNDISTRIBUTING:
            stage = ParcelStage.UNDISTRIBUTING;
            setProgress(prog.current, prog.total);
            // Undistributing has no separate secondary progress, so the combined progress fills
            // both pairs.
            set2ndProgress(prog.current, prog.total);
            break;
          case DISTRIBUTED:
            stage = ParcelStage.DISTRIBUTED;
            setProgress(prog.current, prog.total);
            secProg = mgmtInfo.getSecondaryProgress();
            set2ndProgress(secProg.current, secProg.total);
            break;
          case DISTRIBUTING:
            stage = ParcelStage.DISTRIBUTING;
            setProgress(prog.current, prog.total);
            secProg = mgmtInfo.getSecondaryProgress();
            set2ndProgress(secProg.current, secProg.total);
            break;
          // Any management status not handled above makes Info construction throw.
          default:
            throw new IllegalArgumentException();
        }
      }

      // Availability data decides only when management data set no stage.
      if (stage == null && availInfo != null) {
        currInfo = availInfo;
        switch (availInfo.getStatus()) {
          case UNAVAILABLE:
            stage = ParcelStage.UNAVAILABLE;
            break;
          case AVAILABLE_REMOTELY:
            stage = ParcelStage.AVAILABLE_REMOTELY;
            break;
          case DOWNLOADING:
            stage = ParcelStage.DOWNLOADING;
            // Primary progress is bytes downloaded of total bytes, for example 40 of 100.
            // Secondary is the count of available parcels against the count required.
            setProgress(availInfo.getBytesDownloaded(),
                availInfo.getBytesTotal());
            set2ndProgress(availInfo.getAvailableCount(),
                availInfo.getRequiredParcelCount());
            break;
          case AVAILABLE:
            stage = ParcelStage.DOWNLOADED;
            // A fully available parcel maps to DOWNLOADED with progress fixed at 100/100 and the
            // secondary count full.
            setProgress(100, 100);
            set2ndProgress(availInfo.getRequiredParcelCount(),
                availInfo.getRequiredParcelCount());
            break;
          default:
            throw new IllegalArgumentException();
        }
      }

      // Transient pre-activation stages take precedence over the activation
      // status.
      if (activeInfo != null && activeInfo.isActivated()) {
        // stage may still be null here; contains(null) returns false, so activation alone can set
        // the stage. Example: DISTRIBUTING plus activated stays DISTRIBUTING, while DISTRIBUTED
        // plus activated becomes ACTIVATING or ACTIVATED.
        if (!PRE_ACTIVATION_TRANSIENT_STAGES.contains(stage)) {
          if (activeInfo.getNumHostsAwaitingActivation() > 0) {
            stage = ParcelStage.ACTIVATING;
            ParcelMgmtStatus.Progress prog = activeInfo.getProgress();
            // Primary progress becomes a percent out of 100, and the raw current and total counts
            // become the secondary pair.
            setProgress(prog.getPercent(), 100);
            set2ndProgress(prog.current, prog.total);
          } else {
            stage = ParcelStage.ACTIVATED;
            // A finished activation zeroes both pairs.
            setProgress(0, 0);
            set2ndProgress(0, 0);
          }
          currInfo = activeInfo;
        }
      }

      // Reached when no source produced a stage, for example management status UNAVAILABLE with no
      // availability info and no activation. The placeholder keeps currInfo non-null, so
      // getDescription can always dereference it.
      if (stage == null) {
        if (mgmtInfo != null) {
          LOG.debug("Management info {}", mgmtInfo.toString());
        }
        stage = ParcelStage.UNAVAILABLE;
        currInfo = new ParcelInfo() {
          @Override
          public String getDescription() {
            return "Unknown parcel reported by hosts";
          }
        };
      }
    }

    private void setProgress(long current, long total) {
      progress = current;
      totalProgress = total;
    }

    private void set2ndProgress(long current, long total) {
      count = current;
      totalCount = total;
    }

    public ProductVersion getParcel() {
      return parcel;
    }

    public ParcelStage getStage() {
      return stage;
    }

    public boolean isDownloadable() {
      return getStage() == ParcelStage.AVAILABLE_REMOTELY;
    }

    public long getProgress() {
      return progress;
    }

    public long getTotalProgress() {
      return totalProgress;
    }

    public long getCount() {
      return count;
    }

    public long getTotalCount() {
      return totalCount;
    }

    /**
     * Calculate the progress of all the work required for this parcel, from
     * download to distribution to activation
     */
    public long getCombinedProgress() {
      // Adds each phase's fraction times its weight. Each compound += truncates to long, so
      // fractional points are dropped per phase. Example: half downloaded gives 30 × 0.5 = 15;
      // distributing with upload 0.4 and unpack 0.2 adds 8 + 9; the total is 32 of 100.
      long prog = 0;

      if (availInfo != null) {
        // An AVAILABLE parcel earns the full download weight without reading its byte counts.
        float availPct = availInfo.getStatus() == ParcelAvailStatus.Status.AVAILABLE ?
            1 :
            (float) availInfo.getBytesDownloaded() /
                (float) availInfo.getBytesTotal();
        prog += COMBINED_PCT_DOWNLOAD * availPct;
      }

      if (mgmtInfo != null) {
        // Only distributing or distributed parcels contribute upload and
        // unpack progress.
        float uploadPct = 0;
        float unpackPct = 0;

        // Any other management status, such as UNDISTRIBUTING or UNAVAILABLE, leaves both
        // fractions at 0.
        switch (mgmtInfo.getStatus()) {
          case DISTRIBUTED:
            uploadPct = 1;
            unpackPct = 1;
            break;
          case DISTRIBUTING:
            uploadPct = mgmtInfo.getProgress().getPct();
            unpackPct = mgmtInfo.getSecondaryProgress().getPct();
            break;
        }
        prog += COMBINED_PCT_DISTRIBUTE * uploadPct;
        prog += COMBINED_PCT_UNPACK * unpackPct;
      }

      if (activeInfo != null) {
        // The activation weight is added whenever activation info exists, whether or not the
        // parcel is activated.
        prog += COMBINED_PCT_ACTIVATE * activeInfo.getProgress().getPct();
      }

      return prog;
    }

    public long getCombinedTotalProgress() {
      return COMBINED_TOTAL;
    }

    public String getDescription() {
      // Never null after calculateState, which sets currInfo on every path that does not throw.
      return currInfo.getDescription();
    }

    public Map<String, Throwable> getAvailErrors() {
      // Returns an empty immutable map when the source is absent, so callers need no null check.
      // The next two getters follow the same pattern.
      return availInfo == null ? ImmutableMap.<String, Throwable>of()
          : availInfo.getErrors();
    }

    public Map<DbHost, ParcelError> getMgmtErrors() {
      return mgmtInfo == null ? ImmutableMap.<DbHost, ParcelError>of()
          : mgmtInfo.getErrors();
    }

    public Set<ParcelActiveStatus.StaleProcess> getActiveExceptions() {
      return activeInfo == null ? ImmutableSet.<ParcelActiveStatus.StaleProcess>of()
          : activeInfo.getExceptions();
    }

    public List<MessageWithArgs> getUpgradeWarnings() {
      // Returns an empty list when no upgrade status was supplied.
      return clusterUpgradeStatus == null ?
          ImmutableList.<MessageWithArgs>of() :
          clusterUpgradeStatus.getWarnings();
    }

    public List<String> getErrors() {
      return errors;
    }

    public ParcelAvailStatus.Info getAvailInfo() {
      return availInfo;
    }

    public ParcelMgmtStatus.Info getMgmtInfo() {
      return mgmtInfo;
    }

    public ParcelActiveStatus.Info getActiveInfo() {
      return activeInfo;
    }

    public ParcelUsageSummary.Info getUsageInfo() {
      return usageInfo;
    }

    /**
     * @return the parcel details, including the per-host state
     */
    public ParcelDetail getDetail() {
      // Repository details are filled in only when the parcel has repository info.
      ParcelDetail pd = new ParcelDetail(cluster, parcel, getStage());
      pd.setParcelDisplayName(parcelDetailsInfo.getDisplayName(parcel));
      pd.setParcelDescription(parcelDetailsInfo.getDescription(parcel));
      if (getAvailInfo() != null) {
        pd.setAvailable(
            getAvailInfo().getStatus() == ParcelAvailStatus.Status.AVAILABLE);
        pd.setDownload(getAvailInfo().getDetail());
        // Each availability error becomes a ParcelError with an empty code and the throwable's
        // message.
        for (Throwable t : getAvailInfo().getErrors().values()) {
          pd.getErrorMessages().add(new ParcelError("", t.getMessage()));
        }
      }

      // Get the relevant hosts
      Map<DbHost, HostParcelDetail> host2detail = Maps.newHashMap();

      // Collect the download/distribution info
      if (getMgmtInfo() != null) {
        // One HostParcelDetail is created per host in the management state. The map below lets the
        // activation pass reuse it.
        pd.setManaged(getMgmtInfo().isManaged());
        for (Map.Entry<DbHost, ParcelMgmtStatus.Info.HostState> e :
            getMgmtInfo().getHost2state().entrySet()) {
          HostParcelDetail hpd = new HostParcelDetail(e.getKey());
          host2detail.put(e.getKey(), hpd);
          ParcelMgmtStatus.Info.HostState hostState = e.getValue();
          hpd.setDistribution(hostState.download);
          hpd.setState(hostState.getState());

          // Add error messages
          hpd.getErrors().addAll(
              Collections2.filter(hostState.download.getErrors(),
                  EXCLUDE_503_PREDICATE));
        }
      }

      // Collect the de/activation info
      if (getActiveInfo() != null) {
        pd.setActivated(getActiveInfo().isActivated());
        // Activation hosts are merged into the same map, so a host seen by both sources gets one
        // detail. A host seen only here starts in state NONE.
        for (DbHost host : getActiveInfo().getRelevantHosts()) {
          HostParcelDetail hpd;
          if (host2detail.containsKey(host)) {
            hpd = host2detail.get(host);
          } else {
            hpd = new HostParcelDetail(host);
            host2detail.put(host, hpd);
          }

          // An active state is expected only on hosts where the parcel is
          // distributed.
          HostParcelDetail.HostParcelState activeState =
              getActiveInfo().getHostState(host);
          // A NONE activation state keeps the distribution-derived state. Any other state
          // overrides it.
          if (activeState != HostParcelDetail.HostParcelState.NONE) {
            if (hpd.getState() !=
                HostParcelDetail.HostParcelState.DISTRIBUTED) {
              // Only logs; the activation state is still applied on the next line.
              LOG.warn("Parcel not distributed but have active state {}",
                  activeState);
            }
            hpd.setState(activeState);
          }
        }
      }

      // Host details are added in HashMap iteration order, which is unspecified.
      for (HostParcelDetail hpd : host2detail.values()) {
        pd.addHostDetails(hpd);
      }

      return pd;
    }
  }

  /**
   * Finds diff parcels whose base parcel is not distributed to the cluster,
   * each mapped to an error naming the missing base parcel.
   */
  @VisibleForTesting
  static Map<DbParcel, Throwable> identifyMissingBaseParcels(
      List<DbParcel> parcels, ParcelMgmtStatus mgmtStatus) {

    // Only diff parcels can appear in the result, and an empty list yields an empty map.
    Map<DbParcel, Throwable> diffErrors = Maps.newHashMap();
    for (DbParcel parcel : parcels) {
      ParcelIdentity pid = ParcelIdentity.filename(parcel.getFilename());
      if (!pid.isDiff()) {
        continue;
      }

      // Builds the identity of the base version the diff applies to, keeping the diff's product
      // and distro.
      ParcelIdentity bpid = ParcelIdentity.parcel(pid.getProduct(),
          pid.getBaseVersion(), pid.getDistro());
      boolean found = false;
      for (DbParcel p : parcels) {
        // Skips the diff parcel itself when scanning for its base.
        if (parcel.equals(p)) {
          continue;
        }

        ParcelIdentity candidate = ParcelIdentity.filename(p.getFilename());
        // A candidate matches only if product, version and distro all equal the base identity
        // parsed from its filename.
        if (bpid.getProduct().equals(candidate.getProduct()) &&
            bpid.getVersion().equals(candidate.getVersion()) &&
            bpid.getDistro().equals(candidate.getDistro())) {
          // The status lookup uses the DbParcel's own product and version, not the parsed
          // filename. A matching base that exists but is not DISTRIBUTED still counts as missing.
          ProductVersion cpv =
              new ProductVersion(p.getProduct(), p.getVersion());
          ParcelMgmtStatus.Info info = mgmtStatus.get(cpv);
          if (info != null &&
              info.getStatus() == ParcelMgmtStatus.Status.DISTRIBUTED) {
            found = true;
          }
        }
      }
      if (!found) {
        // The message names the base as product-version, for example a base version 1.0 of product
        // P gives "P-1.0".
        diffErrors.put(parcel, new ParcelException(
            I18n.t("message.parcel.avail.error.missingBase",
                String.format("%s-%s", bpid.getProduct(), bpid.getVersion()))));
      }
    }
    return diffErrors;
  }

  /**
   * Constructs the parcel status of the given cluster.
   *
   * @param parcels            all known parcels
   * @param downloadInfos      Map of parcel file names to their current download information.
   * @param hostHandler        the host handler
   * @param parcelActiveStatusProvider Used to return the active status of parcels
   * @return the status object.
   */
  public static ClusterParcelStatus of(CmfEntityManager em, DbCluster cluster,
                                       List<DbParcel> parcels,
                                       Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos,
                                       HostHandler hostHandler,
                                       UpgradeHandlerRegistry upgradeHandlerRegistry,
                                       ParcelStatusProvider parcelActiveStatusProvider) {
    // get the mgmt status first, so we can flag diff parcels whose base
    // parcel is not distributed
    Preconditions.checkArgument(hostHandler != null);
    // Order matters here: management status is built before availability status, because the
    // base-parcel errors it yields are an input to ParcelAvailStatus.of.
    Set<DbHost> hosts = cluster.getHosts();
    Set<CDHResources.Distro> distros = ParcelHelpers.getDistrosOfHosts(hosts);
    ParcelMgmtStatus mgmtStatus = ParcelMgmtStatus.of(cluster, hostHandler);
    Map<DbParcel, Throwable> baseParcelErrors =
        identifyMissingBaseParcels(parcels, mgmtStatus);
    ParcelAvailStatus availStatus = ParcelAvailStatus.of(parcels,
        downloadInfos, distros, baseParcelErrors);
    ParcelActiveStatus activeStatus =
        parcelActiveStatusProvider.getParcelActiveStatus(cluster);
    // The same union the constructor computes as knownParcels. It is built here so the upgrade
    // status covers every parcel.
    Set<ProductVersion> allParcels =
        Sets.union(availStatus.getParcels(), mgmtStatus.getParcels());
    ParcelClusterUpgradeStatus upgradeStatus =
        ParcelClusterUpgradeStatus.of(cluster, allParcels, upgradeHandlerRegistry);
    // Usage is queried for this one cluster; getGlobalStatus instead fetches all clusters' usage
    // at once.
    ParcelUsageSummary usageSummary = ParcelUsageSummary.of(em, cluster);
    ParcelReleaseNotesInfo releaseNotes = ParcelReleaseNotesInfo.of(parcels);
    ParcelDetailsInfo parcelDetailsInfo = ParcelDetailsInfo.of(parcels);
    return new ClusterParcelStatus(cluster, availStatus, mgmtStatus,
        activeStatus, upgradeStatus, usageSummary, releaseNotes, parcelDetailsInfo);
  }

  /**
   * Constructs the parcel status for all clusters.
   *
   * @param parcels            all known parcels
   * @param downloadInfos      Map of parcel file names to their current download information.
   * @param hostHandler        the host handler
   * @param parcelActiveStatusProvider Used to return the active status of parcels
   * @return A map of clusters to their corresponding status objects
   */
  public static Map<DbCluster, ClusterParcelStatus> getGlobalStatus(CmfEntityManager em, List<DbParcel> parcels,
      Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos,
      HostHandler hostHandler,
      UpgradeHandlerRegistry upgradeHandlerRegistry,
      ParcelStatusProvider parcelActiveStatusProvider) {
    // A null host handler fails fast with IllegalArgumentException before any cluster is
    // processed.
    Preconditions.checkArgument(hostHandler != null);

    Map<DbCluster, ClusterParcelStatus> ret = Maps.newHashMap();
    // Fetched once for all clusters.
    Map<DbCluster, ParcelUsageSummary> usageSummary =
        ParcelUsageSummary.getGlobalSummary(em);

    for (DbCluster cluster : em.findAllClusters()) {
      Set<DbHost> hosts = cluster.getHosts();
      Set<CDHResources.Distro> distros = ParcelHelpers.getDistrosOfHosts(hosts);
      // Same per-cluster order as in of: management status first, then the base-parcel check, then
      // availability.
      ParcelMgmtStatus mgmtStatus = ParcelMgmtStatus.of(cluster, hostHandler);
      ParcelAvailStatus availStatus = ParcelAvailStatus.of(parcels,
          downloadInfos, distros, identifyMissingBaseParcels(parcels, mgmtStatus));
      ParcelActiveStatus activeStatus =
          parcelActiveStatusProvider.getParcelActiveStatus(cluster);
      Set<ProductVersion> allParcels =
          Sets.union(availStatus.getParcels(), mgmtStatus.getParcels());
      ParcelClusterUpgradeStatus upgradeStatus =
          ParcelClusterUpgradeStatus.of(
              cluster, allParcels, upgradeHandlerRegistry);
      // Release notes and details are rebuilt for each cluster from the same parcel list.
      ParcelReleaseNotesInfo releaseNotes = ParcelReleaseNotesInfo.of(parcels);
      ParcelDetailsInfo parcelDetailsInfo = ParcelDetailsInfo.of(parcels);

      ParcelUsageSummary us = usageSummary.get(cluster);
      // A cluster with no usage entry gets an empty summary, so Info never sees a null usage
      // source.
      if (us == null) {
        us = ParcelUsageSummary.createEmpty();
      }
      ret.put(cluster, new ClusterParcelStatus(
          cluster, availStatus, mgmtStatus, activeStatus, upgradeStatus,
          us, releaseNotes, parcelDetailsInfo));
    }
    return ret;
  }
}
