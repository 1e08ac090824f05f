/*
 * Runs the server-side parcel lifecycle: downloading parcels for the distros hosts report,
 * deleting them, distributing them to clusters, activating and deactivating them, undistributing,
 * cancelling, periodic auto-distribute and auto-cleanup, and working out which services a version
 * change would restart. Most mutating operations persist a START diagnostics event through the
 * supplied entity manager. They then change cluster or parcel state through the local parcel
 * manager, downloader or dependency manager, persist an audit record, and often register a
 * post-commit handler that publishes the matching event code. Deactivation is handled as
 * activation with a null version. The scheduled entry points are DatabaseTask wrappers that call
 * the same public methods with the entity manager the task is given.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums.DiagnosticsEventPhase;
import com.wellerix.cmf.model.Enums.DiagnosticsEventType;
import com.wellerix.cmf.model.ParcelManagerDiagnosticsEventDetails;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.Hardware;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelDependencyManager;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelMgmtStatus;
import com.wellerix.parcel.ParcelRelationsException;
import com.wellerix.parcel.ParcelRestartInfo;
import com.wellerix.parcel.ParcelStatusProvider;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AuditParcelCommitHandler;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.web.cmf.parcel.ParcelInventory;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this component through the constructor below, so every collaborator is fixed at
 * construction and no field changes afterwards.
 */
@Component
public class ParcelManagerImpl implements ParcelManager {

  private static Logger LOG = LoggerFactory.getLogger(ParcelManagerImpl.class);

  private final OperationsManager om;
  private final LocalParcelManager lpm;
  private final ParcelDownloader pd;

  private final ServiceHandlerRegistry shr;
  /**
   * May be null; eagerHb checks for that and then skips the heartbeat request instead of failing
   * the operation.
   */
  private final HeartbeatRequester hbRequester;
  private final EventPublishClientFactory eventClientFactory;
  private final SupportedLocale serverLocale;
  private final UpgradeHandlerRegistry upgradeHandlerRegistry;
  /**
   * Source of the MANAGES_PARCELS switch checked by distribute and of the remote repository URL
   * list edited by addRemoteRepo and removeRemoteRepo.
   */
  private final ScmParamTrackerStore scmParamTrackerStore;
  private final ParcelDependencyManager parcelDependencyManager;
  private final ParcelStatusProvider parcelStatusProvider;
  private final ConfigHelper ch;

  @Autowired
  public ParcelManagerImpl(OperationsManager om, LocalParcelManager lpm,
      ParcelDownloader pd, ServiceHandlerRegistry shr,
      EntityManagerFactory emf, ConfigHelper ch,
      HeartbeatRequester hbRequester, EventPublishClientFactory eventClientFactory,
      SupportedLocale serverLocale, UpgradeHandlerRegistry upgradeHandlerRegistry,
      ScmParamTrackerStore scmParamTrackerStore,
      ParcelDependencyManager parcelDependencyManager,
      ParcelStatusProvider parcelStatusProvider) {
    this.om = om;
    this.lpm = lpm;
    this.pd = pd;
    this.shr = shr;
    this.ch = ch;
    this.hbRequester = hbRequester;
    this.eventClientFactory = eventClientFactory;
    this.serverLocale = serverLocale;
    this.upgradeHandlerRegistry = upgradeHandlerRegistry;
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.parcelDependencyManager = parcelDependencyManager;
    this.parcelStatusProvider = parcelStatusProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void downloadParcel(CmfEntityManager em, String product,
      String version) {
    // Only distros actually reported by hosts are considered, so parcels built for an OS that no
    // host runs are never fetched.
    Set<CDHResources.Distro> distros = ParcelHelpers.getDistrosOfHosts(em.findAllHosts());
    // With no hosts, or no host reporting distro info, nothing is downloaded and no audit record
    // is written.
    if (distros.isEmpty()) {
      LOG.info("No distro info detected from hosts. " +
               "Unable to proceed with parcel download.");
      return;
    }
    LOG.info("Downloading parcels of " + product + ":" +
        version + " for distros " + distros);
    // The distro suffixes act as the OS filter for the query. For example, hosts reporting two
    // distros yield two suffixes, and only parcels of this product and version for those two are
    // returned.
    List<DbParcel> parcels =
        em.findParcelsByProductVersionDistro(product, version,
            Collections2.transform(distros, new Function<CDHResources.Distro, String>() {
              @Override
              public String apply(CDHResources.Distro input) {
                return input.getSuffix();
              }
            }));
    for (DbParcel p : parcels) {
      // Parcels that are already available get no start event and no download call. The audit
      // record below is still written even when every parcel was skipped.
      if (p.getStatus() == ParcelStatus.AVAILABLE) {
        // Already available.
        continue;
      }
      ProductVersion pv =
          new ProductVersion(p.getProduct(), p.getVersion());
      em.persistEntity(ParcelHelpers.createDiagnosticsEvent(
              DiagnosticsEventType.PARCEL_DOWNLOAD,
              DiagnosticsEventPhase.START, null, pv,
              MessageWithArgs.of("message.parcel.download.start",
                      new String[] {p.getFilename()})));
      // The first failed download records a failure event and aborts the loop with an unchecked
      // exception. Parcels after it are not attempted and the audit record is not written.
      try {
        pd.download(em, p);
      } catch (ParcelException e) {
        LOG.error("Failed to initiate download for parcel : " + p, e);
        em.persistEntity(ParcelHelpers.createDiagnosticsFailureEvent(
                DiagnosticsEventType.PARCEL_DOWNLOAD, null, pv, e.getMessage()));
        throw new RuntimeException(e);
      }
    }
    DbAudit audit =
        DbAuditDao.auditDownloadParcel(om.getLoggedInUser(em),
            om.getLoggedInUserIP(), product, version);
    em.persistAudit(audit);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int deleteParcel(CmfEntityManager em, String product, String version)
      throws ParcelException {
    // Counts only parcels the local parcel manager deleted without error. Skipped and failed
    // parcels are not included.
    int deleted = 0;
    List<DbParcel> parcels =
        em.findParcelsByProductVersion(product, version);
    // An unknown product and version is rejected before any diagnostics event is written.
    if (parcels.isEmpty()) {
      throw new ParcelException("No parcels found with " +
          product + ":" + version);
    }
    ProductVersion pv = new ProductVersion(product, version);
    em.persistEntity(ParcelHelpers.createDiagnosticsEvent(DiagnosticsEventType.PARCEL_DELETE,
        DiagnosticsEventPhase.START, "", pv));
    List<ParcelException> exceptions = Lists.newArrayList();
    for (DbParcel parcel : parcels) {
      // Parcels whose status is outside the deletable set are skipped silently, with no error. For
      // example, three parcels where one is not deletable and two delete cleanly return 2.
      if (!LocalParcelManagerImpl.DELETABLE_PARCEL_STATUSES
          .contains(parcel.getStatus())) {
        continue;
      }
      try {
        lpm.deleteParcel(em, parcel);
        deleted++;
      } catch (ParcelException e) {
        exceptions.add(e);
        LOG.warn("Failed to delete parcel : " + parcel.getFilename(), e);
        em.persistEntity(ParcelHelpers.createDiagnosticsFailureEvent(
            DiagnosticsEventType.PARCEL_DELETE, null, pv, e.getMessage()));
      }
    }
    // The audit record is persisted before the failure check, so a delete is audited even when
    // some parcels could not be removed.
    DbAudit audit =
        DbAuditDao.auditDeleteParcel(om.getLoggedInUser(em),
            om.getLoggedInUserIP(), product, version);
    em.persistAudit(audit);
    // Any failure makes the whole call throw. The success event is then never written, and the
    // caller does not receive the count of parcels that were deleted.
    if (!exceptions.isEmpty()) {
      throw new ParcelException("Failed to delete " +
          exceptions.size() + " parcels.");
    }
    em.persistEntity(DbDiagnosticsEvent.builder()
        .eventName(DiagnosticsEventType.PARCEL_DELETE,
            DiagnosticsEventPhase.SUCCESS)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
            DiagnosticsEventPhase.SUCCESS, "", product, version,
            ImmutableList.of(), ImmutableList.of()))
        .build());
    return deleted;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void activateParcel(CmfEntityManager em, DbCluster cluster,
                             String product, String version,
                             boolean validateDependencies) throws ParcelException {
    // Uses the defaults: the CDH cluster version is updated on activation, and dependency
    // violations are reported, never auto-resolved.
    activateParcel(em, cluster, product, version, validateDependencies, true, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void activateParcel(CmfEntityManager em, DbCluster cluster,
      String product, String version, boolean validateDependencies,
      boolean setCdhVersion, boolean autoResolveViolations)
      throws ParcelRelationsException, ParcelException {
    LOG.info("Activating parcel " + product + ":" + version +
        " on cluster " + cluster.getName());
    // A null version means deactivation.
    DiagnosticsEventType eventType =
        (version != null) ? DiagnosticsEventType.PARCEL_ACTIVATE :
        DiagnosticsEventType.PARCEL_DEACTIVATE;
    em.persistEntity(DbDiagnosticsEvent.builder()
        .eventName(eventType, DiagnosticsEventPhase.START)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
            DiagnosticsEventPhase.START, cluster.getUuid(), product, version,
            ImmutableList.of(), ImmutableList.of()))
        .build());

    ClusterParcelStatus status = getParcelStatus(em, cluster);
    ClusterParcelStatus.Info info = status.getInfo(new ProductVersion(product, version));
    // For a manually distributed parcel a release row may not exist yet. Creating it here lets the
    // release lookup and the final single-parcel activation find it.
    if (info != null && info.getMgmtInfo() != null) {
      ParcelMgmtStatus.Info mgmtInfo = info.getMgmtInfo();
      if (mgmtInfo.isManuallyDistributed()) {
        findOrCreateRelease(em, product, version);
      }
    }
    // Obsolescence and dependency checks apply only to activation; deactivation skips straight to
    // the state change.
    if (version != null) {
      DbRelease release = em.findReleaseByProductVersion(product, version);
      // Each replaced release goes through the full deactivation path, with its own events and
      // audit. This happens before the dependency check, so the check runs against the cluster
      // with those releases already removed.
      for (DbRelease r : parcelDependencyManager.getObsoletedReleases(cluster, release)) {
        LOG.info(String.format("Deactivating replaced parcel %s (%s)",
            r.getProduct(), r.getVersion()));
        deactivateParcel(em, cluster, r.getProduct());
      }
      if (validateDependencies) {
        // This may throw ParcelRelationsException
        try {
          parcelDependencyManager
              .validateDependenciesForActivation(cluster, release);
        } catch (ParcelRelationsException e) {
          // A violation is auto-resolved only when the caller asked for it and the exception
          // reports itself resolvable. Otherwise the exception propagates before any state change
          // for the requested release.
          if (autoResolveViolations && e.isResolvable()) {
            resolve(em, cluster, e, setCdhVersion);
          } else {
            throw e;
          }
        }
      }
    }
    // Fails with an illegal-state error if a release of the same product is still active when
    // activating, because activateSingleParcel allows only one active release per product.
    activateSingleParcel(em, cluster, product, version, setCdhVersion);
    em.persistEntity(DbDiagnosticsEvent.builder()
        .eventName(eventType, DiagnosticsEventPhase.SUCCESS)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
            DiagnosticsEventPhase.SUCCESS, cluster.getUuid(), product, version,
            ImmutableList.of(), ImmutableList.of()))
        .build());
    // The user and IP are read once so that the audit record and the post-commit event name the
    // same caller.
    DbUser user = om.getLoggedInUser(em);
    String userIP = om.getLoggedInUserIP();
    DbAudit audit = version == null ?
        DbAuditDao.auditDeactivateParcel(user, userIP, cluster, product) :
        DbAuditDao.auditActivateParcel(user, userIP, cluster, product, version);
    em.persistAudit(audit);
    EventCode ec = version == null ? EventCode.EV_PARCEL_DEACTIVATE : EventCode.EV_PARCEL_ACTIVATE;
    // The event is published only after the transaction commits, so a rolled-back activation
    // produces no published event.
    em.addPostCommitHandler(
        new AuditParcelCommitHandler(user, cluster,
                                     product, version, ec, serverLocale,
                                     eventClientFactory.getPublishAPI()));
    eagerHb(em, cluster);
  }

  /**
   * Applies the changes a resolvable dependency violation lists. Deactivations are applied first,
   * straight on the cluster, and only then activations, so a release being replaced is off before
   * its successor is added. No diagnostics events or audit records are written for these resolved
   * releases.
   */
  private void resolve(CmfEntityManager em, DbCluster cluster, ParcelRelationsException e,
      boolean setCdhVersion) throws ParcelException {
    // Guards against being called with a violation that the dependency manager did not mark as
    // resolvable.
    Preconditions.checkArgument(e.isResolvable());
    for (DbRelease release : e.getToDeactivate()) {
      cluster.removeActivatedRelease(release);
    }
    for (DbRelease release : e.getToActivate()) {
      // Goes through internalActivate, so activating a CDH release here can also change the
      // cluster version when setCdhVersion is true.
      internalActivate(em, cluster, setCdhVersion, release);
    }
  }

  /**
   * Finds the release specified by the product version or creates one if it
   * does not exist.
   */
  @VisibleForTesting
  DbRelease findOrCreateRelease(CmfEntityManager em, String product,
                                String version) {
    // Looking the release up first avoids persisting a second release for the same product and
    // version.
    DbRelease r = em.findReleaseByProductVersion(product, version);
    if (r == null) {
      r = new DbRelease(product, version);
      em.persistRelease(r);
    }
    return r;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deactivateParcel(CmfEntityManager em, DbCluster cluster,
      String product) throws ParcelException {
    LOG.info("Deactivating parcel " + product + " on cluster "
        + cluster.getName());
    // Passes a null version with dependency validation off. The CDH-version flag set by the
    // shorter overload has no effect, because internalActivate is reached only on activation.
    activateParcel(em, cluster, product, null, false);
  }

  /**
   * Activate a single parcel, we don't care about the dependency at this
   * point.
   */
  @VisibleForTesting
  void activateSingleParcel(CmfEntityManager em, DbCluster cluster,
      String product, String version, boolean setCdhVersion)
      throws ParcelException {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(product);
    // Holds the first activated release whose product matches. The code allows at most one active
    // release per product.
    DbRelease currActivated = null;
    for (DbRelease r : cluster.getActivatedReleases()) {
      if (r.getProduct().equals(product)) {
        currActivated = r;
        break;
      }
    }
    if (version == null) {
      // Deactivating a product with no active release only logs a warning; the call still
      // succeeds, and its caller goes on to audit it.
      if (currActivated == null) {
        LOG.warn("Attempted to deactivate a non-activated parcel " + product);
      } else {
        // The removal must hand back the same release object, or an illegal-state error is thrown.
        Preconditions.checkState(
            currActivated.equals(cluster.removeActivatedRelease(currActivated)),
            currActivated + " not deactivated properly.");
      }
    } else {
      // Activation needs the product to have no active release, so switching versions requires
      // deactivating the current one first. activateParcel does this only for releases the
      // dependency manager reports as obsoleted.
      Preconditions
          .checkState(currActivated == null, currActivated
              + " for same product already activated.");
      DbRelease r = em.findReleaseByProductVersion(product, version);
      // An unknown product and version fails with an illegal-argument error rather than a
      // ParcelException.
      Preconditions.checkArgument(r != null,
          "Unknown parcel release " + product + "-" + version);
      internalActivate(em, cluster, setCdhVersion, r);
    }
  }

  private void internalActivate(CmfEntityManager em, DbCluster cluster,
      boolean setCdhVersion, DbRelease r) throws ParcelException {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(r);
    // Adding must report a change; activating a release already in the cluster's activated set
    // fails here.
    Preconditions.checkState(cluster.addActivatedRelease(r),
        r + " not activated successfully.");
    // Bump up CDH version when necessary.
    if (setCdhVersion && Release.sameProduct(r.getProduct(), "CDH")) {
      try {
        // The release is already added to the cluster at this point, and a version-change failure
        // surfaces as a ParcelException that wraps the cause.
        Release newVersion = Release.parse(r.getProduct(), r.getVersion());
        om.updateRelease(em, cluster, newVersion, "Parcel Activate");
      } catch (VersionChangeException e) {
        throw new ParcelException(
            "The version change by activating the parcel would cause an error", e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void distribute(CmfEntityManager em, DbCluster cluster,
      String product, String version) throws ParcelException {
    LOG.info("Distributing parcel " + product + ":" + version
        + " on cluster " + cluster.getName());
    // A cluster without hosts is rejected before any diagnostics event is written.
    if (cluster.getHosts().isEmpty()) {
      throw new ParcelException(I18n.t(
          "message.parcel.distribute.errorNoHosts",
          cluster.getDisplayName()));
    }
    em.persistEntity(DbDiagnosticsEvent.builder()
        .eventName(DiagnosticsEventType.PARCEL_DISTRIBUTE,
            DiagnosticsEventPhase.START)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
            DiagnosticsEventPhase.START, cluster.getUuid(), product, version,
            ImmutableList.of(), ImmutableList.of()))
        .build());

    DbRelease release = em.findReleaseByProductVersion(product, version);
    Preconditions.checkArgument(release != null, "Unknown release " + product
        + "-" + version);
    // When the server is configured not to manage parcels, distribution is refused after the START
    // event has already been persisted.
    if (!scmParamTrackerStore.get(ScmParams.MANAGES_PARCELS)) {
      throw new ParcelException(I18n.t(
          "message.parcel.distribute.errorNotManaging", new String[] {}));
    }
    List<DbParcel> parcels = em.findParcelsByRelease(release);
    Preconditions.checkState(!parcels.isEmpty(), "No parcels for " + product
        + "-" + version);
    // Keyed by parcel OS, and only AVAILABLE parcels are included, so a host whose distro suffix
    // is missing from this map cannot be served.
    Map<String, DbParcel> distro2parcel = getDistro2Parcels(em, cluster,
        parcels);

    // Check that all hosts have parcel and if yes mark release
    // as part of cluster.
    int distributableHosts = 0;
    // Hosts without a heartbeat or distro info are skipped instead of failing. For example, with
    // three hosts where one has no heartbeat, distributableHosts ends at 2 and distribution goes
    // ahead if both remaining hosts' distros have available parcels.
    for (DbHost host : cluster.getHosts()) {
      DbHostHeartbeat hb = host.getHeartbeat();
      if (hb == null || hb.getHostStatus() == null
          || hb.getHostStatus().getDistroInfo() == null) {
        LOG.warn("No distro information for " + host.getDisplayName());
        continue;
      }
      distributableHosts++;
      Distro hbDistro = hb.getHostStatus().getDistroInfo();
      Hardware hbHw = hb.getHostStatus().getHwInfo();
      CDHResources.Distro distro = ParcelHelpers.getOSForLinuxDistro(hbDistro, hbHw);
      DbParcel parcel = distro2parcel.get(distro.getSuffix());
      // One host whose distro has no available parcel fails the whole call before the release is
      // added to the cluster.
      if (parcel == null || parcel.getStatus() != ParcelStatus.AVAILABLE) {
        throw new ParcelException(I18n.t(
            "message.parcel.distribute.errorNotAvailable", product, version,
            distro.toString()));
      }
    }
    // Blow up if distribute request did no actual work.
    if (distributableHosts == 0) {
      throw new ParcelException(I18n.t(
          "message.parcel.distribute.errorNoneDistributable"));
    }

    // Add to cluster; a release distributed again is no longer marked as undistributed.
    cluster.addManagedRelease(release);
    cluster.getUndistributedReleases().remove(release);

    DbUser user = om.getLoggedInUser(em);

    // An audit record is written only when the logged-in user is the CM user. The post-commit
    // event below is registered for every caller.
    if (om.getCmUser().equals(user)) {
      // log to CM user's revision
      DbAudit audit =
          DbAuditDao.auditDistributeParcel(user, om.getLoggedInUserIP(),
              cluster, product, version);
      em.persistAudit(audit);
    }
    em.addPostCommitHandler(
        new AuditParcelCommitHandler(user, cluster,
                                     product, version,
                                     EventCode.EV_PARCEL_DISTRIBUTE, serverLocale,
                                     eventClientFactory.getPublishAPI()));

    // Eagerly trigger a heartbeats request for the cluster hosts.
    eagerHb(em, cluster);
  }

  /**
   * Builds the OS-to-parcel lookup used by distribute. If two available parcels share an OS, the
   * one later in the list replaces the earlier.
   */
  private Map<String, DbParcel> getDistro2Parcels(CmfEntityManager em, DbCluster cluster,
      List<DbParcel> parcels) throws ParcelException {
    Map<String, DbParcel> distro2parcel = Maps.newHashMap();
    for (DbParcel parcel : parcels) {
      if (parcel.getStatus() == ParcelStatus.AVAILABLE) {
        distro2parcel.put(parcel.getOs(), parcel);
      }
    }
    return distro2parcel;
  }

  /**
   * {@inheritDoc}
   *
   * By default, the undistribute call is userInitiated = true
   */
  @Override
  public void undistribute(CmfEntityManager em, DbCluster cluster,
      String product, String version) throws ParcelException {
    // A direct call counts as a user request, so it is audited that way and published as an
    // undistribute event rather than a prune.
    undistribute(em, cluster, product, version, true);
  }

  /**
   * With userInitiated false, as from autoCleanup, only the log text, the audit flag and the event
   * code change: the code published is PRUNE, not UNDISTRIBUTE.
   */
  @VisibleForTesting
  void undistribute(CmfEntityManager em, DbCluster cluster,
      String product, String version, boolean userInitiated)
      throws ParcelException {
    if (userInitiated) {
      LOG.info("Undistributing parcels for " + product + ":" + version
          + " on cluster " + cluster.getName());
    } else {
      LOG.info("Automatically removing old parcels for "
              + product + ":" + version + " on cluster " + cluster.getName());
    }
    em.persistEntity(DbDiagnosticsEvent.builder()
        .eventName(DiagnosticsEventType.PARCEL_UNDISTRIBUTE,
            DiagnosticsEventPhase.START)
        .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
            DiagnosticsEventPhase.START, cluster.getUuid(), product, version,
            ImmutableList.of(), ImmutableList.of()))
        .build());
    DbRelease release = em.findReleaseByProductVersion(product, version);
    Preconditions.checkArgument(release != null, "Unknown release " + product
        + "-" + version);
    // Refuses while any cluster host still uses the parcel. The message carries the number of such
    // hosts, and no cluster state is changed.
    Set<DbHost> inUseHosts =
        ParcelHelpers.findHostsUsingParcel(em, cluster, release);
    if (!inUseHosts.isEmpty()) {
      throw new ParcelException(I18n.t("message.parcel.undistribute.error",
          String.valueOf(inUseHosts.size())));
    }

    // Matches the managed release by product and version rather than by object.
    DbRelease toBeRemoved = null;
    for (DbRelease managedRls : cluster.getManagedReleases()) {
      if (managedRls.getProduct().equals(product) &&
          managedRls.getVersion().equals(version)) {
        toBeRemoved = managedRls;
        break;
      }
    }
    // If the release is not managed by the cluster, nothing is moved, but the audit record, event
    // and heartbeat request still happen.
    if (toBeRemoved != null) {
      cluster.removeManagedRelease(toBeRemoved);
      // Recording it as undistributed keeps autoDistribute from distributing it again until a
      // later distribute call clears the mark.
      cluster.addUndistributedRelease(toBeRemoved);
    }

    DbUser user = om.getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditUndistributeParcel(user,
        om.getLoggedInUserIP(), cluster, product, version, userInitiated);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditParcelCommitHandler(user, cluster,
        product, version,
        userInitiated ? EventCode.EV_PARCEL_UNDISTRIBUTE : EventCode.EV_PARCEL_PRUNE,
        serverLocale, eventClientFactory.getPublishAPI()));

    // Eagerly trigger a heartbeats request for the cluster hosts.
    eagerHb(em, cluster);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void autoDistribute(CmfEntityManager em) throws ParcelException {
    LOG.debug("Auto distributing parcels");
    // Only products and versions with at least one AVAILABLE parcel are candidates.
    List<DbParcel> availParcels = em.findParcelsByStatus(ParcelStatus.AVAILABLE);
    Multimap<String, String> prod2ver = ParcelHelpers
        .getProduct2Version(availParcels);
    Multimap<DbCluster, String> cluster2products = ParcelHelpers
        .getAvailableProductsByCluster(em);
    List<ParcelException> errors = Lists.newArrayList();
    // Tries each product, version and cluster combination where the product is among the cluster's
    // available products. For example, two versions of a product offered to two clusters give four
    // distribute attempts.
    for (String prod : prod2ver.keySet()) {
      for (DbCluster cluster : cluster2products.keySet()) {
        if (cluster2products.get(cluster).contains(prod)) {
          for (String ver : prod2ver.get(prod)) {
            DbRelease release = em.findReleaseByProductVersion(prod, ver);
            // Releases the user undistributed from this cluster are skipped, so automatic
            // distribution never undoes a manual undistribute.
            if ((release != null)
                && cluster.getUndistributedReleases().contains(release)) {
              continue;
            }
            // A ParcelException for one combination is logged and recorded as a failure event, and
            // the loop goes on with the rest.
            try {
              distribute(em, cluster, prod, ver);
            } catch (ParcelException e) {
              errors.add(e);
              LOG.warn("Failed to auto distribute " + prod + "-" + ver
                  + " to " + cluster.getName(), e);
              MessageWithArgs message =
                  ParcelManagerDiagnosticsEventDetails.type2ErrorMessage(
                      DiagnosticsEventType.PARCEL_DISTRIBUTE, e.getMessage());
              em.persistEntity(ParcelHelpers.createDiagnosticsEvent(
                  DiagnosticsEventType.PARCEL_DISTRIBUTE,
                  DiagnosticsEventPhase.FAILURE, cluster.getUuid(),
                  new ProductVersion(prod, ver), message));
            }
          }
        }
      }
    }
    // Counts failed distribute attempts. The call throws only after every combination has been
    // tried.
    if (!errors.isEmpty()) {
      throw new ParcelException("Distribute failed for " +
          errors.size() + " hosts");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatabaseTask<Void> autoDistributeTask() {
    // Wraps autoDistribute so it runs with whatever entity manager the task executor supplies.
    return new DatabaseTask<Void>() {
      @Override
      public Void run(CmfEntityManager cmfEM) throws ParcelException {
        autoDistribute(cmfEM);
        return null;
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void autoCleanup(CmfEntityManager em) {
    // If auto-cleanup is not enabled, return right away.
    if (!ScmHandler.getScmConfigValue(ScmParams.PARCEL_CLEANUP_AUTOMATICALLY,
                           em.getScmConfigProvider())) {
      return;
    }

    // Read as a long but cast to int where it is used as a list index below.
    long threshold = ScmHandler.getScmConfigValue(ScmParams.PARCEL_CLEANUP_THRESHOLD,
                                       em.getScmConfigProvider());

    for (DbCluster cluster : em.findAllClusters()) {
      // Compute currently managed products for the cluster.
      Set<ProductVersion> managed =
          ProductVersion.toProductVersions(cluster.getManagedReleases());
      // Cleanup is driven per activated product, using that product's activation history on the
      // cluster.
      for (DbRelease release : cluster.getActivatedReleases()) {
        // First find the historical activations.
        List<String> relevant = Lists.newArrayList(
                em.getRevisionDao().getHistoricalParcelActivations(cluster, release.getProduct()));
        // The history must be longer than the threshold before anything is pruned.
        if (relevant.size() <= threshold) {
          // Skip since we are below threshold already.
          continue;
        }
        // Keep the most recent entries out of the cleanup. Assume that order
        // is descending by activation time.
        relevant.subList(0, (int)threshold + 1).clear();
        // We should only delete the versions that are there in the managed
        // list.
        for (String oldVersion : relevant) {
          ProductVersion pv = new ProductVersion(release.getProduct(), oldVersion);
          // Versions no longer managed by the cluster have nothing to undistribute and are
          // skipped.
          if (!managed.contains(pv)) {
            continue;
          }
          try {
            // Called as non-user-initiated, so it is audited that way and published as a prune.
            undistribute(em, cluster, release.getProduct(), oldVersion, false);
          } catch (ParcelException e) {
            MessageWithArgs message =
                ParcelManagerDiagnosticsEventDetails.type2ErrorMessage(
                    DiagnosticsEventType.PARCEL_UNDISTRIBUTE, e.getMessage());
            em.persistEntity(ParcelHelpers.createDiagnosticsEvent(
                DiagnosticsEventType.PARCEL_UNDISTRIBUTE,
                DiagnosticsEventPhase.FAILURE, cluster.getUuid(), pv, message));
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatabaseTask<Void> autoCleanupTask() {
    // Wraps autoCleanup for the task executor. Cleanup also runs at the end of the
    // all-repositories sync task.
    return new DatabaseTask<Void>() {
      @Override
      public Void run(CmfEntityManager cmfEM) {
        autoCleanup(cmfEM);
        return null;
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ParcelInventory getParcelInventory(CmfEntityManager em)
      throws ParcelException {
    // Copies the clusters into a set for the inventory, which also receives every parcel and the
    // downloads in progress.
    Set<DbCluster> clusters = Sets.newHashSet();
    for (DbCluster cluster : em.findAllClusters()) {
      clusters.add(cluster);
    }
    return new ParcelInventory(em, em.findAllParcels(),
        clusters, pd.getDownloadingParcels(), shr.getHostHandler(),
        upgradeHandlerRegistry, parcelStatusProvider);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClusterParcelStatus getParcelStatus(CmfEntityManager em,
      DbCluster cluster) throws ParcelException {
    return parcelStatusProvider.getClusterParcelStatus(em, cluster);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cancel(CmfEntityManager em, DbCluster cluster, String product,
      String version) throws ParcelException {
    // The stage from the status provider decides what cancelling means.
    ClusterParcelStatus status = getParcelStatus(em, cluster);
    ProductVersion pv = new ProductVersion(product, version);
    ClusterParcelStatus.Info info = status.getInfo(pv);

    DbUser user = om.getLoggedInUser(em);
    // The cancel is audited, and its event registered, before the stage is looked at, so even a
    // request in a stage that cannot be cancelled is recorded.
    DbAudit audit =
        DbAuditDao.auditCancelParcel(user, om.getLoggedInUserIP(), cluster,
            product, version);
    em.persistAudit(audit);
    em.addPostCommitHandler(new AuditParcelCommitHandler(user, cluster,
        product, version, EventCode.EV_PARCEL_CANCEL_ACTION, serverLocale,
        eventClientFactory.getPublishAPI()));

    switch (info.getStage()) {
      case DOWNLOADING:
        // Stops the download of every parcel file for this product and version, across all
        // distros.
        for (DbParcel parcel : em.findParcelsByProductVersion(product, version)) {
          pd.stopDownload(em, parcel.getFilename());
        }
        break;
      case DISTRIBUTING:
        // Uses the user-initiated undistribute, so the release is marked undistributed, and the
        // call throws if hosts are already using the parcel.
        undistribute(em, cluster, product, version);
        break;
      case DOWNLOADED: // Nothing server side to do
      case DISTRIBUTED: // Nothing server side to do
        break;
      default:
        LOG.warn("Unapplicable cancel request while parcel " + pv
            + " in stage " + info.getStage());
    }
  }

  /**
   * Asks for heartbeats from the cluster's hosts after a state change.
   */
  private void eagerHb(CmfEntityManager em, DbCluster cluster) {
    if (hbRequester == null) {
      return;
    }
    hbRequester.addCluster(em, cluster);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addRemoteRepo(CmfEntityManager cmfEM, String repoUrl) {
    LOG.info("Adding remote parcel repository : " + repoUrl);
    // Repository URLs are compared as exact strings, so the same repository written differently
    // counts as new.
    List<String> repoUrls = scmParamTrackerStore.get(ScmParams.PARCEL_REMOTE_REPO_URLS);
    if (repoUrls.contains(repoUrl)) {
      // A duplicate returns false without writing configuration.
      return false;
    }
    // The list from the tracker store is changed and then saved whole through the operations
    // manager.
    repoUrls.add(repoUrl);
    om.setConfig(cmfEM, ScmParams.PARCEL_REMOTE_REPO_URLS, repoUrls, null,
                 null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean removeRemoteRepo(CmfEntityManager cmfEM, String repoUrl) {
    LOG.info("Removing remote parcel repository : " + repoUrl);
    // Removes only an exactly matching URL; if there is none, false is returned and nothing is
    // written.
    List<String> repoUrls = scmParamTrackerStore.get(ScmParams.PARCEL_REMOTE_REPO_URLS);
    if (!repoUrls.contains(repoUrl)) {
      return false;
    }
    repoUrls.remove(repoUrl);
    om.setConfig(cmfEM, ScmParams.PARCEL_REMOTE_REPO_URLS, repoUrls, null,
                 null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getRemoteRepos(CmfEntityManager cmfEM) {
    // Reads the saved configuration through the entity manager's config provider, whereas add and
    // remove start from the tracker store's list.
    return ScmHandler.getScmConfigValue(ScmParams.PARCEL_REMOTE_REPO_URLS,
        cmfEM.getScmConfigProvider());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<DbParcel> syncRemoteRepos(CmfEntityManager cmfEM)
      throws ParcelException {
    // Remote repositories are synced into the local parcel repository directory.
    File parcelRepo = lpm.getParcelRepo();
    return pd.syncRemoteRepos(parcelRepo, cmfEM);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatabaseTask<List<DbParcel>> syncAllReposTask() {
    return new DatabaseTask<List<DbParcel>>() {
      @Override
      public List<DbParcel> run(CmfEntityManager cmfEM)
          throws ParcelException {
        // Returns parcels from the local scan followed by those from the remote sync. autoCleanup
        // runs only after both, so its pruning sees the updated parcel state.
        List<DbParcel> result = Lists.newArrayList();
        result.addAll(lpm.scanRepo(cmfEM));
        result.addAll(syncRemoteRepos(cmfEM));
        autoCleanup(cmfEM);
        return result;
      }
    };
  }

  @Override
  public ParcelRestartInfo computeRestartInfo(CmfEntityManager em,
                                              final DbCluster cluster,
                                              String product,
                                              String versionIntended) {
    // All arguments are required, and the intended release must already exist, or a null-pointer
    // error is thrown.
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(product);
    Preconditions.checkNotNull(versionIntended);
    final ProductVersion intended =
      new ProductVersion(product, versionIntended);
    DbRelease intendedRelease = em.findReleaseByProductVersion(product,
                                                               versionIntended);
    Preconditions.checkNotNull(intendedRelease);
    // Figure out which releases, if any, would be replaced by intendedRelease
    final Set<ProductVersion> obsoleted = Sets.newHashSet();
    // The releases the intended one would replace are converted to product versions below, because
    // the parcel-usage and restart helpers work with product versions.
    final Set<DbRelease> obsoletedReleases = Sets.newHashSet(
        Preconditions.checkNotNull(
            parcelDependencyManager.getObsoletedReleases(cluster, intendedRelease)));
    if (!obsoletedReleases.isEmpty()) {
      for (DbRelease obsoletedRelease : obsoletedReleases) {
        obsoleted.add(new ProductVersion(obsoletedRelease.getProduct(),
            obsoletedRelease.getVersion()));
      }
    }
    LOG.info("Determined obsoleted releases ( {} ) if release {} is activated.",
             new Object[] { Joiner.on(",").join(obsoletedReleases), intendedRelease });
    // Candidates are services that live on the cluster.
    // The filter also collects all services in the cluster.
    final Set<DbService> allServicesInCluster = Sets.newHashSet();
    // The predicate does two jobs: it collects every service of this cluster into
    // allServicesInCluster and keeps only those using an obsoleted parcel. The collected set is
    // complete only after this filter has run, and the cluster-restart check below depends on it.
    Set<DbService> candidateServices = Sets.newHashSet(em
        .findAllServicesMatchingFilter(new Predicate<DbService>() {
      @Override
      public boolean apply(DbService input) {
        if (input.getCluster() != null && input.getCluster().equals(cluster)) {
          allServicesInCluster.add(input);
          return ParcelHelpers.isParcelInUseForService(obsoleted, input);
        }
        return false;
      }
    }));

    // Narrows the candidates to services whose restart the switch from the obsoleted versions to
    // the intended one requires.
    Set<DbService> servicesNeedingRestart = ParcelHelpers.servicesNeedingRestart(em, candidateServices,
                      Sets.newHashSet(intended), obsoleted, ch);
    ParcelRestartInfo pri = new ParcelRestartInfo();
    pri.setIntendedVersion(intended);
    // Only mark it as a cluster restart if all services need it
    pri.setClusterRestartNeeded(servicesNeedingRestart.equals(allServicesInCluster));
    List<String> namesOfServicesNeedingRestart = Lists.newArrayList();
    List<String> displayNamesOfServicesNeedingRestart = Lists.newArrayList();
    for (DbService serviceNeedingRestart : servicesNeedingRestart) {
      namesOfServicesNeedingRestart.add(serviceNeedingRestart.getName());
      displayNamesOfServicesNeedingRestart.add(serviceNeedingRestart.getDisplayName());
    }
    pri.setServicesToRestart(namesOfServicesNeedingRestart);
    pri.setServiceDisplayNames(displayNamesOfServicesNeedingRestart);
    pri.setClusterDisplayName(cluster.getDisplayName());
    pri.setClusterName(cluster.getName());
    ClusterCommandHandler<?> restartCmd
       = shr.get(cluster).getClusterCommand(CommandPurpose.RESTART);
    ClusterCommandHandler<?> rollingRestartCmd
       = shr.get(cluster).getClusterCommand(CommandPurpose.ROLLING_RESTART);
    // checkAvailability returning null means the command can run now.
    boolean restartAvailable = (restartCmd.checkAvailability(cluster) == null) ?
      true : false;
    // A cluster type with no rolling-restart command reports rolling restart as unavailable
    // instead of failing.
    boolean rollingRestartAvailable = (rollingRestartCmd != null) &&
                    (rollingRestartCmd.checkAvailability(cluster) == null);
    pri.setRestartAvailable(restartAvailable);
    pri.setRollingRestartAvailable(rollingRestartAvailable);
    return pri;
  }

  @Override
  public void validateDependenciesForActivation(DbCluster cluster,
      DbRelease release) throws ParcelRelationsException {
    // Delegates directly, so a dependency violation reaches the caller without any resolution
    // attempt.
    parcelDependencyManager.validateDependenciesForActivation(cluster, release);
  }
}
