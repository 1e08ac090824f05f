/*
 * Serves the details page for a single task attempt, bound to the GET path
 * services/{serviceId}/activities/{activityId}/attempts/{attemptId}/details. getTaskSummary turns
 * on query tracing for the session and calls the detail gatekeeper. It then gets the attempt's
 * display context through getAttemptModel and builds log links through getAttemptLogs. Last, it
 * validates the service in a read-only transaction and hands everything to the AttemptSummary
 * template. getAttemptLogs opens its own entity manager, separate from the one in getTaskSummary,
 * and each one is closed in a finally block.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for attempt-related pages.
 */
@Controller
public class AttemptController extends BaseCmonController {

  /**
   * ImmutableMap.of keeps insertion order, so getAttemptLogs builds the links in the order stdout,
   * stderr, syslog; each value is the parser type passed into the log-search URL for that log.
   */
  public static final Map<String, LogSearcher.LogFileType> TASK_LOG_TYPES = ImmutableMap.of(
      "stdout", LogSearcher.LogFileType.TEXT,
      "stderr", LogSearcher.LogFileType.TEXT,
      "syslog", LogSearcher.LogFileType.LOG4J
      );

  private static Logger LOG = LoggerFactory.getLogger(AttemptController.class);

  private static final String URL_PREFIX =
      "services/{serviceId}/activities/{activityId}/attempts/{attemptId}/";

  @RequestMapping(value = {URL_PREFIX + "details"}, method = RequestMethod.GET)
  public ModelAndView getTaskSummary(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable String activityId,
      @PathVariable String attemptId) throws IOException,
      MgmtServiceLocatorException {
    // Set before any IPC call, so the trace printed below covers the getAttemptById query.
    NozzleIPCWrapper.setQueryTracingEnabled(session);

    // Runs before any monitoring or database lookup for this attempt.
    jobDetailGatekeeper.checkDetailAllowed(activityId, attemptId);

    // The activity id from the path is passed on as the job id.
    AttemptSummaryModel model = getAttemptModel(activityId, attemptId);

    // Log links are resolved before the service is validated; a missing host or task tracker stops
    // the request here with a MessageException.
    Map<String, String> logUrls = getAttemptLogs(model);
    TimeControlModel timeControlModel =
        new TimeControlModel(session, TimeControlModel.Mode.READONLY);
    timeControlModel.setShowRange(true);

    // Dumps the trace gathered by the calls above only when tracing was enabled for this request.
    if (NozzleIPCWrapper.getQueryTracingEnabled()) {
      LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is only read and is never committed; close in the finally block ends it.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);

      AttemptSummary page = new AttemptSummary();
      page.setTimeControlModel(timeControlModel);
      // Breadcrumbs need the validated DbService for its display name and id.
      page.setBreadcrumbs(model.getBreadcrumbs(service));
      return JamonModelAndView.of(page.makeRenderer(service, model, logUrls));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Note the argument order in the wrapper call: attemptId comes first, then jobId. The model
   * constructor then checks that the returned context is named after attemptId.
   */
  AttemptSummaryModel getAttemptModel(
      String jobId,
      String attemptId) throws IOException, MgmtServiceLocatorException {
    try {
      NozzleIPCWrapper.DisplayContext context = getActivityMonitoringNozzleIPCWrapper().getAttemptById(
          attemptId, jobId);

      AttemptSummaryModel model = new AttemptSummaryModel(
          jobId,
          attemptId,
          context);
      return model;
    } catch (AvroRemoteException e) {
      // If the helper does not throw an exception of its own, the original remote exception is
      // rethrown unchanged.
      throwFirehoseUnavailableIfAppropriate(e);
      throw e;
    }
  }

  /**
   * Maps each log name in TASK_LOG_TYPES to a log-search URL on the task tracker role of the host
   * that ran the attempt.
   */
  Map<String, String> getAttemptLogs(
      AttemptSummaryModel model) throws IOException {
    String hostName = model.getHost();
    // Stops with a user-facing message before any database work when the model reports no host.
    if (hostName == null) {
      throw new MessageException("Could not find host for attempt.");
    }
    /* Links to task trackers */
    CmfEntityManager cmfEM = new CmfEntityManager(
        getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbHost host = cmfEM.findHostByHostName(hostName);
      if (host == null) {
        throw new MessageException("Could not find host: " + hostName);
      }
      // Only roles of the TASKTRACKER type under MAPREDUCE are considered.
      Set<DbRole> candidates = host.getRolesOfType("MAPREDUCE",
          MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
      if (candidates.isEmpty()) {
        throw new MessageException("no tasks trackers on host: " + hostName);
      }
      // When there are several trackers, a warning is logged and the first one in the set's
      // iteration order is used.
      if (candidates.size() > 1) {
        LOG.warn("Ambiguous task trackers {} on host {}", candidates, host);
      }
      // Never null here, because the set was checked as non-empty above.
      DbRole role = Iterables.getFirst(candidates, null);
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      RoleHandler rh = shr.getRoleHandler(role);

      // A linked map keeps the TASK_LOG_TYPES order, so the page lists the links in that order.
      Map<String, String> logUrls = Maps.newLinkedHashMap();
      for (String type : TASK_LOG_TYPES.keySet()) {
        LogSearcher.LogFileType logType = TASK_LOG_TYPES.get(type);
        logUrls.put(type, CmfPath.LogSearch.taskLogUrl(role, rh,
            model.getJobId(), model.getAttemptId(), type, logType));
      }
      return logUrls;
    } finally {
      cmfEM.close();
    }
  }
}
