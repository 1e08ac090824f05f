/*
 * Declares the Hue load balancer role: its parameters, the three files it generates (httpd.conf,
 * mime.types, hue.conf), two validators and a process that runs common/httpd_common.sh with the
 * argument hue. makeProcess prepares the config data once and passes that same map to file
 * generation, environment and resources. The environment adds the log directory, plus an SSL flag
 * whenever SSL_CERT is non-empty. isWebUISSLEnabled tests the same SSL_CERT condition, and HTTP
 * and HTTPS both use LISTEN_PORT. The validators require an SSL certificate and key only when some
 * Hue server has SSL enabled.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HttpdConfigFileGenerator;
import com.wellerix.cmf.service.config.HttpdParams;
import com.wellerix.cmf.service.config.HueLoadBalancerConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler of the Hue Load Balancer: an Apache httpd that spreads the users over the Hue servers
 * (one BalancerMember each, with sticky routes) and serves Hue's static files itself.
 */
public class HueLoadBalancerRoleHandler extends AbstractDaemonRoleHandler {

  /** The releases that have the Hue load balancer role. */
  public static final Range<Release> SINCE = Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0;

  /** The balancer configuration, rewritten whenever Hue servers come or go. */
  static final String HUE_CONF = "hue.conf";

  /**
   * getLogFileName returns this fixed name for every role, and it is read with the HTTPD log file
   * type.
   */
  private static final String LOGFILE = "error_log";

  /**
   * getDaemonParamSpecs merges these into the proposed parameters; the SSL and listen-port entries
   * feed the validators, the environment and the web UI ports.
   */
  private static final Set<ParamSpec<?>> PARAMS = ImmutableSet.<ParamSpec<?>>of(
      HueParams.HUE_LOAD_BALANCER_LOG_DIR,
      HueParams.HUE_LOAD_BALANCER_NON_JAVA_MEMORY,
      HttpdParams.LISTEN_PORT,
      HttpdParams.SSL_CERT,
      HttpdParams.SSL_PRIVATE_KEY,
      HttpdParams.SSL_PASSPHRASE_DIALOG,
      HttpdParams.SSL_PROTOCOL,
      HttpdParams.SSL_CIPHERSUITE,
      HttpdParams.HUELB_COOKIE_REFRESH,
      HttpdParams.CONFIG_SAFETY_VALVE);

  /**
   * Error keys for the two SSL validators; neither message takes arguments, so argc is 0 for both.
   */
  enum I18nKeys implements I18nKey {
    SSL_CERT_FILE_REQUIRED("message.hue.loadBalancer.sslCertFileRequired", 0),
    SSL_PRIVATE_KEY_FILE_REQUIRED("message.hue.loadBalancer.sslPrivateKeyFileRequired", 0);

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public HueLoadBalancerRoleHandler(HueServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // The httpd refresh command is registered on every release, with no version check.
    addRoleCommands(new HttpdRefreshCommand(serviceProvider));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HueServiceHandler.RoleNames.HUE_LOAD_BALANCER;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The two SSL validators are appended to the list the superclass returns, so that list must
    // accept additions.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(makeSslCertValidator(serviceProvider));
    validators.add(makeSslKeyValidator(serviceProvider));
    return validators;
  }

  /**
   * Both factories build the same check and differ only in which path parameter they read, which
   * message they show and which validator id they use.
   */
  static Validator makeSslCertValidator(ServiceDataProvider sdp) {
    return new SslFileValidator(HttpdParams.SSL_CERT, I18nKeys.SSL_CERT_FILE_REQUIRED,
        "hue_load_balancer_ssl_cert_validator");
  }

  static Validator makeSslKeyValidator(ServiceDataProvider sdp) {
    return new SslFileValidator(HttpdParams.SSL_PRIVATE_KEY,
        I18nKeys.SSL_PRIVATE_KEY_FILE_REQUIRED, "hue_load_balancer_ssl_key_validator");
  }

  /**
   * A load balancer in front of Hue servers that use SSL must have its own SSL file set.
   */
  private static class SslFileValidator extends AbstractValidator {
    private final PathParamSpec ps;
    private final I18nKeys errorKey;

    SslFileValidator(PathParamSpec ps, I18nKeys errorKey, String id) {
      super(false, id);
      this.ps = ps;
      this.errorKey = errorKey;
    }

    @Override
    public Collection<Validation> validate(ServiceHandlerRegistry shr,
        ValidationContext context) {
      // Only role-level validation applies; at any other scope the result is empty, so no error is
      // raised.
      if (context.getLevel() != Enums.ConfigScope.ROLE) {
        return ImmutableList.of();
      }
      DbRole lb = context.getRole();
      // The context role can be any Hue role type, and only the load balancer is checked.
      if (!HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name().equals(lb.getRoleType())) {
        return ImmutableList.of();
      }
      try {
        // No error if the file is set, or if no Hue server uses SSL. Example: with an empty
        // certificate and one of three Hue servers having HUE_SSL_ENABLE true, the certificate
        // validator returns one error.
        if (!Strings.isNullOrEmpty(ps.extract(lb)) || !hueServerUsesSsl(lb.getService())) {
          return ImmutableList.of();
        }
      } catch (ParamParseException e) {
        // A parameter that fails to parse gives no validation error; the validator stays silent
        // instead of reporting.
        return ImmutableList.of();
      }
      // The error is attached to the load balancer's own config value for the parameter's template
      // name.
      return ImmutableList.of(Validation.error(
          context.detail(ps, lb.getConfig(ps.getTemplateName())),
          MessageWithArgs.of(errorKey.getKey())));
    }

    private static boolean hueServerUsesSsl(DbService hue) throws ParamParseException {
      // Returns true at the first server with SSL enabled. With no Hue servers the loop never
      // runs, the result is false, and no error follows.
      for (DbRole r : hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name())) {
        if (HueParams.HUE_SSL_ENABLE.extract(r)) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // The proposed parameters go in first, then PARAMS; the builder drops duplicates and keeps the
    // order in which each was first seen.
    return ImmutableSet.<ParamSpec<?>>builder().addAll(proposed).addAll(PARAMS).build();
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // hue.conf uses the httpd-specific generator, while httpd.conf and mime.types are plain text
    // files.
    return ImmutableSet.<ConfigFileGenerator>builder()
        .addAll(proposed)
        .add(new TextConfigFileGenerator(HueLoadBalancerConfigFileDefinitions.HTTPD_CONF,
            "httpd.conf"))
        .add(new TextConfigFileGenerator(HueLoadBalancerConfigFileDefinitions.MIME_TYPES,
            "mime.types"))
        .add(new HttpdConfigFileGenerator(HueLoadBalancerConfigFileDefinitions.HUE_CONF,
            HUE_CONF))
        .build();
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // The balancer members follow the Hue servers; httpd reloads hue.conf without a restart.
    return ImmutableList.<String>builder()
        .addAll(super.getRefreshableConfigFiles())
        .add(HUE_CONF)
        .build();
  }

  @Override
  public Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // A fresh mutable map receives the superclass entries, so the keys added below are not written
    // into the map the superclass returned.
    Map<String, String> env = Maps.newHashMap();
    env.putAll(super.getEnvironmentForRole(role, configData));
    PathParamSpec logDir = getLogDirParamSpec();
    // If the log directory parameter is absent or extracts to null, the variable is left out of
    // the environment.
    if (logDir != null && logDir.extract(configData) != null) {
      env.put("CLOUDERA_HTTPD_LOG_DIR", logDir.extract(configData));
    }
    // SSL is inferred from a non-empty certificate path alone; whether a key is set is left to the
    // validator.
    if (!Strings.isNullOrEmpty(HttpdParams.SSL_CERT.extract(configData))) {
      env.put("CLOUDERA_HTTPD_USE_SSL", "true");
    }
    return env;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // The load balancer takes no arguments, and any argument makes this throw
    // IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    // configData is computed once and shared by the user, group, file generation, environment and
    // resource steps, so they all see the same values.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("common/httpd_common.sh");
    process.setArguments(ImmutableList.of("hue"));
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
    return HttpdParams.LISTEN_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    // TLS is served on the same port once a certificate is set.
    return HttpdParams.LISTEN_PORT;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    try {
      // A non-empty certificate path means SSL is on; a parse failure reports SSL off rather than
      // throwing.
      return !Strings.isNullOrEmpty(HttpdParams.SSL_CERT.extract(role));
    } catch (ParamParseException e) {
      return false;
    }
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.HTTPD;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return LOGFILE;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    return false;
  }

  @Override
  public boolean isJVMBased() {
    return false;
  }
}
