/*
 * Serves two AJAX steps of the add-KMS wizard under clusters/{clusterId}/addKMS/. Each handler
 * opens a CmfEntityManager in a read-only transaction meant for rollback, resolves the cluster and
 * requires the caller to hold AUTH_KEY_ADMIN on it. The manager is closed in a finally block
 * whether or not these checks throw. The setupTLS step returns three localized paragraphs, the
 * last one carrying a help link. The postFirstRun step also resolves the KMS service and the
 * cluster's first HDFS service, then hands both to PostFirstRunStep with one escaped description.
 */
package com.wellerix.server.web.cmf.wizard.service.kms;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepContent;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.StringWriter;

import org.jamon.escaping.Escaping;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AddKMSWizardController extends WebController {

  private static final String URL_PREFIX = "clusters/{clusterId}/addKMS/";

  /**
   * Gets a human readable string for the given KMS service type.
   */
  private String getDisplayServiceType(String serviceType) {
    return Humanize.humanizeServiceType(serviceType);
  }

  /**
   * HTML-escapes the given text so it can be embedded in markup.
   */
  private static String escapeHtml(String text) {
    StringWriter writer = new StringWriter();
    try {
      // String.valueOf turns a null argument into the text "null", so the escaper never receives
      // null.
      Escaping.HTML.write(String.valueOf(text), writer);
    } catch (IOException e) {
      // The escaper's write method declares IOException, so the exception is caught here and
      // rethrown as an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
    return writer.toString();
  }

  @RequestMapping(value = URL_PREFIX + "setupTLS", method = RequestMethod.GET)
  public ModelAndView renderSetupTLSStep(@PathVariable long clusterId,
                                         @RequestParam(value = "serviceType",
                                             required = true) String serviceType) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction exists only to read the cluster and check permissions, so the manager is
      // released right after the check.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      this.verifyUserAnyAuth(cluster, "AUTH_KEY_ADMIN");
    } finally {
      cmfEM.close();
    }
    // The manager is already closed at this point because the TLS text needs no database access.
    AjaxStepContent stepContent = new AjaxStepContent();
    String desc = I18n.t("message.wizard.service.kms.tls.desc");
    String desc1 = I18n.t("message.wizard."
        + "service.kms.tls.desc1");
    // The help link is built from a fixed topic key and is passed in as the argument of the desc2
    // message.
    String docUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-kms-ssl");
    String desc2 = I18n.t("message.wizard."
        + "service.kms.tls.desc2", docUrl);
    return JamonModelAndView.of(stepContent.makeRenderer(ImmutableList
        .of(desc, desc1, desc2)));
  }

  @RequestMapping(value = URL_PREFIX + "postFirstRun", method = RequestMethod.GET)
  public ModelAndView renderPostFirstRunStep(@PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) long serviceId,
      @RequestParam(value = "serviceType", required = true) String serviceType) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      this.verifyUserAnyAuth(cluster, "AUTH_KEY_ADMIN");
      // Both service entities are handed to the template, which reads their names and the name of
      // the KMS service's cluster.
      DbService kmsService = validateService(cmfEM, serviceId);
      DbService hdfsService = ClusterHelper.getFirstServiceInClusterWithType(cmfEM,
              cluster, "HDFS");
      PostFirstRunStep stepContent = new PostFirstRunStep();
      I18n.t("message.wizard.service.kms.postSetup.title");
      // The display type is HTML-escaped here because PostFirstRunStepImpl writes each description
      // into a paragraph without escaping it.
      String desc =
          I18n.t("message.wizard.service.kms.postSetup.desc",
              escapeHtml(getDisplayServiceType(serviceType)));
      // makeRenderer only captures its arguments, and no output is written until the returned
      // renderer's renderTo method is called.
      return JamonModelAndView.of(stepContent.makeRenderer(
              hdfsService, kmsService, ImmutableList.of(desc)));
    } finally {
      cmfEM.close();
    }
  }

}
