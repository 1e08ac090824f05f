package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.log.AgentLogFetcher;
import com.wellerix.server.cmf.log.LogSearchEvents;
import com.wellerix.server.cmf.log.LogSearchEventsCollector;
import com.wellerix.server.cmf.log.LogSearchEventsCollectorWriteable;
import com.wellerix.server.cmf.log.ServerLogFetcher;
import com.wellerix.server.cmf.log.components.ServerLogSearchResponse;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.include.Text;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * A controller for displaying logs.
 */
@Controller
@RequestMapping(value = {"/*"})
public class LogController extends BaseCmonController {

  // Splits on the local platform separator, so a path using the other separator style is treated
  // as a single component.
  private static Splitter PATH_SEPARATOR_SPLITTER =
    Splitter.on(File.separatorChar);

  private static final Logger LOG =
    LoggerFactory.getLogger(LogController.class);

  // Read timeout for log requests to the agent
  private static final Duration LOGS_READ_TIMEOUT = Duration.standardMinutes(1);

  @Autowired
  private ServerLogFetcher serverLogFetcher;

  @Autowired
  private AgentLogFetcher agentLogFetcher;

  @Autowired
  private PrototypeFactory<ServerLogSearchResponse> slsrFactory;

  @Autowired
  private PrototypeFactory<LogSearchEventsCollectorWriteable> logEventsFactory;

  public static String logDownloadUrl(DbHost host, String path,
                                      boolean onlyTail, boolean compress) {
    // The host must have a heartbeat and a host status, or this throws a NullPointerException. The
    // agent URL is expected to end with a separator, since "download_log" is appended directly.
    HostStatus status = host.getHeartbeat().getHostStatus();
    ImmutableMap<String, Object> params = ImmutableMap.of(
      "path", (Object) path,
      "onlyTail", onlyTail,
      "compress", compress);
    return CmfPath.buildGetUrl(
      status.getAgentUrl().toString() + "download_log",
      params);
  }

  public static String logSearchUrl(DbHost host, Instant start, Instant end,
                                    String logTypes, String logPaths,
                                    long roleId, String logLevel,
                                    int searchTimeoutMillis,
                                    int roleResultLimit, int totalByteLimit,
                                    boolean plaintext) {
    HostStatus status = host.getHeartbeat().getHostStatus();
    ImmutableMap<String, Object> params =
      ImmutableMap.<String, Object>builder()
        .put("start_time", Long.toString(start.getMillis()))
        .put("end_time", Long.toString(end.getMillis()))
        .put("log_types", logTypes)
        .put("log_paths", logPaths)
        .put("role_ids", roleId)
        .put("log_level", logLevel)
        .put("search_timeout", Integer.toString(searchTimeoutMillis))
        .put("role_result_limit", Integer.toString(roleResultLimit))
        .put("total_byte_limit", Integer.toString(totalByteLimit))
        .put("plaintext", Boolean.valueOf(plaintext).toString())
        .build();
    // The agent URL is concatenated through String.valueOf, so a trailing separator is needed here
    // as it is in the other URL builders.
    return CmfPath.buildGetUrl(status.getAgentUrl() + "search_logs",
                               params);
  }

  private static String
  agentLogDownloadUrl(DbHost host, boolean asCompressed) {
    HostStatus status = host.getHeartbeat().getHostStatus();
    return CmfPath.buildGetUrl(
      status.getAgentUrl().toString() + "download_agent_log",
      ImmutableMap.of("compress", Boolean.valueOf(asCompressed)));
  }

  @VisibleForTesting
  public void initializeWithGatekeeper(EntityManagerFactory emf,
                                       ServiceDataProvider sdp,
                                       ClientProtocol cp) {
    this.initialize(emf, sdp, cp);
  }

  /**
   * Returns a url from where a given file of a given process can be downloaded,
   * or null if the process's host status is not available.
   *
   * @param process DbProcess to retrieve from
   * @param logFile name of the log file of the process
   */
  public static String processLogDownloadUrl(DbProcess process,
    String logFile) {
    Preconditions.checkNotNull(process);
    // Returns null instead of throwing when the host, heartbeat or status is missing. Callers that
    // build a request from the result must handle null.
    if (process.getHost() == null || process.getHost().getHeartbeat() == null
        || process.getHost().getHeartbeat().getHostStatus() == null) {
      LOG.warn("Process download URL not available");
      return null;
    }
    DbHostHeartbeat hb = process.getHost().getHeartbeat();
    HostStatus status = hb.getHostStatus();
    ImmutableMap<String, Object> params = ImmutableMap.of();
    String url =
      new StringBuilder(status.getAgentUrl())
        .append("process/")
        .append(process.getId())
        .append('-').append(process.getName())
        .append("/files/logs/")
        .append(logFile)
        .toString();
    return CmfPath.buildGetUrl(url, params);
  }

  public static String roleLogDownloadUrl(DbRole role, RoleHandler rh,
    Long timestamp) {
    return CmfPath.LogSearch.logAtTimestampUrl(role, rh, timestamp);
  }

  /**
   * Renders a page that shows a given log file with its context.
   */
  @RequestMapping(value = {"process/all/logs/context"})
  public ModelAndView logContextView(
    @RequestParam(required = true) String path,
    @RequestParam(required = true) Long roleId,
    @RequestParam(required = false) String host)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      String logEventUrl = "/cmf/process/all/logs/context/api";
      String downloadUrl = "/cmf/process/all/logs/download";

      DbRole role = null;
      // Pseudo role ids have no DbRole row and skip the lookup, so role stays null for the agent
      // and server logs.
      if (!isAgentRoleId(roleId) && !isCMServerRoleId(roleId)) {
        role = validateRole(cmfEM, roleId);
      }

      // The server log is not tied to a host, so any host passed in is dropped for this pseudo
      // role.
      if (isCMServerRoleId(roleId)) {
        host = null;
      }

      LogWithContext view = new LogWithContext()
        .setRole(role)
        .setHost(host)
        .setPath(path);
      return JamonModelAndView.of(view.makeRenderer(logEventUrl, downloadUrl));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = {"process/all/logs/context/api"})
  public void
  logContextViewAPI(@RequestParam(required = false) Long offset,
                    @RequestParam(required = false) Long timestamp,
                    @RequestParam(required = false) Long num,
                    @RequestParam(required = false) String direction,
                    @RequestParam(required = true) String path,
                    @RequestParam(required = true) Long roleId,
                    @RequestParam(required = false) String host,
                    HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();

    // The server log is read locally, with no transaction, so path and host are ignored for this
    // pseudo role. The entity manager created above is not closed on this branch.
    if (isCMServerRoleId(roleId)) {
      String log = serverLogFetcher.getLogFileWithContext(offset, direction, num);

      response.setStatus(HttpServletResponse.SC_OK);
      response.getWriter().write(log);
      response.getWriter().flush();
      response.getWriter().close();
      return;
    }

    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost dbHost = null;
      String agentAction = null;
      Map<String, Object> params = Maps.newHashMap();
      if (isAgentRoleId(roleId)) {
        dbHost = cmfEM.findHostByHostName(host);
        agentAction = "agent_log_with_context";
      } else {
        File logFile = new File(path);
        DbRole role = cmfEM.findRole(roleId);
        if (!validateRole(response, role)) {
          return;
        }
        ServiceHandlerRegistry shr = getServiceHandlerRegistry();
        RoleHandler rh = shr.getRoleHandler(role);
        String logType = rh.getLogFileType().name();
        if (!validateContextLogAccess(response, role, rh, logFile)) {
          return;
        }
        dbHost = role.getHost();
        agentAction = "log_with_context";
        params.put("log_type", logType);
        params.put("path", path);
      }
      if (!validateHostAndAgentInfo(response, dbHost)) {
        return;
      }

      addLogContextToResponse(response, dbHost, agentAction, direction,
          offset, timestamp, num, params);
    } finally {
      cmfEM.close();
    }
  }

  @VisibleForTesting
  void
  addLogContextToResponse(HttpServletResponse response, DbHost host,
                          String agentAction, String direction, Long offset,
                          Long timestamp, Long num, Map<String, Object> additionalParams)
  throws IOException {
    Map<String, Object> params = Maps.newHashMap();

    DbHostHeartbeat heartbeat = host.getHeartbeat();
    HostStatus status = heartbeat.getHostStatus();
    String agentURL = status.getAgentUrl();
    if (offset != null) {
      params.put("offset", offset);
    }
    if (timestamp != null) {
      params.put("timestamp", timestamp);
    }
    // Agents older than protocol version 3 do not get num_events or direction. Offset and
    // timestamp are sent to every agent version.
    if (heartbeat.getAgentProtocolVersion() >= 3) {
      if (num != null) {
        params.put("num_events", num);
      }
      if (direction != null) {
        params.put("direction", direction);
      }
    }
    // Caller parameters are applied last, so they override the offset and timestamp keys built
    // above.
    params.putAll(additionalParams);
    String url = CmfPath.buildGetUrl(agentURL + agentAction, params);
    response.setContentType("text/plain");
    processAgentResponse(readAgentUrl(url, false, host), response);
  }

  /**
   * Renders a dialog that allows you to pick another host in the same service
   * as the host the current given role is on.
   */
  @RequestMapping(value = {"process/all/logs/context/pickOtherHost"})
  public ModelAndView logContextViewPickOtherHostInService(
    @RequestParam(required = true) Long roleId,
    @RequestParam(required = true) String path,
    HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      if (!isAgentRoleId(roleId)) {
        validateRole(cmfEM, roleId);
      }
      return JamonModelAndView.of(new SelectOtherHostDialog().
        makeRenderer(roleId, path));
    } finally {
      cmfEM.close();
    }
  }

  @VisibleForTesting
  List<String> getHostNamesForRoleWithPrefix(DbRole role, String prefix) {
    DbService service = role.getService();
    Set<DbRole> otherRoles = service.getRolesWithType(role.getRoleType());
    List<DbHost> hosts = Lists.newArrayListWithExpectedSize(otherRoles.size());
    for (DbRole otherRole : otherRoles) {
      hosts.add(otherRole.getHost());
    }
    return getHostNamesWithPrefix(hosts, prefix);
  }

  /**
   * Returns the host names of those hosts, of those given hosts, whose name
   * starts with the given prefix, sorted in lexicographical order.
   */
  @VisibleForTesting
  List<String> getHostNamesWithPrefix(List<DbHost> hosts, String prefix) {
    List<String> hostNames =
      Lists.newArrayListWithExpectedSize(hosts.size());
    for (DbHost host : hosts) {
      String hostName = host.getName();
      if (hostName.startsWith(prefix)) {
        hostNames.add(hostName);
      }
    }
    Collections.sort(hostNames);
    return hostNames;
  }

  /**
   * Returns the names of hosts that have a role of the given role's type (or
   * of all hosts for the agent), whose names start with the given prefix, as
   * a JSON array.
   */
  @RequestMapping(value = {"process/all/logs/context/pickOtherHost/" +
                           "autocomplete"})
  @ResponseBody
  public JsonResponse logContextViewOtherHostAutocomplete(
    @RequestParam(required = true) Long roleId,
    @RequestParam(required = true) String prefix,
    HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<String> hostNames = null;
      if (isAgentRoleId(roleId)) {
        hostNames = getHostNamesWithPrefix(cmfEM.findAllHosts(), prefix);
      } else {
        DbRole role = validateRole(cmfEM, roleId);
        hostNames = getHostNamesForRoleWithPrefix(role, prefix);
      }
      return new JsonResponse<List<String>>("OK", hostNames);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns to the web interface the URL of a log context view that shows the
   * log of the same role type (or the agent log) on the host with the given
   * name.
   */
  @RequestMapping(value = {"process/all/logs/context/getHostPath"})
  @ResponseBody
  public JsonResponse logContextViewGetHostPath(
    @RequestParam(required = true) Long roleId,
    @RequestParam(required = true) String otherHostName,
    @RequestParam(required = false) String path,
    HttpServletResponse response) throws IOException {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      String logtailURL = null;
      if (!isAgentRoleId(roleId)) {
        DbRole role = validateRole(cmfEM, roleId);
        DbService service = role.getService();
        DbRole otherRole = null;
        // Picks the first role of the same type whose host name matches exactly. If no host
        // matches, a message is returned in place of a URL.
        for (DbRole tempRole : service.getRolesWithType(role.getRoleType())) {
          if (tempRole.getHost().getName().equals(otherHostName)) {
            otherRole = tempRole;
            break;
          }
        }

        if (otherRole == null) {
          return new JsonResponse<String>
            (I18n.t("message.logWithContext.noHostByThatName",
                    Humanize.humanizeRoleType(role.getRoleType())));
        }

        logtailURL = CmfPath.LogSearch.logTailUrl(otherRole,
                                                  getRoleHandler(otherRole));
      } else {
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("roleId", roleId);
        parameters.put("host", otherHostName);
        if (path != null) {
          parameters.put("path", path);
        }
        logtailURL = CmfPath.buildGetUrl("/cmf/process/all/logs/context",
            parameters);
      }

      return new JsonResponse<String>("OK", logtailURL);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders a dialog that allows you to pick another role to show the log of.
   */
  @RequestMapping(value = {"process/all/logs/context/pickOtherRole"})
  public ModelAndView logContextViewPickOtherRole(
    @RequestParam(required = true) Long roleId, HttpServletResponse response)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      DbHost host = role.getHost();
      // A null first argument is passed along with the single host name, so the search covers the
      // roles on that host.
      List<DbRole> otherRoles = cmfEM.findRolesOnHosts(null,
        ImmutableList.of(host.getName()));
      List<DbRole> filteredRoles = filterSearchableRoles(otherRoles);
      return JamonModelAndView.of(new SelectOtherRoleDialog().
        makeRenderer(filteredRoles, host.getName()));
    } finally {
      cmfEM.close();
    }
  }

  List<DbRole> filterSearchableRoles(List<DbRole> otherRoles) {
    List<DbRole> resultRoles = Lists.newArrayListWithCapacity(otherRoles.size());
    for(DbRole candidateRole : otherRoles) {
      RoleHandler roleHandler = getRoleHandler(candidateRole);
      if(roleHandler.supportsLogSearch()) {
        resultRoles.add(candidateRole);
      }
    }

    return resultRoles;
  }

  /**
   * Returns the given log file, and only the given log file. If the requested
   * log file was not actually created during the specified role's invocation,
   * or it wasn't actually retrieved from the role's invocation directory, an
   * error is returned.
   */
  @RequestMapping(value = { "process/all/logs/download" })
  public void downloadLog(@RequestParam(required = true) String path,
                          @RequestParam(required = false) String host,
                          @RequestParam(required = true) Long roleId,
                          @RequestParam(required = false) boolean onlyTail,
                          @RequestParam(required = false) boolean asRaw,
                          HttpServletResponse response)
    throws IOException, MgmtServiceLocatorException {
    downloadLog2(path, roleId, false, host, onlyTail, asRaw, response);
  }

  private void
  addDownloadFileHeaders(HttpServletResponse response, String filename) {
    response.setContentType("application/x-gzip");
    response.addHeader("Content-disposition",
                       "attachment; filename=\"" + filename + ".gz\"");
  }

  @VisibleForTesting
  void
  downloadLog2(String path, Long roleId,
               Boolean isAttemptLog, String hostname, boolean onlyTail,
               boolean asRaw, HttpServletResponse response)
    throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    File logFile = new File(path);
    String strUrl = null;
    boolean asCompressed = !asRaw;
    GZIPOutputStream zipStream = null;

    // The server log is streamed directly from this process. The status and gzip headers are set
    // before the first byte is written. The finally block closes the gzip stream to write its
    // trailer, even after an error.
    if (isCMServerRoleId(roleId)) {
      try {
        response.setStatus(HttpServletResponse.SC_OK);
        if (asCompressed) {
          addDownloadFileHeaders(response, logFile.getName());
        }
        OutputStream outStream = response.getOutputStream();
        if (asCompressed) {
          zipStream = new GZIPOutputStream(outStream);
          outStream = zipStream;
        }
        serverLogFetcher.streamLogfile(outStream);
      } catch (Exception e) {
        String message = I18n.t("message.http.error.internalServerError");
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           e.getMessage() + "\n" + message);
        return;
      } finally {
        // Flushing before closing the gzip stream commits the response. The gzip trailer is then
        // written to an already committed response.
        response.flushBuffer();
        IOUtils.closeQuietly(zipStream);
      }
      return;
    }

    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = null;

      if (isAgentRoleId(roleId)) {
        if (StringUtils.isBlank(hostname)) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        host = cmfEM.findHostByHostName(hostname);
        if (!validateHostAndAgentInfo(response, host)) {
          return;
        }
        strUrl = agentLogDownloadUrl(host, asCompressed);
      } else {
        DbRole role = cmfEM.findRole(roleId);
        if (!validateRole(response, role)) {
          return;
        }
        ServiceHandlerRegistry shr = getServiceHandlerRegistry();
        RoleHandler rh = shr.getRoleHandler(role);
        if (!validateContextLogAccess(response, role, rh, logFile)) {
          return;
        }

        host = role.getHost();
        if (!validateHostAndAgentInfo(response, host)) {
          return;
        }
        strUrl = logDownloadUrl(host, path, onlyTail, asCompressed);
      }

      URL url = new URL(strUrl);
      HttpURLConnection huc;
      InputStream is = null;
      try {
        huc = (HttpURLConnection)ConnectionUtils.getAgentUrlConnection(
          url, host.getHeartbeat(), UrlUtil.DEFAULT_CONNECTION_TIMEOUT,
          UrlUtil.DEFAULT_READ_TIMEOUT, ImmutableMap.<String, String>of());
        // Headers and status are set only after the agent answers 200. Any other agent status is
        // passed through as the error code.
        if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
          if (asCompressed) {
            addDownloadFileHeaders(response, logFile.getName());
          }
          response.setStatus(HttpServletResponse.SC_OK);
          is = huc.getInputStream();
          ByteStreams.copy(is, response.getOutputStream());
        } else {
          response.sendError(huc.getResponseCode(), huc.getResponseMessage());
        }
      } catch (ConnectException e) {
        String message = I18n.t("message.noConnectionToHost");
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
                           e.getMessage() + "\n" + message);
      } catch (NoRouteToHostException e) {
        String message = I18n.t("message.connectionMayBeBlockedByHostsFirewall");
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
                           e.getMessage() + "\n" + message);
      } catch (IOException e) {
        String message = I18n.t("message.http.error.forbidden");
        response.sendError(HttpServletResponse.SC_FORBIDDEN,
                           e.getMessage() + "\n"
                           + message);
      } catch (Exception e) {
        String message = I18n.t("message.http.error.internalServerError");
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           e.getMessage() + "\n" + message);
      } finally {
        IOUtils.closeQuietly(is);
        response.flushBuffer();
      }
    } finally {
      cmfEM.close();
    }
  }

  protected boolean validateRole(HttpServletResponse response, DbRole role)
  throws IOException {
    if (role == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return false;
    } else {
      return true;
    }
  }

  protected boolean validateContextLogAccess(HttpServletResponse response,
    DbRole role, RoleHandler rh, File logFile)
  throws IOException {
    if (!rh.supportsLogSearch()) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return false;
    }
    // Only the file name is checked against the role here. The directory is checked separately
    // below, so both checks are needed to confine the path to the role's log directory.
    if (!rh.isLogFileBelongsToRole(role, logFile.getName())) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return false;
    }
    String logDir = logFile.getParent();
    // The parent must equal the role's log directory exactly as a string. A relative path, or one
    // with "..", a trailing separator or a different spelling, is rejected with 400 even if it
    // resolves to the same directory.
    if ((logDir == null) || (!logFile.getParent().equals(rh.getLogDirectory(role)))) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return false;
    }
    return true;
  }

  @VisibleForTesting
  String extractJobId(File logFile) {
    List<String> components =
      Lists.newArrayList(PATH_SEPARATOR_SPLITTER.split(logFile.toString()));
    int len = components.size();
    if (len < 3) {
      throw new IllegalArgumentException("Unexpected logFile name: " + logFile);
    }
    return components.get(len - 3);
  }

  /**
   * Returns the given log file associated with the specified process. Currently
   * only two filenames can be retrieved "stdout.log" and "stderr.log".
   */
  @RequestMapping(value={"process/{processId}/logs"})
  public void
  processLogs(@PathVariable long processId,
              @RequestParam(required = true) String filename,
              HttpServletResponse response) throws IOException {
    // Only these two file names are allowed. Any other name is refused before a database lookup,
    // so it cannot reach the agent URL.
    if (!filename.equals("stderr.log") && !filename.equals("stdout.log")) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbProcess process = cmfEM.findProcess(processId);
      if (process == null) {
        String message = I18n.t("message.processInformationNotAvailable");
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY, message);
        return;
      }
      DbHost host = process.getHost();
      if (!validateHostAndAgentInfo(response, host)) {
        return;
      }
      response.setContentType("text/plain");
      processAgentResponse(readAgentUrl(processLogDownloadUrl(process, filename), false, host),
          response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the given logs for the specified role as a simple redirect
   * to log search WebUI, if log search is supported by the RoleHandler
   */
  @RequestMapping(value={"role/{roleId}/logs"})
  public ModelAndView
  roleLogs(@PathVariable long roleId,
           @RequestParam(value="startTime", required=false) Long startTime,
           HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRole(roleId);
      if (role == null) {
        String message = I18n.t("message.command.flow.work.execRoleCmd.roleNotFound");
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY, message);
        return null;
      }
      RoleHandler rh = getServiceHandlerRegistry().getRoleHandler(role);
      if (rh.supportsLogSearch()) {
        return redirectTo(roleLogDownloadUrl(role, rh, startTime));
      } else {
        return JamonModelAndView.of(new Text().makeRenderer(I18n.t("message.cantSearchRole")));
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Redirects to the URL which will perform "live tail" on the latest
   * logs for the specified role
   */
  @RequestMapping(value={"role/{roleId}/tail"})
  public ModelAndView
  roleTailLogs(@PathVariable long roleId, HttpServletResponse response)
    throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRole(roleId);
      if (role == null) {
        String message = I18n.t("message.command.flow.work.execRoleCmd.roleNotFound");
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY, message);
        return null;
      }
      RoleHandler rh = getServiceHandlerRegistry().getRoleHandler(role);
      if (rh.supportsLogSearch()) {
        return redirectTo(CmfPath.LogSearch.roleLogTailUrl(role, rh));
      } else {
        response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
          I18n.t("message.cantSearchRole"));
        return null;
      }
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value={"process/all/logs/search/api"})
  @ResponseBody
  public ServerLogSearchResponse
  searchLogsAPI(@RequestParam(value="start", required = false) String startParam,
                @RequestParam(value="end", required=false) String endParam,
                @RequestParam(value="level", required=false) String levelParam,
                @RequestParam(value="num", required=false) Integer numParam,
                @RequestParam(value="query", required=false) String queryParam,
                @RequestParam(value="roletypes", required = false) String roleTypesParam,
                @RequestParam(value="roleids", required = false) String roleIDsParam,
                @RequestParam(value="serviceids", required = false) String serviceIDsParam,
                @RequestParam(value="hostNames", required = false) String hostNamesParam,
                @RequestParam(value="requestStartTime", required = false) String requestStartTimeParam,
                @RequestParam(value="offset", required = false) Integer offsetParam,
                @RequestParam(value="timeout", required = false) String timeoutParam)
    throws IOException {
    try {
      if (offsetParam == null) {
        throw new MessageException("Search request must have integer parameters 'offset'");
      }

      // One extra result shows whether there is a next page.
      Integer numResults = numParam + offsetParam + 1;
      LogSearchFilters filters = LogSearchFilters.builder()
          .withStartTimeInMills(startParam)
          .withEndTimeInMills(endParam)
          .withLogLevel(levelParam)
          .withNumResults(numResults)
          .withQuery(queryParam)
          .withRoleTypes(roleTypesParam)
          .withRoleIds(roleIDsParam)
          .withServiceIds(serviceIDsParam)
          .withHostnames(hostNamesParam)
          .withTimeout(timeoutParam)
          .validateAndBuild();

      LogSearchEventsCollectorWriteable collector =
        logEventsFactory.create(LogSearchEventsCollectorWriteable.class);

      agentLogFetcher.searchAgentLogs(filters, collector);
      serverLogFetcher.searchServerLogs(filters, collector);

      return paginateCollectorResults(collector, requestStartTimeParam,
        startParam, numParam, offsetParam);
    } catch (IllegalArgumentException e) {
      throw new MessageException(e.getMessage());
    }
  }

  /**
   * Log search web API that performs a log search given a number of service,
   * role, and log level filters.
   */
  @RequestMapping(value={"logs/api"})
  @ResponseBody
  public ServerLogSearchResponse
  searchLogsWithFilters(@RequestParam(value="start", required=false) String startParam,
                        @RequestParam(value="end", required=false) String endParam,
                        @RequestParam(value="clusterNames", required=false)
                          String clusterNamesParam,
                        @RequestParam(value="serviceDisplayNames", required=false)
                          String serviceNamesParam,
                        @RequestParam(value="roleTypes", required=false)
                          String roleTypesParam,
                        @RequestParam("servicesIsSource")
                          boolean servicesIsSourceParam,
                        @RequestParam("agentIsSource") boolean agentIsSourceParam,
                        @RequestParam("serverIsSource") boolean serverIsSourceParam,
                        @RequestParam(value="level", required=false) String levelParam,
                        @RequestParam(value="num", required=false) Integer numParam,
                        @RequestParam(value="query", required=false) String queryParam,
                        @RequestParam(value="hostNames", required = false) String hostNamesParam,
                        @RequestParam(value="requestStartTime", required=false) String requestStartTimeParam,
                        @RequestParam(value="offset", required=false) Integer offsetParam,
                        @RequestParam(value="timeout", required=false) String timeoutParam)
    throws IOException {
    Splitter commaSplitter = Splitter.on(",");
    Collection<String> clusterNamesList;
    if (clusterNamesParam != null && ! "".equals(clusterNamesParam)) {
      // Empty entries are kept, so "a,,b" yields an empty name that matches nothing later.
      Iterable<String> clusterNames = commaSplitter.split(clusterNamesParam);
      clusterNamesList = Lists.newArrayList();
      Iterator<String> clusterIterator = clusterNames.iterator();
      while (clusterIterator.hasNext()) {
        clusterNamesList.add(clusterIterator.next());
      }
    } else {
      clusterNamesList = ImmutableList.of();
    }


    Collection<String> serviceNamesList;
    if (serviceNamesParam != null && ! "".equals(serviceNamesParam)) {
      Iterable<String> serviceNames = commaSplitter.split(serviceNamesParam);
      Iterator<String> serviceIterator = serviceNames.iterator();
      serviceNamesList = Lists.newArrayList();
      while (serviceIterator.hasNext()) {
        serviceNamesList.add(serviceIterator.next());
      }
    } else {
      serviceNamesList = ImmutableList.of();
    }

    Collection<String> roleTypesList;
    if (roleTypesParam != null && ! "".equals(roleTypesParam)) {
      Iterable<String> roleTypes = commaSplitter.split(roleTypesParam);
      Iterator<String> roleTypesIterator = roleTypes.iterator();
      roleTypesList = Lists.newArrayList();
      while (roleTypesIterator.hasNext()) {
        roleTypesList.add(roleTypesIterator.next());
      }
    } else {
      roleTypesList = ImmutableList.of();
    }

    String roleIds =
      getRoleIds(clusterNamesList, serviceNamesList, roleTypesList,
              servicesIsSourceParam, agentIsSourceParam,
                   serverIsSourceParam);

    return searchLogsAPI(startParam, endParam, levelParam, numParam,
                         queryParam, "" /* roletypes */,
                         roleIds, "" /* serviceids */,
                         hostNamesParam, requestStartTimeParam, offsetParam,
                         timeoutParam);
  }

  /**
   * Given a list of cluster names, a list of service display names, and a list
   * of role types, this will generate a list of all roleIds matchings the cluster
   * names, service names, and role types.
   *
   * Note, if any list is empty, then that list will not participate in filtering.
   *
   * If servicesSource is true, the parameters of cluster names, services names,
   * and role types will be used to filter the roles that will be included in the
   * log search.
   *
   * If agentSource or serverSource is true, the agent or server pseudo role id
   * is added to the list.
   *
   * @param clusterNames Names of clusters. If empty, all clusters will be used.
   * @param serviceNames Names of services. If empty, all services will be used.
   * @param roleTypes Types of roles containing the log search. If empty, all roles
   *                  will be used.
   * @param servicesIsSource True if cluster names, servics names, and roles types
   *                         should be used in filtering.
   * @param agentIsSource True if the agent service is the source of the log search.
   * @param serverIsSource True if the server is the source of the log search.
   * @return A string containing the list of roleIds matching the filters.
   */
  public String getRoleIds(Collection<String> clusterNames,
                                  Collection<String> serviceNames,
                                  Collection<String> roleTypes,
                                  boolean servicesIsSource,
                                  boolean agentIsSource,
                                  boolean serverIsSource) {
    List<Long> roleIds = Lists.newArrayList();
    // With servicesIsSource false, no service roles are included and only the pseudo ids can be
    // added. If every flag is false, the result is an empty string.
    if (servicesIsSource) {
      Collection<DbService> services = filterServicesByCluster(clusterNames,
          serviceNames);

      roleIds = getRoleIdsFromServicesAndRoleTypes(services, roleTypes);
    }

    // Agent and server logs are addressed by pseudo role ids.
    if (agentIsSource) {
      roleIds.add(new Long(-1L));
    }

    if (serverIsSource) {
      roleIds.add(new Long(-2L));
    }

    Joiner commaJoiner = Joiner.on(",");
    String roleString = commaJoiner.join(roleIds);

    return roleString;
  }

  /**
   * Returns all services objects matching the specified service and cluster
   * name filters.
   * @param clusterNames Names of clusters to search within. If this list is
   *                     empty, all services matching service name will be
   *                     returned.
   * @param serviceNames Names of services to look for. If this list is empty,
   *                     all services matching cluster name will be returned.
   * @return The list of all services matching the cluster name and service name
   *         filters.
   */
  Collection<DbService> filterServicesByCluster(Collection<String> clusterNames,
                                                       Collection<String> serviceNames) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      Collection<DbCluster> clusters = Lists.newArrayList();
      Collection<DbService> services = Lists.newArrayList();

      if (clusterNames.isEmpty()) {
        Collection<DbCluster> allClusters = cmfEM.findAllClusters();
        clusters = Humanize.sortClusters(allClusters);
      } else {
        for (String name : clusterNames) {
          // A cluster name that is not found adds whatever findClusterByName returns to the list.
          clusters.add(cmfEM.findClusterByName(name));
        }
        clusters = Humanize.sortClusters(clusters);
      }

      if (serviceNames.isEmpty()) {
        for (DbCluster cluster : clusters) {
          Collection<DbService> clusterServices = cmfEM.findServicesInCluster(cluster);
          services.addAll(clusterServices);
        }
      } else {
        for (String name : serviceNames) {
          // A service name that is not found makes service.getCluster() throw here, unless the
          // cluster list is empty. In that case the result of findServiceByName is added as
          // returned.
          DbService service = cmfEM.findServiceByName(name);
          // With cluster names given, named services outside those clusters are skipped. With no
          // cluster names given, every named service is kept.
          if (!clusterNames.isEmpty() && (!clusters.contains(service.getCluster()))) {
            continue;
          }
          services.add(service);
        }
      }

      services = Humanize.sortServices(services);

      return services;
    } finally {
      cmfEM.close();
    }
  }

  List<Long> getRoleIdsFromServicesAndRoleTypes(Collection<DbService> services,
                                                       Collection<String> roleTypes) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<Long> roleIds = Lists.newArrayList();
      for (DbService service : services) {
        Collection<DbRole> serviceRoles = cmfEM.findRolesByService(service);
        for (DbRole role : serviceRoles) {
          // An empty roleTypes collection means every role of each service is included.
          if ((!roleTypes.isEmpty()) && (!roleTypes.contains(role.getRoleType()))) {
            continue;
          }
          roleIds.add(role.getId());
        }
      }
      return roleIds;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns results from the collector edited in a manner suitable to be sent
   * back to the front end, possibly split into multiple pages.
   * @param collector The collector with the final log results.
   * @param requestTime This value is not used during processing outside of
   * being returned with the results. It is useful for the user-side JavaScript
   * to know when the request was made, so it can ignore responses that return
   * after a more recent request was sent to the server.
   * @param startTime Used to display the start time in the results pane.
   * @param pageSize This number of results is sent back to the web interface.
   */
  @VisibleForTesting
  ServerLogSearchResponse
  paginateCollectorResults(
      LogSearchEventsCollector collector, String requestTime,
      String startTime, int pageSize, int offset) {
    ServerLogSearchResponse sr =
      slsrFactory.create(ServerLogSearchResponse.class, requestTime, startTime, collector);
    int nextPageOffset = 0;

    List<LogSearchEvents.LogEvent> results = sr.getResults();
    // Results are fetched with size offset+pageSize+1, so more than pageSize+offset entries means
    // a next page exists. The next page starts at the time of the entry at index pageSize+offset.
    // It skips as many entries as share that time just before it. Example: pageSize 3 with times
    // 1,2,2,2 gives start time 2 and next offset 2. The loop indexes from pageSize+offset, so it
    // matches page boundaries for any offset.
    if (results.size() > (pageSize + offset)) {
      sr.setNextPageStartTime(results.get(pageSize + offset).time);
      for (int prevResultIndex = pageSize + offset - 1; prevResultIndex >= 0; prevResultIndex--) {
        if (!results.get(pageSize + offset).time.equals(results.get(prevResultIndex).time)) {
          break;
        }
        nextPageOffset++;
      }

      sr.setNextPageOffset(nextPageOffset);
      sr.setNewResults(results.subList(0 + offset, pageSize + offset));
    } else {
      sr.setNewResults(results.subList(0 + offset, results.size()));
    }

    String localizedTitleLabel;
    sr.setCurrentPageOffset(offset);
    // The singular label is chosen by the total number of fetched results, not by the size of the
    // returned page.
    if (results.size() == 1) {
      localizedTitleLabel = "label.numResults.singular";
    } else {
      localizedTitleLabel = "label.numResults.plural";
    }
    sr.setLocalizedTitle(I18n.t(localizedTitleLabel));
    return sr;
  }

  private boolean isAgentRoleId(Long roleId) {
    // Compares a boxed Long with a long, so the value is unboxed and a null roleId throws a
    // NullPointerException. The value -1 is the agent pseudo role id that getRoleIds emits.
    return roleId == -1L;
  }

  private boolean isCMServerRoleId(Long roleId) {
    // The value -2 is the server pseudo role id that getRoleIds emits. Like isAgentRoleId, it
    // throws on a null roleId.
    return roleId == -2L;
  }

  /**
   * Reads the given agent URL using the log read timeout.
   */
  @VisibleForTesting
  ConnectionUtils.AgentResponse readAgentUrl(String url, boolean compressed,
                                             DbHost host) {
    // Uses the one-minute log read timeout rather than the default read timeout that downloadLog2
    // uses for its own connection.
    return ConnectionUtils.readAgentUrlWithTimeouts(url, compressed,
      host.getHeartbeat(), LOGS_READ_TIMEOUT);
  }
}
