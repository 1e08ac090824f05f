/*
 * Spring controller that serves the wizard's step pages under
 * clusters/{clusterId}/addKeytrusteeServer/. Each handler follows the same sequence. It opens a
 * CmfEntityManager and begins a read-only transaction for rollback, validates the ids, and checks
 * AUTH_KEY_ADMIN. It then takes its texts from HELPER and returns a Jamon view, closing the
 * manager in finally even when validation or the check throws. The welcome and HA steps render
 * named KO components with parameters, while TLS and entropy render a plain text list through
 * AjaxStepContent.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee_server;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepContent;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the KeyTrustee Server specific add service wizard.
 */
@Controller
public class AddKeyTrusteeServerWizardController extends WebController {
  private static final String URL_PREFIX = "clusters/{clusterId}/addKeytrusteeServer/";
  /**
   * Shared by every request; this is possible because the helper keeps no per-instance data.
   */
  private static final AddKeyTrusteeServerHelper HELPER = new AddKeyTrusteeServerHelper();

  private ModelAndView renderSimpleTextStep(List<String> messages) {
    AjaxStepContent stepContent = new AjaxStepContent();
    return JamonModelAndView.of(stepContent.makeRenderer(messages));
  }

  @RequestMapping(value = URL_PREFIX + "welcome", method = RequestMethod.GET)
  public ModelAndView renderWelcomeStep(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // Authorization here is checked against the cluster; the other steps check it against the
      // service.
      verifyUserAnyAuth(cluster, "AUTH_KEY_ADMIN");

      List<String> texts = null;
      boolean showWarningBeforeProceed;
      // The normal welcome text is used when the cluster has no services or only KEYTRUSTEE_SERVER
      // ones. Any other service switches to the warning text and sets the flag the page uses
      // before letting the user proceed.
      if (hasOnlyKTSOrEmpty(cmfEM.findServicesInCluster(cluster))) {
        texts = HELPER.getTextsInWelcomeStep();
        showWarningBeforeProceed = false;
      } else {
        texts = HELPER.getWarningTextsInWelcomeStep();
        showWarningBeforeProceed = true;
      }
      SimpleKOComponent page = JSPageController.getSimpleKOComponent(
          "cloudera/cmf/wizard/service/keytrustee_server/WelcomeStepPage");
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("cluster", new ClusterInfo(cluster));
      b.put("texts", texts);
      b.put("showWarningBeforeProceed", showWarningBeforeProceed);
      page.setParameters(b.build());

      return JamonModelAndView.of(page.makeRenderer("welcomeStep"));
    } finally {
      cmfEM.close();
    }
  }
  
  /**
   * Return true iff list of services either is empty or contains only KEYTRUSTEE_SERVER.
   */
  private boolean hasOnlyKTSOrEmpty(List<DbService> services) {
    // An empty cluster returns true immediately.
    if (services.isEmpty()) {
      return true;
    }
    String type = "KEYTRUSTEE_SERVER";
    for (DbService service : services) {
      // For services [KEYTRUSTEE_SERVER, HDFS], the loop returns false as soon as it reaches HDFS.
      if (!type.equals(service.getServiceType())) {
        return false;
      }
    }
    return true;
  }
  
  @RequestMapping(value = URL_PREFIX + "setupHA", method = RequestMethod.GET)
  public ModelAndView renderSetupHAStep(
      @PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true)  long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");
      List<String> texts = HELPER.getTextsInHAStep(service);
      // This flag is true exactly when the helper produced the six-entry HA list rather than the
      // single notRequired text.
      boolean isUsingHA = (HELPER.getPassiveServer(service) != null);
      SimpleKOComponent page = JSPageController.getSimpleKOComponent(
          "cloudera/cmf/wizard/service/keytrustee_server/SetupHAStepPage");
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("cluster", new ClusterInfo(cluster));
      b.put("texts", texts);
      b.put("isUsingHA", isUsingHA);
      page.setParameters(b.build());

      return JamonModelAndView.of(page.makeRenderer("setupHAStep"));
    } finally {
      cmfEM.close();
    }
  }
  
  @RequestMapping(value = URL_PREFIX + "setupTLS", method = RequestMethod.GET)
  public ModelAndView renderSetupTLSStep(
      @PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true)  long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");
      // Any server role the service lacks only removes its optional entries from the list.
      List<String> texts = HELPER.getTextsInTLSStep(service);
      return renderSimpleTextStep(texts);
    } finally {
      cmfEM.close();
    }
  }
  
  @RequestMapping(value = URL_PREFIX + "setupEntropy", method = RequestMethod.GET)
  public ModelAndView renderSetupEntropyStep(
      @PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true)  long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId); 
      verifyUserAnyAuth(service, "AUTH_KEY_ADMIN");
      List<String> texts = HELPER.getTextsInEntropyStep(service);
      return renderSimpleTextStep(texts);
    } finally {
      cmfEM.close();
    }
  }
}
