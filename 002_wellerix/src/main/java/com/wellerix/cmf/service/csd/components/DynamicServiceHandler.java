/*
 * Builds a handler for one service type from a ServiceDescriptor. The constructor gathers every
 * service-level parameter spec the descriptor implies into one immutable set: dependencies,
 * provided, customizer and descriptor parameters, database, run-as identity, stop timeout, shared
 * safety valves, environment and lineage. It also records parcel tags and repo URLs, first-run
 * steps, the kerberos setting, the rolling-restart provider, validators and the SDX importer and
 * exporter. Later calls only read these fields, except for role handlers and the client config
 * handler, which are set afterwards through package-private setters. Until those setters run, the
 * role map is empty and the client config handler is null.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HS2Connector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.CreateHdfsDirDescriptor;
import com.wellerix.csd.descriptors.GracefulStopDescriptor;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;
import com.wellerix.csd.descriptors.ParcelDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.ServiceDependency;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceInitDescriptor;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.csd.descriptors.dependencyExtension.AtlasDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.ClusterInfoExtension;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.KafkaDependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Handles a CSD service.
 */
public class DynamicServiceHandler extends AbstractServiceHandler {

  /**
   * Used as the template name of the spec built by makeTimeoutParamSpec and inside its i18n key
   * prefix, which becomes "config.common.csd.stop_timeout".
   */
  public static final String STOP_TIMEOUT_PS_NAME = "stop_timeout";

  public static enum RoleNames {
    /**
     * The name used for CSD service roles.
     */
    DYNAMIC,
    /**
     * The name used for CSD service gateway roles.
     */
    GATEWAY,
    /**
     * The name used for CSD service placeholder roles.
     */
    PLACEHOLDER
  }

  /**
   * Never mutated in place; addRoleHandler replaces it with a rebuilt map, and it starts empty so
   * getRoleHandlerMap returns an empty map before any handler is added.
   */
  private ImmutableMap<String, RoleHandler> roleHandlers = ImmutableMap.of();
  /**
   * Holds every spec built in the constructor; getParamSpecs returns it joined with the specs the
   * base class proposes.
   */
  private final ImmutableSet<ParamSpec<?>> paramSpecs;
  /**
   * Names taken from the descriptor's parameters by the parameter factory; validateParams checks
   * them against the final config spec's params.
   */
  private final ImmutableSet<String> providedParams;
  /**
   * Appended to a config filename to name its shared safety valve, so "x.conf" gives the template
   * name "x.conf_service_safety_valve".
   */
  private static final String SAFETY_VALVE_SUFFIX = "_service_safety_valve";
  private final ServiceDescriptor serviceDescriptor;
  /**
   * Keyed by config filename, and only holds files that two or more config writers (roles and
   * gateway together) name as safety valve files, as counted in the constructor.
   */
  private final ImmutableMap<String, ParamSpec<String>> cfgFile2SafetyValveParamSpec;
  /**
   * Never null; empty when the descriptor has no parcel section or that section lists no required
   * tags.
   */
  private final ImmutableList<String> requiredParcelTags;
  /**
   * Never null; empty when there is no parcel section or no optional tags.
   */
  private final ImmutableList<String> optionalParcelTags;
  /**
   * Always at least 1, checked in the constructor before it is stored.
   */
  private final long generation;
  /**
   * Null until setClientConfigHandler is called, and getClientConfigHandler returns it as it
   * stands.
   */
  private ClientConfigHandler clientConfigHandler;
  /**
   * Integer.MAX_VALUE when the descriptor sets no maximum instance count.
   */
  private final int maxInstanceCount;
  /**
   * The descriptor's pre-start steps first, then each customizer's first-run steps in customizer
   * order; getSimpleStepsBeforeStart turns them into command steps.
   */
  private final ImmutableList<ServiceInitDescriptor.ServiceInitStep> firstRunPreStartSteps;
  /**
   * Only the descriptor's post-start steps; empty when there is no init section or it has no
   * post-start steps.
   */
  private final ImmutableList<ServiceInitDescriptor.ServiceInitStep> firstRunPostStartSteps;
  /**
   * Null rather than empty when the descriptor has no parcel section, which is why
   * getParcelRepoUrls is marked Nullable; may be empty when a parcel section gives no URLs.
   */
  private final Set<String> parcelRepoUrls;
  /**
   * Role type names whose roles getRolesWithPrimaryStatusLinks collects from a service.
   */
  private final Set<String> rolesWithLinks;
  // Whether this service is supported by the CMF web express wizard.
  private final boolean isInExpressWizard;

  /**
   * The descriptor's raw kerberos string, which may hold variables; null means requiresCredentials
   * depends only on upstream dependencies and getConfigChangesForKerberos returns no changes.
   */
  private final String kerberos;
  /**
   * Never null; an empty list when the descriptor gives no external principals.
   */
  private final List<KerberosPrincipalDescriptor> externalPrincipals;
  private final StringInterpolator stringInterpolator;
  private final ParameterFactory parameterFactory;
  private final KerberosPrincProvider kerberosPrincProvider;
  private final boolean includeMetricsInConfigFiles;
  /**
   * Maps each descriptor parameter to the spec built for it; the values go into paramSpecs and the
   * whole map is passed to the parameter factory in onCreate.
   */
  private final Map<BasicParameter<?>, ParamSpec<?>> parameter2ps;
  /**
   * Null when the descriptor has no rolling-restart section; in that case no rolling-restart
   * command is registered either.
   */
  private final RollingRestartProvider rrProvider;
  /**
   * Filled from every customizer in the constructor and returned ahead of the base class
   * validators.
   */
  private final List<Validator> additionalValidators = Lists.newArrayList();
  /**
   * First non-null importer offered by any customizer, in customizer order; null if none offers
   * one.
   */
  private SdxImporter sdxImporter;
  /**
   * First non-null exporter offered by any customizer, chosen independently of the importer.
   */
  private SdxExporter sdxExporter;
  /**
   * Keyed by extension id; getExtendedVariables evaluates each entry against a config context.
   */
  private Map<String, GenericConfigEvaluator> extensionsEvaluators;

  /**
   * Creates a database, if necessary.
   */
  private DynamicCreateDatabaseCommand dynamicCreateDatabaseCommand;

  /**
   * Service types for which externallyRequiresClientConfigs is true even when the base class says
   * no; that adds DEPLOY_CC_STEP_LOC to the dependency start locators.
   */
  public static ImmutableSet<String> SERVICES_EXTERNALLY_REQUIRING_CCS =
      ImmutableSet.of("CDSW");

  /**
   * Its constants supply the "HMS" and "HS2" keys of DEPENDENCIES_AS_CONNECTORS through name().
   */
  enum ConnectorCsdName {
    HMS, HS2;
  }

  /**
   * A map from CSD dependency name to a connector type.
   **/
  private static final Map<String, ServiceConnectorType<?>>  DEPENDENCIES_AS_CONNECTORS = ImmutableMap.of(
      "HDFS", DfsConnector.TYPE,
      "RANGER", RangerConnector.TYPE,
      "ATLAS", AtlasConnector.TYPE,
      ConnectorCsdName.HMS.name(), HMSConnector.TYPE,
      ConnectorCsdName.HS2.name(), HS2Connector.TYPE);

  /**
   * Runs in a fixed order: the super call fixes the default authority that every spec built here
   * uses, the spec set is frozen before parcels, connectors and commands are handled, and
   * customizers are consulted several times, always in list order.
   */
  DynamicServiceHandler(
      ServiceDataProvider sdp,
      ParameterFactory parameterFactory,
      ConfigWriterFactory configWriterFactory,
      ProvidesFactory providesFactory,
      List<ServiceCustomizer> customizers,
      StringInterpolator stringInterpolator,
      KerberosPrincProvider kerberosPrincProvider,
      Range<Release> versionRange,
      ServiceDescriptor descriptor,
      String serviceType,
      long generation,
      Set<String> rolesWithLinks,
      boolean includeMetricsInConfigFiles) {
    // The authority found in the descriptor is handed to the base class, so
    // getDefaultAuthorityForParamSpecs returns it for every spec built below.
    super(sdp, versionRange, serviceType, descriptor.getDescription(),
        ParameterFactory.findDefaultAuthorityForParamSpecs(descriptor));

    // Kept for later lookups of the database section and the authorities in the getAuthority
    // methods.
    serviceDescriptor = Preconditions.checkNotNull(descriptor);

    this.stringInterpolator = stringInterpolator;
    this.parameterFactory = parameterFactory;

    // An ImmutableSet builder, so a spec added twice (by equals) appears once in paramSpecs.
    ImmutableSet.Builder<ParamSpec<?>> builder = new ImmutableSet.Builder<>();

    // Adding ServiceParamSpecs to a service.
    if (descriptor.getServiceDependencies() != null) {
      // Each dependency becomes one spec naming the service it points at; see makeServiceParamSpec
      // for connector versus service-type specs.
      for (ServiceDependency sd : descriptor.getServiceDependencies()) {
        builder.add(makeServiceParamSpec(sd));
      }
    }

    // Provided parameters consist of parameters that can be provided by other services
    builder.addAll(providesFactory.getServiceParams(descriptor));

    // Add additional Service Parameter by customization
    for (ServiceCustomizer c : customizers) {
      builder.addAll(c.getServiceParams(descriptor));
    }

    //find extensions provided by the service along with their id
    LinkedHashMultimap<String, DependencyExtension> id2Extensions = buildExtensionsMap(descriptor);

    extensionsEvaluators = DependencyExtensionHelper.buildAllEvaluators(serviceType,
        id2Extensions);

    String authority = getDefaultAuthorityForParamSpecs();
    // Built with the same default authority as the other specs here.
    parameter2ps = parameterFactory.buildParamSpecsMap(descriptor.getParameters(),
        authority);
    builder.addAll(parameter2ps.values());

    providedParams = parameterFactory.getProvidedParams(descriptor.getParameters());

    this.rolesWithLinks = rolesWithLinks;
    this.isInExpressWizard = descriptor.isInExpressWizard();

    // Database if necessary
    if (descriptor.getDatabase() != null) {
      // Database specs are added to the set, and the command stored in the field below is what
      // getSimpleStepsBeforeStart checks to decide whether a database step is possible.
      Collection<ParamSpec<?>> dbParams =
          parameterFactory.buildDatabaseParamSpecs(descriptor.getDatabase());
      builder.addAll(dbParams);
      dynamicCreateDatabaseCommand = new DynamicCreateDatabaseCommand(this, sdp);
      addServiceCommands(dynamicCreateDatabaseCommand);
    }

    // Run as configurations
    RunAs runAs = descriptor.getRunAs();
    if (runAs != null) {
      // User and group specs are built from the run-as user and group and always added once run-as
      // is present.
      StringParamSpec.Builder<?> userBld = CommonParamSpecs.processUserNameBuilder(
          runAs.getUser()).authority(authority);
      StringParamSpec.Builder<?> groupBld = CommonParamSpecs.processGroupNameBuilder(
          runAs.getGroup()).authority(authority);
      // One flag drives the wizard setting of user, group and, further down, the principal spec.
      if (runAs.isConfigurableInWizard()) {
        userBld.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
        groupBld.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
      }
      builder.add(userBld.build());
      builder.add(groupBld.build());
      // A principal spec is only added when the descriptor names a principal; otherwise none
      // exists at service level.
      if (runAs.getPrincipal() != null) {
        StringParamSpec.Builder<?> princBld =
            CommonParamSpecs.serviceKerberosPrincipalBuilder(
                runAs.getPrincipal(), authority);
        if (runAs.isConfigurableInWizard()) {
          princBld.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
        }
        builder.add(princBld.build());
      }
    }

    // Stop runner configurations
    GracefulStopDescriptor stop = descriptor.getStopRunner();
    if (stop != null) {
      // The timeout spec takes the descriptor's timeout as its default value.
      builder.add(makeTimeoutParamSpec(stop.getTimeout()));
    }

    // Safety valve configurations
    ImmutableMap.Builder<String, ParamSpec<String>> svParamSpecBuilder =
        ImmutableMap.builder();
    // Counts, across all role config writers plus the gateway's, how many writers name each safety
    // valve filename.
    Multiset<String> multiset = HashMultiset.create();
    if (descriptor.getRoles() != null) {
      for (RoleDescriptor role : descriptor.getRoles()) {
        ConfigWriter writer = role.getConfigWriter();
        multiset.addAll(configWriterFactory.getFilenamesForSafetyValves(writer));
      }
    }

    if (descriptor.getGateway() != null) {
      ConfigWriter writer = descriptor.getGateway().getConfigWriter();
      multiset.addAll(configWriterFactory.getFilenamesForSafetyValves(writer));
    }

    // Example: if two roles both name "x.conf", its count is 2 and one service-level safety valve
    // spec is made for it; a file named by one writer only gets none.
    for (Multiset.Entry<String> entry : multiset.entrySet()) {
      // Only add files that are written by more than one config writer.
      if (entry.getCount() > 1) {
        String filename = entry.getElement();
        ParamSpec<String> paramSpec =
            CommonParamSpecs.serviceSafetyValve(
                Humanize.humanizeServiceType(serviceType),
                makeSafetyValveTemplateName(filename),
                filename, null, null,
                authority, null);

        svParamSpecBuilder.put(filename, paramSpec);
      }
    }
    // Built before being added so the filename map and the spec set hold the same spec objects.
    cfgFile2SafetyValveParamSpec = svParamSpecBuilder.build();
    builder.addAll(cfgFile2SafetyValveParamSpec.values());

    // Env spec
    builder.add(envParamSpec);

    // Lineage locations
    builder.addAll(providesFactory.makeLineageParams(descriptor));

    // After this line the spec set cannot change; specs for later sections would have to be added
    // above.
    paramSpecs = builder.build();

    // Parcels.
    ParcelDescriptor parcelDesc = descriptor.getParcel();
    // Tags and repo URLs only come from a parcel section; without one the tag lists are empty and
    // the URL set is null.
    if (parcelDesc != null) {
      requiredParcelTags = convertParcelTags(parcelDesc.getRequiredTags());
      optionalParcelTags = convertParcelTags(parcelDesc.getOptionalTags());
      ImmutableSet.Builder<String> reposBuilder = ImmutableSet.builder();
      // isNotEmpty rejects both null and empty strings, so only a real main URL is kept, ahead of
      // the additional ones.
      if (StringUtils.isNotEmpty(parcelDesc.getRepoUrl())) {
        reposBuilder.add(parcelDesc.getRepoUrl());
      }
      if (parcelDesc.getAdditionalRepoUrls() != null) {
        reposBuilder.addAll(parcelDesc.getAdditionalRepoUrls());
      }
      parcelRepoUrls = reposBuilder.build();
    } else {
      requiredParcelTags = ImmutableList.of();
      optionalParcelTags = ImmutableList.of();
      parcelRepoUrls = null;
    }

    // Connectors configurations
    for (ServiceConnector.Factory<?> factory : providesFactory.getConnectorFactories(descriptor, this)) {
      // Each factory the provides factory returns for this descriptor is registered with the base
      // class.
      registerConnectorFactory(factory);
    }

    // Commands
    // HDFS dirs
    if (descriptor.getHdfsDirs() != null) {
      for (CreateHdfsDirDescriptor hdfsDesc : descriptor.getHdfsDirs()) {
        // One create-directory command per HDFS directory descriptor, each given the interpolator
        // for its paths.
        addServiceCommands(new CreateHdfsDirCommand(this, sdp, hdfsDesc, stringInterpolator));
      }
    }

    // A generation below 1 throws IllegalArgumentException here, after the commands above are
    // already registered.
    Preconditions.checkArgument(generation >= 1);
    this.generation = generation;

    Integer maxInstances = descriptor.getMaxInstances();
    // No limit in the descriptor means the largest int value.
    maxInstanceCount = maxInstances != null ? maxInstances : Integer.MAX_VALUE;

    // First run steps.
    ServiceInitDescriptor ird = descriptor.getServiceInit();
    // Left open so that customizers can append their steps after the descriptor's own pre-start
    // steps below.
    ImmutableList.Builder firstRunPre = ImmutableList.builder();
    if (ird != null) {
      if (ird.getPreStartSteps() != null) {
        firstRunPre.addAll(ird.getPreStartSteps());
      }
      // A missing post-start list becomes empty so getSimpleStepsAfterStart can loop without null
      // checks.
      if (ird.getPostStartSteps() == null) {
        firstRunPostStartSteps = ImmutableList.of();
      } else {
        firstRunPostStartSteps = ImmutableList.<ServiceInitDescriptor.ServiceInitStep>builder()
            .addAll(ird.getPostStartSteps())
            .build();
      }
    } else {
      firstRunPostStartSteps = ImmutableList.of();
    }

    // Add service init commands for each customizer
    for (ServiceCustomizer c : customizers) {
      // Customizers may register extra commands on this handler here, and their first-run steps
      // follow the descriptor's.
      c.addServiceCmds(descriptor, this, sdp);
      firstRunPre.addAll(c.getFirstRunSteps(descriptor));
    }
    firstRunPreStartSteps = firstRunPre.build();

    kerberos = descriptor.getKerberos();
    // A missing principal list becomes an empty immutable list so getExternalPrincipals can
    // iterate without a null check.
    externalPrincipals = null !=  descriptor.getExternalKerberosPrincipals() ?
        descriptor.getExternalKerberosPrincipals() : ImmutableList.<KerberosPrincipalDescriptor>of();
    this.kerberosPrincProvider = kerberosPrincProvider;

    this.includeMetricsInConfigFiles = includeMetricsInConfigFiles;

    // The rolling-restart provider and its command are set up together, so the command exists only
    // when a provider does.
    if (descriptor.getRollingRestart() == null) {
      this.rrProvider = null;
    } else {
      this.rrProvider = providesFactory.constructRollingRestartProvider(
          descriptor.getRollingRestart(), this);
      addServiceCommands(new GenericRollingRestartCommand(this, sdp));
    }

    for (ServiceCustomizer c : customizers) {
      additionalValidators.addAll(c.getValidators(descriptor));
    }

    for (ServiceCustomizer c : customizers) {
      // Once one customizer supplies an importer or exporter, later customizers are no longer
      // asked for it.
      if (sdxImporter == null) {
        sdxImporter = c.getSdxImporter(this.getServiceDataProvider(), descriptor);
      }
      if (sdxExporter == null) {
        sdxExporter = c.getSdxExporter(this.getServiceDataProvider(), descriptor);
      }
    }
  }

  /**
   * Returns an empty map when there is no env spec or the config holds no explicit variables;
   * otherwise an immutable copy of what the spec extracts.
   */
  public Map<String, String> getEnvironment(Map<String, Object> configData) {
    if (envParamSpec != null) {
      // For dynamic services, only return the environment variables if
      // they were explicitly specified.
      Map<String, String> envVariables = envParamSpec.extract(configData);
      if (envVariables != null) {
        return ImmutableMap.copyOf(envVariables);
      }
    }
    return ImmutableMap.of();
  }

  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
    // Gives the parameter factory the new service, this provider's operations manager and the
    // parameter-to-spec map, so descriptor parameters can be set up when the service is created.
    parameterFactory.initParams(
        service, null, em, this.getServiceDataProvider().getOperationsManager(), parameter2ps);
  }

  /**
   * Only files shared by two or more config writers appear here.
   */
  public Map<String, ParamSpec<String>> getCfgFile2SafetyValveMap() {
    return cfgFile2SafetyValveParamSpec;
  }

  /**
   * Null when the descriptor has no parcel section.
   */
  @Nullable
  public Set<String> getParcelRepoUrls() {
    return parcelRepoUrls;
  }

  private String makeSafetyValveTemplateName(String filename) {
    return filename + SAFETY_VALVE_SUFFIX;
  }

  @Override
  public long getGeneration() {
    return generation;
  }

  @Override
  public int getMaxInstanceCount() {
    return maxInstanceCount;
  }

  /**
   * A null tag collection becomes an empty list; otherwise the tags are copied in their given
   * order.
   */
  private ImmutableList<String> convertParcelTags(Collection<String> tags) {
    if (tags == null) {
      return ImmutableList.of();
    } else {
      return ImmutableList.copyOf(tags);
    }
  }

  /**
   * Allows any value from 0 to Long.MAX_VALUE, with the descriptor's timeout as the default.
   */
  private NumericParamSpec makeTimeoutParamSpec(long timeout) {
    NumericParamSpec.Builder<?> builder = NumericParamSpec.builder()
          .i18nKeyPrefix("config.common.csd." + STOP_TIMEOUT_PS_NAME)
          .templateName(STOP_TIMEOUT_PS_NAME)
          .min(0L)
          .max(Long.MAX_VALUE)
          .defaultValue(timeout)
          .authority(getDefaultAuthorityForParamSpecs());

    return builder.build();
  }

  /**
   * Both branches share the i18n prefix, labels and required flag; a dependency named "HDFS" gives
   * template "hdfs_service" and a connector spec for DfsConnector.TYPE, while a name not in the
   * map, such as "SOLR", gives "solr_service" limited to service type SOLR.
   */
  private ServiceParamSpec makeServiceParamSpec(ServiceDependency sd) {
    String serviceLabel = Humanize.humanizeServiceType(getServiceType());
    String sdServicelabel = Humanize.humanizeServiceType(sd.getName());
    if (DEPENDENCIES_AS_CONNECTORS.containsKey(sd.getName())) {
      // If a connector type exists for the named service, return a connector param spec
      ServiceConnectorType<? extends ServiceConnector> connectorType = DEPENDENCIES_AS_CONNECTORS.get(sd.getName());
      return ServiceConnectorParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments(sdServicelabel)
          .templateName(sd.getName().toLowerCase() + "_service")
          .descriptionArguments(sdServicelabel, serviceLabel)
          .required(sd.isRequired())
          .addServiceConnectorType(connectorType)
          .authority(getDefaultAuthorityForParamSpecs())
          .build();
    } else {
      // otherwise, return a ServiceTypeParamSpec
      return ServiceTypeParamSpec.builder()
          .i18nKeyPrefix("config.common.name_of_service_dependency")
          .displayNameArguments(sdServicelabel)
          .templateName(sd.getName().toLowerCase() + "_service")
          .descriptionArguments(sdServicelabel, serviceLabel)
          .required(sd.isRequired())
          .addServiceType(sd.getName())
          .authority(getDefaultAuthorityForParamSpecs())
          .build();
    }
  }

  /**
   * Rebuilds the whole map from the current handlers plus the new one and replaces the field, so
   * the map stays immutable.
   */
  void addRoleHandler(RoleHandler roleHandler) {
    List<RoleHandler> combined = Lists.newArrayList();
    combined.addAll(roleHandlers.values());
    combined.add(roleHandler);
    roleHandlers = HandlerUtil.makeRoleHandlerMap(combined);
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(paramSpecs, proposed);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public boolean isInExpressWizard() {
    return this.isInExpressWizard;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler() {
    return clientConfigHandler;
  }

  void setClientConfigHandler(ClientConfigHandler ccHandler) {
    this.clientConfigHandler = ccHandler;
  }

  @Override
  public List<String> getRequiredParcelTags() {
    return requiredParcelTags;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return optionalParcelTags;
  }

  @Override
  public SdxExporter getSdxExporter(DbService service) {
    return sdxExporter;
  }

  @Override
  public SdxImporter getSdxImporter(DbService service) {
    return sdxImporter;
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    // Role types missing from the service are skipped; every role of a listed type is included.
    ImmutableSet.Builder<DbRole> builder = ImmutableSet.builder();
    Map<String, Set<DbRole>> rolesByType = service.getRolesByType();
    for (String role : rolesWithLinks) {
      if (!rolesByType.containsKey(role)) {
        continue;
      }
      builder.addAll(rolesByType.get(role));
    }
    return builder.build();
  }

  private static final Set<String> REQUIRES_HDFS =
      ImmutableSet.of("SPARK_ON_YARN", "TEZ");

  /**
   * For SPARK_ON_YARN and TEZ, all simple pre-start steps are wrapped into one sequential step
   * whose order info names the dependency DFS start locator; with no steps an empty map is
   * returned, and other types use the base class.
   */
  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(
      DbService service) throws CmdWorkCreationException {
    // For service types that require HDFS, the simple pre-start steps are
    // ordered after the start of the HDFS dependency.
    if (REQUIRES_HDFS.contains(getServiceType())) {
      List<CmdStep> simpleStepsBeforeStart = getSimpleStepsBeforeStart(service);
      if (simpleStepsBeforeStart.isEmpty()) {
        return ImmutableMap.of();
      }
      return ImmutableMap.of(
          new CmdStepOrderInfo(ConfigEvaluationContext.of(
              this.getServiceDataProvider(), service, null),
              new CmdStepOrderInfo.CmdStepLocator(
                  ConfigLocator.getConfigLocator(service.getServiceType()),
                  "stepsBeforeStart"),
                  ImmutableSet.of(
                      getDependencyDfsStartCmdStepLocator(service))),
          CmdStep.of(SeqCmdWork.of(simpleStepsBeforeStart)));
    } else {
      return super.getStepsBeforeStart(service);
    }
  }

  @Override
  protected ImmutableSet<CmdStepOrderInfo.CmdStepLocator> getServiceDependencyStartCmdStepLocators(
      DbService service) {
    ImmutableSet.Builder<CmdStepOrderInfo.CmdStepLocator> builder = ImmutableSet.builder();
    // Listed before the base locators so start also waits on client config deployment for these
    // services.
    if (externallyRequiresClientConfigs(service)) {
      builder.add(DEPLOY_CC_STEP_LOC);
    }
    return builder.addAll(super.getServiceDependencyStartCmdStepLocators(service)).build();
  }

  /**
   * Returns false only for SPARK_ON_YARN, KNOX and RANGER_RAZ; every other type starts after its
   * dependencies.
   */
  @Override
  protected boolean isStartedAfterDependencies() {
    List<String> excludedServiceTypes = ImmutableList.of("SPARK_ON_YARN", "KNOX", "RANGER_RAZ");
    return !excludedServiceTypes.contains(getServiceType());
  }

  /**
   * Builds the database creation step first, when a database command exists and creation is
   * needed, then one step per first-run pre-start step in stored order.
   */
  @Override
  public List<CmdStep> getSimpleStepsBeforeStart(DbService service) {
    List<CmdStep> ret = Lists.newArrayList();

    if (dynamicCreateDatabaseCommand != null) {
      String externalHost = DbTestConnUtil.getEmbeddedDbExternalHost(
          getServiceDataProvider().getEmbeddedDbManager());
      boolean isDbCreationNecessary = DbTestConnUtil.isDbCreationNecessary(
          getServiceDataProvider().getEmbeddedDbManager().getDbAdminProperties(),
          externalHost,
          ConfigLocator.getConfigLocator(getServiceType()),
          service.getServiceConfigsMap(),
          this,
          service.getServiceVersion());
      // Both the database check and the descriptor section must hold; the command runs with empty
      // arguments.
      if (isDbCreationNecessary && serviceDescriptor.getDatabase() != null) {
        ret.add(CmdStep.of(
            ExecSvcCmdWork.of(service, dynamicCreateDatabaseCommand.getName(), SvcCmdArgs.of())));
      }
    }

    for (ServiceInitDescriptor.ServiceInitStep irs : firstRunPreStartSteps) {
      // Each step carries the failure-allowed flag from its init step.
      ret.add(CmdStep.of(ExecSvcCmdWork.of(service, irs.getCommandName(), SvcCmdArgs.of()),
          irs.isFailureAllowed()));
    }
    return ret;
  }

  /**
   * Builds one step per first-run post-start step, in stored order, each with empty arguments and
   * its failure-allowed flag.
   */
  @Override
  public List<CmdStep> getSimpleStepsAfterStart(DbService service) {
    List<CmdStep> ret = Lists.newArrayList();
    for (ServiceInitDescriptor.ServiceInitStep irs : firstRunPostStartSteps) {
      ret.add(CmdStep.of(ExecSvcCmdWork.of(service, irs.getCommandName(), SvcCmdArgs.of()),
          irs.isFailureAllowed()));
    }
    return ret;
  }

  /**
   * Returns true as soon as any satisfied dependency's handler needs credentials; otherwise
   * interpolates the kerberos string with this service's params, so a result of "Kerberos" or
   * "TRUE" gives true and "simple" gives false.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // See if any upstream dependencies require credentials and if they do, we
    // need this service to have credentials too.
    ServiceHandlerRegistry shr = this.getServiceDataProvider().getServiceHandlerRegistry();
    for (DbService s : DependencyUtils.getAllDependencies(service, shr, cmfEM, true).getSatisfied()) {
      if (shr.get(s).requiresCredentials(cmfEM, s)) {
        return true;
      }
    }

    if (kerberos == null) {
      return false;
    }

    String interpolatedKerberos = stringInterpolator.interpolate(kerberos,
        CsdVariableProvider.ofParams(
            ConfigEvaluationContext.of(this.getServiceDataProvider(), service, null)));

    // Both checks ignore case; Boolean.parseBoolean is true only for "true".
    return "kerberos".equalsIgnoreCase(interpolatedKerberos)
        || Boolean.parseBoolean(interpolatedKerberos);
  }

  /**
   * Returns an empty map when there is no kerberos string or it holds no variables; otherwise maps
   * the single named spec to "kerberos" or "true".
   */
  @Override
  public Map<ParamSpec, String> getConfigChangesForKerberos(DbService service) {
    Map<ParamSpec, String> ret = Maps.newHashMap();

    if (kerberos == null) {
      return ret;
    }

    // Get the variables. If we can't find any, bail.
    Set<String> psNames = stringInterpolator.getVariables(kerberos);
    if (psNames.isEmpty()) {
      return ret;
    }
    // We assume the string only contains one variable, let's get its param
    // spec and make sure we support generating the correct kerberos value.
    // If we don't find it, we bail.
    ParamSpec ps = this.getConfigSpec().getParam(Iterables.getOnlyElement(psNames));
    if (ps == null) {
      return ret;
    }

    // For StringEnums, we require the "kerberos" enum value to exist, for the
    // choice of value. For Booleans, we require the value true.
    if (ps instanceof StringEnumParamSpec) {
      ret.put(ps, "kerberos");
    } else if (ps instanceof BooleanParamSpec) {
      ret.put(ps, "true");
    } else {
      // Any spec type other than string enum or boolean makes this throw rather than return a
      // partial map.
      throw new IllegalStateException(ps.getClass().getCanonicalName()
          + " is not supported as a kerberos param");
    }
    return ret;
  }

  /**
   * Keyed by descriptor name; two descriptors with the same name leave only the later principal in
   * the map.
   */
  public Map<String, String> getExternalPrincipals(DbService service, String instanceOverride) {
    CsdVariableProvider provider = CsdVariableProvider.of(
        ConfigEvaluationContext.of(this.getServiceDataProvider(), service, null));
    Map<String, String> ret = Maps.newHashMap();
    for (KerberosPrincipalDescriptor krbDesc : externalPrincipals) {
      ret.put(krbDesc.getName(), kerberosPrincProvider.constructPrincipal(krbDesc, provider, instanceOverride));
    }
    return ret;
  }

  /**
   * Falls back to the process user from the service configs when there is no principal spec; a
   * parse failure is rethrown unchecked.
   */
  @Override
  public String getKerberosPrincipalName(DbService service) {
    // If the PS doesn't exist for the principal, we return the process user
    // instead for the principal.
    Map<String, String> cfgs = service.getServiceConfigsMap();
    StringParamSpec ps = getKerberosPrincipalParamSpec();
    if (ps == null) {
      return getProcessUserFromStringMap(cfgs);
    } else {
      try {
        return ps.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return includeMetricsInConfigFiles;
  }

  /**
   * A non-empty descriptor authority wins; a null or empty one falls back to the base class.
   */
  @Override
  public String getAuthorityForAddRemove() {
    if (null != serviceDescriptor.getAuthorities()) {
      String auth = serviceDescriptor.getAuthorities().getAuthorityForAddRemove();
      if (!Strings.isNullOrEmpty(auth)) {
        return auth;
      }
    }
    return super.getAuthorityForAddRemove();
  }

  /**
   * Same rule as getAuthorityForAddRemove, for power-state actions.
   */
  @Override
  public String getAuthorityForPowerState() {
    if (null != serviceDescriptor.getAuthorities()) {
      String auth = serviceDescriptor.getAuthorities().getAuthorityForPowerState();
      if (!Strings.isNullOrEmpty(auth)) {
        return auth;
      }
    }
    return super.getAuthorityForPowerState();
  }

  @Override
  public RollingRestartProvider getRollingRestartProvider() {
    return rrProvider;
  }

  /**
   * Customizer validators come first, then the base class validators.
   */
  @Override
  protected List<Validator> getAdditionalValidators() {
    return ImmutableList.<Validator>builder()
        .addAll(additionalValidators)
        .addAll(super.getAdditionalValidators())
        .build();
  }

  @Override
  protected void validateParams() {
    // Checks the descriptor's provided param names against all params of the final config spec.
    HandlerUtil.validateProvidedParams(providedParams, getConfigSpec().getParams());
  }

  @Override
  @VisibleForTesting
  public boolean externallyRequiresClientConfigs(DbService service) {
    // True when the base class says so or the service type is in
    // SERVICES_EXTERNALLY_REQUIRING_CCS.
    return super.externallyRequiresClientConfigs(service) || SERVICES_EXTERNALLY_REQUIRING_CCS
            .contains(service.getServiceType());
  }

  /**
   *  validates the extensions, if valid it returns a map from extension id to all
   *  the extensions having that id.
   *  Additionally, checks the numbers of extensions are not exceeding the maximums
   *  for each extensionId.
   *  If it encounters an unknown id it skips it.
   * @param descriptor the Service Descriptor to build the map from
   * @return a map containing all given extension per id or empty Map if no extensions are present.
   */
  protected static LinkedHashMultimap<String, DependencyExtension> buildExtensionsMap(
      ServiceDescriptor descriptor) {
    // A set multimap keeping insertion order, so an extension equal to one already stored under
    // the same id is not stored or counted twice.
    LinkedHashMultimap<String, DependencyExtension> id2Extensions = LinkedHashMultimap.create();

    if (descriptor.getDependencyExtensions() != null) {
      for (DependencyExtension ext : descriptor.getDependencyExtensions()) {
        DependencyExtension targetExt;
        String extensionId = ext.getExtensionId();
        int maxAllowed;
        //skip extension with unknown ID
        if (extensionId.equals(ProvidesFactory.ExtensionIds.CLUSTER_INFO.getId())) {
          // Each known id is cast to its own extension class and paired with its maximum.
          targetExt = DependencyExtensionHelper.validateAndCast(ClusterInfoExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.CLUSTER_INFO.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.RANGER_PLUGIN.getId())) {
          targetExt = DependencyExtensionHelper.validateAndCast(RangerPluginExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.RANGER_PLUGIN.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.KAFKA_DEPENDENCY.getId())) {
          targetExt = DependencyExtensionHelper.validateAndCast(KafkaDependencyExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.KAFKA_DEPENDENCY.getMax();
        } else if (extensionId.equals(ProvidesFactory.ExtensionIds.ATLAS_DEPENDENCY.getId())) {
          targetExt = DependencyExtensionHelper.validateAndCast(AtlasDependencyExtension.class, ext);
          maxAllowed = ProvidesFactory.ExtensionIds.ATLAS_DEPENDENCY.getMax();
        } else {
          // Unknown ids are skipped without error.
          continue;
        }
        id2Extensions.put(extensionId, targetExt);
        // Counted after inserting: with a maximum of 1, a second distinct extension under that id
        // makes the size 2 and throws.
        if (id2Extensions.get(extensionId).size() > maxAllowed) {
          throw new RuntimeException(
              String.format("Number of extensions with ExtensionId %s exceeds maximum of %d",
              extensionId, maxAllowed));
        }

      }
    }

    return id2Extensions;
  }

  @Override
  public Map<String, String> getExtendedVariables(ConfigEvaluationContext context) {
    // Produces one entry per extension id, its value being the evaluator's inline result for the
    // given context.
    return extensionsEvaluators.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(),
        e -> DependencyExtensionHelper.evaluateInline(e.getValue(), context)));
  }
}
