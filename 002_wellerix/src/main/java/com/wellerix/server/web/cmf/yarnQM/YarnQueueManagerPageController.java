package com.wellerix.server.web.cmf.yarnQM;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.RoleConfigGroupInfo;
import com.wellerix.server.web.cmf.ServiceInfo;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Queue Manager page controller.
 *
 * <p>Renders the outer Queue Manager page and proxies two sub-paths to the Queue Manager webapp:</p>
 * <ol>
 * <li>{@link #QUEUEMANAGER_API_PATH}: the Queue Manager REST API, forwarded to the root URL of the webapp;</li>
 * <li>{@link #QUEUEMANAGER_DEFAULT_PATH}: the Queue Manager web UI and its resources, forwarded to the
 * {@code queue-manager/} path of the webapp.</li>
 * </ol>
 */
@Controller
@RequestMapping("/*")
public class YarnQueueManagerPageController extends WebController {
  /**
   * The role type of the Queue Manager webapp role.
   */
  private static final String QUEUEMANAGER_WEBAPP_ROLE_TYPE = "QUEUEMANAGER_WEBAPP";

  /**
   * The path for the page/content for the Queue Manager UI.
   */
  private static final String QUEUEMANAGER_DEFAULT_PATH = "queue-manager";

  /**
   * The path for the REST API of Queue Manager.
   */
  private static final String QUEUEMANAGER_API_PATH = "queue-manager-api";

  /**
   * Session attribute prefix (followed by the cluster name or ID) to cache the Queue Manager URL.
   */
  private static final String SESSION_ATTRIBUTE_NAME_FOR_YARN_QM_URL = "SESSION_ATTRIBUTE_NAME_FOR_YARN_QM_URL";

  /**
   * URI: Rendering the page for Queue Manager, given a cluster name or ID.
   */
  @RequestMapping("clusters/{clusterNameOrId}/yarnQMPage")
  public ModelAndView renderQueueManagerOuterPage(@PathVariable String clusterNameOrId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Construct an ImmutableMap to be bound to CMF's wrapper page for Queue Manager.
      final DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterNameOrId);
      // Before CDH 7.2.7 viewing the page requires service-config authority; later versions let
      // any user view it, with canModify deciding edit rights.
      if (Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_2_7.contains(cluster.getCdhVersion())) {
        verifyUserAnyAuth(cluster, "AUTH_SERVICE_CONFIG");
      }

      boolean canModify = hasAnyAuth(cluster, "AUTH_SERVICE_CONFIG");
      ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<String, Object>();
      builder.put("cluster", new ClusterInfo(cluster));
      // The iframeUrl points to "<cluster prefix>/QUEUEMANAGER_DEFAULT_PATH/".
      builder.put("iframeUrl", CmfPath.to(CmfPath.Type.PREFIX_WITH_NAME, cluster) +
          QUEUEMANAGER_DEFAULT_PATH + "/");
      builder.put("canModify", canModify);
      builder.put("cmUrl", CMURLEvaluator.getCmUrl(cmfEM, false));

      // Stays empty when YARN is absent or no ResourceManager is running, giving an empty
      // "yarnResourceManagerUrl".
      List<String> yarnRMUrls = Lists.newLinkedList();
      // Collect the URLs of all running YARN ResourceManagers.
      DbRoleConfigGroup yarnRMGroup = getRMConfigGroup(cmfEM, cluster);
      if (yarnRMGroup != null) {
        builder.put("yarnResourceManagerGroup", new RoleConfigGroupInfo(yarnRMGroup));
        Set<DbRole> yarnRMs = yarnRMGroup.getRoles();
        if (!yarnRMs.isEmpty()) {
          for (DbRole yarnRM : yarnRMs) {
            if (ProcessState.RUNNING.equals(yarnRM.getProcessState())) {
              yarnRMUrls.add(getHostNameAndPortUrlForResourceManager(yarnRM));
            }
          }
        }
      }
      // Always put, even when empty, so the page parameter is never missing.
      builder.put("yarnResourceManagerUrl", Joiner.on(',').join(yarnRMUrls));

      // YARN_QM service dependency:
      DbService yarnQMService = getService(cmfEM, cluster, "QUEUEMANAGER");
      if (yarnQMService != null) {
        // Queue Manager is optional in a cluster, so proceed only if it is currently on the cluster.
        builder.put("queueManagerService", new ServiceInfo(yarnQMService));
        builder.put("queueManagerApiUrl", getQueueManagerApiUrl(yarnQMService));
      }

      SimplePage page = JSPageController.getSimplePage("cloudera/cmf/yarnQM/YarnQueueManagerPage");
      page.setParameters(builder.build());
      page.setPageClass("cui-wizard-page");

      return JamonModelAndView.of(page.makeRenderer());

    } catch (final MalformedURLException ex) {
      // The only checked failure here comes from building the CM URL; it is wrapped for display as
      // a page message.
      throw new MessageException(ex);
    } finally {
      // Closed in every case; the transaction was opened read-only for rollback, so nothing is
      // committed.
      cmfEM.close();
    }
  }

  /**
   * URI: Rendering the UI resources for the Queue Manager webapp.
   *
   * The request path after {@code queue-manager/} is forwarded to the same path on the Queue Manager webapp.
   * The webapp URL is regenerated when the root of the UI is requested.
   */
  @RequestMapping("clusters/{clusterNameOrId}/queue-manager/**")
  public void renderQMUIResources(HttpSession session,
                                  @PathVariable String clusterNameOrId,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws IOException {
    String pathInfo = removePrefixPath(request.getPathInfo(), QUEUEMANAGER_DEFAULT_PATH);
    // An empty remainder means the UI root was requested, so the cached webapp URL is rebuilt;
    // resource requests reuse the session value.
    String rootUrl = getHostAndPortUrlFromSession(session, clusterNameOrId, "".equals(pathInfo));
    renderQMResources(rootUrl + QUEUEMANAGER_DEFAULT_PATH + "/" + pathInfo, request, response);
  }


  /**
   * URI: queue-manager-api REST request
   *
   * Joins the Queue Manager root URL with the REST request path and query, and forwards
   * the request to the Queue Manager REST API.
   */
  @RequestMapping("clusters/{clusterNameOrId}/queue-manager-api/**")
  public void renderQMAPIResources(HttpSession session,
                                   @PathVariable String clusterNameOrId,
                                   HttpServletRequest request,
                                   HttpServletResponse response) throws IOException {
    String pathInfo = removePrefixPath(request.getPathInfo(), QUEUEMANAGER_API_PATH);
    String queryString = request.getQueryString();
    if (!StringUtils.isEmpty(queryString)) {
      // The query string is forwarded only for API requests; UI resource requests forward the path
      // alone.
      pathInfo += "?" + queryString;
    }
    String rootUrl = getHostAndPortUrlFromSession(session, clusterNameOrId, false);
    renderQMResources(rootUrl + pathInfo, request, response);
  }

  /**
   * Forwards the request to the YARN Queue Manager server.
   */
  private void renderQMResources(String url,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
    Preconditions.checkNotNull(url);
    SslContextFactory sslContextFactory = null;
    // An SSL context is supplied only for https targets; plain http forwards with a null factory.
    if (url.startsWith("https:")) {
      sslContextFactory = ConnectionUtils.getSSLContextFactory();
    }
    SimpleHttpsProxy.forward(sslContextFactory, url, request, response);
  }

  private String getHostAndPortUrlFromSession(HttpSession session, String clusterNameOrId, boolean regenerate) {
    // Cached per session under the prefix plus the cluster name or ID as given, so a cluster
    // reached by name and by ID gets two separate entries.
    Object yarnQMUrl = session.getAttribute(SESSION_ATTRIBUTE_NAME_FOR_YARN_QM_URL + clusterNameOrId);
    // Authorization is checked only on this path; a request served from the cache skips the lookup
    // and the version-gated check.
    if (yarnQMUrl == null || regenerate) {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        final DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterNameOrId);
        if (Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_2_7.contains(cluster.getCdhVersion())) {
          verifyUserAnyAuth(cluster, "AUTH_SERVICE_CONFIG");
        }
        DbService yarnQMService = getService(cmfEM, cluster, "QUEUEMANAGER");
        if (yarnQMService != null) {
          // Rebuilt from the webapp role's current host, port and SSL setting, then cached for
          // later resource requests.
          yarnQMUrl = generateHostAndPortUrlForQueueManager(yarnQMService);
          session.setAttribute(SESSION_ATTRIBUTE_NAME_FOR_YARN_QM_URL + clusterNameOrId, yarnQMUrl);
        } else {
          // With no Queue Manager service, null is returned and the session entry is left as it
          // was; callers then concatenate null, producing a URL starting with "null".
          yarnQMUrl = null;
        }
      } finally {
        cmfEM.close();
      }
    }
    return yarnQMUrl != null ? yarnQMUrl.toString() : null;
  }

  // Builds the Queue Manager root URL from the webapp role's host and configs.
  private String generateHostAndPortUrlForQueueManager(DbService yarnQMService) {
    // Expects exactly one webapp role in the Queue Manager service.
    DbRole webappRole = yarnQMService.getSingleRoleWithType(QUEUEMANAGER_WEBAPP_ROLE_TYPE);
    Map<String, String> configsMap = webappRole.getConfigsMap();
    long port = getPortNumberForQueueManager(yarnQMService, configsMap);
    boolean sslEnabled = getSSLEnabledForQueueManager(yarnQMService, configsMap);
    String hostName = webappRole.getHost().getName();
    final String protocol = sslEnabled ? "https:" : "http:";
    return protocol + "//" + hostName + ":" + port + "/";
  }

  private String getQueueManagerApiUrl(DbService yarnQMService) {
    return CmfPath.Cluster.buildGetUrlUsingName(yarnQMService.getCluster(), QUEUEMANAGER_API_PATH, null);
  }

  /**
   * Assumes pathInfo is non-null; if the prefix is absent the path is only stripped of a leading
   * slash.
   */
  private String removePrefixPath(String pathInfo, String prefixPath) {
    // Uses the first occurrence after the cluster segment, so for
    // "/clusters/c1/queue-manager/app.js" the result is "app.js"; neither a cluster name nor a
    // later repeat of the prefix inside the remainder moves the cut.
    int yarnQMPos = pathInfo.indexOf(prefixPath, pathInfo.indexOf('/', "/clusters/".length()));
    if (yarnQMPos != -1) {
      pathInfo = pathInfo.substring(yarnQMPos + prefixPath.length());
    }
    // Drops one leading slash so the remainder can be appended after a root URL that already ends
    // in "/".
    if (pathInfo.indexOf('/') == 0) {
      pathInfo = pathInfo.substring(1);
    }
    return pathInfo;
  }

  private DbService getService(CmfEntityManager cmfEM, DbCluster cluster, String serviceType) {
    Collection<DbService> services = cmfEM.findServicesInClusterByType(cluster, serviceType);
    if (services != null && !services.isEmpty()) {
      // When several services of the type exist, the first returned by the collection is used.
      return services.iterator().next();
    }
    return null;
  }

  // Common code to get config param specs from RHs' template names.
  private ParamSpec<?> getParamSpecByServiceRoleTypeAndName(DbService service, String roleType, String templateName) {
    Preconditions.checkNotNull(service);
    ServiceHandler sh = getServiceHandlerRegistry().get(service);
    RoleHandler rh = sh.getRoleHandler(roleType);
    // Returns null if the role handler has no parameter with this template name; callers cast and
    // use it directly.
    return rh.getConfigSpec().getParamsByTemplateName().get(templateName);
  }

  // get ssl_enabled param value from webapp RH, fall back to the default value if it can't be parsed
  private boolean getSSLEnabledForQueueManager(DbService yarnQM, Map<String, String> configsMap) {
    BooleanParamSpec param = (BooleanParamSpec) getParamSpecByServiceRoleTypeAndName(yarnQM, QUEUEMANAGER_WEBAPP_ROLE_TYPE, "ssl_enabled");
    boolean value;
    try {
      // A value that fails to parse falls back to the version's default rather than failing the
      // request.
      value = param.extractFromStringMap(configsMap, yarnQM.getServiceVersion());
    } catch (ParamParseException ex) {
      value = param.getDefaultValue(yarnQM.getServiceVersion());
    }
    return value;
  }

  // get queuemanager_webapp_port param value from webapp RH, fall back to the default value if it can't be parsed
  private long getPortNumberForQueueManager(DbService yarnQM, Map<String, String> configsMap) {
    PortNumberParamSpec portParam = (PortNumberParamSpec) getParamSpecByServiceRoleTypeAndName(yarnQM, QUEUEMANAGER_WEBAPP_ROLE_TYPE, "queuemanager_webapp_port");
    Long portValue;
    try {
      portValue = portParam.extractFromStringMap(configsMap, yarnQM.getServiceVersion());
    } catch (ParamParseException ex) {
      portValue = portParam.getDefaultValue(yarnQM.getServiceVersion());
    }
    // Unboxed here; a null value from extraction or the default would throw.
    return portValue;
  }

  // get the web URL of the given ResourceManager role
  private String getHostNameAndPortUrlForResourceManager(DbRole rmRole) {
    boolean sslEnabled = getSSLEnabledForResourceManager(rmRole);
    final String protocol = sslEnabled ? "https:" : "http:";
    long port = getPortNumberForResourceManager(rmRole, sslEnabled);
    // Uses the public host name if available, since this URL is handed to the browser, unlike the
    // Queue Manager URL, which is reached from the server.
    return protocol + "//" + rmRole.getHost().getPublicNameIfAvailable() + ":" + port + "/";
  }

  private boolean getSSLEnabledForResourceManager(DbRole rmRole) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // SSL is decided at the YARN service level, so every ResourceManager in the group uses the
    // same scheme.
    return DependencyUtils.hadoopSSLEnabledForService(rmRole.getService(), shr.get(rmRole.getService()),
      shr, CmfEntityManager.currentCmfEntityManager());
  }

  private long getPortNumberForResourceManager(DbRole rmRole, boolean sslEnabled) {
    // The port parameter must match the scheme chosen above, or the URL would pair https with the
    // http port.
    PortNumberParamSpec paramSpec = sslEnabled ? YarnParams.RM_WEBAPP_HTTPS_PORT : YarnParams.RM_WEBAPP_HTTP_PORT;
    Long portValue;
    try {
      portValue = paramSpec.extractFromStringMap(rmRole.getConfigsMap(), rmRole.getService().getServiceVersion());
    } catch (ParamParseException ex) {
      portValue = paramSpec.getDefaultValue(rmRole.getService().getServiceVersion());
    }
    return portValue;
  }

  private DbRoleConfigGroup getRMConfigGroup(CmfEntityManager cmfEM, DbCluster cluster) {
    DbService yarnService = getService(cmfEM, cluster, "YARN");
    if (yarnService != null) {
      // Only the base ResourceManager group is read; ResourceManagers in other groups are not
      // listed.
      return yarnService.getBaseRoleConfigGroup(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    }
    return null;
  }
}
