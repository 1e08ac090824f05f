/*
 * Defines how the NAVIGATORMETASERVER management role is run and configured: its start arguments,
 * environment, config files, web UI port, validators, Kerberos principals and authorities. The
 * constructor registers two listeners with the operations manager. One tracks the HDFS Kerberos
 * principal setting, and the other refreshes lineage client configs of other roles when these
 * roles change. Several methods extend what the base handler proposes, either by adding to its
 * list or set or by taking a union with it.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.RoleKerbPrincConfigUpdateListener;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.user.UserRole;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A role handler for the Navigator Metadata Server mgmt role.
 */
public class NavMetaServerRoleHandler extends BaseMgmtRoleHandler {

  public NavMetaServerRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    this.minInstanceCount = 0;
    // Listeners are added on every construction, so each instance of this handler registers its
    // own pair.
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new RoleKerbPrincConfigUpdateListener(this,
            NavMetaServerParams.NAVIGATOR_HDFS_KERBEROS_PRINC,
            serviceProvider.getServiceHandlerRegistry())
    );
    serviceProvider.getOperationsManager().addRoleUpdateListener(
        new NavMetaServerPropagateUpdateListener(serviceProvider)
    );
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Entries are added straight to the base list, so the base must return a mutable list or add
    // would throw.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new NavMetaServerExternalAuthValidator(
        NavMetaServerParams.AUTH_BACKEND_ORDER));
    validators.add(new NavMetaServerSSLValidator());
    validators.add(new NavMetaServerSAMLValidator(
        NavMetaServerParams.EXTERNAL_AUTH_TYPE));
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER;
  }

  @Override
  protected List<String> getArguments() {
    return ImmutableList.of("nav-meta-server");
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> m = Maps.newHashMap();
    // The Java options combine the heap size, the extra options and this role's heap dump file
    // path.
    String javaOpts = HadoopCommonHelpers.makeJavaOpts(
        NavMetaServerParams.JAVA_HEAPSIZE,
        NavMetaServerParams.JAVA_OPTS,
        getHeapDumpFile(role),
        configData, this, role,
        role.getService(), serviceProvider);

    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(serviceProvider,
        role.getService(), role, this, configData);
    String sslOpts;
    try {
      sslOpts = RoleSSLUtils.getTrustStoreServerOpts(ctx, configData);
    } catch (ConfigGenException e) {
      // The ConfigGenException is rethrown unchecked because this override's signature declares no
      // checked exception.
      throw Throwables.propagate(e);
    }
    // Trust store options go first, joined by one space: for example, "-Da=1" and "-Xmx1g" give
    // "-Da=1 -Xmx1g". With no trust store options, the Java options stay unchanged.
    if (StringUtils.isNotEmpty(sslOpts)) {
      javaOpts = sslOpts + " " + javaOpts;
    }
    m.put("NAVIGATOR_HOME", NavMetaServerParams.NAV_INSTALL_DIR.extract(configData));
    m.put("NAVIGATOR_JAVA_OPTS", javaOpts);
    return m;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return NavMetaServerParams.JAVA_HEAPSIZE;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.NAVIGATOR;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
      ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(NavMetaServerParams.SERVER_PARAMS, proposed);
  }

  /**
   * HTTP and HTTPS both return SERVER_PORT, so the two port values are always the same.
   */
  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return NavMetaServerParams.SERVER_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return NavMetaServerParams.SERVER_PORT;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    try {
      // A parse failure of SSL_ENABLED surfaces as an unchecked RuntimeException.
      return NavMetaServerParams.SSL_ENABLED.extract(role);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    // The base set is copied, so adding here leaves the set the base returned untouched.
    Set<ConfigUpdateListener> culs =
        Sets.newHashSet(super.getConfigUpdateListeners());
    // Changes to the audit settings or the client config safety valve are handled by refreshing
    // this role's running configs (Refreshable.CONFIGS).
    culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
        serviceProvider.getHeartbeatRequester(), this, RefreshConfigListener.Refreshable.CONFIGS,
        NavMetaServerParams.NAVMS_AUDIT_ENABLED,
        NavMetaServerParams.NAVMS_AUDIT_LOG_DIR,
        NavMetaServerParams.NAVMS_AUDIT_MAX_AUDIT_LOG_SIZE,
        NavMetaServerParams.NAVMS_CLIENT_CONFIG_SAFETY_VALVE
    ));
    return culs;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator>  proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(NavMetaServerParams.SERVER_CONFIG, "cloudera-navigator.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(NavMetaServerParams.CM_CONNECTION_INFO, "cloudera-navigator-cm-auth.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(NavMetaServerParams.LOGGING_CONFIG, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(NavMetaServerParams.NAVMETASERVER_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    cfgs.add(new PropertiesConfigFileGenerator(NavMetaServerParams.NAV_METASERVER_DB, "db.navms.properties"));
    // The audit log directory and maximum log size reach this generator as evaluators of the same
    // specs the refresh listener above watches. So edits to them regenerate this file and also
    // trigger a refresh.
    cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(
        NavMetaServerParams.NAVMS_AUDIT_ENABLED,
        null, null, null,
        NavMetaServerParams.NAVMS_CLIENT_CONFIG_SAFETY_VALVE,
        false,
        new ParamSpecEvaluator<>(NavMetaServerParams.NAVMS_AUDIT_LOG_DIR),
        new ParamSpecEvaluator<>(NavMetaServerParams.NAVMS_AUDIT_MAX_AUDIT_LOG_SIZE)
    ));
    cfgs.add(new PropertiesConfigFileGenerator(NavMetaServerParams.NAV_EXT_ACCOUNTS_EVALS,
        "cm-ext-accounts.properties", false, false));
    cfgs.add(HadoopSSLConfigFileDefinitions.MGMT_SSL_CLIENT_XML);
    // Sets.union returns an unmodifiable view, and a generator present in both sets appears once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // The two names are appended after the base handler's files; ImmutableList keeps duplicates,
    // so a name already in the base list would appear twice.
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add("cloudera-navigator.properties")
        .add("navigator.client.properties")
        .build();
  }

  @Override
  public boolean requiresInternalUser(DbRole role) {
    return true;
  }

  @Override
  public UserRole getInternalUserRole(DbRole role) {
    return UserRole.ROLE_ADMIN;
  }

  @Override
  public Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed,
      DbRole role) {
    // The built set drops duplicates, so a proposed set that already holds this name comes back
    // with the same contents.
    return new ImmutableSet.Builder<String>()
        .addAll(proposed)
        .add("cloudera-navigator-cm-auth.properties")
        .build();
  }

  @Override
  public long getDefaultHeapSizeRecommendation(long numHosts) {
    // numHosts does not affect the result; the recommendation is always the heap size spec's
    // default.
    return getHeapSize().getDefaultValueNoVersion();
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    Map<String, String> principals = Maps.newHashMap();
    // The HDFS principal comes from this role's prepared configuration and is shared by every
    // qualifying HDFS service.
    String hdfsPrinc = NavMetaServerParams.NAVIGATOR_HDFS_KERBEROS_PRINC.extract(prepareConfiguration(role));
    for (DbService service : em.findServicesByType("HDFS")) {
      ServiceHandler sh = serviceProvider.getServiceHandlerRegistry().get(service);
      // HDFS services whose handler reports no need for credentials get no entry.
      if (!sh.requiresCredentials(em, service)) continue;
      principals.put(service.getName(), hdfsPrinc);
    }
    String navPrinc = getKerberosPrincipalName(role);
    // Cluster names and service names share one map, so a cluster with the same name as an HDFS
    // service overwrites that service's entry with this role's own principal.
    for (DbCluster cluster : em.findAllClusters()) {
      principals.put(cluster.getName(), navPrinc);
    }
    return principals;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    for (DbCluster c : cmfEM.findAllClusters()) {
      // Returns true at the first cluster whose handler needs credentials; with no clusters the
      // result is false.
      if (shr.get(c).requiresCredentials(shr, cmfEM, c)) return true;
    }
    return false;
  }

  /**
   * Power state, add/remove and the default param-spec authority all use the same authority
   * string.
   */
  @Override
  public String getAuthorityForPowerState() {
    return "AUTH_NAVIGATOR";
  }

  @Override
  public String getAuthorityForAddRemove() {
    return "AUTH_NAVIGATOR";
  }

  @Override
  protected String getDefaultAuthorityForParamSpecs() {
    return "AUTH_NAVIGATOR";
  }

  @Override
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // Only the data directory and the audit log directory are listed for monitoring.
    return ImmutableSet.of(NavMetaServerParams.DATA_DIR, NavMetaServerParams.NAVMS_AUDIT_LOG_DIR);
  }
}
