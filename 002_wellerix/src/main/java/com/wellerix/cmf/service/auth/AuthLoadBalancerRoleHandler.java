/*
 * Defines the role handler for an httpd-based load balancer in front of the authentication
 * service. It adds the role's parameter specs and three config files, builds the process
 * environment, and assembles a process that runs common/httpd_common.sh with the single argument
 * "auth". makeProcess prepares the configuration data once and passes it to the user, group,
 * generated files, environment and resources. The role's TLS flag decides both the SSL environment
 * variable and whether the web UI is reported as using SSL.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HttpdConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for Auth Server Load Balancer roles.
 */
public class AuthLoadBalancerRoleHandler extends AbstractDaemonRoleHandler {
  private static final String LOGFILE = "error_log";

  static final String HUMANIZED_ROLE_NAME = "Authentication Server Load Balancer";

  public AuthLoadBalancerRoleHandler(AbstractServiceHandler serviceHandler,
                                     ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // One or two instances of this role are permitted.
    minInstanceCount = 1;
    maxInstanceCount = 2;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return AuthServiceHandler.RoleNames.AUTH_LOAD_BALANCER;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.SINGLE_SIGN_ON;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
    ImmutableSet<ParamSpec<?>> proposed) {
    ImmutableSet.Builder<ParamSpec<?>> daemonParamSpecs = new ImmutableSet.Builder<ParamSpec<?>>();
    // The caller's proposed specs come first; the builder drops any spec equal to one already
    // added, so duplicates from the later additions collapse.
    daemonParamSpecs.addAll(proposed);
    daemonParamSpecs.add(SecurityParams.jceksPasswordParamSpec(getAuthorityForPowerState()));
    daemonParamSpecs.addAll(AuthParams.AUTH_LB_PARAMS);
    return daemonParamSpecs.build();
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
    ImmutableSet<ConfigFileGenerator> proposed) {
    ImmutableSet.Builder<ConfigFileGenerator> configFileGenerators = new ImmutableSet.Builder<ConfigFileGenerator>();
    configFileGenerators.addAll(proposed);
    // httpd.conf and mime.types are written as plain text, while auth.conf uses the httpd-specific
    // generator.
    configFileGenerators.add(new TextConfigFileGenerator(
      AuthConfigFileDefinitions.HTTPD_CONF, "httpd.conf"));
    configFileGenerators.add(new TextConfigFileGenerator(
      AuthConfigFileDefinitions.MIME_TYPES, "mime.types"));
    configFileGenerators.add(new HttpdConfigFileGenerator(
      AuthConfigFileDefinitions.AUTH_CONF, "auth.conf"));
    return configFileGenerators.build();
  }

  @Override
  public Map<String, String> getEnvironmentForRole(DbRole role,
    Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // Superclass entries go in first, so the keys put below replace any same-named entries from
    // the superclass.
    env.putAll(super.getEnvironmentForRole(role, configData));
    env.put("CLOUDERA_HTTPD_LOG_DIR",
      AuthParams.AUTH_LB_LOG_DIR.extract(configData));
    // The SSL variable is set only when TLS is on; when TLS is off it is left out rather than set
    // to "false".
    if (isWebUISSLEnabled(role)) {
      env.put("CLOUDERA_HTTPD_USE_SSL", "true");
    }
    return env;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
    throws DaemonRoleHandler.ProcessSupplierException {
    // The daemon takes no caller arguments; a non-empty list throws IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    // This one configuration map feeds every later step, so the user, group, files, environment
    // and resources all see the same values.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("common/httpd_common.sh");
    process.setArguments(ImmutableList.of("auth"));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.initWithRole(role);
    return process;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return AuthParams.AUTH_LB_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    // HTTP and HTTPS share one port, which serves plain or TLS traffic depending on
    // isWebUISSLEnabled.
    return getWebUIHttpPortParam();
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    try {
      // If the TLS parameter cannot be parsed, the handler treats TLS as disabled, so both the
      // environment and the web UI fall back to plain HTTP.
      return AuthParams.ENABLE_TLS.extract(role);
    } catch (ParamParseException ppe) {
      return false;
    }
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.HTTPD;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // The role argument is ignored; every instance reports the same log file name.
    return LOGFILE;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // The load balancer needs no generated credentials.
    return false;
  }

  @Override
  public boolean isJVMBased() {
    return false;
  }
}
