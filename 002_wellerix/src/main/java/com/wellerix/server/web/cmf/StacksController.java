/*
 * Lets a role's Java stacks log be fetched from the agent on its host. Static helpers work out the
 * log file path from the role's configuration and build agent URLs: download_log for one file, and
 * compressed_stacks_logs for a zip bundle capped by the retention setting. Two request handlers
 * open a read-only entity manager transaction, check the role and host, fetch the agent URL and
 * stream the bytes into the servlet response. When a helper cannot compute something it returns
 * null, and the handlers turn that into a MessageException. Each handler closes the entity manager
 * in a finally block.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StacksLogFileEvaluator;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Utilities for dealing with Java stacks logs.
 */
@Controller
@RequestMapping({"/*"})
public class StacksController extends WebController
{
  
  protected static final Logger LOG = LoggerFactory.getLogger(StacksController.class);
  // Wraps LOG in ThrottlingLogger with a five-minute Duration. It is used for the failed path
  // lookup and the missing heartbeat messages.
  protected static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(5));
  
  /**
   * Get the path of a role's stacks log file.
   *
   * @return the path (absolute or relative), or null if it could not be computed.
   */
  private static String getStacksLogFilePath(ServiceDataProvider sdp, DbRole role)
  {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(role);
    
    DbService service = role.getService();
    // The role handler, the service handler and the role's configs are all needed by
    // StacksLogFileEvaluator to resolve the path.
    RoleHandler roleHandler = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(service);
    try {
      Map<String, Object>  configs = HandlerUtil.getConfigs(serviceHandler, service, role, roleHandler);
      return StacksLogFileEvaluator.getStacksLogFile(sdp, service, role, roleHandler, configs);
    } catch (Exception e) {
      // Any exception, including one thrown while gathering configs, is logged with the role name
      // and turned into a null result instead of being passed up.
      THROTTLED_LOG.error("Could not determine stacks log file for " + role.getName(),
                          e);
      return null;
    }
  }
  
  /**
   * @param sdp service data provider, not null
   * @param role the role, not null
   * @return the URL to download the log, or null if this cannot be computed.
   */
  public static String stacksLogDownloadUrl(ServiceDataProvider sdp, DbRole role)
  {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(role);
    
    String path = getStacksLogFilePath(sdp, role);
    if (path == null) {
      return null;
    }
    
    // The agent URL comes from the host's heartbeat, so a host with no heartbeat yet gives no
    // download URL.
    DbHostHeartbeat hostHeartbeat = role.getHost().getHeartbeat();
    if (hostHeartbeat == null) {
      THROTTLED_LOG.info("No heartbeat for host " + role.getHost().getName());
      return null;
    }
    
    // Asks for the whole file (onlyTail false) with compression on, with both flags passed as the
    // strings "false" and "true".
    ImmutableMap<String, Object> params = ImmutableMap.of("path",     path,
                                                          "onlyTail", Boolean.toString(false),
                                                          "compress", Boolean.toString(true));
    HostStatus status = hostHeartbeat.getHostStatus();
    // The endpoint name is appended directly to the agent URL from the heartbeat's host status,
    // and buildGetUrl adds the parameters.
    return CmfPath.buildGetUrl(status.getAgentUrl() + "download_log", params);
  }
  
  /**
   * This method supports viewing the Java stacks log directly in the browser.
   */
  @RequestMapping({"stacks/{roleId}/viewLog"})
  public void roleStacksViewLog(@PathVariable long roleId, HttpServletResponse response)
          throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The role and host are read inside a read-only transaction that is rolled back; finally
      // closes the entity manager on every path.
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      DbHost host = role.getHost();
      
      // If the host or agent check fails, the handler stops here without fetching anything.
      if (!validateHostAndAgentInfo(response, host)) return;
      
      String url = stacksLogDownloadUrl(getServiceDataProvider(), role);
      if (url == null) {
        throw new MessageException("Could not determine stacks log download URL.");
      }
      ConnectionUtils.AgentResponse agentResponse = ConnectionUtils.readAgentUrl(url, true, host.getHeartbeat());
      try {
        // There are three outcomes. On success the agent bytes stream as plain text. If the file
        // is missing, a NoStacksLog page is rendered, linking to the stacks collection settings
        // and the host's agent log and encoded as UTF-8. Any other failure becomes an error
        // carrying the agent's response code and message.
        if (agentResponse.succeeded()) {
          response.setContentType("text/plain");
          ByteStreams.copy(agentResponse.inputStream
                               , response.getOutputStream());
        } else {
          if (agentResponse.fileNotFound()) {
            response.setContentType("text/html");
            String  page = new NoStacksLog().makeRenderer(getURLForStacksCollectionConfigs(role),
                                                              CmfPath.Host.buildAgentLogURL(role
                                                                                                .getHost().getId())).asString();
            response.getOutputStream().write(page.getBytes(Charset.forName("UTF-8")));
          } else {
            response.setContentType("text/plain");
            response.sendError(agentResponse.responseCode
                               , agentResponse.message);
          }
        }
      } finally {
        // Whichever branch ran, the agent stream is closed and the response buffer is flushed.
        IOUtils.closeQuietly(agentResponse.inputStream);
        response.setStatus(200);
        response.flushBuffer();
      }
    } finally {
      cmfEM.close();
    }
  }
  
  // Holds what a caller needs to proxy the bundle: the agent URL with its query, the download file
  // name and the content type. The constructor rejects nulls in all three.
  public static class StacksLogBundleDownloadData
  {
    
    public StacksLogBundleDownloadData(String agentUrl, String filename, String contentType)
    {
      Preconditions.checkNotNull(agentUrl);
      Preconditions.checkNotNull(filename);
      Preconditions.checkNotNull(contentType);
      this.agentUrl = agentUrl;
      this.filename = filename;
      this.contentType = contentType;
    }
    
    public final String agentUrl;
    public final String filename;
    public final String contentType;
  }
  
  /**
   *
   * @param sdp Service data
   * @param role Role to get the stacks for.
   * @return A data structure with the data to download the stacks log bundle, or
   *         null if it cannot be computed.
   */
  public static StacksLogBundleDownloadData stacksLogsBundleDownload(ServiceDataProvider sdp, DbRole role)
  {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(role);
    
    String path = getStacksLogFilePath(sdp, role);
    if (path == null) {
      return null;
    }
    
    RoleHandler roleHandler = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    Long retainedBytes;
    try {
      // The byte cap is the role's STACKS_COLLECTION_DATA_RETENTION value; a parse failure is
      // rethrown unchecked instead of returning null.
      retainedBytes = roleHandler.getConfigSpec()
                                 .getParam(CommonParamSpecs.STACKS_COLLECTION_DATA_RETENTION)
                                 .extract(role);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    
    Map<String, Object> params = Maps.newHashMap();
    params.put("max_bytes",       retainedBytes);
    params.put("stacks_filename", path);
    // The file name is the log path plus ".zip". For example, path "/var/log/x/stacks" gives
    // "/var/log/x/stacks.zip", which keeps the directory part.
    HostStatus status = role.getHost().getHeartbeat().getHostStatus();
    return new StacksLogBundleDownloadData(CmfPath.buildGetUrl(status.getAgentUrl() +
                                                                   "compressed_stacks_logs", params),
                                               path + ".zip",
                                               "application/zip");
  }
  
  /**
   * This method supports downloading the compressed bundle of Java stacks logs.
   */
  @RequestMapping({"stacks/{roleId}/downloadLogs"})
  public void roleStacksDownloadLogs(@PathVariable long roleId, HttpServletResponse response)
          throws Exception
  {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      DbHost host = role.getHost();
      
      if (!validateHostAndAgentInfo(response, host)) return;
      
      StacksLogBundleDownloadData data = stacksLogsBundleDownload(getServiceDataProvider(), role);
      if (data == null) {
        throw new MessageException("Could not determine stacks log bundle download URL.");
      }
      URL url = new URL(data.agentUrl);
      InputStream is = null;
      try {
        // Opens the connection directly instead of through readAgentUrl, so the HTTP status and
        // each connection exception can be mapped to a response separately.
        HttpURLConnection conn = (HttpURLConnection)ConnectionUtils.getAgentUrlConnection(url,
                                                                                          host.getHeartbeat(),
                                                                                          UrlUtil.DEFAULT_CONNECTION_TIMEOUT,
                                                                                          UrlUtil.DEFAULT_READ_TIMEOUT,
                                                                                          ImmutableMap.of());
        // Content type, the attachment header and the status are set before any body bytes are
        // copied, because headers cannot be changed once the response is committed.
        if (conn.getResponseCode() == 200) {
          response.setContentType(data.contentType);
          response.addHeader("Content-disposition",
                                 "attachment; filename=\"" + data.filename + "\"");
          response.setStatus(200);
          is = conn.getInputStream();
          ByteStreams.copy(is, response.getOutputStream());
        } else {
          // Any agent status other than 200 is reported to the browser as 502.
          response.sendError(502);
        }
      } catch(final ConnectException e) {
        String message = I18n.t("message.noConnectionToHost");
        response.sendError(502, e.getMessage() + "\n" + message);
      } catch(final NoRouteToHostException e) {
        String message = I18n.t("message.connectionMayBeBlockedByHostsFirewall");
        response.sendError(502, e.getMessage() + "\n" + message);
      } catch(final IOException e) {
        String message = I18n.t("message.http.error.forbidden");
        response.sendError(403, e.getMessage() + "\n" + message);
      } catch(final Exception e) {
        String message = I18n.t("message.http.error.internalServerError");
        response.sendError(500, e.getMessage() + "\n" + message);
      } finally {
        // is stays null when the connection failed or returned a non-200 status; closeQuietly
        // accepts null.
        IOUtils.closeQuietly(is);
        response.flushBuffer();
      }
    } finally {
      cmfEM.close();
    }
  }
  
  // The link depends only on ALL_STACKS_COLLECTION, so every role gets the same settings dialog
  // URL; role is only checked for null.
  private String getURLForStacksCollectionConfigs(DbRole role)
  {
    Preconditions.checkNotNull(role);
    return CmfPath.GenericConfig.buildUrlForDialog(CommonConfigOperation.ALL_STACKS_COLLECTION);
  }
}
