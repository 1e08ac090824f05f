/*
 * Builds the process description and settings for one Solr server role. makeProcess calls
 * prepareConfiguration once and passes the resulting configData map to every builder: user and
 * group, environment, generated config files and on-disk resources. getEnvironmentForRole is the
 * core of the file. It turns role and service settings into environment variables for
 * solr/solr.sh, and release checks on the service version decide which variables appear and how
 * paths are written. The private helpers return small maps that the caller merges with putAll, so
 * when two helpers write the same key, the later call wins. The config file generators,
 * refreshable file names, credential-provider evaluators and resources are chosen with the same
 * release gates, so the file names the environment points at match the files that are generated.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.BasicResourceManagementHandler;
import com.wellerix.cmf.service.BasicRoleRefreshCommand;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.NavigatorClientParams;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.UniqueConfigValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AuthToLocalEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.EmptyConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.SolrConfigFileDefintions;
import com.wellerix.cmf.service.config.SolrLog4J2Evaluator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.net.HostAndPort;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role handler for the SOLR_SERVER role type. It registers its shutdown and refresh commands in
 * the constructor, and it reads the release from the service handler on each call instead of
 * caching it.
 */
public class SolrServerRoleHandler extends AbstractDaemonRoleHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SolrServerRoleHandler.class);

    public static final String SOLR_USER = "solr";
    public static final String SOLR_GROUP = "solr";
    /**
     * Pattern with three placeholders, filled in by formatLogName from the role when
     * getLogFileName is called.
     */
    private static final String LOG_FILE_FORMAT = "solr-cmf-%s-%s-%s.log.out";

    /**
     * Holds the same object that is passed to super as serviceHandler, typed as SolrServiceHandler
     * so that calls such as getSolrServiceZnode and requiresAuthentication(DbService) need no
     * cast.
     */
    private final SolrServiceHandler sh;

    /**
     * Used as SOLR_AUTHENTICATION_TYPE by getMultiAuthHandlerConfigs for releases before CDH6_0_0.
     * From CDH6_0_0 on, the plain value "multi-scheme" is used instead.
     */
    public static final String SOLR_MULTI_AUTH_HANDLER_TYPE =
      "org.apache.solr.servlet.authentication.DelegationTokenMultiSchemeAuthHandler";
    /**
     * Scheme list written over the Negotiate-only default when LDAP authentication is on, so that
     * Basic requests go to the LDAP handler and Negotiate requests go to Kerberos.
     */
    public static final String SOLR_MULTI_AUTH_HANDLER_HTTP_SCHEMES = "Basic,Negotiate";
    /**
     * Negotiate-only list. It is always the delegation-management scheme list, and it is also the
     * HTTP scheme list until LDAP replaces it.
     */
    public static final String SOLR_MULTI_AUTH_HANDLER_DELEGATION_MGMT_HTTP_SCHEMES = "Negotiate";

    // Only used in CDH >=5.7
    public static final String SOLR_FORCE_SHUTDOWN_CMD_NAME = "SolrServerForcedShutDown";

    /**
     * Registers the commands this role exposes. The release is read once here, so the set of
     * commands is fixed for the life of the handler.
     */
    public SolrServerRoleHandler(SolrServiceHandler serviceHandler,
            ServiceDataProvider serviceProvider) {
        super(serviceHandler, serviceProvider);
        // Sets the inherited minimum instance count to one.
        this.minInstanceCount = 1;
        this.sh = serviceHandler;

        // Hands the two password variable names and a mask string to the base class, which keeps
        // them for environment redaction. In this file those variables are only exported for
        // releases before CDH6_0_0.
        addEnvRedactionRegex("SOLR_KEYSTORE_PASSWORD", "******");
        addEnvRedactionRegex("SOLR_TRUSTSTORE_PASSWORD", "******");

        // Add shutDown Commands. There are two flavors: a forced shutdown
        // and a graceful shutdown, both available from CDH 5.7.
        Release version = serviceHandler.getVersion();
        // Both shutdown commands are added only when the service is at least CDH5_7_0. On older
        // releases the refresh command below is the only command this constructor adds.
        if (version.atLeast(CdhReleases.CDH5_7_0)) {
            // Forced SolrServer shutdown
            addRoleCommand(
                    new GenericBringDownRoleCommand(this,
                    serviceProvider,
                    SOLR_FORCE_SHUTDOWN_CMD_NAME, 
                    null, // regular shut-down predicate
                    true, // runOnNonExistentRoles
                    true, // supportsRolling
                    "message.command.role.solr.solrForcedShutdown.name"));
            // Graceful SolrServer shutdown
            addRoleCommand(new SolrServerGracefulShutDownCommand(this, serviceProvider));
        }
        // Added for every release, after any shutdown commands.
        addRoleCommand(new BasicRoleRefreshCommand(serviceProvider, this));
    }

    @Override
    public Enum<?> getRoleTypeEnum() {
        return SolrServiceHandler.RoleNames.SOLR_SERVER;
    }

    /**
     * Builds the process in a fixed order. Configuration is prepared once, and the same configData
     * goes to the user, group, environment, config file and resource builders, so they all see one
     * consistent snapshot.
     */
    @Override
    public DbProcess makeProcess(DbRole role, List<String> arguments) throws DaemonRoleHandler.ProcessSupplierException {
        // Passing any arguments raises IllegalArgumentException. The launch script gets everything
        // it needs through the environment and the generated files.
        Preconditions.checkArgument(arguments.isEmpty());

        Map<String, Object> configData = prepareConfiguration(role);
        DbProcess process = new DbProcess(makeProcessName(role));
        process.setUser(getProcessUser(configData));
        process.setGroup(getProcessGroup(configData));
        process.setProgram("solr/solr.sh");
        // The arguments are always empty, which matches the precondition above.
        process.setArguments(Collections.<String>emptyList());
        process.setStatusLinks(getStatusLinks(role));
        process.setEnvironment(getEnvironment(role, configData));
        process.setConfigurationData(generateConfiguration(role, configData));
        process.initWithRole(role);
        process.setResources(makeResources(role, configData));
        // Uses the same list that getRefreshableConfigFiles builds, so the base names, the
        // topology map and, for supported releases, the navigator client file all appear.
        process.setRefreshFiles(getRefreshableConfigFiles());

        return process;
    }

    @Override
    public PortNumberParamSpec getWebUIHttpPortParam() {
        return SolrParams.SOLR_HTTP_PORT;
    }

    @Override
    public PortNumberParamSpec getWebUIHttpsPortParam() {
        return SolrParams.SOLR_HTTPS_PORT;
    }

    /**
     * Returns false when the role's config release does not support the SSL flag, or when the flag
     * is unset. A parse failure is rethrown unchecked rather than treated as false.
     */
    @Override
    public boolean isWebUISSLEnabled(DbRole role) {
        if (!SolrParams.SOLR_USE_SSL.supportsVersion(role.getConfigRelease())) {
            return false;
        }

        try {
            Boolean useSsl = SolrParams.SOLR_USE_SSL.extract(role);
            return (useSsl == null) ? false : useSsl;
        } catch (ParamParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the whole environment map for solr.sh. Settings go in roughly in this order: JVM
     * options, ports and directories, TLS, credential provider, proxy users, Kerberos, and then
     * the authentication-dependent security settings. Keys are never removed, and later puts of
     * the same key overwrite earlier ones.
     */
    @Override
    protected Map<String, String> getEnvironmentForRole(DbRole role, Map<String, Object> configData) {
        Map<String, String> env = Maps.newHashMap();
        Release version = this.getServiceHandler().getVersion();
        // Chooses between JAVA_OPTS and CATALINA_OPTS, between placeholder-based and relative
        // keytab paths, and whether passwords go into the environment or through the credential
        // provider.
        boolean atLeastCdh6 = version.atLeast(CdhReleases.CDH6_0_0);

        // A null value counts as disabled, so sslEnabled is never null.
        Boolean sslEnabled = Boolean.TRUE.equals(SolrParams.SOLR_USE_SSL.extract(configData));

        // Each option ends with a space so that the next appended option stays separated.
        String javaOpts = "-Djava.net.preferIPv4Stack=true ";
        // Only the params the role's config release supports are appended. Each becomes
        // "-D<property name>=<value> ", where the property name is looked up for the service
        // version. For example, a supported timeout param whose value is 15000 adds
        // "-D<name>=15000 ".
        for (ParamSpec<?> ps : ImmutableList.of(
                SolrParams.SOLR_HDFS_BLOCKCACHE_ENABLE,
                SolrParams.SOLR_HDFS_BLOCKCACHE_DIRECT_MEMORY_ALLOCATION,
                SolrParams.SOLR_HDFS_BLOCKCACHE_BLOCKSPERBANK,
                SolrParams.SOLR_HDFS_BLOCKCACHE_SLAB_COUNT,
                SolrParams.SOLR_ZK_CLIENT_TIMEOUT
                )) {
            if (ps.supportsVersion(role.getConfigRelease())) {
                javaOpts += String.format("-D%s=%s ", ps.getPropertyName(serviceHandler.getVersion()), ps.extractToConfigFileString(configData));
            }
        }
        // Appends the heap, direct memory, extra options and heap dump settings. The final flag is
        // true only for services older than CDH5_5_0.
        javaOpts += HadoopCommonHelpers.makeJavaOpts(
          SolrParams.SOLR_JAVA_HEAPSIZE, 
          SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE, 
          SolrParams.SOLR_JAVA_OPTS, 
          null, 
          false, 
          getHeapDumpFile(role), 
          configData,
                this, role, role.getService(), serviceProvider,
                !version.atLeast(CdhReleases.CDH5_5_0));

        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

        // Computed once. It drives the config-set auth check switch, the MGMT proxy user and the
        // Kerberos principal and keytab variables below.
        boolean requiresAuthentication = requiresCredentials(cmfEM, role);
        // From CDH7_1_5 on, a role that needs no credentials gets config-set creation auth checks
        // turned off through a system property.
        if (version.atLeast(CdhReleases.CDH7_1_5) && !requiresAuthentication) {
          javaOpts += " -Dsolr.disableConfigSetsCreateAuthChecks=true";
        }

        // From CDH6_0_0 on, the options go in JAVA_OPTS, and when SSL is on they also name the
        // hadoop credential provider chain. Older releases put the same options in CATALINA_OPTS.
        if (atLeastCdh6) {
          if (sslEnabled) {
            javaOpts += " -Dsolr.ssl.credential.provider.chain=hadoop";
          }
          env.put("JAVA_OPTS", javaOpts);
        } else {
          env.put("CATALINA_OPTS", javaOpts);
        }

        // The ZooKeeper target comes from the service-level znode, so every server role of a
        // service gets the same value.
        env.put("SOLR_ZK_ENSEMBLE", sh.getSolrServiceZnode(role.getService()));
        env.put("SOLR_LOG", SolrParams.SOLR_LOG_DIR.extract(configData).toString());
        // Each optional variable is set only when its param supports the version. Otherwise
        // extract could return null and the toString call would fail.
        if (SolrParams.SOLR_ADMIN_PORT.supportsVersion(version)) {
            env.put("SOLR_ADMIN_PORT", SolrParams.SOLR_ADMIN_PORT.extract(configData).toString());
        }

        if (SolrParams.SOLR_MAX_CONNECTOR_THREAD.supportsVersion(this.serviceHandler.getVersion())) {
            env.put("SOLR_MAX_CONNECTOR_THREAD", SolrParams.SOLR_MAX_CONNECTOR_THREAD.extract(configData).toString());
        }

        env.put("SOLR_HOME", SolrParams.SOLR_DATA_DIR.extract(configData).toString());
        env.put("SOLR_HDFS_HOME", getSolrHdfsHome(role));

        // The watchdog timeout is exported only when the watchdog is enabled.
        if (SolrParams.SOLRD_ENABLE_WATCHDOG.extract(configData)) {
            env.put("SOLRD_WATCHDOG_TIMEOUT", SolrParams.SOLRD_WATCHDOG_TIMEOUT.extract(configData).toString());
        }

        env.put("SERVER_NAME", "solr");

        // Uses the same version threshold as getConfigFileGenerators, so this path points at the
        // log4j2.properties file generated for these releases.
        if (version.atLeast(SolrLog4J2Evaluator.FIRST_CDH_VERSION_TO_USE_LOG4J2_FOR_SOLR)) {
            env.put("SOLR_LOG4J_CONFIG", "{{CMF_CONF_DIR}}/log4j2.properties");
        }

        // With SSL on, SOLR_PORT is the HTTPS port and the keystore path is exported. With SSL
        // off, SOLR_PORT is the HTTP port. Only one of the two ports ever reaches the environment.
        if (sslEnabled) {
            env.put("SOLR_SSL_ENABLED", "true");
            // The server directory choice is made only before CDH6_0_0. Later releases set no
            // SOLR_SERVER_DIR in either branch.
            if (version.lessThan(CdhReleases.CDH6_0_0)) {
              env.put("SOLR_SERVER_DIR", "tomcat-conf.https");
            }
            env.put("SOLR_PORT", SolrParams.SOLR_HTTPS_PORT.extract(configData).toString());
            env.put("SOLR_KEYSTORE_PATH", AutoTLSPathParamSpecEvaluator.getOverriddenPath(SolrParams.SOLR_HTTPS_KEYSTORE_FILE, configData));

            if (version.atLeast(CdhReleases.CDH7_1_5)) {
              // One store type from the SCM configuration is applied to both the key store and the
              // trust store.
              String keystoreType = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_TYPE, cmfEM.getScmConfigProvider()).getString();              
              env.put("SOLR_SSL_KEY_STORE_TYPE", keystoreType);
              env.put("SOLR_SSL_TRUST_STORE_TYPE", keystoreType);
            }

            // The keystore password is exported in plain text only before CDH6_0_0. From then on
            // getExplicitCredProvEvaluators routes it through the credential provider.
            if (!atLeastCdh6) {
              env.put("SOLR_KEYSTORE_PASSWORD", AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD, configData));
            }
        } else {
            if (version.lessThan(CdhReleases.CDH6_0_0)) {
              env.put("SOLR_SERVER_DIR", "tomcat-conf.dist");
            }
            env.put("SOLR_PORT", SolrParams.SOLR_HTTP_PORT.extract(configData).toString());
        }

        // The truststore is handled outside the SSL branch, so a role with SSL off still gets
        // SOLR_TRUSTSTORE_PATH whenever a non-empty path resolves.
        String trustStorePath = AutoTLSPathParamSpecEvaluator.getOverriddenPath(SolrParams.SOLR_HTTPS_TRUSTSTORE_FILE, configData);
        if (trustStorePath != null && !trustStorePath.isEmpty()) {
          env.put("SOLR_TRUSTSTORE_PATH", trustStorePath);

          String trustStorePassword = AutoTLSPasswordParamSpecEvaluator.getOverriddenPassword(SolrParams.SOLR_HTTPS_TRUSTSTORE_PASSWORD, configData);

          // As with the keystore, the truststore password goes into the environment only before
          // CDH6_0_0, and only when it is non-empty.
          if (!atLeastCdh6) {
            if (trustStorePassword != null && !trustStorePassword.isEmpty()) {
              env.put("SOLR_TRUSTSTORE_PASSWORD", trustStorePassword);
            }
          }
        }

        // The JCEKS password variable is added only when a password exists. The provider path is
        // always exported from CDH6_0_0 on, even when the password is null.
        if (atLeastCdh6) {
          String jceksPassword = getJceksPassword(configData);
          if (jceksPassword != null) {
            env.put(getJceksPasswordEnvVar(), jceksPassword);
          }

          CredentialProviderConfigTransform credentialProviderConfigTransform = new CredentialProviderConfigTransform(jceksPassword);
          env.put("SOLR_HADOOP_CREDENTIAL_PROVIDER_PATH", credentialProviderConfigTransform.keyStoreURI);
        }

        DbService solrService = role.getService();
        // A TreeSet keeps the names sorted and drops duplicates, so a HUE user that is also the
        // MGMT user appears once. For example, HUE "hue" and KNOX "knox" join to "hue,knox".
        Set<String> proxyUsers = Sets.newTreeSet();
        String knoxUser = null;
        String mgmtUser = null;
        String hueUser = null;

        // Any ConfigGenException from a user lookup stops the whole environment build as an
        // unchecked exception.
        try {
            hueUser = ConfigEvaluatorHelpers.getHadoopUser(solrService, cmfEM,
                    this.serviceProvider, "HUE", null);
            proxyUsers.add(hueUser);

            // KNOX is added only for service versions in the since-CDH7_0_0 set.
            if (Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0.contains(this.serviceHandler.getVersion())) {
              knoxUser = ConfigEvaluatorHelpers.getHadoopUser(solrService, cmfEM, this.serviceProvider, "KNOX", null, ProxyUserParamSpecs.ProxyUserType.KNOX.getProxyUser());
              proxyUsers.add(knoxUser);
            }

            // The SERVICEMONITOR user is a proxy user only when authentication is required
            if (requiresAuthentication) {
                mgmtUser = ConfigEvaluatorHelpers.getHadoopUser(solrService, cmfEM,
                        this.serviceProvider, "MGMT",
                    MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
                proxyUsers.add(mgmtUser);
            }
        } catch (ConfigGenException cge) {
            throw new RuntimeException(cge);
        }
        // Comma-joined in the sorted order of the set.
        env.put("SOLR_SECURITY_ALLOWED_PROXYUSERS", Joiner.on(',').join(proxyUsers));

        // Per-user proxy groups and hosts are exported only when a DFS dependency is configured.
        // Their values are read from that HDFS service's own configs, at its release.
        DbService hdfs = SolrParams.DFS_CONNECTOR.extract(configData);
        if (hdfs != null) {
          Map<String, String> hdfsCfgs = hdfs.getServiceConfigsMap();
          Release hdfsRelease = hdfs.getServiceVersion();
          try {
              // The user name is part of the variable name. For example, HUE user "hue" produces
              // SOLR_SECURITY_PROXYUSER_hue_GROUPS and SOLR_SECURITY_PROXYUSER_hue_HOSTS.
              env.put(String.format("SOLR_SECURITY_PROXYUSER_%s_GROUPS", hueUser),
                    CoreSettingsParams.HUE_PROXY_GROUPS.toConfigFileString(CoreSettingsParams.HUE_PROXY_GROUPS.extractFromStringMap(hdfsCfgs, hdfsRelease)));
              env.put(String.format("SOLR_SECURITY_PROXYUSER_%s_HOSTS", hueUser),
                    CoreSettingsParams.HUE_PROXY_HOSTS.toConfigFileString(CoreSettingsParams.HUE_PROXY_HOSTS.extractFromStringMap(hdfsCfgs, hdfsRelease)));

            if (Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0.contains(this.serviceHandler.getVersion())) {
              env.put(String.format("SOLR_SECURITY_PROXYUSER_%s_GROUPS", knoxUser),
                      CoreSettingsParams.KNOX_PROXY_GROUPS.toConfigFileString(CoreSettingsParams.KNOX_PROXY_GROUPS.extractFromStringMap(hdfsCfgs, hdfsRelease)));
              env.put(String.format("SOLR_SECURITY_PROXYUSER_%s_HOSTS", knoxUser),
                      CoreSettingsParams.KNOX_PROXY_HOSTS.toConfigFileString(CoreSettingsParams.KNOX_PROXY_HOSTS.extractFromStringMap(hdfsCfgs, hdfsRelease)));
            }
              // When the MGMT user equals the HUE user, the keys would be the same, and the SMON
              // values would overwrite the HUE values written above. The check keeps the HUE
              // entries in that case.
              if (requiresAuthentication && !Objects.equal(hueUser, mgmtUser)) { // If HUE and MGMT users are same, no need for separate entries
                env.put(String.format("SOLR_SECURITY_PROXYUSER_%s_GROUPS", mgmtUser),
                      CoreSettingsParams.SMON_PROXY_GROUPS.toConfigFileString(CoreSettingsParams.SMON_PROXY_GROUPS.extractFromStringMap(hdfsCfgs, hdfsRelease)));
                env.put(String.format("SOLR_SECURITY_PROXYUSER_%s_HOSTS", mgmtUser),
                      CoreSettingsParams.SMON_PROXY_HOSTS.toConfigFileString(CoreSettingsParams.SMON_PROXY_HOSTS.extractFromStringMap(hdfsCfgs, hdfsRelease)));
              }
            } catch (ParamParseException ppe) {
              throw new RuntimeException(ppe);
            }
        }

        if (requiresAuthentication) {
            env.put("SOLR_KERBEROS_ENABLED", "true");
            // Looks up the role principal that getPrincipalPrefixes always registers under
            // KERBEROS_ROLE_PRINCIPAL.
            env.put("SOLR_KERBEROS_PRINCIPAL", getRequiredPrincipals(role, null).get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));

            // The keytab is the solr.keytab file from getConfigFileGenerators. From CDH6_0_0 on it
            // is addressed through the config dir placeholder; before that, by a bare relative
            // name.
            if (atLeastCdh6) {
                env.put("SOLR_KERBEROS_KEYTAB", "{{CMF_CONF_DIR}}/solr.keytab");
            } else {
                env.put("SOLR_KERBEROS_KEYTAB", "solr.keytab");
            }
        }

        // This branch uses the service handler's requiresAuthentication rather than the
        // requiresCredentials result above, and it chooses the security settings by release.
        if (sh.requiresAuthentication(role.getService())) {
            if (version.lessThan(CdhReleases.CDH6_0_0)) {
                env.putAll(securityConfigsForSolr4(role, configData));
            } else {
              env.putAll(securityConfigsForCdh6(role, configData));
            }

            String solrPric = getKerberosPrincipalName(role);
            // The superuser is exported only when the role's principal differs from the param's
            // default for this version.
            if (!SolrParams.SOLR_KERBEROS_PRINC.getDefaultValue(version).equals(solrPric)) {
                env.put("SOLR_AUTHORIZATION_SUPERUSER", solrPric);
            }

            // ZK kerberos configs
            if (version.atLeast(CdhReleases.CDH5_5_0)) {
                // Added only when a ZooKeeper principal resolves to a non-null value.
                String zkPrinc = HadoopCommonHelpers.getZkKerberosPrincipal(configData, this, role, role.getService(), serviceProvider);
                if (zkPrinc != null) {
                    env.put("ZK_SASL_CLIENT_USERNAME", zkPrinc);
                }
            }

            // Merged last, so Sentry keys are added after the authentication keys.
            env.putAll(sentryConfigs(role, configData));
        }

        // Anonymous simple authentication is turned on only for releases before CDH6_0_0 whose
        // service needs no authentication.
        if (version.lessThan(CdhReleases.CDH6_0_0) && !sh.requiresAuthentication(role.getService())) {
            env.put("SOLR_AUTHENTICATION_SIMPLE_ALLOW_ANON", "true");
        }

        // This gate reads the service's own version, not the handler's, unlike most checks in this
        // method.
        if (role.getService().getServiceVersion().atLeast(CdhReleases.CDH5_4_1)) {
            if (sh.requiresAuthentication(role.getService())) {
                env.put("SECURE_ZNODE", "true");
            }
            env.put("SYNC_CONFIG_TO_ZK", "true");
        }

        if (version.atLeast(CdhReleases.CDH6_0_0)) {
          // SOLR_PLUGINS_DIR is left out when the param has no value.
          String pluginsDir = SolrParams.SOLR_PLUGINS_DIR.extract(configData);
          if (pluginsDir != null) {
            env.put("SOLR_PLUGINS_DIR", pluginsDir);
          }
        }

        try {
          // A parse failure here stops the environment build, whereas makeResources catches the
          // same exception and carries on.
          if (this.isRangerEnabled(role)) {
            env.put("SOLR_RANGER_ENABLED", "true");
          }
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        return env;
    }

    /**
     * Returns a list of {@link ResourceUnion}s to deploy for this role.
     */
    @Override
    public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
        List<ResourceUnion> resources = super.makeResources(role, configData);

        // In case admins use a different data directory (Ex:
        // /var/lib/solr/Store), create the parent directory (/var/lib/solr) if it doesn't
        // exist already.

        String dataDir = SolrParams.SOLR_DATA_DIR.extract(configData);
        // For example, a data dir of /var/lib/solr/Store adds /var/lib/solr owned by the process
        // user and group with mode 0755. A data dir of exactly /var/lib/solr adds nothing here.
        if (!Objects.equal(dataDir, "/var/lib/solr")) {
            resources.add(ResourcesUtil.newDirectoryResource("/var/lib/solr", getProcessUser(configData),
                    getProcessGroup(configData), 0755));
        }

        // Requires both a release inside the navigator support range and the NAVIGATOR feature.
        // The audit directory resource is returned by the helper so it can be flagged as dynamic.
        if (NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE.contains(this.serviceHandler.getVersion())
                && this.serviceProvider.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)) {
            // Make sure the audit log directory exists; the resource is marked dynamic.
            ResourceUnion resource = addResourcesForPathParamSpec(resources, role, configData, SolrParams.SOLR_AUDIT_LOG_DIR);
            resource.setDynamic(true);
        }

        try {
          // Adds the policy cache and both audit spool directories. These are the same params
          // given to the Ranger plugin generators in getConfigFileGenerators.
          if (this.isRangerEnabled(role)) {
            addResourcesForPathParamSpec(resources, role, configData, SolrParams.RANGER_POLICY_CACHE_DIR);
            addResourcesForPathParamSpec(resources, role, configData, SolrParams.RANGER_AUDIT_HDFS_SPOOL);
            addResourcesForPathParamSpec(resources, role, configData, SolrParams.RANGER_AUDIT_SOLR_SPOOL);
          }
        } catch (ParamParseException e) {
          // ignore
        }

        return resources;
    }

    /**
     * Returns true when the RANGER dependency is set, whatever the flag says. Otherwise it returns
     * the authorization flag, where null counts as false. For example, no dependency and flag true
     * gives true, while no dependency and flag unset gives false.
     */
    private boolean isRangerEnabled(DbRole role) throws ParamParseException {
      LOG.debug("isRangerEnabled invoked for role " + role.getName() + ", display name: " + role.getDisplayName());
      DbService rangerService = SolrParams.RANGER.extract(role.getService());
      final Boolean rangerEnabled = Boolean.TRUE.equals(SolrParams.RANGER_AUTHORIZATION_ENABLE.extract(role.getService()));
      final boolean result = rangerService != null ? Boolean.TRUE : rangerEnabled;
      LOG.debug("isRangerEnabled returning " + result);
      return result;
    }

    /**
     * Returns the default FS of the HDFS dependency followed by
     * {@link SolrParams#HDFS_DATA_DIR} from the service configs.
     */
    @VisibleForTesting
    String getSolrHdfsHome(final DbRole role)
            throws DaemonRoleHandler.ProcessSupplierException {
        DbService search = role.getService();

        DbService hdfs = null;
        try {
            // Reads the service's stored configs at the service version, not the role's
            // configData, so every role of a service gets the same home.
            hdfs = SolrParams.DFS_CONNECTOR.extractFromStringMap(search.getServiceConfigsMap(),
                    search.getServiceVersion());
        } catch (ParamParseException e) {
            throw new RuntimeException(e);
        }
        DfsConnector dfsConnector = this.serviceProvider.getServiceHandlerRegistry()
                .createServiceConnector(DfsConnector.TYPE, hdfs);

        String defaultFS = dfsConnector.getDefaultFS();

        String hdfsDir = null;
        try {
            hdfsDir = SolrParams.HDFS_DATA_DIR.extractFromStringMap(search.getServiceConfigsMap(),
                    search.getServiceVersion());
        } catch (ParamParseException e) {
            throw new RuntimeException(e);
        }
        return defaultFS + hdfsDir;
    }

    @Override
    public String getLogFileName(DbRole role) {
        return formatLogName(LOG_FILE_FORMAT, role);
    }

    @Override
    protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
        // Returns a live union view of the server params and the proposed params.
        return Sets.union(SolrParams.SOLR_SERVER_PARAMS, proposed);
    }

    @Override
    protected Set<ConfigFileGenerator> getConfigFileGenerators(
            ImmutableSet<ConfigFileGenerator> proposed) {
        // Starts a new set of generators for this role and merges it with the proposed ones at the
        // end.
        Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
        // Generates log4j.properties below the log4j2 threshold and log4j2.properties at or above
        // it, matching the SOLR_LOG4J_CONFIG variable.
        if (this.getServiceHandler().getVersion()
                .lessThan(SolrLog4J2Evaluator.FIRST_CDH_VERSION_TO_USE_LOG4J2_FOR_SOLR)) {
            // Logging config
            cfgs.add(new PropertiesConfigFileGenerator(SolrConfigFileDefintions.LOG4J_PROPERTIES,
                    "log4j.properties"));
        } else {
            cfgs.add(new PropertiesConfigFileGenerator(SolrConfigFileDefintions.LOG4J2_PROPERTIES,
                    "log4j2.properties"));
        }
        // The keytab and jaas.conf are generated for every release. The Kerberos variables refer
        // to them by these names.
        cfgs.add(new KerberosKeytabGenerator("solr.keytab"));

        cfgs.add(new TextConfigFileGenerator(SolrConfigFileDefintions.SOLR_JAAS_CONF_EVALUATOR, "jaas.conf"));

        // Sentry site and navigator client files are generated only below CDH7_0_0. The navigator
        // file also requires a version in the since-CDH5_4_0 set.
        if (getServiceHandler().getVersion().lessThan(CdhReleases.CDH7_0_0)) {
          cfgs.add(new XMLConfigFileGenerator(SolrConfigFileDefintions.SENTRY_SITE_POLICY_FILE, "sentry-site.xml"));

          if (Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(this.serviceHandler.getVersion())) {
            cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(SolrParams.NAVIGATOR_COLLECTION_ENABLED,
                    SolrParams.NAVIGATOR_EVENT_FILTER,
                    SolrParams.NAVIGATOR_EVENT_TRACKER,
                    SolrParams.NAVIGATOR_QUEUE_POLICY,
                    SolrParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
                    false,
                    new ParamSpecEvaluator<>(SolrParams.SOLR_AUDIT_LOG_DIR),
                    new ParamSpecEvaluator<>(SolrParams.SOLR_MAX_AUDIT_LOG_SIZE)));
          }
        }
        // Applies only to versions in the same minor line as CDH6_0_0. Only the keystore file name
        // is taken from the transform, so its password argument does not reach the generated
        // output.
        if (this.serviceHandler.getVersion().sameMinor(CdhReleases.CDH6_0_0)) {
          CredentialProviderConfigTransform credentialProviderConfigTransform = new CredentialProviderConfigTransform("password");
          cfgs.add(EmptyConfigFileGenerator.builder()
                  .filename(credentialProviderConfigTransform.keyStoreFileName).build());
        }

        // The keytab name and the cache and spool dirs match those used elsewhere in this file.
        // The truststore params are the ones the environment exports.
        RangerPluginConfigGenerators.BuildInfo buildInfo = new RangerPluginConfigGenerators.BuildInfo()
                .pluginType(RangerPluginParams.PluginType.SOLR)
                .serviceType("SOLR")
                .roleType(SolrServiceHandler.RoleNames.SOLR_SERVER)
                .enabledInverseIfBoolean(SolrParams.RANGER_AUTHORIZATION_ENABLE, true)
                .enabledIfDependency(SolrParams.RANGER)
                .keytabFile("solr.keytab")
                .cacheDir(SolrParams.RANGER_POLICY_CACHE_DIR)
                .auditHdfsPath(SolrParams.RANGER_AUDIT_HDFS_PATH)
                .auditHdfsSpool(SolrParams.RANGER_AUDIT_HDFS_SPOOL)
                .auditSolrSpool(SolrParams.RANGER_AUDIT_SOLR_SPOOL)
                .trustStoreFile(SolrParams.SOLR_HTTPS_TRUSTSTORE_FILE)
                .trustStorePassword(SolrParams.SOLR_HTTPS_TRUSTSTORE_PASSWORD)
                .useXForwardedIpaddress(SolrParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
                .useTrustedPoxyIpaddress(SolrParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
                .auditSafetyValve(SolrParams.RANGER_AUDIT_SAFETY_VALVE)
                .securitySafetyValve(SolrParams.RANGER_SECURITY_SAFETY_VALVE)
                .policymgrSSLSafetyValve(SolrParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE);

        // Adds the Ranger plugin generators straight into cfgs, so they are part of the returned
        // union.
        RangerPluginConfigGenerators.addAll(buildInfo, "", cfgs);

        return Sets.union(cfgs, proposed);
    }

  /**
   * From the since-CDH6 set on, both TLS passwords are resolved through the credential provider.
   * This is the counterpart of exporting them in the environment only before CDH6_0_0.
   */
  @Override
  public List<ConfigEvaluator> getExplicitCredProvEvaluators(ConfigEvaluationContext ctx) {
    if (Constants.SERVICE_VERSIONS_SINCE_CDH6.contains(ctx.getRelease())) {
      return ImmutableList.of(
              new AutoTLSPasswordParamSpecEvaluator(SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD),
              new AutoTLSPasswordParamSpecEvaluator(SolrParams.SOLR_HTTPS_TRUSTSTORE_PASSWORD));
    }

    return Collections.emptyList();
  }

  @Override
    protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
        Set<ConfigUpdateListener> culs =
                Sets.newHashSet(super.getConfigUpdateListeners());
        if (NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE.contains(this.serviceHandler.getVersion())) {
            // Changing any navigator client param or audit setting triggers a config refresh.
            culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(), serviceProvider.getHeartbeatRequester(),
                    this, RefreshConfigListener.Refreshable.CONFIGS, SolrParams.NAVIGATOR_COLLECTION_ENABLED,
            SolrParams.NAVIGATOR_EVENT_FILTER,
            SolrParams.NAVIGATOR_EVENT_TRACKER,
            SolrParams.NAVIGATOR_QUEUE_POLICY,
            SolrParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, SolrParams.SOLR_AUDIT_LOG_DIR, SolrParams.SOLR_MAX_AUDIT_LOG_SIZE));
            // Changing the audit log dir also triggers a resource refresh, so the dynamic
            // directory from makeResources is created again.
            culs.add(new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(), serviceProvider.getHeartbeatRequester(),
        this, RefreshConfigListener.Refreshable.RESOURCES, SolrParams.SOLR_AUDIT_LOG_DIR));
    }
        return culs;
    }

    @Override
    public List<String> getRefreshableConfigFiles() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        builder.addAll(super.getRefreshableConfigFiles());
        // The topology map is always refreshable. The navigator client file is refreshable only
        // inside the navigator support range.
        builder.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName());
        if (NavigatorClientParams.NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE.contains(this.serviceHandler.getVersion())) {
            builder.add("navigator.client.properties");
        }
        return builder.build();
    }

    static ConfigFilesTransformBuilder getDfsCcTransform() {
      // Overlays Solr's own definitions onto the HDFS client files taken from the DFS dependency.
      return ConfigFilesTransformBuilder.builder()
              .overlayConfigFile("hdfs-site.xml", SolrConfigFileDefintions.HDFS_SITE_XML)
              .overlayConfigFile("core-site.xml", SolrConfigFileDefintions.CORE_SITE_XML);
    }

    @Override
    public Map<? extends ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
        DbService service, DbRole role) {
        // Guava's ImmutableMap builder fails at build time on duplicate keys. If the base map ever
        // returned SENTRY_SERVICE or DFS_CONNECTOR, this call would throw instead of overriding
        // them.
        return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>builder()
            .putAll(super.getTypesForDependencyClientConfigs(service, role))
            .put(
                SolrParams.SENTRY_SERVICE,
                getSentryServiceCcTransform())
            .put(
                SolrParams.DFS_CONNECTOR,
                getDfsCcTransform())
            .build();
    }

    private static ConfigFilesTransformBuilder getSentryServiceCcTransform() {
        return ConfigFilesTransformBuilder.builder()
                .overlayConfigFile(
                        "sentry-site.xml",
                        SolrConfigFileDefintions.SENTRY_SITE_SERVICE_XML);
    }

    /**
     * The role principal is always present. HTTP principals are added only when the service
     * requires authentication, plus a second HTTP entry when a load balancer is configured.
     */
    @Override
    public Map<String, String> getPrincipalPrefixes(long serviceVersion,DbRole role) {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        builder.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, this.serviceHandler.getKerberosPrincipalName(role.getService()));

        if (sh.requiresAuthentication(role.getService())) {
            builder.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");

            if (getLoadBalancerConfig(role) != null) {
                // additional HTTP principal when a load balancer is configured
                builder.put("SOLR_HTTP_PRINCIPAL", "HTTP");
            }
        }
        return builder.build();
    }

    @Override
    protected Map<String, String> getPrincipalHostOverrides(DbRole role) {
        // With a load balancer, the HTTP principal takes the balancer's host. For example,
        // "lbhost:8983" gives host "lbhost". Without one, no overrides are returned.
        HostAndPort hp = getLoadBalancerConfig(role);

        if (hp != null) {
            return ImmutableMap.<String, String> of(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, hp.getHostText());
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Reads the balancer setting from the role's own configs. It returns null for an unset or
     * empty value, and HostAndPort.fromString rejects strings it cannot parse.
     */
    private HostAndPort getLoadBalancerConfig(DbRole role) {
        DbService solr = role.getService();
        String loadBalancer = null;
        try {
            loadBalancer = SolrParams.SOLR_LOAD_BALANCER.extractFromStringMap(role.getConfigsMap(), solr.getServiceVersion());
        } catch (ParamParseException e) {
            throw new RuntimeException(e);
        }
        return (loadBalancer == null || loadBalancer.isEmpty()) ? null : HostAndPort.fromString(loadBalancer);
    }

    @Override
    protected ResourceManagementHandler constructResourceManagementHandler() {
        // Builds the memory limit handling from the memory-limit params of this role's config
        // spec.
        return new BasicResourceManagementHandler(getMemoryLimitParams(getConfigSpec().getParams()));
    }

    /**
     * Security configs for releases before CDH6.
     */
    private Map<String, String> securityConfigsForSolr4(DbRole role, Map<String, Object> configData) {
        final Map<String, String> env = Maps.newHashMap();
        Release version = this.getServiceHandler().getVersion();

        env.put("SOLR_AUTHENTICATION_TYPE", Authentication.AUTHENTICATION_TYPES.kerberos.name());
        env.putAll(getKerberosConfigs(role, configData));

        Boolean ldapEnabled = SolrParams.SOLR_ENABLE_LDAP_AUTH.extract(configData);
        if (Boolean.TRUE.equals(ldapEnabled)) {
            env.putAll(getMultiAuthHandlerConfigs(role, configData));
            env.putAll(getLdapConfigs(role, configData));
        }


        // Applies only to releases from CDH5_4_1 up to, but not including, CDH5_5_0. For example,
        // non-default principal "solr2" and a ZooKeeper option "-Dz" give
        // "-Dsolr.authorization.superuser=solr2 -Dz".
        if (Range.closedOpen(CdhReleases.CDH5_4_1, CdhReleases.CDH5_5_0).contains(version)) {
            StringBuilder zkcli_opts = new StringBuilder();
            String solrPric = getKerberosPrincipalName(role);
            if (!SolrParams.SOLR_KERBEROS_PRINC.getDefaultValue(version).equals(solrPric)) {
                zkcli_opts.append(String.format("-Dsolr.authorization.superuser=%s", solrPric));
            }

            String zkPrincOpt = HadoopCommonHelpers.makeZkKerberosPrincipalOpt(
                    configData, this, role, role.getService(), serviceProvider);
            if (!zkPrincOpt.isEmpty()) {
                zkcli_opts.append(" ");
                zkcli_opts.append(zkPrincOpt);
            }

            // ZKCLI_JVM_FLAGS is left out when neither part contributed anything.
            if (zkcli_opts.length() > 0) {
                env.put("ZKCLI_JVM_FLAGS", zkcli_opts.toString());
            }
        }

        // The config-aware ACL provider is used from CDH5_5_0 on, for releases that still take the
        // older security path.
        if (version.atLeast(CdhReleases.CDH5_5_0)) {
            env.put("SOLR_ZKACL_PROVIDER", "org.apache.solr.common.cloud.ConfigAwareSaslZkACLProvider");
        }

        return env;
    }


    /**
     * Generate Solr auth configs that are applicable in CDH6 and greater.
     */
    private Map<String, String> securityConfigsForCdh6(DbRole role, Map<String, Object> configData) {
      Map<String, String> env = Maps.newHashMap();

      env.putAll(getMultiAuthHandlerConfigs(role, configData));
      env.putAll(getKerberosConfigs(role, configData));
      env.putAll(getLdapConfigs(role, configData));

      // A different ACL provider class from the one used by securityConfigsForSolr4.
      env.put("SOLR_ZKACL_PROVIDER", "org.apache.solr.common.cloud.SaslZkACLProvider");

      return env;
    }

    private Map<String,String> sentryConfigs(DbRole role, Map<String, Object> configData) {
        Map<String, String> env = Maps.newHashMap();

        // The flag is read only when the role's config release supports the param. A Sentry
        // service dependency sets its own variable independently of this flag.
        if (SolrParams.SENTRY_ENABLED.supportsVersion(role.getConfigRelease()) && SolrParams.SENTRY_ENABLED.extract(configData)) {
            env.put("SOLR_SENTRY_ENABLED", "true");
        }

        if (SolrParams.SENTRY_SERVICE.extract(configData) != null) {
            env.put("SOLR_SENTRY_SERVICE_ENABLED", "true");
        }

        return env;
    }

    private Map<String,String> getMultiAuthHandlerConfigs(DbRole role, Map<String, Object> configData) {
        Map<String,String> env = Maps.newHashMap();

        Release version = this.getServiceHandler().getVersion();
        // Uses the plain "multi-scheme" type from CDH6_0_0 on, and the full handler class name
        // before that.
        if (version.atLeast(CdhReleases.CDH6_0_0)) {
            env.put("SOLR_AUTHENTICATION_TYPE", "multi-scheme");
        } else {
            env.put("SOLR_AUTHENTICATION_TYPE", SOLR_MULTI_AUTH_HANDLER_TYPE);
        }

        // Defaults to Negotiate only. The LDAP branch below replaces this key with Basic,Negotiate
        // and adds the basic handler.
        env.put("SOLR_AUTHENTICATION_HTTP_SCHEMES", SOLR_MULTI_AUTH_HANDLER_DELEGATION_MGMT_HTTP_SCHEMES);
        env.put("SOLR_AUTHENTICATION_HTTP_NEGOTIATE_HANDLER", "kerberos");
        env.put("SOLR_AUTHENTICATION_HTTP_DELEGATION_MGMT_SCHEMES", SOLR_MULTI_AUTH_HANDLER_DELEGATION_MGMT_HTTP_SCHEMES);

        Boolean ldapEnabled = SolrParams.SOLR_ENABLE_LDAP_AUTH.extract(configData);
        if (ldapEnabled) {
            env.put("SOLR_AUTHENTICATION_HTTP_SCHEMES", SOLR_MULTI_AUTH_HANDLER_HTTP_SCHEMES);
            env.put("SOLR_AUTHENTICATION_HTTP_BASIC_HANDLER", "ldap");
        }

        return env;
    }

    private Map<String, String> getKerberosConfigs(DbRole role, Map<String, Object> configData) {
        Map<String,String> env = Maps.newHashMap();
        Release version = this.getServiceHandler().getVersion();

        // Principal is set to '*' if a load balancer is present
        if (getLoadBalancerConfig(role) != null) {
            env.put("SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL", "*");
        } else {
            env.put("SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL",
                    getRequiredPrincipals(role, null).get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));
        }

        // The path style follows the same release split as the keytab variables in
        // getEnvironmentForRole.
        if (version.atLeast(CdhReleases.CDH6_0_0)) {
            env.put("SOLR_AUTHENTICATION_KERBEROS_KEYTAB", "{{CMF_CONF_DIR}}/solr.keytab");
            env.put("SOLR_AUTHENTICATION_JAAS_CONF", "{{CMF_CONF_DIR}}/jaas.conf");
        } else {
            env.put("SOLR_AUTHENTICATION_KERBEROS_KEYTAB", "solr.keytab");
            env.put("SOLR_AUTHENTICATION_JAAS_CONF", "jaas.conf");
        }

        // set auth_to_local rules
        DbService hdfs = SolrParams.DFS_CONNECTOR.extract(configData);
        // Name rules come from the HDFS dependency's auth_to_local settings, and are left out when
        // no DFS dependency is set.
        if (hdfs != null) {
            env.put("SOLR_AUTHENTICATION_KERBEROS_NAME_RULES",
                    AuthToLocalEvaluator.getAuthToLocalRules(this.serviceProvider, hdfs, ""));
        }

        return env;
    }

    private Map<String,String> getLdapConfigs(DbRole role, Map<String, Object> configData) {
        Map<String,String> env = Maps.newHashMap();

        Boolean ldapEnabled = SolrParams.SOLR_ENABLE_LDAP_AUTH.extract(configData);
        // The provider URL and STARTTLS flag are always written when LDAP is on. The base DN and
        // bind domain are left out when they are null or empty.
        if (ldapEnabled) {
            env.put("SOLR_AUTHENTICATION_LDAP_PROVIDER_URL", SolrParams.SOLR_LDAP_URI.extract(configData));
            String baseDN = SolrParams.SOLR_LDAP_BASEDN.extract(configData);
            if (!Strings.isNullOrEmpty(baseDN)) {
                env.put("SOLR_AUTHENTICATION_LDAP_BASE_DN", SolrParams.SOLR_LDAP_BASEDN.extract(configData));
            }
            String bindDomain = SolrParams.SOLR_LDAP_BIND_DOMAIN.extract(configData);
            if (!Strings.isNullOrEmpty(bindDomain)) {
                env.put("SOLR_AUTHENTICATION_LDAP_BIND_DOMAIN", SolrParams.SOLR_LDAP_BIND_DOMAIN.extract(configData));
            }
            env.put("SOLR_AUTHENTICATION_LDAP_ENABLE_STARTTLS", SolrParams.SOLR_LDAP_ENABLE_STARTTLS.extract(configData).toString());
        }

        return env;
    }

    @Override
    protected List<Validator> getAdditionalValidators() {
      // Adds its validators to the list returned by super, which is then returned.
      List<Validator> validators = super.getAdditionalValidators();

      String SERVICE_TYPE = serviceHandler.getServiceType();

      // The HTTPS port uniqueness check applies only from CDH5_4_0 on. The other three checks
      // below apply to every release.
      if (this.sh.getVersion().atLeast(CdhReleases.CDH5_4_0)){
        validators.add(new UniqueConfigValidator(SolrParams.SOLR_HTTPS_PORT, SERVICE_TYPE,
                SolrServiceHandler.RoleNames.SOLR_SERVER.toString()));
      }

      // Check that for each Solr role instance the SOLR_DATA_DIR value is unique.
      validators.add(new UniqueConfigValidator(SolrParams.SOLR_DATA_DIR, SERVICE_TYPE,
              SolrServiceHandler.RoleNames.SOLR_SERVER.toString()));

      // Check that for each Solr role instance the SOLR_LOG_DIR is unique.
      validators.add(new UniqueConfigValidator(SolrParams.SOLR_LOG_DIR, SERVICE_TYPE,
              SolrServiceHandler.RoleNames.SOLR_SERVER.toString()));

      // Check that for each Solr role instance the SOLR_HTTP_PORT is unique.
      validators.add(new UniqueConfigValidator(SolrParams.SOLR_HTTP_PORT, SERVICE_TYPE,
              SolrServiceHandler.RoleNames.SOLR_SERVER.toString()));

      return validators;
    }
}
