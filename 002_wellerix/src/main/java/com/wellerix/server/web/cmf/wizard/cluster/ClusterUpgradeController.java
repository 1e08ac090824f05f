/*
 * Serves the cluster upgrade wizard: a popup endpoint that redirects to the wizard page, the
 * wizard page itself, two JSON lookups the wizard makes for a chosen target CDH version, and two
 * POST actions that start an upgrade. Every endpoint opens its own entity manager, checks
 * AUTH_UPGRADE_CLUSTER through validateAndHasAuth, and closes the manager in finally. The page and
 * lookup endpoints use a read-only transaction that is rolled back, while the two POST actions
 * begin a writable one and commit or roll back. The target release comes from the parcel
 * product/version pair when createPV yields one, and otherwise from the common CDH release
 * detected on the cluster's hosts.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.service.upgrade.ClusterRollingUpgradeArgs;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCmdArgs;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeInfo;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.parcel.ParcelAvailStatus;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelInstaller;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.AjaxRedirect;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.SimplePage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jamon.Renderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the cluster upgrade URLs under clusters/{clusterId}/.
 *
 */
@Controller
@RequestMapping(value = {"/*"})
public class ClusterUpgradeController extends WebController {
  private static final String URL_PREFIX = "clusters/{clusterId}/";

  @Autowired
  private FeatureManager fm;

  @Autowired
  private ReleaseDetector releaseDetector;

  @Autowired
  private UpgradeHandlerRegistry uhr;

  @Autowired
  private ParcelDownloader downloader;

  @Autowired
  private ParcelInstaller installer;

  /**
   * Redirects to the cluster upgrade wizard.
   */
  @RequestMapping(value = URL_PREFIX + "upgradePopup")
  public ModelAndView upgradeValidation(@PathVariable long clusterId,
      @RequestParam(value = "parcelProduct", required = false) String parcelProduct,
      @RequestParam(value = "parcelVersion", required = false) String parcelVersion) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // A SecurityException from here or later becomes the permission-failure message, and any
      // other RuntimeException is rethrown as a MessageException carrying its own message.
      DbCluster cluster = validateAndHasAuth(clusterId, cmfEM, "AUTH_UPGRADE_CLUSTER");
      Map<String, String> params = Maps.newHashMap();
      // Only parameters the caller actually sent are forwarded, so the wizard sees a missing
      // parcel pair as absent rather than as the string "null".
      if (parcelProduct != null) {
        params.put("parcelProduct", parcelProduct);
      }
      if (parcelVersion != null) {
        params.put("parcelVersion", parcelVersion);
      }
      // The return URL is fixed here, so a wizard opened through the popup always returns to
      // /cmf/home.
      params.put("returnUrl", "/cmf/home");
      String url = CmfPath.Cluster.buildGetUrl(cluster, "upgradeWizard", params);
      Renderer r = new AjaxRedirect().makeRenderer(url);
      return JamonModelAndView.of(r);
    } catch (SecurityException ex) {
      throw new MessageException(I18n.t("message.cluster.upgrade.permissionFailure"));
    } catch (RuntimeException ex) {
      throw new MessageException(ex.getMessage());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Return the upgrade wizard for this cluster. The upgrade wizard is used
   * to trigger an upgrade operation on the cluster.
   */
  @RequestMapping(value = URL_PREFIX + "upgradeWizard")
  public ModelAndView getClusterUpgradeWizard(@PathVariable long clusterId,
      @RequestParam(value = "parcelProduct", required = false) String parcelProduct,
      @RequestParam(value = "parcelVersion", required = false) String parcelVersion,
      @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    // createPV returns null unless both parcel parameters are non-blank, and a null pv tells the
    // wizard that no parcel was preselected.
    ProductVersion pv = createPV(parcelProduct, parcelVersion);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster =
          validateAndHasAuth(clusterId, cmfEM,
              "AUTH_UPGRADE_CLUSTER");

      List<DbService> mrServices = cmfEM.findServicesInClusterByType(cluster,
          "MAPREDUCE");
      List<DbService> yarnServices = cmfEM.findServicesInClusterByType(cluster,
          "YARN");
      List<DbService> ktsServices = cmfEM.findServicesInClusterByType(cluster,
          "KEYTRUSTEE_SERVER");
      List<DbService> allServices = cmfEM.findServicesInCluster(cluster);
      // Only the first MAPREDUCE and the first YARN service are handed to the wizard, and either
      // is null when the cluster has none of that type.
      DbService mrService = Iterables.getFirst(mrServices, null);
      DbService yarnService = Iterables.getFirst(yarnServices, null);

      boolean usingParcels = ParcelHelpers.usingParcels(cluster);

      // Clusters that contain only KTS services cannot be upgraded here.
      boolean isKTSCluster = (allServices.size() == ktsServices.size());
      // Package suggestions depend only on the configured CDH version, while parcel suggestions
      // also depend on which parcels are stored or downloading.
      List<String> suggestedCDHVersions = getSuggestedCDHPackageVersions(cluster);
      List<ProductVersion> suggestedParcels = getSuggestedCDHParcels(cmfEM, cluster);

      // Detect the common cdh release of the cluster and report an error if it
      // is older than the configured release.
      ReleaseDetector.ClusterReleaseInfo crInfo = releaseDetector.detect(cmfEM, cluster);
      Release detectedRelease = crInfo.getCommonCdhRelease();
      String error = null;

      // The downgrade check runs first, so it wins over the KTS check. Example: configured 5.4.2
      // with detected 5.3.9 rounds to 5.3 < 5.4 and gives an error, but detected 5.4.0 rounds
      // equal and passes. A cluster with no services also gets the KTS error, because both service
      // lists are empty and their sizes match.
      if (detectedRelease != null &&
          detectedRelease.roundOff().lessThan(cluster.getCdhVersion().roundOff())) {
        error = I18n.t("message.command.cluster.upgrade.downgradeDetected",
            cluster.getCdhVersion().toString(), detectedRelease.toString());
      } else if (isKTSCluster) {
        error = I18n.t("message.upgradeWizard.noCDHUpgradeOnKTS");
      }

      // Whenever the wizard branch runs, error is null, so the wizard renderer never receives an
      // error message.
      if (error != null) {
        return JamonModelAndView.of(new SimplePage().makeRenderer(
                I18n.t("label.error"), error));
      } else {
        // Override the suggested package versions if the cluster does not use
        // parcels, but only if the detected release and the currently
        // configured release are different.
        if (!usingParcels && (detectedRelease != null) &&
            !detectedRelease.equals(cluster.getCdhVersion())) {
          // Example: a package-based cluster configured as 5.4.0 whose hosts all report 5.5.1 gets
          // the single suggestion "5.5.1" instead of the registry's list.
          suggestedCDHVersions = ImmutableList.of(detectedRelease.getVersion().toString());
        }

        return JamonModelAndView.of(new ClusterUpgradeWizard().makeRenderer(
            cluster, pv,
            suggestedCDHVersions, suggestedParcels,
            detectedRelease, error, returnUrl,
            mrService, yarnService, usingParcels,
            fm.hasFeature(ProductState.Feature.NAVIGATOR)));
      }
    } finally {
      cmfEM.close();
    }
  }

  private List<String> getSuggestedCDHPackageVersions(DbCluster cluster) {
    // The upgrade handler registry picks the package versions from the cluster's configured CDH
    // version alone.
    return uhr.getSuggestedPackageVersions(cluster.getCdhVersion());
  }

  private List<ProductVersion> getSuggestedCDHParcels(
      CmfEntityManager cmfEM, DbCluster cluster) {
    // figure out available parcels
    ParcelAvailStatus avail =
        ParcelAvailStatus.of(cmfEM.findAllParcels(),
            downloader.getDownloadingParcels(), ImmutableSet.of());

    // find cluster compatible CDH versions
    List<ProductVersion> installables = Lists.newArrayList();
    // Only CDH parcels whose status is not UNAVAILABLE are kept, and the registry then narrows
    // them to versions suited to the current CDH version.
    for (ParcelAvailStatus.Info info : avail.getInfos()) {
      if (info.getStatus() == ParcelAvailStatus.Status.UNAVAILABLE ||
          !info.getParcel().product.equals("CDH")) {
        continue;
      }
      installables.add(info.getParcel());
    }

    return uhr.getSuggestedParcelVersions(cluster.getCdhVersion(),
        installables);
  }
  /**
   * Gets the upgrade info for this cluster for the given target CDH version.
   */
  @RequestMapping(value = URL_PREFIX + "upgradeInfo",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<UpgradeInfo> getUpgradeInfo(@PathVariable long clusterId,
      @RequestParam("cdhVersion") String targetReleaseStr) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster =
          validateAndHasAuth(clusterId, cmfEM,
              "AUTH_UPGRADE_CLUSTER");
      // A RuntimeException from this parse, the auth check or the command lookup is returned below
      // as an error JsonResponse rather than thrown.
      Release targetRelease = Release.parse("CDH", targetReleaseStr);
      // The "UpgradeCluster" cluster command of this cluster's handler is cast to
      // ClusterUpgradeCommand, because only that type exposes getUpgradeInfo.
      ClusterUpgradeCommand cmdHandler = (ClusterUpgradeCommand)getServiceHandlerRegistry()
          .get(cluster).getClusterCommand("UpgradeCluster");
      UpgradeInfo upgradeInfo = cmdHandler.getUpgradeInfo(cmfEM, cluster, targetRelease);
      return new JsonResponse<UpgradeInfo>("OK", upgradeInfo);
    } catch (RuntimeException ex) {
      return new JsonResponse<UpgradeInfo>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Gets the host package detection info related to the cluster upgrade
   * operation. Only commissioned hosts are included.
   */
  @RequestMapping(value=URL_PREFIX + "upgradeHostDetectionInfo",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<HostDetectionInfo> getHostDetectionInfo(
      @PathVariable long clusterId,
      @RequestParam("cdhVersion") String targetReleaseStr) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster =
          validateAndHasAuth(clusterId, cmfEM,
              "AUTH_UPGRADE_CLUSTER");
      Release targetRelease = Release.parse("CDH", targetReleaseStr);
      // Only reads are done, so the rollback-and-readonly transaction leaves nothing behind.
      HostDetectionInfo cuInfo = generateHostDetectionInfo(cmfEM, cluster, targetRelease);
      return new JsonResponse<HostDetectionInfo>("OK", cuInfo);
    } catch (RuntimeException ex) {
      return new JsonResponse<HostDetectionInfo>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns true if the major and minor parts of the version string are same.
   */
  private static boolean matchesMajorAndMinor(VersionString s1, VersionString s2) {
    // A missing version on either side counts as a mismatch, so a host whose agent version is
    // unknown is reported as having the wrong agent version.
    if (s1 == null || s2 == null) {
      return false;
    }
    // Only the first two parts are compared. Example: 5.4.1 and 5.4.9 match, but 5.4.1 and 5.5.0
    // do not.
    return Objects.equal(s1.getNthPart(0), s2.getNthPart(0))
        && Objects.equal(s1.getNthPart(1), s2.getNthPart(1));
  }

  private HostDetectionInfo generateHostDetectionInfo(CmfEntityManager cmfEM,
      DbCluster cluster, Release targetRelease) {
    List<HostDetectionInfo.HostInfo> hosts = Lists.newArrayList();
    HostHandler hh = getServiceHandlerRegistry().getHostHandler();

    List<DbHost> hostsInCluster = cmfEM.findHostsInCluster(cluster);

    // Releases are compared rounded off, so hosts already on the target
    // major.minor release are not marked for package installation.
    ReleaseDetector.ReleaseInfo releaseInfo = releaseDetector.detect(hostsInCluster);
    // Hosts arrive grouped by their detected release, so the output lists hosts release by release
    // rather than in cluster order.
    Multimap<Release, DbHost> detectedReleases = releaseInfo.getDetectedReleases();
    Release targetReleaseRounded = targetRelease.roundOff();

    // The server's own version is the reference against which each host's agent version is
    // checked.
    VersionString cmVersion = VersionString.of(VersionData.getVersion());
    for (Map.Entry<Release, Collection<DbHost>> entry : detectedReleases.asMap().entrySet()) {
      Release release = entry.getKey();
      for (DbHost host : entry.getValue()) {
        if (!host.isCommissioned()) {
          continue; // ignore decommissioned hosts
        }
        String hostName = host.getDisplayName();
        String healthTag = HealthTestResult.Summary.fromScmHealth(hh.health(host)).tag();
        // Example: target 5.5.0 rounds to 5.5, so a host on 5.5.2 needs no packages, while a host
        // on 5.4.8 does.
        boolean needsPackageInstallation = !release.roundOff().equals(targetReleaseRounded);

        VersionString agentVersion = getCMAgentVersion(host);
        boolean isAgentVersionCorrect = matchesMajorAndMinor(agentVersion, cmVersion);

        HostDetectionInfo.HostInfo hostInfo =
            new HostDetectionInfo.HostInfo(hostName, healthTag, release.getVersion(),
                needsPackageInstallation, isAgentVersionCorrect);
        hosts.add(hostInfo);
      }
    }
    // The detector's errors and warnings are passed through unchanged alongside the per-host rows.
    return new HostDetectionInfo(hosts, targetRelease.getVersion(), releaseInfo.getErrors(),
        releaseInfo.getWarnings());
  }

  // Either component name counts as the agent, and the first match in the host's active-component
  // order supplies the version.
  private static final Set<String> AGENT_COMPONENTS = ImmutableSet.of("cm_agent", "cm_daemons");

  private VersionString getCMAgentVersion(DbHost host) {
    String cmAgentVersion = "";
    // Hosts with no heartbeat skip the component scan entirely.
    if (host.getHeartbeat() != null) {
      for (ComponentInfo info : host.safeGetActiveComponents()) {
        String name = info.getName();
        String version = info.getComponentVersion();

        if (AGENT_COMPONENTS.contains(name)) {
          cmAgentVersion = version;
          break;
        }
      }
    }
    return VersionString.of(cmAgentVersion);
  }

  /**
   * Triggers a cluster upgrade command.
   */
  @RequestMapping(value = URL_PREFIX + "upgrade", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Long> upgrade(@PathVariable long clusterId,
      @RequestParam(value = "slaveBatchSize", required = false) Integer slaveBatchSize,
      @RequestParam(value = "sleepSeconds", required = false) Integer sleepSeconds,
      @RequestParam(value = "slaveFailCountThreshold", required = false) Integer slaveFailCountThreshold,
      @RequestParam(value = "parcelProduct", required = false) String product,
      @RequestParam(value = "parcelVersion", required = false) String version) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // This transaction is writable because the upgrade command is created inside it, and the
      // command exists only once the commit succeeds.
      cmfEM.begin();
      DbCluster cluster =
          validateAndHasAuth(clusterId, cmfEM,
            "AUTH_UPGRADE_CLUSTER");
      
      ProductVersion pv = createPV(product, version);
      ImmutableList.Builder<String> builder =
          new ImmutableList.Builder<String>();
      
      // If we're not explicitly told the version, detect it from the hosts and
      // return an error if we cannot detect the cdh version.
      Release targetRelease = null != pv ? Release.parse("CDH", pv.version)
          : releaseDetector.detect(cmfEM, cluster).getCommonCdhRelease();
      // When no version is given and the hosts share no common release, the request fails before
      // any command is created.
      if (targetRelease.equals(Release.NULL)) {
        return new JsonResponse<Long>(
            new RuntimeException("Unable to detect CDH release"));
      }
      
      // The command's argument list holds exactly one entry, the target version string.
      builder.add(targetRelease.getVersion().toString());
      
      ClusterRollingUpgradeArgs ruArgs = null;
      // Rolling upgrade arguments are built only when slaveBatchSize is sent; the fail threshold
      // and sleep seconds can still be null inside them.
      if (slaveBatchSize != null) {
        ruArgs = new ClusterRollingUpgradeArgs(
            slaveBatchSize, slaveFailCountThreshold, sleepSeconds);
      }
      DbCommand cmd = executeUpgradeCluster(
          cmfEM, cluster, builder.build(), pv, ruArgs);
      cmfEM.commit();
      // The response carries the id of the new UpgradeCluster command.
      return new JsonResponse<Long>("OK", cmd.getId());
    } catch (RuntimeException ex) {
      // Rolling back discards anything the failed request wrote before the error is returned as
      // JSON.
      cmfEM.rollback();
      return new JsonResponse<Long>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Upgrade cluster without triggering upgrade command. Internally this method
   * will call the release updation method to do change the CDH version on the
   * cluster.
   */
  @RequestMapping(value = URL_PREFIX + "upgradeSkipRestart", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Long> upgradeSkipRestart(@PathVariable long clusterId,
      @RequestParam(value = "parcelProduct", required = false) String product,
      @RequestParam(value = "parcelVersion", required = false) String version) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster =
          validateAndHasAuth(clusterId, cmfEM,
            "AUTH_UPGRADE_CLUSTER");

      ProductVersion pv = createPV(product, version);

      // If we're not explicitly told the version, detect it from the hosts and
      // throw an error if we cannot detect the cdh version.
      Release targetRelease = null != pv ? Release.parse("CDH", pv.version)
          : releaseDetector.detect(cmfEM, cluster).getCommonCdhRelease();
      if (targetRelease.equals(Release.NULL)) {
        return new JsonResponse<Long>(
            new RuntimeException("Unable to detect CDH release"));
      }

      // Checks for the productVersion to determine if a Parcel needs to be
      // installed. Before updating the cluster release.
      if (null != pv) {
        installer.addJob(pv, cluster, true);
      } else {
        opsManager.updateRelease(cmfEM, cluster, targetRelease,
          "Upgrade Cluster Without Upgrade Command");
      }
      cmfEM.commit();
      // This path creates no command, so the response carries 0L instead of a command id.
      return new JsonResponse<Long>("OK", 0L);
    } catch (VersionChangeException ex) {
      // rollback before returning
      cmfEM.rollback();
      // Both catch blocks roll back and return the exception as an error response.
      return new JsonResponse<Long>(ex);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<Long>(ex);
    } finally {
      cmfEM.close();
    }
  }

  @VisibleForTesting
  ProductVersion createPV(String product, String version) {
    ProductVersion pv = null;
    if (StringUtils.isNotBlank(product) && StringUtils.isNotBlank(version)) {
      pv = new ProductVersion(product, version);
    }
    return pv;
  }

  private DbCommand executeUpgradeCluster(CmfEntityManager cmfEM, DbCluster cluster,
      List<String> arguments, ProductVersion pv, ClusterRollingUpgradeArgs ruArgs) {
    // pv and ruArgs may each be null, and both are passed into ClusterUpgradeCmdArgs together with
    // the version argument list.
    return opsManager.
        executeClusterCmd(cmfEM, cluster,
                          "UpgradeCluster",
                          ClusterUpgradeCmdArgs.of(pv,
                              ruArgs, arguments));
  }
}
