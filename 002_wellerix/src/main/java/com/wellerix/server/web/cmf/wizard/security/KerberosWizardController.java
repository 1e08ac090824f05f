/*
 * Spring MVC controller behind the Kerberos setup wizard: it renders the wizard page for one
 * cluster or with no cluster, serves Kerberos config metadata as JSON, and starts the commands
 * that import KDC admin credentials and enable Kerberos on a cluster. The page handlers build
 * config lists by running the static filters over server-wide settings in
 * filterForKerberosConfigs. They then hand those lists to renderKerberosWizardPage, which adds the
 * URLs of this controller's own JSON and POST endpoints for the page to call back. Every handler
 * creates its own entity manager and closes it in a finally block.
 */
package com.wellerix.server.web.cmf.wizard.security;

import com.wellerix.cmf.cluster.EnableKerberosCmdArgs;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.config.BaseConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.common.AjaxRedirect;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.SimplePage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = {"/*"})
public class KerberosWizardController extends WebController {
  @Autowired
  private FeatureManager fm;

  // Supplies the KDC admin user, password and host checked for non-admin users, and the krb5.conf
  // management flag passed to the page.
  @Autowired
  private ScmParamTrackerStore scmParamTrackerStore;

  // Matches every parameter whose display group is the Kerberos group, whatever its name;
  // metadata.json uses it, so it also covers parameters that none of the section filters below
  // list.
  private static final ConfigFilterStrategy ALL_KERBEROS_CONFIGS = new BaseConfigFilterStrategy() {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return "config.common.kerberos.display_group".equals(paramSpecProperty.getParamSpec()
          .getDisplayGroupKey());
    }
  };

  // Matches on template name alone, with no display-group test, so every principal-name parameter
  // in the cluster's cascaded config is included, across all services.
  private static final ConfigFilterStrategy PRINCIPALS_CONFIGS = new BaseConfigFilterStrategy() {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      String templateName = paramSpecProperty.getParamSpec().getTemplateName();
      return "kerberos_princ_name".equals(templateName);
    }
  };

  // The welcome section holds only the KDC type, so the page asks for the kind of KDC before any
  // other setting.
  private static final KerberosParamSpecFilter BASIC_WELCOME_PARAM_SPECS_FILTER = 
      new KerberosParamSpecFilter(ImmutableSet.<ParamSpec<?>>of(ScmParams.KDC_TYPE));

  // The section filters split Kerberos-group parameters into page sections; a parameter shows in a
  // section only if it is listed in that section's set.
  public static final KerberosParamSpecFilter BASIC_COMMON_PARAM_SPECS_FILTER = 
      new KerberosParamSpecFilter(ImmutableSet.<ParamSpec<?>>of(
          ScmParams.KDC_HOST,
          ScmParams.KDC_ADMIN_HOST,
          ScmParams.SECURITY_REALM,
          ScmParams.KRB_ENC_TYPES,
          ScmParams.KRB_DOMAIN));

  // Third-party settings placed in the basic step; getBasicConfigs returns this section second,
  // between the common and MIT sections.
  public static final KerberosParamSpecFilter BASIC_AD_PARAM_SPECS_FILTER =
      new KerberosParamSpecFilter(ImmutableSet.<ParamSpec<?>>of(
          ScmParams.AD_ACCOUNT_PREFIX,
    ScmParams.AD_KDC_DOMAIN,
    ScmParams.KDC_ACCOUNT_CREATION_HOST_OVERRIDE,
    ScmParams.AD_SET_ENCRYPTION_TYPES,
    ScmParams.GEN_KEYTAB_SCRIPT,
    ScmParams.AD_DELETE_ON_REGENERATE,
    ScmParams.AD_PASSWORD_PROPERTIES, ScmParams.AD_ACCOUNT_PROPERTIES));

  // Basic-step section holding only the maximum renewable life setting; it is the last of the
  // three basic responses.
  public static final KerberosParamSpecFilter BASIC_MIT_PARAM_SPECS_FILTER = 
      new KerberosParamSpecFilter(ImmutableSet.<ParamSpec<?>>of(
          ScmParams.MAX_RENEW_LIFE));

  // Advanced-step section listed ahead of ADV_PARAM_SPECS_FILTER in getAdvConfigs; it holds only
  // the switch for managing krb5.conf.
  public static final KerberosParamSpecFilter ADV_COMMON_PARAM_SPECS_FILTER = 
      new KerberosParamSpecFilter(ImmutableSet.<ParamSpec<?>>of(
          ScmParams.KRB_MANAGE_KRB5_CONF));

  // Remaining advanced krb5 settings, including the three safety-valve text parameters.
  public static final KerberosParamSpecFilter ADV_PARAM_SPECS_FILTER = new KerberosParamSpecFilter(
      ImmutableSet.<ParamSpec<?>>of(
          ScmParams.KRB_TICKET_LIFETIME,
          ScmParams.KRB_RENEW_LIFETIME,
          ScmParams.KRB_DNS_LOOKUP_KDC,
          ScmParams.KRB_FORWARDABLE,
          ScmParams.KRB_KDC_TIMEOUT,
          ScmParams.KRB_LIBDEFAULTS_SAFETY_VALVE, ScmParams.KRB_REALMS_SAFETY_VALVE,
          ScmParams.KRB_OTHER_SAFETY_VALVE));

  // A property matches only if it is in the Kerberos display group and also in the given set, so
  // adding a spec from another display group to a set shows nothing. Membership relies on the
  // ParamSpec's equals and hashCode.
  static class KerberosParamSpecFilter extends BaseConfigFilterStrategy {
    private Set<ParamSpec<?>> paramSpecsToMatch;

    public Set<ParamSpec<?>> getParamSpecsToMatch() {
      return paramSpecsToMatch;
    }

    public KerberosParamSpecFilter(Set<ParamSpec<?>> paramSpecsToMatch) {
      this.paramSpecsToMatch = paramSpecsToMatch;
    }

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return "config.common.kerberos.display_group".equals(paramSpecProperty.getParamSpec()
          .getDisplayGroupKey())
          && paramSpecsToMatch.contains(paramSpecProperty.getParamSpec());
    }
  }

  private static final String URL_PREFIX = "clusters/{clusterId}/kerberos/";

  // Package-visible so tests can replace it; it loads SCM settings and cascaded cluster config for
  // the JSON responses.
  @Autowired
  @VisibleForTesting
  GenericConfigHelper genericConfigHelper;

  // Requires ROLE_ADMIN on the cluster, then answers with an Ajax redirect renderer pointing at
  // this cluster's kerberos/wizard page instead of rendering the page itself.
  @RequestMapping("clusters/{clusterId}/kerberos/wizardRedirect")
  public ModelAndView redirectToWizard(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");

      String url = CmfPath.to(CmfPath.Type.PREFIX, cluster) + "kerberos/" + "wizard";
      return JamonModelAndView.of(new AjaxRedirect().makeRenderer(url));
    } finally {
      cmfEM.close();
    }

  }

  /**
   * Returns a list of host names that have uppercase letters in them.
   */
  @VisibleForTesting
  List<String> getUppercaseHosts(DbCluster cluster) {
    // Order follows the iteration order of cluster.getHosts(). An empty host set gives an empty
    // list.
    ImmutableList.Builder<String> resultb = ImmutableList.builder();
    Set<DbHost> hosts = cluster.getHosts();
    for (DbHost host : hosts) {
      if (hasUppercase(host)) {
        resultb.add(host.getName());
      }
    }
    return resultb.build();
  }

  private boolean hasUppercase(DbHost host) {
    // A name counts as uppercase when lowercasing changes it: "Node1" differs from "node1", so it
    // is reported; "node1" and names made only of digits and dots are not. toLowerCase() uses the
    // default locale.
    return !host.getName().equals(host.getName().toLowerCase());
  }

  // Cluster-scoped wizard. Global admins get full setup unless some cluster already needs
  // credentials; other users get import only, and only once the server's KDC settings exist.
  @RequestMapping(value = "clusters/{clusterId}/kerberos/wizard", method = RequestMethod.GET)
  public ModelAndView getEnableKerberosWizard(
      @PathVariable long clusterId,
      @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");
      // renderKerberosWizardPage puts returnUrl into an ImmutableMap, which rejects null values,
      // so a default is required here.
      if (returnUrl == null) {
        returnUrl = "/cmf/home";
      }

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      // Route the flow based on whether we are doing import credential or full
      // setup.
      boolean doGlobalSetup = true;
      // Always stays false on this path; only the global wizard handler lets the request set it.
      boolean doImportOnly = false;
      // hasKerberoizedClusters checks every cluster, this one included, so one cluster that
      // already requires credentials turns off the global KDC setup steps.
      if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
        // We only do a global full setup if there are no clusters already
        // Kerberoized.
        boolean foundKerberoizedClusters = hasKerberoizedClusters(cmfEM, shr);
        if (foundKerberoizedClusters) {
          doGlobalSetup = false;
        }
      } else {
        // Non-admins only get import credentials.
        String kdcAdmin = scmParamTrackerStore.get(ScmParams.KDC_ADMIN_USER);
        String kdcPassword = scmParamTrackerStore
            .get(ScmParams.KDC_ADMIN_PASSWORD);
        String kdcHost = scmParamTrackerStore.get(ScmParams.KDC_HOST);
        // The user can only import credentials against a KDC the server already knows, so if any
        // of the three settings is unset the user gets an alert page instead of the wizard.
        if (kdcAdmin == null || kdcPassword == null || kdcHost == null) {
          // Looks like the server didn't finish configuring the others.
          String pageTitle = I18n.t("label.alert");
          String pageContent = I18n
              .t("message.serverError.contactAdmin");
          return JamonModelAndView.of(new SimplePage().makeRenderer(pageTitle,
              pageContent));
        }
        // If this isn't a Cloudera Admin, we should only show import
        // credentials.
        doGlobalSetup = false;
      }

      // Check if HDFS service exists.
      List<DbService> hdfsServices = cmfEM.findServicesInClusterByType(cluster,
          "HDFS");
      // Only the first HDFS service found is used. With none, hdfs is null, SSL counts as off and
      // the port helper returns its privileged fallback.
      DbService hdfs = hdfsServices.isEmpty() ? null : hdfsServices.get(0);
      boolean isHDFSUsingSSL = (hdfs != null) ? DependencyUtils
          .isDfsSslEnabled(hdfs, getServiceHandlerRegistry())
          : false;

      // Based on whether Hdfs Data transfer using SSL, get the ports for Hdfs
      // data transceiver and web UI.
      long defaultDatanodeTranceiverPort = getDataNodePortValue(
          hdfs,
          HdfsParams.DATANODE_TRANSCEIVER_PORT,
          isHDFSUsingSSL,
          1004L);

      // The web port is read from the HTTPS port parameter, with 1006 as the privileged fallback.
      long defaultDatanodeWebPort = getDataNodePortValue(hdfs,
          HdfsParams.DATANODE_HTTPS_PORT, isHDFSUsingSSL, 1006L);

      // Collect hosts whose names contain uppercase letters.
      List<String> badHostNames = getUppercaseHosts(cluster);

      // Without global setup, the page receives empty lists for all three config sections and
      // shows no KDC configuration steps.
      return renderKerberosWizardPage(cluster,
          doGlobalSetup ? getWelcomeConfigs(cmfEM) : ImmutableList.<GenericConfigResponse> of(),
          doGlobalSetup ? getBasicConfigs(cmfEM) : ImmutableList.<GenericConfigResponse> of(),
              doGlobalSetup ? getAdvConfigs(cmfEM) : ImmutableList.<GenericConfigResponse> of(),
                  badHostNames,
                  doGlobalSetup,
                  doImportOnly,
                  isHDFSUsingSSL,
                  defaultDatanodeTranceiverPort,
                  defaultDatanodeWebPort,
                  returnUrl,
                  fm);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * @param cluster
   *          The cluster for which Kerberos will be used, null for global wizard
   * @param basicMetadata
   *          The config metadata that should be sent to the page
   * @param kdcConfMetadata
   *          The kdc.conf config metadata that should be sent to the page
   * @param krb5ConfMetadata
   *          The krb5.conf config metadata that should be sent to the page
   * @param badHostNames
   *          List of hosts whose names contain uppercase letters.
   * @param doGlobalSetup
   * @param isHDFSUsingSSL
   * @param defaultDatanodeTranceiverPort
   * @param defaultDatanodeWebPort
   * @param returnUrl
   */
  public ModelAndView renderKerberosWizardPage(DbCluster cluster,
      List<GenericConfigResponse> basicMetadata,
      List<GenericConfigResponse> kdcConfMetadata,
      List<GenericConfigResponse> krb5ConfMetadata,
      List<String> badHostNames,
      boolean doGlobalSetup,
      boolean doImportOnly,
      boolean isHDFSUsingSSL,
      long defaultDatanodeTranceiverPort,
      long defaultDatanodeWebPort, String returnUrl,
      FeatureManager fm) {
    // The keys are the names the wizard page reads. ImmutableMap.Builder fails at build() on a
    // duplicate key and at put() on a null value, so every value must be non-null.
    ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
    boolean manageKrb = scmParamTrackerStore.get(ScmParams.KRB_MANAGE_KRB5_CONF);

    // The keys kdcConfMetadata and krb5ConfMetadata actually receive the basic and advanced lists,
    // because the callers pass welcome, basic and advanced configs in that order.
    b.put("basicMetadata", basicMetadata);
    b.put("kdcConfMetadata", kdcConfMetadata);
    b.put("krb5ConfMetadata", krb5ConfMetadata);

    // Cluster-only URLs. The global wizard passes a null cluster, so its page gets no
    // port-configuration or principals endpoints.
    if (cluster != null) {
      b.put("cluster", new ClusterInfo(cluster));
      b.put("configPortsUrl",
          CmfPath.Cluster.buildGetUrl(cluster,
              "kerberos/configPorts"));
      b.put("principalsConfigMetadataJsonUrl",
          CmfPath.Cluster.buildGetUrl(cluster,
              "kerberos/principalsMetadata"));
    }
    // These endpoints are not tied to a cluster, so both wizard variants use them.
    b.put("configMetadataJsonUrl",
        "/cmf/kerberos/config/metadata.json");
    b.put("adminCredentialsUrl", "/cmf/kerberos/adminCredentials");

    b.put("doGlobalSetup", doGlobalSetup);
    b.put("doImportOnly", doImportOnly);
    b.put("badHostNames", badHostNames);
    b.put("isHDFSUsingSSL", isHDFSUsingSSL);
    b.put("defaultDatanodeTranceiverPort", defaultDatanodeTranceiverPort);
    b.put("defaultDatanodeWebPort", defaultDatanodeWebPort);

    b.put("defaultSecurityRealm", "HADOOP.COM");
    
    b.put("manageKrb", manageKrb);
    b.put("returnUrl", returnUrl);

    // Render the page.
    com.wellerix.server.web.cmf.SimplePage p = JSPageController
        .getWizardPage("cloudera/cmf/wizard/security/KerberosWizardPage");
    p.setParameters(b.build());
    return JamonModelAndView.of(p.makeRenderer());
  }

  // Returns at the first cluster whose service handler reports that it requires credentials. With
  // no clusters at all it returns false, which keeps global setup on.
  private boolean hasKerberoizedClusters(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<DbCluster> allClusters = cmfEM.findAllClusters();
    for (DbCluster otherCluster : allClusters) {
      if (shr.get(otherCluster).requiresCredentials(shr, cmfEM, otherCluster)) {
        return true;
      }
    }
    return false;
  }

  // Wizard with no cluster: it always runs full global setup and lets the request choose
  // import-only. It passes no hosts, SSL off and ports of 0, because the page has no configPorts
  // URL to send them to.
  @RequestMapping(value = "kerberos/wizard", method = RequestMethod.GET)
  public ModelAndView getEnableKerberosWizard(
      @RequestParam(value = "returnUrl", required = false) String returnUrl,
      @RequestParam(value = "doImportOnly", required = false, defaultValue = "false")
          boolean doImportOnly) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      if (returnUrl == null) {
        returnUrl = "/cmf/home";
      }
      return renderKerberosWizardPage(null,
          getWelcomeConfigs(cmfEM),
          getBasicConfigs(cmfEM),
          getAdvConfigs(cmfEM),
          ImmutableList.<String>of(),
          true,
          doImportOnly,
          false,
          0L,
          0L,
          returnUrl,
          fm);
    } finally {
      cmfEM.close();
    }
  }

  // With no HDFS service, returns defaultPrivilegedPort. Otherwise it starts from the version
  // default, overrides it with the first DataNode group whose value parses, then applies the SSL
  // rule: with SSL a privileged port is replaced by the version default; without SSL an
  // unprivileged port is replaced by defaultPrivilegedPort. Example: no SSL and a configured port
  // of 50010 gives 1004.
  private long getDataNodePortValue(DbService hdfs,
      PortNumberParamSpec portParamSpec, boolean isHDFSUsingSSL,
      long defaultPrivilegedPort) {
    if (hdfs != null) {
      // Get the default port value for datanode transceiver port for particular
      // version of HDFS.
      long defaultPort = portParamSpec.getDefaultValue(hdfs.getServiceVersion());
      long currentPort = defaultPort;

      // Get the current value of datanode transceiver port or datanode https
      // port as set by customers.
      Set<DbRoleConfigGroup> rcgs = hdfs
          .getRoleConfigGroups(HdfsServiceHandler.RoleNames.DATANODE.name());
      // Groups are tried in set iteration order. A group whose value fails to parse is skipped,
      // and if all fail, currentPort keeps the version default.
      for (DbRoleConfigGroup rcg : rcgs) {
        try {
          currentPort = portParamSpec.extract(rcg);
          break;
        } catch (ParamParseException ex) {
          // Try again with another RCG.
        }
      }

      if (isPrivilegedPort(currentPort)) {
        if (isHDFSUsingSSL) {
          // Ensure default port isn't also privileged.
          Preconditions.checkArgument(!isPrivilegedPort(defaultPort));
          // Use default port.
          currentPort = defaultPort;
        }
      } else {
        if (!isHDFSUsingSSL) {
          // Must use privileged port.
          Preconditions.checkArgument(isPrivilegedPort(defaultPrivilegedPort));
          currentPort = defaultPrivilegedPort;
        }
      }

      return currentPort;
    }

    return defaultPrivilegedPort;
  }

  private static boolean isPrivilegedPort(long port) {
    // Ports below 1024 count as privileged: 1023 is privileged, 1024 is not.
    return (port < 1024);
  }


  // Returns every Kerberos-group SCM setting, not just the wizard sections, and needs no cluster.
  @RequestMapping(value = "kerberos/config/metadata.json", method = RequestMethod.GET)
  public void configMetadata(HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      GenericConfigResponse kerberosConfigs = filterForKerberosConfigs(cmfEM, ALL_KERBEROS_CONFIGS);

      writeJackson2JsonToHttpResponse(kerberosConfigs, response);
    } finally {
      cmfEM.close();
    }
  }

  // Requires ROLE_ADMIN on the cluster. It returns the cluster's cascaded config reduced to
  // principal-name parameters.
  @RequestMapping(value = "clusters/{clusterId}/kerberos/principalsMetadata",
      method = RequestMethod.GET)
  public void principalsConfigMetadata(
      @PathVariable long clusterId, HttpServletResponse response)
          throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");
      GenericConfigResponse configResponse = genericConfigHelper
          .getConfigForClusterCascaded(cmfEM, cluster, PRINCIPALS_CONFIGS);
      writeJackson2JsonToHttpResponse(configResponse, response);
    } finally {
      cmfEM.close();
    }
  }

  @VisibleForTesting
  List<GenericConfigResponse> getWelcomeConfigs(CmfEntityManager cmfEm) {
    // Wrapped in a list so all three section getters return the same shape to the page.
    return ImmutableList.of(filterForKerberosConfigs(cmfEm, BASIC_WELCOME_PARAM_SPECS_FILTER));
  }

  @VisibleForTesting
  List<GenericConfigResponse> getBasicConfigs(CmfEntityManager cmfEm) {
    // Three separate passes over SCM settings, in the fixed order common, AD, MIT; each response
    // carries only its own filter's parameters.
    return ImmutableList.of(filterForKerberosConfigs(cmfEm, BASIC_COMMON_PARAM_SPECS_FILTER),
        filterForKerberosConfigs(cmfEm, BASIC_AD_PARAM_SPECS_FILTER),
        filterForKerberosConfigs(cmfEm, BASIC_MIT_PARAM_SPECS_FILTER));
  }

  @VisibleForTesting
  List<GenericConfigResponse> getAdvConfigs(CmfEntityManager cmfEm) {
    // Two responses in fixed order: krb5.conf management first, then the other advanced settings.
    return ImmutableList.of(filterForKerberosConfigs(cmfEm, ADV_COMMON_PARAM_SPECS_FILTER),
        filterForKerberosConfigs(cmfEm, ADV_PARAM_SPECS_FILTER));
  }

  /**
   * This tells the page that there are no extra principals for now.
   * @param cmfEm the current CmfEntityManager
   * @return an empty list
   */
  @VisibleForTesting
  List<GenericConfigResponse> getPrincipalConfigs(CmfEntityManager cmfEm) {
    return ImmutableList.of();
  }

  // Each call builds a fresh response from server-wide settings, filtered by the given strategy
  // and with validations unrelated to individual parameters suppressed. Config is reloaded on
  // every call.
  private GenericConfigResponse filterForKerberosConfigs(CmfEntityManager cmfEm,
      ConfigFilterStrategy filter) {
    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse
        .builder().filterStrategy(filter)
        .suppressNonParamValidations();
    genericConfigHelper.addConfigForScmSettings(cmfEm, responseBuilder);
    return responseBuilder.build();
  }

  // Starts the global ImportCredentials command with the submitted username and password plus two
  // fixed arguments. It returns the command id, or the exception wrapped in the JSON response.
  @RequestMapping(value = "kerberos/adminCredentials",
      method = RequestMethod.POST)
  public @ResponseBody
  JsonResponse<Long> importAdminCredentials(
      @RequestParam(value = "username", required = true) String username,
      @RequestParam(value = "password", required = true) String password) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCommand cmd = opsManager.executeGlobalCmd(cmfEM, "ImportCredentials",
          BasicCmdArgs.of(username, password, "true", "1"));

      // The id is read before commit. On a RuntimeException the commit never runs, and finally
      // only closes the manager.
      long commandId = cmd.getId();
      cmfEM.commit();
      return new JsonResponse<Long>(commandId);
    } catch (RuntimeException ex) {
      return new JsonResponse<Long>(ex);
    } finally {
      cmfEM.close();
    }
  }

  // Requires ROLE_ADMIN on the cluster, then starts EnableKerberos with the submitted DataNode
  // ports. The ports are used as sent; the page's defaults came from getDataNodePortValue.
  // startClusterAfter defaults to true when omitted.
  @RequestMapping(value = "clusters/{clusterId}/kerberos/configPorts",
      method = RequestMethod.POST)
  public @ResponseBody
  JsonResponse<Long> applyConfigSettings(
      @PathVariable long clusterId,
      @RequestParam(value = "datanodeTranceiverPort", required = true) long datanodeTranceiverPort,
      @RequestParam(value = "datanodeWebPort", required = true) long datanodeWebPort,
      @RequestParam(value = "startClusterAfter", required = false, defaultValue = "true") boolean startClusterAfter) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster = validateAndHasAuth(clusterId, cmfEM, "ROLE_ADMIN");

      // Execute command.
      EnableKerberosCmdArgs args = new EnableKerberosCmdArgs();
      args.setDatanodeTranceiverPort(datanodeTranceiverPort);
      args.setDatanodeWebPort(datanodeWebPort);
      args.setStartClusterAfter(startClusterAfter);
      DbCommand cmd = opsManager.executeClusterCmd(cmfEM, cluster,
          "EnableKerberos", args);

      long commandId = cmd.getId();
      // Commit happens only after the command is created, so a failure before this point returns
      // an error response without committing.
      cmfEM.commit();
      return new JsonResponse<Long>(commandId);
    } catch (RuntimeException ex) {
      return new JsonResponse<Long>(ex);
    } finally {
      cmfEM.close();
    }
  }
}
