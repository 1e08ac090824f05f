package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.InvalidConfigChangeException;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.HeartbeatHandlerInfoCache;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.common.Alert;
import com.wellerix.server.web.common.ExceptionReport;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.MessageExceptionReport;
import com.wellerix.server.web.common.TimeControlModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class WebController {

  protected static final Logger LOG = LoggerFactory.getLogger(WebController.class);
  /**
   * These messages are throttled at most once per 15 minutes, so repeated auth failures do not
   * flood the log.
   */
  protected static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  private EntityManagerFactory entityManagerFactory;
  private ClientProtocol clientProtocol;
  protected ServiceDataProvider serviceProvider;
  protected HeartbeatHandlerInfoCache heartbeatHandlerInfoCache;
  protected OperationsManager opsManager;

  // HTTP Accept header name
  protected static final String ACCEPT = "accept";

  /**
   * This is the key used in the HTTP response header to indicate that an exception has occurred in
   * the CMF web application.
   */
  public static final String WEBCONTROLLER_EXCEPTION = "WEBCONTROLLER_EXCEPTION";

  /**
   * Model entry that marks a rendered view as the result of an exception, keyed by
   * {@code WEBCONTROLLER_EXCEPTION}.
   */
  public static final Map<String, String> WEBCONTROLLER_EXCEPTION_RAISED =
      ImmutableMap.of(WEBCONTROLLER_EXCEPTION, "true");

  @Autowired
  private TrialManager trialMgr;

  @Autowired
  protected ScmParamTrackerStore scmParamTrackerStore;

  @Autowired
  protected Authorizer authorizer;

  protected interface AuthorizationOp {
    /**
     * Checks if the user meets some authorization requirements.
     *
     * @param authorizer the authorizer to use
     * @param authentication the user's authentication
     * @return true if the user meets the requirements. false otherwise.
     */
    public boolean check(Authorizer authorizer, Authentication authentication);
  }

  /**
   * Container for role type display info.
   */
  public static class ServiceRoleParams {

    /**
     * The role type name formatted for end users.
     */
    public String humanizedRoleTypeName;

    /**
     * An a href linking to the role.
     */
    public String ahref;
  }

  /**
   * Initialize a freshly constructed instance.
   *
   * @param emf entity manager factory (from which to get entity managers)
   * @param sdp supplier of services
   * @param cp the client protocol
   */
  public void initialize(EntityManagerFactory emf,
      ServiceDataProvider sdp, ClientProtocol cp) {
    this.entityManagerFactory = emf;
    this.serviceProvider = sdp;
    // The ops manager is taken from the provider at initialization. It is replaced only through
    // setOperationsManager.
    this.opsManager = serviceProvider.getOperationsManager();
    this.clientProtocol = cp;
  }

  protected void addExceptionHeader(HttpServletResponse response) {
    response.addHeader(WEBCONTROLLER_EXCEPTION, "true");
  }

  protected <T> ResponseEntity<T> buildResponseEntityWithException(T body) {
    // The status stays 200 and only the header signals the error, so callers must check the
    // header, not the status code.
    return ResponseEntity.ok().header(WEBCONTROLLER_EXCEPTION, "true").body(body);
  }

  /**
   * Generic exception handler.
   *
   * @param request the servlet request
   * @param ex exception that was thrown
   * @return exception report
   */
  @ExceptionHandler(Exception.class)
  public ModelAndView showExceptionReport(HttpServletRequest request, Exception ex) {
    // The generic handler passes the trial state and the SHOW_STACKTRACES setting to the report,
    // so both affect what the user sees. Spring uses the more specific handlers below for their
    // exception types.
    return JamonModelAndView.of(
        new ExceptionReport().makeRenderer(
            ex,
            request.getRequestURL().toString(),
            trialMgr.isOn(),
            scmParamTrackerStore.get(ScmParams.SHOW_STACKTRACES)),
        WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(MessageException.class)
  public ModelAndView messageExceptionHandler(MessageException t) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(t), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(AccessDeniedException.class)
  public ModelAndView accessDeniedExceptionHandler(AccessDeniedException t) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(t), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(InvalidConfigChangeException.class)
  public ModelAndView messageExceptionHandler(InvalidConfigChangeException t) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(t), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(FeatureUnavailableException.class)
  public ModelAndView featureUnavailableExceptionHandler(
      FeatureUnavailableException t) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(t), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(TException.class)
  public ModelAndView thriftExceptionHandler(TException e) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(e), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(CmdNoopPropagateException.class)
  public ModelAndView cmdNoopExceptionHandler(CmdNoopPropagateException e) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(e), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(SecurityException.class)
  public ModelAndView securityExceptionHandler(SecurityException e) {
    return JamonModelAndView.of(
        new MessageExceptionReport().makeRenderer(e), WEBCONTROLLER_EXCEPTION_RAISED);
  }

  @ExceptionHandler(IOException.class)
  public ModelAndView ioExceptionHandler(IOException ioe) {
    // If rendering the report fails, log the original exception instead.
    try {
      return JamonModelAndView.of(
          new MessageExceptionReport().makeRenderer(ioe), WEBCONTROLLER_EXCEPTION_RAISED);
    } catch (RuntimeException re) {
      LOG.error("Couldn't render page for reporting IOException, original exception was: ", ioe);
      return null;
    }
  }

  /**
   * Generic authorization check. Will throw if the user is not authorized.
   *
   * @param authCheckOp the authorization operator that will do the check
   */
  protected void authorizationCheck(AuthorizationOp authCheckOp) {
    Authentication authentication = getAuthentication();
    // A missing authentication and one that is not authenticated are treated the same way, before
    // the op is consulted. The SecurityException is reported by securityExceptionHandler.
    if ((authentication == null) || !authentication.isAuthenticated()) {
      THROTTLED_LOG.info("User is not authenticated");
      throw new SecurityException();
    }
    if (!authCheckOp.check(authorizer, authentication)) {
      THROTTLED_LOG.info("User is not authorized to perfrom this operation");
      throw new SecurityException();
    }
  }

  /**
   * Check that the current user has authority on a given db object. When the exception is thrown,
   * the message will name the authority that was missing.
   *
   * @param entity the database entity
   * @param authority the string for the authority to check: See {@link Authorizer}
   * @return entity for the db object
   * @throws SecurityException if the user does not the authority
   */
  protected <T extends TypedDbBase> T authorizationCheck(T entity, String authority) {
    // This check goes straight to the current user manager, so it does not first test whether the
    // Authentication is present.
    if (!getServiceDataProvider().getCurrentUserManager().hasAuthority(
        Authorizer.getEntityAuthScope(entity), authority)) {
      String msg = String.format(
          "User does not have required authority: %s", authority);
      THROTTLED_LOG.info(msg);
      throw new SecurityException(msg);
    }
    return entity;
  }

  protected EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }

  /**
   * Reads through this manager are filtered by the current user's authorities, unlike
   * createEntityManager.
   */
  protected CmfEntityManager createCmfEntityManager() {
    return new AuthFilterEntityManager(
        new CmfEntityManager(getEntityManagerFactory()),
        serviceProvider.getCurrentUserManager(),
        serviceProvider.getServiceHandlerRegistry());
  }

  /**
   * Creates an entity manager.
   *
   * Provided for interface compatibility with CmfEntityManager. Will not prevent unauthorized reads
   * or writes.
   *
   * @return the created entity manager
   */
  protected EntityManager createEntityManager() {
    return getEntityManagerFactory().createEntityManager();
  }

  /**
   * Get path to service status page.
   *
   * @param service the service
   * @return url for the service
   */
  protected String serviceUrl(DbService service) {
    return CmfPath.to(CmfPath.Type.STATUS, service);
  }

  /**
   * Get the service data provider
   *
   * @return the service data provider
   */
  protected ServiceDataProvider getServiceDataProvider() {
    return serviceProvider;
  }

  /**
   * Get the service handler registry
   *
   * @return the service handler registry
   */
  protected ServiceHandlerRegistry getServiceHandlerRegistry() {
    return serviceProvider.getServiceHandlerRegistry();
  }

  /**
   * Returns the ServiceHandler for the given DbService object.
   *
   * @param service the service
   * @return its service handler
   */
  protected ServiceHandler getServiceHandler(DbService service) {
    return getServiceHandlerRegistry().get(service);
  }

  /**
   * Get the host handler.
   *
   * @return the host handler
   */
  protected HostHandler getHostHandler() {
    return serviceProvider.getServiceHandlerRegistry().getHostHandler();
  }

  /**
   * Get the role handler for the role's service and role type.
   *
   * @param role the role
   * @return the role handler
   */
  protected RoleHandler getRoleHandler(DbRole role) {
    return getServiceHandlerRegistry()
        .get(role.getService())
        .getRoleHandler(role.getRoleType());
  }

  /**
   * Get the client request handler
   *
   * @return the client request handler
   */
  protected ClientProtocol getClientProtocol() {
    return clientProtocol;
  }

  @VisibleForTesting
  public void setOperationsManager(OperationsManager opsManager) {
    this.opsManager = opsManager;
  }

  //////////////////
  ///// Blacklist implementation for Navigation redirect
  //////////////////

  private static Set<String> BLACKLIST = ImmutableSet.of(
      "http:",
      "https:",
      "//",
      "javascript:"
  );

  /**
   * Returns a redirect view that is checked agains the blacklist implementation.
   *
   * @param url the URL of the redirect
   * @return a redirect view
   */
  protected static ModelAndView redirectTo(String url) {
    // Any url whose normalized form begins with a blacklisted prefix is replaced by the home page
    // rather than followed. A null url throws NullPointerException in normalizeRedirectUrl.
    if (isUrlAbsoluteOrJavaScriptCodeString(url)) {
      url = "/cmf/home";
      LOG.error("Cloudera Manager will not redirect to an absolute URL or javaScript "
          + "code string. Redirect to the Home Page instead.");
    }
    RedirectView v = new RedirectView(url);
    // The redirect is sent with 302 Found explicitly rather than the RedirectView default.
    v.setStatusCode(HttpStatus.FOUND);
    return new ModelAndView(v);
  }

  /**
   * A black list based approach to validate the url
   *
   * @param url to check aganist the black list
   * @return true if the url starts with one of the blacklisted prefixes
   */
  protected static boolean isUrlAbsoluteOrJavaScriptCodeString(String url) {
    String normalized = normalizeRedirectUrl(url).toLowerCase();
    for (String s : BLACKLIST) {
      if (normalized.indexOf(s) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Brings the url into the form a browser resolves it in: tabs and line breaks are dropped,
   * leading spaces and control characters are skipped and backslashes become slashes.
   *
   * @param url the url
   * @return the normalized url
   */
  private static String normalizeRedirectUrl(String url) {
    // The normalized copy is used only for the blacklist test; the caller redirects to the
    // unmodified url. For example, " \t/\\evil" normalizes to "//evil", which matches the "//"
    // entry and is rejected.
    StringBuilder sb = new StringBuilder(url.length());
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      // Tabs, CR and LF are dropped wherever they appear, so "java\tscript:" collapses to
      // "javascript:" and is matched.
      if (c == '\t' || c == '\n' || c == '\r') {
        continue;
      }
      // Leading characters at or below space (controls and space) are skipped only until the first
      // kept character; after that, spaces stay in place.
      if (sb.length() == 0 && c <= ' ') {
        continue;
      }
      // A backslash becomes a forward slash, so "\\\\host" and "/\\host" both start with "//" and
      // count as protocol-relative.
      sb.append(c == '\\' ? '/' : c);
    }
    return sb.toString();
  }

  /**
   * Returns a redirect view
   *
   * @param url the URL of the redirect
   * @return a redirect view
   */
  protected static ModelAndView redirectToExternal(String url) {
    // No blacklist check happens here; callers pass any absolute or scheme url straight through.
    return new ModelAndView(new RedirectView(url));
  }

  protected List<String> getRoleTypes(ServiceHandler serviceHandler) {
    // Role names keep the order in which the handler returns its role handlers.
    List<String> roleTypes = Lists.newLinkedList();
    for (RoleHandler roleHandler : serviceHandler.getRoleHandlers()) {
      roleTypes.add(roleHandler.getRoleName());
    }
    return roleTypes;
  }

  protected TimeControlModel getTimeControlModel(
      HttpSession session,
      TimeControlModel.Mode mode,
      Boolean isCurrent) {
    return new TimeControlModel(session, mode, isCurrent);
  }

  /**
   * Return a time control model for an interactive query.
   *
   * @param session http session
   * @return the time control model
   */
  protected TimeControlModel getInteractiveTimeControlModel(HttpSession session) {
    Preconditions.checkNotNull(session);
    // Interactive mode with both the marker and the range shown. The session must not be null.
    TimeControlModel model = new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE);
    model.setShowMarker(true);
    model.setShowRange(true);
    return model;
  }

  protected List<String> getCategories() {
    List<String> categories = Lists.newLinkedList();
    // Categories follow the declaration order of EventCategory.
    for (EventCategory category : EventCategory.values()) {
      categories.add(category.toString());
    }
    return categories;
  }

  /**
   * Set the heartbeat handler info cache for use by descendants of this class
   *
   * @param cache the heartbeat info cache
   */
  public void setHeartbeatHandlerInfoCache(HeartbeatHandlerInfoCache cache) {
    this.heartbeatHandlerInfoCache = cache;
  }

  /**
   * Ensures that the cluster exists.
   *
   * @param cluster the cluster
   * @return the cluster
   * @throws MessageException if the cluster does not exist
   */
  private DbCluster ensureClusterExists(final DbCluster cluster) {
    // Each ensure method throws a MessageException for null. On success it also records the
    // entity's auth scope in AuthScopeContext, so later checks in the same request see that scope.
    // This is a side effect of every validate call that goes through these methods.
    if (cluster == null) {
      throw new MessageException("Cluster not found");
    }
    AuthScopeContext.set(Authorizer.getClusterAuthScope(cluster));
    return cluster;
  }

  /**
   * Ensures that the service exists.
   *
   * @param service the service
   * @return the service
   * @throws MessageException if the service does not exist
   */
  private DbService ensureServiceExists(DbService service) {
    if (service == null) {
      throw new MessageException("Service not found");
    }
    AuthScopeContext.set(Authorizer.getServiceAuthScope(service));
    return service;
  }

  /**
   * Ensures that the role exists.
   *
   * @param role the role
   * @return the role
   * @throws MessageException if the role does not exist
   */
  private DbRole ensureRoleExists(DbRole role) {
    if (role == null) {
      throw new MessageException("Role not found");
    }
    // Roles and role config groups record their service's scope, not a scope of their own.
    AuthScopeContext.set(Authorizer.getServiceAuthScope(role.getService()));
    return role;
  }

  /**
   * Ensures that the role config group exists.
   *
   * @param group the role config group
   * @return the role config group
   * @throws MessageException if the role config group does not exist
   */
  private DbRoleConfigGroup ensureRoleConfigGroupExists(DbRoleConfigGroup group) {
    if (group == null) {
      throw new MessageException("Role config group not found");
    }
    AuthScopeContext.set(Authorizer.getServiceAuthScope(group.getService()));
    return group;
  }

  /**
   * Ensures that the host exists.
   *
   * @param host the host
   * @return the host
   * @throws MessageException if the host does not exist
   */
  private DbHost ensureHostExists(DbHost host) {
    if (host == null) {
      throw new MessageException("Host not found");
    }
    // The host records the scope of the cluster it belongs to.
    AuthScopeContext.set(Authorizer.getClusterAuthScope(host.getCluster()));
    return host;
  }

  /**
   * Ensures that the command exists
   *
   * @param command the command
   * @return the command
   * @throws MessageException if the command does not exist
   */
  private DbCommand ensureCommandExists(DbCommand command) {
    if (command == null) {
      throw new MessageException("Command not found");
    }
    AuthScopeContext.set(Authorizer.getCmdAuthScope(command, serviceProvider.
        getServiceHandlerRegistry()));
    return command;
  }

  /**
   * Ensure that the External Account exists
   *
   * @param account the external account
   * @return the external account
   * @throws MessageException if the external account does not exist
   */
  private DbExternalAccount ensureExternalAccountExists(DbExternalAccount account) {
    // External accounts and host templates set no AuthScopeContext; only the null check applies.
    if (account == null) {
      throw new MessageException("Account not found");
    }
    return account;
  }

  /**
   * Ensure that the Host Template exists
   *
   * @param template the host template
   * @return the host template
   * @throws MessageException if the host template does not exist
   */
  private DbHostTemplate ensureHostTemplateExists(DbHostTemplate template) {
    if (template == null) {
      throw new MessageException("Host Template not found");
    }
    return template;
  }

  /**
   * Validates the cluster. Throws a MessageException if the cluster is not valid.
   *
   * @param cmfEM the CMF entity manager
   * @param clusterId the cluster ID in the URL
   * @return the cluster
   * @throws MessageException if there is an error
   */
  protected DbCluster validateCluster(CmfEntityManager cmfEM, long clusterId) {
    return ensureClusterExists(cmfEM.findCluster(clusterId));
  }

  /**
   * Validates the cluster. The cluster is determined by the ID in the URL if one is present.
   * Otherwise, the cluster is determined by the name in the URL.
   *
   * @param cmfEM the CMF entity manager
   * @param clusterName the cluster name in the URL
   * @param clusterId the cluster id in the URL
   * @return the cluster
   * @throws MessageException if there is an error
   */
  protected DbCluster validateClusterByNameOrId(CmfEntityManager cmfEM, String clusterName,
      Long clusterId) {
    // At least one of the two must be non-null. When both are given, the ID is used and the name
    // is ignored.
    Preconditions.checkArgument((clusterId != null) || (clusterName != null));
    if (clusterId != null) {
      return ensureClusterExists(cmfEM.findCluster(clusterId));
    } else {
      return ensureClusterExists(cmfEM.findClusterByName(clusterName));
    }
  }

  /**
   * Validates the cluster. Throw a MessageException if no cluster is found.
   *
   * @param cmfEM the CMF entity manager
   * @param clusterName the cluster name in the URL
   * @return the cluster
   * @throws MessageException if there is any error
   */
  protected DbCluster validateClusterByName(CmfEntityManager cmfEM, String clusterName) {
    return ensureClusterExists(cmfEM.findClusterByName(clusterName));
  }

  /**
   * Validates the service. Throws a MessageException if the service is not valid.
   *
   * @param cmfEM the CMF entity manager
   * @param serviceId the service ID in the URL
   * @return the service
   * @throws MessageException if there is an error
   */
  protected DbService validateService(CmfEntityManager cmfEM, long serviceId) {
    return ensureServiceExists(cmfEM.findService(serviceId));
  }

  /**
   * Validates the service. Throws a MessageException if the service is not valid.
   *
   * @param cmfEM the CMF entity manager
   * @param serviceName the service name in the URL
   * @return the service
   * @throws MessageException if there is an error
   */
  protected DbService validateServiceByName(CmfEntityManager cmfEM, String serviceName) {
    return ensureServiceExists(cmfEM.findServiceByName(serviceName));
  }

  /**
   * Validates the role. Throws a MessageException if the role is not valid.
   *
   * @param cmfEM the CMF entity manager
   * @param roleId the role ID in the URL
   * @return the role
   * @throws MessageException if there is an error
   */
  protected DbRole validateRole(CmfEntityManager cmfEM, long roleId) {
    return ensureRoleExists(cmfEM.findRole(roleId));
  }

  /**
   * Validates the role using the role name.
   *
   * @param cmfEM the CMF entity manager
   * @param roleName the role name
   * @return the role
   * @throws MessageException if there is an error
   */
  protected DbRole validateRoleName(CmfEntityManager cmfEM, String roleName) {
    return ensureRoleExists(cmfEM.findRoleByName(roleName));
  }

  /**
   * Validates the role config group using the name.
   *
   * @param cmfEM the CMF entity manager
   * @param groupName the role config group name
   * @return the role config group
   * @throws MessageException if there is an error
   */
  protected DbRoleConfigGroup validateRoleConfigGroup(CmfEntityManager cmfEM, String groupName) {
    return ensureRoleConfigGroupExists(cmfEM.findRoleConfigGroupByName(groupName));
  }

  /**
   * Validates the host. Throws a MessageException if the host is not valid.
   *
   * @param cmfEM the CMF entity manager
   * @param hostId the host ID in the URL
   * @return the host
   * @throws MessageException if there is an error
   */
  protected DbHost validateHost(CmfEntityManager cmfEM, long hostId) {
    return ensureHostExists(cmfEM.findHost(hostId));
  }

  /**
   * Validates the host. Throws a MessageException if the host is not valid.
   *
   * @param cmfEntityManager the CMF entity manager
   * @param hostName the host name in the URL
   * @return the host
   * @throws MessageException if there is an error
   */
  protected DbHost validateHostName(CmfEntityManager cmfEntityManager, String hostName) {
    return ensureHostExists(cmfEntityManager.findHostByHostName(hostName));
  }

  /**
   * Validates the command. Throws a MessageException if the command is not found.
   *
   * @param cmfEM the CMF entity manager
   * @param cmdId the command ID from the URL
   * @return the command
   * @throws MessageException if there is an error
   */
  protected DbCommand validateCommand(CmfEntityManager cmfEM, long cmdId) {
    return ensureCommandExists(cmfEM.findCommand(cmdId));
  }

  /**
   * Validates the external account
   *
   * @param cmfEM CmfEntityManager
   * @param name The name of the external account from the URL
   * @return The external account
   * @throws MessageException if there is an error
   */
  protected DbExternalAccount validateExternalAccount(CmfEntityManager cmfEM, String name) {
    return ensureExternalAccountExists(cmfEM.findExternalAccountByName(name));
  }

  protected DbHostTemplate validateHostTemplate(CmfEntityManager cmfEM, String templateName) {
    return ensureHostTemplateExists(cmfEM.findHostTemplate(templateName));
  }

  /**
   * Validates the cluster. The cluster is determined by the ID if it is numeric, or by the name if
   * the nameOrId parameter is not numeric.
   *
   * @param cmfEM the CMF entity manager
   * @param clusterNameOrId the cluster name or id
   * @return the cluster
   */
  protected DbCluster validateClusterByNameOrId(CmfEntityManager cmfEM, String clusterNameOrId) {
    // A numeric string is tried first as an ID, then as a name, so a cluster named "42" is still
    // found when no cluster has ID 42. An ID match always wins over a name match.
    DbCluster cluster;
    try {
      long clusterId = Long.parseLong(clusterNameOrId);
      cluster = cmfEM.findCluster(clusterId);
      if (cluster == null) {
        // The ID is numeric, but perhaps the cluster name is also numeric. Try it both ways.
        cluster = cmfEM.findClusterByName(clusterNameOrId);
      }
    } catch (NumberFormatException ex) {
      // This is okay, the nameOrId parameter need not be numeric. Look
      // up by name into the database instead.
      cluster = cmfEM.findClusterByName(clusterNameOrId);
    }

    return ensureClusterExists(cluster);
  }

  /**
   * Validates the service. The service is determined by the ID if it is numeric, or by the name if
   * the nameOrId parameter is not numeric.
   *
   * @param cmfEM the CMF entity manager
   * @param serviceNameOrId the service name or id
   * @return the service
   */
  protected DbService validateServiceByNameOrId(CmfEntityManager cmfEM, String serviceNameOrId) {
    DbService service;
    try {
      // Unlike the cluster lookup, a numeric string is never retried as a name here, so a service
      // whose name is all digits cannot be reached this way.
      long serviceId = Long.parseLong(serviceNameOrId);
      service = cmfEM.findService(serviceId);
    } catch (NumberFormatException ex) {
      // This is okay, the nameOrId parameter need not be numeric. Look
      // up by name into the database instead.
      service = cmfEM.findServiceByName(serviceNameOrId);
    }
    return ensureServiceExists(service);
  }

  /**
   * Validates the role. The role is determined by the ID if it is numeric, or by the name if the
   * nameOrId parameter is not numeric.
   *
   * @param cmfEM the CMF entity manager
   * @param roleNameOrId the role name or id
   * @return the role
   */
  protected DbRole validateRoleByNameOrId(CmfEntityManager cmfEM, String roleNameOrId) {
    DbRole role;
    try {
      // A numeric string is looked up only by ID; there is no fallback to the role name.
      long roleId = Long.parseLong(roleNameOrId);
      role = cmfEM.findRole(roleId);
    } catch (NumberFormatException ex) {
      // This is okay, the nameOrId parameter need not be numeric. Look
      // up by name into the database instead.
      role = cmfEM.findRoleByName(roleNameOrId);
    }
    return ensureRoleExists(role);
  }

  /**
   * Validates the host. The host is determined by the ID if it is numeric, or by the host ID
   * string if the parameter is not numeric.
   *
   * @param cmfEM the CMF entity manager
   * @param hostIdOrId the host ID string or numeric id
   * @return the host
   */
  protected DbHost validateHostByHostIdOrId(CmfEntityManager cmfEM, String hostIdOrId) {
    DbHost host;
    try {
      // A numeric string is looked up only by numeric ID; there is no fallback to the host ID
      // string.
      long hostId = Long.parseLong(hostIdOrId);
      host = cmfEM.findHost(hostId);
    } catch (NumberFormatException ex) {
      // This is okay, the parameter need not be numeric. Look
      // up by host ID into the database instead.
      host = cmfEM.findHostByHostId(hostIdOrId);
    }
    return ensureHostExists(host);
  }


  /**
   * Generate a modal dialog component with details about the command.
   *
   * @param cmfEM the CMF entity manager
   * @param cmd the command
   * @return the JamonModelAndView dialog
   */
  protected ModelAndView getCommandDetailsDialog(CmfEntityManager cmfEM, DbCommand cmd) {
    String jsPath = "cloudera/cmf/commands/CommandDetailsModalPage";
    SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);
    // Only the command ID is passed; the page loads the details itself.
    p.setParameters(ImmutableMap.<String, Object>of("cmdId", cmd.getId()));
    return JamonModelAndView.of(p.makeRenderer("commandDetailsDialog"));
  }

  /**
   * Generate an alert dialog with given message.
   */
  protected ModelAndView getAlertDialog(String message) {
    String title = I18n.t("label.alert");
    return JamonModelAndView.of(new Alert().makeRenderer(title, message));
  }

  /**
   * Clears the upgrade triggers, including the flag that says a new license was just applied.
   *
   * @param em is the EntityManager to use
   */
  protected void clearUpgradeTriggers(CmfEntityManager em) {
    // This in-memory flag is cleared before the config write, so it stays cleared even if the
    // write below fails.
    ProductState.setFirstRunAfterUpgrade(false);

    // Clear the config flag that says a new license was applied,
    // writing only when it is currently set.
    try {
      DbConfigContainerConfigProvider provider = em.getScmConfigProvider();
      // The flag is read first, so the config transaction and the write happen only when it is
      // currently set. This skips config work on every other call.
      if (ScmHandler.getScmConfigValue(ScmParams.LICENSE_FIRST_APPLIED, provider)) {
        // Config work must begin before setConfig on the same entity manager.
        opsManager.beginConfigWork(em, "Cleared upgrade triggers");
        opsManager.setConfig(em, ScmParams.LICENSE_FIRST_APPLIED, false, null, null, null,
            provider.getConfigContainer(), null);
      }
    } catch (RuntimeException e) {
        // The error is logged and then rethrown, so callers still see the failure.
        LOG.error("Unable to reset New License flag.", e);
        throw (e);
    }
  }

  /**
   * Returns the name of the first HDFS nameservices for the service, or null if there is none.
   */
  protected String getFirstNameserviceOrNull(DbService service) {
    // The cast throws ClassCastException unless the service handler is an HdfsServiceHandler.
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)getServiceHandler(service);
    List<NameserviceInfo> nameserviceInfos = hdfsSH.getNameserviceInfos(service);
    if (!nameserviceInfos.isEmpty()) {
      // When there are several nameservices, only the first in list order is returned.
      return nameserviceInfos.get(0).getName();
    } else {
      return null;
    }
  }

  /**
   * Write the given object to the {@code HttpServletResponse} as JSON using the standard Jackson2
   * ObjectMapper.
   *
   * @param jsonResponse the Object to be converted to JSON
   * @param response the HttpServletResponse to write to
   */
  public static void writeJackson2JsonToHttpResponse(Object jsonResponse,
      HttpServletResponse response) throws IOException {
    writeJackson2JsonToHttpResponse(jsonResponse, response, null);
  }

  /**
   * Write the given object to the {@code HttpServletResponse} as JSON using the specified
   * ObjectMapper. If no ObjectMapper is provided, uses the standard Jackson2 ObjectMapper.
   *
   * @param jsonResponse the Object to be converted to JSON
   * @param response the HttpServletResponse to write to
   * @param om a custom ObjectMapper, or null if we just want to use the standard one
   */
  public static void writeJackson2JsonToHttpResponse(Object jsonResponse,
      HttpServletResponse response, ObjectMapper om) throws IOException {
    String json;
    if (om == null) {
      // use standard ObjectMapper
      json = JsonUtil2.valueAsString(jsonResponse);
    } else {
      // use specified ObjectMapper
      json = om.writeValueAsString(jsonResponse);
    }
    writeJsonStringToHttpResponse(json, response);
  }

  /**
   * Write the specified JSON string to the {@code HttpServletResponse}.
   *
   * @param json the JSON String
   * @param response the HttpServletResponse to write to
   */
  public static void writeJsonStringToHttpResponse(String json,
      HttpServletResponse response) throws IOException {
    // An explicit UTF-8 charset puts it into Content-Type, so clients do not fall back to a
    // default encoding.
    final MediaType jsonMimeType =
        new MediaType(
            MediaType.APPLICATION_JSON.getType(),
            MediaType.APPLICATION_JSON.getSubtype(),
            Charset.forName("UTF-8"));
    writeStringWithMediaTypeToHttpResponse(json, jsonMimeType, response);
  }

  /**
   * Write the specified CSV string to the {@code HttpServletResponse}.
   *
   * @param csv the CSV String
   * @param filename the default download file name
   * @param response the HttpServletResponse to write to
   */
  public static void writeCsvStringToHttpResponse(String csv,
      String filename, HttpServletResponse response) throws IOException {
    final MediaType csvMimeType =
        new MediaType(
            MediaType.TEXT_PLAIN.getType(),
            "csv",
            Charset.forName("UTF-8"));
    // set so user sees download dialog with default filename
    response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    writeStringWithMediaTypeToHttpResponse(csv, csvMimeType, response);
  }

  /**
   * Write the specified String, with the given MediaType, to {@code HttpServletResponse}.
   *
   * @param output the String to be written
   * @param mediaType the MediaType of the String
   * @param response the HttpServletResponse to write to
   */
  public static void writeStringWithMediaTypeToHttpResponse(String output,
      MediaType mediaType, HttpServletResponse response) throws IOException {
    StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
    // Turning off the accept-charset header keeps the response from listing every charset the JVM
    // supports.
    stringHttpMessageConverter.setWriteAcceptCharset(false);
    stringHttpMessageConverter.write(
        output,
        mediaType,
        new ServletServerHttpResponse(response));
  }

  /**
   * Write an error to the response if the host is invalid
   *
   * @param response the HTTP response to write the error to
   * @param host the host to validate
   * @return true if the host is valid. false otherwise.
   */
  protected boolean validateHostAndAgentInfo(HttpServletResponse response,
      DbHost host)
      throws IOException {
    // A null response is rejected at once, before the host is examined.
    Preconditions.checkNotNull(response);

    // Special case: the host is gone...
    if (host == null) {
      String message = I18n.t("message.noHostFound");
      LOG.error(message);
      // Every missing-piece case answers 502 Bad Gateway, because the problem lies with reaching
      // the agent, not with the request.
      response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
      return false;
    }

    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null) {
      String message = I18n.t("message.noHostHeartbeat");
      LOG.error(message);
      response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
      return false;
    }

    // Get the host information
    HostStatus status = hb.getHostStatus();
    if (status == null) {
      String message = I18n.t("message.noHostStatusInfo");
      LOG.error(message);
      response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
      return false;
    }

    // Get the URL used to communicate with the host.
    String agentUrl = status.getAgentUrl();
    if (agentUrl == null) {
      String message = I18n.t("message.noHostUrl");
      LOG.error(message);
      response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
      return false;
    }

    // Do we have a token for the host?
    if (status.getAgentToken() == null) {
      response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
      return false;
    }

    return true;
  }

  /**
   * Read the agent servlet container's {@code AgentResponse} and convert it into the the web
   * container's {@code HttpServletResponse}.
   *
   * @param agentResponse the agent response
   * @param servletResponse the servlet response
   * @throws IOException
   */
  protected void processAgentResponse(ConnectionUtils.AgentResponse agentResponse,
      HttpServletResponse servletResponse) throws IOException {
    Preconditions.checkNotNull(agentResponse);
    Preconditions.checkNotNull(servletResponse);
    try {
      if (agentResponse.succeeded()) {
        ByteStreams.copy(agentResponse.inputStream, servletResponse.getOutputStream());
      } else {
        servletResponse.sendError(agentResponse.responseCode, agentResponse.message);
      }
    } finally {
      // The agent stream is closed whether the copy succeeds, the agent reports an error, or the
      // copy throws.
      IOUtils.closeQuietly(agentResponse.inputStream);
      // This runs in the finally block after sendError, so the status is forced to 200 on both
      // success and failure. If the copy throws, the exception still propagates after the stream
      // is closed and the buffer is flushed.
      servletResponse.setStatus(HttpServletResponse.SC_OK);
      servletResponse.flushBuffer();
    }
  }

  /**
   * Validates the cluster and checks that the current user has auth on the cluster to access it.
   *
   * @param clusterId the cluster ID in the URL
   * @param em the CMF entity manager
   * @param auth the auth to check: See {@link com.wellerix.server.cmf.components.Authorizer}
   * @return the cluster
   * @throws MessageException if there is an error
   */
  protected DbCluster validateAndHasAuth(long clusterId, CmfEntityManager em, String auth) {
    // The cluster is validated before the auth check, so a missing cluster gives "Cluster not
    // found" rather than a security error.
    DbCluster cluster = validateCluster(em, clusterId);
    verifyUserAnyAuth(cluster, auth);
    return cluster;
  }

  /**
   * Validates the cluster and checks that the current user has auth on the cluster to access it.
   *
   * @param clusterNameOrId the cluster name or cluster ID
   * @param em the CMF entity manager
   * @param auth the auth to check: See {@link com.wellerix.server.cmf.components.Authorizer}
   * @return the cluster
   * @throws MessageException if there is an error
   */
  protected DbCluster validateAndHasAuth(String clusterNameOrId, CmfEntityManager em, String auth) {
    DbCluster cluster = validateClusterByNameOrId(em, clusterNameOrId);
    verifyUserAnyAuth(cluster, auth);
    return cluster;
  }

  /**
   * Checks if the user has any of the auths and throws an exception if that does not have any the
   * auths globally
   *
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   */
  protected void verifyUserAnyGlobalAuth(final String... auths) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        return hasAnyGlobalAuth(auths);
      }
    });
  }

  /**
   * Checks if the user has any of the auths and throws an exception if that does not have any the
   * auths on the cluster
   *
   * @param cluster the cluster to check
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   */
  protected void verifyUserAnyAuth(final DbCluster cluster, final String... auths) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        return hasAnyAuth(cluster, auths);
      }
    });
  }

  /**
   * Checks if the user has all of the auths and throws an exception if that does not have all the
   * auths on the cluster
   *
   * @param cluster the cluster to check
   * @param auths the auths to check. The user needs to have all the auths.
   */
  protected void verifyUserAllAuth(final DbCluster cluster, final String... auths) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        return hasAllAuth(cluster, auths);
      }
    });
  }

  /**
   * Checks if the user has any of the auths globally and returns that result
   *
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   * @return true if the user has any of the auths
   */
  protected boolean hasAnyGlobalAuth(final String... auths) {
    // The check is made in the global scope, not in any cluster or service scope.
    return getServiceDataProvider().getCurrentUserManager().hasAnyAuthority(
        AuthScope.global(), auths);
  }

  /**
   * Checks if the user has any of the auths and returns that result
   *
   * @param cluster the cluster to check
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   * @return true if the user has any of the auths
   */
  protected boolean hasAnyAuth(final DbCluster cluster, final String... auths) {
    return getServiceDataProvider().getCurrentUserManager().hasAnyAuthority(
        Authorizer.getClusterAuthScope(cluster), auths);
  }

  /**
   * Checks if the user has any of the auths and throws an exception if that does not have any the
   * auths on the host
   *
   * @param host the host to check
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   */
  protected void verifyUserAnyAuth(final DbHost host, final String... auths) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        // The host scope comes from Authorizer.HOST_TO_AUTHSCOPE, which can differ from the
        // cluster scope that ensureHostExists records.
        return getServiceDataProvider().getCurrentUserManager().hasAnyAuthority(
            Authorizer.HOST_TO_AUTHSCOPE.apply(host), auths);
      }
    });
  }

  /**
   * Checks if the user has any of the auths and throws an exception if that does not have any the
   * auths on the role scoped resources.
   *
   * @param role the role to check
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   */
  protected void verifyUserAnyAuth(final DbRole role, final String... auths) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        return getServiceDataProvider().getCurrentUserManager().hasAnyAuthority(
            Authorizer.ROLE_TO_AUTHSCOPE.apply(role), auths);
      }
    });
  }

  /**
   * Checks if the user has any of the auths and throws an exception if that does not have any the
   * auths on the service scoped resources.
   *
   * @param service the service to check
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   */
  protected void verifyUserAnyAuth(final DbService service, final String... auths) {
    // This does not go through authorizationCheck, so it does not test isAuthenticated. It relies
    // on hasAnyAuth returning false when there is no authentication.
    if (!hasAnyAuth(service, auths)) {
      THROTTLED_LOG.info(String.format("User does not have role %s", Arrays.asList(auths)));
      throw new SecurityException();
    }
  }

  /**
   * Checks if the user has all of the auths and throws an exception if that does not have all the
   * auths on the service scoped resources.
   *
   * @param service the service to check
   * @param auths the auths to check. The user needs to have all the auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   */
  protected void verifyUserAllAuth(final DbService service, final String... auths) {
    if (!hasAllAuth(service, auths)) {
      THROTTLED_LOG.info(String.format(
          "User does not have all of the roles %s", Arrays.asList(auths)));
      throw new SecurityException();
    }
  }

  /**
   * Checks if the user has all of the auths and returns the result
   *
   * @param cluster the cluster to check
   * @param auths the auths to check. All the auths must be present: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   * @return true if the user has all of the auths
   */
  protected boolean hasAllAuth(final DbCluster cluster, final String... auths) {
    Authentication authentication = getAuthentication();
    // Only a null authentication is rejected here; isAuthenticated is not checked.
    if (authentication == null) {
      return false;
    }
    // The auths are turned into a set, so duplicate names count once. With an empty auths list the
    // outcome depends on hasAllAuthorities.
    return getServiceDataProvider().getCurrentUserManager().hasAllAuthorities(
        Authorizer.getClusterAuthScope(cluster),
        ImmutableSet.copyOf(auths));
  }

  /**
   * Checks if the user has all of the auths and returns the result
   *
   * @param service the service to check
   * @param auths the auths to check. All of the auths must be present: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   * @return true if the user has all of the auths
   */
  protected boolean hasAllAuth(final DbService service, final String... auths) {
    Authentication authentication = getAuthentication();
    if (authentication == null) {
      return false;
    }
    return getServiceDataProvider().getCurrentUserManager().hasAllAuthorities(
        Authorizer.getServiceAuthScope(service),
        ImmutableSet.copyOf(auths));
  }

  /**
   * Checks if the user has any of the auths and returns the result
   *
   * @param service the service to check
   * @param auths the auths to check. Only has to have one of these auths: See
   * {@link com.wellerix.server.cmf.components.Authorizer}
   * @return true if the user has any of the auths
   */
  protected boolean hasAnyAuth(final DbService service, final String... auths) {
    Authentication authentication = getAuthentication();
    if (authentication == null) {
      return false;
    }
    return getServiceDataProvider().getCurrentUserManager().hasAnyAuthority(
        Authorizer.getServiceAuthScope(service),
        auths);
  }

  protected Authentication getAuthentication() {
    return SecurityContextHolder.getContext().getAuthentication();
  }

  protected boolean getIsCertManagerToolRun() {
    // This looks the store up from the app context rather than using the injected field of the
    // same name.
    ScmParamTrackerStore scmParamTrackerStore =
        AppContext.getBeanByClass(ScmParamTrackerStore.class);
    String hostCertGeneratorCommand = scmParamTrackerStore.get(ScmParams.HOST_CERT_GENERATOR);
    // The tool counts as run when the configured command is not null, empty or whitespace.
    return !StringUtils.isBlank(hostCertGeneratorCommand);
  }

}
