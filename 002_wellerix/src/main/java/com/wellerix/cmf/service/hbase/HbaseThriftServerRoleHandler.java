/*
 * Configures the HBase Thrift server role: it builds the start command line from role configs,
 * sets the JVM and log environment, and lists the config files written for the role. It also adds
 * Kerberos principal prefixes and validators that depend on the service version. getArguments
 * reads typed values through ParamSpecs and passes each one through appendArg, which decides
 * whether and how a flag appears. Authentication settings can override the configured server type,
 * and that type in turn decides which further flags are emitted. A parse failure while building
 * arguments surfaces as an unchecked exception, while in principal lookup it falls back to the
 * parent's prefixes.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HBaseConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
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

public class HbaseThriftServerRoleHandler extends BaseHbaseRoleHandler {

  private static final Logger LOG = LoggerFactory.getLogger(HbaseThriftServerRoleHandler.class);

  HbaseThriftServerRoleHandler(HbaseServiceHandler serviceHandler,
                               ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HbaseParams.HBASE_THRIFTSERVER_INFO_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HbaseParams.HBASE_THRIFTSERVER_INFO_PORT;
  }

  /**
   * The result always starts with "thrift" and "start", followed by the port, the server type,
   * then bind and framed for the thread-pool type, then compact. Example: port set, authentication
   * "none", type THREADPOOL, bind unset, framed true and compact false give "thrift", "start",
   * "--port", the port, "-" plus the type string, then "--framed".
   */
  @Override
  protected List<String> getArguments(DbRole r) {
    ImmutableList.Builder<String> ret = new ImmutableList.Builder<String>();
    ret.add("thrift");
    ret.add("start");

    Map<String, String> configs = r.getConfigsMap();
    Release serviceVersion = r.getService().getServiceVersion();
    try {
      appendArg(ret, configs, HbaseParams.HBASE_THRIFTSERVER_PORT, "--port", serviceVersion);

      HbaseParams.ThriftServerType type =
          HbaseParams.HBASE_THRIFTSERVER_SERVER_TYPE.extractFromStringMap(configs, serviceVersion);
      // Thrift server authentication only works with the "threadpool" server type.
      String protectionType = HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION
              .extractFromStringMap(configs, serviceVersion);

      // A null authentication value or "none" counts as unprotected, and any other string counts
      // as set.
      boolean protectionSet = (protectionType != null && ! protectionType.equals("none"));

      // Forcing the type here means both the flag written below and the thread-pool-only branch
      // see THREADPOOL whenever authentication is set, so bind is added and framed is skipped.
      if (protectionSet && ! HbaseParams.ThriftServerType.THREADPOOL.equals(type)) {
        LOG.debug("HBase Thrift server authentication is set. The server type is changed to 'threadpool' from '"
                    + type + "'");

        type = HbaseParams.ThriftServerType.THREADPOOL;
      }

      // The server type is passed as a single dash-prefixed flag with no value, unlike the other
      // options.
      ret.add("-" + HbaseParams.HBASE_THRIFTSERVER_SERVER_TYPE.toConfigFileString(type));
      if (HbaseParams.ThriftServerType.THREADPOOL.equals(type)) {
        appendArg(ret, configs, HbaseParams.HBASE_THRIFTSERVER_BINDADDRESS, "--bind", serviceVersion);

        // Framed transport is only passed when authentication is not set.
        if (! protectionSet) {
          appendArg(ret, configs, HbaseParams.HBASE_THRIFTSERVER_FRAMED, "--framed", serviceVersion);
        }
      }

      appendArg(ret, configs, HbaseParams.HBASE_THRIFTSERVER_COMPACT, "--compact", serviceVersion);

    } catch (ParamParseException e) {
      // A parse failure for any config value becomes a RuntimeException, so getArguments declares
      // no checked exceptions.
      throw new RuntimeException(e);
    }
    return ret.build();
  }

  /**
   * The extracted value is returned so callers can inspect it, and the builder is only appended
   * to. There are three cases: null adds nothing, a Boolean adds the bare key only when true, and
   * any other value adds the key then the value unless its string form is blank, so "  " adds
   * nothing.
   */
  private static <T>
  T appendArg(ImmutableList.Builder<String> args, Map<String, String> configs,
      ParamSpec<T> paramSpec, String argKey, Release serviceVersion) throws ParamParseException {
    T value = paramSpec.extractFromStringMap(configs, serviceVersion);
    if (null == value) {
      // Don't add any arguments for null values.
      return value;
    }

    // Special case boolean values so that it isn't converted to a string
    if (value instanceof Boolean) {
      // If the value is true, appending the key indicates it should be used.
      if ((Boolean) value) {
        args.add(argKey);
      }
      return value;
    }

    // The value is formatted by the same ParamSpec that parsed it, so it appears as it would in a
    // config file.
    String strValue = paramSpec.toConfigFileString(value);
    // Avoid printing arguments with values that are empty/blank.
    if (!strValue.trim().isEmpty()) {
      args.add(argKey);
      args.add(strValue);
    }

    return value;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    // HBASE_THRIFT_OPTS gets JVM options built from the Thrift server heap size and Java options
    // params plus the role's heap dump file. Log-related variables come from the Thrift server log
    // directory param.
    Map<String, String> env = Maps.newHashMap();
    env.put("HBASE_THRIFT_OPTS", HadoopCommonHelpers.makeJavaOpts(
        HbaseParams.HBASE_THRIFTSERVER_JAVA_HEAPSIZE,
        HbaseParams.HBASE_THRIFTSERVER_JAVA_OPTS,
        getHeapDumpFile(role), configData, this, role, role.getService(), serviceProvider));
    addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role,
        HbaseParams.HBASE_THRIFTSERVER_LOG_DIR, configData);

    return env;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union gives a view that combines the Thrift server params with those proposed by the
    // caller.
    return Sets.union(HbaseParams.THRIFTSERVER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // hbase-site.xml, log4j.properties, the event filter rules JSON, the keytab and the SSL server
    // XML are added, then merged with the proposed generators. Because this is a set union, equal
    // generators appear once.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    cfgs.add(new XMLConfigFileGenerator(HBaseConfigFileDefinitions.HBASE_SITE,
        "hbase-site.xml"));

    cfgs.add(new PropertiesConfigFileGenerator(HBaseConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));

    cfgs.add(new TextConfigFileGenerator(
        HBaseConfigFileDefinitions.THRIFTSERVER_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));

    cfgs.add(new KerberosKeytabGenerator("hbase.keytab"));
    cfgs.add(HadoopSSLConfigFileDefinitions.HBASE_SSL_SERVER_XML);
    return Sets.union(cfgs, proposed);
  }

  @Override
  public java.util.Map<java.lang.String,java.lang.String> getPrincipalPrefixes(
      long serviceVersion, DbRole role) {

    // There are three outcomes. From 7.1.0 on, the result is the parent's prefixes plus an HTTP
    // principal. From 5.4.0 on, with Thrift HTTP enabled, it is only the HTTP principal.
    // Otherwise, or when the HTTP param fails to parse, it is a copy of the parent's prefixes. The
    // version checked is the service handler's.
    try {
      if (serviceHandler.getVersion().atLeast(CdhReleases.CDH7_1_0)) {
        // The parent's map is copied into a new HashMap so the HTTP entry can be added to the
        // copy.
        Map<String, String> princs = Maps.newHashMap(super.getPrincipalPrefixes(serviceVersion, role));
        princs.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
        return princs;
      } else if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)
          && HbaseParams.HBASE_THRIFTSERVER_HTTP
              .extractFromStringMap(role.getService().getServiceConfigsMap(),
                  role.getService().getServiceVersion())) {
        // Here the result holds only the HTTP entry, without the parent's prefixes, and is
        // immutable.
        return ImmutableMap.<String, String>of(
            KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
      }
    } catch (ParamParseException pe) {
      // Fallthrough
    }
    return Maps.newHashMap(super.getPrincipalPrefixes(serviceVersion, role));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();

    // From 5.4.0 on, when HTTP SSL is enabled for the Thrift server, both the keystore file and
    // the keystore password become required configs.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceProvider,
              HbaseParams.HBASE_THRIFTSERVER_HTTP_KEYSTORE_FILE,
              "keystore_file_required_for_ssl_validator",
              SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
              .ifOtherParamEquals(HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE, true)
              .build());
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(serviceProvider,
              HbaseParams.HBASE_THRIFTSERVER_HTTP_KEYSTORE_PASSWORD,
              "keystore_password_required_for_ssl_validator",
              SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
              .ifOtherParamEquals(HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE, true)
              .build());
    }

    // Membership in the versions-since-5.2.0 set adds the Thrift authentication validator,
    // independently of the SSL checks above.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0.contains(serviceHandler.getVersion())) {
      validators.add(new HBaseThriftAuthenticationValidator());
    }

    return validators;
  }
}
