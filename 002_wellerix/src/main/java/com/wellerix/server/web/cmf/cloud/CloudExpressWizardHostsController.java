/*
 * Handles the express-mode steps for adding hosts in the cloud under the cloud-express-wizard
 * path. The welcome step clears upgrade triggers in a single transaction and then sends the user
 * to the specs page for the AWS EC2 provider. Quitting goes on to the services step, which
 * CloudExpressWizardServiceController handles.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.cloud.CloudConstants;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the calls specific to adding hosts in the cloud express wizard.
 */
@Controller
@RequestMapping("cloud-express-wizard/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class CloudExpressWizardHostsController extends CloudHostsWizardControllerBase {

  @Override
  protected AddHostsWizardControllerBase.Mode getMode() {
    // EXPRESS tells the shared cloud hosts wizard base which flow it is driving.
    return AddHostsWizardControllerBase.Mode.EXPRESS;
  }

  @RequestMapping(value = "welcome", method = RequestMethod.GET)
  public ModelAndView wizardWelcome() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // On any RuntimeException the trigger changes are rolled back and the exception is rethrown;
      // close runs on every path.
      cmfEM.begin();
      clearUpgradeTriggers(cmfEM);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
    // Next page is cloud specs
    return redirectTo("specs?provider=" + CloudConstants.Provider.AWS_EC2.getJCloudsId());
  }

  @Override
  public ModelAndView wizardQuit() {
    // Quitting the hosts part does not leave the wizard; it moves on to "services", which the
    // service controller maps under the same URL prefix.
    return redirectTo("services");
  }
}
