/*
 * Serves the add-KTS-cluster wizard page by GET to callers with ROLE_ADMIN. It builds the wizard
 * options inside a read-only, rollback-only entity manager transaction and returns a Jamon
 * model-and-view wrapping the page's renderer.
 */
package com.wellerix.server.web.cmf.wizard.cluster.kts;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@PreAuthorize("hasRole('ROLE_ADMIN')")
@Controller
public class AddKTSClusterWizardController extends WebController {
  /**
   * The mapped path is this prefix followed by "wizard", giving addKtsClusterwizard.
   */
  private static final String URL_PREFIX = "addKtsCluster";
  private static final String DEFAULT_RETURN_URL = "/cmf/home";

  /**
   * Returns the URL unchanged only when it starts with one slash and contains no character below
   * 0x20, no DEL and no backslash. Null and every other input give /cmf/home. For example,
   * "/cmf/hosts" is kept, while "//h/x", "cmf/x" and "/a\b" all become /cmf/home.
   */
  private static String localReturnUrl(String returnUrl) {
    if (returnUrl == null || !returnUrl.startsWith("/")) {
      return DEFAULT_RETURN_URL;
    }
    for (int i = 0; i < returnUrl.length(); i++) {
      char c = returnUrl.charAt(i);
      if (c < 0x20 || c == 0x7f || c == '\\') {
        return DEFAULT_RETURN_URL;
      }
    }
    if (returnUrl.startsWith("//")) {
      return DEFAULT_RETURN_URL;
    }
    return returnUrl;
  }

  @RequestMapping(value = URL_PREFIX + "wizard", method = RequestMethod.GET)
  public ModelAndView renderAddKTSClusterWizard(
      @RequestParam(value = "returnUrl",
          required = false, defaultValue = DEFAULT_RETURN_URL)
          String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only transaction
      cmfEM.beginForRollbackAndReadonly();
      // The options constructor reads all clusters here, while the transaction is open. The
      // returned renderer writes the page only when renderTo is called, after the finally block
      // has closed the entity manager.
      AddKTSClusterWizardOptions wizardOptions =
          new AddKTSClusterWizardOptions(cmfEM, localReturnUrl(returnUrl));

      // Fixed values, passed unchanged through the wizard to the host selection step.
      boolean checkC6NodeLimit = false;
      int allC6Usage = 0;
      int c6NodeLimit = 0;

      AddKTSClusterWizard page = new AddKTSClusterWizard();
      return JamonModelAndView.of(page.makeRenderer(wizardOptions, checkC6NodeLimit,
          allC6Usage, c6NodeLimit));
    } finally {
      cmfEM.close();
    }
  }
}
