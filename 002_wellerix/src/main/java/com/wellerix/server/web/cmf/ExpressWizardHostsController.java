/*
 * Backs the host step of the express cluster wizard; the class-level check admits only callers
 * with the cluster-create role. Wizard progress lives in the shared CmServerState. The entry page
 * either redirects to resume a valid saved state or clears it and renders afresh, the client
 * pushes updated state as JSON, and the resume page renders from that state or sends the user back
 * to the entry page. Further endpoints report which releases are installed on chosen hosts, find
 * or create the cluster those hosts belong to, delete a cluster, turn a cluster name into its id,
 * and list known releases by major version. Each request opens its own entity manager and closes
 * it in finally; writing endpoints commit, or roll back on a runtime failure.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddHostsWizard;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddHostsWizardState;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.HostGroup;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("express-wizard/*")
@PreAuthorize("hasRole('AUTH_CREATE_CLUSTER')")
public class ExpressWizardHostsController extends AddHostsWizardControllerBase {

  @Autowired
  private CmServerState serverState;

  @Autowired
  private TrialManager trialMgr;

  @Autowired
  private FeatureManager fm;

  @Autowired
  private GenericConfigHelper genericConfigHelper;

  @Autowired
  private ReleaseDetector releaseDetector;

  @Override
  protected com.wellerix.server.web.cmf.AddHostsWizardControllerBase.Mode getMode() {
    return Mode.EXPRESS;
  }

  /**
   * Entry point for express wizard.
   * @param allowResume whether to redirect to a valid saved wizard state
   */
  @RequestMapping("wizard")
  public ModelAndView getAddHostsWizard(@RequestParam(
    value = "clusterId",
    required = false)
  Long clusterId,
      @RequestParam(
          value = "allowResume",
          required = false,
          defaultValue = "true")
      Boolean allowResume) {
    // The {clusterId} placeholder is handed to the page unexpanded.
    String returnUrl = "/cmf/clusters/{clusterId}/express-add-services/index";

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      ExpressAddHostsWizardState resumeState =
          serverState.getExpressAddHostsState();
      // Validity is checked before allowResume. With allowResume false, a valid saved state is not
      // resumed and is cleared a few lines below.
      if (ensureResumeStateIsValid(cmfEM, resumeState) && allowResume) {
        // We are going to release the connection here
        // before redirecting the request.
        cmfEM.rollback();
        return redirectTo(CmfPath.ExpressWizard.absolute("resume"));
      }

      // Only clear upgrade data if the user is at least an admin
      boolean hasAdminAuthority = CurrentUser
          .hasGlobalAuthority("ROLE_ADMIN");

      if (hasAdminAuthority) {
        // Make sure to remove any leftovers from the upgrade process.
        clearUpgradeTriggers(cmfEM);
      }

      // We're starting from scratch, so clear any old state.
      serverState.setExpressAddHostsState(null);

      // Here the license flag is isLicensed alone, while the resume page also requires
      // isLicenseUpdatable, so the flag can differ between the two renders.
      boolean isLicensed = LicenseData.isLicensed();
      boolean isCertManagerToolRun = getIsCertManagerToolRun();
      // Get the CM server bundle repo.
      String cmServerRepo = RepoDiscovery.getCMServerRepo();
      List<DbHost> allHosts = cmfEM.findAllHosts();
      ExpressAddHostsWizard page = new ExpressAddHostsWizard();
      // allHosts.size() > 0 tells the page whether any hosts exist yet. The trailing false, 0, 0
      // are passed identically by the resume page.
      ModelAndView mv = JamonModelAndView.of(page.makeRenderer(returnUrl,
          trialMgr.isOn(),
          fm.hasFeature(ProductState.Feature.KEYTRUSTEE),
          fm.hasFeature(ProductState.Feature.AUTO_TLS),
          hasAdminAuthority,
          isLicensed,
          isCertManagerToolRun,
          allHosts.size() > 0,
          cmServerRepo,
          false,
          0, 0));

      // A real commit is needed because this path may write when clearing upgrade triggers, unlike
      // the read-only transaction used by resume.
      cmfEM.commit();

      return mv;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * One JSON row per distinct release that detectRelease finds.
   */
  public static class DetectedRelease {
    @JsonProperty public String release;

    @JsonProperty public String hostGroup;

    // True when the release is newer than this CM version.
    @JsonProperty public boolean tooNew;
  }

  /**
   * Given a list of hosts return what releases exists on them.
   * @param hostNames all host names being installed on
   * @return the detected releases with the group of hosts for each
   */
  @RequestMapping(value = "detectRelease", method = RequestMethod.POST)
  @ResponseBody
  public List<DetectedRelease> detectRelease(
      @RequestParam(
    value = "hosts[]",
    required = true) final List<String> hostNames) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    List<DbHost> hosts;
    try {
      cmfEM.beginForRollbackAndReadonly();
      hosts = cmfEM.findHostsByHostNames(hostNames);
      ReleaseDetector.ReleaseInfo releaseInfo = releaseDetector.detect(hosts);
      Multimap<Release, DbHost> detectedReleases =
          releaseInfo.getDetectedReleases();
      // The running version is rounded off before it is compared with each detected release.
      VersionString cmVersion =
          VersionData.getRelease()
              .roundOff()
              .getVersion();
      List<DetectedRelease> result = Lists.newArrayList();
      // asMap groups the hosts under each release; a host reported with two releases is listed in
      // both groups.
      for (Map.Entry<Release, Collection<DbHost>> entry : detectedReleases
          .asMap()
          .entrySet()) {
        Release release = entry.getKey();
        Collection<String> names = Lists.newArrayList();
        for (DbHost host : entry.getValue()) {
          names.add(host.getName());
        }
        DetectedRelease dr = new DetectedRelease();
        dr.release = release.getVersion().toString();
        dr.hostGroup = new HostGroup(names).toString();
        // tooNew is true only when the CM version sorts strictly below the release after
        // roundDownMinor; equal versions give false.
        dr.tooNew =
            cmVersion.compareTo(release.roundDownMinor().getVersion()) < 0;
        result.add(dr);
      }
      return result;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Update server-side state.
   *
   * @param state wizard state as JSON.
   */
  @RequestMapping(value = "updateHostsState", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> updateWizardState(
      @RequestParam(
          value = "state",
          required = true) String stateJson) {
    ExpressAddHostsWizardState state = null;
    // An empty state string stores null, which clears the saved state just as the entry page does.
    if (!StringUtils.isEmpty(stateJson)) {
      state = JsonUtil.valueFromString(ExpressAddHostsWizardState.class, stateJson);
    }
    serverState.setExpressAddHostsState(state);
    return new JsonResponse<Void>("OK");
  }

  /**
   * Resume Wizard from server state.
   */
  @RequestMapping(value = "resume")
  public ModelAndView getResumeHostsWizard() {
    ExpressAddHostsWizard page = new ExpressAddHostsWizard();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      ExpressAddHostsWizardState resumeState =
          serverState.getExpressAddHostsState();

      // The entry page redirects here only for a valid state, and this page redirects there only
      // for an invalid one, so an unchanged state does not bounce between them.
      if (ensureResumeStateIsValid(cmfEM, resumeState)) {
        page.setResumeState(resumeState);
        boolean isLicensed =
            LicenseData.isLicensed() && LicenseData.isLicenseUpdatable();
        // Despite the name, this is checked against ROLE_ADMIN, the same authority the entry page
        // passes in this position.
        boolean hasClusterCreateAuthority =
            CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
        boolean isCertManagerToolRun = getIsCertManagerToolRun();
        List<DbHost> allHosts = cmfEM.findAllHosts();
        String cmServerRepo = RepoDiscovery.getCMServerRepo();
        String returnUrl =
            "/cmf/clusters/{clusterId}/express-add-services/index";
        return JamonModelAndView.of(page.makeRenderer(returnUrl,
            trialMgr.isOn(),
            fm.hasFeature(ProductState.Feature.KEYTRUSTEE),
            fm.hasFeature(ProductState.Feature.AUTO_TLS),
            hasClusterCreateAuthority,
            isLicensed,
            isCertManagerToolRun,
            allHosts.size() > 0,
            cmServerRepo,
            false,
            0, 0));
      }
      return redirectTo(CmfPath.ExpressWizard.absolute("wizard"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Ensure the resume state we have is valid for stashing into page level
   * variable.
   */
  private boolean ensureResumeStateIsValid(CmfEntityManager cmfEM,
      ExpressAddHostsWizardState resumeState) {
    // Null means nothing was saved; otherwise the state checks itself against the database.
    if (resumeState == null) {
      return false;
    } else {
      return resumeState.isValid(cmfEM);
    }
  }

  /**
   * Returns the cluster the given hosts belong to, creating a new cluster
   * with the given version and adding the hosts to it when they have none.
   *
   * @param version the CDH version used when a cluster has to be created.
   */
  @RequestMapping(
    value = "create-cluster",
    method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Map<String, Object>> createClusterWhenNecessary(
      @RequestParam(
    value = "version",
    required = true) final String version,
      @RequestParam(
          value = "hosts[]",
          required = true) final List<String> hostNames) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    DbCluster c;
    try {
      cmfEM.begin();
      List<DbHost> hosts = cmfEM.findHostsByHostNames(hostNames);
      Set<DbCluster> existingClusters = getExistingClusters(hosts);
      Map<String, Object> data = Maps.newHashMap();
      // Hosts spread over two or more clusters make checkArgument throw IllegalArgumentException.
      // It is caught below as a RuntimeException, rolled back and returned as an error response.
      Preconditions.checkArgument(existingClusters.size() <= 1);
      // With exactly one existing cluster its id and name are returned and the version is ignored;
      // requested hosts without a cluster are not added to it here.
      if (existingClusters.size() == 1) {
        DbCluster currentCluster = existingClusters.iterator().next();
        data.put("id", currentCluster.getId());
        data.put("name", currentCluster.getName());
      } else {
        // The version string is parsed as a CDH release, for example "6.3.0".
        Release release =
            Release.parse("CDH", version);
        c = opsManager.createNamedCluster(cmfEM, release);
        // The new cluster's log-expiration command is scheduled inside the same transaction, so a
        // later failure rolls it back with the cluster.
        BDRLogExpirationCommand
            .scheduleCommand(cmfEM, c, this.getServiceDataProvider().getScheduleManager());
        data.put("id", c.getId());
        data.put("name", c.getName());
        // Every requested host is added to the new cluster, including when none had a cluster
        // before.
        for (DbHost host : hosts) {
          opsManager.addHostToCluster(cmfEM, host, c);
        }
      }
      cmfEM.commit();
      return new JsonResponse<Map<String, Object>>("OK", data);
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse<Map<String, Object>>(e);
    } catch (VersionChangeException e) {
      // VersionChangeException is checked, so it needs its own catch; it gets the same rollback
      // and error response.
      cmfEM.rollback();
      return new JsonResponse<Map<String, Object>>(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Hosts with no cluster are skipped and the set removes repeats, so five hosts in one cluster
   * give a set of size 1 and an empty host list gives an empty set.
   */
  private Set<DbCluster> getExistingClusters(List<DbHost> hosts) {
    Set<DbCluster> existingClusters = Sets.newHashSet();
    for (DbHost host : hosts) {
      DbCluster c = host.getCluster();
      if (c != null) {
        existingClusters.add(c);
      }
    }
    return existingClusters;
  }

  /**
   * Delete a singular cluster.
   *
   * @param clusterId the cluster identifier.
   */
  @RequestMapping(
    value = "delete-cluster",
    method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> deleteCluster(
      @RequestParam(
    value = "clusterId",
    required = true) final Long clusterId) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // A failed delete rolls back and comes back as an error response rather than an exception.
      opsManager.deleteCluster(cmfEM, clusterId);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse<Void>(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Get a cluster identifier by the cluster name.
   *
   * @param clusterName the cluster name.
   */
  @RequestMapping(
    value = "get-cluster-id",
    method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<?> getClusterIdFromName(
      @RequestParam(
    value = "clusterName",
    required = true) final String clusterName) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // A failed lookup is returned as an error response; no rollback call is made, and finally
      // still closes the manager.
      DbCluster cluster = validateClusterByName(cmfEM, clusterName);
      return new JsonResponse<Long>(cluster.getId());
    } catch (RuntimeException e) {
      return new JsonResponse<Void>(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * getAllCDHPackages returns all known CDH 5 and CDH 6 releases to the
   * client, keyed by major version.
   */
  @RequestMapping(value = "get-cdh-packages", method = RequestMethod.GET)
  @ResponseBody
  public Map<Long,List<String>> getAllCDHPackages() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      Map<Long,List<String>> result = Maps.newHashMap();
      // Keys are the major versions 6 and 5; each release is turned into a string, keeping the
      // order the registry returns.
      result.put(6L, UpgradeHandlerRegistry.getReleases(6L)
          .stream().map(s -> s.toString()).collect(Collectors.toList()));
      result.put(5L, UpgradeHandlerRegistry.getReleases(5L)
          .stream().map(s -> s.toString()).collect(Collectors.toList()));
      return result;
    } finally {
      cmfEM.close();
    }
  }
}
