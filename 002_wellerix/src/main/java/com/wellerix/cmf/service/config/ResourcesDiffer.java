/*
 * Decides whether a process's declared resources differ from a recalculated version, and renders
 * any difference as a text diff. isStale sorts each process's resources into a multimap keyed by
 * resource kind, with a dynamic_ prefix on dynamic resources, and compares the two groupings. diff
 * calls isStale first and, only when the pair is stale, builds one ConfigDiff from the two
 * resource lists written one per line. Both helpers are package-visible for tests.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

/**
 * Compare two DbProcesses encoded with resource information.
 */
public class ResourcesDiffer implements ProcessDiffer {
  /**
   * Marks dynamic resource kinds in the grouping keys; isStale checks only that such kinds exist
   * on both sides, never their values.
   */
  private static final String DYNAMIC_PREFIX = "dynamic_";

  @VisibleForTesting
  static final String LABEL_KEY = "label.staleness.systemResources";

  private static final Joiner NEW_LINE_JOINER = Joiner.on('\n');
  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  @Override
  public ConfigStalenessStatus isStale(DaemonRoleHandler rh, DbRole role,
                                       DbProcess currentProcess,
                                       DbProcess recalculatedProcess) {
    // Grouping into sets drops order and duplicates, so reordering the same resources, or
    // repeating one, never makes the process stale.
    Multimap<String, String> oldResources =
        getResourcesByType(currentProcess.getResources());
    Multimap<String, String> newResources =
        getResourcesByType(recalculatedProcess.getResources());

    // It's checking to see if the key values are the same. If they don't match,
    // then that means that the resources has a different type.
    if (!oldResources.keySet().equals(newResources.keySet())) {
      // A kind present on only one side, including a dynamic kind that appears or vanishes, is
      // stale without any look at values.
      return ConfigStalenessStatus.STALE;
    }

    /*
     * Checking to see that the different types have the same value.
     */
    for (String key : oldResources.keySet()) {
      // Dynamic kinds are skipped here: old dynamic_cpu {a} against new dynamic_cpu {b} is still
      // FRESH, because only the key sets were compared above.
      if (key.startsWith(DYNAMIC_PREFIX)) {
        continue;
      }

      Collection<String> oldRecords = oldResources.get(key);
      Collection<String> newRecords = newResources.get(key);

      // A HashMultimap returns sets, so this is set equality of the toString forms; {x, y} equals
      // {y, x}.
      if (!oldRecords.equals(newRecords)) {
        return ConfigStalenessStatus.STALE;
      }
    }
    return ConfigStalenessStatus.FRESH;
  }

  @Override
  public List<ConfigDiff> diff(DaemonRoleHandler rh, DbRole role,
                               DbProcess currentProcess,
                               DbProcess recalculatedProcess) {
    // Reusing isStale keeps diff consistent with staleness: a FRESH pair yields an empty list even
    // when the serialized text would differ, as with a reorder or a changed dynamic value.
    if (isStale(rh, role, currentProcess, recalculatedProcess) ==
        ConfigStalenessStatus.FRESH) {
      return ImmutableList.of();
    }

    // Get the resources for the current process and the newly-generated
    // process.
    String serializedOldResources =
      getResourcesAsString(currentProcess.getResources());

    // Unlike the grouping, this text keeps list order and dynamic entries, so a stale diff can
    // also show lines that did not cause staleness; an empty list serializes to an empty string.
    String serializedNewResources =
      getResourcesAsString(recalculatedProcess.getResources());

    // The same localized label names the ConfigDiff and is passed to the diff generator.
    String label = I18n.t(LABEL_KEY);
    ConfigDiff configDiff = ConfigDiff.of(
      label,
      DIFF_HELPER.generateDiff(label, serializedOldResources,
                               serializedNewResources));
    return ImmutableList.of(configDiff);
  }

  @VisibleForTesting
  Multimap<String, String> getResourcesByType(List<ResourceUnion> resources) {
    Multimap<String, String> resourcesByType = HashMultimap.create();

    for (ResourceUnion ru : resources) {
      // This prepends a "dynamic_" to the keys of the resources map to
      // differentiate between dynamic and static fields.
      String keyPrefix = ru.getDynamic() ? DYNAMIC_PREFIX : "";

      // Fields are tested in a fixed order and only the first non-null one is recorded, so each
      // union adds one entry; a union with none set throws a RuntimeException out of isStale and
      // diff.
      if (ru.getDirectory() != null) {
        resourcesByType.put(keyPrefix + "directory", ru.getDirectory().toString());
      } else if (ru.getFile() != null) {
        resourcesByType.put(keyPrefix + "file", ru.getFile().toString());
      } else if (ru.getTcpListen() != null) {
        resourcesByType.put(keyPrefix + "tcp", ru.getTcpListen().toString());
      } else if (ru.getCpu() != null) {
        resourcesByType.put(keyPrefix + "cpu", ru.getCpu().toString());
      } else if (ru.getNamedCpu() != null) {
        resourcesByType.put(keyPrefix + "named_cpu", ru.getNamedCpu().toString());
      } else if (ru.getIo() != null) {
        resourcesByType.put(keyPrefix + "io", ru.getIo().toString());
      } else if (ru.getMemory() != null) {
        resourcesByType.put(keyPrefix + "memory", ru.getMemory().toString());
      } else if (ru.getRlimits() != null) {
        resourcesByType.put(keyPrefix + "rlimits", ru.getRlimits().toString());
      } else if (ru.getContents() != null) {
        resourcesByType.put(keyPrefix + "contents", ru.getContents().toString());
      } else if (ru.getInstall() != null) {
        resourcesByType.put(keyPrefix + "install",ru.getInstall().toString());
      } else if (ru.getNamedResource() != null) {
        resourcesByType.put(keyPrefix + "named_resource",
                            ru.getNamedResource().toString());
      } else if (ru.getCustomResource() != null) {
        resourcesByType.put(keyPrefix + "custom_resource",
                            ru.getCustomResource().toString());
      } else {
        // Did we forget to update this check now that the ResourceUnion has
        // a new optional field?
        throw new RuntimeException(
            "Encountered an unknown resource while checking process " +
            "staleness: " + ru.toString());
      }
    }
    return resourcesByType;
  }

  @VisibleForTesting
  String getResourcesAsString(List<ResourceUnion> resources) {
    List<String> resourcesAsJson = Lists.newArrayList();
    for (ResourceUnion ru : resources) {
      resourcesAsJson.add(ru.toString());
    }
    return NEW_LINE_JOINER.join(resourcesAsJson);
  }
}
