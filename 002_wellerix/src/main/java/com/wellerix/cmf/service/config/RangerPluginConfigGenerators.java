/*
 * Builds the three Ranger plug-in client files (audit, security and policy-manager SSL) as XML
 * config file generators and adds them to a set the caller supplies. A caller fills a BuildInfo
 * through its chained setters and passes it to addAll. addAll builds the audit and security
 * evaluator lists once. It then picks the file-enabling predicates and the evaluation context from
 * whichever predicates were set: a direct Ranger dependency predicate, an inverted-dependency
 * boolean predicate, or both. Shared static locators and predicates find Ranger Admin SSL
 * settings, a Ranger service along the dependency chain, and Ranger RMS server roles. Helper
 * methods and nested evaluators produce the REST URL, the repository name, the RMS URL, the base
 * audit URL substitution, the aliased trust store password and the Solr ZooKeeper quorum.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.csd.components.DependencyExtensionEvaluatorsBuilder;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Generators for Ranger plug-in configuration files.
 */
public class RangerPluginConfigGenerators {

    /* Templates formats for file names */
    static final String AUDIT_XML_NAME_FORMAT = "ranger-${pluginType}-audit.xml";
    /**
     * Each name format keeps a ${pluginType} placeholder, which PluginType.interpolate replaces
     * when getDestinationPath or addAll builds the real name. The same format therefore gives a
     * different file name for each plug-in type.
     */
    static final String SECURITY_XML_NAME_FORMAT = "ranger-${pluginType}-security.xml";

    // SSL configuration, note that this must have the same name as referred in
    // ranger-X-security.xml
    static final String SSL_XML_NAME_FORMAT = "ranger-${pluginType}-policymgr-ssl.xml";

    // XML property name for the base audit hdfs url
    static final String HDFS_AUDIT_URL = "ranger_base_audit_url";

    /**
     * Build the destination path relative to the directory of core-site.xml
     * @param coreSiteDir absolute or relative path to the client configurations
     * @param pluginType the plugin type for this Ranger plugin derivative service
     * @param fileName the file name to compute destination path, possibly a format with '${pluginType}'
     * @return the destination path
     */
    private static String getDestinationPath(String coreSiteDir,
            RangerPluginParams.PluginType pluginType, String fileName) {
        // A null directory throws NullPointerException. An empty directory returns the bare
        // interpolated file name, so no leading slash is added. For example, "conf" gives "conf/"
        // followed by the interpolated name, while "" gives only the name.
        Preconditions.checkNotNull(coreSiteDir);
        if (coreSiteDir.isEmpty()) {
            return pluginType.interpolate(fileName);
        } else {
            return coreSiteDir + "/" + pluginType.interpolate(fileName);
        }
    }

    /**
     * Service-level locator (null role type) for the RANGER service. It is used for the HDFS audit
     * URL, the Admin ports and the load balancer URL.
     */
    private static final ConfigLocator RANGER_SERVICE_LOCATOR =
            ConfigLocator.getConfigLocator("RANGER", null);
    /**
     * Role-level locator for RANGER_ADMIN. The SSL-enabled flag and the REST URL's useSsl setting
     * are read through it.
     */
    private static final ConfigLocator RANGER_ADMIN_LOCATOR =
            ConfigLocator.getConfigLocator("RANGER", "RANGER_ADMIN");

    /* Return true if SSL is enabled */
    private static final ConfigEvaluationPredicate RANGER_SSL_ENABLED =
            ConditionalEvaluator.paramEvaluatesToValue(RANGER_ADMIN_LOCATOR,
                    FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED, true);

    /* Returns true if the service is Ranger or reaches a Ranger service through its dependency chain */
    private static final ConfigEvaluationPredicate RANGER_ENABLED_PREDICATE =
            (sdp, service, role, rh, configs) -> {
                // The service qualifies by itself when its type equals the locator's service type,
                // so a Ranger service matches without any dependency lookup. Any other service is
                // resolved through DependencyUtils along its dependency chain, using the current
                // entity manager.
                String targetServiceType = RANGER_SERVICE_LOCATOR.getServiceType();
                ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
                DbService targetService =
                        service.getServiceType().equals(targetServiceType)? service:
                                DependencyUtils.getDependencyTypeFromChain(service, shr,
                                        CmfEntityManager.currentCmfEntityManager(), targetServiceType);
                // A null result means no Ranger service is reachable. HDFS_AUDIT_URL_EVAL then
                // falls back to an empty base URL.
                return (targetService != null);
            };

    /* Ranger RMS_Server locator: different from RANGER_ADMIN_LOCATOR used for Rest URL */
    private static final ConfigLocator RANGER_RMS_SERVER_LOCATOR =
            ConfigLocator.getConfigLocator("RANGER_RMS", "RANGER_RMS_SERVER");

    /* Predicate for Ranger RMS_Server: SSL enabled */
    private static final ConfigEvaluationPredicate RANGER_RMS_SERVER_SSL_ENABLED =
            ConditionalEvaluator.paramEvaluatesToValue(RANGER_RMS_SERVER_LOCATOR,
                    FirstPartyCsdServiceTypes.RoleTypes.RANGER_RMS_SERVER_SSL_ENABLED, true);

    /*
     * True if any Ranger RMS Server role exists.
     */
    private static final ConfigEvaluationPredicate RANGER_RMS_SERVER_CONDITION = new ConfigEvaluationPredicate() {
        // The condition ignores all of its arguments and only asks the current entity manager for
        // RANGER_RMS_SERVER roles of the RANGER_RMS type. The answer is therefore the same for
        // every service and role that evaluates it.
        @Override
        public boolean checkCondition(ServiceDataProvider sdp,
                                      DbService service,
                                      DbRole role, RoleHandler rh,
                                      Map<String, Object> configs)
                throws DaemonRoleHandler.ProcessSupplierException {
            CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
            return !cmfEM.findRolesByType("RANGER_RMS", "RANGER_RMS_SERVER").isEmpty();
        }
    };

    /* Locator of RANGER_RMS_SERVER roles */
    private static Function<ConfigEvaluationContext, List<DbService>> RMS_SERVER_SERVICE_LOCATOR =
            context -> {
                // Each RMS server role is mapped to its owning service, and distinct() collapses
                // duplicates. A service with several RMS servers is listed once, and the list is
                // empty when no such role exists. ContextSwitchEvaluator in makeSecurityEvals
                // switches to these services.
                CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
                return cmfEM.findRolesByType("RANGER_RMS", "RANGER_RMS_SERVER")
                        .stream().map(r -> r.getService()).distinct().collect(Collectors.toList());
            };

    /**
     * Build information for repository configuration settings.
     */
    public static class BuildInfo {
        /**
         * Required by addAll, which calls interpolate on it for every file name and for the SSL
         * file reference without a null check.
         */
        private RangerPluginParams.PluginType pluginType;
        /**
         * The repository strategy and repository name are read only by makeSecurityEvals. When
         * repoName is null, the shared repository name is hard-coded regardless of cluster type.
         */
        private RangerPluginExtension.RepositoryStrategy strategy;
        private ParamSpec<String> repoName;

        // enabled when the service has a Ranger dependency
        private ConfigEvaluationPredicate enabledRangerPredicate = null;

        /**
         * Appended to "{{CMF_CONF_DIR}}/" to form the JAAS keyTab value. That value is emitted
         * only under Kerberos.
         */
        private String keytabFile;

        /**
         * Emitted unchanged into the security file through PathParamSpecEvaluator.
         */
        private PathParamSpec psCacheDir;

        // Settings for XML audit file
        private URIParamSpec psAuditHdfsPath;
        /**
         * The HDFS and Solr spool directories are emitted in the audit file next to their
         * destination settings.
         */
        private PathParamSpec psAuditHdfsSpool;

        private PathParamSpec psAuditSolrSpool;

        /**
         * When the trust store file spec is null, makeSslEvals returns no evaluators, so the SSL
         * file gets no trust store settings at all.
         */
        private ParamSpec<String> psTrustStoreFile;
        private ParamSpec<String> psTrustStorePassword;
        private BooleanParamSpec psUseXForwardedIpaddress;
        /**
         * Name used as it stands. Its value is emitted unchanged by a ParamSpecEvaluator in the
         * security file.
         */
        private StringParamSpec psUseTrustedPoxyIpaddress;

        /**
         * Each safety valve is added as the last evaluator of its file, so its entries come after
         * the generated defaults.
         */
        private ParamSpec<String> psAuditSafetyValve;
        private ParamSpec<String> psSecuritySafetyValve;
        private ParamSpec<String> psPolicyMgrSSLSafetyValve;

        // enabled by a boolean param, evaluated in the inverted Ranger dependency context
        private ConfigEvaluationPredicate invertedDependencyPredicate = null;

        /**
         * serviceType and roleType are passed to KerberosPrincEvaluator to select whose principal
         * fills the JAAS principal property.
         */
        private String serviceType;
        private Enum roleType;


        /**
         * Every setter stores its argument and returns this so calls can be chained. Calling the
         * same setter twice keeps only the last value.
         */
        public BuildInfo pluginType(RangerPluginParams.PluginType pluginType) {
            this.pluginType = pluginType;
            return this;
        }

        public BuildInfo repoStrategy(RangerPluginExtension.RepositoryStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public BuildInfo repoName(ParamSpec<String> repoName) {
            this.repoName = repoName;
            return this;
        }

        /**
         * Builds a predicate that holds when the boolean parameter equals enabledValue. When this
         * predicate is set, addAll evaluates the file contents inside the inverted Ranger
         * dependency context.
         */
        public BuildInfo enabledInverseIfBoolean(BooleanParamSpec paramSpec, boolean enabledValue) {
            this.invertedDependencyPredicate = ConditionalEvaluator.paramEvaluatesToValue(paramSpec, enabledValue);
            return this;
        }

        /**
         * Builds a predicate that holds when the service has the dependency named by the parameter
         * spec. At least one of this setter and enabledInverseIfBoolean must be called before
         * addAll.
         */
        public BuildInfo enabledIfDependency(ServiceParamSpec psRangerDependency) {
            this.enabledRangerPredicate = ConditionalEvaluator.serviceHasDependency(psRangerDependency);
            return this;
        }

        public BuildInfo keytabFile(String keytabFile) {
            this.keytabFile = keytabFile;
            return this;
        }

        public BuildInfo cacheDir(PathParamSpec psCacheDir) {
            this.psCacheDir = psCacheDir;
            return this;
        }

        public BuildInfo useXForwardedIpaddress(BooleanParamSpec psUseXForwardedIpaddress) {
            this.psUseXForwardedIpaddress = psUseXForwardedIpaddress;
            return this;
        }

        public BuildInfo useTrustedPoxyIpaddress(StringParamSpec psUseTrustedPoxyIpaddress) {
            this.psUseTrustedPoxyIpaddress = psUseTrustedPoxyIpaddress;
            return this;
        }

        public BuildInfo auditHdfsPath(URIParamSpec psAuditHdfsPath) {
            this.psAuditHdfsPath = psAuditHdfsPath;
            return this;
        }

        public BuildInfo auditHdfsSpool(PathParamSpec psAuditHdfsSpool) {
            this.psAuditHdfsSpool = psAuditHdfsSpool;
            return this;
        }

        public BuildInfo auditSolrSpool(PathParamSpec psAuditSolrSpool) {
            this.psAuditSolrSpool = psAuditSolrSpool;
            return this;
        }

        public BuildInfo trustStoreFile(ParamSpec<String> psTrustStoreFile) {
            this.psTrustStoreFile = psTrustStoreFile;
            return this;
        }

        public BuildInfo trustStorePassword(ParamSpec<String> psTrustStorePassword) {
            this.psTrustStorePassword = psTrustStorePassword;
            return this;
        }

        public BuildInfo auditSafetyValve(ParamSpec<String> psAuditSafetyValve) {
            this.psAuditSafetyValve = psAuditSafetyValve;
            return this;
        }

        public BuildInfo securitySafetyValve(ParamSpec<String> psSecuritySafetyValve) {
            this.psSecuritySafetyValve = psSecuritySafetyValve;
            return this;
        }

        public BuildInfo policymgrSSLSafetyValve(ParamSpec<String> psPolicyMgrSSLSafetyValve) {
            this.psPolicyMgrSSLSafetyValve = psPolicyMgrSSLSafetyValve;
            return this;
        }

        public BuildInfo serviceType(String serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        public BuildInfo roleType(Enum role) {
            this.roleType = role;
            return this;
        }
    }

    /**
     * Add the audit, security and SSL configuration XML files, with predicates indicating whether they are generated.
     *
     *  There are 3 scenarios:
     *  1) exactly one predicate is provided,
     *     the evaluators are used as they are (or wrapped in the inverted context),
     *     and that predicate decides whether the files are generated.
     *  2) both predicates are provided
     *     The file generation predicate is the OR of the predicates, the contents
     *     depend on which of the predicates holds.
     *  3) neither predicate is provided, this is an IllegalArgumentException
     *
     *
     * @param info Build information for this datum
     * @param coreSiteDir The folder of core-site.xml
     * @param cfgs The file config set to which we append the files.
     */
    public static void addAll(BuildInfo info, String coreSiteDir, Set<ConfigFileGenerator> cfgs) {
        // If neither predicate was set, checkArgument throws IllegalArgumentException before any
        // evaluator is built.
        Preconditions.checkArgument(info.enabledRangerPredicate != null || info.invertedDependencyPredicate != null);
        ConfigEvaluationPredicate fileEnablePredicate = null;

        // These hold the final evaluator lists for each of the three files. They stay null until
        // one of the branches below assigns them.
        List<GenericConfigEvaluator> contextualizedAuditEvals = null;
        List<GenericConfigEvaluator> contextualizedSecurityEvals = null;
        List<GenericConfigEvaluator> contextualizedSslEvals = null;
        ConfigEvaluationPredicate sslEnablePredicate = null;

        // The audit and security lists are built once. They are used as they are in the direct
        // case and wrapped by makeInvertedEvals for the inverted case.
        List<GenericConfigEvaluator> auditEvals =
                makeAuditEvals(info.serviceType, info.roleType,
                        info.keytabFile, info.psAuditHdfsPath,
                        info.psAuditHdfsSpool, info.psAuditSolrSpool, info.psAuditSafetyValve);

        // The SSL file name is interpolated from the same format that names the SSL file at the
        // end of this method. The security file's ssl.config.file entry then matches the generated
        // file's name.
        List<GenericConfigEvaluator> securityEvals =
                makeSecurityEvals(info.pluginType,
                        info.pluginType.interpolate(SSL_XML_NAME_FORMAT),
                        info.psCacheDir,
                        info.psUseXForwardedIpaddress,
                        info.psUseTrustedPoxyIpaddress,
                        info.psSecuritySafetyValve,
                        info.strategy,
                        info.repoName);

        // Direct case: the evaluators run in the service's own context. The SSL file is enabled
        // only when the dependency holds and Ranger Admin SSL is enabled.
        if (info.enabledRangerPredicate != null) {
            // If direct Ranger dependency
            fileEnablePredicate = info.enabledRangerPredicate;
            contextualizedAuditEvals = auditEvals;
            contextualizedSecurityEvals = securityEvals;
            contextualizedSslEvals = makeContextualizedSslEvals(info, false);
            sslEnablePredicate =
                    ConditionalEvaluator.and(info.enabledRangerPredicate, getSslEnabledPredicate(false));
        }
        // fileEnablePredicate is still null here only when no direct predicate was given. That
        // null check separates the inverted-only case from the case where both predicates are set.
        if (info.invertedDependencyPredicate != null) {
            // If inverted predicate
            if (fileEnablePredicate == null) {
                // Only the inverted predicate is set
                fileEnablePredicate = info.invertedDependencyPredicate;
                // Audit and security contents are wrapped in the inverted context. The SSL
                // predicate is also switched to that context through
                // makeContextualizedSslEvals(info, true).
                contextualizedAuditEvals = makeInvertedEvals(auditEvals);
                contextualizedSecurityEvals = makeInvertedEvals(securityEvals);
                contextualizedSslEvals = makeContextualizedSslEvals(info, true);
                sslEnablePredicate =
                        ConditionalEvaluator.and(info.invertedDependencyPredicate, getSslEnabledPredicate(true));
            } else {
                // Both predicates are set
                contextualizedAuditEvals = ImmutableList.of(
                        ConditionalEvaluator.builder().checkCondition(fileEnablePredicate)
                                .evaluators(contextualizedAuditEvals).build(),
                        ConditionalEvaluator.builder().checkCondition(info.invertedDependencyPredicate)
                                .evaluators(makeInvertedEvals(auditEvals)).build()
                );
                // As with the audit list just above, the security file gets two conditional
                // branches: the direct evaluators under the direct predicate, and the inverted
                // evaluators under the boolean predicate. When both predicates hold, both branches
                // contribute entries.
                contextualizedSecurityEvals = ImmutableList.of(
                        ConditionalEvaluator.builder().checkCondition(fileEnablePredicate)
                                .evaluators(contextualizedSecurityEvals).build(),
                        ConditionalEvaluator.builder().checkCondition(info.invertedDependencyPredicate)
                                .evaluators(makeInvertedEvals(securityEvals)).build()
                );

                // The SSL file gets the same two-branch layout. Each branch carries its own
                // SSL-enabled check in the matching context.
                contextualizedSslEvals = ImmutableList.of(
                        ConditionalEvaluator.builder().checkCondition(fileEnablePredicate)
                                .evaluators(contextualizedSslEvals).build(),
                        ConditionalEvaluator.builder().checkCondition(info.invertedDependencyPredicate)
                                .evaluators(makeContextualizedSslEvals(info, true)).build()
                );

                // This reassignment must come after the three lists above are built, because they
                // use fileEnablePredicate as the direct-only condition. Doing it earlier would
                // make the direct branch fire whenever only the inverted predicate holds.
                fileEnablePredicate = ConditionalEvaluator.or(fileEnablePredicate, info.invertedDependencyPredicate);

                // sslEnablePredicate still holds the direct-dependency AND direct-SSL predicate
                // from the first branch. Here it is ORed with the inverted-context equivalent.
                sslEnablePredicate = ConditionalEvaluator.or(sslEnablePredicate,
                        ConditionalEvaluator.and(info.invertedDependencyPredicate, getSslEnabledPredicate(true)));
            }
        }

        // Audit and security files share fileEnablePredicate. The SSL file uses
        // sslEnablePredicate, so it is generated only when Ranger Admin SSL is enabled in the
        // matching context. Each generator is given an empty list as its third argument.
        cfgs.add(new XMLConfigFileGenerator(contextualizedAuditEvals,
                getDestinationPath(coreSiteDir, info.pluginType, AUDIT_XML_NAME_FORMAT), ImmutableList.of(),
                fileEnablePredicate));
        cfgs.add(new XMLConfigFileGenerator(contextualizedSecurityEvals,
                getDestinationPath(coreSiteDir, info.pluginType, SECURITY_XML_NAME_FORMAT), ImmutableList.of(),
                fileEnablePredicate));
        cfgs.add(new XMLConfigFileGenerator(contextualizedSslEvals,
                getDestinationPath(coreSiteDir, info.pluginType, SSL_XML_NAME_FORMAT), ImmutableList.of(),
                sslEnablePredicate));
    }

    /*
     * Wrap the evaluators inside the inverted Ranger dependency context.
     */
    private static List<GenericConfigEvaluator> makeInvertedEvals(List<GenericConfigEvaluator> evals) {
        // The whole list is wrapped in a single DependencyInvertedContextEvaluator for RANGER and
        // RANGER_ADMIN, so the result always has exactly one element.
        return ImmutableList.of(new DependencyInvertedContextEvaluator("RANGER",
                "RANGER_ADMIN",
                evals.toArray(new GenericConfigEvaluator[0])));
    }

    /**
     * Only the SSL-enabled check switches context when inverted is true. The trust store
     * evaluators from makeSslEvals are not wrapped and run in the service's own context.
     */
    private static List<GenericConfigEvaluator> makeContextualizedSslEvals(BuildInfo info, boolean inverted) {
        ConfigEvaluationPredicate sslEnabledPredicate = getSslEnabledPredicate(inverted);
        return ImmutableList.of(
                ConditionalEvaluator.builder().checkCondition(sslEnabledPredicate)
                        .evaluators(makeSslEvals(info.psTrustStoreFile, info.psTrustStorePassword, info.psPolicyMgrSSLSafetyValve))
                        .build()
        );
    }

    /**
     * The inverted variant evaluates RANGER_SSL_ENABLED through
     * ConditionalEvaluator.invertedContext for RANGER and RANGER_ADMIN. The direct variant returns
     * the shared static predicate itself.
     */
    private static ConfigEvaluationPredicate getSslEnabledPredicate(boolean inverted) {
        if (inverted) {
            return ConditionalEvaluator.invertedContext("RANGER",
                    "RANGER_ADMIN", false, RANGER_SSL_ENABLED);
        } else {
            return RANGER_SSL_ENABLED;
        }
    }

    /**
     * When a Ranger service is reachable, this evaluator reads RANGER_HDFS_AUDIT_URL from it.
     * Otherwise it emits ranger_base_audit_url as an empty string, so AuditBaseUrlEvaluator
     * substitutes "" for the placeholder.
     */
    private static final ConfigEvaluator HDFS_AUDIT_URL_EVAL = ConditionalEvaluator
            .builder()
            .checkCondition(RANGER_ENABLED_PREDICATE)
            .evaluators(new DynamicParamSpecEvaluator(RANGER_SERVICE_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL))
            .alternateEvaluators(new HardcodedConfigEvaluator(HDFS_AUDIT_URL, ""))
            .build();


    /**
     * Returns an Evaluator for the Zookeeper quorum for Solr: the ZK quorum followed by the Solr znode.
     *
     * @return A shareable ConfigEvaluator.
     */
    public static ConfigEvaluator getSolrZkEvaluator(
            ConfigEvaluationContext context, boolean secureZkEnabled) {
        // The "%s%s" format concatenates the two results with no separator. If the quorum
        // evaluator yields A and the znode parameter yields B, the property value is AB.
        return new CombinedEvaluator("xasecure.audit.destination.solr.zookeepers", "%s%s",
            // The root is unused; the Solr znode is appended by the second evaluator.
            new ZKQuorumPeersEvaluator("unused", secureZkEnabled),
            new ParamSpecEvaluator(SolrParams.ZOOKEEPER_ZNODE)
        );
    }

    private static List<GenericConfigEvaluator> makeAuditEvals(
            String serviceType,
            Enum roleType,
            String keytabFile,
            URIParamSpec psAuditHdfsPath,
            PathParamSpec psAuditHdfsSpool,
            PathParamSpec psAuditSolrSpool,
            ParamSpec<String> psAuditSafetyValve) {
        // Order within the list groups the settings: global audit flags, then the HDFS
        // destination, then Solr, then Kerberos JAAS, then the safety valve last. The HDFS path
        // goes through AuditBaseUrlEvaluator so a base URL placeholder in it is expanded. The Solr
        // URL list is emitted empty while the zookeepers property is computed.
        return ImmutableList.of(
                new HardcodedConfigEvaluator("xasecure.audit.is.enabled", "true"),
                new HardcodedConfigEvaluator("xasecure.audit.provider.summary.enabled", "true"),
                // hdfs settings
                new HardcodedConfigEvaluator("xasecure.audit.destination.hdfs", "true"),
                new AuditBaseUrlEvaluator(new ParamSpecEvaluator(psAuditHdfsPath)),
                new PathParamSpecEvaluator(psAuditHdfsSpool),
                // Solr settings
                new HardcodedConfigEvaluator("xasecure.audit.destination.solr", "true"),
                // Must be empty string
                new HardcodedConfigEvaluator("xasecure.audit.destination.solr.urls", ""),
                new ZkQuorumForSolrAuditEvaluator("xasecure.audit.destination.solr.zookeepers"),
                new PathParamSpecEvaluator(psAuditSolrSpool),
                // jaas settings if Kerberos
                ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator.kerberos())
                        .evaluators(
                                new HardcodedConfigEvaluator("xasecure.audit.jaas.Client.loginModuleName", "com.sun.security.auth.module.Krb5LoginModule"),
                                new HardcodedConfigEvaluator("xasecure.audit.jaas.Client.loginModuleControlFlag", "required"),
                                new HardcodedConfigEvaluator("xasecure.audit.jaas.Client.option.useKeyTab", "true"),
                                new HardcodedConfigEvaluator("xasecure.audit.jaas.Client.option.storeKey", "false"),
                                new HardcodedConfigEvaluator("xasecure.audit.jaas.Client.option.serviceName", "solr"),
                                new HardcodedConfigEvaluator("xasecure.audit.destination.solr.force.use.inmemory.jaas.config", "true"),
                                // Kerberos principal of the role
                                new KerberosPrincEvaluator(
                                        null, serviceType, roleType,
                                        ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "xasecure.audit.jaas.Client.option.principal"),
                                        "_HOST"
                                ),

                                // keytab file
                                new HardcodedConfigEvaluator("xasecure.audit.jaas.Client.option.keyTab",
                                        "{{CMF_CONF_DIR}}/" + keytabFile)
                        ).build(),
                new XMLSafetyValveEvaluator(psAuditSafetyValve)
        );
    }

    /**
     * The name is computed from the plug-in type.
     *
     * @param pt The plug-in service type
     * @return The base value of the shared repository for this service and pluginType
     */
    public static String getSharedRepoName(RangerPluginParams.PluginType pt) {
        // For example, a plug-in type whose interpolated value is X yields "cm_X". The same string
        // is used wherever the shared repository name is hard-coded.
        return pt.interpolate("cm_${pluginType}");
    }

    /**
     * The anonymous extension carries only the plug-in type name and the repository strategy. Its
     * other getters return null, and it is passed to DependencyExtensionEvaluatorsBuilder to
     * produce the generated repository name.
     */
    private static ConfigEvaluator makeRepoNameEvaluator(RangerPluginParams.PluginType pluginType,
            RangerPluginExtension.RepositoryStrategy strategy) {
        // Dummy extension, based on pluginType with a specific strategy
        return DependencyExtensionEvaluatorsBuilder.makeRepoNameEvaluator(new RangerPluginExtension() {
            @Override public String getPluginType() { return pluginType.toString(); }
            @Override public String getSecureZkParameter() { return null; }
            @Override public DependencyExtension.LookupStrategy getLookupStrategy() { return null; }
            @Override public RangerPluginExtension.RepositoryStrategy getRepositoryStrategy() { return strategy; }
            public String getExtensionId() { return null; }
        });
    }

    /**
     * Two-level choice. On a compute cluster, a repo name parameter left at
     * "{{GENERATED_RANGER_SERVICE_NAME}}" gets the generated name, and any other value is emitted
     * as configured. On every other cluster type, the shared name from getSharedRepoName is
     * hard-coded under the service.name property, and the parameter is ignored.
     */
    public static ConfigEvaluator getRepoNameEvaluator(RangerPluginParams.PluginType pt,
            RangerPluginExtension.RepositoryStrategy strategy, ParamSpec<String> repoNameParam) {
        ConfigEvaluator repoNameEvaluator =  ConditionalEvaluator
                .builder()
                // Repo name left at the generated placeholder: derive it from the plugin type and strategy
                .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(repoNameParam, "{{GENERATED_RANGER_SERVICE_NAME}}"))
                .evaluators(makeRepoNameEvaluator(pt, strategy))
                // Otherwise use the configured repo name
                .alternateEvaluators(new ParamSpecEvaluator(repoNameParam)).build();
        // The inner evaluator runs only when the cluster type is COMPUTE_CLUSTER. The alternate
        // branch does not read repoNameParam at all.
        return ConditionalEvaluator.builder()
                // On compute clusters, use the configured or generated repo name
                .checkCondition(ConditionalEvaluator.isClusterType(ClusterType.COMPUTE_CLUSTER))
                .evaluators(repoNameEvaluator)
                // Otherwise use the shared repo name
                .alternateEvaluators(new HardcodedConfigEvaluator(pt.interpolate("ranger.plugin.${pluginType}.service.name"), getSharedRepoName(pt)))
                .build();
    }

    private static List<GenericConfigEvaluator> makeSecurityEvals(RangerPluginParams.PluginType pt, String sslConfigFile,
                                                                  PathParamSpec psCacheDir,
                                                                  BooleanParamSpec psUseXForwardedIpaddress,
                                                                  StringParamSpec psUseTrustedPoxyIpaddress,
                                                                  ParamSpec<String> psSecuritySafetyValve,
                                                                  RangerPluginExtension.RepositoryStrategy strategy,
                                                                  ParamSpec<String> repoNameParam) {
        // A builder is used so that type-specific entries can be added conditionally. The safety
        // valve can then always be appended last.
        @SuppressWarnings("unchecked")
        ImmutableList.Builder<GenericConfigEvaluator> b = ImmutableList.builder();
        // Without a repo name parameter, the shared name is emitted even on compute clusters,
        // because getRepoNameEvaluator is never built.
        if (repoNameParam == null) {
            b.add(new HardcodedConfigEvaluator(pt.interpolate("ranger.plugin.${pluginType}.service.name"), getSharedRepoName(pt)));
        } else {
            b.add(getRepoNameEvaluator(pt, strategy, repoNameParam));
        }
        // Settings common to every plug-in type: the cluster display name, the cache flag, the
        // REST client class, the REST URL, and the SSL config file reference (only when Ranger
        // Admin SSL is enabled). It also sets a poll interval of 30000 ms, the cache directory and
        // the X-forwarded address settings. When the list is wrapped in the inverted context,
        // RANGER_SSL_ENABLED is evaluated in that context as well.
        b.add(new ClusterAttrEvaluator(pt.interpolate("ranger.plugin.${pluginType}.access.cluster.name"), DbCluster::getDisplayName),
                new HardcodedConfigEvaluator(pt.interpolate("ranger.plugin.${pluginType}.disable.cache.if.servicenotfound"), "false"),
                new HardcodedConfigEvaluator(pt.interpolate("ranger.plugin.${pluginType}.policy.source.impl"), "org.apache.ranger.admin.client.RangerAdminRESTClient"),
                getRestUrlEvaluator(pt),
                ConditionalEvaluator.builder()
                        .checkCondition(RANGER_SSL_ENABLED)
                        .evaluators(new HardcodedConfigEvaluator(pt.interpolate("ranger.plugin.${pluginType}.policy.rest.ssl.config.file"), sslConfigFile))
                        .build(),
                new HardcodedConfigEvaluator(pt.interpolate("ranger.plugin.${pluginType}.policy.pollIntervalMs"), "30000"),
                new PathParamSpecEvaluator(psCacheDir),
                new ParamSpecEvaluator(psUseXForwardedIpaddress),
                new ParamSpecEvaluator(psUseTrustedPoxyIpaddress)
        );
        // Each scheme is followed by a colon, and the entries are joined with commas. Four schemes
        // give "a:,b:,c:,d:", with no trailing comma.
        if (pt == RangerPluginParams.PluginType.HIVE) {
            // Indicate to update URI privileges in policies
            b.add(new HardcodedConfigEvaluator("xasecure.hive.update.xapolicies.on.grant.revoke", "true"));

            // File system schemes allowed for URI authorization
            b.add(new HardcodedConfigEvaluator("ranger.plugin.hive.urlauth.filesystem.schemes",
                    Enums.Scheme.HDFS_SCHEME + ":," +
                    Enums.Scheme.RAW_LOCAL_SCHEME + ":," +
                    Enums.Scheme.AZURE_BLOB_SCHEME + ":," +
                    Enums.Scheme.AZURE_DATA_LAKE_SCHEME  + ":"));
        }
        // HBase adds only the grant/revoke policy update flag.
        if (pt == RangerPluginParams.PluginType.HBASE) {
            // Indicate to update URI privileges in policies
            b.add(new HardcodedConfigEvaluator("xasecure.hbase.update.xapolicies.on.grant.revoke", "true"));
        }
        // HDFS adds Hadoop authorization fallback, plus two conditional RMS URL entries under
        // different property names for two version ranges. Both entries require an RMS server role
        // to exist. ContextSwitchEvaluator moves evaluation to the RMS services and the
        // RANGER_RMS_SERVER role, so the URL evaluator reads the RMS parameters rather than the
        // HDFS ones.
        if (pt == RangerPluginParams.PluginType.HDFS) {
            b.add(new HardcodedConfigEvaluator("xasecure.add-hadoop-authorization", "true"));
            // For versions from 7.1.4 up to 7.1.5 with a Ranger RMS server, set the RMS URL for Hive mapping
            b.add(
                ConditionalEvaluator.builder()
                                    .checkCondition(
                                        ConditionalEvaluator.and(ConditionalEvaluator.serviceVersionInRange(
                                            Constants.SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_1_5),
                                            RANGER_RMS_SERVER_CONDITION
                                        )
                                    )
                                    .evaluators(
                                        new ContextSwitchEvaluator
                                            .Builder()
                                            .switchService(RMS_SERVER_SERVICE_LOCATOR)
                                            .switchRole("RANGER_RMS_SERVER")
                                            .evaluators(
                                                getRmsUrlEvaluator("ranger.plugin.hive" +
                                                                   ".mapping.source.url")
                                            )
                                            .build()
                                    ).build()
            );

            // For versions since 7.1.5 with a Ranger RMS server, set the RMS URL for HDFS mapping
            b.add(
                ConditionalEvaluator.builder()
                                    .checkCondition(
                                        ConditionalEvaluator.and(
                                            ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_5),
                                            RANGER_RMS_SERVER_CONDITION
                                        )
                                    )
                                    .evaluators(
                                        new ContextSwitchEvaluator
                                            .Builder()
                                            .switchService(RMS_SERVER_SERVICE_LOCATOR)
                                            .switchRole("RANGER_RMS_SERVER")
                                            .evaluators(
                                                getRmsUrlEvaluator("ranger.plugin.hdfs" +
                                                                   ".mapping.source" +
                                                                   ".url")
                                            )
                                            .build()
                                    ).build()
            );
        }
        // YARN adds only its authorization fallback flag.
        if (pt == RangerPluginParams.PluginType.YARN) {
            b.add(new HardcodedConfigEvaluator("ranger.add-yarn-authorization", "true"));
        }
        b.add(new XMLSafetyValveEvaluator(psSecuritySafetyValve)); // Append at end in case safety valve overrides default value
        // The list is immutable and its order is fixed, so later entries for the same property
        // come after earlier ones.
        return b.build();
    }

    /**
     * Emits the trust store path, the trust store password aliased through the credential
     * provider, and the credential file location. It also emits keystore and truststore types on
     * newer versions, then the safety valve. The password itself is not written as a plain
     * property; AliasedPasswordEvaluator marks it for the credential provider under
     * "sslTrustStore".
     */
    private static List<GenericConfigEvaluator> makeSslEvals(
            ParamSpec<String> psTrustStoreFile,
            ParamSpec<String> psTrustStorePassword,
            ParamSpec<String> psPolicyMgrSSLSafetyValve) {
        // Without a trust store param, no SSL settings are generated
        if (psTrustStoreFile == null) {
            // With no trust store spec the list is empty, so the SSL file's conditional wrapper
            // carries no evaluators.
            return ImmutableList.of();
        }
        // Only the keyStoreURI of this transform is used. It supplies the value of the truststore
        // credential file property.
        CredentialProviderConfigTransform cpct =
                new CredentialProviderConfigTransform("password");
        return ImmutableList.of(
                new AutoTLSPathParamSpecEvaluator(
                        psTrustStoreFile,
                        "xasecure.policymgr.clientssl.truststore"),
                new AliasedPasswordEvaluator("sslTrustStore",
                        new AutoTLSPasswordParamSpecEvaluator(psTrustStorePassword)),
                new HardcodedConfigEvaluator("xasecure" +
                        ".policymgr.clientssl.truststore.credential.file",
                        cpct.keyStoreURI),
                // Keystore and truststore types, only for versions since 7.1.5
                ConditionalEvaluator.builder()
                    .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                        Constants.SERVICE_VERSIONS_SINCE_CDH7_1_5))
                    .evaluators(
                        ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ScmParams.KEYSTORE_TYPE, "xasecure.policymgr.clientssl.keystore.type"),
                        ConfigEvaluatorHelpers.makeNameOverrideEvaluator(ScmParams.KEYSTORE_TYPE, "xasecure.policymgr.clientssl.truststore.type")
                    ).build(),
                new XMLSafetyValveEvaluator(psPolicyMgrSSLSafetyValve)
        );
    }


    /**
     * Builds a URL list from the hostnames of every RANGER_RMS_SERVER role. The HTTPS port is used
     * when the RMS server's SSL flag is true, and the HTTP port otherwise; both are read through
     * the RMS server locator.
     */
    public static ConfigEvaluator getRmsUrlEvaluator(String propertyName) {
        return UrlListEvaluator.builder(propertyName)
                .multiHostnameEvaluator(new CsdHostNameEvaluator("RANGER_RMS", "RANGER_RMS_SERVER", true))
                // Uses the SSL port when the RMS server has SSL enabled
                .sslCondition(RANGER_RMS_SERVER_SSL_ENABLED)
                .portPsId(RANGER_RMS_SERVER_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_RMS_SERVER_HTTP_PORT)
                .sslPortPsId(RANGER_RMS_SERVER_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_RMS_SERVER_HTTPS_PORT)
                .build();
    }

    /**
     * When the Ranger load balancer URL is "", the URL list is built from all Ranger Admin hosts,
     * with the port chosen by the Admin SSL flag. Any non-empty load balancer value is emitted as
     * it stands under the plug-in's policy.rest.url property name.
     */
    public static ConfigEvaluator getRestUrlEvaluator(RangerPluginParams.PluginType pt) {
        return ConditionalEvaluator.builder()
                // Case when there is no configured load balancer, we generate a URL based on the available
                // Ranger Admin roles.
                .checkCondition(ConditionalEvaluator.paramEvaluatesToValue(RANGER_SERVICE_LOCATOR,
                        FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_LOAD_BALANCER_URL, ""))
                .evaluators(UrlListEvaluator.builder(
                        pt.interpolate("ranger.plugin.${pluginType}.policy.rest.url"))
                        .multiHostnameEvaluator(new CsdHostNameEvaluator("RANGER", "RANGER_ADMIN", true))
                        .portPsId(RANGER_SERVICE_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT)
                        .sslPortPsId(RANGER_SERVICE_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT)
                        .useSslPsId(RANGER_ADMIN_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED)
                        .build())
                // Alternate case when we have a configured load balancer
                .alternateEvaluators(new DynamicParamSpecEvaluator(RANGER_SERVICE_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_LOAD_BALANCER_URL, pt.interpolate("ranger.plugin.${pluginType}.policy.rest.url")))
                .build();
    }

    /**
     * Returns the single static instance, so every caller shares the same evaluator.
     */
    public static ConfigEvaluator getBaseHdfsAuditUrlEval() {
        return HDFS_AUDIT_URL_EVAL;
    }

    /**
     * Same as the two-argument overload with invertedContext false.
     */
    public static ConfigEvaluator getBaseAuditUrlEval(URIParamSpec paramSpec) {
        return new AuditBaseUrlEvaluator(new ParamSpecEvaluator(paramSpec));
    }

    /**
     * With invertedContext true, the base HDFS audit URL is looked up through the inverted Ranger
     * dependency context, as the constructor chooses.
     */
    public static GenericConfigEvaluator getBaseAuditUrlEval(URIParamSpec paramSpec, boolean invertedContext) {
        return new AuditBaseUrlEvaluator(new ParamSpecEvaluator(paramSpec), invertedContext);
    }


    /*
     * Evaluates the password and emits it through the credential provider, under the given alias name.
     */
    @SuppressWarnings("WeakerAccess")
    static class AliasedPasswordEvaluator extends AbstractConfigEvaluator {

        /**
         * The range map registers aliasName as the property name across the full service version
         * range. The wrapped evaluator's own property names are replaced by it.
         */
        private final ConfigEvaluator evaluator;

        AliasedPasswordEvaluator(String aliasName, ConfigEvaluator evaluator) {
            super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, aliasName));
            this.evaluator = evaluator;
        }

        @Override
        protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName) throws ConfigGenException {
            // Each evaluated entry is flagged for the credential provider and renamed to
            // propertyName. An empty result from the wrapped evaluator gives an empty list.
            return evaluator
                    .evaluateConfig(sdp, service, role, rh, configs)
                    .stream()
                    .map(ec -> ec.withCredentialProvider().rename(propertyName))
                    .collect(Collectors.toList());
        }
    }

    /*
     * Evaluates the provided evaluator and replaces occurrences of ${ranger_base_audit_url} in its values
     * with the evaluated base audit url.
     */
    static class AuditBaseUrlEvaluator extends AbstractConfigEvaluator {

        /**
         * evaluator produces the values to rewrite, and baseUrlEvaluator supplies the text that
         * replaces the placeholder.
         */
        private final ConfigEvaluator evaluator;
        private final ConfigEvaluator baseUrlEvaluator;

        /**
         * invertedContext only affects where the base URL comes from. The wrapped evaluator always
         * runs in the current context.
         */
        AuditBaseUrlEvaluator(ConfigEvaluator evaluator, boolean invertedContext) {
            super(null, null);
            this.evaluator = evaluator;
            if (invertedContext) {
                this.baseUrlEvaluator = new DependencyInvertedContextEvaluator("RANGER", RangerPluginConfigGenerators.getBaseHdfsAuditUrlEval());
            } else {
                this.baseUrlEvaluator = RangerPluginConfigGenerators.getBaseHdfsAuditUrlEval();
            }
        }

        AuditBaseUrlEvaluator(ConfigEvaluator evaluator) {
            this(evaluator, false);
        }

        @Override
        protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh,
                                                       Map<String, Object> configs, String propertyName) throws ConfigGenException {
            List<EvaluatedConfig> base_url_ec = baseUrlEvaluator.evaluateConfig(sdp, service, role, rh, configs);
            StringInterpolator interpolator = new StringInterpolator();
            // A single-entry map from ranger_base_audit_url to the resolved base. The interpolator
            // looks up placeholders in it.
            Map varProvider = ImmutableMap.of(
                    HDFS_AUDIT_URL,
                    base_url_ec.stream().map(ec -> ec.getValue()).findFirst().orElse("")
            );
            return evaluator
                    .evaluateConfig(sdp, service, role, rh, configs)
                    .stream()
                    .map(ec -> ec.newValue(interpolator.interpolate(ec.getValue(), varProvider)))
                    .collect(Collectors.toList());
        }

    }

    /**
     * Evaluator to compute the Zookeeper quorum for Solr audits.
     */
    public static class ZkQuorumForSolrAuditEvaluator extends AbstractGenericConfigEvaluator {
        /**
         * locator and secureZkPsId together identify the boolean parameter that turns on secure
         * ZooKeeper.
         */
        private final ConfigLocator locator;
        private final ParamSpecId<ParamSpec<Boolean>> secureZkPsId;

        public ZkQuorumForSolrAuditEvaluator(
                String propertyName,
                ConfigLocator locator,
                ParamSpecId<ParamSpec<Boolean>> secureZkPsId) {
            super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
            this.locator = locator;
            this.secureZkPsId = secureZkPsId;
            // A secure-ZK spec id requires a locator, but a locator may be given without an id. A
            // missing id means secure ZooKeeper is always treated as off.
            Preconditions.checkArgument(secureZkPsId == null || locator != null);
        }

        /**
         * This form passes no locator and no spec id, so the secure flag is never read.
         */
        public ZkQuorumForSolrAuditEvaluator(String propertyName) {
            this(propertyName, null, null);
        }

        @Override
        protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {

            // Evaluate whether using a secure zookeeper for Solr is enabled
            boolean secureZkEnabled = false;
            // The flag is read from the context returned by getOriginalContext rather than from
            // the current context. If the spec cannot be found there, a ConfigGenException naming
            // the id and locator is thrown.
            if (secureZkPsId != null) {
                ConfigEvaluationContext originalContext = ConfigEvaluatorHelpers.getOriginalContext(context);
                ParamSpec<Boolean> psSecureZk = ConfigEvaluatorHelpers.findParamSpec(originalContext, locator, secureZkPsId);
                if (psSecureZk == null) {
                    throw new ConfigGenException(String.format(
                            "ParamSpec not found: id = %s, locator = %s",
                            secureZkPsId.getTemplateName(), locator.toString()));
                }
                // Boolean.TRUE.equals treats a null parameter value as false.
                secureZkEnabled = Boolean.TRUE.equals(
                    ConfigEvaluatorHelpers.getParamSpecValue(originalContext, psSecureZk));
            }

            // Return the Zookeeper quorum string
            String serviceType = context.getService().getServiceType();
            // A Ranger service computes the quorum itself from its ZooKeeper peers and Solr znode.
            // Any other service asks the RangerConnector of its dependency.
            if ("RANGER".equals(serviceType)) {
                return getSolrZkEvaluator(context, secureZkEnabled)
                    .evaluateConfig(context);
            } else {
                RangerConnector rangerConnector =
                    ConfigEvaluatorHelpers.getDependencyConnector(context.getSdp().getServiceHandlerRegistry(),
                            context.getService(), RangerConnector.TYPE);
                // The connector's quorum string is emitted as a single entry under this
                // evaluator's property name.
                return ImmutableList.of(
                    new EvaluatedConfig(propertyName,
                        rangerConnector.getZkQuorumForSolrAuditing(context, secureZkEnabled)));
            }
        }
    }
}
