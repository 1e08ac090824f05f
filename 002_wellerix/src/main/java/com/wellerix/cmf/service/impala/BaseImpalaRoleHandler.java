/*
 * Shared base for Impala daemon role handlers. makeProcess builds a DbProcess for a role: it
 * prepares the configuration map once and feeds it to the user, group, argument, status-link,
 * config-generation, environment and resource steps, and the process always runs the
 * impala/impala.sh script. Subclasses supply the start arguments, whether a status link appears,
 * role-specific environment variables and, optionally, a web server certificate parameter. The
 * base appends a debug-build flag to the arguments and merges the subclass environment over the
 * glog directory and USER entries. It also holds the shared glog variable names, a log4j-to-glog
 * level table, Sentry JVM option injection, Ranger resource directories, and transforms for HDFS
 * and HBase client configuration files.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.datacollection.ImpalaRoleDiagCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseImpalaRoleHandler extends AbstractDaemonRoleHandler {
    public static final String IMPALA_USER = "impala";
    public static final String IMPALA_GROUP = "impala";
    public static final String LLAMA_USER = "llama";
    public static final String LLAMA_GROUP = "llama";

    public static final String LOG_BUFFER_LEVEL = "GLOG_logbuflevel";
    public static final String LOG_LEVEL = "GLOG_minloglevel";
    public static final String VERBOSE_LOG_LEVEL = "GLOG_v";
    public static final String MAX_LOG_SIZE = "GLOG_max_log_size";
    public static final String ENABLE_CORE_DUMP = "ENABLE_CORE_DUMPS";
    public static final String CORE_DUMP_DIR = "CORE_DUMP_DIR";
    public static final String JAVA_TOOL_OPTIONS_STR = "JAVA_TOOL_OPTIONS";

    static final String CONF_DIR_PREFIX = "impala-conf";
    /**
     * Resolves to "impala-conf/.htpasswd"; subclasses write their web server password file to this
     * path.
     */
    static final String HTPASSWORD_FILE = String.format("%s/%s", CONF_DIR_PREFIX, ".htpasswd");
    /** Environment variable name for JVM options for Impala JVMs. */
    static final String IMPALA_JVM_OPTS_CMD_VAR = "JAVA_TOOL_OPTIONS";

    /**
     * Appended to JAVA_TOOL_OPTIONS by addSentryEnvVariables when the Hive Sentry setting allows
     * URIs in the DB policy file.
     */
    @VisibleForTesting
    static final String SENTRY_ALLOW_URI_DB_POLICYFILE =
            "-Dsentry.allow.uri.db.policyfile=true";
    /**
     * Map from log4j log level to GLOG log level
     * log4j: off, fatal , error, warn, info, debug, trace
     * GLOG: 0 INFO, 1 WARNING, 2 ERROR, and 3 FATAL
     */
    static final Map<String, String> log4jLevelToGlogLevel =
        ImmutableMap.<String, String>builder()
                    .put("TRACE", "0")
                    .put("DEBUG", "0")
                    .put("INFO", "0")
                    .put("WARN", "1")
                    .put("ERROR", "2")
                    .put("FATAL", "3")
                    .build();

    BaseImpalaRoleHandler(ImpalaServiceHandler impalaServiceHandler,
                          ServiceDataProvider serviceProvider) {
        super(impalaServiceHandler, serviceProvider);
        // The diagnostic role command is registered only for releases that ImpalaRoleDiagCommand
        // reports as supported, so older versions do not offer it.
        if (ImpalaRoleDiagCommand.isAvailableForRelease(impalaServiceHandler.getVersion())) {
            addRoleCommand(new ImpalaRoleDiagCommand(serviceProvider));
        }
    }

    @Override
    public DbProcess makeProcess(DbRole role, List<String> arguments)
            throws DaemonRoleHandler.ProcessSupplierException {
        // Callers must pass no arguments; the real argument list comes from getArguments plus the
        // debug-build flag in getProcessArguments.
        Preconditions.checkArgument(arguments.isEmpty());
        DbProcess process = new DbProcess(makeProcessName(role));
        // The configuration map is computed once and reused by every later step, so user,
        // arguments, files, environment and resources all see the same values.
        Map<String, Object> configData = prepareConfiguration(role);
        process.setUser(getProcessUser(configData));
        process.setGroup(getProcessGroup(configData));
        process.setArguments(getProcessArguments(role, configData));
        // Status links are attached only when the concrete role says so; otherwise they are left
        // unset.
        if (showStatusLink(configData)) {
            process.setStatusLinks(getStatusLinks(role));
        }
        process.setProgram("impala/impala.sh");
        process.setConfigurationData(generateConfiguration(role, configData));
        process.setEnvironment(getEnvironment(role, configData));
        process.setResources(makeResources(role, configData));
        process.setRefreshFiles(getRefreshableConfigFiles());
        process.initWithRole(role);
        return process;
    }

    @Override
    public ImpalaServiceHandler getServiceHandler() {
        return (ImpalaServiceHandler) serviceHandler;
    }

    @Override
    public String getLogFileName(DbRole role) {
        return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
    }

    @Override
    public LogSearcher.LogFileType getLogFileType() {
        return LogSearcher.LogFileType.GLOG;
    }

    @Override
    protected Map<String, String> getEnvironmentForRole(DbRole role,
                                                        Map<String, Object> configData) {
        // Base entries go in first and the concrete role's map is merged afterwards with putAll,
        // so a subclass that returns GLOG_log_dir or USER replaces the base value.
        Map<String, String> env = Maps.newHashMap();
        // Glog writes into this role's log directory.
        env.put("GLOG_log_dir", getLogDirectory(role));
        env.put("USER", ImpalaParams.IMPALA_PROCESS_USER_NAME.extract(configData));

        env.putAll(getEnvironmentForConcreteRole(role, configData));
        return env;
    }

    /**
     * Gets environment variables for a particular ("concrete") role.
     * @param role DB role
     * @param configData configuration data
     * @return map of the environment variables to names
     */
    protected Map<String, String> getEnvironmentForConcreteRole(
        DbRole role,
        Map<String, Object> configData
    ) {
        // Default is an empty map, so a role that does not override this gets only the glog
        // directory and USER entries.
        return Maps.newHashMap();
    }

    @Override
    public boolean isJVMBased() {
        return false;
    }

    @Override
    public PortNumberParamSpec getWebUIHttpsPortParam() {
        // The same port is used with and without TLS
        return getWebUIHttpPortParam();
    }

    @Override
    public boolean isWebUISSLEnabled(DbRole role) {
        // A null parameter means the role has no certificate setting, which counts as TLS being
        // off.
        PathParamSpec param = getCertLocationParam(role);
        if (param == null) {
            return false;
        }
        String sslCertLocation = null;
        try {
            sslCertLocation = param.extract(role);
        } catch (ParamParseException e) {
            // A parse failure is rethrown unchecked instead of being reported as TLS disabled.
            throw new RuntimeException(e);
        }
        // Both a missing and an empty certificate path count as TLS disabled.
        return !Strings.isNullOrEmpty(sslCertLocation);
    }

    protected PathParamSpec getCertLocationParam(DbRole role) {
        return null;
    }

    /**
     * Whether the status link should be shown for this role.
     * @return true if the status link should be shown.
     */
    protected abstract boolean showStatusLink(Map<String, Object> configData);

    /**
     * @see #getArguments(DbRole) for details on arguments passing.
     */
    private List<String> getProcessArguments(DbRole role, Map<String, Object> configData) {
        // Example: the catalog server returns ["catalogd", "catalogserver_flags"]; with the
        // debug-build setting unset the final list is ["catalogd", "catalogserver_flags",
        // "false"].
        List<String> processArgs = getArguments(role);
        Boolean useDebugBuild = ImpalaParams.IMPALA_USE_DEBUG_BUILD.extract(configData);
        // A null setting becomes "false", so the script always receives the debug flag as its last
        // argument.
        String useDebugBuildStr = useDebugBuild == null ?
            Boolean.FALSE.toString() :
            useDebugBuild.toString();

        return ImmutableList.<String>builder()
            .addAll(processArgs)
            .add(useDebugBuildStr)
            .build();
    }

    /**
     * Gets the arguments for starting this process.
     * @param role that this process represents.
     * @return the arguments passed to the start script
     */
    protected abstract List<String> getArguments(DbRole role);

    @Override
    public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
        // Maps the role principal key to the service's principal name, then passes the map to the
        // helper that handles the HTTP principal for a secure web UI.
        Map<String, String> prefixes = Maps.newHashMap();
        prefixes.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, 
            serviceHandler.getKerberosPrincipalName(role.getService()));
        HadoopCommonHelpers.addHttpPrincForSecureWebUI(role, prefixes);
        return prefixes;
    }

    @Override
    protected boolean shouldAutoRestartByDefault() {
        return true;
    }

    protected void addSentryEnvVariables(Map<String, String> env,
            DbRole role,
            Map<String, Object> configData) {

        Boolean allowUriInDbPolicyFile;
        try {
            // The && short-circuits, so on a version without this Hive parameter the value is
            // false and the parameter is never evaluated.
            allowUriInDbPolicyFile = HiveParams.SENTRY_ALLOW_URI_DBPOLICYFILE
                            .supportsVersion(getServiceHandler().getVersion())
                    && ConfigEvaluatorHelpers.<Boolean>getParamSpecValue(
                        ConfigEvaluationContext.of(
                                serviceProvider,
                                role.getService(),
                                role,
                                this,
                                configData),
                        HiveParams.SENTRY_ALLOW_URI_DBPOLICYFILE).booleanValue();
        } catch (ConfigGenException e) {
            // Leave the environment unchanged
            return;
        }

        if ((allowUriInDbPolicyFile != null) && (allowUriInDbPolicyFile)) {
            String curOpts = env.get(JAVA_TOOL_OPTIONS_STR);
            // Appends to any existing options with a space separator, for example "-Xmx1g" becomes
            // "-Xmx1g -Dsentry.allow.uri.db.policyfile=true"; when no value exists, only the flag
            // is set.
            env.put(JAVA_TOOL_OPTIONS_STR, (null == curOpts ? "" : curOpts + " ") + SENTRY_ALLOW_URI_DB_POLICYFILE);
        }
    }

    @Override
    public List<ResourceUnion> addDefaultResources(DbRole role, Map<String, Object> configData) {

        // Starts from the parent's resources and only adds to that list.
        List<ResourceUnion> resources = super.addDefaultResources(role, configData);

        try {
            DbService ranger = ImpalaParams.RANGER.extract(role.getService());
            // Ranger cache and audit spool directories are added only when the service has a
            // Ranger dependency.
            if (ranger != null) {
                addResourcesForPathParamSpec(resources, role, configData, ImpalaParams.RANGER_POLICY_CACHE_DIR);
                addResourcesForPathParamSpec(resources, role, configData, ImpalaParams.RANGER_AUDIT_HDFS_SPOOL);
                addResourcesForPathParamSpec(resources, role, configData, ImpalaParams.RANGER_AUDIT_SOLR_SPOOL);
            }
        } catch (ParamParseException e) {
            /* We're not worried about policy cache details directories that are not usable. */
        }

        return resources;
    }

    static ConfigFilesTransformBuilder getDfsCcTransform() {
        // Exclude topology, hadoop-env and log4j files, and overlay hdfs-site and
        // core-site with Impala's own definitions.
        Set<String> dfsCcExcludes = Sets.newHashSet(
                CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName(),
                CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName(),
                "hadoop-env.sh", "log4j.properties");

        // Returns the unfinished builder, so callers can add further steps; the catalog server
        // adds an object store authentication transform this way.
        return ConfigFilesTransformBuilder.builder()
                .excludeFilename(dfsCcExcludes)
                .overlayConfigFile("hdfs-site.xml", ImpalaConfigFileDefinitions.HDFS_SITE_XML)
                .overlayConfigFile("core-site.xml", ImpalaConfigFileDefinitions.CORE_SITE_XML);
    }

    static ConfigFilesTransformBuilder getHBaseCcTransform() {
        // Only hbase-site.xml is overlaid for HBASE client configs.
        return ConfigFilesTransformBuilder.builder()
                .overlayConfigFile("hbase-site.xml", ImpalaConfigFileDefinitions.HBASE_SITE_XML);
    }
}
