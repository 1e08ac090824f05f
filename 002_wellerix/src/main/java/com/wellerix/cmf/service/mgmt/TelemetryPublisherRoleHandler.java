/*
 * Configures the management role named by RoleNames.TELEMETRYPUBLISHER. The constructor registers
 * propagate-update listeners for role and config updates and adds the TestDatabusConnection role
 * command. At launch, the process gets the single argument "telemetrypublisher" and one
 * environment variable that holds the heap and Java options, with trust-store options placed first
 * when there are any. Five config files are generated on top of the proposed ones, and the CM auth
 * file is marked non-idempotent. Kerberos principals are mapped for each HDFS service that needs
 * credentials, and that mapping also decides whether this role needs credentials. Creating the
 * role turns on two SCM telemetry flags unless they already have a value.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.google.common.base.Preconditions;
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
 * Telemetry Publisher role handler.
 */
public class TelemetryPublisherRoleHandler extends BaseMgmtRoleHandler {

  private static final String CM_AUTH_FILE_NAME = "telemetrypublisher-cm-auth.conf";
  private static final String ALTUS_AUTH_FILE_NAME = "telemetrypublisher-altus-auth.conf";

  public TelemetryPublisherRoleHandler(MgmtServiceHandler mgmtServiceHandler,
      ServiceDataProvider serviceProvider) {
    super(mgmtServiceHandler, serviceProvider);
    // Set to 0 so that no instance of this role is required.
    this.minInstanceCount = 0;
    // Two separate listener instances are created, one for each listener list.
    serviceProvider.getOperationsManager().addRoleUpdateListener(
        new TelemetryPublisherPropagateUpdateListener(serviceProvider));
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new TelemetryPublisherPropagateUpdateListener(serviceProvider));
    addRoleCommands(new TestDatabusConnectionCommand(serviceProvider));
  }

  @Override
  protected List<String> getArguments() {
    return ImmutableList.of("telemetrypublisher");
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // Both validators are appended to the list the superclass returns, so that list must be
    // mutable or add will throw.
    validators.add(new TelemetryPublisherConfigValidator(serviceProvider));
    validators.add(new TelemetryPublisherProxyConfigValidator(serviceProvider));
    return validators;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> m = Maps.newHashMap();
    // Merges the heap size and Java options parameters with the heap dump file into one options
    // string.
    String javaOpts = HadoopCommonHelpers.makeJavaOpts(
        MgmtParams.TELEMETRYPUBLISHER_HEAPSIZE,
        MgmtParams.TELEMETRYPUBLISHER_JAVA_OPTS,
        getHeapDumpFile(role), configData, this, role, role.getService(), serviceProvider);


    ConfigEvaluationContext ctx =
        ConfigEvaluationContext.of(serviceProvider, role.getService(), role, this,
            configData);

    String sslOpts;
    try {
      sslOpts = RoleSSLUtils.getTrustStoreServerOpts(ctx, configData);
    }
    catch (ConfigGenException e) {
      // ConfigGenException is checked and this override cannot declare it, so propagate rethrows
      // it wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }

    // For example, sslOpts "-Dx" and javaOpts "-Xmx1g" become "-Dx -Xmx1g". When sslOpts is null
    // or empty, nothing is added in front.
    if (StringUtils.isNotEmpty(sslOpts)) {
      javaOpts = sslOpts + " " + javaOpts;
    }

    m.put("TELEMETRYPUBLISHER_JAVA_OPTS", javaOpts);
    return m;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return MgmtParams.TELEMETRYPUBLISHER_HEAPSIZE;
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    return MgmtParams.TELEMETRYPUBLISHER_DEBUG_PORT;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
      ImmutableSet<ParamSpec<?>> proposed) {
    // The union is a view over both sets, and a spec found in both appears only once.
    return Sets.union(MgmtParams.TELEMETRYPUBLISHER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // The role's own generators go in a new mutable set, and the proposed generators are joined in
    // only at the return.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.TELEMETRY_PUBLISHER,
        "telemetrypublisher.conf"));
    // This file name must stay equal to CM_AUTH_FILE_NAME, which
    // getNonIdempotentConfigFilesForRole reports.
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.TELEMETRY_PUBLISHER_CM_AUTH,
        "telemetrypublisher-cm-auth.conf"));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.TELEMETRY_PUBLISHER_ALTUS_AUTH,
        "telemetrypublisher-altus-auth.conf"));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    // The JSON rules file uses a text generator rather than a properties generator.
    cfgs.add(new TextConfigFileGenerator(MgmtConfigFileDefinitions.TELEMETRYPUBLISHER_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));

    return Sets.union(cfgs, proposed);
  }

  @Override
  public boolean requiresInternalUser(DbRole role) {
    // Always true; getInternalUserRole gives this user the admin role.
    return true;
  }

  @Override
  public Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed, DbRole role) {
    // Adds the CM auth file name to the proposed names, and a name already present is kept once.
    return new ImmutableSet.Builder().addAll(proposed)
                                     .add(CM_AUTH_FILE_NAME)
                                     .build();
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.CME;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // Uses the current entity manager rather than one passed in by the caller.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    Map<String, String> principals = Maps.newHashMap();
    String defaultPrincipal = getKerberosPrincipalName(role);
    // Read once from the role's prepared configuration, before the loop, and shared by every HDFS
    // service.
    String hdfsPrincipal = MgmtParams.TELEMETRY_PUBLISHER_HDFS_KERBEROS_PRINC.extract(prepareConfiguration(role));
    for (DbService service : em.findServicesByType("HDFS")) {
      ServiceHandler sh = serviceProvider.getServiceHandlerRegistry().get(service);
      // An HDFS service that needs no credentials adds no entries.
      if (!sh.requiresCredentials(em, service)) {
        continue;
      }
      principals.put(service.getName(), hdfsPrincipal);
      // For example, one secured service "hdfs1" in cluster "c1" gives {hdfs1: HDFS principal, c1:
      // default principal}. Two secured services in c1 write the same cluster key with the same
      // value.
      principals.put(service.getCluster().getName(), defaultPrincipal);
    }

    return principals;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // Passes -1 as the version. The result is true only when at least one HDFS service requires
    // credentials.
    return !getPrincipalPrefixes(-1, role).isEmpty();
  }

  @Override
  public UserRole getInternalUserRole(DbRole role) {
    return UserRole.ROLE_ADMIN;
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // Throws IllegalArgumentException when the role's type differs from this handler's role name.
    Preconditions.checkArgument(getRoleName().equals(role.getRoleType()));
    setPsToTrueIfMissing(cmfEM, ScmParams.ENABLE_MASTER_TELEMETRY);
    setPsToTrueIfMissing(cmfEM, ScmParams.ENABLE_SIGMA_TELEMETRY);
  }

  /**
   * Stores true for ps in the SCM config container only when getConfig finds no entry there, so
   * any value already set, even false, is kept. The change is recorded with AUTO_CONFIG as its
   * update context.
   */
  private void setPsToTrueIfMissing(CmfEntityManager cmfEM, BooleanParamSpec ps) {
    // Only update if not present.
    DbConfigContainer scm = cmfEM.getScmConfigProvider().getConfigContainer();
    DbConfig existing = serviceProvider.getOperationsManager()
        .getConfig(cmfEM, ps, null, null, null, scm, null);
    if (existing != null) {
      return;
    }

    serviceProvider.getOperationsManager()
        .setConfig(cmfEM, ps, true, null, null,
            null, scm, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
  }

  @Override
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    // The data directory is the only directory reported for monitoring.
    return ImmutableSet.of(MgmtParams.TELEMETRYPUBLISHER_DATA_DIR);
  }
}
