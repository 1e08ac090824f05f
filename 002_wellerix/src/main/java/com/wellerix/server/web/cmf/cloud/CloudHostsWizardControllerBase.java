/*
 * Serves the web pages and JSON endpoints of a wizard that launches cloud instances, installs
 * software on them, and can then join them to a cluster or terminate them. A POST to cloud-setup
 * starts a configurator in the CloudOperationService singleton and gets back an integer id. The
 * progress, key download, install, join and terminate endpoints each look that configurator up
 * again by this id, so the id is what ties the requests together. Database-reading endpoints open
 * a CmfEntityManager, begin a transaction and close the manager in finally. The concrete
 * subclass's getMode picks the mode handed to most pages.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.cloud.CloudConfigurator;
import com.wellerix.server.cmf.cloud.CloudConstants;
import com.wellerix.server.cmf.cloud.CloudOperationService;
import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;
import com.wellerix.server.web.cmf.CloudWizardBackConfirm;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.NonHtmlView;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base class for the add-hosts wizards for cloud hosts.
 */
@Controller
@PreAuthorize("hasRole('ROLE_ADMIN')")
public abstract class CloudHostsWizardControllerBase extends AddHostsWizardControllerBase {

  /**
   * Fixed file name offered to the browser when a launch's private key is downloaded, whichever
   * key it holds.
   */
  private static final String DOWNLOAD_KEY_FILENAME = "cm_cloud_hosts_rsa";

  @RequestMapping("provider-selection")
  public ModelAndView wizardProviderSelection(@RequestParam(value = "addCluster",
      required = false) String addCluster) {
    // Any addCluster parameter, even an empty one, switches to ADD_CLUSTER mode; only its absence
    // keeps the subclass's mode.
    Mode mode = (addCluster == null ? getMode() : Mode.ADD_CLUSTER);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only transaction for rollback: the page only counts hosts, and the finally block
      // closes the manager whether building the renderer succeeds or throws.
      cmfEM.beginForRollbackAndReadonly();
      return JamonModelAndView.of(new AddCloudHostsWizardSelectProvider()
          .makeRenderer(mode, getNumExistingHosts(cmfEM)));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("specs")
  public ModelAndView wizardSpecs(@RequestParam(value = "provider",
      required = true) String provider) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Clusters listed on the specs page, in Humanize's display order.
      List<DbCluster> clusters =
          Humanize.sortClusters(cmfEM.findAllClusters());

      // The provider string is a jclouds provider id; only AWS_EC2 and CLOUDSTACK have pages, and
      // any other provider reaches the default branch and fails the request.
      switch (CloudConstants.Provider.byJCloudsId(provider)) {
        case AWS_EC2:
          // For EC2 the region comes from EC2MetadataFetcher rather than from the request.
          EC2MetadataFetcher fetcher = new EC2MetadataFetcher();
          CloudConstants.Region region = fetcher.getCMRegion();
          return JamonModelAndView.of(new AddCloudHostsWizardMainAWS().makeRenderer(getMode(),
              getNumExistingHosts(cmfEM), region, clusters));
        case CLOUDSTACK:
          // CloudStack always gets the fixed MTV_ZONE_1 region.
          return JamonModelAndView.of(new AddCloudHostsWizardMainCloudStack()
              .makeRenderer(getMode(), getNumExistingHosts(cmfEM),
                  CloudConstants.Region.MTV_ZONE_1, clusters));
        default:
          throw new IllegalArgumentException("Unsupported cloud provider \"" + provider + "\"");
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Loads every host just to count them, so the cost grows with the host count; both callers
   * invoke it after beginning their transaction.
   */
  private long getNumExistingHosts(CmfEntityManager em) {
    return em.findAllHosts().size();
  }

  @RequestMapping("install-final")
  public ModelAndView wizardInstallFinal(HttpSession session,
      @RequestParam(value = "id", required = true) int id) {
    // The id is the one returned by launchConfigurator in wizardCloudSetup.
    CloudConfigurator configurator = CloudOperationService.getSingleton().getConfigurator(id);

    // One hostname per IP, kept in the order configurator.getIps() returns them.
    List<String> hostnames = Lists.newArrayList();
    for (String ip : configurator.getIps()) {
      try {
        // A lookup names each host, so the installer receives resolved names rather than IPs where
        // possible.
        String hostname = InetAddress.getByName(ip).getHostName();
        hostnames.add(hostname);
      } catch (UnknownHostException e) {
        // If we can't resolve the hostname, fall back to just using the IP
        LOG.warn("Could not resolve IP of cloud host: {}.", ip);
        hostnames.add(ip);
      }
    }
    // Hands the launched hosts to the base wizard's install flow, with the user, key or password,
    // and the CDH, Impala, Solr, CM and GPG key settings captured at launch; the configurator id
    // is passed last.
    return wizardInstallHelper(session,
        10,
        hostnames,
        null,
        22,
        false,
        // password is only used if there is no private ssh key supplied
        /* isPasswordAuthentication = */ configurator.getPrivateKey() == null,
        configurator.getUser(),
        configurator.getAuthPassword(),
        configurator.getAuthPassword(),
        configurator.getPrivateKey(),
        configurator.getPrivateKeyPassphrase(),
        configurator.getPrivateKeyPassphrase(),
        configurator.getCdhVersion(),
        configurator.getCdhRelease(),
        configurator.getCdhCustomUrl(),
        configurator.getCmCustomUrl(),
        configurator.getImpalaRelease(),
        configurator.getImpalaCustomUrl(),
        configurator.getSolrRelease(),
        configurator.getSolrCustomUrl(),
        configurator.getGpgKeyCustomUrl(),
        id);
  }

  @RequestMapping("cloud-join-cluster")
  public @ResponseBody JsonResponse joinClusterInCloud(
      @RequestParam(value = "cloudConfigId", required = true) int cloudConfigId,
      @RequestParam(value = "requestId", required = true) int requestId) {
    // Joins the hosts of a node configuration request to the cluster chosen when the instances
    // were launched.
    NodeConfiguratorService nodeConfiguratorService =
        NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request request = nodeConfiguratorService.getRequest(requestId);
    CloudConfigurator configurator =
        CloudOperationService.getSingleton().getConfigurator(cloudConfigId);

    // A missing configurator or a launch with no cluster means there is nothing to join, and the
    // request still reports OK.
    if (configurator != null) {
      Long clusterId = configurator.getClusterId();
      if (clusterId != null) {
        Map<Integer, NodeConfigurator> configurators = request.getConfigurators();
        List<String> hostNames = Lists.newArrayList();
        // Each node configurator of the request contributes its hostname, in the map's value
        // order.
        for (NodeConfigurator c : configurators.values()) {
          hostNames.add(c.getHostname());
        }
        return joinCluster(clusterId, hostNames);
      }
    }
    return new JsonResponse("OK");
  }


  @RequestMapping("cloud-setup.json")
  public @ResponseBody ImmutableMap<String, Object>
      wizardCloudSetupProgress(HttpServletResponse response,
          @RequestParam(value = "configId", required = true) int configId) {
    response.addHeader("Content-Type", "application/json");
    // The configurator's progress is wrapped under the key configurator.
    return ImmutableMap.of("configurator", CloudOperationService.getSingleton()
        .getConfigurator(configId).getProgress());
  }

  @RequestMapping("download-key")
  public ModelAndView downloadKey(
      @RequestParam(value = "configId", required = true) int configId) {
    // The key the launch was set up with, sent as a text/x-plain attachment so the browser saves
    // it rather than showing it.
    NonHtmlView view = new NonHtmlView("text/x-plain", CloudOperationService.getSingleton()
        .getConfigurator(configId).getPrivateKey());
    view.addHeader("Content-disposition", "attachment; filename=\"" + DOWNLOAD_KEY_FILENAME + "\"");
    return new ModelAndView(view);
  }

  @RequestMapping("cloud-terminate")
  public ModelAndView wizardCloudTerminate(
      HttpServletResponse response,
      @RequestParam(value = "cloudConfigId", required = true) int configId,
      @RequestParam(value = "postTerminate", required = true) String postTerminate,
      @RequestParam(value = "postUrl", required = false) String postUrl,
      @RequestParam(value = "stepsBack", required = false) Integer stepsBack,
      @RequestParam(value = "requestId", required = false) Integer requestId,
      @RequestParam(value = "failedNodeConfigIds", required = false) List<Integer> failedNodeConfigIds) {
    CloudConfigurator configurator = CloudOperationService.getSingleton().getConfigurator(configId);

    // With no failedNodeConfigIds an empty host list goes to terminateInstances; otherwise only
    // the failed nodes' hostnames are passed.
    List<String> hostnames = Collections.emptyList();
    if (failedNodeConfigIds != null) {
      // requestId is optional in the mapping, but it is needed here whenever failedNodeConfigIds
      // is given, because it locates those nodes.
      NodeConfiguratorService.Request curRequest =
          NodeConfiguratorService.getSingleton().getRequest(requestId);

      hostnames = Lists.newArrayList();
      for (int failedNodeConfigId : failedNodeConfigIds) {
        hostnames.add(curRequest.getConfigurator(failedNodeConfigId).getHostname());
      }
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Writable transaction: terminateInstances receives the manager, and its database changes
      // commit only if it and building the view both succeed; any RuntimeException rolls them
      // back.
      cmfEM.begin();
      ModelAndView mv =
          JamonModelAndView.of(new TerminateCloudInstances().makeRenderer(
              configurator.terminateInstances(hostnames, cmfEM, opsManager), postTerminate, postUrl,
              (stepsBack != null ? stepsBack : 0)));
      cmfEM.commit();
      return mv;
    } catch (RuntimeException re) {
      cmfEM.rollback();
      // Propagate the exception so that the error pages would be displayed.
      throw re;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("cloud-terminate-confirm")
  public ModelAndView wizardCloudTerminateConfirm(
      HttpServletResponse response,
      @RequestParam(value = "cloudConfigId", required = true) int configId,
      @RequestParam(value = "postTerminate", required = true) String postTerminate,
      @RequestParam(value = "postUrl", required = false) String postUrl,
      @RequestParam(value = "stepsBack", required = false) Integer stepsBack,
      @RequestParam(value = "requestId", required = false) Integer requestId,
      @RequestParam(value = "failedNodeConfigIds", required = false) String failedNodeConfigIds) {
    // Shows a confirmation page that carries every terminate parameter through unchanged;
    // failedNodeConfigIds arrives here as one raw string, not a parsed list.
    return JamonModelAndView.of(new CloudWizardBackConfirm()
        .makeRenderer(configId, postTerminate, postUrl, stepsBack, requestId, failedNodeConfigIds));
  }

  @RequestMapping("cloud-terminate.json")
  public @ResponseBody ImmutableMap<String, Object> wizardCloudTerminateProgress(
      HttpServletResponse response,
      @RequestParam(value = "terminatorId", required = true) int terminatorId) {
    response.addHeader("Content-Type", "application/json");
    // Returns the terminator object itself under the key terminator, leaving its JSON form to the
    // response serializer.
    return ImmutableMap.of(
        "terminator",
        CloudOperationService.getSingleton().getTerminator(terminatorId));
  }

  @RequestMapping(value = "cloud-setup", method = RequestMethod.POST)
  public ModelAndView wizardCloudSetup(
      HttpSession session,
      @RequestParam(value = "provider", required = true) String provider,
      @RequestParam(value = "endpoint", required = false) String endpoint,
      @RequestParam(value = "numInstances", required = true) int numInstances,
      @RequestParam(value = "hardwareId", required = true) String hardwareId,
      @RequestParam(value = "region", required = true) String region,
      @RequestParam(value = "customGroup", required = false) String customGroup,
      @RequestParam(value = "isCustomImage", required = true) boolean isCustomImage,
      @RequestParam(value = "os", required = false) String os, // Only used if not custom Image
      @RequestParam(value = "imageId", required = false) String imageId,
      @RequestParam(value = "username", required = false) String username,
      @RequestParam(value = "credential", required = true) String credential,
      @RequestParam(value = "identity", required = true) String identity,
      @RequestParam(value = "isSuppliedKey",
          required = false,
          defaultValue = "false") boolean isSuppliedKey,
      // not used if isSuppliedKey is false
      @RequestParam(value = "privateKey", required = false) MultipartFile privateKeyFile,
      // not used if isSuppliedKey is false
      @RequestParam(value = "passphrase", required = false) String passphrase,
      @RequestParam(value = "authPassword", required = false) String authPassword,
      @RequestParam(value = "cdhVersion", required = true) long cdhVersion,
      @RequestParam(value = "cdhRelease", required = true) String cdhRelease,
      @RequestParam(value = "cdhCustomUrl", required = false) String cdhCustomUrl,
      @RequestParam(value = "cmCustomUrl", required = false) String cmCustomUrl,
      @RequestParam(value = "impalaRelease", required = false) String impalaRelease,
      @RequestParam(value = "impalaCustomUrl", required = false) String impalaCustomUrl,
      @RequestParam(value = "solrRelease", required = false) String solrRelease,
      @RequestParam(value = "solrCustomUrl", required = false) String solrCustomUrl,
      @RequestParam(value = "gpgKeyCustomUrl", required = false) String gpgKeyCustomUrl,
      @RequestParam(value = "clusterId", required = false) Long clusterId)
      throws IOException {
    // Without isSuppliedKey, any uploaded key and passphrase are dropped, so launchConfigurator
    // receives null for both.
    if (!isSuppliedKey) {
      privateKeyFile = null;
      passphrase = null;
    }
    // Key file bytes are decoded as UTF-8 text; with no file the key stays null, which later makes
    // install-final choose password authentication.
    String privateKey =
        (privateKeyFile == null) ? null : new String(privateKeyFile.getBytes(), "UTF-8");

    // For a stock image, the image id and login user come from the provider, OS and region lookup
    // and override any imageId and username the request carried; a custom image uses both as sent.
    if (!isCustomImage) {
      CloudConstants.Image imageWrapper =
          CloudConstants.getImage(CloudConstants.Provider.byJCloudsId(provider), os, region);

      imageId = imageWrapper.getId();
      username = imageWrapper.getUser();
    }

    // Starts the launch and returns the configurator id that the progress, key, install, join and
    // terminate endpoints later take.
    int id =
        CloudOperationService.getSingleton().launchConfigurator(provider, endpoint, identity,
            credential, privateKey, passphrase, authPassword, imageId, username, region, hardwareId,
            numInstances, customGroup, cdhVersion, cdhRelease, cdhCustomUrl, cmCustomUrl,
            impalaRelease, impalaCustomUrl, solrRelease, solrCustomUrl, gpgKeyCustomUrl, clusterId);

    return JamonModelAndView.of(new AddCloudHostsWizardSetup().makeRenderer(getMode(), id));
  }

  @RequestMapping("cloud-test-credentials.json")
  public @ResponseBody JsonResponse wizardCloudTestCredentials(HttpServletResponse response,
      @RequestParam(value = "accessId", required = true) String accessId,
      @RequestParam(value = "secretKey", required = true) String secretKey) {
    try {
      // Always tests against EC2, whatever provider the wizard is on; the result's text and status
      // go back as the JSON data.
      EC2CredentialsTester tester = new EC2CredentialsTester();
      CloudCredentialsTesterBase.CredentialsTestResult result =
          tester.testCredentials(accessId, secretKey);
      Map<String, String> jsonResult =
          ImmutableMap.of("text", result.getText(), "status", result.getStatus());
      return new JsonResponse("OK", jsonResult);
    } catch (RuntimeException e) {
      return new JsonResponse(e);
    }
  }

  @RequestMapping("use-existing-hosts")
  public ModelAndView useExistingHosts() {
    // Relative redirect from this wizard to the ordinary add-hosts wizard's welcome page.
    return redirectTo("../add-hosts-wizard/welcome");
  }
}
