/*
 * Warns when the memory that roles on a host are configured to use exceeds a configured fraction
 * of the host's physical memory. It runs only at host scope. It reports nothing if the physical
 * memory is still unknown or the threshold cannot be parsed. It sums the memory resources that
 * each role's handler computes and compares that sum to total times threshold. It returns one
 * warning or one check.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;

import java.util.Collection;
import java.util.Collections;

public class MemoryOvercommittedValidator extends AbstractValidator {
  /**
   * Fraction of physical memory that allocations may reach before a warning, read from the host's
   * own configs.
   */
  private static final DoubleParamSpec PS =
      HostParams.MEMORY_OVERCOMMITTED_VALIDATOR_THRESHOLD;

  /**
   * Used only as a message argument, rendered by Double.toString as "1.3".
   */
  private final static double REQUIRED_SWAP_FACTOR = 1.3;

  public MemoryOvercommittedValidator() {
    super(true, "memory_overcommitted_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.HOST) {
      return Collections.emptyList();
    }
    DbHost host = context.getHost();
    Long totalBytes = host.getTotalPhysMemBytes();
    if (totalBytes == null) {
      // The physical memory of the host is not known yet.
      return Collections.emptyList();
    }
    double threshold;
    try {
      threshold = PS.extractFromStringMapNoVersion(host.getConfigsMap());
    } catch (ParamParseException ex) {
      return Collections.emptyList();
    }
    // Attaches the threshold parameter and its raw host value to the context, so the resulting
    // validation points at that setting.
    context = context.detail(PS, host.getConfig(PS.getTemplateName()));

    // A role may report several memory resources, and all of them are added into this long.
    long allocatedBytes = 0;
    for (DbRole role: host.getRoles()) {
      RoleHandler rh = shr.getRoleHandler(role);
      HostResources resources = rh.computeHostResources(role);
      for (HostResources.MemoryResource memory: resources.getMemory()) {
        allocatedBytes += memory.getBytes();
      }
    }
    Validation v;
    // Example: total 64 GiB with threshold 0.8 gives a limit of 51.2 GiB, so allocating 56 GiB
    // triggers the warning. The fourth message argument is total times (1 - threshold), here 12.8
    // GiB.
    if (((double)totalBytes) * threshold < allocatedBytes) {
      v =
        Validation.warning(
            context,
            MessageWithArgs.of(
                "message.memoryOvercommittedValidator.warning",
                host.getName(),
                Humanize.humanizeBytes(allocatedBytes),
                Humanize.humanizeBytes(totalBytes),
                Humanize.humanizeBytes((long)((double)totalBytes * (1 - threshold))),
                Double.toString(REQUIRED_SWAP_FACTOR)));
    } else {
      // Allocated memory is within the threshold.
      v = Validation.check(context,
          MessageWithArgs.of("message.memoryOvercommittedValidator.check",
          host.getName()));
    }
    return Collections.singleton(v);
  }
}
