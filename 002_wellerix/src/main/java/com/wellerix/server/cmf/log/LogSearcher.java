package com.wellerix.server.cmf.log;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSearcher {

  private static final Logger LOG = LoggerFactory.getLogger(LogSearcher.class);

  /**
   * Margin added to the agent timeout so the agent's search ends before the local read timeout.
   */
  private static final int MIN_SEARCH_TIMEOUT = 500; // milliseconds

  public enum LogFileType {
    LOG4J,
    LOGBACK,
    HTTPD,
    HUE,
    GLOG,
    TEXT,
    OTHER,    // log files with unknown format
    // roles without logs
    NONE
   }

  /**
   * Returns the query string with proper attributes encoded as URL parameters
   * @param startTime
   * @param endTime
   * @param logLevel
   * @param query
   * @return the query string with proper attributes encoded as URL params
   */
  public static String makeAgentQuery(Long startTime, Long endTime, String logLevel,
      String query, Long roleResultLimit, Long totalByteLimit) {
    // ImmutableMap rejects null values, so startTime and endTime must be non-null.
    final ImmutableMap.Builder<String, Object> params =
      ImmutableMap.<String, Object>builder()
      .put("start_time", startTime)
      .put("end_time", endTime);

    if (logLevel != null) {
      params.put("log_level", logLevel);
    }
    if (query != null) {
      params.put("query", query);
    }
    if (roleResultLimit != null) {
      params.put("role_result_limit", roleResultLimit);
    }
    // totalByteLimit is added to the query when given.
    if (totalByteLimit != null) {
      params.put("total_byte_limit", totalByteLimit);
    }
    return "?" + CmfPath.buildQueryString(params.build());
  }

  /**
   * Builds a map of hosts to the LogInfo needed to search on those hosts, based
   * on the given roles.
   */
  public static Map<DbHost, Set<LogInfo>> getSearchParams(
      ServiceHandlerRegistry shr, List<DbRole> roles)
  {
    Map<DbHost, Set<LogInfo>> searchParams = new HashMap<DbHost, Set<LogInfo>>();
    for (DbRole role : roles) {
      LogInfo logInfo = getLogInfo(shr, role);
      // Roles without a log directory or file pattern are left out of the search.
      if (logInfo == null) {
        continue;
      }
      DbHost host = role.getHost();
      // Hosts with no heartbeat are skipped because their agent URL comes from the heartbeat.
      if (host.getHeartbeat() == null) {
        LOG.warn("No heartbeat for host {}, skipping in log search for role {} ", host.getName(), role.getName());
        continue;
      }
      // Paths are grouped per host; a duplicate path collapses because LogInfo equality is by
      // path.
      if (searchParams.containsKey(host)) {
        searchParams.get(host).add(logInfo);
      } else {
        Set<LogInfo> logs = Sets.newHashSet();
        logs.add(logInfo);
        searchParams.put(host, logs);
      }
    }
    return searchParams;
  }

  private static LogInfo getLogInfo(ServiceHandlerRegistry shr, DbRole role) {
    Preconditions.checkNotNull(role);

    String logPath = getLogPath(shr, role);
    if (logPath == null) {
      return null;
    }
    RoleHandler rh = shr.getRoleHandler(role);
    String logDir = rh.getLogDirectory(role);
    return new LogInfo(logPath, logDir, rh.getLogFileType(), role.getId(),
        rh.getRoleName());
  }

  private static String getLogPath(ServiceHandlerRegistry shr, DbRole role) {
    RoleHandler rh = shr.getRoleHandler(role);
    String logDir = rh.getLogDirectory(role);
    String logFileName = rh.getLogFileNameSearchPattern(role);
    if (logDir == null || logFileName == null) {
      return null;
    }
    return new File(logDir, logFileName).toString();
  }

  /**
   * @param host The host for log search
   * @param baseQueryString The query string containing the query, start and end
   *                        time stamps
   * @param logs The information about all the logs to be searched on a single host
   * @param searchTimeout The search timeout in milliseconds on the agent
   * @return The log search input stream returned from the agent
   * @throws IOException
   */
  public static InputStream searchLogsCompressed(DbHost host, String baseQueryString,
                                                 Set<LogInfo> logs, Integer searchTimeout) throws IOException {
    return getLogSearchInputStream(host, baseQueryString, logs, searchTimeout,
        "search_logs_compressed");
  }

  private static InputStream getLogSearchInputStream(DbHost host, String baseQueryString,
                                                     Set<LogInfo> logs,
                                                     Integer searchTimeout,
                                                     String route) throws IOException {
    final DbHostHeartbeat hb = host.getHeartbeat();
    // Returns null rather than throwing when the agent address is unknown, so callers must handle
    // null.
    if (hb == null || hb.getHostStatus() == null) {
      LOG.warn("No heartbeat for host {}, cannot search logs", host);
      return null;
    }

    StringBuilder mainSB = new StringBuilder(baseQueryString);
    // Paths, types and role ids are built as parallel comma lists in the same order, so the agent
    // can match entry i of each.
    StringBuilder logTypesSB = new StringBuilder("&log_types=");
    StringBuilder roleIdsSB = new StringBuilder("&role_ids=");

    mainSB.append("&log_paths=");
    Iterator<LogInfo> logPathsIter = logs.iterator();
    // The first next() runs unchecked, so an empty set throws NoSuchElementException; callers must
    // pass at least one log.
    while (true) {
      LogInfo logInfo = logPathsIter.next();
      mainSB.append(URLEncoder.encode(logInfo.getPath(), "UTF-8"));
      logTypesSB.append(URLEncoder.encode(logInfo.getType().name(), "UTF-8"));
      // roleId must be non-null or toString throws.
      roleIdsSB.append(URLEncoder.encode(logInfo.getRoleId().toString(), "UTF-8"));
      if (!logPathsIter.hasNext()) {
        break;
      }
      mainSB.append(",");
      logTypesSB.append(",");
      roleIdsSB.append(",");
    }
    mainSB.append(logTypesSB.toString());
    mainSB.append(roleIdsSB.toString());
    // searchTimeout must be non-null; it is unboxed for the read timeout below.
    mainSB.append("&search_timeout=").append(URLEncoder.encode(searchTimeout.toString(), "UTF-8"));

    String fullQuery = mainSB.toString();

    final String agentURL = hb.getHostStatus().getAgentUrl().toString();
    String queryURL = agentURL + route + fullQuery;
    LOG.debug("Making request for logs to agent with URL: " + queryURL);
    final URL url = new URL(queryURL);
    InputStream response = ConnectionUtils
        .readAgentUrlWithTimeouts(
            url,
            hb,
            // add 500ms to the search timeout so that the search timeout
            // expires on the agent before the read timeout here
            new Duration(searchTimeout + MIN_SEARCH_TIMEOUT));

    return response;
  }
}
