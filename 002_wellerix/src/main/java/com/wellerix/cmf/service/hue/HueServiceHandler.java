/*
 * Builds the handler for the HUE service type. The constructor creates the role handlers: the Hue
 * server and the keytab renewer always, plus a load balancer only on releases inside its SINCE
 * range. It then freezes them into the role handler map, registers the service commands, calls
 * initialize(), and finally adds a dependency security config listener. Credential needs are
 * worked out from the Solr dependency, then the Hive, HMS, Impala and HBase dependencies, and
 * separately from the cluster's DFS services. Before start, a Hue database creation step is added
 * only when the embedded database check says one is needed.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DependencySecurityConfigUpdateListener;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HueServiceHandler extends AbstractServiceHandler {

  public static final String SERVICE_TYPE = "HUE";
  public static final String HUMANIZED_SERVICE_NAME =
      Humanize.humanizeServiceType(SERVICE_TYPE);
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.hue.desc";

  public static final String HUE_PRINCIPAL_SHORT_NAME = "hue";

  public HueServiceHandler(ServiceDataProvider serviceProvider,
      Release serviceVersion) {
    super(serviceProvider, serviceVersion, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);

    // Each role handler is handed this handler while it is still being constructed, so the handler
    // fields must be set before the role handler map is built from them.
    this.hueServerRoleHandler = new HueServerRoleHandler(this, serviceProvider);
    this.ktRenewerRoleHandler = new KtRenewerRoleHandler(this, serviceProvider);

    List<RoleHandler> roleHandlerList = Lists.newArrayList();
    Collections.addAll(roleHandlerList, hueServerRoleHandler,
        ktRenewerRoleHandler);

    // Deal with load balancer role.
    if (HueLoadBalancerRoleHandler.SINCE.contains(serviceVersion)) {
      // The load balancer role exists only for versions that HueLoadBalancerRoleHandler.SINCE
      // contains. Otherwise the field stays null, which getHueLoadBalancerRoleHandler passes on
      // and getRoleHandlersForAddWizardInternal checks for.
      this.loadBalancerRoleHandler = new HueLoadBalancerRoleHandler(this, serviceProvider);
      roleHandlerList.add(loadBalancerRoleHandler);
    } else {
      this.loadBalancerRoleHandler = null;
    }
    // The map holds either two or three handlers depending on the release, and getRoleHandlerMap
    // returns it unchanged.
    this.roleHandlers = HandlerUtil.makeRoleHandlerMap(roleHandlerList);

    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new HueDbCommands.HueDumpDbCommand(this, serviceProvider),
        new HueDbCommands.HueSyncDbCommand(this, serviceProvider),
        new HueDbCommands.HueLoadDbCommand(this, serviceProvider),
        new HueCreateDatabaseCommand(this, serviceProvider),
        new HueLdapTestCommand(serviceProvider),
        new HuePythonVersionValidateCommand(serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceProvider));

    // Runs only after the role handler map and the service commands are in place.
    initialize();

    // Register config update listeners.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new DependencySecurityConfigUpdateListener(serviceProvider, this));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Extends the superclass list in place, so that list must be mutable; the Hue validators are
    // appended after whatever the superclass supplies.
    List<Validator> validators = super.getAdditionalValidators();
    validators.addAll(ImmutableList.<Validator>of(
            new HuePluginValidator(getServiceDataProvider()),
            new LDAPAuthBackendValidator()
    ));
    validators.add(makeHueWebHdfsValidator());
    validators.add(new HueHbaseThriftServerValidator());
    // Checks the service-level safety valve for INI format; the server-level variant is built by
    // hueServerSafetyValveValidator.
    validators.add(hueServiceConfigSafetyValveValidator(getServiceDataProvider()));
    validators.add(new HueServiceDependencyValidator());
    validators.add(new HueKnoxProxyValidator());
    return validators;
  }


  /**
   * Factory registered for the HUE type that builds a new handler for each requested release; the
   * parent type argument is null.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null) {
    @Override
    public ServiceHandler createHandlerImpl(Release release,
                                            ServiceDataProvider sdp) {
      return new HueServiceHandler(sdp, release);
    }
  };

  /**
   * Enum names double as role type strings: getRolesWithType and deriveOtherRoleHostFromHueServer
   * build on name().
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    HUE_SERVER, KT_RENEWER, HUE_LOAD_BALANCER;

    public ConfigLocator getConfigLocator() {
      // Each role's locator is keyed by the HUE service type plus the enum constant's name, for
      // example HUE, KT_RENEWER.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  private static final ConfigLocator HUE_CONFIG_LOC =
      ConfigLocator.getConfigLocator(SERVICE_TYPE);

  /* Command steps */
  private static final CmdStepOrderInfo.CmdStepLocator CREATE_DB_STEP_LOC =
      new CmdStepOrderInfo.CmdStepLocator(HUE_CONFIG_LOC, "CreateHueDatabase");

  /**
   * Built once in the constructor from two or three role handlers and never changed afterwards.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  private final HueServerRoleHandler hueServerRoleHandler;
  private final KtRenewerRoleHandler ktRenewerRoleHandler;
  private final HueLoadBalancerRoleHandler loadBalancerRoleHandler;

  public HueServerRoleHandler getHueServerRoleHandler() {
    return hueServerRoleHandler;
  }

  public HueLoadBalancerRoleHandler getHueLoadBalancerRoleHandler() {
    // Returns null on releases outside the load balancer's SINCE range.
    return loadBalancerRoleHandler;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  protected Collection<RoleHandler> getRoleHandlersForAddWizardInternal() {
    // The add wizard offers the Hue server and, when present, the load balancer; the keytab
    // renewer is left out of this list.
    ImmutableList.Builder<RoleHandler> roleHandlerBuilder = ImmutableList.builder();
    roleHandlerBuilder.add(hueServerRoleHandler);
    if (loadBalancerRoleHandler != null) {
      roleHandlerBuilder.add(loadBalancerRoleHandler);
    }
    return roleHandlerBuilder.build();
  }

  /**
   * Returns true if any DFS service in the service's cluster requires
   * credentials.
   */
  protected boolean willRequireCredentials(DbService service) {
    // Lists the DFS services of the service's cluster by cluster name and asks each one's handler.
    // It stops at the first that needs credentials, and an empty list yields false.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    String clusterName = service.getCluster().getName();
    ServiceHandlerRegistry shr = getServiceDataProvider().getServiceHandlerRegistry();
    List<DbService> dfsServices = ClusterUtils.listDfsServices(cmfEM, clusterName, shr);
    for (DbService dfsService : dfsServices) {
      ServiceHandler dfsSh = shr.get(dfsService);
      if (dfsSh.requiresCredentials(cmfEM, dfsService)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true as soon as one source needs credentials. The Solr dependency is checked first,
   * then the Hive, HMS, Impala and HBase dependencies in that order, with the || chain stopping at
   * the first true.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM,
                                     DbService service) {

    // Check to see if Solr requires Hue to be configured to use
    // Kerberos. In this case, we need to make sure we get credentials.
    try {
      // Reads the configured Solr dependency from the service config map for this service version;
      // it may be null when no Solr is set.
      DbService solr = HueParams.SOLR.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
      ServiceHandlerRegistry shr = getServiceDataProvider().getServiceHandlerRegistry();
      if (solr != null && shr.isSupported(solr)) {
        // The cast is only reached when the registry supports the Solr service, so shr.get returns
        // its handler.
        SolrServiceHandler solrSH  = (SolrServiceHandler) shr.get(solr);
        if (solrSH.requiresAuthentication(solr)) {
          return true;
        }
      }
    } catch (ParamParseException e) {
      // A Solr setting that cannot be parsed is rethrown unchecked rather than treated as not
      // requiring credentials.
      throw new RuntimeException(e);
    }

    return (DependencyUtils.dependencyRequiresCredentials(service, this, HueParams.HIVE, cmfEM) ||
            DependencyUtils.dependencyRequiresCredentials(service, this, HueParams.HMS, cmfEM) ||
            DependencyUtils.dependencyRequiresCredentials(service, this, HueParams.IMPALA, cmfEM) ||
            DependencyUtils.dependencyRequiresCredentials(service, this, HueParams.HBASE, cmfEM));
  }

  /**
   * Names the extra roles to place on a Hue server's host. With isSecure true and host id h1 the
   * result is [KT_RENEWER-h1]; with isSecure false it is an empty list.
   */
  public static List<String> deriveOtherRoleHostFromHueServer(String hueServerHostId,
      long serviceVersion, boolean isSecure) {
    List<String> otherRoles = Lists.newArrayList();
    if (isSecure) {
      otherRoles.add(RoleNames.KT_RENEWER.name() + "-" + hueServerHostId);
    }
    return otherRoles;
  }

  /**
   * Given a Hue role or service find the MR or YARN dependency.
   */
  public static DbService getMRDependency(DbService hue,
                                          ServiceDataProvider sdp) {
    // Prefers a YARN service found along the dependency chain, falls back to MAPREDUCE, and
    // returns null when neither is found.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Find a YARN dependency.
    DbService yarnOrMR =
        DependencyUtils.getDependencyTypeFromChain(
            hue,
            sdp.getServiceHandlerRegistry(), em, "YARN");
    // Otherwise find a MR dependency
    if (yarnOrMR == null) {
      yarnOrMR =
          DependencyUtils.getDependencyTypeFromChain(
              hue,
              sdp.getServiceHandlerRegistry(), em, "MAPREDUCE");
    }
    return yarnOrMR;
  }

  public static HdfsWebInterfaceRoleValidator makeHueWebHdfsValidator() {
    // Validates the role referenced through the HueParams.WEBHDFS setting; it is public and static
    // so it can be built without a handler instance.
    return new HdfsWebInterfaceRoleValidator(HueParams.WEBHDFS);
  }

  public static HueSafetyValveINIFormatValidator<String> hueServiceConfigSafetyValveValidator(ServiceDataProvider sdp) {
    // Builds the INI-format check for the service-wide safety valve under its own validator name.
    return HueSafetyValveINIFormatValidator.builder(
        sdp, HueParams.HUE_SERVICE_CONFIG_SAFETY_VALVE,
        "hue_service_config_safety_valve_format_validator").build();
  }

  public static HueSafetyValveINIFormatValidator<String> hueServerSafetyValveValidator(ServiceDataProvider sdp) {
    // Same check as above, but for the Hue server safety valve and under a separate validator
    // name.
    return HueSafetyValveINIFormatValidator.builder(
        sdp, HueParams.HUE_SERVER_SAFETY_VALVE,
        "hue_server_safety_valve_format_validator").build();
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a live union view of the Hue service params and the proposed specs, not a copy.
    return Sets.union(HueParams.SERVICE_PARAMS, proposed);
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Load balancer roles are added before server roles, and ImmutableSet keeps that insertion
    // order.
    ImmutableSet.Builder<DbRole> builder = ImmutableSet.builder();
    builder.addAll(service.getRolesWithType(RoleNames.HUE_LOAD_BALANCER.name()));
    builder.addAll(service.getRolesWithType(RoleNames.HUE_SERVER.name()));
    return builder.build();
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return true;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "hue-plugin");
  }

  @Override
  protected boolean isStartedAfterDependencies() {
    // Returning false here tells the base handler that Hue does not wait for its dependencies
    // before starting.
    return false;
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "hue_service_env_safety_valve";
  }

  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException {
    // Returns an empty map unless a database has to be created first; in that case it holds one
    // step keyed by CREATE_DB_STEP_LOC.
    ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> ret = ImmutableMap.builder();
    // Looks up the embedded database's external host and passes it to the creation check together
    // with the admin properties and the service's config map.
    String externalHost = DbTestConnUtil.getEmbeddedDbExternalHost(
        getServiceDataProvider().getEmbeddedDbManager());
    boolean isDbRequired = DbTestConnUtil.isDbCreationNecessary(
        getServiceDataProvider().getEmbeddedDbManager().getDbAdminProperties(),
        externalHost, HUE_CONFIG_LOC, service.getServiceConfigsMap(), this,
        service.getServiceVersion());
    if (isDbRequired) {
      // The step runs the CreateHueDatabase service command with no arguments; CREATE_DB_STEP_LOC
      // carries the same command name so other steps can be ordered around it.
      ret.put(new CmdStepOrderInfo(ConfigEvaluationContext.of(getServiceDataProvider(), service, null),
          CREATE_DB_STEP_LOC, null),
          CmdStep.of(ExecSvcCmdWork.of(service, "CreateHueDatabase", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_hue_db")));
    }
    return ret.build();
  }
}
