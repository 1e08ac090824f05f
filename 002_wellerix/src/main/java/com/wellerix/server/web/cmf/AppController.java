package com.wellerix.server.web.cmf;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.ClientProtocolUtils;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.cmf.session.components.IdleSessionManager;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.ParamSpecValue;
import com.wellerix.server.web.cmf.config.TemplateNameFilterStrategy;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.credentials.CredentialsOverviewResponse;
import com.wellerix.server.web.cmf.credentials.debug.CredentialsDummyGenerator;
import com.wellerix.server.web.cmf.hosts.HostRackInfo;
import com.wellerix.server.web.cmf.logs.LogUtil;
import com.wellerix.server.web.cmf.wizard.express.ExpressAddHostsWizardState;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.NonHtmlTextView;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Controller for the core pages (home and login) of the web app.
 */
@Controller
@RequestMapping(value = {"/*"})
public class AppController extends WebController {
  public static final String DUMMY_CREDENTIAL_COUNT_PARAM =
      "dummyCredentialCount";

  private static final Set<String> POST_LOGIN_BLACKLIST = ImmutableSet.of(
      CmfPath.Commands.getFullUrl("topLevelRunningCommandsCount"),
      CmfPath.Csd.buildGetUrl("resources"));

  @Autowired
  private CmServerState serverState;

  @Autowired
  CurrentUserManager currentUserMgr;

  /**
   * This is used in creating the credentials page.
   */
  @Autowired
  private GenericConfigHelper genericConfigHelper;

  @Autowired
  FeatureManager fm;

  /**
   * Processes a sequence of client protocol commands.
   *
   * @param script The script to execute.
   * @return A view of the command outcomes.
   * @throws IOException If there is trouble serializing the return value.
   */
  @RequestMapping("script")
  public ModelAndView executeScript(
      @RequestParam(value = "script", required = true) String script)
      throws IOException {
    List<CommandResponse> responses = null;
    try {
      ClientProtocol cp = getClientProtocol();
      responses = ClientProtocolUtils.bulkExecute(cp, script);
    } catch (RuntimeException e) {
      // Errors escaping the bulk execution are reported as a single failure
      // response.
      responses = Lists.newArrayList();
      CommandResponse response = new CommandResponse();
      response.success = false;
      response.detail = e.getMessage();
      responses.add(response);
    }
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return JamonModelAndView.of(
          new Import().makeRenderer(getClientProtocol().getUsageStrings(),
              responses, false));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Processes a JSON-format client protocol command.
   *
   * @param cmd The serialized JSON to execute.
   * @return A JSON response.
   * @throws IOException If there is a problem with serializing the output.
   */
  @RequestMapping("api")
  public ModelAndView api(
      @RequestParam(value = "cmd", required = true) String cmd)
      throws IOException {
    CommandRequest req = ClientProtocolUtils.parseRequest(cmd);
    // Always start in RW mode, except for "get_cmd"
    final boolean rw = !req.name.equals("get_cmd");
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      if (rw) {
        cmfEM.begin();
      } else {
        cmfEM.beginForRollbackAndReadonly();
      }
      opsManager.beginConfigWork(cmfEM, "api");
      ClientProtocol cp = getClientProtocol();
      ClientProtocol.ApiResponse r = cp.apiExecute(cmfEM, req);
      String resp = JsonUtil.valueAsString(r);
      if (rw) {
        cmfEM.commit();
      }
      return new ModelAndView(new NonHtmlTextView("application/json", resp));
    } catch (RuntimeException e) {
      if (rw) {
        cmfEM.rollback();
      }
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Redirects to the home page.
   */
  @RequestMapping("/")
  public ModelAndView index() throws Exception {
    return redirectTo(CmfPath.AggregateStatus.buildGetUrl("home"));
  }

  private static final List<String> IMPORTANT_COMMANDS_TO_SHOW =
    ImmutableList.of(
        "First Run",
        "ClusterTemplateImport");

  @Autowired
  private IdleSessionManager idleSessionMgr;

  /**
   * This redirects to one of:
   *  a) The page the user originally requested and was redirected from.
   *  b) An active "First Run" or cluster template import command, if the
   *     user may create clusters or is an admin.
   *  c) The add hosts wizard, the express wizard or the upgrade pages.
   *  d) The home page.
   */
  @RequestMapping("/postLogin")
  public ModelAndView postLogin(
      HttpServletRequest request,
      HttpServletResponse response,
      @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      if (returnUrl != null) {
        // To ensure the redirect is to this application, it must be in /cmf/
        if (returnUrl.startsWith("/cmf/")) {
          boolean blacklisted = false;
          for (String path : POST_LOGIN_BLACKLIST) {
            if (returnUrl.contains(path)) {
              blacklisted = true;
              break;
            }
          }
          if (!blacklisted) {
            return redirectTo(returnUrl);
          }
        }
      }
      if (currentUserMgr.hasAnyAuthority(AuthScope.global(),
          "AUTH_CREATE_CLUSTER", "ROLE_ADMIN")) {
        // Should prompt the user with the first run wizard state, if it exists.
        for (DbCommand c : cmfEM.getCommandDao().getGlobalActiveCommands()) {
          if (IMPORTANT_COMMANDS_TO_SHOW.contains(c.getName()) &&
              c.isActive()) {
            return redirectTo(
                CmfPath.Command.buildGetUrl(c, "details", null));
          }
        }

        // If the user was in the middle of the add hosts wizard, send them to
        // the wizard.
        ExpressAddHostsWizardState resumeHostsState =
            serverState.getExpressAddHostsState();
        if (resumeHostsState != null) {
          if (resumeHostsState.isValid(cmfEM)) {
            return redirectTo(CmfPath.ExpressWizard.absolute("resume"));
          }
          // state invalid; clear it
          serverState.setExpressAddHostsState(null);
        }

        if (cmfEM.findAllServices().size() == 0) {
          if (currentUserMgr.hasAuthority("AUTH_CREATE_CLUSTER")) {
            String expressWizardUrl = CmfPath.ExpressWizard.absolute("wizard");
            return redirectTo(expressWizardUrl);
          } else {
            // users cannot configure a cluster, just redirect them to home
            return redirectTo("/cmf/home");
          }
        }
        if (currentUserMgr.hasAuthority("ROLE_ADMIN")) {
          boolean upgradeLicensed =
              ScmHandler.getScmConfigValue(
                      ScmParams.LICENSE_FIRST_APPLIED,
                      cmfEM.getScmConfigProvider())
                  .booleanValue()
                  && cmfEM.findServicesByType("MGMT").isEmpty();

          if (!Environment.getSkipUpgradeWizard()) {
            // If CM is upgraded, we have priority to show the upgrade.
            if (ProductState.isFirstRunAfterUpgrade()) {
              String url = CmfPath.getUpgradeCMLink();
              return redirectTo(url);
            }

            if (upgradeLicensed) {
              return redirectTo(
                  CmfPath.UpgradeWizard.absolute("select-service"));
            }
          }
        }
        return redirectTo("/cmf/home");
      } else {
        // Other users go to the home page.
        return redirectTo("/cmf/home");
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the rack configuration form.
   */
  @RequestMapping(value = "setHostRackId", method = RequestMethod.GET)
  public ModelAndView getHostRackIdForm(
    @RequestParam(value = "hostId", required = true) String hostId) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = cmfEM.findHostByHostId(hostId);
      verifyUserAnyAuth(host, "ROLE_ADMIN");

      final String jsPath = "cloudera/cmf/hosts/assignRacks/AssignRacksModal";
      SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);

      List<HostRackInfo> hostsData = ImmutableList.of(new HostRackInfo(host));

      p.setParameters(ImmutableMap.of("hosts", hostsData));

      return JamonModelAndView.of(
          p.makeRenderer("assignRacksModalSingle"));
    } catch (RuntimeException e) {
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Generates a view of the configuration for a process. Returns 404 if the
   * process is not known.
   *
   * @param processId The process.
   * @param filename The configuration file.
   * @param download True if the file should be downloaded.
   * @param response The HTTP response.
   * @return A view or null if there was a problem generating the view.
   */
  @PreAuthorize("@authorizer.process(authentication, #processId)")
  @RequestMapping("process/{processId}/config")
  public View processConfig(@PathVariable long processId,
      @RequestParam(required = true) String filename,
      @RequestParam(defaultValue="false") boolean download,
      HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbProcess process = cmfEM.findProcess(processId);
      if (process == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND,
            "Trying to access unused process ID: " + processId);
        // Prevent returning a view.
        return null;
      }
      if (!DbProcess.isAllowedConfigFile(filename)) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // Prevent returning a view.
        return null;
      }
      String data =
          ZipUtil.unzip(process.getConfigurationDataCoercingNull()).get(
              filename);

      NonHtmlTextView view = new NonHtmlTextView("text/plain", data);
      if (download) {
        view.addHeader("Content-disposition",
            "attachment; filename=\"" + filename + "\"");
      }
      response.setStatus(HttpServletResponse.SC_OK);
      return view;
    } finally {
      cmfEM.close();
    }
  }

  private ModelAndView credentialsForm(String message,
                                       Link generateLink,
                                       Validation.ValidationState state,
                                       Integer dummyCredentialCount,
                                       Set<DbRole> badStateRoles) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Check whether the KDC type is Active Directory.
      List<ParamSpecProperty> kdcTypeProperties = genericConfigHelper
          .getConfigForSettings(
              cmfEM,
              new TemplateNameFilterStrategy(ScmParams.KDC_TYPE
                  .getTemplateName())).getParamSpecProperties();
      boolean adKdcType = false;
      if (kdcTypeProperties.size() == 1) {
        ParamSpecProperty property =
            Iterators.getOnlyElement(kdcTypeProperties.iterator());
        ParamSpecValue value =
            Iterators.getOnlyElement(property.getParamSpecValues().iterator());
        adKdcType =
            "Active Directory".equals(value.getCurrentValue());
      }

      Credentials page = new Credentials().setState(
          state).setMessage(message).setGenerateLink(generateLink).setAdKdcType(
              adKdcType);

      // render the user's settings
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      Map<String, String> userSettings =
          new DbUserSettingDao(cmfEM, user).getAll();

      // render the JSON url with the dummyCredentialCount if needed
      Map<String, String> params = Maps.newHashMap();
      if (dummyCredentialCount != null) {
        params.put(DUMMY_CREDENTIAL_COUNT_PARAM,
            Integer.toString(dummyCredentialCount));
      }
      String credentialsJsonUrl =
          CmfPath.Credentials.buildGetUrl("credentialsOverview.json", params);

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      return JamonModelAndView.of(page.makeRenderer(getKerberosMenuItems(),
        shr, userSettings, credentialsJsonUrl, badStateRoles));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Return a JSON blob that can be used to render the credentials page.
   * If dummyCredentialCount is not null, it generates that many dummy
   * credentials.
   */
  @RequestMapping(
      value = "cluster/credentials/credentialsOverview.json",
      method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public void credentialsOverviewJson(
      @RequestParam(value = DUMMY_CREDENTIAL_COUNT_PARAM, required = false)
      Integer dummyCredentialCount, HttpServletResponse response)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      List<DbCredential> credentials;
      if (dummyCredentialCount != null) {
        credentials =
            CredentialsDummyGenerator
                .generateDummyCredentials(dummyCredentialCount);
      } else {
        credentials = cmfEM.findAllCredentials();
      }
      CredentialsOverviewResponse result =
          new CredentialsOverviewResponse(credentials);

      writeJackson2JsonToHttpResponse(result, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the Credentials manager.
   */
  @RequestMapping(value = "cluster/credentials", method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView credentials(
      @RequestParam(value = DUMMY_CREDENTIAL_COUNT_PARAM, required = false)
      Integer dummyCredentialCount) throws IOException {
    return credentialsForm(null, null, null, dummyCredentialCount, null);
  }

  /**
   * Returns the security status of the clusters as JSON.
   */
  @RequestMapping(value = "cluster/kerberosStatusData", method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('AUTH_KEY_ADMIN')")
  public void getKerberosStatusData(HttpServletResponse response)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      writeJackson2JsonToHttpResponse(getClusterSecurityStatus(cmfEM), response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Handle request to render Kerberos status page.
   */
  @RequestMapping(value = "cluster/kerberosStatus", method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('AUTH_KEY_ADMIN')")
  public ModelAndView kerberosStatus() throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      final boolean isCertManagerToolRun = getIsCertManagerToolRun();

      boolean hasAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
      KerberosStatus page = new KerberosStatus();
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      return JamonModelAndView.of(page.makeRenderer(getKerberosMenuItems(),
          shr, hasAdminAuthority, isCertManagerToolRun));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Handle request to render Enable AutoTLS page.
   */
  @RequestMapping(value = "enableAutoTLSWizard", method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView enableAutoTLSWizard(
      @RequestParam(value = "rotateCA", required = false, defaultValue = "false")
      Boolean rotateCA,
      @RequestParam(value = "returnUrl", required = false, defaultValue = "")
      String returnUrl) throws IOException {
    SimplePage p = JSPageController.getWizardPage(
        "cloudera/cmf/wizard/autoTLS/EnableAutoTLSWizardPage");

    p.setParameters(ImmutableMap.of(
        "isAutoTLSEnabled", getIsCertManagerToolRun(),
        "rotateCA", rotateCA,
        "returnUrl", returnUrl));

    return JamonModelAndView.of(p.makeRenderer());
  }

  /**
   * Gets the menu for access to the Kerberos UI pages.  Only the admin has
   * access to the credentials.
   *
   * @return List of Menu objects.
   */
  private List<MenuItem> getKerberosMenuItems() {
    List<MenuItem> result = Lists.newLinkedList();
    result.add(
        new LinkMenuItem(new Link(
            I18n.t("label.status"), CmfPath.getKerberosLink())));
    if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      result.add(
          new LinkMenuItem(new Link(
              I18n.t("label.kerberosCredentials"),
              "/cmf/cluster/credentials")));
    }
    return result;
  }

  private Map<DbCluster, Boolean> getKerberosStatusByCluster(
    CmfEntityManager cmfEM) {
    List<DbCluster> clusters =
        Humanize.sortClusters(cmfEM.findAllClusters());
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    Map<DbCluster, Boolean> kerberosStatusByCluster = Maps.newLinkedHashMap();
    for (DbCluster cluster: clusters) {
      boolean isKerberosEnabled =
          shr.get(cluster).requiresCredentials(shr, cmfEM, cluster);
      kerberosStatusByCluster.put(cluster, isKerberosEnabled);
    }
    return kerberosStatusByCluster;
  }

  private List<ClusterSecurityStatus> getClusterSecurityStatus(
      CmfEntityManager cmfEM) {
    List<DbCluster> clusters =
        Humanize.sortClusters(cmfEM.findAllClusters());
    List<ClusterSecurityStatus> result = Lists.newLinkedList();
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    for (DbCluster cluster : clusters) {
      ClusterSecurityStatus clusterSecurityStatus =
          new ClusterSecurityStatus(cmfEM, shr, cluster);
      if (!clusterSecurityStatus.isKeyTrusteeServerCluster) {
        result.add(clusterSecurityStatus);
      }
    }
    return result;
  }

  /**
   * Handle request to confirm AD regeneration.
   */
  @RequestMapping(
      value = "cluster/regenerateAdConfirm",
      method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView regenerateAdConfigm(
      @RequestParam("id") List<Long> credentialIds) {
    return JamonModelAndView.of(
        new RegenerateAdConfirmation().makeRenderer(credentialIds));
  }

  /**
   * Handle updates to deployed credentials.
   */
  @RequestMapping(value = "cluster/credentials", method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView updateCredentials(
      @RequestParam(value = "id", required = false) List<Long> credentialIds)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    Set<DbRole> affectedRoles = Sets.newHashSet();
    Set<DbRole> badStateRoles = Sets.newHashSet();
    try {
      cmfEM.begin();
      if (credentialIds != null) {
        List<DbCredential> credentials = cmfEM.findAllCredentials();
        Set<Long> tobeDeletedCredentialIds = Sets.newHashSet(credentialIds);
        List<DbCredential> tobeDeletedCredentials = Lists.newArrayList();
        for (DbCredential credential:credentials) {
          if (tobeDeletedCredentialIds.contains(credential.getId())) {
            tobeDeletedCredentials.add(credential);
          }
        }
        affectedRoles.addAll(opsManager.deleteCredentials(cmfEM,
            tobeDeletedCredentials));

        for (DbRole r:affectedRoles) {
          if (r.getConfiguredStatusEnum() != RoleState.STOPPED &&
              r.getConfiguredStatusEnum() != RoleState.NA) {
            badStateRoles.add(r);
          }
        }

        // Do not delete any credentials if any affected role is in a bad
        // state.
        if (!badStateRoles.isEmpty()) {
          cmfEM.rollback();
        } else {
          cmfEM.commit();
        }
      } else {
        cmfEM.rollback();
      }
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }

    if (!badStateRoles.isEmpty()) {
      return credentialsForm(
          I18n.t("message.regenerateCredentials.badRoleState"),
          null, Validation.ValidationState.ERROR, null, badStateRoles);
    }

    Link regenerateLink = null;
    if (credentialIds != null) {
      cmfEM = createCmfEntityManager();
      cmfEM.begin();
      try {
        DbCommand cmd = opsManager.executeGlobalCmd(
            cmfEM, "GenerateCredentials", BasicCmdArgs.of());
        cmfEM.commit();
        regenerateLink = new Link(
            I18n.t("message.regenerateCredentials.checkProgress"),
            CmfPath.to(CmfPath.Type.DETAILS, cmd));
      } catch (RuntimeException e) {
        cmfEM.rollback();
        throw e;
      } finally {
        cmfEM.close();
      }
    }

    return credentialsForm(
        I18n.t("message.regenerateCredentials.regenerateMessage"),
        regenerateLink, Validation.ValidationState.CHECK, null, null);
  }

  /**
   * Renders the server log. We cut down the log to the last N bytes, so a giant
   * log does not saturate the browser or network.
   * @throws IOException If the server log cannot be read.
   */
  @RequestMapping("serverlog")
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView serverlog() throws IOException {
    // Prevent giant logs from killing the browser or network.
    final long MAX_LOG_BYTES = 50 * 1024;
    File serverLog;
    try {
      serverLog = LogUtil.getServerLogfile();
    } catch (FileNotFoundException e) {
      return JamonModelAndView.of(
          new ServerLog().makeRenderer(I18n.t("message.noLogsFound")));
    }
    long length = serverLog.length();
    FileInputStream is = new FileInputStream(serverLog);
    String result = "";
    try {
      // Skip any portion of the file that is too long.
      is.skip(Math.max(0, length - MAX_LOG_BYTES));
      result = new String(ByteStreams.toByteArray(is), "UTF-8");
      return JamonModelAndView.of(new ServerLog().makeRenderer(result));
    } finally {
      is.close();
    }
  }

  /**
   * Handles the "do" action for global operations that can have a single
   * optional string parameter. Returns the details dialog of the resulting
   * command.
   *
   * @param name The command name.
   * @param param An optional string argument.
   */
  @RequestMapping(value = "do", method = RequestMethod.POST)
  public ModelAndView dispatchGlobalCommand(
      @RequestParam(value = "command", required = true) String name,
      @RequestParam(value = "param", required = false) String param) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    cmfEM.begin();
    try {
      List<String> args = Lists.newArrayList();
      if (param != null) {
        args.add(param);
      }
      DbCommand cmd = opsManager.executeGlobalCmd(cmfEM, name,
          BasicCmdArgs.of(args));
      cmfEM.commit();
      return getCommandDetailsDialog(cmfEM, cmd);
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "keepSessionActive", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<Long> keepSessionActive(HttpSession session) {
    idleSessionMgr.keepSessionActive(session.getId());
    return checkSessionActive(session);
  }

  @RequestMapping(value = "checkSessionActive", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<Long> checkSessionActive(HttpSession session) {
    Long timeToExpire =
        idleSessionMgr.calculateTimeToExpiration(session.getId());
    return new JsonResponse<Long>("OK", timeToExpire);
  }
}
