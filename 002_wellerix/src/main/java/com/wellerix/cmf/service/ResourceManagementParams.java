/*
 * Defines the cgroup resource management parameters. Each setting pairs a ParamSpecId with a
 * factory that returns a new, preconfigured builder, which callers can refine before building.
 * Each builder sets the i18n prefix, template name, display group, bounds and default. The ids are
 * grouped into service, role and host sets, and the host enable flag is built eagerly as a
 * finished spec. ParamAndHandlers ties a spec to either a service type or a multimap of role
 * handlers.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

/**
 * <p>
 * Resource Management config - cgroups based resource isolation, the parameters of
 * which can be configured from the UI.
 */
public class ResourceManagementParams {

  public static final String RM_DISPLAY_GROUP = "config.common.rm.display_group";

  public static final ParamSpecId<NumericParamSpec> CPU_SHARES = ParamSpecId.of("rm_cpu_shares");

  /**
   * Default is 1024 shares, allowed from 2 up to 256 * 1024 = 262144. Changes don't raise the
   * config generation.
   */
  public static NumericParamSpec.Builder<?> cpuShares() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.rm_cpu_shares")
        .templateName(CPU_SHARES.getTemplateName())
        .displayGroupKey(RM_DISPLAY_GROUP)
        .required(true)
        .defaultValue(1024L)
        .min(2L)
        .max(256L * 1024L)
        .changesIncreaseConfigGeneration(false)
        .supportedVersions("cpu.shares")
        .autoConfigWizard(AutoConfigWizard.RM);
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // Memory isolation is specified in terms of soft and hard limits. A value of -1
  // means no limit.
  //
  public static final ParamSpecId<NumericParamSpec> MEMORY_SOFT_LIMIT =
      ParamSpecId.of("rm_memory_soft_limit");
  /**
   * The value is in megabytes, so 512 means 512 MB, with -1 as the floor. Unlike the hard limit,
   * it is not tied to the RM auto-config wizard.
   */
  public static NumericParamSpec.Builder<?> memorySoftLimit() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.rm_memory_soft_limit")
        .templateName(MEMORY_SOFT_LIMIT.getTemplateName())
        .displayGroupKey(RM_DISPLAY_GROUP)
        .required(true)
        .defaultValue(-1L)
        .min(-1L)
        .max(Long.MAX_VALUE)
        .units(ParamUnits.MEGABYTES)
        .supportedVersions("memory.soft_limit_in_bytes");
  }

  public static final ParamSpecId<NumericParamSpec> MEMORY_HARD_LIMIT =
      ParamSpecId.of("rm_memory_hard_limit");
  /**
   * It has the same -1..Long.MAX_VALUE range and megabyte units as the soft limit, but this one
   * takes part in the RM auto-config wizard.
   */
  public static final NumericParamSpec.Builder<?> memoryHardLimit() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.rm_memory_hard_limit")
        .templateName(MEMORY_HARD_LIMIT.getTemplateName())
        .displayGroupKey(RM_DISPLAY_GROUP)
        .required(true)
        .defaultValue(-1L)
        .min(-1L)
        .max(Long.MAX_VALUE)
        .units(ParamUnits.MEGABYTES)
        .supportedVersions("memory.limit_in_bytes")
        .autoConfigWizard(AutoConfigWizard.RM);
  }

  public static final ParamSpecId<NumericParamSpec> IO_WEIGHT = ParamSpecId.of("rm_io_weight");
  /**
   * The default of 500 sits inside the allowed 100 to 1000 range. Changes don't raise the config
   * generation.
   */
  public static NumericParamSpec.Builder<?> ioWeight() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.rm_io_weight")
        .templateName(IO_WEIGHT.getTemplateName())
        .displayGroupKey(RM_DISPLAY_GROUP)
        .required(true)
        .defaultValue(500L)
        .min(100L)
        .max(1000L)
        .changesIncreaseConfigGeneration(false)
        .supportedVersions("blkio.weight")
        .autoConfigWizard(AutoConfigWizard.RM);
  }

  // Custom cgroup resource settings.
  public static final ParamSpecId<StringParamSpec> CUSTOM_RESOURCES =
      ParamSpecId.of("rm_custom_resources");

  /**
   * The value must be whitespace-separated name:value tokens, e.g. "a:b c:d". The soft pattern
   * also needs, after the colon and any slashes, a letter followed by at least one more character.
   * So "x:123" passes the hard pattern but fails the soft one, which is tied to the
   * soft_conform_msg key.
   */
  public static StringParamSpec.Builder<?> customResources() {
    // It is held in a local because the prefix is used both for the builder and for building the
    // soft-conform message key.
    String CUSTOM_RESOURCES_I18_PREFIX = "config.common.rm_custom_resources";
    return StringParamSpec.builder()
        .i18nKeyPrefix(CUSTOM_RESOURCES_I18_PREFIX)
        .templateName(CUSTOM_RESOURCES.getTemplateName())
        .displayGroupKey(RM_DISPLAY_GROUP)
        .required(false)
        .supportedVersions("custom.cgroups")
        // allow only name:value or blank space
        .conformRegex("\\s*(\\S+:\\S+|\\s+)+")
        .softConformRegex(
            "\\s*(\\S+:/*[a-zA-Z]\\S+|\\s+)+",
            CUSTOM_RESOURCES_I18_PREFIX + ".soft_conform_msg")
        .changesIncreaseConfigGeneration(true);
  }

  // Whether resource management is enabled on the host.
  public static final BooleanParamSpec ENABLED = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.host.rm_enabled")
      .templateName("rm_enabled")
      .displayGroupKey(RM_DISPLAY_GROUP)
      .required(true)
      .defaultValue(false)
      .changesIncreaseConfigGeneration(false)
      .authority("ROLE_ADMIN")
      .build();

  public static final ParamSpecId<NumericParamSpec> LAST_ALLOCATION_PERCENTAGE =
      ParamSpecId.of("rm_last_allocation_percentage");
  /**
   * This hidden value has no display group, default or bounds, and "na" as its i18n prefix. It is
   * listed among the service params.
   */
  public static NumericParamSpec.Builder<?> lastAllocationPercentage() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("na")
        .templateName(LAST_ALLOCATION_PERCENTAGE.getTemplateName())
        .hidden(true);
  }

  public static final ParamSpecId<BooleanParamSpec> DIRTY = ParamSpecId.of("rm_dirty");
  /**
   * This hidden service-level flag defaults to false.
   */
  public static BooleanParamSpec.Builder<?> dirty() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("na")
        .templateName(DIRTY.getTemplateName())
        .defaultValue(false)
        .hidden(true);
  }

  /**
   * These are the ids of the hidden service-level bookkeeping params.
   */
  public static final ImmutableSet<ParamSpecId<?>> SERVICE_PARAMS =
      ImmutableSet.<ParamSpecId<?>>of(
          LAST_ALLOCATION_PERCENTAGE,
          DIRTY);

  /**
   * These are the ids of the per-role isolation settings whose builders are defined above.
   */
  public static final ImmutableSet<ParamSpecId<?>> ROLE_PARAMS =
      ImmutableSet.<ParamSpecId<?>>of(
          CPU_SHARES,
          IO_WEIGHT,
          MEMORY_SOFT_LIMIT,
          MEMORY_HARD_LIMIT,
          CUSTOM_RESOURCES);

  /**
   * This set holds finished specs rather than ids, since ENABLED is built eagerly.
   */
  public static final ImmutableSet<ParamSpec<?>> HOST_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
          ENABLED);

  /**
   * Utility class used to get dynamic information about the resource management
   * params.
   */
  public static class ParamAndHandlers {
    /**
     * The spec that the service type or role handlers are paired with.
     */
    private final ParamSpec<?> ps;
    /**
     * Non-null only when built through the service-type constructor.
     */
    private final String serviceType;
    /**
     * Non-null only when built through the role-handler constructor. Because both public
     * constructors null out the other field, exactly one of the two is set.
     */
    private final Multimap<ServiceHandler, RoleHandler> roleHandlers;

    public ParamAndHandlers(
        ParamSpec<?> ps,
        Multimap<ServiceHandler, RoleHandler> roleHandlers) {
      this(
          ps,
          null,
          Preconditions.checkNotNull(roleHandlers));
    }

    public ParamAndHandlers(
        ParamSpec<?> ps,
        String serviceType) {
      this(
          ps,
          Preconditions.checkNotNull(serviceType),
          null);
    }

    private ParamAndHandlers(
        ParamSpec<?> ps,
        String serviceType,
        Multimap<ServiceHandler, RoleHandler> roleHandlers) {
      // This rejects the case where both the service type and the role handlers are given.
      Preconditions.checkArgument(serviceType == null || roleHandlers == null);
      this.ps = ps;
      this.serviceType = serviceType;
      this.roleHandlers = roleHandlers;
    }

    public ParamSpec<?> getParamSpec() {
      return ps;
    }
    public Multimap<ServiceHandler, RoleHandler> getRoleHandlers() {
      return roleHandlers;
    }
    public String getServiceType() {
      return serviceType;
    }
  }

}
