/*
 * HeadlampRoleHandler describes how the management role typed as REPORTSMANAGER is launched and
 * configured. Its overrides supply the fixed "headlamp" argument, a single JAVA_OPTS environment
 * entry, the role's parameter specs, the set of generated config files, a Kerberos principal and
 * keytab, and the stack-collection methods. The constructor also registers HeadlampSetQuotaCommand
 * as an extra role command. CM_AUTH_FILENAME ties two overrides together: the same file name is
 * generated as a config file and is also reported as non-idempotent, so both places must change
 * together.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadlampRoleHandler extends BaseMgmtRoleHandler {

  private static Logger LOG = LoggerFactory.getLogger(HeadlampRoleHandler.class);

  /**
   * Used both as the generated file name in getConfigFileGenerators and as the entry added in
   * getNonIdempotentConfigFilesForRole, so one rename covers both.
   */
  private static final String CM_AUTH_FILENAME = "headlamp-cm-auth.conf";

  public static final String HEADLAMP_KEYTAB = "headlamp.keytab";

  /**
   * Built once per class from the RMON log4j definitions and reused by every handler instance as
   * the source of the generated log4j.properties file.
   */
  private static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator>of(Log4JEvaluator.builder()
          .addConfigs(MgmtConfigFileDefinitions.RMON_LOG4J_CONFIGS).build());

  public HeadlampRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // Zero is set on the inherited field as well as returned by getMinRunningInstanceCount, so
    // neither the configured nor the running count requires an instance of this role.
    this.minInstanceCount = 0;

    // Add service-specific role commands
    addRoleCommands(new HeadlampSetQuotaCommand<CmdArgs>(this,
        serviceProvider));
  }

  @Override
  public int getMinRunningInstanceCount() {
    return 0;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.REPORTSMANAGER;
  }

  @Override
  protected List<String> getArguments() {
    return ImmutableList.of("headlamp");
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.OPERATIONAL_REPORTS;
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    return (PortNumberParamSpec) HeadlampParams.HEADLAMP_DEBUG_PORT.getParamSpec();
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // The answer depends only on whether the HDFS service type needs credentials; the role
    // argument is not consulted.
    return DependencyUtils.serviceTypeRequiresCredentials(cmfEM, serviceProvider
        .getServiceHandlerRegistry(), "HDFS");
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    // Maps the role-principal key to the principal name built for this role, and holds exactly one
    // entry.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        getKerberosPrincipalName(role));
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> m = Maps.newHashMap();
    // Heap size, extra Java options and the heap dump file are merged into one option string,
    // which becomes the only variable in the returned environment map.
    String javaOpts = HadoopCommonHelpers.makeJavaOpts(
        (NumericParamSpec) HeadlampParams.HEADLAMP_HEAPSIZE.getParamSpec(),
        (StringParamSpec) HeadlampParams.HEADLAMP_JAVA_OPTS.getParamSpec(), getHeapDumpFile(role),
        configData, this, role, role.getService(), serviceProvider);
    m.put("HEADLAMP_JAVA_OPTS", javaOpts);
    return m;
  }

  /**
   * Reads the scratch directory from the role's own config map, interpreted for its service's
   * version; if parsing fails, a warning naming the role is logged and null is returned, so
   * callers must handle null.
   */
  public String getScratchDirectory(DbRole role) {
    try {
      return (String) HeadlampParams.HEADLAMP_SCRATCH_DIR.getParamSpec().extractFromStringMap(
          role.getConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn("Could not parse Reports Manager scratch directory " +
          role.getName(), e);
    }
    return null;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return (NumericParamSpec) HeadlampParams.HEADLAMP_HEAPSIZE.getParamSpec();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a view over both sets, so a spec present in both appears once and later
    // changes to either set show through.
    return Sets.union(HeadlampParams.PARAM_SPECS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Each generator pairs a definition set with the output file name; the keytab generator writes
    // HEADLAMP_KEYTAB, and the shared SSL client XML generator comes ready-made.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.HEADLAMP, "headlamp.conf"));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.HEADLAMP_CM_AUTH, CM_AUTH_FILENAME));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.HEADLAMP_DB, "headlamp.db.properties"));
    cfgs.add(new XMLConfigFileGenerator(MgmtConfigFileDefinitions.HEADLAMP_SECURITY,
        "headlamp-security.conf"));
    cfgs.add(new PropertiesConfigFileGenerator(LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(
        new TextConfigFileGenerator(MgmtConfigFileDefinitions.REPORTSMANAGER_LOG_WHITELIST_EVALUATOR,
            "event-filter-rules.json"));
    cfgs.add(new KerberosKeytabGenerator(HEADLAMP_KEYTAB));
    cfgs.add(HadoopSSLConfigFileDefinitions.MGMT_SSL_CLIENT_XML);
    // Proposed generators from the caller are kept alongside these; an equal generator in both
    // sets is counted once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public boolean requiresInternalUser(DbRole role) {
    return true;
  }

  @Override
  public Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed,
      DbRole role) {
    // The builder deduplicates, so if the caller already proposed the auth file, the result is
    // unchanged apart from being immutable.
    return new ImmutableSet.Builder<String>()
        .addAll(proposed)
        .add(CM_AUTH_FILENAME)
        .build();
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Adds "servlet" to the inherited methods; the servlet URL it relies on comes from
    // getStacksServletURLConfigEvaluator below.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // Points stack collection at the debug server servlet rather than at a role-specific URL.
    return getCMDebugServerStacksServletURLConfigEvaluator();
  }
}
