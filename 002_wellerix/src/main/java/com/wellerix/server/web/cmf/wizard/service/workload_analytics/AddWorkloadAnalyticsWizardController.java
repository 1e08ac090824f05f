/*
 * Serves the welcome step of the add-workload-analytics wizard as a client-side component loaded
 * from a fixed script path and rendered under the id workloadAnalyticsOverviewStep.
 */
package com.wellerix.server.web.cmf.wizard.service.workload_analytics;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AddWorkloadAnalyticsWizardController extends WebController {

  private static final String URL_PREFIX = "services/{serviceId}/addWorkloadAnalytics/";

  /**
   * Opens a read-only, rollback-only transaction around rendering and closes the entity manager in
   * finally, even if building or rendering the step throws.
   */
  @RequestMapping(value = URL_PREFIX + "welcome", method = RequestMethod.GET)
  public ModelAndView renderWelcomeStep() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      SimpleKOComponent step = new SimpleKOComponent();
      String id = "workloadAnalyticsOverviewStep";
      // The script path selects the step's client-side module; the component gets no parameters
      // here.
      step.setJsPath(
          "cloudera/cmf/wizard/workload_analytics/step1/WorkloadAnalyticsOverviewStep");

      return JamonModelAndView.of(step.makeRenderer(id));
    } finally {
      cmfEM.close();
    }
  }
}
