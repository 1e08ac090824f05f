package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Validate a heap parameter (a parameter that dictates the heap size of a java process) against the total memory
 * configuration of some container.
 */
public class HeapSizeValidation extends AbstractValidator {

  /**
   * We issue a validation warning if the heap is configured to be over this percentage of the total container memory.
   */
  public static final double WARNING_THRESHOLD = 0.85;

  /**
   * Read in megabytes and converted to bytes by getTotalMemoryBytes.
   */
  protected final NumericParamSpec totalMemory;

  /**
   * Read in bytes and compared against the converted total directly.
   */
  protected final NumericParamSpec heapSize;

  /**
   * @param totalMemory The parameter that dictates the total memory of some container. In megabytes.
   * @param heapSize The parameter that dictates the java heap size of some java process that is being run in that
   * same container. In bytes.
   */
  public HeapSizeValidation(NumericParamSpec totalMemory, NumericParamSpec heapSize) {
    super(true, String.format("%s_%s_validator", heapSize.getTemplateName().toLowerCase(),
        totalMemory.getTemplateName().toLowerCase()));
    // Units are fixed here because the comparison below assumes megabytes on one side and bytes on
    // the other.
    Preconditions.checkArgument(totalMemory.getUnit() == ParamUnits.MEGABYTES);
    Preconditions.checkArgument(heapSize.getUnit() == ParamUnits.BYTES);
    this.totalMemory = totalMemory;
    this.heapSize = heapSize;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator.heap_size_validator.display_name",
        heapSize.getDisplayName());
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator.heap_size_validator.description",
        heapSize.getDisplayName(),
        totalMemory.getDisplayName());
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry srh, ValidationContext context) {

    // Get the configs and version under analysis.
    Release ver;
    Map<String, String> cfgs;
    // Role scope uses the role's own configs; group scope uses the group's configs. Any other
    // scope yields no result.
    if (context.getLevel() == Enums.ConfigScope.ROLE) {
      DbRole r = context.getRole();
      ver = r.getService().getServiceVersion();
      cfgs = r.getConfigsMap();
    } else if (context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP) {
      DbService svc = context.getService();
      ver = svc.getServiceVersion();
      cfgs = svc.getServiceConfigsMap(context.getRoleConfigGroup());
    } else {
      return Collections.emptyList();
    }

    // Extract the appropriate config values. Ignore ParamParseException.
    long pmemBytes;
    long heapBytes;
    try {
      // An unparsable or missing value on either parameter skips validation instead of reporting
      // an error.
      pmemBytes = getTotalMemoryBytes(cfgs, ver);
      heapBytes = heapSize.extractFromStringMap(cfgs, ver).longValue();
    } catch (ParamParseException e) {
      return Collections.emptyList();
    }

    // If we configure the java heap size to be too big relative to the memory allocated to its containing pod, issue
    // a warning.
    Validation v;
    // Example: 1024 MB total is 1073741824 bytes, so the threshold is about 912680550 bytes. A 1
    // GiB heap warns; a 900 MB heap passes.
    if (heapBytes > pmemBytes * WARNING_THRESHOLD) {
      v = Validation.warning(context,
              MessageWithArgs.of("message.heapSizeValidator.warning",
                  heapSize.getDisplayName(), String.valueOf(heapBytes), totalMemory.getDisplayName(),
                  String.valueOf(pmemBytes), String.valueOf(WARNING_THRESHOLD)));
    } else {
      v = Validation.check(context,
              MessageWithArgs.of("message.heapSizeValidator.check",
                  heapSize.getDisplayName(), totalMemory.getDisplayName(), String.valueOf(WARNING_THRESHOLD)));
    }

    return Collections.singleton(v);
  }

  /**
   * Get the total memory bytes configured for the pod containing the java process we are looking at.
   * The default implementation here uses the configured value of the totalMemory parameter directly, but subclasses
   * can override for custom logic for determining the memory available in the target java process' pod.
   *
   * @param cfgs The configurations to read.
   * @param ver The release to assume.
   * @return The memory in bytes available to the container running the java process we are concerned about.
   */
  protected long getTotalMemoryBytes(Map<String, String> cfgs, Release ver) throws ParamParseException {
    // 1048576 is 1024 * 1024, converting megabytes to bytes.
    return totalMemory.extractFromStringMap(cfgs, ver).longValue() * 1048576L;
  }
}
