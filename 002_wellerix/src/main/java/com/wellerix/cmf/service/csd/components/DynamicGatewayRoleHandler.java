/*
 * Supplies the gateway (client configuration) role of a dynamic service, turning its gateway
 * descriptor into parameter specs, config file generators, directory resources and template
 * variables. The constructor builds the role's whole parameter set once: descriptor parameters,
 * alternatives priority and link root, dependency extension params, one client safety valve per
 * written config file, and truststore params when an SSL client is declared. initialize() must run
 * before getConfigFileGenerators, because it creates the generators from that parameter set and
 * the safety valve map. Resources come only from lineage directories, which are added only when
 * the Navigator feature and the service's lineage flag are both on.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.AutoTlsMode;
import com.wellerix.csd.descriptors.CertificateFileFormat;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.GatewayDescriptor;
import com.wellerix.csd.descriptors.GatewayLoggingDescriptor;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.SslClientDescriptor;
import com.wellerix.csd.descriptors.components.LoggingTypeMapper;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of GatewayRoleHandler for dynamic services.
 */
public class DynamicGatewayRoleHandler extends AbstractGatewayRoleHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DynamicGatewayRoleHandler.class);
    /**
     * Appended to a written config filename to form its client safety valve template name; for
     * example, client.conf becomes client.conf_client_config_safety_valve.
     */
    private static final String SAFETY_VALVE_SUFFIX = "_client_config_safety_valve";

    /**
     * Role-level specs built once in the constructor; initialize() hands them to the config file
     * context, and getGatewayParamSpecs merges them with the proposed set.
     */
    private final Set<ParamSpec<?>> params;
    /**
     * Descriptor parameters marked as provided; validateParams checks them against the final
     * config spec.
     */
    private final ImmutableSet<String> providedParams; // these are provided
    /**
     * Stays null until initialize() assigns it, and getConfigFileGenerators unions it, so
     * initialize() has to run first.
     */
    private Set<ConfigFileGenerator> generators;

    // The original role descriptor of the Gateway role.
    private final GatewayDescriptor roleDescriptor;

    // The original service descriptor of the dynamic service containing this gateway role.
    private final ServiceDescriptor serviceDescriptor;

    private final BundleData bundleData;
    private final StringInterpolator stringInterpolator;
    private final ConfigWriterFactory configWriterFactory;
    /**
     * Maps a config filename to its safety valve specs; one filename can hold both the
     * service-level valve and the client valve added in the constructor.
     */
    private final SetMultimap<String, ParamSpec<String>> svParamSpecs;

    /**
     * Dependency extensions of this role grouped by id, keeping insertion order; used for
     * extension params, evaluators and the lineage generator.
     */
    private final LinkedHashMultimap<String, DependencyExtension> id2Extensions;
    /**
     * One evaluator per extension id, used by getExtendedVariables to add role-level variables.
     */
    private Map<String, GenericConfigEvaluator> extensionsEvaluators;

    public DynamicGatewayRoleHandler(DynamicServiceHandler serviceHandler,
                                     ServiceDataProvider serviceProvider,
                                     ParameterFactory parameterFactory,
                                     ConfigWriterFactory configWriterFactory,
                                     ServiceDescriptor svcDesc,
                                     GatewayDescriptor cc,
                                     BundleData bundleData) {
        super(serviceHandler, serviceProvider);

        this.roleDescriptor = cc;
        this.serviceDescriptor = svcDesc;
        this.bundleData = bundleData;

        ImmutableSet.Builder<ParamSpec<?>> builder = new ImmutableSet.Builder<>();

        // This authority is stamped on every spec built in the constructor, including the safety
        // valve and SSL specs.
        String authority = getDefaultAuthorityForParamSpecs();

        builder.addAll(parameterFactory.buildParamSpecs(cc.getParameters(), authority));

        // The priority default is the descriptor's alternatives priority, widened to long for the
        // numeric spec; the link root applies across all service versions.
        builder.add(CommonParamSpecs.clientConfigPriorityHelper()
                .defaultValue((long) cc.getAlternatives().getPriority()).authority(authority).build());
        builder.add(CommonParamSpecs.clientConfigRoot(
                ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, cc.getAlternatives().getLinkRoot()),
                authority));

        // Add these params as provided parameters.
        providedParams = parameterFactory.getProvidedParams(cc.getParameters());

        // The extension map has to exist before its param specs and evaluators can be built from
        // it.
        this.id2Extensions = buildExtensionsMap(roleDescriptor);
        builder.addAll(buildExtensionsParamSpecs("GATEWAY", id2Extensions));
        this.extensionsEvaluators = DependencyExtensionHelper.buildAllEvaluators(getServiceHandler().getServiceType(),
                                                                                 id2Extensions);
        // Start from the service-level safety valves and add a client safety valve
        // for each config file written by this gateway role.
        ConfigWriter writer = cc.getConfigWriter();

        Map<String, ParamSpec<String>> serviceSafetyValves
                = serviceHandler.getCfgFile2SafetyValveMap();
        // Copies the service-level map into a mutable multimap so the client valves added below
        // can sit beside a service valve for the same filename.
        svParamSpecs = HashMultimap.create(Multimaps.forMap(serviceSafetyValves));

        for (String filename : configWriterFactory.getFilenamesForSafetyValves(writer)) {
            ParamSpec<String> param = CommonParamSpecs
                    .clientSafetyValveBuilder(Humanize
                                                      .humanizeServiceType(serviceHandler.getServiceType()),
                                              makeSafetyValveTemplateName(filename),
                                              filename,
                                              ImmutableSet.of(getRoleTypeEnum()),
                                              null,
                                              ParamSpec.ParamContext.DEFAULT)
                    .authority(authority).build();
            // Each client valve is recorded twice: in svParamSpecs for the file generators, and in
            // the role's own parameter set.
            svParamSpecs.put(filename, param);
            builder.add(param);
        }
        // SSL specs are added last; the set is empty when the descriptor has no SSL client.
        builder.addAll(buildSslParamSpecs());
        params = builder.build();

        // Assigned only after the parameter set is built; the constructor body works from the
        // parameter instead of this field.
        this.configWriterFactory = configWriterFactory;
        stringInterpolator = new StringInterpolator();
    }

    /**
     * Helper to re-configure a builder for credential provider support
     *
     * @param canUse      is this builder capable of using a credential provider?
     * @param builder     to apply credential provider support
     */
    private <T extends ParamSpecImpl.Builder> T applyCredentialProvider(boolean canUse, T builder) {
        // Turns on credential provider support for every service version; when canUse is false the
        // builder comes back unchanged.
        if (canUse) {
            return (T) builder.canUseCredentialProvider(Constants.SERVICE_ALL_VERSIONS_RANGE);
        }
        return builder;
    }

    private Collection<ParamSpec<?>> buildSslParamSpecs() {
        // Linked set keeps the truststore path ahead of the password in the returned order.
        Set<ParamSpec<?>> params = Sets.newLinkedHashSet();
        String authority = getDefaultAuthorityForParamSpecs();

        String roleLabel = "Gateway";

        List<StringParamSpec.Builder<?>> paramBuilders = Lists.newArrayList();
        SslClientDescriptor sslClient = roleDescriptor.getSslClient();
        if (null != sslClient) {
            // Setup AutoTls
            AutoTlsMode autoTlsMode = AutoTlsMode.AUTO;
            if (sslClient.getAutoTlsMode() != null) {
                autoTlsMode = sslClient.getAutoTlsMode();
            }
            // Setup the truststore
            CertificateFileFormat format = sslClient.getTruststoreFormat();
            if (null == format) {
                format = CertificateFileFormat.JKS; // default TS format is JKS
            }
            String truststoreLocationConfigName = sslClient.getTruststoreLocationConfigName();
            String truststoreLocationDefault = sslClient.getTruststoreLocationDefault();

            // A JKS format requires the descriptor to be a JksSslClientDescriptor, because the
            // casts below throw ClassCastException otherwise.
            switch (format) {
                case JKS:
                    SslClientDescriptor.JksSslClientDescriptor jksClient =
                            (SslClientDescriptor.JksSslClientDescriptor) sslClient;
                    String truststorePasswordConfigName =
                            ((SslClientDescriptor.JksSslClientDescriptor) sslClient).getTruststorePasswordConfigName();
                    boolean truststorePasswordCredProvider =
                            ((SslClientDescriptor.JksSslClientDescriptor) sslClient).isTruststorePasswordCredentialProviderCompatible();
                    // When the password is script based, the password config name doubles as the
                    // alternate script name; otherwise no alternate script is set.
                    String truststorePasswordAltScriptName = jksClient.isTruststorePasswordScriptBased() ?
                            truststorePasswordConfigName : null;

                    paramBuilders.add(applyDefaultsAndLabel(
                            truststoreLocationConfigName,
                            truststoreLocationDefault,
                            autoTlsMode,
                            SSLParams.clientJksTruststorePathBuilder(roleLabel)));

                    // The password gets a null default, which applyDefaultsAndLabel turns into the
                    // empty string; credential provider support is applied before the defaults and
                    // the label.
                    paramBuilders.add((StringParamSpec.Builder<?>) ((PasswordParamSpec.Builder) applyDefaultsAndLabel(
                            truststorePasswordConfigName,
                            null,
                            autoTlsMode,
                            applyCredentialProvider(
                                    truststorePasswordCredProvider,
                                    SSLParams.clientJksTruststorePasswordBuilder(roleLabel))))
                            .alternateScriptName(truststorePasswordAltScriptName));
                    break;
                // A PEM truststore yields only a path spec; no password spec is built for it.
                case PEM:
                    paramBuilders.add(applyDefaultsAndLabel(
                            truststoreLocationConfigName,
                            truststoreLocationDefault,
                            autoTlsMode,
                            SSLParams.clientPemTruststorePathBuilder(roleLabel)));
                    break;
                default:
                    // Reached only for a format other than JKS or PEM, which stops construction of
                    // the handler.
                    throw new IllegalArgumentException("Unsupported TruststoreFormat: " + format.name());
            }
        }

        // Finish building and collecting the trust store paramspecs
        for (StringParamSpec.Builder<?> builder : paramBuilders) {
            // Let express wizard configure the truststore.
            params.add(((StringParamSpec.Builder<?>) builder.authority(authority)).autoConfigWizard(
                    AutoConfigWizard.ADD_SERVICE_AND_EXPRESS).build());
        }

        return params;
    }

    @Override
    public void initialize() {
        // Collects everything the writer factory needs to render this role's config files; the
        // role params and the safety valve map come from the constructor.
        ConfigFileCtx ctx = new ConfigFileCtx();
        ctx.serviceParams = getServiceHandler().getConfigSpec().getParams();
        ctx.roleParams = params;
        ctx.serviceVersion = getServiceHandler().getVersion();
        ctx.safetyValveParamSpecs = svParamSpecs;
        ctx.serviceType = getServiceHandler().getServiceType();
        ctx.bundleData = bundleData;
        ctx.serviceDescriptor = serviceDescriptor;
        ctx.roleType = getRoleName();
        // The generators are assigned before super.initialize(), so they already exist when the
        // superclass setup runs.
        generators = ImmutableSet.copyOf(configWriterFactory
                                                 .buildConfigFileGenerators(roleDescriptor.getConfigWriter(),
                                                                            ctx));
        super.initialize();
    }

    private <T extends ParamSpecImpl.Builder> T applyConfigNameAndLabel(String configName,
                                                                        AutoTlsMode autoTlsMode,
                                                                        T builder) {
        // A non-null config name is passed to supportedVersions; a null name leaves the builder
        // unchanged.
        if (null != configName) {
            builder = (T) builder.supportedVersions(configName);
        }
        // Only AUTO adds the TLS_AUTO and TLS_TRUSTSTORE labels; a null mode or any other mode
        // adds none.
        if (autoTlsMode != null
                && (autoTlsMode == AutoTlsMode.AUTO)) {
            builder = (T) builder
                    .label(ParamSpecLabel.TLS_AUTO, ParamSpecLabel.TLS_TRUSTSTORE);
        }
        return builder;
    }

    private <T extends StringParamSpec.Builder> T applyDefaultsAndLabel(String configName,
                                                                        Object defaultValue,
                                                                        AutoTlsMode autoTlsMode,
                                                                        T builder) {
        builder = applyConfigNameAndLabel(configName, autoTlsMode, builder);
        // A missing default becomes the empty string, so every string spec built through here ends
        // up with a default.
        if (null != defaultValue) {
            builder = (T) builder.defaultValue(defaultValue);
        } else {
            builder = (T) builder.defaultValue("");
        }
        return builder;
    }

    @Override
    public Map<? extends ServiceParamSpec, ConfigFilesTransform>
    getTypesForDependencyClientConfigs(DbService service, DbRole role) {
        // From CDH 7.2.0 on, the yarn_service and hdfs_service client configs exclude topology files.
        ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> builder = ImmutableMap.builder();
        Release serviceVersion = service.getServiceVersion();
        for (ServiceParamSpec sps : getServiceHandler().getConfigSpec().getServiceParams(serviceVersion)) {
            // At CDH 7.2.0 or later, yarn_service and hdfs_service dependencies get
            // EXCLUDE_TOPOLOGY_FILES; every other dependency, and every dependency on older
            // releases, gets ConfigFilesTransform.NULL.
            if (service.getServiceVersion().atLeast(CdhReleases.CDH7_2_0) &&
                    (sps.getTemplateName().equals("yarn_service") ||
                            sps.getTemplateName().equals("hdfs_service"))) {
                builder.put(sps, ConfigFilesTransform.EXCLUDE_TOPOLOGY_FILES);
            } else {
                builder.put(sps, ConfigFilesTransform.NULL);
            }
        }
        return builder.build();
    }

    private String makeSafetyValveTemplateName(String filename) {
        return filename + SAFETY_VALVE_SUFFIX;
    }

    public GatewayDescriptor getDescriptor() {
        return roleDescriptor;
    }

    @Override
    public LogSearcher.LogFileType getLogFileType() {
        // A role with no logging descriptor has no log file type; otherwise the declared logging
        // type is mapped.
        return (roleDescriptor.getLogging() == null) ?
                LogSearcher.LogFileType.NONE :
                LoggingTypeMapper.map(roleDescriptor.getLogging().getLoggingType());
    }

    @Override
    public Enum<?> getRoleTypeEnum() {
        return DynamicServiceHandler.RoleNames.GATEWAY;
    }

    @Override
    protected Set<ParamSpec<?>> getGatewayParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
        // Add the dynamic role params to the uniform one.
        return Sets.union(params, proposed);
    }

    @Override
    protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
        ImmutableSet.Builder<ConfigFileGenerator> builder = new ImmutableSet.Builder<>();
        // The union drops duplicate generators before the logging and lineage generators are
        // added.
        builder.addAll(Sets.union(generators, proposed));
        GatewayLoggingDescriptor ld = roleDescriptor.getLogging();
        if (ld != null) {
            ConfigFileGenerator cfg = configWriterFactory
                    .buildLoggingConfigFileGenerator(this, stringInterpolator,
                                                     ld.getConfigFilename(),
                                                     ld.getLoggingType(),
                                                     ld.getAdditionalConfigs());
            // The factory may return no logging generator, and that case is skipped.
            if (cfg != null) {
                builder.add(cfg);
            }
        }
        final String altName = getDescriptor().getAlternatives().getName();
        // Takes the role params, the extensions and the alternatives name; a null result means no
        // lineage file is added.
        final ConfigFileGenerator lineageCfg =
                DependencyExtensionHelper.getLineageConfigFileGenerator(serviceHandler,
                                                                        configWriterFactory,
                                                                        params,
                                                                        id2Extensions,
                                                                        altName);
        if (lineageCfg != null) {
            builder.add(lineageCfg);
        }
        return builder.build();
    }

    public NumericParamSpec getAlternativesPriority() {
        // Note short name lookup requires descriptor validation has been done
        return (NumericParamSpec) getConfigSpec().getParam("client_config_priority");
    }

    public PathParamSpec getRootDir() {
        return (PathParamSpec) getConfigSpec().getParam("client_config_root_dir");
    }

    /**
     * Root also owns the lineage parent directory when the service descriptor declares no run-as
     * user.
     */
    public String getGatewayUser() {
        return "root";
    }

    public String getGatewayGroup() {
        return "root";
    }

    @Override
    protected ResourceUnion
    addResourceForPath(DbRole role, List<ResourceUnion> resources, String path, int mode,
                       PathParamSpec.PathType pathType, Map<String, Object> configData) {
        ResourceUnion resource = null;

        // Gateway roles only support managed local directories.
        switch (pathType) {
            case LOCAL_MANAGED_DIR:
                resource = ResourcesUtil.newDirectoryResource(
                        path, getGatewayUser(), getGatewayGroup(), mode);
                resources.add(resource);
                break;
            default:
                throw new RuntimeException(String.format(
                        "Resource path %s of type %s is not supported on gateway roles",
                        path, pathType.toString()));
        }

        return resource;
    }

    @Override
    public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
        final List<ResourceUnion> resources = Lists.newArrayList();
        // Lineage directories are the only resources this role creates.
        resources.addAll(makeResourcesForLineage(role, configData));
        return resources;
    }

    private List<ResourceUnion> makeResourcesForLineage(DbRole role, Map<String, Object> configData) {
        final List<ResourceUnion> lineageResources = Lists.newArrayList();
        // Lineage resources are only needed when Navigator is enabled and lineage is turned on
        if (role != null &&
                serviceProvider.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)) {
            try {
                final Release serviceVersion = role.getService().getServiceVersion();
                // The lineage flag is looked up among the service-level params, while the lineage
                // directory is looked up among the role's own params.
                final ParamSpec<Boolean> lineageEnabledPs =
                        (BooleanParamSpec) DependencyExtensionHelper.findParamSpecByTemplateName(
                                serviceHandler.getConfigSpec().getParams(), "navigator_lineage_enabled");
                // The flag must exist, support the service's version and be true for the service;
                // a ParamParseException anywhere in this block gives an empty list.
                if (lineageEnabledPs != null &&
                        lineageEnabledPs.supportsVersion(serviceVersion) &&
                        lineageEnabledPs.extract(role.getService())) {
                    final PathParamSpec lineageDirPs =
                            (PathParamSpec) DependencyExtensionHelper.findParamSpecByTemplateName(
                                    getConfigSpec().getParams(), "lineage_event_log_dir");
                    if (lineageDirPs != null) {
                        // The parent directory is added before the lineage directory itself, so it
                        // appears first in the resource list.
                        addParentDirForLineage(lineageResources, role, lineageDirPs);
                        addResourcesForPathParamSpec(lineageResources, role, configData, lineageDirPs);
                    }
                }
            } catch (ParamParseException e) {
                // no lineage resources
            }
        }
        return lineageResources;
    }

    /**
     * Handles the CSD configurable case of the lineage parent dir.
     * <p>
     * A custom service can have an unknown sub-parent directory before the lineage dir
     * e.g. /var/log/unknown_svc_dir/lineage_dir
     */
    private void addParentDirForLineage(List<ResourceUnion> lineageResources, DbRole role, PathParamSpec lineageDirPs) {
        Preconditions.checkNotNull(lineageDirPs);
        try {
            // Example: for /var/log/svc/lineage, startIdx is 9 and endIdx is 12, so serviceName is
            // svc and /var/log/svc is added as a resource; /var/log/lineage has no later slash, so
            // it adds nothing.
            final String rootPath = "/var/log/";
            // A relative value is resolved against the working directory before the prefix check.
            final String lineageDirPath = new File(lineageDirPs.extract(role)).getAbsolutePath();
            if (lineageDirPath.startsWith(rootPath)) {
                StringBuilder servicePath = new StringBuilder(rootPath);
                final int startIdx = rootPath.length();
                final int endIdx = lineageDirPath.indexOf("/", startIdx);
                if (endIdx != -1) {
                    String serviceName = lineageDirPath.substring(startIdx, endIdx);
                    // The name can't contain a slash because of the indexOf above, but it can be
                    // empty (for example /var/log//x), and isNotBlank rejects that case.
                    if (StringUtils.isNotBlank(serviceName) && !serviceName.contains("/")) {
                        servicePath.append(serviceName);
                        final String parentDirPath = new File(servicePath.toString()).getAbsolutePath();
                        // Skips the parent when it resolves to the lineage directory itself.
                        if (!lineageDirPath.equals(parentDirPath)) {
                            final RunAs runAs = serviceDescriptor.getRunAs();
                            // Ownership follows the service's run-as user and group, falling back
                            // to root.
                            final String user = runAs != null ? runAs.getUser() : getGatewayUser();
                            final String group = runAs != null ? runAs.getGroup() : getGatewayGroup();
                            // 0755 is an octal literal, so the debug message below prints it as
                            // 493.
                            final int mode = 0755;
                            LOG.debug(String.format("Creating parent directory: '%s' for lineage directory: '%s' with user/group: '%s/%s' and mode: %d",
                                    parentDirPath, lineageDirPath, user, group, mode));
                            lineageResources.add(ResourcesUtil.newDirectoryResource(parentDirPath, user, group, mode));
                        }
                    }
                }
            }
        } catch (ParamParseException e) {
            // Parse failures here are rethrown unchecked, so they are not caught by the
            // ParamParseException handler in makeResourcesForLineage.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void validateParams() {
        // Checks the provided descriptor parameters against the final config spec, which includes
        // anything the superclass added.
        HandlerUtil.validateProvidedParams(providedParams, getConfigSpec().getParams());
    }

    @Override
    public Map<String, String> getExtendedVariables(ConfigEvaluationContext context) {
        /*
         *  Provide the extended variables from the service and the extensions at the role level.
         */
        Map<String, String> serviceLevelVars =
                getServiceHandler().getExtendedVariables(context);

        // Each extension evaluator is run inline against the same context, and its result is keyed
        // by extension id.
        Map<String, String> roleLevelVars =
                extensionsEvaluators.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(),
                                                                                  e -> DependencyExtensionHelper.evaluateInline(
                                                                                          e.getValue(),
                                                                                          context)));
        HashMap<String, String> all = Maps.newHashMap();
        all.putAll(serviceLevelVars);
        // Role-level values are put last, so they replace service-level values that share a key.
        all.putAll(roleLevelVars);

        return ImmutableMap.copyOf(all);
    }
}
