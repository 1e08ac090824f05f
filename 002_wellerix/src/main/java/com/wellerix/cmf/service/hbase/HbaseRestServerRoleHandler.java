/*
 * Configures the HBase REST server role by overriding hooks of BaseHbaseRoleHandler. These hooks
 * cover validators, launch arguments, environment, parameter specs, generated files and Kerberos
 * principal prefixes. Most hooks extend what the base class or caller proposes rather than
 * replacing it, either by appending to the base result or by forming a set union.
 */
package com.wellerix.cmf.service.hbase;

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
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for the HBase REST server process.
 */
public class HbaseRestServerRoleHandler extends BaseHbaseRoleHandler {
    HbaseRestServerRoleHandler(HbaseServiceHandler serviceHandler,
                               ServiceDataProvider serviceProvider) {
        super(serviceHandler, serviceProvider);
    }

    @Override
    protected List<Validator> getAdditionalValidators() {
        // Begins with the base class's validators and appends three REST-specific checks.
        List<Validator> validators = super.getAdditionalValidators();

        serviceHandler.getVersion();

        // Requires the maximum thread count to be greater than or equal to the minimum.
        validators.add(new RelativeValueValidator(serviceProvider,
                HbaseParams.HBASE_RESTSERVER_THREADS_MAX,
                RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
                HbaseParams.HBASE_RESTSERVER_THREADS_MIN,
                "hbase_restserver_min_max_threads_validator"));

        // The keystore file becomes required only when REST SSL is set to true.
        validators.add(ConditionallyRequiredConfigsValidator
                .builder(serviceProvider, HbaseParams.HBASE_RESTSERVER_KEYSTORE_FILE,
                        "keystore_file_required_for_ssl_validator",
                        SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
                .ifOtherParamEquals(HbaseParams.HBASE_RESTSERVER_SSL_ENABLE, true).build());

        // Same condition as the keystore file: the password is required only when REST SSL is
        // enabled.
        validators.add(ConditionallyRequiredConfigsValidator
                .builder(serviceProvider, HbaseParams.HBASE_RESTSERVER_KEYSTORE_PASSWORD,
                        "keystore_password_required_for_ssl_validator",
                        SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
                .ifOtherParamEquals(HbaseParams.HBASE_RESTSERVER_SSL_ENABLE, true).build());

        return validators;
    }

    @Override
    public Enum<?> getRoleTypeEnum() {
        return HbaseServiceHandler.RoleNames.HBASERESTSERVER;
    }

    @Override
    public PortNumberParamSpec getWebUIHttpPortParam() {
        return HbaseParams.HBASE_RESTSERVER_INFO_PORT;
    }

    /**
     * Returns the same parameter as the HTTP port, so one port setting serves the web UI for both
     * schemes.
     */
    @Override
    public PortNumberParamSpec getWebUIHttpsPortParam() {
        return HbaseParams.HBASE_RESTSERVER_INFO_PORT;
    }

    @Override
    protected List<String> getArguments(DbRole role) {
        // The launcher receives the fixed arguments "rest start", independent of the role.
        ImmutableList.Builder<String> ret = new ImmutableList.Builder<String>();
        ret.add("rest");
        ret.add("start");
        return ret.build();
    }

    @Override
    protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
                                                                Map<String, Object> configData) {
        Map<String, String> env = Maps.newHashMap();
        // HBASE_REST_OPTS is built from the REST server's own heap size and Java options, plus the
        // heap dump path.
        env.put("HBASE_REST_OPTS", HadoopCommonHelpers
                .makeJavaOpts(HbaseParams.HBASE_RESTSERVER_JAVA_HEAPSIZE,
                        HbaseParams.HBASE_RESTSERVER_JAVA_OPTS,
                        getHeapDumpFile(role), configData, this, role,
                        role.getService(), serviceProvider));
        addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env,
                role, HbaseParams.HBASE_RESTSERVER_LOG_DIR, configData);
        return env;
    }

    @Override
    protected Set<ParamSpec<?>> getDaemonParamSpecs(
            ImmutableSet<ParamSpec<?>> proposed) {
        // A live union view of the REST parameters and the proposed set; neither input is copied.
        return Sets.union(HbaseParams.RESTSERVER_PARAMS, proposed);
    }

    @Override
    protected Set<ConfigFileGenerator> getConfigFileGenerators(
            ImmutableSet<ConfigFileGenerator> proposed) {

        // These generators are merged with the caller's proposed set. Equal generators appear once
        // in the union.
        Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
        cfgs.add(new XMLConfigFileGenerator(HBaseConfigFileDefinitions.HBASE_SITE, "hbase-site.xml"));
        cfgs.add(new PropertiesConfigFileGenerator(HBaseConfigFileDefinitions.LOG4J_PROPERTIES,
                "log4j.properties"));
        cfgs.add(new TextConfigFileGenerator(HBaseConfigFileDefinitions.THRIFTSERVER_LOG_WHITELIST_EVALUATOR,
                "event-filter-rules.json"));

        cfgs.add(new KerberosKeytabGenerator("hbase.keytab"));

        cfgs.add(HadoopSSLConfigFileDefinitions.HBASE_SSL_SERVER_XML);

        cfgs.add(new TextConfigFileGenerator(
                HBaseConfigFileDefinitions.HBASE_RESTSERVER_JAAS_CONF_EVALUATOR, "jaas.conf"));

        return Sets.union(cfgs, proposed);
    }

    @Override
    public Map<String, String> getPrincipalPrefixes(long serviceVersion,
                                                    DbRole role) {
        // Copied into a new map so that adding the HTTP prefix does not modify the base class's
        // result.
        Map<String, String> princs = Maps.newHashMap(super
                .getPrincipalPrefixes(serviceVersion, role));
        try {
            // The HTTP principal prefix is added only when the REST authentication setting equals
            // "kerberos". Comparing from the literal means a null value simply fails the test.
            if ("kerberos".equals(HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION
                    .extractFromStringMap(role.getService()
                            .getServiceConfigsMap(), role.getService()
                            .getServiceVersion()))) {
                princs.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
                        "HTTP");
            }
        } catch (ParamParseException pp) {
            // Unparseable setting: no HTTP principal is added.
        }
        return princs;
    }
}
