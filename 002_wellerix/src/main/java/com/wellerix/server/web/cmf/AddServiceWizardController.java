/*
 * Serves the standard, non-express add-service wizard to admin users under the add-service-wizard
 * path; it reports itself as not express, and both quitting and finishing end on the finish page.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.JamonModelAndView;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("add-service-wizard/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class AddServiceWizardController extends AbstractAddServiceWizardController {

  @Override
  protected boolean isExpressWizard() {
    // Returning false marks this controller as the full wizard, so code that branches on
    // isExpressWizard takes the non-express path.
    return false;
  }

  /**
   * Quit the wizard; in this case, "quit" means going to the finish!
   */
  @Override
  public ModelAndView wizardQuit() {
    // Quitting does not leave the wizard: it redirects to the finish mapping below, which renders
    // the finish template.
    return redirectTo("finish");
  }

  @RequestMapping("finish")
  public ModelAndView wizardFinish() {
    return JamonModelAndView.of(new AddServiceWizardFinish().makeRenderer());
  }
}
