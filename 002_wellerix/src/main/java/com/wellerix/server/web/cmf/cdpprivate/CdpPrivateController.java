/*
 * Serves the private cloud control plane pages as Spring MVC request handlers. The index handler
 * checks the admin role and opens a read-only entity manager transaction. It then either redirects
 * an admin to the install wizard, when asked to and no control planes exist, or renders the
 * control planes page with the admin flag as a parameter. The wizard handler checks the admin role
 * before rendering the wizard page.
 */
package com.wellerix.server.web.cmf.cdpprivate;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller class for /cdpPrivate
 */
@Controller
public class CdpPrivateController extends WebController {
  /**
   * Shows "CDP Private Cloud" index page.
   * @param createIfEmpty if set to true and there are no control planes, admins go to the Install wizard.
   */
  @RequestMapping("cdpPrivate/index")
  public ModelAndView showCdpPrivatePage(
      @RequestParam(value = "createIfEmpty",
        required = false, defaultValue = "false") boolean createIfEmpty) {

    // Created before the try so the finally block closes it on both the redirect path and the
    // render path.
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      boolean hasAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
      cmfEM.beginForRollbackAndReadonly();

      // The operands short-circuit, so the control plane query runs only for an admin who passed
      // createIfEmpty=true; a non-admin with createIfEmpty=true still gets the index page.
      if (hasAdminAuthority && createIfEmpty && cmfEM.findAllControlPlanes().isEmpty()) {
        return redirectTo("/cmf/cdpPrivate/installWizard");
      }

      SimplePage page =
          JSPageController.getSimplePage("cloudera/cmf/wizard/cdpPrivate/ControlPlanesPage");
      page.setSelectedAppTab("privateCloud");
      // Passes the role check result to the page so the client side can adapt to it.
      page.setParameters(ImmutableMap.of("hasAdminAuthority", hasAdminAuthority));

      return JamonModelAndView.of(page.makeRenderer());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Shows an install wizard for the Control Plane.
   */
  @RequestMapping("cdpPrivate/installWizard")
  public ModelAndView showCdpPrivateInstallWizard() {
    // The role check runs before the wizard page is built.
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    SimplePage page =
        JSPageController.getWizardPage(
            "cloudera/cmf/wizard/cdpPrivate/InstallControlPlaneWizardPage");

    return JamonModelAndView.of(page.makeRenderer());
  }
}
