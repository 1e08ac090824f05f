package com.wellerix.server.web.cmf.logs;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LogsPageController extends WebController {

  /**
   * Show the page to search service, agent and server logs.
   * Any subset of services, host names, and role types can be specified in the
   * parameters serviceNames, hostNames and roleTypes.
   *
   * @param session Http session.
   * @param tcParams Time control parameters.
   * @param query Query string.
   * @param servicesIsSource Search from services.
   * @param agentIsSource Search from agent.
   * @param serverIsSource Search from server.
   * @param serviceNames List of service names to search.
   * @param hostNames List of host names to search.
   * @param logLevel LogLevels for logs to search
   * @param roleTypes List of role types to search.
   * @param timeOut The timeout for search
   * @param searchOnLoad Whether to start the search when the page loads.
   * @throws IOException
   */
  @RequestMapping("process/all/logs/search")
  public ModelAndView showLogsPage(HttpSession session,
      TimeControlParameters tcParams,
      @RequestParam(value = "query", required = false, defaultValue="") String query,
      @RequestParam(value = "servicesIsSource", required = false, defaultValue="true") boolean servicesIsSource,
      @RequestParam(value = "agentIsSource", required = false, defaultValue="true") boolean agentIsSource,
      @RequestParam(value = "serverIsSource", required = false, defaultValue="true") boolean serverIsSource,
      @RequestParam(value = "hostNames", required = false, defaultValue="") String hostNames,
      @RequestParam(value = "logLevel", required = false, defaultValue="INFO") String logLevel,
      @RequestParam(value = "roleTypes", required = false, defaultValue="") String roleTypes,
      @RequestParam(value = "serviceNames", required = false, defaultValue="") String serviceNames,
      @RequestParam(value = "timeOut", required = false, defaultValue="60") String timeOut,
      @RequestParam(value = "searchOnLoad", required = false, defaultValue="false") boolean searchOnLoad) throws IOException {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is read-only and rolled back, so building the page never writes to the
      // database.
      cmfEM.beginForRollbackAndReadonly();

      TimeControlModel timeControlModel =
        new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
      timeControlModel.setShowRange(true);

      // Users without the global ROLE_USER authority get agent and server sources both hidden and
      // switched off. The request flags are overridden too, so a request asking for them is
      // ignored.
      boolean allowAgentSource = true;
      boolean allowServerSource = true;
      if (!CurrentUser.hasGlobalAuthority("ROLE_USER")) {
        allowAgentSource = false;
        allowServerSource = false;
        agentIsSource = false;
        serverIsSource = false;
      }

      SimplePage page = new SimplePage();
      page.setJsPath("cloudera/cmf/logs/LogsPage");
      page.setTimeControlModel(timeControlModel);
      page.setSelectedAppTab("diagnostics");
      page.setPageTitle(I18n.t("label.logs"));

      // Most request values are passed through to the page unchanged. This includes logLevel and
      // timeOut, which are not checked against LogLevel or parsed as numbers here.
      page.setParameters(ImmutableMap.<String, Object>builder()
        .put("query", query)
        .put("servicesIsSource", servicesIsSource)
        .put("agentIsSource", agentIsSource)
        .put("serverIsSource", serverIsSource)
        .put("allowAgentSource", allowAgentSource)
        .put("allowServerSource", allowServerSource)
        .put("hostNames", hostNames)
        .put("logLevel", logLevel)
        .put("roleTypes", roleTypes)
        .put("serviceNames", serviceNames)
        .put("searchOnLoad", searchOnLoad)
        .put("timeOut", timeOut)
        .put("timeControlModel", timeControlModel)
        .put("startTime",timeControlModel.getTimeRange().getStartTime())
        .put("endTime",timeControlModel.getTimeRange().getEndTime())
        .build());

      return JamonModelAndView.of(page.makeRenderer());
    } finally {
      // Closing in finally releases the entity manager even when rendering throws.
      cmfEM.close();
    }
  }
}
