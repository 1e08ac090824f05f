/*
 * Standalone cloud add-hosts wizard under add-cloud-hosts-wizard, running the shared cloud steps
 * in ADD_HOST mode. Its welcome page goes straight to the EC2 specs page, so provider selection is
 * skipped unless it is requested directly, and quitting lands on the shared finish page.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.server.cmf.cloud.CloudConstants;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;
import com.wellerix.server.web.cmf.AddHostsWizardFinish;
import com.wellerix.server.web.common.JamonModelAndView;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Cloud Add Hosts Wizard for adding hosts to the existing deployment in CM.
 */
@Controller
@RequestMapping("add-cloud-hosts-wizard/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class CloudStandaloneAddHostsWizardController extends CloudHostsWizardControllerBase {
  @Override
  protected AddHostsWizardControllerBase.Mode getMode() {
    return AddHostsWizardControllerBase.Mode.ADD_HOST;
  }

  @RequestMapping("welcome")
  public ModelAndView wizardWelcome() {
    // The provider query value is the jclouds id that wizardSpecs maps back to AWS_EC2.
    return redirectTo("specs?provider=" + CloudConstants.Provider.AWS_EC2.getJCloudsId());
  }

  @Override
  public ModelAndView wizardQuit() {
    return redirectTo("finish");
  }

  @RequestMapping("finish")
  public ModelAndView endAddHosts() {
    return JamonModelAndView.of(new AddHostsWizardFinish().makeRenderer());
  }
}
