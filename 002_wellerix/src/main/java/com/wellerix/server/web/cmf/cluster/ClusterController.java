/*
 * Serves the cluster pages of the web UI: it suggests and checks new cluster names, shows and
 * applies a release update, lists services whose client configuration can be downloaded, and
 * confirms and runs cluster commands. Every handler creates its own CmfEntityManager and closes it
 * in a finally block, so it is closed on early returns and on exceptions too. Read-only handlers
 * open a rollback-only read transaction and never commit. The two writing handlers call begin,
 * commit only after the operation succeeds, and roll back when a caught exception occurs.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.cmf.cluster.ClusterPerfInspectorCmdArgs;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.VersionChangeIssues;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.Util;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class ClusterController extends WebController {

  /**
   * Used only by showUpdateReleaseForm, which computes the release information that the update
   * popup renders.
   */
  @Autowired
  private ReleaseDetector releaseDetector;

  /**
   * Returns the first free cluster name built from the given format by filling in
   * an increasing number starting at 1, e.g. "cluster1". A name is free when no
   * existing cluster uses it as its name or display name.
   * @param clusterNameFormat - template to use; must contain "%s"
   * @return JsonResponse where data string is new generated name
   */
  @RequestMapping(value = "nextAvailable", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse nextAvailable(
      @RequestParam(value = "clusterNameFormat", required = true) String clusterNameFormat) {
    final CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Both name lookups run their cluster scan inside AuthScopeContext.privilegedMode. Any
      // exception thrown from call ends at the outer catch, which turns it into an error response.
      return AuthScopeContext.privilegedMode(new Callable<JsonResponse>() {
        @Override
        public JsonResponse call() throws Exception {
          // Names and display names are collected into two separate lists, one scan each, so a
          // candidate is rejected if it matches either field of any cluster.
          List<String> clusterNames = cmfEM.findAllClusters()
                                           .stream()
                                           .map(cluster -> cluster.getName())
                                           .collect(Collectors.toList());
          List<String> clusterDisplayNames = cmfEM.findAllClusters()
                                                  .stream()
                                                  .map(cluster -> cluster.getDisplayName())
                                                  .collect(Collectors.toList());

          // Without "%s", String.format would return the format unchanged for every index, so a
          // taken name would repeat forever. The check stops that before the loop, and its
          // IllegalArgumentException becomes an error response.
          Preconditions.checkArgument(clusterNameFormat.contains("%s"));
          int index = 1;
          // Numbers are tried upward from 1. Example: with format "cluster%s", names [cluster1,
          // cluster2] and display names [cluster3], the candidates cluster1, cluster2 and cluster3
          // are rejected and cluster4 is returned.
          while (true) {
            String candidate = String.format(clusterNameFormat, index);
            if (!clusterNames.contains(candidate) && !clusterDisplayNames.contains(candidate)) {
              return new JsonResponse<String>("OK", candidate);
            }
            index++;
          }
        }
      });
    } catch (Exception ex) {
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Checks whether the cluster name is ok to use during creation of cluster
   * (ie, not used by some other cluster).
   */
  @RequestMapping(value = "checkClusterName", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse checkClusterName(
      @RequestParam(value = "newName", required = true) String newName) {
    final CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The syntax check runs before any database scan, so an invalid name returns its localized
      // message at once. A reply other than "OK" is read as the error text.
      if (!Util.isNameValid(newName)) {
        return new JsonResponse<String>(I18n.t("message.displayName.invalid"));
      }

      return AuthScopeContext.privilegedMode(new Callable<JsonResponse>() {
        @Override
        public JsonResponse call() throws Exception {
          for (DbCluster cluster : cmfEM.findAllClusters()) {
            // Matching uses String.equals against both the name and the display name, so it is
            // exact and case-sensitive.
            if (newName.equals(cluster.getName()) || newName.equals(cluster.getDisplayName())) {
              return new JsonResponse<String>(
                      I18n.t("message.clusterAlreadyExists", newName));
            }
          }

          return new JsonResponse<String>("OK");
        }
      });
    } catch(Exception ex) {
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(
      value = "clusters/{clusterId}/updateRelease",
      method = RequestMethod.GET)
  public ModelAndView showUpdateReleaseForm(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Resolves the path id to a cluster before detection. The ClusterReleaseInfo from
      // releaseDetector decides which status branch the popup renders.
      DbCluster cluster = validateCluster(cmfEM, clusterId);

      return JamonModelAndView.of(new ClusterUpdateReleasePopup().makeRenderer(
          releaseDetector.detect(cmfEM, cluster)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Receives the form posted by the popup's script, whose hidden newRelease field is this
   * parameter. The caller must hold ROLE_ADMIN for the cluster. A VersionChangeException is
   * returned with its issues wrapped in VersionChangeIssues so the client can list them.
   */
  @RequestMapping(
      value = "clusters/{clusterId}/updateRelease",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse updateRelease(
      @PathVariable long clusterId,
      @RequestParam(value = "newRelease", required = true) String newRelease) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster = validateAndHasAuth(clusterId, cmfEM, "ROLE_ADMIN");

      Release release = Release.parse(newRelease);

      // The commit below runs only if this returns normally. Either exception branch rolls the
      // transaction back, so a failed update leaves no partial change.
      opsManager.updateRelease(cmfEM, cluster, release, "Update Cluster in Controller");

      cmfEM.commit();

      return new JsonResponse<String>("OK");
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex.getMessage(), ex);
    } catch (VersionChangeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex.getMessage(), new VersionChangeIssues(ex));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Dialog for showing URLs for services in the cluster.
   */
  @RequestMapping("clusters/{clusterId}/client-config-urls")
  public ModelAndView clusterClientConfigUrls(@PathVariable long clusterId) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(em, clusterId);

      // Find services that have client config downloads.
      List<ControllerUtils.ServiceTableHelper> services = Lists.newLinkedList();
      // Keeps only services whose handler supplies a ClientConfigHandler that reports the service
      // as downloadable. A null handler counts as not downloadable.
      for (DbService service : em.findServicesInCluster(cluster)) {
        ServiceHandler sh = getServiceHandlerRegistry().get(service);
        // Every service in the cluster must have a registered handler. A missing one throws
        // NullPointerException out of the request, and the manager is still closed.
        Preconditions.checkNotNull(sh);

        // Only display this service if it has a client config downloader.
        ClientConfigHandler cch = sh.getClientConfigHandler();
        boolean isClientConfigDownloadable = (cch == null) ? false :
            cch.isDownloadable(em, service);
        if (isClientConfigDownloadable) {
          ControllerUtils.ServiceTableHelper sth = new ControllerUtils.ServiceTableHelper();
          sth.service = service;
          sth.serviceHandler = sh;
          services.add(sth);
        }
      }

      return JamonModelAndView.of(new ClusterClientConfigUrls().makeRenderer(services));
    } finally {
      em.close();
    }
  }


  @RequestMapping(
      value = "clusters/{clusterId}/do",
      method = RequestMethod.GET)
  @PreAuthorize("@authorizer.clusterCmd(authentication, #name, #clusterId)")
  public ModelAndView showClusterCommandConfirmation(
      @PathVariable long clusterId,
      @RequestParam(value = "command", required = true) String name) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      DbCluster cluster = validateCluster(em, clusterId);

      ClusterHandler clh = getServiceHandlerRegistry().get(cluster);
      ClusterCommandHandler<?> cmd = clh.getClusterCommand(name);

      return JamonModelAndView.of(new ClusterCommandConfirm().makeRenderer(cluster, cmd));
    } catch (RuntimeException ex){
      throw ex;
    } finally {
      em.close();
    }
  }

  /**
   * Runs a named cluster command under the same authorization as the confirmation page.
   */
  @RequestMapping(
      value = "clusters/{clusterId}/do",
      method = RequestMethod.POST)
  @PreAuthorize("@authorizer.clusterCmd(authentication, #name, #clusterId)")
  public ModelAndView dispatchClusterCommand(
      @PathVariable long clusterId,
      @RequestParam(value = "command", required = true) String name,
      @RequestParam(value = "param", required = false) String param){
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();

      DbCluster cluster = validateCluster(em, clusterId);

      CmdArgs args;
      // A supplied param takes precedence over the command name. For example, "Restart" with a
      // param gets a one-element BasicCmdArgs and not the restart-everything arguments.
      if (param != null) {
        List<String> params = ImmutableList.of(param);
        args = BasicCmdArgs.of(params);
      } else if (name.equals("Restart")) {
        // Restart everything in the cluster, without redeploying client configs.
        args = RestartClusterCmdArgs.argsRestartEverythingAndSkipRedeployClientConfig();
      } else if (name.equals("ClusterPerfInspector")) {
        args = ClusterPerfInspectorCmdArgs.withDefaultArgs();
      } else {
        // Commands without a special case get empty arguments.
        args = BasicCmdArgs.of();
      }

      DbCommand cmd = opsManager.executeClusterCmd(em, cluster, name, args);

      em.commit();

      // The details dialog is built after the commit, using the manager that is still open. The
      // finally block closes it afterwards.
      return getCommandDetailsDialog(em, cmd);
    } catch (RuntimeException ex){
      // Rolls back whatever executeClusterCmd wrote before rethrowing, so a failed dispatch
      // persists nothing.
      em.rollback();
      throw ex;
    } finally {
      em.close();
    }
  }
}
