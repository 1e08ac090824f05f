/*
 * Spring MVC controller for the add-hosts wizard in ADD_HOST mode, serving a welcome page, the
 * wizard page itself and a JSON list of clusters with their host templates. Each handler opens its
 * own CmfEntityManager, starts it with beginForRollbackAndReadonly and closes it in a finally
 * block, so the manager is released on every path. Authority is checked through CurrentUser and
 * the inherited verify and validate helpers before anything is rendered or returned.
 */
package com.wellerix.server.web.cmf;

import com.beust.jcommander.internal.Lists;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.hosttemplates.ClusterTemplates;
import com.wellerix.server.web.cmf.hosttemplates.HostTemplateUtils;
import com.wellerix.server.web.cmf.wizard.hosts.AddHostsWizard;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("add-hosts-wizard/*")
public class AddHostsWizardController extends AddHostsWizardControllerBase {
  @Autowired
  private ScmParamTrackerStore scmParamTrackerStore;
  @Autowired
  private FeatureManager fm;

  @Override
  protected Mode getMode() {
    return Mode.ADD_HOST;
  }

  @RequestMapping("welcome")
  public ModelAndView addHostsWelcome(
      @RequestParam(value = "clusterName", required = false) String clusterName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // clusters to which the user may add new hosts
      List<ClusterInfo> clusters = Lists.newLinkedList();
      // Only clusters where the current user holds ROLE_ADMIN are offered on the welcome page.
      for (DbCluster cluster : cmfEM.findAllClusters()) {
        if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN")) {
          clusters.add(new ClusterInfo(cluster));
        }
      }
      SimplePage page = JSPageController.getWizardPage(
          "cloudera/cmf/wizard/hosts/AddHostsWelcomePage");
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();

      // Whether the server manages krb5.conf is read from the SCM parameter store and passed to
      // the page as manageKrb.
      boolean manageKrb = scmParamTrackerStore.get(ScmParams.KRB_MANAGE_KRB5_CONF);
      b.put("clusters", clusters);
      b.put("manageKrb", manageKrb);
      b.put("hasGlobalAdminAuthority",
          CurrentUser.hasGlobalAuthority("ROLE_ADMIN"));
      b.put("hasGlobalSeeAvailableHostsAuthority", CurrentUser
          .hasGlobalAuthority("AUTH_SEE_AVAILABLE_HOSTS"));
      // clusterName is added only when present because ImmutableMap.Builder rejects null values.
      if (clusterName != null) {
        b.put("clusterName", clusterName);
      }
      page.setParameters(b.build());
      return JamonModelAndView.of(page.makeRenderer());
    } catch (RuntimeException e) {
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the hosts wizard.
   */
  @RequestMapping("wizard")
  public ModelAndView getAddHostsWizard(
      @RequestParam(value = "clusterId", required = false) Long clusterId,
      @RequestParam(value = "clusterName", required = false) String clusterName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      DbCluster cluster = null;
      // These defaults, parcels on and no krb5.conf deployment, are what the page gets when no
      // cluster is resolved.
      boolean usingParcels = true;
      boolean deployKrb5Conf = false;
      // clusterName wins over clusterId when both are given; with neither, cluster stays null and
      // only global ROLE_ADMIN is checked in the else branch.
      if (clusterName != null) {
        cluster = validateClusterByName(cmfEM, clusterName);
      } else if (clusterId != null) {
        cluster = validateCluster(cmfEM, clusterId);
      }
      boolean isKeyTrusteeServerCluster = false;
      if (cluster != null) {
        // verify global authority before cluster authority
        verifyUserAnyGlobalAuth("ROLE_ADMIN",
            "AUTH_SEE_AVAILABLE_HOSTS");
        //verify cluster authority
        verifyUserAnyAuth(cluster, "ROLE_ADMIN");
        // For an existing cluster, parcel use, client-config deployment and the Key Trustee Server
        // requirement are all taken from that cluster.
        usingParcels = ParcelHelpers.usingParcels(cluster);
        // A null result from checkAvailability is read as the deploy-client-config command being
        // available, which sets deployKrb5Conf to true.
        deployKrb5Conf =
            shr.get(cluster).getClusterCommand(
                CommandPurpose.DEPLOY_CLUSTER_CLIENT_CONFIG)
                .checkAvailability(cluster) == null;

        // Determine if the cluster must be a Key Trustee Server cluster
        isKeyTrusteeServerCluster = Util.mustBeKeyTrusteeServerCluster(cmfEM, cluster);
      } else {
        verifyUserAnyGlobalAuth("ROLE_ADMIN");
      }

      // The page is told it is licensed only when a license exists and that license is also
      // updatable.
      boolean isLicensed = LicenseData.isLicensed() && LicenseData.isLicenseUpdatable();

      boolean hasAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
      boolean isCertManagerToolRun = getIsCertManagerToolRun();

      String cmServerRepo = RepoDiscovery.getCMServerRepo();

      final AddHostsWizard page = new AddHostsWizard();
      // Arguments are positional; the two feature flags come from FeatureManager, and the literals
      // false, 0, 0 are passed the same way on every request.
      return JamonModelAndView
          .of(page.makeRenderer(cluster, usingParcels, deployKrb5Conf, 
              fm.hasFeature(ProductState.Feature.KEYTRUSTEE), 
              fm.hasFeature(ProductState.Feature.AUTO_TLS), 
              hasAdminAuthority, isLicensed, isCertManagerToolRun, cmServerRepo, 
              false, 0, 0, isKeyTrusteeServerCluster));
    } catch (RuntimeException e) {
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the clusters with their host templates, verifying admin
   * authority for each cluster.
   */
  @RequestMapping(value = "clusters-with-templates.json", method = RequestMethod.GET)
  @ResponseBody
  public List<ClusterTemplates> getClustersWithTemplates() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Each cluster's id is checked for ROLE_ADMIN through validateAndHasAuth before the list is
      // sent back as JSON.
      List<ClusterTemplates> clusterTemplates = HostTemplateUtils
          .getClusterTemplates(cmfEM);
      // Verify user has appropriate permissions for this cluster
      for (ClusterTemplates ct : clusterTemplates) {
        validateAndHasAuth(ct.getClusterId(), cmfEM,
            "ROLE_ADMIN");
      }
      return clusterTemplates;
    } finally {
      // With no catch here, any exception goes straight to the caller after the entity manager is
      // closed.
      cmfEM.close();
    }
  }
}
