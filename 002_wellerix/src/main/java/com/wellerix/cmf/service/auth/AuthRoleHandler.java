/*
 * Defines how the AUTHSERVER role of the AUTH service is configured and launched. The framework
 * asks it for extra parameter specs and config file generators. makeProcess then builds a
 * DbProcess that runs auth/auth.sh as the configured user and group, and it uses one prepared
 * configuration map for the generated files, the environment and the resources. The environment
 * adds KEYCLOAK_JAVA_OPTS, built from the role's heap size and Java option params. ENABLE_TLS
 * decides whether the single web UI port counts as HTTPS.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the Auth service's main RoleType.
 */
public class AuthRoleHandler extends AbstractDaemonRoleHandler {

  public AuthRoleHandler(AuthServiceHandler ash,
                          ServiceDataProvider sdp) {
    super(ash, sdp);
    // Any number of AUTHSERVER roles is allowed, but at least one is required.
    this.minInstanceCount = 1;
    this.maxInstanceCount = Integer.MAX_VALUE;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return AuthServiceHandler.RoleNames.AUTHSERVER;
  }


  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.SINGLE_SIGN_ON;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    ImmutableSet.Builder<ParamSpec<?>> daemonParamSpecs = new ImmutableSet.Builder<>();
    daemonParamSpecs.addAll(proposed);
    // The JCEKS password spec uses the authority from getAuthorityForPowerState. Because the
    // result is an ImmutableSet, a spec that also appears in proposed or AUTHSVC_PARAMS is kept
    // only once.
    daemonParamSpecs.add(SecurityParams.jceksPasswordParamSpec(
        getAuthorityForPowerState()));
    daemonParamSpecs.addAll(AuthParams.AUTHSVC_PARAMS);
    return daemonParamSpecs.build();
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    ImmutableSet.Builder<ConfigFileGenerator> generators = new ImmutableSet.Builder<>();
    generators.addAll(proposed);
    // Renders AUTH_CONFIGS into keycloak.properties, in addition to whatever generators the base
    // class proposed.
    generators.add(new PropertiesConfigFileGenerator(AuthConfigFileDefinitions.AUTH_CONFIGS, "keycloak.properties"));
    return generators.build();
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    env.putAll(super.getEnvironmentForRole(role, configData));

    String javaOpts = HadoopCommonHelpers.makeJavaOpts(AuthParams.AUTHSRV_JAVA_HEAPSIZE,
        AuthParams.AUTHSRV_JAVA_OPTS, getHeapDumpFile(role), configData, this, role,
                role.getService(), serviceProvider);
    // This is put after the inherited entries, so it replaces any KEYCLOAK_JAVA_OPTS the base
    // environment already had.
    env.put("KEYCLOAK_JAVA_OPTS", javaOpts);
    return env;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return AuthParams.AUTHSRV_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    // HTTP and HTTPS share one port, and isWebUISSLEnabled decides which scheme it serves.
    return getWebUIHttpPortParam();
  }

  @Override
  public boolean isWebUISSLEnabled (DbRole role) {
    try {
      return AuthParams.ENABLE_TLS.extract(role);
    } catch (ParamParseException ppe) {
      return false;
    }
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.TEXT;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // Every role logs to the same fixed file name; the role argument is not consulted.
    return LOGFILE;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    return false;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments) throws DaemonRoleHandler.ProcessSupplierException {
    // The script takes no arguments, so a non-empty list is rejected with
    // IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());

    // Prepared once and reused for the user, group, config files, environment and resources, so
    // they all come from the same configuration snapshot.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));

    process.setProgram(AUTH_SCRIPT);
    process.setArguments(Collections.<String>emptyList());
    process.setStatusLinks(getStatusLinks (role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));
    process.initWithRole(role);
    return process;
  }

  private static final Logger LOG = LoggerFactory.getLogger(AuthRoleHandler.class);
  private static final String AUTH_SCRIPT = "auth/auth.sh";
  static final String HUMANIZED_ROLE_NAME = "Authentication Server";
  private static final String LOGFILE = "auth-server.log";
}
