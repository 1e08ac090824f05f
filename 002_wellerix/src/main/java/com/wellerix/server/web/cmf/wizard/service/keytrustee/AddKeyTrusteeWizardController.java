/*
 * Serves the GET endpoints behind the KeyTrustee add-service wizard steps: choosing a Key Trustee
 * Server, entropy setup, authorization setup, TLS setup and the post-first-run page. Each handler
 * that uses the database opens its own entity manager and begins a read-only rollback transaction.
 * It then validates the cluster or service and the AUTH_KEY_ADMIN permission, builds its page or
 * text list, and closes the manager in finally. The service type picks which of two shared helpers
 * supplies the role config groups, roles and texts.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.RoleConfigGroupInfo;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepContent;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.cmf.wizard.service.keytrustee_server.AddKeyTrusteeServerHelper;
import com.wellerix.server.web.cmf.wizard.service.keytrustee_server.KeyTrusteeServerInfo;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for Add KeyTrustee Wizard
 */
@Controller
public class AddKeyTrusteeWizardController
  extends WebController {

  private static final String URL_PREFIX =
      "clusters/{clusterId}/addKeytrustee/";

  /**
   * One static helper per supported KMS service type; each holds only the two strings passed here,
   * so sharing it across requests carries no request data.
   */
  private static final AddKeyTrusteeHelper KEYTRUSTEE_KMS_HELPER =
      new AddKeyTrusteeHelper("KEYTRUSTEE", "KMS_KEYTRUSTEE");
  private static final AddKeyTrusteeHelper RANGER_KMS_HELPER =
      new AddKeyTrusteeHelper("RANGER_KMS_KTS", "RANGER_KMS_SERVER_KTS");

  private static final AddKeyTrusteeServerHelper KTS_HELPER =  new AddKeyTrusteeServerHelper();

  /**
   * Only the exact string RANGER_KMS_KTS selects the Ranger helper; any other value, including
   * null, gets the KeyTrustee KMS helper.
   */
  AddKeyTrusteeHelper getHelper(String serviceType) {
    if ("RANGER_KMS_KTS".equals(serviceType)) {
      return RANGER_KMS_HELPER;
    }
    return KEYTRUSTEE_KMS_HELPER;
  }

  @RequestMapping(value = URL_PREFIX + "chooseKeyTrusteeServer", method = RequestMethod.GET)
  public ModelAndView renderChooseKTSStep(@PathVariable long clusterId){
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is read-only and rolled back, so nothing is written, and the finally block
      // closes the manager even when validation throws.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // Validate user has permissions to perform this action and is managing a cluster
      validateAndHasAuth(clusterId, cmfEM, "AUTH_KEY_ADMIN");

      // Get the key trustee servers that can be chosen for the setup
      List<KeyTrusteeServerInfo> ktsInfos = KTS_HELPER.getKeyTrusteeServerInfos(cmfEM);

      SimpleKOComponent page =
              JSPageController.getSimpleKOComponent("cloudera/cmf/wizard/service/keytrustee_server/ChooseKTSStepPage");
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();

      b.put("cluster", new ClusterInfo(cluster));
      b.put("ktsInfos", ktsInfos);
      page.setParameters(b.build());

      return JamonModelAndView.of(page.makeRenderer("chooseKTSStep"));

    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "setupEntropy", method = RequestMethod.GET)
  public ModelAndView renderSetupEntropyStep(@PathVariable long clusterId,
    @RequestParam(value = "serviceId", required = true) long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // Permission is checked against the service here, not the cluster; the clusterId path
      // variable is not read.
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");

      AjaxStepContent stepContent = new AjaxStepContent();
      List<String> descs = getHelper(service.getServiceType()).getTextInEntropyStep(service);
      return JamonModelAndView.of(stepContent.makeRenderer(descs));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "setupAUTH", method = RequestMethod.GET)
  public ModelAndView renderSetupAuthStep(@PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");

      List<RoleConfigGroupInfo> rcgInfos = Lists.newLinkedList();
      // Makes one RoleConfigGroupInfo per KMS role config group, for the authorization page to
      // list.
      for(DbRoleConfigGroup rcg : getHelper(service.getServiceType()).getKMSRoleConfigGroups(service)) {
        rcgInfos.add(new RoleConfigGroupInfo(rcg));
      }
      SimpleKOComponent page =
              JSPageController.getSimpleKOComponent("cloudera/cmf/wizard/service/keytrustee_server/SetupAuthStepPage");
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("cluster", new ClusterInfo(cluster));
      b.put("rcgInfos", rcgInfos);
      page.setParameters(b.build());
      return JamonModelAndView.of(page.makeRenderer("setupAuthStep"));
    }  finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "setupTLS", method = RequestMethod.GET)
  public ModelAndView renderSetupTLSStep(
      @PathVariable long clusterId,
      @RequestParam(value = "serviceType", required = true) String serviceType) {
    // Only the service type is needed because the TLS texts are fixed, so this handler opens no
    // entity manager and reads no service.
    AjaxStepContent stepContent = new AjaxStepContent();
    List<String> texts = getHelper(serviceType).getTextsInTLSStep();
    return JamonModelAndView.of(stepContent.makeRenderer(texts));
  }

  @RequestMapping(value = URL_PREFIX + "postFirstRun", method = RequestMethod.GET)
  public ModelAndView renderPostFirstRunStep(
      @PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) long serviceId,
      @RequestParam(value = "serviceType", required = true) String serviceType) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "AUTH_KEY_ADMIN");
      DbService kmsService = validateService(cmfEM, serviceId);
      DbService hdfsService = ClusterHelper.getFirstHdfsServiceInCluster(cmfEM, cluster);

      PostFirstRunStep stepContent = new PostFirstRunStep();
      List<DbRole> kmsRoles = getHelper(kmsService.getServiceType()).getKMSRoles(kmsService);
      // Throws IllegalArgumentException when the service has no KMS roles, because the next line
      // needs a first role.
      Preconditions.checkArgument(!kmsRoles.isEmpty());
      // Removing the first role leaves kmsRoles holding only the others, so one list feeds both
      // the sync texts and the hasOtherRoles flag. With roles a, b and c, a is the source and the
      // flag is true; with a single role the list is empty and the flag is false.
      DbRole firstKmsRole = kmsRoles.remove(0);
      List<String> texts = getHelper(kmsService.getServiceType()).getTextsInPostSetupStep(
          kmsService, firstKmsRole, kmsRoles);

      return JamonModelAndView.of(stepContent.makeRenderer(hdfsService, kmsService, firstKmsRole, !kmsRoles.isEmpty(), texts));
    } finally {
      cmfEM.close();
    }
  }
}
