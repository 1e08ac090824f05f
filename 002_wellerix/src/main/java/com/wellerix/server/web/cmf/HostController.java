/*
 * Spring MVC controller for per-host pages and data. Most handlers share one pattern: open a
 * CmfEntityManager, begin a read-only transaction meant for rollback, look up and check the host
 * by id, build a Jamon page renderer wrapped in a JamonModelAndView, and close the manager in
 * finally. One handler returns parcel information from the host's last heartbeat as JSON. Another,
 * for admins only, streams an agent's status page through to the client.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.include.HostSummary;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({"/*"})
public class HostController
  extends BaseCmonController
{
  // Read timeout for proxied agent-status requests, in milliseconds. It can be overridden with a
  // JVM system property of the same name; otherwise Duration.standardSeconds(10) gives 10000.
  private static final long AGENT_STATUS_READ_TIMEOUT_MS = Long.getLong("com.wellerix.server.web.cmf.AGENT_STATUS_READ_TIMEOUT_MS", Duration.standardSeconds(10L).getMillis()).longValue();
  @Autowired
  private UserSettingTransactionManager txnManager;
  @Autowired
  private ViewFactory viewFactory;
  
  public HostController() {}
  
  // Resolves a host by name and redirects to its default page, or to the hosts list when no host
  // matches.
  @RequestMapping({"hardware/host"})
  public ModelAndView hostStatus(@RequestParam(value="hostname", required=false) String hostname)
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      DbHost host = cmfEM.findHostByHostName(hostname);
      String redirectPath; if (host == null) {
        redirectPath = CmfPath.Hosts.absolute("hosts");
      } else {
        redirectPath = CmfPath.to(CmfPath.Type.DEFAULT, new Object[] { host });
      }
      return redirectTo(redirectPath);
    } finally {
      cmfEM.close();
    }
  }
  
  // Host status page at a chosen moment. The time control supplies the instant and whether it is
  // current, role statuses are fetched for that instant, and a saved or default layout view is
  // chosen.
  @RequestMapping({"hardware/hosts/{id}/status"})
  public ModelAndView hostStatus(HttpSession session, @org.springframework.web.bind.annotation.PathVariable Long id, @RequestParam(value="errorMessage", required=false) String errorMessage, TimeControlParameters tcParams, @RequestParam(value="defaultView", required=false, defaultValue="false") boolean useDefaultView) throws Exception
  {
    ModelAndView mv = null;
    View view = null;
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      DbHost dbHost = validateHost(cmfEM, id);
      
      TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
      timeControlModel.setShowMarker(true);
      timeControlModel.setShowRange(true);
      Instant instant = timeControlModel.getSingleTimestamp();
      boolean currentMode = timeControlModel.isCurrentMode();
      
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      StatusProvider provider = new StatusProvider(getMgmtServiceLocator(), getFirehoseRequestPool());
      
      Map<DbRole, RoleStatus> rolesStatus = provider.getRolesStatus(getServiceHandlerRegistry(), dbHost.getRoles(), instant, currentMode);
      String hmonLink = null;
      // Links to the first host-monitoring role found, if any; with none, hmonLink stays null.
      List<DbRole> hmonRoles = getMonitoringRoles(cmfEM, NozzleType.HOST_MONITORING);
      if (hmonRoles.size() > 0) {
        hmonLink = CmfPath.to(CmfPath.Type.DEFAULT, new Object[] { hmonRoles.get(0) });
      }
      // Uses the built-in view when defaultView=true or when no saved view with that name exists,
      // and the saved one otherwise.
      try {
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        View defaultView = viewFactory.getHostStatusPageView();
        
        View currentView = ViewUtils.getView(dao, defaultView.getName());
        if (useDefaultView) {
          view = defaultView;
        } else if (currentView == null) {
          view = defaultView;
        } else {
          view = currentView;
        }
      } catch (Exception ex) {
        // Any failure while choosing the view is only logged, and the page is still rendered with
        // view left as null.
        LOG.error("Exception while saving the view " + ex.getMessage());
      }
      HostStatusPage page = new HostStatusPage();
      page.setTimeControlModel(timeControlModel);
      mv = JamonModelAndView.of(page.makeRenderer(dbHost, rolesStatus, errorMessage, shr, hmonLink, useDefaultView, view));
    } finally {
      cmfEM.close();
    }
    return mv;
  }
  
  // Renders the host summary fragment inside its own read-only transaction.
  @RequestMapping({"hardware/hosts/{hostId}/summary"})
  public ModelAndView hostSummary(@org.springframework.web.bind.annotation.PathVariable Long hostId, @RequestParam(value="timestamp", required=true) long timestamp, @RequestParam(value="currentMode", required=true) boolean currentMode)
    throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      DbHost host = validateHost(cmfEM, hostId);
      return JamonModelAndView.of(new HostSummary().makeRenderer(host));
    } finally {
      cmfEM.close();
    }
  }
  
  @RequestMapping({"hardware/hosts/{hostId}/processes"})
  public ModelAndView hostProcesses(HttpSession session, @org.springframework.web.bind.annotation.PathVariable Long hostId) throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      DbHost host = validateHost(cmfEM, hostId);
      
      HostProcessesPage page = new HostProcessesPage();
      page.setTimeControlModel(getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
      
      return JamonModelAndView.of(page.makeRenderer(host, getServiceHandlerRegistry()));
    } finally {
      cmfEM.close();
    }
  }
  
  // Adds up the resource use of every role on the host, one RoleHandler at a time, visiting roles
  // in Humanize.sortRoles order.
  @RequestMapping({"hardware/hosts/{id}/resources"})
  public ModelAndView hostResources(HttpSession session, @org.springframework.web.bind.annotation.PathVariable Long id) throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      HostResources hr = new HostResources();
      DbHost host = validateHost(cmfEM, id);
      // LinkedHashSet keeps the sorted order of the roles.
      Set<DbRole> roles = new LinkedHashSet();
      for (Iterator iterator = Humanize.sortRoles(host.getRoles()).iterator(); iterator.hasNext();) {
        DbRole role = (DbRole) iterator.next();
        roles.add(role);
        RoleHandler rh = getRoleHandler(role);
        HostResources incr = rh.computeHostResources(role);
        hr.sum(incr);
      }
      

      HostResourcesPage page = new HostResourcesPage();
      page.setTimeControlModel(getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
      return JamonModelAndView.of(page.makeRenderer(host, hr));
    } finally {
      cmfEM.close();
    }
  }
  
  @RequestMapping({"hardware/hosts/{id}/components"})
  public ModelAndView hostComponents(HttpSession session, @org.springframework.web.bind.annotation.PathVariable Long id) throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      DbHost host = validateHost(cmfEM, id);
      
      HostComponentsPage page = new HostComponentsPage();
      page.setTimeControlModel(getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
      
      return JamonModelAndView.of(page.makeRenderer(host));
    } finally {
      cmfEM.close();
    }
  }
  
  // Returns the parcel info from the host's last heartbeat. Without a heartbeat or host status it
  // returns a message instead of data, and a RuntimeException becomes an error JSON response
  // rather than propagating.
  @RequestMapping({"hardware/hosts/{hostId}/available_parcels"})
  @ResponseBody
  public JsonResponse<?> availableParcels(@org.springframework.web.bind.annotation.PathVariable Long hostId) { CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbHost host = validateHost(em, hostId);
      DbHostHeartbeat hb = host.getHeartbeat();
      if ((hb == null) || (hb.getHostStatus() == null)) {
        return new JsonResponse("No heartbeat information available");
      }
      return new JsonResponse("OK", hb.getHostStatus().getParcelInfo());
    } catch (RuntimeException e) {
      return new JsonResponse(e);
    } finally {
      em.close();
    }
  }
  
  // Admin-only proxy: everything after "agent_status" in the request path is forwarded to the
  // host's agent, and the agent's body is copied back.
  @RequestMapping({"hardware/hosts/{hostId}/agent_status/**"})
  @ResponseBody
  public void agentStatusIndex(@org.springframework.web.bind.annotation.PathVariable Long hostId, HttpServletRequest request, HttpServletResponse response) throws IOException { if (!CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      response.sendError(403);
      return;
    }
    String uri = request.getRequestURI();
    // Takes the suffix after the first "agent_status"; for
    // "/cmf/hardware/hosts/5/agent_status/logs/x", agentPath is "/logs/x", and an empty suffix
    // forwards to the agent root.
    String agentPath = uri.substring(uri.indexOf("agent_status") + "agent_status".length());
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbHost host = validateHost(em, hostId);
      DbHostHeartbeat hb = host.getHeartbeat();
      // No known agent URL without a heartbeat, so the request is answered with 502.
      if ((hb == null) || (hb.getHostStatus() == null)) {
        response.sendError(502);
        return;
      }
      InputStream is = null;
      try {
        // Opens a connection to the agent URL with the suffix appended, using the default connect
        // timeout and the configurable read timeout.
        URLConnection connection = ConnectionUtils.getAgentUrlConnection(new URL(hb.getHostStatus()
          .getAgentUrl() + agentPath), hb, 
          UrlUtil.DEFAULT_CONNECTION_TIMEOUT, 
          Duration.millis(AGENT_STATUS_READ_TIMEOUT_MS), ImmutableMap.of());
        // Passes the agent's content type on when it reports one, so the browser reads the copied
        // bytes correctly.
        String contentType = connection.getContentType();
        if (contentType != null) {
          response.setContentType(contentType);
        }
        is = connection.getInputStream();
        ByteStreams.copy(is, response.getOutputStream());
      } catch (IOException e) {
        IOUtils.closeQuietly(is);
        LOG.error("Exception while accessing agent: ", e);
        throw new MessageException("Error accessing agent status page", e);
      }
    } finally {
      em.close();
    }
  }
}
