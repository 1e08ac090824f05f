/*
 * Handles GET requests for one activity's detail page. Inside a read-only transaction it checks
 * the service, fetches the activity's display context from the activity monitoring nozzle, and
 * lets the gatekeeper refuse the page. It then builds the summary model, a read-only time control,
 * breadcrumbs and, for MR jobs only, links to the job tracker. It returns a Jamon renderer, and
 * the entity manager is closed whether or not the request succeeds.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Shows a summary of a single job.
 */
@Controller
@RequestMapping("/*")
public class JobSummaryController extends BaseCmonController {

  public static final Logger LOG
  = LoggerFactory.getLogger(JobSummaryController.class);

  public static final Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  @RequestMapping(value = "services/{serviceId}/activities/{activityId}/details",
                  method = RequestMethod.GET)
  public ModelAndView getJobSummary(HttpSession session,
                                    @PathVariable long serviceId,
                                    @PathVariable String activityId)
  throws IOException, MgmtServiceLocatorException {

    // Tracing is switched on for this session before any nozzle query, so the trace logged below
    // covers the activity lookup.
    NozzleIPCWrapper.setQueryTracingEnabled(session);
    
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // Opens a transaction that is rolled back instead of committed, because this handler only
      // reads.
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);

      NozzleIPCWrapper.DisplayContext context = getActivityMonitoringNozzleIPCWrapper().getActivityById(activityId);
      // A null context passes, because the gatekeeper allows null. A denied user causes
      // ActivityDetailDenied, a RuntimeException, to leave the handler, and the finally block
      // still closes the entity manager.
      jobDetailGatekeeper.checkDetailAllowed(context);

      JobSummaryModel model = new JobSummaryModel(serviceId, context);

      TimeControlModel timeControlModel = new TimeControlModel(
          session, TimeControlModel.Mode.READONLY);
      // Makes the time control show a range while staying read-only.
      timeControlModel.setShowRange(true);

      // Log the trace info for this query.
      if (NozzleIPCWrapper.getQueryTracingEnabled()){
        LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
      }
      
      Map<String, String> jobUrls = getJobUrls(cmfEM, model);

      JobSummary page = new JobSummary();
      page.setTimeControlModel(timeControlModel);
      page.setBreadcrumbs(model.getBreadcrumbs(service));

      // The renderer holds the service, model and URLs, and the page is written only when the
      // renderer is later invoked.
      return JamonModelAndView.of(page.makeRenderer(service, model, jobUrls));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns an ordered map from link label to URL. For any job type other than "MR" the map is
   * empty, so the page gets no job tracker links. For MR it holds the job details link followed by
   * the job configuration link.
   */
  private Map<String, String> getJobUrls(CmfEntityManager cmfEM,
      JobSummaryModel model) {
    Map<String, String> jobUrls = Maps.newLinkedHashMap();
    // Only MR currently supported
    if (!model.getJobType().equals("MR")) {
      return jobUrls;
    }
    // The model's service id is the serviceId from the request path, so this looks up the same
    // service as the handler did.
    DbService mapredDbService = validateService(cmfEM, model.getServiceId());
    String jobtrackerBaseUrl = getServiceStatusLink(mapredDbService,
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    jobUrls = model.getJobUrls(jobtrackerBaseUrl);
    return jobUrls;
  }
}
