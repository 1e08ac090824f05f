package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the Hadoop web server TLS/SSL settings of a service once Hadoop SSL is enabled for
 * it. HDFS, MapReduce and YARN follow the core flag held by their HDFS service (see
 * {@link DependencyUtils#isDfsSslEnabled}); HBase has its own flag. With SSL on, every required
 * keystore setting must be set (errors), a client truststore password needs a truststore location
 * (error), the web UI should be secured (warning) and, on the service that holds the SSL flag,
 * Kerberos should be on (warning).
 */
public class HadoopSSLValidator extends AbstractValidator {
  private static final Logger LOG = LoggerFactory.getLogger(HadoopSSLValidator.class);

  /** Keystore settings that HDFS, MapReduce and YARN need when core Hadoop SSL is enabled. */
  public static final List<StringParamSpec> CORE_REQUIRED_SSL_SERVICE_PARAMS =
      ImmutableList.<StringParamSpec>of(
          HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION,
          HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD,
          HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD);

  /** Keystore settings that HBase needs when HBase Hadoop SSL is enabled. */
  public static final List<StringParamSpec> HBASE_REQUIRED_SSL_SERVICE_PARAMS =
      ImmutableList.<StringParamSpec>of(
          HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_LOCATION,
          HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_PASSWORD,
          HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_KEYPASSWORD);

  /** The service types whose web servers follow the core Hadoop SSL flag. */
  private static final Set<String> CORE_SSL_SERVICE_TYPES = ImmutableSet.of(
      HdfsServiceHandler.SERVICE_TYPE, MapReduceServiceHandler.SERVICE_TYPE,
      YarnServiceHandler.SERVICE_TYPE);

  private final BooleanParamSpec secureWebUiParam;

  /** Checks the secure web UI through the shared {@link SecurityParams#SECURE_WEB_UI}. */
  public HadoopSSLValidator() {
    this(SecurityParams.SECURE_WEB_UI);
  }

  /** Checks the secure web UI through the given service-specific flag. */
  public HadoopSSLValidator(BooleanParamSpec secureWebUiParam) {
    super(true, "hadoop_ssl_validator");
    this.secureWebUiParam = secureWebUiParam;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext ctx) {
    if (ctx.getLevel() != ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    DbService service = ctx.getService();
    String serviceType = service.getServiceType();
    Release version = service.getServiceVersion();
    Map<String, String> configs = service.getServiceConfigsMap();
    List<StringParamSpec> requiredParams;
    StringParamSpec truststoreLocation = null;
    StringParamSpec truststorePassword = null;
    boolean ownsSslFlag;
    boolean sslEnabled;
    try {
      if (HbaseServiceHandler.SERVICE_TYPE.equals(serviceType)) {
        requiredParams = HBASE_REQUIRED_SSL_SERVICE_PARAMS;
        ownsSslFlag = true;
        sslEnabled = isTrue(HadoopSSLParams.HBASE_HADOOP_SSL_ENABLED, configs, version);
      } else if (CORE_SSL_SERVICE_TYPES.contains(serviceType)) {
        requiredParams = CORE_REQUIRED_SSL_SERVICE_PARAMS;
        truststoreLocation = HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION;
        truststorePassword = HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD;
        // Only the DFS itself holds the core flag; its users follow it.
        ownsSslFlag = HdfsServiceHandler.SERVICE_TYPE.equals(serviceType);
        sslEnabled = DependencyUtils.isDfsSslEnabled(service, shr);
      } else {
        return Collections.emptyList();
      }
      if (!sslEnabled) {
        return Collections.emptyList();
      }

      List<Validation> validations = Lists.newArrayList();
      for (StringParamSpec param : requiredParams) {
        if (param.supportsVersion(version) && isBlank(param, configs, version)) {
          validations.add(Validation.error(ctx, makeConfigRequiredErrorMessage(param)));
        }
      }
      if (truststoreLocation != null
          && truststorePassword.supportsVersion(version)
          && !isBlank(truststorePassword, configs, version)
          && isBlank(truststoreLocation, configs, version)) {
        validations.add(Validation.error(ctx,
            makeTruststoreConfigMissingErrorMessage(truststoreLocation)));
      }
      if (secureWebUiParam.supportsVersion(version)
          && !isTrue(secureWebUiParam, configs, version)) {
        validations.add(Validation.warning(ctx, makeSecureWebUIWarningMessage()));
      }
      if (ownsSslFlag) {
        ServiceHandler sh = shr.get(service);
        if (sh != null
            && !sh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), service)) {
          validations.add(Validation.warning(ctx, makeKerberosWarningMessage()));
        }
      }
      return validations;
    } catch (ParamParseException e) {
      LOG.warn("Unable to validate the Hadoop SSL settings of service "
          + service.getDisplayName(), e);
      return Collections.emptyList();
    }
  }

  private static boolean isTrue(BooleanParamSpec param, Map<String, String> configs,
      Release version) throws ParamParseException {
    if (!param.supportsVersion(version)) {
      return false;
    }
    Boolean value = param.extract(configs.get(param.getTemplateName()), version);
    return value != null && value;
  }

  /**
   * An unset, empty or whitespace-only value counts as missing. The raw value is read, so a value
   * that other validators reject still counts as set here.
   */
  private static boolean isBlank(StringParamSpec param, Map<String, String> configs,
      Release version) {
    String value = configs.get(param.getTemplateName());
    if (value == null) {
      value = param.getDefaultValue(version);
    }
    return Strings.isNullOrEmpty(value) || value.trim().isEmpty();
  }

  static MessageWithArgs makeConfigRequiredErrorMessage(StringParamSpec param) {
    return MessageWithArgs.of("message.hadoopSSLValidator.configRequired",
        param.getDisplayName());
  }

  static MessageWithArgs makeTruststoreConfigMissingErrorMessage(StringParamSpec param) {
    return MessageWithArgs.of("message.hadoopSSLValidator.truststoreConfigMissing",
        param.getDisplayName());
  }

  static MessageWithArgs makeKerberosWarningMessage() {
    return MessageWithArgs.of("message.hadoopSSLValidator.kerberosDisabled");
  }

  static MessageWithArgs makeSecureWebUIWarningMessage() {
    return MessageWithArgs.of("message.hadoopSSLValidator.secureWebUIDisabled");
  }
}
