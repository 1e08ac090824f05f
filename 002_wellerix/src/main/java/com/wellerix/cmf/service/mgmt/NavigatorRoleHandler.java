/*
 * Defines how the Navigator management role is run and configured: its launch argument, debug
 * port, heap size and java options environment, the param specs and config files it owns, its
 * authorities, listeners and validators. Most overrides add Navigator items to the proposed sets
 * passed in. The constructor also registers NavigatorPropagateUpdateListener with the operations
 * manager for both role and config updates. Kerberos principals and credentials depend on whether
 * a KAFKA service's broker Kerberos flag evaluates to true, which getKafkaKerbEnabledPS works out.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.SecurityNavKafkaUpdateListener;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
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

/**
 * Navigator role configs.
 */
public class NavigatorRoleHandler extends BaseMgmtRoleHandler {

  /**
   * The generator list and the non-idempotent file set both use this constant, so they name the
   * same file.
   */
  private static final String CM_AUTH_FILE_NAME = "cloudera-navigator-cm-auth.properties";

  public NavigatorRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // Change the minimum number of instances needed to 0.
    minInstanceCount = 0;
    // Separate listener instances are registered, one for role updates and one for config updates.
    serviceProvider.getOperationsManager().addRoleUpdateListener(
        new NavigatorPropagateUpdateListener(serviceProvider));
    serviceProvider.getOperationsManager().addConfigUpdateListener(
        new NavigatorPropagateUpdateListener(serviceProvider));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.NAVIGATOR;
  }

  @Override
  protected List<String> getArguments() {
    return ImmutableList.of("navigator");
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    return MgmtParams.NAVIGATOR_DEBUG_PORT;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> m = Maps.newHashMap();

    // The heap size and java opts params are combined with the role's heap dump file into one
    // option string, which the process receives as NAVIGATOR_JAVA_OPTS.
    String javaOpts = HadoopCommonHelpers.makeJavaOpts(MgmtParams.NAVIGATOR_HEAPSIZE,
        MgmtParams.NAVIGATOR_JAVA_OPTS,
        getHeapDumpFile(role),
        configData, this, role, role.getService(), serviceProvider);
    m.put("NAVIGATOR_JAVA_OPTS", javaOpts);

    return m;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return MgmtParams.NAVIGATOR_HEAPSIZE;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.NAVIGATOR;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union of the Navigator params and the proposed set; a spec present in both appears
    // once.
    return Sets.<ParamSpec<?>>union(MgmtParams.NAVIGATOR_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // Navigator's generators are collected first and then merged with the proposed ones.
    // Sets.union returns an unmodifiable view over both sets rather than a copy.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(
        MgmtConfigFileDefinitions.NAVIGATOR, "cloudera-navigator.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(
        MgmtConfigFileDefinitions.NAVIGATOR_CM_AUTH, CM_AUTH_FILE_NAME));
    cfgs.add(new PropertiesConfigFileGenerator(
        MgmtConfigFileDefinitions.NAVIGATOR_DB, "db.navigator.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(
        MgmtConfigFileDefinitions.LOG4J_NAVIGATOR_AUDIT_SERVER, "log4j.properties"));
    cfgs.add(new KerberosKeytabGenerator("navigator.keytab"));
    cfgs.add(new TextConfigFileGenerator(
        MgmtConfigFileDefinitions.NAVIGATOR_JAAS_CONF_EVALUATOR,
        "navigator.jaas.conf"));
    cfgs.add(new TextConfigFileGenerator(
        MgmtConfigFileDefinitions.NAVIGATOR_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    return Sets.union(cfgs, proposed);
  }


  @Override
  public boolean requiresInternalUser(DbRole role) {
    return true;
  }

  @Override
  public Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed,
      DbRole role) {
    // The CM auth properties file is marked non-idempotent in addition to whatever the caller
    // proposed.
    return new ImmutableSet.Builder<String>()
        .addAll(proposed)
        .add(CM_AUTH_FILE_NAME)
        .build();
  }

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
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    // The parent's listeners are copied into a new set before adding, so the parent's set is left
    // unchanged.
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());
    culs.add(new SecurityNavKafkaUpdateListener(serviceProvider,
        "KAFKA", "true"));
    // Registers a config refresh for this handler, tied to the PII masking regex param.
    culs.add(new RefreshConfigListener(
        serviceProvider.getServiceHandlerRegistry(),
        serviceProvider.getHeartbeatRequester(),
        this, RefreshConfigListener.Refreshable.CONFIGS,
        MgmtParams.NAVIGATOR_PII_MASKING_REGEX));
    return culs;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // The role principal is returned only when Kafka Kerberos is on; otherwise the empty map
    // requests no principal.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(serviceProvider,
        role.getService(), role, this, null);
    boolean isKerbEnabled = getKafkaKerbEnabledPS(ctx);
    if (isKerbEnabled) {
      return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, getKerberosPrincipalName(role));
    }
    return ImmutableMap.of();
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // Credentials are required in exactly the cases where getPrincipalPrefixes returns a
    // principal, because both use the same Kafka check.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(serviceProvider,
        role.getService(), role, this, null);
    return getKafkaKerbEnabledPS(ctx);
  }

  /**
   * Returns false when no broker Kerberos param spec is found through the KAFKA config locator, or
   * when reading its value throws ConfigGenException; it returns true only when a found spec
   * evaluates to true.
   */
  private boolean getKafkaKerbEnabledPS(ConfigEvaluationContext ctx) {
    // Find if there is an instance of KAFKA
    ConfigLocator paramLocator = ConfigLocator.getConfigLocator("KAFKA");
    ParamSpec<Boolean> kafkaKerberosEnabledPs = ConfigEvaluatorHelpers.findParamSpec(ctx, paramLocator, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED);
    boolean isKerbEnabled = false;
    try {
      if (null != kafkaKerberosEnabledPs) {
        isKerbEnabled = ConfigEvaluatorHelpers.getParamSpecValue(ctx, kafkaKerberosEnabledPs);
      }
    } catch (ConfigGenException ce) {
    }
    return isKerbEnabled;
  }  
  @Override
  protected List<Validator> getAdditionalValidators() {
    // Adds to the list returned by the parent, so that list must be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    // The keystore path becomes required only when Navigator SSL is enabled; the password below
    // follows the same rule, each with its own validator name and message key.
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider,
        MgmtParams.NAVIGATOR_KEYSTORE_PATH, "keystore_file_required_for_ssl_validator",
        SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
      .ifOtherParamEquals(MgmtParams.NAVIGATOR_SSL_ENABLED, Boolean.TRUE).build());
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceProvider,
        MgmtParams.NAVIGATOR_KEYSTORE_PASSWORD, "keystore_password_required_for_ssl_validator",
        SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
      .ifOtherParamEquals(MgmtParams.NAVIGATOR_SSL_ENABLED, Boolean.TRUE).build());
    return validators;
  }
}
