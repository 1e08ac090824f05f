package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.NMResourceAllocationListParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ResourceTypeListParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of the evaluators for YARN resources.
 */
public class YarnResourcesEvaluators {

  private static final Logger LOG =
      LoggerFactory.getLogger(YarnResourcesEvaluators.class);

  /**
   * Limits allocation evaluation to NodeManager roles.
   */
  private static final Set<? extends Enum<?>> NM_SET =
      ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER);

  enum NMPlugins {
    GPU_PLUGIN("yarn.io/gpu"),

    FPGA_PLUGIN("yarn.io/fpga");

    private final String configValue;

    NMPlugins(String configValue) {
      this.configValue = configValue;
    }

    public String getConfigValue() {
      return configValue;
    }
  }

  /**
   * Not instantiable.
   */
  private YarnResourcesEvaluators() {
  }

  /**
   * Helper to check if GPU support is enabled for the given entity
   */
  static boolean isGpuEnabledForEntity(ConfigValueProvider provider) {
    // An unparsable setting counts as disabled rather than failing config generation.
    try {
      final Boolean enabled = YarnParams.NM_GPU_ENABLED.extract(provider);
      return Boolean.TRUE.equals(enabled);
    } catch (ParamParseException e) {
      return false;
    }
  }

  /**
   * Helper to check if GPU support is enabled for at least one NM in the cluster
   */
  static boolean anyGpuEnabled(DbService yarn) {
    try {
      final Set<DbRole> allNM =
          yarn.getRolesWithType(YarnServiceHandler.RoleNames.NODEMANAGER.toString());
      // A parse failure on any NodeManager returns false at once, even if a later NodeManager has
      // GPU enabled.
      for (DbRole nm : allNM) {
        final Boolean enabled = YarnParams.NM_GPU_ENABLED.extract(nm);
        if (Boolean.TRUE.equals(enabled)) {
          return true;
        }
      }
    } catch (ParamParseException e) {
      return false;
    }

    return false;
  }

  /**
   * Helper to check if FPGA support is enabled for the given entity
   */
  static boolean isFpgaEnabledForEntity(ConfigValueProvider provider) {
    // An unparsable setting counts as disabled rather than failing config generation.
    try {
      final Boolean enabled = YarnParams.NM_FPGA_ENABLED.extract(provider);
      return Boolean.TRUE.equals(enabled);
    } catch (ParamParseException e) {
      return false;
    }
  }

  /**
   * Helper to check if FPGA support is enabled for at least one NM in the cluster
   */
  static boolean anyFpgaEnabled(DbService yarn) {
    try {
      final Set<DbRole> allNM =
          yarn.getRolesWithType(YarnServiceHandler.RoleNames.NODEMANAGER.toString());
      // A parse failure on any NodeManager returns false at once, even if a later NodeManager has
      // FPGA enabled.
      for (DbRole nm : allNM) {
        final Boolean enabled = YarnParams.NM_FPGA_ENABLED.extract(nm);
        if (Boolean.TRUE.equals(enabled)) {
          return true;
        }
      }
    } catch (ParamParseException e) {
      return false;
    }

    return false;
  }

  /**
   * Evaluator for configuring the resources definition.
   *
   * <p>The resources definition is the central place where the full set of
   * resource types is specified. This set includes the resource types
   * configured by users and resource types automatically managed by other
   * configuration.</p>
   */
  public static class ResourcesDefinitionEval extends AbstractGenericConfigEvaluator {

    /**
     * The property name is never read by evaluateConfig; the range only limits evaluation to
     * releases in RESOURCE_TYPES_SUPPORTED.
     */
    private static final RangeMap<Release, String> PROPERTIES =
        ImmutableRangeMap.of(
            YarnParams.RESOURCE_TYPES_SUPPORTED, "__placeholder__");

    private final ResourceTypeListParamSpec paramSpec;

    /**
     * Determines if generate a more complete set of generated properties.
     *
     * <p>If active then it will also generate the yarn.resource-types.X.Y
     * properties</p>
     */
    private final boolean emitMetadata;

    /**
     * Constructs the evaluator for the given resource parameter.
     *
     * @param paramSpec
     * @param emitMetadata Flag to control the extent of generated config
     * @param typesToEmitFor
     */
    public ResourcesDefinitionEval(ResourceTypeListParamSpec paramSpec,
                                   boolean emitMetadata,
                                   Set<? extends Enum<?>> typesToEmitFor) {
      super(typesToEmitFor, PROPERTIES);
      this.paramSpec = paramSpec;
      this.emitMetadata = emitMetadata;
    }

    /**
     * Returns resource types that should be configured by this call. It safely
     * merges user input with automatically-added resources, and validates user
     * input.
     */
    private List<ResourceType> getCombinedResourceTypes(
        ConfigEvaluationContext ctx)
        throws ConfigGenException {

      List<ResourceType> userTypes =
          ConfigEvaluatorHelpers.getParamSpecValue(ctx, paramSpec);

      // do not let NPE occur
      if (userTypes == null) userTypes = ImmutableList.of();

      // Each entry is validated before the list-level checks and the GPU/FPGA merge below.
      for (ResourceType resource : userTypes) {
        resource.validateForConfigGeneration();
      }

      // Any validation error drops the whole definition, so not even yarn.resource-types is
      // emitted; the errors are only logged here.
      final List<MessageWithArgs> errors = YarnResourcesValidator.validateResourceTypes(userTypes, paramSpec);
      if (!errors.isEmpty()) {
        LOG.warn("Invalid resource types configuration: {}",
            errors.stream().map(I18n::t).collect(Collectors.joining("|")));
        return ImmutableList.of();
      }

      // NOTE: special handling for GPU / FPGA
      //
      // GPU & FPGA support is switched on by separate "enabled/disabled"
      // config params. The following code inserts these resources if they
      // aren't present explicitly.

      final List<ResourceType> combinedTypes =
          Lists.newArrayList(userTypes);

      // A user entry named yarn.io/gpu suppresses the automatic GPU type, so the user's unit,
      // minimum and maximum take precedence over ResourceType.forGPU().
      final boolean gpuDefined =
          userTypes.stream().anyMatch(r -> NMPlugins.GPU_PLUGIN.getConfigValue().equals(r.name));

      final boolean fpgaDefined =
          userTypes.stream().anyMatch(r -> NMPlugins.FPGA_PLUGIN.getConfigValue().equals(r.name));

      // ResourceManager and gateway configs must list a type if any NodeManager offers it, so they
      // look across all NodeManagers; every other role goes by its own setting.
      final boolean isSpecRole = ctx.getTypeEnum() == YarnServiceHandler.RoleNames.RESOURCEMANAGER ||
          ctx.getTypeEnum() == YarnServiceHandler.RoleNames.GATEWAY;

      final boolean gpuEnabledByConfig = isSpecRole
          ? anyGpuEnabled(ctx.getService())
          : isGpuEnabledForEntity(ctx.getConfigValueProvider());

      final boolean fpgaEnabledByConfig = isSpecRole
          ? anyFpgaEnabled(ctx.getService())
          : isFpgaEnabledForEntity(ctx.getConfigValueProvider());

      if (!gpuDefined && gpuEnabledByConfig) {
        combinedTypes.add(ResourceType.forGPU());
      }

      if (!fpgaDefined && fpgaEnabledByConfig) {
        combinedTypes.add(ResourceType.forFPGA());
      }

      return combinedTypes;
    }

    @Override
    protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx,
                                                   String propertyName) throws ConfigGenException {

      final List<ResourceType> resourceTypes =
          getCombinedResourceTypes(ctx);

      // Nothing is emitted when there are no types, whether none were configured or validation
      // failed.
      if (resourceTypes.isEmpty()) {
        return ImmutableList.of();
      }

      final List<EvaluatedConfig> generated = Lists.newArrayList();

      // Sorting by name keeps the value the same for the same set of types regardless of list
      // order, e.g. "yarn.io/gpu" and "a" give "a,yarn.io/gpu".
      final String typesDefinitionValue = resourceTypes
          .stream()
          .map(r -> r.name)
          .sorted()  // will stay stable between runs
          .collect(Collectors.joining(","));

      generated.add(new EvaluatedConfig("yarn.resource-types",
          typesDefinitionValue));

      // #emitMetadata controls generation of a more complete set of properties
      if (emitMetadata) {
        // For example, a type "yarn.io/gpu" with unit "u" and max 4 yields
        // yarn.resource-types.yarn.io/gpu.units=u and
        // yarn.resource-types.yarn.io/gpu.maximum-allocation=4; absent fields produce no property.
        final String pfx = "yarn.resource-types.";

        Function<ResourceType, Stream<EvaluatedConfig>> resourceMeta = r -> {
          final Stream.Builder<EvaluatedConfig> b = Stream.builder();
          if (StringUtils.isNotBlank(r.unit)) {
            b.add(new EvaluatedConfig(pfx + r.name + ".units", r.unit));
          }
          if (r.min != null) {
            b.add(new EvaluatedConfig(
                pfx + r.name + ".minimum-allocation", r.min.toString()));
          }
          if (r.max != null) {
            b.add(new EvaluatedConfig(
                pfx + r.name + ".maximum-allocation", r.max.toString()));
          }
          return b.build();
        };

        // Appends to the same list, so the metadata follows the yarn.resource-types entry.
        resourceTypes
            .stream()
            .flatMap(resourceMeta)
            .collect(Collectors.toCollection(() -> generated));
      }

      return generated;
    }
  }

  /**
   * Evaluator for configuring NM resources allocation.
   */
  public static class ResourcesAllocationEval extends AbstractGenericConfigEvaluator {

    /**
     * The property name is never read by evaluateConfig; the range only limits evaluation to
     * releases in RESOURCE_TYPES_SUPPORTED.
     */
    private static final RangeMap<Release, String> PROPERTIES =
        ImmutableRangeMap.of(
            YarnParams.RESOURCE_TYPES_SUPPORTED, "__placeholder__");

    private final NMResourceAllocationListParamSpec paramSpec;

    private final ResourceTypeListParamSpec psResourceTypes;

    public ResourcesAllocationEval(NMResourceAllocationListParamSpec paramSpec,
                                   ResourceTypeListParamSpec psResourceTypes) {
      super(YarnResourcesEvaluators.NM_SET, PROPERTIES);
      this.paramSpec = paramSpec;
      this.psResourceTypes = psResourceTypes;
    }

    @Override
    protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx,
                                                   String propertyName) throws ConfigGenException {

      List<ResourceType> resourceTypes =
          ConfigEvaluatorHelpers.getParamSpecValue(ctx, psResourceTypes);

      List<NMResourceAllocation> allocations =
          ConfigEvaluatorHelpers.getParamSpecValue(ctx, paramSpec);

      // Without both a type definition and at least one allocation there is nothing to emit.
      if (allocations == null || allocations.isEmpty()
          || resourceTypes == null || resourceTypes.isEmpty()) {
        return ImmutableList.of();
      }

      for (NMResourceAllocation a : allocations) {
        a.validateForConfigGeneration();
      }

      final List<EvaluatedConfig> generated = Lists.newArrayList();

      // An allocation naming an undefined type, or a repeated allocation name, drops all
      // allocations; the errors are only logged.
      final List<MessageWithArgs> errors =
          YarnResourcesValidator.validateResourceAllocation(resourceTypes, allocations, psResourceTypes, paramSpec);

      if (!errors.isEmpty()) {
        LOG.warn("Invalid resource allocations configuration: {}",
            errors.stream().map(I18n::t).collect(Collectors.joining("|")));
        return ImmutableList.of();
      }

      // For example, an allocation yarn.io/gpu with value 2 yields
      // yarn.nodemanager.resource-type.yarn.io/gpu=2.
      allocations.stream().
          map(a -> new EvaluatedConfig(
              "yarn.nodemanager.resource-type." + a.name,
              Long.toString(a.value))).
          collect(Collectors.toCollection(() -> generated));

      return generated;
    }
  }
}
