/*
 * Spring MVC controller serving two GET pages under services/{serviceId}/pools/: the status of all
 * pools and the status of one named queue. Each handler opens an entity manager, begins a
 * read-only transaction for rollback, validates the service id, builds a session-backed time
 * control model and copies of predefined views, then renders a Jamon page. Runtime errors are
 * logged and rethrown, and the entity manager is closed in every case. The all-pools page consults
 * PoolsPageModel first and only fetches queue names when it reports no error.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class PoolsStatusController extends WebController {
  private static final Logger LOG = LoggerFactory.getLogger(PoolsStatusController.class);
  /**
   * One static helper instance is shared by all requests.
   */
  private static final PoolsHelper HELPER = new PoolsHelper();

  @Autowired
  private ViewFactory viewFactory;

  /* Set of pages for Resource Management functionality starts with this path */
  private static final String POOLS_URL_PREFIX = "services/{serviceId}/pools/";

  /**
   * A fresh interactive model is built per request from the session, with both the time range and
   * the marker shown.
   */
  private TimeControlModel getTimeControlModel(HttpSession session) {
    TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, null, null, null, true);
    timeControlModel.setShowRange(true);
    timeControlModel.setShowMarker(true);
    return timeControlModel;
  }

  @RequestMapping(value = POOLS_URL_PREFIX + "status", method = RequestMethod.GET)
  public ModelAndView getStatusPage(HttpSession session, @PathVariable long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService yarnService = validateService(cmfEM, serviceId);

      PoolsStatusPage page = new PoolsStatusPage();
      View view = viewFactory.getPredefinedViews().getPoolsStatusView().copy();
      View summaryView = viewFactory.getPredefinedViews().getPoolsStatusSummaryView().copy();
      View tableView = viewFactory.getPredefinedViews().getPoolsStatusTableView().copy();

      page.setTimeControlModel(getTimeControlModel(session));

      /*
       * If the service is not supported for Dynamic Resource Pool functionality (it may be out of date
       * or may have incorrect configuration), then show its error message instead of the queue names.
       */
      PoolsPageModel pageModel = new PoolsPageModel(yarnService);
      String yarnAppsUrl = CmfPath.Service.buildGetUrl(yarnService, "applications");
      // Stays an empty JSON array when the page model reports an error or fetching queue names
      // fails, so the renderer always gets valid JSON.
      String queueNamesJson = "[]";

      String errorMessage = pageModel.errorMessage;
      if (errorMessage == null) {
        // Any failure while reading queue names becomes an error message built by the helper
        // around a repair link, and the page still renders.
        try {
          queueNamesJson = JsonUtil2.valueAsString(
                  HELPER.getQueueNames(yarnService, false));
        } catch (Exception ex) {
          String yarnErrorRepairLink = HELPER.getErrorRepairLink(yarnService);
          errorMessage = HELPER.getErrorMessage(yarnErrorRepairLink, ex);
        }
      }

      return JamonModelAndView.of(page.makeRenderer(yarnService, view, summaryView, tableView, queueNamesJson, errorMessage, yarnAppsUrl));
    } catch (RuntimeException e) {
      LOG.error("Failed to render the pools status page:", e);
      // Rethrown after logging so the framework's own error handling still runs.
      throw e;
    } finally {
      // Closing in finally releases the entity manager on success and on failure alike.
      cmfEM.close();
    }
  }

  /**
   * The queue name from the path is passed unchanged to the renderer; unlike the all-pools page,
   * no PoolsPageModel checks run here.
   */
  @RequestMapping(value = POOLS_URL_PREFIX + "{queueName}/status", method = RequestMethod.GET)
  public ModelAndView getPoolStatusPage(HttpSession session, @PathVariable long serviceId,
      @PathVariable String queueName) {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService yarnService = validateService(cmfEM, serviceId);

      PoolStatusPage page = new PoolStatusPage();
      View view = viewFactory.getPredefinedViews().getPoolStatusView().copy();
      page.setTimeControlModel(getTimeControlModel(session));
      return JamonModelAndView.of(page.makeRenderer(yarnService, view, queueName));
    } catch (RuntimeException e) {
      LOG.error("Failed to render the pool status page:", e);
      throw e;
    } finally {
      cmfEM.close();
    }
  }

}
