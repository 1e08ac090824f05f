/*
 * Turns a configuration map into resource protos for CPU shares, IO weight and memory limits. Each
 * is added only when its parameter is present, in that order. The memory entry needs both soft and
 * hard limits; supplying only one throws IllegalStateException.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class ResourceManagementUtils {

  /**
   * Converts the given configuration data into resource protos. Can return an
   * empty list.
   */
  public static List<ResourceUnion> makeResources(Map<String, Object> configData) {
    List<ResourceUnion> resources = Lists.newArrayList();

    // A null from extract means the parameter is not in the map, and that resource is skipped.
    Long shares = ResourceManagementParams.CPU_SHARES
        .extract(configData);
    if (shares != null) {
      resources.add(ResourcesUtil.newCPUResource(shares));
    }

    Long weight = ResourceManagementParams.IO_WEIGHT.extract(configData);
    if (weight != null) {
      resources.add(ResourcesUtil.newIOResource(weight));
    }

    Long softLimit = ResourceManagementParams.MEMORY_SOFT_LIMIT
        .extract(configData);
    Long hardLimit = ResourceManagementParams.MEMORY_HARD_LIMIT
        .extract(configData);
    // Both memory limits must be set, or neither
    Preconditions.checkState((softLimit != null) == (hardLimit != null));

    // After the check above, a non-null hard limit guarantees a non-null soft limit.
    if (hardLimit != null) {
      resources.add(ResourcesUtil.newMemoryResource(softLimit, hardLimit));
    }

    return resources;
  }
}
