package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.DefaultFsEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ProxyUserEvaluator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.GatewayRoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.csd.descriptors.GatewayDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.wellerix.server.cmf.Authentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gateway role handler for services that provide a Hdfs dependency. Handles hdfs-site.xml and
 * core-site.xml files.
 * The handler allows additional ParamSpecs and config evaluators to be injected.
 */
public class ProvidesDfsGatewayRoleHandler extends GatewayRoleHandler {
  private final ServiceDescriptor serviceDescriptor;
  private final ConfigGeneratorFactory genFactory;
  private final Set<ParamSpec<?>> roleParams;
  private Set<ParamSpec<?>> additionalParams = ImmutableSet.of();
  /**
   * Maps a config file path to extra evaluators appended after the inherited ones. A later call
   * for the same path replaces the earlier list.
   */
  private Map<String, List<? extends GenericConfigEvaluator>> path2appendEvaluators = Maps.newHashMap();

  public ProvidesDfsGatewayRoleHandler(
      AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider,
      ParameterFactory parameterFactory,
      ConfigGeneratorFactory genFactory,
      ServiceDescriptor serviceDescriptor) {
    super(serviceHandler, serviceProvider);
    Preconditions.checkNotNull(parameterFactory);
    this.genFactory = Preconditions.checkNotNull(genFactory);
    this.serviceDescriptor = Preconditions.checkNotNull(serviceDescriptor);

    // Without a gateway descriptor, roleParams stays null and no gateway params are registered.
    if (serviceDescriptor.getGateway() != null) {
      roleParams = parameterFactory.buildParamSpecs(serviceDescriptor.getGateway().getParameters(),
          getDefaultAuthorityForParamSpecs());
      // The gateway's own params become the overriding set. Inherited params with the same
      // template name are dropped in favour of these.
      addParams(roleParams);
    } else {
      roleParams = null;
    }
  }

  @Override
  public void initialize() {
    GatewayDescriptor gatewayDescriptor = serviceDescriptor.getGateway();
    if (gatewayDescriptor != null) {
      // The context must be filled in before buildConfigEvaluators runs. The appended evaluators
      // must be registered before super.initialize(), which presumably consumes them through
      // proposeCfgEvaluators.
      ConfigFileCtx ctx = new ConfigFileCtx();
      ctx.serviceParams = serviceHandler.getConfigSpec().getParams();
      ctx.roleParams = roleParams;
      ctx.serviceVersion = serviceHandler.getVersion();
      // Gateway config files start with no safety-valve params of their own.
      ctx.safetyValveParamSpecs = HashMultimap.create();
      ctx.serviceType = serviceHandler.getServiceType();
      ctx.serviceDescriptor = serviceDescriptor;
      ctx.roleType = getRoleName();

      for (ConfigGenerator gen : gatewayDescriptor.getConfigWriter().getGenerators()) {
        appendConfigFile(gen.getFilename(), genFactory.buildConfigEvaluators(gen, ctx));
      }
    }
    super.initialize();
  }

  @Override
  protected List<? extends GenericConfigEvaluator> proposeCfgEvaluators(String path, String filename, List<? extends GenericConfigEvaluator> proposed, Set<ParamSpec<?>> gatewayParams) {
    List<GenericConfigEvaluator> actual;
    if (filename.equals("core-site.xml")) {
      // There is no point in inheriting potentially all evaluators from the service
      // for use in the gateways core-site.xml file. Therefore we inherit a distinct
      // set of evaluators using the inheritRelevantParamSpecEvaluators(..) method and add them
      // to the gateway's core-site.xml file definition.
      actual = getCoreSiteEvaluators(proposed, gatewayParams);
    } else if (filename.equals("hdfs-site.xml")) {
      // Similarly to core-site.xml. Inherit distinct evaluators from the service
      actual = getHdfsSiteEvaluators(proposed, gatewayParams);
    } else {
      // Only core-site.xml and hdfs-site.xml may be inherited. Any other file name fails fast.
      throw new RuntimeException("Unexpected inherited config file " + path);
    }
    // append additional config evaluators. Service Specific code may add config evaluators to
    // the final configuration by using the appendConfigFile() method.
    if (path2appendEvaluators.containsKey(path)) {
      // Appended evaluators come after the inherited and built-in ones, so they are applied last
      // for the same path.
      actual.addAll(path2appendEvaluators.get(path));
    }

    return actual;
  }

  private List<GenericConfigEvaluator> getHdfsSiteEvaluators(
      List<? extends GenericConfigEvaluator> proposed, Set<ParamSpec<?>> gatewayParams) {
    // Inherit all paramspec evaluators. All evaluators that are not paramspec/gateway-parameters
    // are discarded. Of course, inheriting evaluators for paramspecs that don't exist won't
    // produce evaluators that produce any actual configurations.
    List<GenericConfigEvaluator> hdfsEvals =
        (List<GenericConfigEvaluator>) inheritRelevantParamSpecEvaluators(proposed, gatewayParams);
    // Add service specific xml Safety valve evaluator
    hdfsEvals.add(new XMLSafetyValveEvaluator(HdfsParams.HDFS_CLIENT_CONFIG_SAFETY_VALVE));
    return hdfsEvals;
  }

  private List<GenericConfigEvaluator> getCoreSiteEvaluators(
      List<? extends GenericConfigEvaluator> proposed, Set<ParamSpec<?>> gatewayParams) {
    // To avoid discarding required evaluators for core-site.xml, add (re)instate them here.
    List<GenericConfigEvaluator> coreEvals =
        (List<GenericConfigEvaluator>) inheritRelevantParamSpecEvaluators(proposed, gatewayParams);
    // explicitly add some core services specific evaluators:
    coreEvals.add(new DefaultFsEvaluator());
    // Writes the secure-authentication property as "kerberos" when the service requires
    // credentials, and "simple" otherwise. The check happens at evaluation time, not at setup.
    coreEvals.add(new GenericConfigEvaluator() {
      @Override
      public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx) throws ConfigGenException {
        boolean kerberos = serviceHandler.requiresCredentials(
            CmfEntityManager.currentCmfEntityManager(),
            ctx.getService());
        return ImmutableList.of(new EvaluatedConfig(
            SecurityParams.SECURE_AUTHENTICATION.getPropertyName(ctx.getService().getServiceVersion()),
            kerberos
                ? Authentication.AUTHENTICATION_TYPES.kerberos .toString()
                : Authentication.AUTHENTICATION_TYPES.simple.toString()));
      }
    });
    // The trash, auth-to-local and safety-valve evaluators follow the inherited ones. This
    // ordering puts the safety valve last among the built-in evaluators.
    coreEvals.add(CoreConfigFileDefinitions.TRASH_FOR_CLIENTS);
    coreEvals.add(CoreConfigFileDefinitions.HADOOP_AUTH_TO_LOCAL_EVALUATOR);
    coreEvals.add(new XMLSafetyValveEvaluator(CoreSettingsParams.CORE_SITE_SAFETY_VALVE));

    return coreEvals;
  }

  private List<? extends GenericConfigEvaluator> inheritRelevantParamSpecEvaluators(
      List<? extends GenericConfigEvaluator> evals, Set<ParamSpec<?>> gatewayParams) {
    List<GenericConfigEvaluator> inherited = Lists.newArrayList();
    // inherit all evaluators that evaluate parameters of the parent service or parameters that are
    // role parameters on the gateway.
    for (GenericConfigEvaluator eval : evals) {
      // Evaluators that are neither ParamSpecEvaluator nor ProxyUserEvaluator are always discarded
      // here.
      if (eval instanceof ParamSpecEvaluator) {
        ParamSpecEvaluator<?> psEval = (ParamSpecEvaluator) eval;
        ParamSpec<?> ps = psEval.getParamSpec();
        // A service evaluator whose param shares a template name with an additional gateway param
        // is skipped, so only the gateway's version is produced.
        if (isParamOverridden(ps)) {
          continue;
        }
        // Keeps only evaluators whose param is a gateway param or one of the parent service's own
        // params. Other ParamSpecEvaluators are dropped.
        if (gatewayParams.contains(ps) || serviceHandler.getConfigSpec().getParams().contains(ps)) {
          inherited.add(psEval);
        }
      } else if (eval instanceof ProxyUserEvaluator) {
        ProxyUserEvaluator puEval = (ProxyUserEvaluator) eval;
        // add a conditional evaluator around the proxy user evaluator that checks if groups and hosts
        // parameters support the service version.
        ConditionalEvaluator conditionalEval = ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.and(
                ConditionalEvaluator.paramSupportsServiceVersion(puEval.getGroupsParamSpec()),
                ConditionalEvaluator.paramSupportsServiceVersion(puEval.getHostsParamSpec())))
            .evaluators(puEval)
            .build();
        inherited.add(conditionalEval);
      }
    }

    return inherited;
  }

  @Override
  protected boolean supportSsl() {
    return false;
  }

  @Override
  protected final Set<ParamSpec<?>> getGatewayParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Inherited gateway params overridden by name are removed, then the additional params are
    // unioned in. The result is a live, unmodifiable union view.
    final Set<ParamSpec<?>> params = super.getGatewayParamSpecs(proposed).stream()
        .filter(ps -> !isParamOverridden(ps)).collect(Collectors.toSet());
    return Sets.union(params, additionalParams);
  }

  private boolean isParamOverridden(final ParamSpec<?> ps) {
    // Overrides are matched by template name, not by ParamSpec equality.
    return additionalParams.stream().anyMatch(p -> p.getTemplateName().equals(ps.getTemplateName()));
  }

  /**
   * Replaces any previously added params rather than adding to them.
   */
  public void addParams(Collection<ParamSpec<?>> additionalParams) {
    // use a linked set so that iteration order is deterministic (and is in the order consumed)
    this.additionalParams = Sets.newLinkedHashSet(additionalParams);
  }

  public void appendConfigFile(String cfgFilePath, List<? extends GenericConfigEvaluator> cfgEvals) {
    path2appendEvaluators.put(cfgFilePath, cfgEvals);
  }

}
