/*
 * Serves the add-hosts wizard's install, inspector and cluster-membership endpoints for subclasses
 * that choose a Mode through getMode. An install POST checks the SSH credentials, fills a
 * GlobalHostInstallCommandArgs from the form, SCM parameters and stored certificates, and
 * registers it with the NodeConfiguratorService singleton. The request id that comes back keys the
 * later progress, retry, abort and rollback calls. Methods that touch the database open their own
 * CmfEntityManager and close it in a finally block, using read-only transactions for lookups and
 * begin/commit/rollback for writes. On the JSON endpoints a missing request yields an exception
 * header plus an error map or empty list, not a thrown exception.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.GlobalHostInstallCommandArgs;
import com.wellerix.cmf.command.InstallCommandArgs;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.inspector.InspectorMerge;
import com.wellerix.cmf.inspector.InspectorSerialization;
import com.wellerix.cmf.model.CmAgentInstallGroupDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.cmf.wizard.hosts.HostInstallResponse;
import com.wellerix.server.web.cmf.wizard.hosts.InstallStepContent;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for add hosts wizard.
 */
@Controller
public abstract class AddHostsWizardControllerBase extends BaseCmonController {
  /**
   * Source of the server-wide SCM parameters (certificate generator, SSL hostname, proxy and trust
   * store) that are copied into every install request.
   */
  @Autowired
  private ScmParamTrackerStore scmParamTrackerStore;

  /**
   * Wizard flavour chosen by the concrete controller; it decides whether the user may quit the
   * wizard and whether screens flagged as skippable are skipped.
   */
  public enum Mode {
    /** Add Host to cluster. */
    ADD_HOST(true) {
          // Adding a host never skips a screen, whatever the flag says.
          public boolean canSkip(boolean skipIfHaveHosts) {
            return false;
          }
        },

    /**
     * Setup express cluster. Screens which have the option to be skipped on
     * systems that already have hosts should get skipped in this mode.
     */
    EXPRESS(false) {
          // Skips exactly the screens whose flag is set: canSkip(true) is true and canSkip(false)
          // is false.
          public boolean canSkip(boolean skipIfHaveHosts) {
            return skipIfHaveHosts;
          }
        },

    /** Upgrade hosts. */
    UPGRADE(false) {
          public boolean canSkip(boolean skipIfHaveHosts) {
            return false;
          }
        },

    /** Add cluster. */
    ADD_CLUSTER(true) {
          // Behaves like EXPRESS: the flag passed in is returned unchanged.
          public boolean canSkip(boolean skipIfHaveHosts) {
            return skipIfHaveHosts;
          }
        };

    /**
     * Fixed per constant: true for ADD_HOST and ADD_CLUSTER, false for EXPRESS and UPGRADE.
     */
    private boolean canQuit;

    Mode(boolean canQuit) {
      this.canQuit = canQuit;
    }

    public boolean canQuit() {
      return canQuit;
    }

    public abstract boolean canSkip(boolean hasExistingHosts);
  }

  /**
   * Passed to the install progress renderer, so each concrete controller's mode shapes that page.
   */
  protected abstract Mode getMode();

  /**
   * Kicks off the process of configuring the hosts and renders a response
   * pointing to the install progress page.
   *
   * @param session HTTP Servlet session.
   * @param hosts List of hostname or ipaddress.
   * @param parallelInstallCount Maximum number of parallel installations to do.
   * @param existingHosts List of existing managed hosts that must already be
   *          present in the DB.
   * @param isRoot Used to determine username login
   * @param usePassword Used to determine whether to use a password or private
   *          key for authentication.
   * @param username Username to use for authentication.
   * @param port SSH port to use.
   * @param passwordConfirm For password authentication check.
   * @param privateFile Private key file (multipart form approach).
   * @param privateKeyData Private key data (text approach).
   * @param passphrase For private key.
   * @param passphraseConfirm For private key check.
   * @return response form to render
   */
  @RequestMapping(value = "install", method = RequestMethod.POST)
  public ModelAndView wizardInstall(HttpSession session,
      @RequestParam(value = "host", required = false) List<String> hosts,
      @RequestParam(value = "parallelInstallCount", required = true) int parallelInstallCount,
      @RequestParam(value = "existingHost", required = false) List<String> existingHosts,
      @RequestParam(value = "isRoot", required = true) boolean isRoot,
      @RequestParam(value = "usePassword", required = true) boolean usePassword,
      @RequestParam(value = "username", required = false) String username,
      @RequestParam(value = "password", required = false) String password,
      @RequestParam(value = "sshPort", required = true) int port,
      @RequestParam(value = "passwordConfirm", required = false) String passwordConfirm,
      @RequestParam(value = "privateKey", required = false) MultipartFile privateFile,
      @RequestParam(value = "privateKeyData", required = false) String privateKeyData,
      @RequestParam(value = "passphrase", required = false) String passphrase,
      @RequestParam(value = "passphraseConfirm", required = false) String passphraseConfirm,
      @RequestParam(
          value = "hostTemplate",
          required = false) String hostTemplate,
      @RequestParam(value = "cdhVersion", required = true) long cdhVersion,
      @RequestParam(value = "cdhRelease", required = true) String cdhRelease,
      @RequestParam(
          value = "cdhCustomUrl",
          required = false) String cdhCustomUrl,
      @RequestParam(value = "cmCustomUrl", required = false) String cmCustomUrl,
      @RequestParam(value = "keyTrusteeRelease",
          required = false) String keyTrusteeRelease,
      @RequestParam(
          value = "keyTrusteeCustomUrl",
          required = false) String keyTrusteeCustomUrl,
      @RequestParam(value = "gpgKeyCustomUrl", required = false) String
          gpgKeyCustomUrl,
      @RequestParam(value = "installJDK", required = false) String installJDK)
      throws IOException {
    // An uploaded key file takes precedence over pasted key text; if neither is given the key
    // stays null, which later fails key authentication with the unreadable-key message.
    String privateKey = null;
    if (privateFile == null) {
      if (privateKeyData != null) {
        privateKey = privateKeyData;
      }
    } else {
      // TODO: Can we trust the user encoding here is UTF8?'
      privateKey = new String(privateFile.getBytes(), "UTF-8");
    }
    // Error message and progress url; only one of them ends up set.
    String message = null;
    String url = null;
    // Parsed before the try block, so an unknown installJDK value propagates as an exception
    // instead of becoming the page's error message.
    InstallCommandArgs.JavaInstallStrategy javaInstallStrategy = 
      InstallCommandArgs.JavaInstallStrategy.valueOf(installJDK.toUpperCase());
    verifyUserAnyGlobalAuth("ROLE_ADMIN");
    // Fixed at ROOT here; isRoot only decides the SSH login name, not the agent user mode.
    InstallCommandArgs.AgentUserMode agentUserMode = InstallCommandArgs.AgentUserMode.ROOT;

    // The same page object renders either outcome: a failed validation leaves url null and fills
    // message, a success does the reverse.
    HostInstallResponse page = new HostInstallResponse();
    try {
      url = getWizardInstallUrl(session, parallelInstallCount, hosts,
          existingHosts, port, isRoot, usePassword, username, password,
          passwordConfirm, privateKey, passphrase, passphraseConfirm,
          cdhVersion, cdhRelease, cdhCustomUrl, cmCustomUrl, keyTrusteeRelease,
          keyTrusteeCustomUrl, gpgKeyCustomUrl, null,  
          javaInstallStrategy, agentUserMode);
    } catch (RuntimeException ex) {
      // Every validation failure below is thrown as a RuntimeException whose message is already
      // localized, so it can be shown to the user as is.
      message = ex.getMessage();
    }
    return JamonModelAndView.of(page.makeRenderer(url, message));
  }

  // Validates the SSH credentials, starts the host install request and
  // returns the URL of its progress page.
  private String getWizardInstallUrl(HttpSession session,
      int parallelInstallCount,
      List<String> hosts,
      List<String> existingHosts,
      int port,
      boolean isRoot,
      boolean usePassword,
      String username,
      String password,
      String passwordConfirm,
      String privateKey,
      String passphrase,
      String passphraseConfirm,
      long cdhVersion,
      String cdhRelease,
      String cdhCustomUrl,
      String cmCustomUrl,
      String keyTrusteeRelease,
      String keyTrusteeCustomUrl,
      String gpgKeyCustomUrl,
      Integer cloudConfiguratorId,
      InstallCommandArgs.JavaInstallStrategy javaInstallStrategy,
      InstallCommandArgs.AgentUserMode agentUserMode) {
    // Pre-processing
    if (hosts == null) {
      // Normalizing absent lists to empty ones lets the loops below run without null checks.
      hosts = ImmutableList.of();
    }
    if (existingHosts == null) {
      existingHosts = ImmutableList.of();
    }
    // Root login overrides any typed username, so the empty-username check that follows can only
    // fail for non-root logins.
    if (isRoot) {
      username = "root";
    }
    if (username == null || username.isEmpty()) {
      throw new RuntimeException(
        I18n.t("message.addHostsSSH.usernameNotEntered"));
    }
    // For password login a null password and a null confirmation are both treated as empty and
    // therefore match; only differing text fails.
    if (usePassword) {
      if (null == password) {
        password = "";
      }
      if (null == passwordConfirm) {
        passwordConfirm = "";
      }
      if (!password.equals(passwordConfirm)) {
        throw new RuntimeException(
            I18n.t("message.addHostsSSH.passwordDontMatch"));
      }
    } else if (privateKey == null) {
      // Key authentication distinguishes a key that could not be read at all (null) from one that
      // was read but is empty; e.g. an uploaded zero-byte file gives "" and the missing-key
      // message.
      throw new RuntimeException(
          I18n.t("message.addHostsSSH.unreadablePrivateKey"));
    } else if (privateKey.length() == 0) {
      throw new RuntimeException(
          I18n.t("message.addHostsSSH.missingPrivateKey"));
    } else {
      // Passphrases follow the same rule as passwords: null becomes empty, so an unencrypted key
      // with both fields blank passes.
      if (null == passphrase) {
        passphrase = "";
      }
      if (null == passphraseConfirm) {
        passphraseConfirm = "";
      }
      if (!passphrase.equals(passphraseConfirm)) {
        throw new RuntimeException(
            I18n.t("message.addHostsSSH.passphraseDontMatch"));
      }
    }
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();

    // New hosts and already managed hosts are kept apart in the arguments.
    GlobalHostInstallCommandArgs args = new GlobalHostInstallCommandArgs();
    for (String host : hosts) {
      args.addHost(host);
    }
    for (String host : existingHosts) {
      args.addExistingHost(host);
    }

    args.setSshPort(port);
    args.setUserName(username);
    args.setPassword(password);
    args.setPrivateKey(privateKey);
    args.setPassphrase(passphrase);
    args.setParallelInstallCount(parallelInstallCount);

    // Custom repository URLs are trimmed only when present; a null URL leaves the argument unset.
    if (cmCustomUrl != null) {
      args.setCmRepoUrl(cmCustomUrl.trim());
    }

    args.setGpgKeyCustomUrl(gpgKeyCustomUrl);
    args.setJavaInstallStrategy(javaInstallStrategy);
    args.setAgentUserMode(agentUserMode);

    args.setCdhVersion(cdhVersion);
    args.setCdhRelease(cdhRelease);
    if (cdhCustomUrl != null) {
      args.setCdhRepoUrl(cdhCustomUrl.trim());
    }

    // These SCM-level settings are copied verbatim, so the request sees the parameter values in
    // force at submission time.
    args.setBuildCertCommand(this.scmParamTrackerStore.get(ScmParams.HOST_CERT_GENERATOR));
    args.setSSLCertHostname(this.scmParamTrackerStore.get(ScmParams.SSL_CERTIFICATE_HOSTNAME));

    args.setProxyProtocol(this.scmParamTrackerStore.get(ScmParams.PROXY_PROTOCOL));
    args.setProxyServer(this.scmParamTrackerStore.get(ScmParams.PROXY_SERVER));
    // The proxy port is set only when the parameter has a value, otherwise the arguments keep
    // their own default.
    Long proxyPort = this.scmParamTrackerStore.get(ScmParams.PROXY_PORT);
    if (proxyPort != null) {
      args.setProxyPort(proxyPort);
    }
    args.setProxyUserName(this.scmParamTrackerStore.get(ScmParams.PROXY_USER));
    args.setProxyPassword(this.scmParamTrackerStore.get(ScmParams.PROXY_PASSWORD));

    // Custom trust store
    args.setCustomTruststorePath(this.scmParamTrackerStore.get(ScmParams.TRUSTSTORE_PATH));
    args.setCustomTruststorePassword(this.scmParamTrackerStore.get(ScmParams.TRUSTSTORE_PASSWORD));

    // Certificates are read inside a read-only transaction that is always closed before the
    // request is created, so the request does not hold this entity manager.
    CmfEntityManager cmf = createCmfEntityManager();
    try {
      // Pass along the CM CA and any host certificates already in the
      // database; some of them may be missing.
      cmf.beginForRollbackAndReadonly();

      // The CA is looked up under a fixed name; when it is absent the arguments simply carry no
      // CA.
      DbCertificate cmca = cmf.findCertificate("__root__");
      if (cmca != null) {
        args.setCmca(cmca.getCerttar());
      }

      // Only new hosts are searched for stored certificates, and the map is attached only if at
      // least one was found; e.g. hosts a and b with only a stored give a one-entry map.
      Map<String, byte[]> hostCerts = Maps.newHashMap();
      for (String host : hosts) {
        DbCertificate hostCert = cmf.findCertificate(host);
        if (hostCert != null) {
          hostCerts.put(host, hostCert.getCerttar());
        }
      }
      if (hostCerts.size() > 0) {
        args.setHostCerts(hostCerts);
      }
    } finally {
      cmf.close();
    }
    // Creating the request is what starts the install; its id is embedded in the progress URL the
    // wizard redirects to.
    NodeConfiguratorService.Request req =
        ncs.createRequest(args, getServiceHandlerRegistry(),
            getEntityManagerFactory());

    return CmfPath.AddHostsWizard.installProgress(req.getId());
  }

  @RequestMapping("installprogress")
  public ModelAndView wizardInstallProgress(
      @RequestParam(value = "id", required = true) long requestId) {
    verifyUserAnyGlobalAuth("ROLE_ADMIN");
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();

    // Requests live in the service singleton, so an unknown id raises a MessageException rather
    // than rendering an empty page.
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      throw new MessageException("Configurator not found.");
    }

    return JamonModelAndView.of(new InstallStepContent().makeRenderer(req,
        getMode()));
  }

  @RequestMapping(value = "installretry.json")
  @ResponseBody
  public Map<String, Object> wizardInstallRetry(HttpServletResponse response,
      @RequestParam(value = "requestId", required = true) long requestId,
      @RequestParam(value = "configuratorIds", required = true) String configuratorIds) {
    response.addHeader("Content-Type", "application/json");
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    ImmutableMap.Builder<String, Object> result = ImmutableMap.<String, Object>builder();
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();

    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      addExceptionHeader(response);
      return configuratorRequestNotFoundJsonMap(requestId);
    }

    // Each comma-separated token must parse as a long; a blank token such as in "1,,2" makes
    // parseLong throw before any retry runs.
    ImmutableList.Builder<Long> configIds = ImmutableList.<Long>builder();
    ImmutableMap.Builder<Long, Long> configIdMap = ImmutableMap.<Long, Long>builder();
    for (String token : configuratorIds.split(",")) {
      long configId = Long.parseLong(token);
      configIds.add(configId);
      // The echoed map pairs each id with itself; a repeated id makes the builder's build throw,
      // after the retry has already run.
      configIdMap.put(configId, configId);
    }

    CmfEntityManager cmf = createCmfEntityManager();
    try {
      cmf.begin();
      // The retry runs inside a transaction on the request's own configurators, limited to the
      // listed ids.
      req.wizardRetry(cmf, getServiceDataProvider(), configIds.build());
    } catch (RuntimeException e) {
      throw e;

    } finally {
      cmf.close();
    }
    result.put("configurators", configIdMap.build());
    return result.build();
  }

  @RequestMapping(value = "installabort.json")
  @ResponseBody
  public ImmutableMap<String, Object> wizardInstallAbort(
      HttpServletResponse response,
      @RequestParam(value = "requestId", required = true) long requestId) {
    response.addHeader("Content-Type", "application/json");
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();

    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      addExceptionHeader(response);
      return configuratorRequestNotFoundJsonMap(requestId);
    }
    // Version and CM GUID are captured before the transaction so the diagnostics event in the
    // finally block can use them.
    ServiceDataProvider sdp = getServiceDataProvider();
    VersionString latestVersion = VersionString.of(VersionData.getVersion());
    String cmGuid = sdp.getCMGuid();
    // Stays null unless the command was found and its arguments read, which gates the diagnostics
    // event below.
    GlobalHostInstallCommandArgs args = null;

    // See implementation of contract for
    // ServiceHandlerRegistry#abortCommand(DbCommand)
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCommand command = cmfEM.findCommand(req.getCmdId());
      // A vanished command returns an error map early; args is still null, so no ABORTED event is
      // recorded.
      if (command == null) {
        return commandNotFoundJsonMap(req.getCmdId());
      }

      // The arguments are read before the abort so the event still names the hosts even if
      // abortCommand throws.
      args =
          (GlobalHostInstallCommandArgs) CommandUtils.getCmdArguments(command);
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      shr.abortCommand(command);
      return ImmutableMap.<String, Object>of();
    } finally {
      cmfEM.close();

      // Runs after the entity manager is closed, on success or on an exception from the abort,
      // recording the hosts, existing hosts and parallel count with an empty failed-host list and
      // no messages.
      if (args != null) {

        DbDiagnosticsEventDao.persist(getEntityManagerFactory(),
            DbDiagnosticsEvent
                .builder()
                .eventName(Enums.DiagnosticsEventType.CM_AGENT_GROUP_INSTALL,
                    Enums.DiagnosticsEventPhase.ABORTED)
                .detailsEvent(
                    CmAgentInstallGroupDiagnosticsEventDetails
                        .of(Enums.DiagnosticsEventPhase.ABORTED,
                            latestVersion.toString(), cmGuid,
                            args.getHosts(), args.getExistingHosts(),
                            ImmutableList.<String> of(),
                            args.getParallelInstallCount(),
                            new MessageWithArgs[0])).build());
      }
    }
  }

  @RequestMapping(value = "installrollback.json")
  @ResponseBody
  public ImmutableMap<String, Object> wizardInstallRollback(
      HttpServletResponse response,
      @RequestParam(value = "requestId", required = true) long requestId,
      @RequestParam(value = "configuratorIds", required = true) String configuratorIds) {
    response.addHeader("Content-Type", "application/json");
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    ImmutableMap.Builder<String, Object> result = ImmutableMap.<String, Object>builder();
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();

    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      addExceptionHeader(response);
      return configuratorRequestNotFoundJsonMap(requestId);
    }
    // Ids are parsed as Integer here; ids with no live configurator are skipped, and the response
    // is always an empty map.
    for (String token : configuratorIds.split(",")) {
      Integer configuratorId = Integer.valueOf(token);
      NodeConfigurator configurator = ncs.getConfigurator(configuratorId);
      if (configurator != null) {
        configurator.rollback();
      }
    }
    return result.build();
  }

  @RequestMapping("installdetails//{requestId}/{configuratorId}")
  public ModelAndView wizardInstallDetails(
      @PathVariable("requestId") long requestId,
      @PathVariable("configuratorId") int configuratorId) {
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    // The configurator is looked up by its own id alone; an unknown id yields an AJAX error page
    // instead of an exception.
    NodeConfigurator configurator = ncs.getConfigurator(configuratorId);
    if (configurator == null) {
      return ajaxError("Configurator not found.");
    }
    NodeConfiguratorProgress progress = configurator.getProgress();
    // Progress and the output accumulated so far are rendered together as the detail view for one
    // host.
    List<String> logLines = configurator.getAccumulatedOutput();
    return JamonModelAndView.of(new ExpressWizardInstallDetails()
        .makeRenderer(progress, logLines));
  }

  /**
   * Host name, address and id of a configurator, serialized to JSON.
   */
  public class NodeConfiguratorInfo {
    @JsonProperty
    public final String hostName;

    @JsonProperty
    public final String ipAddress;

    @JsonProperty
    public final Long id;

    /**
     * Copies id and hostname from the configurator; when it has no resolved address the localized
     * not-available label stands in for the IP.
     */
    NodeConfiguratorInfo(NodeConfigurator n) {
      this.id = n.getId();
      this.hostName = n.getHostname();
      if (n.getAddress() != null) {
        this.ipAddress = n.getAddress().getHostAddress();
      } else {
        this.ipAddress = I18n.t("label.na");
      }
    }
  }

  // Poll to get all configurator info (hostname and ip address)
  @RequestMapping(value = "installprogressinit.json")
  @ResponseBody
  public List<NodeConfiguratorInfo> wizardInstallProgress2(HttpServletResponse response,
      @RequestParam(value = "id", required = true) long requestId) {
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    // An unknown request returns this empty list together with the exception header, so pollers
    // receive valid JSON either way.
    List<NodeConfiguratorInfo> result = ImmutableList.of();
    if (req != null) {

      // One entry per configurator of the request, in the map's iteration order.
      result = Lists.newArrayListWithExpectedSize(req.getConfigurators().size());

      // Add the hostname and ip address to the JSON list.
      for (Map.Entry<Long, NodeConfigurator> entry : req.getConfigurators()
          .entrySet()) {
        NodeConfigurator configurator = entry.getValue();
        result.add(new NodeConfiguratorInfo(configurator));
      }
    } else {
      addExceptionHeader(response);
    }

    return result;
  }

  @RequestMapping("installprogressdata.json")
  @ResponseBody
  public ImmutableMap<String, Object> wizardInstallProgressData(
      HttpServletResponse response,
      @RequestParam(value = "id", required = true) long requestId) {
    response.addHeader("Content-Type", "application/json");
    verifyUserAnyGlobalAuth("ROLE_ADMIN");

    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(requestId);
    if (req == null) {
      addExceptionHeader(response);
      return configuratorRequestNotFoundJsonMap(requestId);
    }
    ImmutableMap.Builder<Long, Object> nodes = ImmutableMap.<Long, Object>builder();
    // The progress map is keyed by configurator id, matching the ids returned by the init poll.
    for (Map.Entry<Long, NodeConfigurator> entry : req.getConfigurators().entrySet()) {
      nodes.put(entry.getKey(), entry.getValue().getProgress());
    }

    return ImmutableMap.<String, Object>of("configurators", nodes.build());
  }

  /**
   * Logs the message at warn level and renders it with the inherited
   * WEBCONTROLLER_EXCEPTION_RAISED marker so the client can tell it from normal content.
   */
  protected ModelAndView ajaxError(String message) {
    LOG.warn(message);
    return JamonModelAndView.of(new AjaxError().makeRenderer(message),
        WEBCONTROLLER_EXCEPTION_RAISED);
  }



  @RequestMapping(value = "inspector.json")
  @ResponseBody
  public JsonResponse wizardInspectorJson(
      @RequestParam(value = "clusterId", required = false) Long clusterId) {
    DbCommand inspector;
    // A cluster id runs the cluster-scoped inspector, otherwise the global one; both use the
    // DEFAULT inspection set.
    if (clusterId != null) {
      inspector = executeClusterInspectorCommand(clusterId);
    } else {
      inspector = executeInspectorCommand();
    }
    // The client gets the command id, a progress URL and the inspectordata URL carrying the same
    // id, to fetch results once the command finishes.
    Map<String, String> inspectorOutput =
        ImmutableMap.<String, String>of(
            "commandId", "" + inspector.getId(),
            "progressUrl", CmfPath.to(CmfPath.Type.PROGRESS_DATA, inspector),
            "dataUrl",
            CmfPath.AddHostsWizard.absolute("inspectordata") +
                "?commandId=" + inspector.getId());

    return new JsonResponse<Map<String, String> >("OK", inspectorOutput);
  }

  private DbCommand executeInspectorCommand() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // The permission check runs inside the transaction, so a denial is rolled back and rethrown
      // like any other failure.
      verifyUserAnyGlobalAuth("ROLE_ADMIN");
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      DbCommand inspector = shr.executeGlobalCommand(
          "Inspector",
          BasicCmdArgs.of(Inspection.Inspections.DEFAULT.name()));
      // Committing makes the new command visible to the progress and data requests that follow.
      cmfEM.commit();
      return inspector;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private DbCommand executeClusterInspectorCommand(long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      // Cluster-level admin rights are checked only after the cluster is loaded, within the same
      // transaction.
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");
      DbCommand inspector = shr.executeClusterCommand(
          "ClusterInspector",
          cluster,
          BasicCmdArgs.of(Inspection.Inspections.DEFAULT.name()));
      cmfEM.commit();
      return inspector;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "inspectordata")
  public ModelAndView wizardInspectorData(
      @RequestParam(value = "commandId", required = true) Long commandId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Get command to verify its existence and see if it succeeded.
      DbCommand inspector = cmfEM.findCommand(commandId);
      // A missing command and a still-running one are both errors; results are rendered only for
      // finished commands.
      if (inspector == null) {
        throw new MessageException(I18n.t("error.inspector.commandIdNotFound"));
      }
      if (inspector.isActive()) {
        throw new MessageException(I18n.t("error.inspector.commandStillActive"));
      }
      // A failed command leaves the results null.
      InspectorMerge results = null;
      // A finished command that did not succeed renders with null results, so the output page must
      // handle null.
      if (inspector.isSuccess()) {
        results = InspectorSerialization.INSTANCE
            .toInspectorMerge(InspectorController.getInspectorResultData(
                inspector));
      }

      return JamonModelAndView.of(new InspectorOutput().makeRenderer(results));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Shared by the JSON map helpers; the text is both logged and returned to the client.
   */
  private String
      configuratorRequestNotFoundLogMessage(long requestId) {
    return "Configurator request " + requestId
        + " not found. Perhaps the server was restarted?";
  }

  private String commandNotFoundLogMessage(long commandId) {
    return "DbCommand " + commandId
        + " not found. Perhaps the server was restarted?";
  }

  /**
   * Produces the error map used by the retry, abort, rollback and progress-data endpoints: error
   * true plus the message.
   */
  private ImmutableMap<String, Object> configuratorRequestNotFoundJsonMap(
      long requestId) {
    String message = configuratorRequestNotFoundLogMessage(requestId);
    LOG.warn(message);
    return ImmutableMap.<String, Object>of("error", true, "errorMessage",
        message);
  }

  /**
   * Same shape as the request-not-found map, but for a command id; used only by abort.
   */
  private ImmutableMap<String, Object> commandNotFoundJsonMap(long commandId) {
    String message = commandNotFoundLogMessage(commandId);
    LOG.warn(message);
    return ImmutableMap.<String, Object>of("error", true, "errorMessage",
        message);
  }

  protected void setAllowUsageData(boolean allowUsageData) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // Update configuration if needed.
      DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
      // The setting is written only when it differs from the stored value, so resubmitting the
      // same choice records no config change.
      if (ScmHandler.getScmConfigValue(ScmParams.ALLOW_USAGE_DATA,
          provider)
          != allowUsageData) {
        // The config-work description must be registered before setConfig in the same transaction.
        opsManager.beginConfigWork(cmfEM, "Changed allow usage data setting");
        opsManager.setConfig(cmfEM, ScmParams.ALLOW_USAGE_DATA,
            allowUsageData, null, null, null,
            provider.getConfigContainer(), null);
      }
      // Commits even when nothing changed, closing the transaction normally.
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Read-only lookup; the entity manager is closed in finally after the value is returned.
   */
  protected boolean isUsageDataAllowed() {
    // Fetch param setting for whether usage data is allowed.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return ScmHandler.getScmConfigValue(ScmParams.ALLOW_USAGE_DATA,
          cmfEM.getScmConfigProvider());
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "join-cluster", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse joinCluster(
      @RequestParam(value = "clusterId", required = true) Long clusterId,
      @RequestParam(value = "hostNames[]", required = true)
          List<String> hostNames) {
    
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // Needs admin or the see-available-hosts right globally, and then admin on the target
      // cluster as well.
      verifyUserAnyGlobalAuth("ROLE_ADMIN", "AUTH_SEE_AVAILABLE_HOSTS");
      final DbCluster cluster =
          validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");
      List<String> hostIds = Lists.newArrayList();
      // Only hosts the lookup finds are added; the response lists the host ids of those hosts.
      for (DbHost host : cmfEM.findHostsByHostNames(hostNames)) {
        opsManager.addHostToCluster(cmfEM, host, cluster);
        hostIds.add(host.getHostId());
      }
      
      cmfEM.commit();
      
      JsonResponse response = new JsonResponse("OK");
      response.setData(hostIds);
      return response;
    } catch (RuntimeException e) {
      // Failures are rolled back and returned as a JSON error response instead of being thrown.
      cmfEM.rollback();
      return new JsonResponse(e);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "leave-cluster", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse leaveCluster(
      @RequestParam(value = "clusterId", required = true) Long clusterId,
      @RequestParam(value = "hostNames[]", required = true)
        List<String> hostNames) {
    
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      verifyUserAnyGlobalAuth("ROLE_ADMIN", "AUTH_SEE_AVAILABLE_HOSTS");
      final DbCluster cluster =
          validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");

      // Each found host is removed inside one transaction, so one failure rolls back all removals.
      for (DbHost host : cmfEM.findHostsByHostNames(hostNames)) {
        opsManager.removeHostFromCluster(cmfEM, host, cluster);
      }
      
      cmfEM.commit();
      JsonResponse response = new JsonResponse("OK");
      return response;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse(e);
    } finally {
      cmfEM.close();
    }
  }
}
