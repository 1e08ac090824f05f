/*
 * Turns a declarative role descriptor and its service descriptor into a daemon role handler. The
 * constructor reads the descriptor once and keeps in fields every parameter spec, the role
 * commands, the instance-count limits and the refreshable file names. initialize must run after
 * construction: it builds the config file generators and the unique-id list from that state, then
 * calls the superclass. Later per-role callbacks read the same state: onCreateForRole seeds
 * values, generateConfiguration zips rendered files with bundle files, makeProcess and
 * getEnvironmentForRole assemble the process, and the placement and validation methods answer from
 * the topology.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.BasicRoleRefreshCommand;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.RoleCountValidation;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TLSCipherConfigEvaluator;
import com.wellerix.cmf.service.config.TLSProtocolConfigEvaluator;
import com.wellerix.cmf.service.config.transform.KuduGflagsTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.ozone.GetOzoneCredentialsCommand;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.AutoTlsMode;
import com.wellerix.csd.descriptors.CertificateFileFormat;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.CsdLoggingType;
import com.wellerix.csd.descriptors.CsdParameterOptionality;
import com.wellerix.csd.descriptors.GracefulStopRoleDescriptor;
import com.wellerix.csd.descriptors.InternalCmUserDescriptor;
import com.wellerix.csd.descriptors.InternalCmUserRole;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;
import com.wellerix.csd.descriptors.LoggingDescriptor;
import com.wellerix.csd.descriptors.MetricsSourceDescriptor;
import com.wellerix.csd.descriptors.PlacementRuleDescriptor;
import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RoleExternalLink;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.SslClientDescriptor;
import com.wellerix.csd.descriptors.SslServerDescriptor;
import com.wellerix.csd.descriptors.TlsCipherSuiteFormat;
import com.wellerix.csd.descriptors.TlsProtocolFormat;
import com.wellerix.csd.descriptors.TopologyDescriptor;
import com.wellerix.csd.descriptors.cgroups.CgroupDescriptor;
import com.wellerix.csd.descriptors.components.LoggingTypeMapper;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.wellerix.csd.descriptors.generators.PeerConfigGenerator;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.wellerix.csd.descriptors.supportBundle.SupportBundleDescriptor;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A role handler for dynamically loaded daemon role type.
 */
public class DynamicDaemonRoleHandler extends AbstractDaemonRoleHandler {

  private static final String GLOG_LOGBUFLEVEL = "glog_logbuflevel";
  private static final String GLOG_MAXLOGSIZE = "glog_maxlogsize";
  private static final String GLOG_MINLOGLEVEL = "glog_minloglevel";
  private static final String GLOG_VERBOSE = "glog_verbose";

  /**
   * getEnvironmentForRole copies the values of these template names into GLOG_-prefixed
   * environment variables. Each name is the template name of a spec that makeLoggingParamSpecs
   * adds when the logging type is glog.
   */
  @VisibleForTesting
  static final List<String> ALL_GLOG_TEMPLATE_NAMES = ImmutableList.of(
      "log_dir",
      GLOG_LOGBUFLEVEL,
      GLOG_MAXLOGSIZE,
      GLOG_MINLOGLEVEL,
      GLOG_VERBOSE);

  /**
   * The environment variable name for the Java opts.
   */
  @VisibleForTesting
  static final String CSD_JAVA_OPTS_KEY = "CSD_JAVA_OPTS";

  /**
   * Glog severity choices, each stored as its annotated configValue string. The buffer-level spec
   * accepts every constant, while the minimum-level spec excludes DISABLED.
   */
  @VisibleForTesting
  enum GLogLevel {

    @EnumParamSpec.EnumParamLiteral(configValue = "-1")
    DISABLED,

    @EnumParamSpec.EnumParamLiteral(configValue = "0")
    INFO,

    @EnumParamSpec.EnumParamLiteral(configValue = "1")
    WARNING,

    @EnumParamSpec.EnumParamLiteral(configValue = "2")
    ERROR,

    @EnumParamSpec.EnumParamLiteral(configValue = "3")
    FATAL
  }

  /**
   * Service types whose roles may get a CONFIGURATOR internal user. For any other service type,
   * requiresInternalUser answers false for CONFIGURATOR and getInternalUserRole falls back to
   * ROLE_USER.
   */
  private final static List<String> CONFIGURATOR_WHITELIST = ImmutableList.of("QUEUEMANAGER");

  /**
   * Name of the forced bring-down role command that the constructor registers next to the graceful
   * or service-specific stop.
   */
  public static final String FORCE_STOP_CMD_NAME = "ForceBringDownRole";

  /**
   * Template name of the millisecond stop-timeout spec. The constructor creates that spec only
   * when the descriptor has a stop runner and the service type is not the one it special-cases.
   */
  public static final String GRACEFUL_STOP_TIMEOUT_PS_NAME = "graceful_stop_timeout";

  /**
   * The exit code of a process terminated by SIGTERM (128 + 15).
   */
  private static final int GRACEFUL_STOP_EXITCODE = 143;

  /**
   * Template name of the support-bundle diagnostics timeout spec. The typed id below lets callers
   * look the spec up as a NumericParamSpec.
   */
  public static final String ROLE_DIAGNOSTICS_TIMEOUT_PS_NAME = "csd_role_diagnostics_timeout";

  public static final ParamSpecId<NumericParamSpec> ROLE_DIAGNOSTICS_TIMEOUT_PS_ID =
      ParamSpecId.of(ROLE_DIAGNOSTICS_TIMEOUT_PS_NAME);

  /**
   * Five minutes.
   */
  public static final long ROLE_DIAGNOSTICS_TIMEOUT_MAX = 300000L;

  /**
   * Default diagnostics timeout, in milliseconds, used when the support bundle descriptor gives
   * none. The value 60000 lies inside the spec's range of 1 to ROLE_DIAGNOSTICS_TIMEOUT_MAX.
   */
  public static final long ROLE_DIAGNOSTICS_TIMEOUT_DEFAULT = 60000L;

  /**
   * Role type name taken from the descriptor. getRoleName returns it, and initialize passes it as
   * the role type in the generator context.
   */
  private final String roleName;
  /**
   * Runner that starts the daemon; it must not be null. setupEnvRedaction scans its environment
   * variables.
   */
  private final RunnerDescriptor startRunner;
  /**
   * May be null. When present, it adds the stop commands and the timeout spec. When it has no
   * runner of its own, makeProcess lists exit code 143 as expected.
   */
  private final GracefulStopRoleDescriptor stopRunner;
  /**
   * Bundle contents. generateConfiguration merges the bundle's auxiliary data files into every
   * configuration zip it returns.
   */
  private final BundleData bundleData;
  private final RoleDescriptor roleDescriptor;
  private final ServiceDescriptor serviceDescriptor;

  /**
   * Every role-level spec assembled in the constructor, frozen once built. initialize and
   * getDaemonParamSpecs reuse it, and the lineage generator receives it too.
   */
  private final ImmutableSet<ParamSpec<?>> paramSpecs;
  /**
   * Parameter names the descriptor marks as provided. validateParams checks them against the full
   * config spec.
   */
  private final ImmutableSet<String> providedParams;
  /**
   * Holds only the SSL specs and is exposed through getRoletypeParams.
   */
  private final ImmutableSet<ParamSpec<?>> roletypeParamSpecs;
  /**
   * Null until initialize builds it. getConfigFileGenerators iterates over it, so that method
   * needs initialize to have run first.
   */
  private ImmutableSet<ConfigFileGenerator> configGenerators;
  private final RunnerDescriptorProcessFactory processFactory;
  private final ParameterFactory parameterFactory;
  private final DynamicServiceHandler serviceHandler;
  /**
   * Builds the generators for config files, logging, metrics and lineage, and names the files that
   * receive role-type safety valves.
   */
  private final ConfigWriterFactory configWriterFactory;
  private final StringInterpolator stringInterpolator;
  private final KerberosPrincProvider kerberosPrincProvider;

  /**
   * Suffix of the template name of a role type safety valve for a config file.
   */
  private static final String SAFETY_VALVE_SUFFIX = "_role_safety_valve";

  /**
   * Template names whose value onCreateForRole sets to the new role's id. Null until initialize;
   * empty when the descriptor lists none.
   */
  private List<String> uniqueIdParameters;

  private final boolean isJvmBased;
  private final ProductState.Feature feature;
  /**
   * Maps each descriptor parameter to its spec, as built by ParameterFactory. onCreateForRole
   * hands the map back to the factory so it can initialise values for a new role.
   */
  private final Map<BasicParameter<?>, ParamSpec<?>> parameter2ps;
  /**
   * Maps a file name to its safety valve specs. It holds the service-level valve copied from the
   * service handler plus the role-type valve added per file, so one file can carry both.
   */
  private final SetMultimap<String, ParamSpec<String>> svParamSpecs;

  /**
   * Output names of the descriptor's generators and peer generators that are flagged refreshable,
   * in declaration order.
   */
  private final List<String> declaredRefreshableFiles;

  /**
   * Read from the topology and passed on to the role count validator.
   */
  private final boolean requiresOddInstanceCount;

  /**
   * Dependency extensions grouped by id, in insertion order. They supply extra specs, the compiled
   * evaluators and the lineage generator.
   */
  private final LinkedHashMultimap<String, DependencyExtension> id2Extensions;

  /**
   * Both flavor fields are set as a side effect of buildSslParamSpecs during construction, when
   * the SSL server names a TLS protocol or cipher config. initialize copies them into the
   * generator context; otherwise they stay null.
   */
  private TLSProtocolConfigEvaluator.Flavor tlsProtocolFlavor = null;
  private TLSCipherConfigEvaluator.Flavor tlsCipherSuiteFlavor = null;

  /**
   * A mapping from extension id to their compiled GenericConfigEvaluator.
   */
  private Map<String, GenericConfigEvaluator> extensionsEvaluators;

  /**
   * Builds all role state from the descriptor in a fixed order. Every spec must be added before
   * paramSpecs is frozen, and declaredRefreshableFiles must be set before
   * getRefreshableConfigFiles decides whether a refresh command is needed. A null descriptor,
   * start runner, service descriptor, bundle, process factory or parameter factory fails with
   * NullPointerException.
   */
  DynamicDaemonRoleHandler(DynamicServiceHandler serviceHandler,
                           ServiceDataProvider sdp,
                           ParameterFactory parameterFactory,
                           ServiceDescriptor svcDesc,
                           RoleDescriptor descriptor,
                           BundleData bundleData,
                           ConfigWriterFactory configWriterFactory,
                           RunnerDescriptorProcessFactory processFactory,
                           StringInterpolator stringInterpolator,
                           KerberosPrincProvider kerberosPrincProvider) {
    super(serviceHandler, sdp);

    this.startRunner =
        Preconditions.checkNotNull(descriptor.getStartRunner());
    this.stopRunner = descriptor.getStopRunner();
    this.roleDescriptor = Preconditions.checkNotNull(descriptor);
    this.serviceDescriptor = Preconditions.checkNotNull(svcDesc);
    this.bundleData = Preconditions.checkNotNull(bundleData);
    this.processFactory = Preconditions.checkNotNull(processFactory);
    this.parameterFactory = Preconditions.checkNotNull(parameterFactory);
    this.roleName = roleDescriptor.getName();
    this.serviceHandler = serviceHandler;
    this.configWriterFactory = configWriterFactory;
    this.stringInterpolator = stringInterpolator;
    this.kerberosPrincProvider = kerberosPrincProvider;

    this.isJvmBased = descriptor.isJvmBased();
    // A null or empty license feature means no feature gate. Any other value must exactly name a
    // ProductState.Feature constant, or valueOf throws IllegalArgumentException.
    this.feature = Strings.isNullOrEmpty(svcDesc.getLicenseFeature())
        ? null : ProductState.Feature.valueOf(svcDesc.getLicenseFeature());

    final ImmutableSet.Builder<ParamSpec<?>> builder = new ImmutableSet.Builder<>();
    final ImmutableSet.Builder<ParamSpec<?>> roletypeParamsBuilder = new ImmutableSet.Builder<>();

    // Authority shared by the specs built in this constructor and its helpers. The exception is
    // the JCEKS password spec below, which uses the power-state authority.
    final String authority = getDefaultAuthorityForParamSpecs();
    // Specs for the descriptor's declared parameters. The map is kept so that onCreateForRole can
    // initialise them for each new role.
    parameter2ps =
        parameterFactory.buildParamSpecsMap(descriptor.getParameters(), authority);
    builder.addAll(parameter2ps.values());
    providedParams =
        parameterFactory.getProvidedParams(descriptor.getParameters());

    // A run-as block adds user and group specs, plus a principal spec when it names one. Its
    // wizard flag exposes all of these in the add-service and express wizards.
    final RunAs runAs = descriptor.getRunAs();
    if (null != runAs) {

      // Role user name.
      StringParamSpec.Builder<?> userBld =
          CommonParamSpecs.roleSpecificProcessUserNameBuilder(runAs.getUser(), authority);
      // Role group name.
      StringParamSpec.Builder<?> groupBld =
          CommonParamSpecs.roleSpecificProcessGroupNameBuilder(runAs.getGroup(), authority);
      if (runAs.isConfigurableInWizard()) {
        userBld.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
        groupBld.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
      }
      builder.add(userBld.build());
      builder.add(groupBld.build());

      // Add the role specific kerberos principal if one is available
      if (null != runAs.getPrincipal()) {
        StringParamSpec.Builder<?> princBld =
            CommonParamSpecs.roleKerberosPrincipalBuilder(runAs.getPrincipal(),
                descriptor.getLabel())
                .authority(authority);
        if (runAs.isConfigurableInWizard()) {
          princBld.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
        }
        builder.add(princBld.build());
      }
    }

    // Logging specs are added only when the descriptor declares logging. makeLoggingParamSpecs
    // rejects a glog filename that does not end in .INFO.
    if (null != descriptor.getLogging()) {
      builder.addAll(makeLoggingParamSpecs(Humanize.humanizeRoleType(descriptor.getName()),
          descriptor.getLogging()));
    }

    // Build the extensions and collect any parameters they might add
    this.id2Extensions = buildExtensionsMap(descriptor);
    builder.addAll(buildExtensionsParamSpecs(descriptor.getName(), id2Extensions));

    // Evaluators are compiled once here and reused by every getExtendedVariables call.
    extensionsEvaluators = DependencyExtensionHelper.buildAllEvaluators(
        getServiceHandler().getServiceType(), id2Extensions);

    // The SSL specs go into both the full set and the role-type set. Building them also sets the
    // TLS flavor fields that initialize reads later.
    final Collection<ParamSpec<?>> sslParams = buildSslParamSpecs();
    builder.addAll(sslParams);
    roletypeParamsBuilder.addAll(sslParams);

    final TopologyDescriptor topology = descriptor.getTopology();
    // The minimum starts at 1 and the other bounds at the inherited values; the topology then
    // overrides only the bounds it sets. For example, a topology that gives only maxInstances 3
    // keeps minimum 1 and the inherited soft bounds.
    Integer minInstances = 1;
    Integer maxInstances = maxInstanceCount;
    Integer softMinInstances = softMinInstanceCount;
    Integer softMaxInstances = softMaxInstanceCount;
    boolean requiresOddInstanceCount = false;
    if (null != topology) {
      if (null != topology.getMinInstances()) {
        minInstances = topology.getMinInstances();
      }
      if (null != topology.getMaxInstances()) {
        maxInstances = topology.getMaxInstances();
      }
      if (null != topology.getSoftMinInstances()) {
        softMinInstances = topology.getSoftMinInstances();
      }
      if (null != topology.getSoftMaxInstances()) {
        softMaxInstances = topology.getSoftMaxInstances();
      }
      if (null != topology.getRequiresOddNumberOfInstances()) {
        requiresOddInstanceCount = topology.getRequiresOddNumberOfInstances();
      }
    }
    this.minInstanceCount = minInstances;
    this.maxInstanceCount = maxInstances;
    this.softMinInstanceCount = softMinInstances;
    this.softMaxInstanceCount = softMaxInstances;
    this.requiresOddInstanceCount = requiresOddInstanceCount;

    final ConfigWriter writer = descriptor.getConfigWriter();
    // Seeding from the service map means that a file with a service-level valve keeps it alongside
    // the role-type valve added below.
    final Map<String, ParamSpec<String>> serviceSafetyValves =
        serviceHandler.getCfgFile2SafetyValveMap();
    this.svParamSpecs =
        HashMultimap.create(Multimaps.forMap(serviceSafetyValves));
    for (String filename : configWriterFactory.getFilenamesForSafetyValves(writer)) {
      // Each file the writer names gets a role-type safety valve spec, registered both in the file
      // map and in the spec set.
      ParamSpec<String> param =
          CommonParamSpecs.roleTypeSafetyValve(getRoleTypeEnum(), getRoleName(),
              makeSafetyValveTemplateName(filename), filename, authority);
      this.svParamSpecs.put(filename, param);
      builder.add(param);
    }

    // One service type gets its own bring-down command plus the forced stop, whatever the
    // descriptor declares. Every other type gets the timeout spec, the forced stop and the
    // graceful stop only when a stop runner is declared.
    if (serviceHandler.getServiceType().equals("KNOX")) {
      addRoleCommand(new KnoxBringDownRoleCommand(this, sdp));
      addRoleCommand(new GenericBringDownRoleCommand(this, serviceProvider, FORCE_STOP_CMD_NAME,
          null, true, true, "message.command.csd.role.forceBringDown.name"));
    } else {
      if (null != stopRunner) {
        builder.add(makeTimeoutParamSpec(stopRunner.getTimeout()));
        addRoleCommand(new GenericBringDownRoleCommand(this, serviceProvider, FORCE_STOP_CMD_NAME,
            null, true, true, "message.command.csd.role.forceBringDown.name"));
        addRoleCommand(new GracefulBringDownRoleCommand(this, sdp, stopRunner.getRunner()));
      }
    }

    // The JCEKS password spec uses the power-state authority rather than the default one.
    builder.add(SecurityParams.jceksPasswordParamSpec(getAuthorityForPowerState()));

    // A support bundle adds a bounded diagnostics timeout spec and the diagnostics command. When
    // the descriptor gives no timeout, the default of 60000 ms is used.
    if (null != roleDescriptor.getSupportBundle()) {
      SupportBundleDescriptor supportBundleDesc = roleDescriptor.getSupportBundle();
      long timeout = supportBundleDesc.getTimeout() != null ?
          supportBundleDesc.getTimeout() : ROLE_DIAGNOSTICS_TIMEOUT_DEFAULT;

      builder.add(makeDiagnosticsTimeoutParamSpec(descriptor.getName(), timeout));
      addRoleCommand(new RoleDiagnosticsCommand(sdp, descriptor.getName(), descriptor.getSupportBundle()));
    }

    // Both builders are frozen here, so every spec must be added before this point. The one-off
    // commands below add no specs.
    this.paramSpecs = builder.build();
    this.roletypeParamSpecs = roletypeParamsBuilder.build();

    // Each command in the descriptor becomes a one-off role command run through the process
    // factory.
    if (null != descriptor.getCommands()) {
      for (RoleCommandDescriptor rcd : descriptor.getCommands()) {
        addRoleCommand(new DynamicOneOffRoleCommand(this, sdp, rcd, processFactory));
      }
    }

    // Collects the output names of refreshable generators, plain generators first and then peer
    // generators. A null writer or a null list is skipped.
    final ImmutableList.Builder<String> refreshableFilesBuilder = ImmutableList.builder();
    ConfigWriter configWriter = roleDescriptor.getConfigWriter();
    if (null != configWriter) {
      List<ConfigGenerator> generators = configWriter.getGenerators();
      if (null != generators) {
        for (ConfigGenerator configGenerator : generators) {
          if (configGenerator.isRefreshable()) {
            refreshableFilesBuilder.add(configGenerator.getFilename());
          }
        }
      }

      List<PeerConfigGenerator> peerGenerators = configWriter.getPeerConfigGenerators();
      if (null != peerGenerators) {
        for (PeerConfigGenerator peerConfigGenerator : peerGenerators) {
          if (peerConfigGenerator.isRefreshable()) {
            refreshableFilesBuilder.add(peerConfigGenerator.getFilename());
          }
        }
      }
    }
    declaredRefreshableFiles = refreshableFilesBuilder.build();

    // Relies on declaredRefreshableFiles being set just above. The refresh command is added only
    // when the combined list from the superclass, the declared files and the rack topology map is
    // non-empty.
    if (!getRefreshableConfigFiles().isEmpty()) {
      addRoleCommand(new BasicRoleRefreshCommand(sdp, this));
    }

    // Ozone Manager roles get a credentials command
    if(getRoleName().equals("OZONE_MANAGER")){
      addRoleCommand(new GetOzoneCredentialsCommand(sdp));
    }
  }

  /**
   * Finishes the setup that needs the service handler's full config spec and version. The context
   * carries the service and role specs, the safety valves and the TLS flavors chosen during
   * construction into the generator factory. Until this runs, configGenerators and
   * uniqueIdParameters are null, so getConfigFileGenerators and onCreateForRole depend on it. The
   * superclass initialize is called last.
   */
  @Override
  public void initialize() {
    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = getServiceHandler().getConfigSpec().getParams();
    ctx.roleParams = paramSpecs;
    ctx.serviceVersion = getServiceHandler().getVersion();
    ctx.safetyValveParamSpecs = svParamSpecs;
    ctx.serviceType = getServiceHandler().getServiceType();
    ctx.bundleData = bundleData;
    ctx.serviceDescriptor = serviceDescriptor;
    ctx.roleType = roleName;
    ctx.tlsProtocolFlavor = tlsProtocolFlavor;
    ctx.tlsCipherSuiteFlavor = tlsCipherSuiteFlavor;
    configGenerators =
        ImmutableSet.copyOf(
            configWriterFactory.buildConfigFileGenerators(roleDescriptor.getConfigWriter(), ctx));

    // A missing list becomes empty, which makes onCreateForRole return right after the parameter
    // initialisation.
    uniqueIdParameters = (roleDescriptor.getUniqueIdParameters() == null) ? ImmutableList.of()
        : ImmutableList.copyOf(roleDescriptor.getUniqueIdParameters());
    setupEnvRedaction();
    super.initialize();
  }

  /**
   * Stop timeout in milliseconds, allowed from 0 to Long.MAX_VALUE, defaulting to the timeout from
   * the stop descriptor.
   */
  private NumericParamSpec makeTimeoutParamSpec(long timeout) {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.csd.stop_timeout")
        .templateName(GRACEFUL_STOP_TIMEOUT_PS_NAME)
        .units(ParamUnits.MILLISECONDS)
        .min(0L)
        .max(Long.MAX_VALUE)
        .defaultValue(timeout)
        .authority(getDefaultAuthorityForParamSpecs())
        .build();
  }

  /**
   * Diagnostics timeout limited to 1 through 300000 ms and gated on the SERVICE_DIAGNOSTICS
   * feature. Its display name includes the humanized role type.
   */
  private NumericParamSpec makeDiagnosticsTimeoutParamSpec(String roleType, long timeout) {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.csd.role_diagnostics_timeout")
        .displayNameArguments(Humanize.humanizeRoleType(roleType))
        .templateName(ROLE_DIAGNOSTICS_TIMEOUT_PS_NAME)
        .units(ParamUnits.MILLISECONDS)
        .min(1L)
        .max(ROLE_DIAGNOSTICS_TIMEOUT_MAX)
        .defaultValue(timeout)
        .authority(getDefaultAuthorityForParamSpecs())
        .feature(ProductState.Feature.SERVICE_DIAGNOSTICS)
        .build();
  }

  /**
   * Redacts environment variables by name. A start-runner variable whose value contains one of the
   * four SSL password template names has its own name registered with the mask. For example, a
   * variable whose value contains ssl_client_truststore_password is masked even though its name
   * lacks "pass". A catch-all pattern then covers names that contain "pass" in any letter case.
   */
  private void setupEnvRedaction() {
    Set<String> knownPasswords =
        ImmutableSet.of(
            "ssl_server_keystore_password",
            "ssl_server_keystore_keypassword",
            "ssl_server_privatekey_password",
            "ssl_client_truststore_password");

    Map<String, String> env = startRunner.getEnvironmentVariables();
    if (null != env) {
      for (String knownPassword : knownPasswords) {
        for (Map.Entry<String, String> envEnt : env.entrySet()) {
          if (envEnt.getValue().contains(knownPassword)) {
            addEnvRedactionRegex(envEnt.getKey(), "********");
          }
        }
      }
    }

    // Always redact things that contain the word PASS
    addEnvRedactionRegex(".*[Pp][Aa][Ss][Ss].*", "********");
  }

  /**
   * Runs when a role is created. First ParameterFactory initialises the descriptor parameters.
   * Then, inside a config work unit, the role id is stored as the value of each unique-id
   * parameter, with AUTO_CONFIG context. Each such name must resolve to a StringParamSpec in the
   * config spec, or a precondition throws; for role id 42, each parameter gets the string 42.
   */
  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    parameterFactory.initParams(null, role, cmfEM,
        serviceProvider.getOperationsManager(), parameter2ps);

    // With no unique-id parameters there is nothing more to do, and no config work unit is opened.
    if (uniqueIdParameters.isEmpty()) {
      return;
    }

    // for each unique id config, set the role id as its value
    OperationsManager om = serviceProvider.getOperationsManager();
    om.beginConfigWork(cmfEM, "Setting unique IDs for " + role.getDisplayName(), false);
    for (String s : uniqueIdParameters) {
      ParamSpec<?> ps = getConfigSpec().getParam(s);
      Preconditions.checkNotNull(ps);
      Preconditions.checkState(ps instanceof StringParamSpec);

      om.setConfig(cmfEM, (StringParamSpec) ps, role.getId().toString(), role.getService(),
          role, null, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
    }
  }

  /**
   * Always returns the log directory spec. For glog logging it adds four more specs: buffer level,
   * maximum size, minimum level and verbosity. A glog filename that does not end in .INFO throws
   * IllegalStateException, since getLogFileNameSearchPattern builds its regex around that suffix.
   */
  private List<ParamSpec<?>> makeLoggingParamSpecs(String humanizedRoleType,
                                                   LoggingDescriptor desc) {

    ImmutableList.Builder<ParamSpec<?>> builder = ImmutableList.builder();

    final String authority = getDefaultAuthorityForParamSpecs();

    // The property name is the descriptor's config name, or log_dir when none is given. The
    // directory is hidden when the descriptor marks it non-modifiable, and it uses mode 0755.
    builder.add(PathParamSpec.builder()
        .pathType(PathParamSpec.PathType.LOG_DIR)
        .templateName("log_dir")
        .supportedVersions(desc.getConfigName() == null
            ? "log_dir" : desc.getConfigName())
        .defaultValue(desc.getDir())
        .displayGroupKey("config.common.logs.display_group")
        .displayNameKey("config.common.csd.log_dir.display_name")
        .displayNameArguments(humanizedRoleType)
        .descriptionKey("config.common.csd.log_dir.description")
        .descriptionArguments(humanizedRoleType)
        .mode(0755)
        .hidden(!desc.isModifiable())
        .authority(authority)
        .build());

    if (desc.getLoggingType() == CsdLoggingType.GLOG) {
      if (!desc.getFilename().endsWith(".INFO")) {
        throw new IllegalStateException(
            String.format("glog-based logging filename did not end with \".INFO\": %s",
                desc.getFilename()));
      }

      builder.add(EnumParamSpec.builder(GLogLevel.class)
          .templateName(GLOG_LOGBUFLEVEL)
          .supportedVersions("logbuflevel")
          .displayGroupKey("config.common.logs.display_group")
          .displayNameArguments(humanizedRoleType)
          .i18nKeyPrefix("config.common.csd.glog_logbuflevel")
          .defaultValue(GLogLevel.INFO)
          .validValues(EnumSet.allOf(GLogLevel.class))
          .authority(authority)
          .build());

      // The maximum log size defaults to 1800 MB and must be at least 1.
      builder.add(NumericParamSpec.builder()
          .templateName(GLOG_MAXLOGSIZE)
          .supportedVersions("max_log_size")
          .displayGroupKey("config.common.logs.display_group")
          .displayNameArguments(humanizedRoleType)
          .i18nKeyPrefix("config.common.csd.glog_maxlogsize")
          .defaultValue(1800L)
          .min(1L)
          .units(ParamUnits.MEGABYTES)
          .authority(authority)
          .build());

      // The minimum log level may not be DISABLED, unlike the buffer level above.
      builder.add(EnumParamSpec.builder(GLogLevel.class)
          .templateName(GLOG_MINLOGLEVEL)
          .supportedVersions("minloglevel")
          .displayGroupKey("config.common.logs.display_group")
          .displayNameArguments(humanizedRoleType)
          .i18nKeyPrefix("config.common.csd.glog_minloglevel")
          .defaultValue(GLogLevel.INFO)
          .validValues(EnumSet.complementOf(EnumSet.of(GLogLevel.DISABLED)))
          .authority(authority)
          .build());

      // Verbosity is a non-negative number that defaults to 0.
      builder.add(NumericParamSpec.builder()
          .templateName(GLOG_VERBOSE)
          .supportedVersions("v")
          .displayGroupKey("config.common.logs.display_group")
          .displayNameArguments(humanizedRoleType)
          .i18nKeyPrefix("config.common.csd.glog_verbose")
          .defaultValue(0L)
          .min(0L)
          .authority(authority)
          .build());
    }

    return builder.build();
  }

  // Mapping between the protocol format and the corresponding flavor of the TLS evaluators
  private static final ImmutableMap<TlsProtocolFormat, TLSProtocolConfigEvaluator.Flavor>
      PROTOCOL_FORMAT_FLAVOR = ImmutableMap.of(TlsProtocolFormat.JAVA,
      TLSProtocolConfigEvaluator.Flavor.JAVA, TlsProtocolFormat.HTTPD,
      TLSProtocolConfigEvaluator.Flavor.HTTPD);

  // Mapping between the Cipher Suites format and the corresponding flavor of the Cipher Suite
  // evaluators
  private static final ImmutableMap<TlsCipherSuiteFormat, TLSCipherConfigEvaluator.Flavor>
      CIPHER_SUITE_FORMAT_FLAVOR = ImmutableMap.of(TlsCipherSuiteFormat.JAVA,
      TLSCipherConfigEvaluator.Flavor.JAVA, TlsCipherSuiteFormat.JAVA_EXCLUDE,
      TLSCipherConfigEvaluator.Flavor.JAVA_EXCLUDE, TlsCipherSuiteFormat.OPENSSL,
      TLSCipherConfigEvaluator.Flavor.OPENSSL);

  /**
   * Builds the SSL server and client specs into a LinkedHashSet, which keeps insertion order.
   * ssl_enabled and the TLS protocol and cipher specs are added directly. The path and password
   * builders are collected and built only at the end, with the shared authority and wizard
   * setting. Unknown formats or optionalities, and a TLS config name without its format, throw
   * IllegalArgumentException.
   */
  private Collection<ParamSpec<?>> buildSslParamSpecs() {
    final Set<ParamSpec<?>> params = Sets.newLinkedHashSet();
    final String authority = getDefaultAuthorityForParamSpecs();
    final String roleLabel = roleDescriptor.getLabel();
    final SslServerDescriptor sslServer = roleDescriptor.getSslServer();
    // The auto-TLS mode starts from the server descriptor. The client block may replace it, but
    // only for its own builders.
    AutoTlsMode autoTlsMode = (sslServer != null) ? sslServer.getAutoTlsMode() : null;
    // A temporary list to keep references to the SSL ParamSpec builders.
    final List<StringParamSpec.Builder<?>> paramBuilders = Lists.newArrayList();
    // server ssl params: ssl_enabled, then the keystore or key/certificate params
    if (null != sslServer) {
      CsdParameterOptionality enabledOptionality = sslServer.getEnabledOptionality();
      // The enable switch is exposed only when its optionality is unset or OPTIONAL. Otherwise
      // there is no ssl_enabled spec, and isSslEnabled then counts any role with a server
      // descriptor as enabled.
      if (null == enabledOptionality || CsdParameterOptionality.OPTIONAL.equals(enabledOptionality)) {
        params.add(applyConfigNameAndLabel(sslServer.getEnabledConfigName(), autoTlsMode, SSLParams.sslEnabledBuilder(roleLabel))
            .authority(authority)
            .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
            .build());
      }

      CertificateFileFormat format = sslServer.getKeystoreFormat();
      // default to JKS just to be safe.
      if (null == format) {
        format = CertificateFileFormat.JKS;
      }
      // Each format branch casts the server descriptor to the matching subtype so it can read the
      // format-specific names.
      switch (format) {
        case JKS:
          SslServerDescriptor.JksSslServerDescriptor jksSslServer =
              (SslServerDescriptor.JksSslServerDescriptor) sslServer;
          final String keystoreLocationConfigName =
              jksSslServer.getKeystoreLocationConfigName();
          final String keystoreLocationDefault = jksSslServer.getKeystoreLocationDefault();
          final String keystorePasswordConfigName =
              jksSslServer.getKeystorePasswordConfigName();
          final boolean keystorePasswordCredProvider =
              jksSslServer.isKeystorePasswordCredentialProviderCompatible();
          // A script-based password uses its own config name as the alternate script name;
          // otherwise null is passed.
          final String keystorePasswordAltScriptName =
              jksSslServer.isKeystorePasswordScriptBased() ? keystorePasswordConfigName : null;
          // key password
          CsdParameterOptionality keyPasswordOptionality =
              null != jksSslServer
                  ? jksSslServer.getKeyPasswordOptionality() : null;
          // The key password spec is added only for REQUIRED or OPTIONAL. An unset optionality
          // behaves like NOT_EXPOSED.
          boolean addKeyPassword = false;
          if (null != keyPasswordOptionality) {
            switch (keyPasswordOptionality) {
              // we don't currently handle REQUIRED and OPTIONAL any differently
              case REQUIRED:
              case OPTIONAL:
                addKeyPassword = true;
                break;
              case NOT_EXPOSED:
                break;
              default:
                throw new IllegalArgumentException(
                    "Unhandled optionality: " + keyPasswordOptionality);
            }
          }
          // Location defaults come from the descriptor. Password builders get no default, so
          // applyDefaultsAndLabel gives them an empty string.
          paramBuilders.add(applyDefaultsAndLabel(keystoreLocationConfigName, keystoreLocationDefault, autoTlsMode, SSLParams.serverJksKeystorePathBuilder(roleLabel)));
          paramBuilders.add(applyDefaultsAndLabel(keystorePasswordConfigName, null, autoTlsMode, applyCredentialProvider(keystorePasswordCredProvider, SSLParams.serverJksKeystorePasswordBuilder(roleLabel))).alternateScriptName(keystorePasswordAltScriptName));
          if (addKeyPassword) {
            final String keystoreKeyPasswordConfigName =
                jksSslServer.getKeystoreKeyPasswordConfigName();
            final boolean keystoreKeyPasswordCredProvider =
                jksSslServer.isKeystoreKeyPasswordCredentialProviderCompatible();
            final String keystoreKeyPasswordAltScriptName =
                jksSslServer.isKeystoreKeyPasswordScriptBased() ? keystoreKeyPasswordConfigName : null;
            paramBuilders.add(applyDefaultsAndLabel(keystoreKeyPasswordConfigName,
                null, autoTlsMode, applyCredentialProvider(keystoreKeyPasswordCredProvider, SSLParams.serverJksKeystoreKeyPasswordBuilder(roleLabel))).alternateScriptName(keystoreKeyPasswordAltScriptName));
          }
          break;
        case PEM:
          SslServerDescriptor.PemSslServerDescriptor pemSslServer =
              (SslServerDescriptor.PemSslServerDescriptor) sslServer;
          final String privateKeyLocationConfigName =
              pemSslServer.getPrivateKeyLocationConfigName();
          final String privateKeyLocationDefault = pemSslServer.getPrivateKeyLocationDefault();
          final String certificateLocationConfigName =
              pemSslServer.getCertificateLocationConfigName();
          final String certificateLocationDefault = pemSslServer.getCertificateLocationDefault();
          final String caCertificateLocationConfigName =
              pemSslServer.getCaCertificateLocationConfigName();
          final String caCertificateLocationDefault =
              pemSslServer.getCaCertificateLocationDefault();
          final String privateKeyPasswordConfigName =
              pemSslServer.getPrivateKeyPasswordConfigName();
          final boolean privateKeyPasswordCredProvider =
              pemSslServer.isPrivateKeyPasswordCredentialProviderCompatible();
          final String privateKeyPasswordAltScriptName =
              pemSslServer.isPrivateKeyPasswordScriptBased() ? privateKeyPasswordConfigName : null;
          // PEM adds four builders: the private key, certificate and CA certificate paths, then
          // the key password.
          paramBuilders.add(applyDefaultsAndLabel(privateKeyLocationConfigName, privateKeyLocationDefault, autoTlsMode, SSLParams.serverPemPrivateKeyPathBuilder(roleLabel)));
          paramBuilders.add(applyDefaultsAndLabel(certificateLocationConfigName, certificateLocationDefault, autoTlsMode, SSLParams.serverPemCertificatePathBuilder(roleLabel)));
          paramBuilders.add(applyDefaultsAndLabel(caCertificateLocationConfigName, caCertificateLocationDefault, autoTlsMode, SSLParams.serverPemCaCertificatePathBuilder(roleLabel)));
          paramBuilders.add(applyDefaultsAndLabel(privateKeyPasswordConfigName, null, autoTlsMode, applyCredentialProvider(privateKeyPasswordCredProvider, SSLParams.serverPemPrivateKeyPasswordBuilder(roleLabel))).alternateScriptName(privateKeyPasswordAltScriptName));
          break;
        default:
          throw new IllegalArgumentException(
              "Unsupported KeystoreFormat: " + format.name());
      }

      // check TLS Protocol
      final String tlsProtocolConfigName = sslServer.getTlsProtocolConfigName();
      final TlsProtocolFormat tlsProtocolFormat = sslServer.getTlsProtocolFormat();
      // check Cipher Suites
      final String tlsCipherSuiteConfigName = sslServer.getTlsCipherSuiteConfigName();
      final TlsCipherSuiteFormat tlsCipherSuiteFormat = sslServer.getTlsCipherSuiteFormat();
      // Naming a protocol config adds the TLS version spec and picks the matching evaluator
      // flavor. For example, format HTTPD selects the HTTPD flavor, and a format that is missing
      // from the map throws.
      if (tlsProtocolConfigName != null) {
        // The TLS Protocol Format is mandatory once a TLS Protocol Config name is given
        if (tlsProtocolFormat == null) {
          throw new IllegalArgumentException("A TLS Protocol Format is required when a "
              + "TLS Protocol Config name is specified");
        } else {
          params.add(SSLParams.tlsVersionBuilder()
              .supportedVersions(tlsProtocolConfigName)
              .authority(authority)
              .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
              .build());
          tlsProtocolFlavor = PROTOCOL_FORMAT_FLAVOR.get(tlsProtocolFormat);
          if (tlsProtocolFlavor == null) {
            throw new IllegalArgumentException("Unknown protocol format " + tlsProtocolFormat.name());
          }
        }
      }
      // Cipher suites follow the same rule. JAVA, JAVA_EXCLUDE and OPENSSL map to flavors of the
      // same names.
      if (tlsCipherSuiteConfigName != null) {
        // The Cipher Suite Format is mandatory once a Cipher Suite Config name is given
        if (tlsCipherSuiteFormat == null) {
          throw new IllegalArgumentException("A TLS Cipher Suite Format is required when a "
              + "TLS Cipher Suite Config name is specified");
        } else {
          params.add(SSLParams.tlsCipherBuilder()
              .supportedVersions(tlsCipherSuiteConfigName)
              .authority(authority)
              .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
              .build());
          tlsCipherSuiteFlavor = CIPHER_SUITE_FORMAT_FLAVOR.get(tlsCipherSuiteFormat);
          if (tlsCipherSuiteFlavor == null) {
            throw new IllegalArgumentException("Unknown cipher suite format "
                + tlsCipherSuiteFormat.name());
          }
        }
      }
    }

    final SslClientDescriptor sslClient = roleDescriptor.getSslClient();
    if (null != sslClient) {
      // A client-level mode replaces the server's mode only for the client builders, because the
      // server builders already carry their labels.
      if (sslClient.getAutoTlsMode() != null) {
        autoTlsMode = sslClient.getAutoTlsMode();
      }
      CertificateFileFormat format = sslClient.getTruststoreFormat();
      // default to JKS just to be safe.
      if (null == format) {
        format = CertificateFileFormat.JKS;
      }
      final String truststoreLocationConfigName = sslClient.getTruststoreLocationConfigName();
      final String truststoreLocationDefault = sslClient.getTruststoreLocationDefault();
      // JKS adds truststore path and password builders; PEM adds only the path.
      switch (format) {
        case JKS:
          SslClientDescriptor.JksSslClientDescriptor jksClient =
              (SslClientDescriptor.JksSslClientDescriptor) sslClient;
          final String truststorePasswordConfigName =
              jksClient.getTruststorePasswordConfigName();
          final boolean truststorePasswordCredProvider =
              jksClient.isTruststorePasswordCredentialProviderCompatible();
          final String truststorePasswordAltScriptName =
              jksClient.isTruststorePasswordScriptBased() ? truststorePasswordConfigName : null;
          paramBuilders.add(applyDefaultsAndLabel(truststoreLocationConfigName, truststoreLocationDefault, autoTlsMode, SSLParams.clientJksTruststorePathBuilder(roleLabel)));
          paramBuilders.add(applyDefaultsAndLabel(truststorePasswordConfigName, null, autoTlsMode, applyCredentialProvider(truststorePasswordCredProvider, SSLParams.clientJksTruststorePasswordBuilder(roleLabel))).alternateScriptName(truststorePasswordAltScriptName));
          break;
        case PEM:
          paramBuilders.add(applyDefaultsAndLabel(truststoreLocationConfigName, truststoreLocationDefault, autoTlsMode, SSLParams.clientPemTruststorePathBuilder(roleLabel)));
          break;
        default:
          throw new IllegalArgumentException("Unsupported TruststoreFormat: " + format.name());
      }
    }
    // Every collected builder gets the same authority and wizard exposure, applied here in one
    // place.
    for (StringParamSpec.Builder<?> builder : paramBuilders) {
      params.add(builder.authority(authority)
          .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
          .build());
    }

    return params;
  }

  /**
   * When the descriptor allows it, marks the spec as usable through a credential provider across
   * the full service version range. Otherwise the builder is returned unchanged.
   */
  private <T extends ParamSpecImpl.Builder> T applyCredentialProvider(boolean canUse, T builder) {
    if (canUse) {
      return (T) builder.canUseCredentialProvider(Constants.SERVICE_ALL_VERSIONS_RANGE);
    } else {
      return builder;
    }
  }

  /**
   * Sets the property name only when a config name is given; otherwise the builder keeps its own.
   * Adds the TLS_AUTO label only for AutoTlsMode.AUTO.
   */
  private <T extends ParamSpecImpl.Builder> T applyConfigNameAndLabel(String configName, AutoTlsMode autoTlsMode, T builder) {
    if (null != configName) {
      builder = (T) builder.supportedVersions(configName);
    }
    if (autoTlsMode != null && autoTlsMode == AutoTlsMode.AUTO) {
      builder = (T) builder.label(ParamSpecLabel.TLS_AUTO);
    }
    return builder;
  }

  /**
   * Applies the name and label, then the default. An empty string is used when no default is
   * given, so the spec always has one.
   */
  private <T extends StringParamSpec.Builder> T applyDefaultsAndLabel(String configName, Object defaultValue, AutoTlsMode autoTlsMode, T builder) {
    builder = applyConfigNameAndLabel(configName, autoTlsMode, builder);
    if (null != defaultValue) {
      builder = (T) builder.defaultValue(defaultValue);
    } else {
      // Without a default, use the empty string
      builder = (T) builder.defaultValue("");
    }

    return builder;
  }

  /**
   * Returns a Guava union view of this handler's specs and the proposed ones. Any proposed spec
   * with template name role_jceks_password is left out, and a spec present in both sets appears
   * once.
   */
  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(paramSpecs, filterParams(proposed, "role_jceks_password"));
  }

  /**
   * Returns a filtered view of proposed, matching template names exactly against the given names.
   */
  private Set<ParamSpec<?>> filterParams(Set<ParamSpec<?>> proposed,
      String... templateNamesToRemove) {
    final Set<String> lookup =
        ImmutableSet.<String>builder().add(templateNamesToRemove).build();
    return Sets.filter(proposed, new Predicate<ParamSpec<?>>() {
      @Override
      public boolean apply(ParamSpec<?> input) {
        return !lookup.contains(input.getTemplateName());
      }
    });
  }

  @Override
  public Set<ParamSpec<?>> getRoletypeParams() {
    return roletypeParamSpecs;
  }

  /**
   * Starts from the generators built in initialize. A proposed generator is added only if no
   * role-specific generator already writes its output file, so a role-specific file replaces the
   * proposed one. Logging, metrics, keytab, lineage and rack topology generators are then added as
   * the descriptor calls for. Needs initialize to have run first.
   */
  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    final ImmutableSet.Builder<ConfigFileGenerator> builder =
        new ImmutableSet.Builder<>();
    // Role-specific generators win over proposed generators with the same output file.
    Set<String> roleSpecificFiles = Sets.newHashSet();
    for (ConfigFileGenerator cfg : configGenerators) {
      builder.add(cfg);
      roleSpecificFiles.add(cfg.getOutputFileName());
    }

    for (ConfigFileGenerator cfg : proposed) {
      if (!roleSpecificFiles.contains(cfg.getOutputFileName())) {
        builder.add(cfg);
      }
    }

    LoggingDescriptor ld = roleDescriptor.getLogging();
    if (null != ld) {
      // The factory may return null, in which case no logging file is added. The same applies to
      // the metrics generator below.
      ConfigFileGenerator cfg =
          configWriterFactory.buildLoggingConfigFileGenerator(this,
              stringInterpolator,
              ld.getConfigFilename(),
              ld.getLoggingType(),
              ld.getAdditionalConfigs());
      if (null != cfg) {
        builder.add(cfg);
      }
    }

    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    if (sourceDescriptor != null) {
      ConfigFileGenerator cfg =
          configWriterFactory.buildMetricsCollectionConfigFileGenerator(stringInterpolator,
              sourceDescriptor, roleName.toLowerCase());
      if (null != cfg) {
        builder.add(cfg);
      }
    }

    if ((roleDescriptor.getKerberosPrincipals() != null)
        && !roleDescriptor.getKerberosPrincipals().isEmpty()) {
      // The keytab is named after the lower-cased service type plus .keytab. It is added only when
      // the descriptor declares at least one principal.
      builder.add(new KerberosKeytabGenerator(
          serviceHandler.getServiceType().toLowerCase() + ".keytab"));
    }

    final ConfigFileGenerator lineageCfg =
        DependencyExtensionHelper.getLineageConfigFileGenerator(
            serviceHandler, configWriterFactory, paramSpecs, id2Extensions, null);
    if (null != lineageCfg) {
      builder.add(lineageCfg);
    }

    // Rack assignments add both topology files. getRefreshableConfigFiles also lists the map file
    // as refreshable.
    if (roleDescriptor.getUsesRackAssignments()) {
      builder.add(CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG);
      builder.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG);
    }

    return builder.build();
  }

  /**
   * Renders the configuration through the superclass, then rebuilds the zip with the bundle's
   * auxiliary files added. Rendered entries are put after the auxiliary ones, so a rendered file
   * with the same name wins. An IOException while unzipping is rethrown unchecked.
   */
  @Override
  public byte[] generateConfiguration(DbRole role, Map<String, Object> configs,
      List<ConfigFilesTransform> addlTransforms) {
    List<ConfigFilesTransform> transforms = addlTransforms;

    // KUDU_MASTER config files additionally go through the Kudu gflags transform.
    if (role.getRoleType().equals("KUDU_MASTER")) {
      transforms = ImmutableList.<ConfigFilesTransform>builder()
          .addAll(transforms).add(new KuduGflagsTransform()).build();
    }

    byte[] configBytes = super.generateConfiguration(role, configs, transforms);

    // Merge the zip of aux files with the string configs
    Map<String, byte[]> scriptBytes = Maps.newHashMap();
    try {
      scriptBytes.putAll(bundleData.getAuxDataFiles());
      scriptBytes.putAll(ZipUtil.unzipToBytes(configBytes));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return ZipUtil.toZipFromBytes(scriptBytes);
  }

  /**
   * Prepares the role's configuration and builds the process from the start runner. It then sets
   * the expected exit codes, the role data, resources from the prepared configuration, the refresh
   * files and the parcels. Any exception along the way is wrapped in ProcessSupplierException.
   */
  @Override
  public DbProcess makeProcess(DbRole r, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    try {
      final Map<String, Object> configData = prepareConfiguration(r);
      final String processName = makeProcessName(r);

      final DbProcess process =
          processFactory.makeProcess(processName, r, this, startRunner);

      // Applies only when a stop descriptor exists but carries no runner. With a runner, or with
      // no stop descriptor, no expected exit codes are set here.
      if ((null != stopRunner) && (null == stopRunner.getRunner())) {
        process.setExpectedExitCodes(ImmutableSet.of(GRACEFUL_STOP_EXITCODE));
      }

      process.initWithRole(r);
      process.setResources(makeResources(r, configData));
      process.setRefreshFiles(getRefreshableConfigFiles());
      ParcelHelpers.setParcelsForProcess(process);
      return process;
    } catch (Exception e) {
      throw new DaemonRoleHandler.ProcessSupplierException(e);
    }
  }

  /**
   * True for a READ_ONLY internal user. True for CONFIGURATOR only when the role's service type is
   * in CONFIGURATOR_WHITELIST. False when the descriptor declares no internal user.
   */
  @Override
  public boolean requiresInternalUser(DbRole role) {
    InternalCmUserDescriptor internalUser = roleDescriptor.getInternalCmUser();
    if (null != internalUser) {
      InternalCmUserRole internalUserRole = internalUser.getUserRole();
      return InternalCmUserRole.READ_ONLY.equals(internalUserRole) ||
          (InternalCmUserRole.CONFIGURATOR.equals(internalUserRole) &&
              CONFIGURATOR_WHITELIST.contains(role.getService().getServiceType()));
    } else {
      return false;
    }
  }

  /**
   * Mirrors requiresInternalUser. CONFIGURATOR maps to ROLE_CONFIGURATOR only for whitelisted
   * service types; every other case, including no internal user, yields ROLE_USER.
   */
  @Override
  public UserRole getInternalUserRole(DbRole role) {
    InternalCmUserDescriptor internalUser = roleDescriptor.getInternalCmUser();
    if (null != internalUser) {
      InternalCmUserRole internalUserRole = internalUser.getUserRole();
      if (InternalCmUserRole.READ_ONLY.equals(internalUserRole)) {
        return UserRole.ROLE_USER;
      } else if (InternalCmUserRole.CONFIGURATOR.equals(internalUserRole) &&
          CONFIGURATOR_WHITELIST.contains(role.getService().getServiceType())) {
        return UserRole.ROLE_CONFIGURATOR;
      }
    }
    return UserRole.ROLE_USER;
  }

  /**
   * Builds the environment in layers, where a later put overwrites an earlier key. The order is:
   * service environment, Kerberos principals when credentials are needed, glog settings, JVM
   * options, then internal user credentials.
   */
  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    env.putAll(serviceHandler.getEnvironment(configData));

    if (requiresCredentials(CmfEntityManager.currentCmfEntityManager(), role)) {
      env.putAll(getRequiredPrincipals(role, null));
    }

    // Special work to handle GLOG configuration
    if ((null != roleDescriptor.getLogging())
        && (roleDescriptor.getLogging().getLoggingType() == CsdLoggingType.GLOG)) {
      // Each glog spec's value is stored under GLOG_ plus its property name for the service
      // version. For example, a property named v yields GLOG_v.
      for (final String glogTemplateName : ALL_GLOG_TEMPLATE_NAMES) {
        final ParamSpec<?> ps = getConfigSpec().getParam(glogTemplateName);
        final String propertyName = "GLOG_" + ps.getPropertyName(getServiceHandler().getVersion());
        env.put(propertyName, ps.extractToConfigFileString(configData));
      }
    }

    // Special environment variable to contain the used java opts
    if (isJVMBased()) {
      // Only JVM-based roles get CSD_JAVA_OPTS, built from the role's config data and its heap
      // dump file.
      env.put(CSD_JAVA_OPTS_KEY,
          HadoopCommonHelpers.makeJavaOpts(
              null,
              null,
              null,
              null,
              false,
              getHeapDumpFile(role),
              configData,
              this,
              role,
              role.getService(),
              serviceProvider,
              false,
              false));
    }

    // CM_USER and CM_PASSWORD are set only when the internal user exists and has a non-empty raw
    // password; otherwise both are absent.
    if (requiresInternalUser(role)) {
      String username = DbUser.getInternalUserName(role.getName());
      DbUser user =
          CmfEntityManager.currentCmfEntityManager().findUserByName(username);
      if ((null != user) && StringUtils.isNotEmpty(user.getRawPassword())) {
        env.put("CM_USER", user.getName());
        env.put("CM_PASSWORD", user.getRawPassword());
      }
    }

    return env;
  }

  /**
   * Returns an empty map when the descriptor declares no links. The primary link is stored under
   * "status" and each additional link under its own name, so an additional link named status
   * replaces the primary.
   */
  @Override
  public Map<String, String> getStatusLinks(DbRole role) {
    Map<String, String> statusLinks = Maps.newHashMap();
    final RoleExternalLink primary = roleDescriptor.getExternalLink();
    final Collection<RoleExternalLink> additional = roleDescriptor.getAdditionalExternalLinks();
    if ((primary == null) && (additional == null)) {
      return statusLinks;
    }
    CsdVariableProvider provider = CsdVariableProvider.of(serviceProvider, role, this, null);

    // The SSL state is read once and applied to every link.
    boolean isSsl = isSslEnabled(role);

    if (primary != null) {
      statusLinks.put("status", getUrl(primary, provider, isSsl));
    }
    if (null != additional) {
      for (RoleExternalLink link : additional) {
        statusLinks.put(link.getName(), getUrl(link, provider, isSsl));
      }
    }

    return statusLinks;
  }

  /**
   * Uses the secure URL template when SSL is on and such a template exists, otherwise the plain
   * one. The chosen template is then interpolated with the role's variables.
   */
  private String getUrl(RoleExternalLink link, CsdVariableProvider provider,
              boolean isSslEnabled) {
    String urlTemplate = isSslEnabled ? link.getSecureUrl() : link.getUrl();
    if (null == urlTemplate) {
      urlTemplate = link.getUrl();
    }
    return stringInterpolator.interpolate(urlTemplate, provider);
  }

  /**
   * Reads ssl_enabled from the role's stored configs for the service's version. With no such spec
   * and no SSL server, the role counts as disabled. A value that fails to parse also yields false.
   */
  boolean isSslEnabled(DbRole role) {
    BooleanParamSpec sslEnabledParam =
        (BooleanParamSpec) getConfigSpec().getParam("ssl_enabled");

    // Without an ssl_enabled param, a role with an SSL server counts as enabled.
    if ((null == sslEnabledParam) && (null != roleDescriptor.getSslServer())) {
      return true;
    }

    try {
      return (null != sslEnabledParam) &&
          sslEnabledParam.extractFromStringMap(role.getConfigsMap(),
              role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      return false;
    }
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    // Every dynamic role shares the single DYNAMIC enum value; getRoleName tells the roles apart.
    return DynamicServiceHandler.RoleNames.DYNAMIC;
  }

  @Override
  public String getRoleName() {
    return roleName;
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    return ImmutableSet.of();
  }

  /**
   * For example, app.conf becomes app.conf_role_safety_valve.
   */
  private String makeSafetyValveTemplateName(String filename) {
    return filename + SAFETY_VALVE_SUFFIX;
  }

  /**
   * Interpolates the descriptor's log filename with the role's variables.
   */
  @Override
  public String getLogFileName(DbRole role) {
    LoggingDescriptor logging = roleDescriptor.getLogging();
    if (null == logging) {
      return "dummy"; // best we can do at this point
    }

    return stringInterpolator.interpolate(logging.getFilename(),
        CsdVariableProvider.of(serviceProvider, role, this, null));
  }

  /**
   * For glog logging, turns the filename into a regex around its last .INFO. For example,
   * server.INFO becomes server\..*\.INFO\.. as the pattern text. A name without .INFO, and any
   * non-glog name, is returned unchanged.
   */
  @Override
  public String getLogFileNameSearchPattern(DbRole role) {
    String logFileName = getLogFileName(role);
    if ((null != roleDescriptor.getLogging()) &&
        roleDescriptor.getLogging().getLoggingType() == CsdLoggingType.GLOG) {
      int suffixIdx = logFileName.lastIndexOf(".INFO");
      if (-1 == suffixIdx) {
        return logFileName;
      } else {
        return logFileName.substring(0, suffixIdx) + "\\..*\\.INFO\\..";
      }
    }

    return logFileName;
  }

  /**
   * Maps each service dependency spec for the service's version to a client-config transform. Once
   * the version is at least the release constant compared below, the yarn_service and hdfs_service
   * dependencies exclude topology files; every other case uses the NULL transform.
   */
  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> builder =
        ImmutableMap.builder();

    // From CDH 7.2.0 on, the yarn and hdfs dependencies exclude the topology files.
    Release serviceVersion = service.getServiceVersion();
    for (ServiceParamSpec sps : getServiceHandler().getConfigSpec()
        .getServiceParams(serviceVersion)) {
      if (service.getServiceVersion().atLeast(CdhReleases.CDH7_2_0)
          && (sps.getTemplateName().equals("yarn_service") || sps.getTemplateName().equals(
          "hdfs_service"))) {
        builder.put(sps, ConfigFilesTransform.EXCLUDE_TOPOLOGY_FILES);
      } else {
        builder.put(sps, ConfigFilesTransform.NULL);
      }
    }

    return builder.build();
  }

  /**
   * NONE when no logging is declared; otherwise the mapper translates the descriptor's logging
   * type.
   */
  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return roleDescriptor.getLogging() == null ? LogSearcher.LogFileType.NONE
        : LoggingTypeMapper.map(roleDescriptor.getLogging().getLoggingType());
  }

  @Override
  public final boolean isJVMBased() {
    return isJvmBased;
  }

  /**
   * Feeds the descriptor's cgroup settings and the memory specs from the config spec into the
   * handler below.
   */
  @Override
  protected ResourceManagementHandler constructResourceManagementHandler() {
    return new ResourceManagementHandlerImpl(roleDescriptor.getCgroup(),
        getMemoryLimitParams(getConfigSpec().getParams()));
  }

  /**
   * Answers resource questions from the cgroup descriptor. Each flag is true only when the
   * descriptor and that resource's block both exist and the block is marked auto-configured. The
   * minimum memory limit is null without a memory block.
   */
  public class ResourceManagementHandlerImpl implements ResourceManagementHandler {

    final CgroupDescriptor cg;
    final Set<MemoryParamSpec> limits;

    ResourceManagementHandlerImpl(CgroupDescriptor cg,
        Set<MemoryParamSpec> limits) {
      this.cg = cg;
      this.limits = limits;
    }

    @Override
    public boolean cpuShares() {
      return cg != null && cg.getCpu() != null && cg.getCpu().isAutoConfigured();
    }

    @Override
    public boolean memoryHardLimit() {
      return cg != null && cg.getMemory() != null && cg.getMemory().isAutoConfigured();
    }

    @Override
    public boolean blkioWeight() {
      return cg != null && cg.getBlkio() != null && cg.getBlkio().isAutoConfigured();
    }

    @Override
    public Long getMinMemoryHardLimit() {
      return cg != null && cg.getMemory() != null ? cg.getMemory().getAutoConfiguredMin() : null;
    }

    @Override
    public Set<MemoryParamSpec> getMemoryParams() {
      return limits;
    }
  }

  /**
   * Requires at least one declared principal as well as the superclass's own test. The descriptor
   * check runs first, so the superclass is not consulted when no principals are declared.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    return ((roleDescriptor.getKerberosPrincipals() != null)
        && !roleDescriptor.getKerberosPrincipals().isEmpty()) && super.requiresCredentials(cmfEM,
        role);
  }

  /**
   * Returns an empty mutable map when the descriptor declares no principals.
   */
  @Override
  public Map<String, String> getRequiredPrincipals(DbRole role, String instanceOverride) {
    if (roleDescriptor.getKerberosPrincipals() == null) {
      return Maps.newHashMap();
    }
    return constructPrincipals(roleDescriptor.getKerberosPrincipals(), role, instanceOverride);
  }

  /**
   * Keys each principal by its descriptor name, so of two descriptors with the same name only the
   * later one remains. All principals share one variable provider for the role.
   */
  @VisibleForTesting
  public Map<String, String> constructPrincipals(List<KerberosPrincipalDescriptor> kerberosDescriptors,
      DbRole role, String instanceOverride) {
    CsdVariableProvider provider = CsdVariableProvider.of(serviceProvider, role, this, null);
    Map<String, String> result = Maps.newHashMap();
    for (KerberosPrincipalDescriptor krbDesc : kerberosDescriptors) {
      result.put(krbDesc.getName(), kerberosPrincProvider.constructPrincipal(
          krbDesc, provider, instanceOverride));
    }
    return result;
  }

  @Override
  public ProductState.Feature getFeature() {
    return feature;
  }

  /**
   * Generates the password into the spec from getJceksPasswordPS; getJceksPassword reads it back
   * from config data.
   */
  @Override
  protected void generateNewJceksPassword(CmfEntityManager cmfEM, DbRole role) {
    generateJceksPasswordImpl(cmfEM, role, getJceksPasswordPS());
  }

  @Override
  public String getJceksPassword(Map<String, Object> configData) {
    return getJceksPasswordPS().extract(configData);
  }

  /**
   * Lists the superclass's files, then the declared refreshable files, then the topology map when
   * racks are used. A list builder is used, so duplicates are kept. The constructor also calls
   * this to decide whether to add the refresh command.
   */
  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> builder =
        ImmutableList.<String>builder().addAll(super.getRefreshableConfigFiles())
            .addAll(declaredRefreshableFiles);
    if (roleDescriptor.getUsesRackAssignments()) {
      builder.add(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName());
    }
    return builder.build();
  }

  /**
   * Clamps the soft bounds inside the hard ones. The soft minimum is the larger of the two
   * minimums, and the soft maximum is the smaller of the two maximums. With min 3, soft min 1, max
   * 5 and soft max 7, the validator gets soft bounds 3 and 5.
   */
  @Override
  public Validator makeRoleCountValidator() {
    return new RoleCountValidation(serviceProvider.getFeatureManager(), getRoleName(),
        getMinInstanceCount(), getMaxInstanceCount(),
        getSoftMinInstanceCount() > getMinInstanceCount()
            ? getSoftMinInstanceCount() : getMinInstanceCount(),
        getSoftMaxInstanceCount() < getMaxInstanceCount()
            ? getSoftMaxInstanceCount() : getMaxInstanceCount(), requiresOddInstanceCount);
  }

  /**
   * Returns the handler for the role type of the first always-with rule, or null when there is no
   * such rule. Later always-with rules are not consulted.
   */
  @Override
  public RoleHandler alwaysWith(DbService s) {
    TopologyDescriptor topology = roleDescriptor.getTopology();
    if (null != topology) {
      List<PlacementRuleDescriptor> placementRules = topology.getPlacementRules();
      if (null != placementRules) {
        for (PlacementRuleDescriptor rule : placementRules) {
          if (rule instanceof PlacementRuleDescriptor.AlwaysWithRule) {
            return getServiceHandler().getRoleHandler(
                ((PlacementRuleDescriptor.AlwaysWithRule) rule).getRoleType());
          }
        }
      }
    }
    return null;
  }

  /**
   * Uses only the first always-with-any rule and returns handlers for its role types in order.
   * Returns an empty list when no such rule exists.
   */
  @Override
  public Collection<RoleHandler> alwaysWithAny(DbService s) {
    TopologyDescriptor topology = roleDescriptor.getTopology();
    if (null != topology) {
      List<PlacementRuleDescriptor> placementRules = topology.getPlacementRules();
      if (null != placementRules) {
        for (PlacementRuleDescriptor rule : placementRules) {
          if (rule instanceof PlacementRuleDescriptor.AlwaysWithAnyRule) {
            ImmutableList.Builder<RoleHandler> builder = ImmutableList.builder();
            ServiceHandler sh = getServiceHandler();
            for (String roleType : ((PlacementRuleDescriptor.AlwaysWithAnyRule) rule).getRoleTypes()) {
              builder.add(sh.getRoleHandler(roleType));
            }
            return builder.build();
          }
        }
      }
    }
    return ImmutableList.of();
  }

  /**
   * Same lookup as alwaysWithAny, but for the first never-with rule.
   */
  @Override
  public Collection<RoleHandler> neverWith(DbService s) {
    TopologyDescriptor topology = roleDescriptor.getTopology();
    if (null != topology) {
      List<PlacementRuleDescriptor> placementRules = topology.getPlacementRules();
      if (null != placementRules) {
        for (PlacementRuleDescriptor rule : placementRules) {
          if (rule instanceof PlacementRuleDescriptor.NeverWithRule) {
            ImmutableList.Builder<RoleHandler> builder = ImmutableList.builder();
            ServiceHandler sh = getServiceHandler();
            for (String roleType : ((PlacementRuleDescriptor.NeverWithRule) rule).getRoleTypes()) {
              builder.add(sh.getRoleHandler(roleType));
            }
            return builder.build();
          }
        }
      }
    }
    return ImmutableList.of();
  }

  /**
   * Checks the descriptor's provided parameter names against the full config spec.
   */
  @Override
  protected void validateParams() {
    HandlerUtil.validateProvidedParams(providedParams, getConfigSpec().getParams());
  }

  public RunnerDescriptorProcessFactory getProcessFactory() {
    return processFactory;
  }

  @Override
  public boolean isFirehoseClient() {
    return roleDescriptor.isServiceMonitorClient();
  }

  /**
   * Returns the extensions registered under the id; a Guava multimap returns an empty set for an
   * unknown id.
   */
  @VisibleForTesting
  public Set<DependencyExtension> getExtensions(String id) {
    return id2Extensions.get(id);
  }

  /**
   * Combines the service-level extension variables with this role's. Each role evaluator runs
   * inline against the context. On a shared key the role-level value wins because it is put last,
   * and the result is an immutable copy.
   */
  @Override
  public Map<String, String> getExtendedVariables(final ConfigEvaluationContext context) {
    // First evaluate the extensions defined at the service level
    final Map<String, String> serviceLevelVars =
        getServiceHandler().getExtendedVariables(context);

    Map<String, String> roleLevelVars =
        extensionsEvaluators.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                e -> DependencyExtensionHelper.evaluateInline(e.getValue(), context)));

    HashMap<String, String> all = Maps.newHashMap();
    all.putAll(serviceLevelVars);
    all.putAll(roleLevelVars);
    return ImmutableMap.copyOf(all);
  }
}
