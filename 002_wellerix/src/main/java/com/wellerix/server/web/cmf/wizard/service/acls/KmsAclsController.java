/*
 * Serves two GET endpoints under clusters/{clusterId}/ for setting up key ACLs on a key-management
 * service. One renders the setup step page; the other returns the generated ACL XML inside a JSON
 * response. Both open a read-only transaction meant for rollback, validate the cluster and
 * service, and require the AUTH_KEY_ADMIN authority on the service. Each then picks a
 * KmsAclsHelper by the service's type and closes the entity manager in a finally block.
 */
package com.wellerix.server.web.cmf.wizard.service.acls;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleConfigGroupInfo;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to handle ACLs for KMS and Key Trustee.
 */
@Controller
public class  KmsAclsController extends WebController {

  private static final String URL_PREFIX = "clusters/{clusterId}/";

  /**
   * Keyed by service type; each helper is given that type and the role type of its KMS roles. Only
   * these four types are covered, and the lookup below returns null for any other.
   */
  private static final Map<String, KmsAclsHelper> HELPERS = ImmutableMap.of(
    "KMS", new KmsAclsHelper("KMS", "KMS"),
    "LUNA_KMS", new KmsAclsHelper("LUNA_KMS", "HSMKP_LUNA"),
    "THALES_KMS", new KmsAclsHelper("THALES_KMS", "HSMKP_THALES"),
    "KEYTRUSTEE", new KmsAclsHelper("KEYTRUSTEE", "KMS_KEYTRUSTEE")
  );

  private KmsAclsHelper getHelperByService(DbService service) {
    return HELPERS.get(service.getServiceType());
  }

  @RequestMapping(value = URL_PREFIX + "setupACL", method = RequestMethod.GET)
  public ModelAndView renderSetupACLStep(@PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) long serviceId) {
    // Closed in the finally block in every case, so an exception from validation or the authority
    // check does not leave the entity manager open.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");

      KmsAclsHelper serviceHelper = getHelperByService(service);
      Set<DbRoleConfigGroup> rcgs = serviceHelper.getKMSRoleConfigGroups(service);
      // Wraps each role config group for the page, in the order the helper's set iterates.
      List<RoleConfigGroupInfo> rcgInfos = Lists.newLinkedList();
      for(DbRoleConfigGroup rcg : rcgs) {
        rcgInfos.add(new RoleConfigGroupInfo(rcg));
      }

      List<String> texts = serviceHelper.getTextsInACLStep(service);

      // Both stay empty when the cluster has no HDFS service. The group also stays empty if the
      // superuser group setting cannot be parsed, and the page gets these values either way.
      String hdfsUser = "";
      String hdfsGroup = "";
      DbService hdfsService = ClusterHelper.getFirstHdfsServiceInCluster(cmfEM, service.getCluster());
      if (hdfsService != null) {
        ServiceHandler sh = getServiceHandlerRegistry().get(hdfsService);
        hdfsUser = sh.getHdfsUser(hdfsService);
        try {
          Map<String, String> hdfsConfigs = hdfsService.getServiceConfigsMap();
          hdfsGroup = HdfsParams.HDFS_SUPERUSER_GROUP.extractFromStringMap(hdfsConfigs, hdfsService.getServiceVersion());
        } catch (ParamParseException e) {
          // Leave the HDFS group blank.
        }
      }

      // Points the page at the generateACL action and appends the serviceId that generateACL2
      // requires.
      String generateACLUrl = CmfPath.ACLS.buildGetUrl(service.getCluster(), "generateACL") + "?serviceId=" + service.getId();

      SimpleKOComponent page = JSPageController.getSimpleKOComponent(
          "cloudera/cmf/wizard/service/acls/SetupACLStepPage");
      // The builder's keys are the names under which the page component receives each value.
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("cluster", new ClusterInfo(cluster));
      b.put("texts", texts);
      b.put("rcgInfos", rcgInfos);
      b.put("generateACLUrl", generateACLUrl);
      b.put("hdfsUser", hdfsUser);
      b.put("hdfsGroup", hdfsGroup);
      page.setParameters(b.build());
      return JamonModelAndView.of(page.makeRenderer("setupACLStep"));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "generateACL", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<String> generateACL2(@PathVariable long clusterId,
      @RequestParam(value="serviceId", required = true) long serviceId,
      @RequestParam(value="keyAdminUser", required = false, defaultValue = "") String keyAdminUser,
      @RequestParam(value="keyAdminGroup", required = false, defaultValue = "") String keyAdminGroup) {
    // The key admin user and group default to empty strings, which keeps them non-null for
    // generateXML's checks. With both omitted, the template's admin entry becomes a single space;
    // with keyadmin and keyadmins it becomes "keyadmin keyadmins".
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");
      // The helper for this service's type builds the XML against the validated cluster, reading
      // HDFS and other services through the registry and data provider.
      String xml = getHelperByService(service).generateXML(
          cmfEM,
          cluster,
          service,
          keyAdminUser,
          keyAdminGroup,
          getServiceHandlerRegistry(),
          getServiceDataProvider());
      // The XML is sent as the payload of an OK-status JSON response, not as a raw XML body.
      return new JsonResponse<String>("OK", xml);
    } finally {
      cmfEM.close();
    }
  }
}
