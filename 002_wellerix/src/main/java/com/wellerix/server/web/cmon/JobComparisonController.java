package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class JobComparisonController extends BaseCmonController {
  /**
   * Upper bound on how many similar activities are requested for the comparison.
   */
  public static final int N_DISPLAY = 10;
  public static final Logger LOG =
      LoggerFactory.getLogger(JobComparisonController.class);

  @RequestMapping(value = "services/{serviceId}/activities/{activityId}/compare",
                  method = RequestMethod.GET)
  public ModelAndView showSimilarActivities(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable String activityId)
    throws IOException, MgmtServiceLocatorException {
    NozzleIPCWrapper.setQueryTracingEnabled(session);

    CmfEntityManager cmfEM = this.createCmfEntityManager();
    try {
      // The transaction is opened for rollback and read only, and the finally block always closes
      // the manager, even when a check below throws.
      cmfEM.beginForRollbackAndReadonly();

      // Look up and validate the service
      DbService service = validateService(cmfEM, serviceId);

      // Check that job details may be shown for this activity
      this.jobDetailGatekeeper.checkDetailAllowed(activityId);

      // Use the activityId to find the similar activities
      NozzleIPCWrapper.DisplayContextSummarization contexts =
          getActivityMonitoringNozzleIPCWrapper().getSimilarActivities(activityId, N_DISPLAY);

      // Build the table model
      JobComparisonTableModel tableModel =
          new JobComparisonTableModel(serviceId, contexts);
      // Pull out the first context
      Preconditions.checkElementIndex(0, contexts.getContexts().size());
      NozzleIPCWrapper.DisplayContext originalContext =
          contexts.getContexts().get(0);
      JobSummaryModel jobSummary =
          new JobSummaryModel(serviceId, originalContext);

      // Sanity check: Make sure the first context's job ID is the same as the
      // original activity ID
      Preconditions.checkState(activityId.equals(jobSummary.getJobId()));

      // Remember the user's time control choice
      TimeControlModel timeControlModel =
          new TimeControlModel(session, TimeControlModel.Mode.READONLY);
      timeControlModel.setShowRange(true);

      // Query trace logging
      if (NozzleIPCWrapper.getQueryTracingEnabled()) {
        LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
      }

      JobComparisonTmpl page = new JobComparisonTmpl();
      page.setTimeControlModel(timeControlModel);
      page.setBreadcrumbs(jobSummary.getBreadcrumbs(service));
      return JamonModelAndView.of(page.makeRenderer(service, jobSummary, tableModel));
    } finally {
      cmfEM.close();
    }
  }
}
