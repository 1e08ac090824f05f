/*
 * Collects Navigator dashboard diagnostic data into the archive by fetching it over HTTP from the
 * NAVIGATORMETASERVER management role. The constructor looks up that role's id once. Each archive
 * run opens its own read-only, rollback-only entity manager, reloads the role by id and hands it
 * to internalArchive. internalArchive resolves the role's base URL, appends the bundle API path
 * and issues a GET. It writes either the response body to navigator-dashboard.zip or a one-line
 * explanation to error.txt, both under a navigator-dashboard directory, and each failure branch
 * logs a warning instead of propagating.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.NavigatorMetadataClientConfigsEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigatorDashboardArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger (
      NavigatorDashboardArchiver.class);

  private static final String NAVIGATOR_DASHBOARD_BUNDLE_API =
      "/api/v12/diagnosticbundle/bundledata";

  /**
   * Package-visible, non-final message prefixes; internalArchive combines each with the URL or
   * role name before logging it and writing it to error.txt.
   */
  @VisibleForTesting
  static String NO_CONTENT_ERROR_MESSAGE = "No content received from";
  @VisibleForTesting
  static String RESPONSE_ERROR_MESSAGE = "Error querying";
  @VisibleForTesting
  static String COMMUNICATION_ERROR_MESSAGE = "Not able to communicate " +
      "with url";
  @VisibleForTesting
  static String PREFIX_RETRIEVAL_ERROR_MESSAGE = "Prefix for Navigator " +
      "url is null";
  @VisibleForTesting
  static String URL_ERROR_MESSAGE = "Not able to either get the Navigator url " +
      "or make request to Navigator url";
  @VisibleForTesting
  static String NO_ROLE_ERROR_MESSAGE = "No NAVIGATORMETASERVER role found";

  /**
   * Id of the single NAVIGATORMETASERVER role found at construction, or null when none exists;
   * only the id is kept, and the role is reloaded in each archive run's own entity manager.
   */
  private final Long navigatorMetadataRoleId;

  protected NavigatorDashboardArchiver(File archiveDir, CmfEntityManager em,
      ServiceDataProvider sdp) {
    super(archiveDir, sdp);

    // Guava's getOnlyElement throws when more than one role of this type is returned, so
    // construction fails in that case.
    List<DbRole> navigatorMetadataRoles = em.findRolesByType(
        "MGMT",
        MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());

    if (navigatorMetadataRoles == null || navigatorMetadataRoles.isEmpty()) {
      navigatorMetadataRoleId = null;
    } else {
      navigatorMetadataRoleId = Iterables.getOnlyElement(navigatorMetadataRoles)
          .getId();
    }
  }

  @Override
  protected void archive() {
    // The transaction is begun for rollback and read-only, so nothing looked up here is committed;
    // closeQuietly releases the manager even when internalArchive throws, and a close failure
    // cannot hide that exception.
    CmfEntityManager cmfEM =
        new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      internalArchive(cmfEM);
    } finally {
      IOUtils.closeQuietly(cmfEM);
    }
  }

  @VisibleForTesting
  void internalArchive(CmfEntityManager cmfEM) {
    // A null id, or a null result from findRole, leads to the no-role branch at the end of this
    // method.
    DbRole navigatorMetadataRole = (navigatorMetadataRoleId == null) ? null :
        cmfEM.findRole(navigatorMetadataRoleId);

    if (navigatorMetadataRole != null) {
      try {
        // get the URL queried to get the data from the Navigator model
        URL prefixUrl = getNavigatorDashboardPrefixUrl(navigatorMetadataRole);
        if (prefixUrl != null) {
          // construct full URL
          String navigatorMetadataUrlString =
              prefixUrl.toString() + NAVIGATOR_DASHBOARD_BUNDLE_API;
          LOG.info("Navigator Dashboard Data API URL= " + navigatorMetadataUrlString);
          try {
            // send the request and get the response
            HttpClient client = getHttpClient(prefixUrl);
            HttpResponse response = getHttpResponse(navigatorMetadataUrlString,
                client);
            // Only 200 counts as success; 204 gets its own message, and any other status, e.g.
            // 500, is recorded with its full status line, as in "Error querying <url>: HTTP/1.1
            // 500 Internal Server Error."
            if (response.getStatusLine().getStatusCode() !=
                Response.Status.OK.getStatusCode()) {
              if(response.getStatusLine().getStatusCode() ==
                      Response.Status.NO_CONTENT.getStatusCode()) {
                String message = String.format("%s: %s",
                    NO_CONTENT_ERROR_MESSAGE, navigatorMetadataUrlString);
                LOG.warn(message);
                addToArchive(getProblemsFileName(), message);
              }
              else {
                String message = String.format("%s %s: %s.",
                    RESPONSE_ERROR_MESSAGE, navigatorMetadataUrlString,
                    response.getStatusLine().toString());
                LOG.warn(message);
                addToArchive(getProblemsFileName(), message);
              }
            }
            else {
              // The response body stream is passed straight to addToArchive as the zip entry's
              // content.
              addToArchive(getGoodFileName(), response.getEntity().getContent());
            }
          } catch (IOException e) {
            // Reached when executing the request fails with an IOException, such as a refused
            // connection or a timeout.
            String message = String.format("%s: %s",
                COMMUNICATION_ERROR_MESSAGE, navigatorMetadataUrlString);
            LOG.warn(message, e);
            addToArchive(getProblemsFileName(), message);
          }
        } else {
          String message = String.format("%s:, %s", PREFIX_RETRIEVAL_ERROR_MESSAGE,
              MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
          LOG.warn(message);
          addToArchive(getProblemsFileName(), message);
        }
      } catch(Exception e) {
        // Catches MalformedURLException and ParamParseException from the URL lookup, plus any
        // runtime failure, e.g. while creating the client, so the problem is recorded instead of
        // thrown.
        String message = String.format("%s: %s",
            URL_ERROR_MESSAGE, MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
        LOG.warn(message, e);
        addToArchive(getProblemsFileName(), message);
      }
    } else {
      LOG.warn(NO_ROLE_ERROR_MESSAGE);
      addToArchive(getProblemsFileName(), NO_ROLE_ERROR_MESSAGE);
    }
  }

  @VisibleForTesting
  HttpClient getHttpClient(URL prefixUrl) {
    // The SSL flag and port are taken from the prefix URL; the connect and read timeouts use the
    // shared defaults, cast to int milliseconds.
    return Util.getHttpClient(AppContext.getBeanByClass(SslHelper.class),
        Util.isSSLEnabled(prefixUrl), prefixUrl.getPort(),
        (int)UrlUtil.DEFAULT_CONNECTION_TIMEOUT.getMillis(),
        (int)UrlUtil.DEFAULT_READ_TIMEOUT.getMillis());
  }

  /**
   * Builds the archive entry path under the navigator-dashboard directory with the platform
   * separator, e.g. navigator-dashboard/error.txt on Unix-like systems.
   */
  private String getFileName(String fileName) {
    StringBuilder sb = new StringBuilder();
    sb.append("navigator-dashboard");
    sb.append(File.separatorChar);
    sb.append(fileName);
    return sb.toString();
  }

  private String getGoodFileName() {
    return getFileName("navigator-dashboard.zip");
  }

  private String getProblemsFileName() {
    return getFileName("error.txt");
  }

  /**
   * Resolves the role's server URL from its configuration using the server URL property name, port
   * and SSL-enabled parameters. A null role, or no URL produced, returns null, which
   * internalArchive reports as a prefix problem.
   */
  @VisibleForTesting
  URL getNavigatorDashboardPrefixUrl(DbRole navigatorMetadataRole)
      throws MalformedURLException, ParamParseException {
    if (navigatorMetadataRole == null) {
      return null;
    }
    URL prefixUrl =
        NavigatorMetadataClientConfigsEvaluator.getRoleUrl(navigatorMetadataRole,
            ClientProperties.SERVER_URL.getName(),
            NavMetaServerParams.SERVER_PORT, NavMetaServerParams.SSL_ENABLED);
    if (prefixUrl == null) {
      return null;
    }
    return prefixUrl;
  }

  @VisibleForTesting
  HttpResponse getHttpResponse(String urlString, HttpClient client)
      throws IOException {
    // Sends a plain GET with no extra headers; the caller checks the status and reads the entity.
    HttpGet request = new HttpGet(urlString);
    HttpResponse response = client.execute(request);
    return response;
  }
}
