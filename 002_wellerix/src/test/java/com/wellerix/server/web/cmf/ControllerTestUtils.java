package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

/**
 * Contains utility functions to help write Controller tests.
 *
 */
public class ControllerTestUtils extends BaseTest {
  /**
   * Constructs a Map for use as a set of request params
   * based on the given AutoConfigs (and any
   * values in them), the given parameter names, and (defaults for
   * any unspecified required parameters).
   */
  static Map<String, String[]> getRequestParams(List<AutoConfig> autoConfigs,
                                                List<String> excludedParams,
                                                Release cdhVersion) {
    // A multimap keeps every value per name, so an AutoConfig name that appears twice yields a
    // multi-valued request parameter, like repeated query keys.
    Multimap<String, String> multimap = ArrayListMultimap.create();
    for (AutoConfig ac : autoConfigs) {
      String newValue = ac.getNewValue();
      // Only required parameters get a filler value; an optional one with no new value is still
      // sent, carrying null or the empty string.
      if (Strings.isNullOrEmpty(newValue) && ac.getParamSpec().isRequired(cdhVersion)) {
        newValue = "autovalue";
      }
      multimap.put(ac.getName(), newValue);
    }
    // Excluded names are still present in the request, each with a dummy value, so the controller
    // sees the key; the value is never meant to be read.
    for (String excludedParam : excludedParams) {
      multimap.put(excludedParam, "doesnotmatter");
    }

    // Converts to the servlet-style shape, one String array per name; two values under one name
    // become a two-element array.
    Map<String, String[]> convertedRequestParams = Maps.newHashMap();
    for (String e : multimap.keySet()) {
      convertedRequestParams.put(e, multimap.get(e).toArray(new String[0]));
    }
    return convertedRequestParams;
  }

  /**
   * Takes a map of request params and replaces
   * values in it with what is found in the given map.
   *
   * To wit: the value of any entry in this map whose key has a third
   * dot-separated part matching a key in the substitutions map will be replaced.
   */
  static void substituteAutoConfigs(Map<String, String[]> params,
                                    Map<String, String> substitutions) {
    // Replacing the value of an existing key does not change the key set, so writing into params
    // while iterating over its keys is allowed here.
    for (String acName : params.keySet()) {
      // For a name such as "a.b.heapsize", parts[2] is "heapsize"; names with fewer than three
      // parts are left untouched.
      String[] parts = acName.split("\\.");
      if (parts.length < 3) {
        continue;
      }
      String key = parts[2];
      // If several substitutions matched one key, the last one would win, but map keys are unique
      // so at most one matches.
      for (Map.Entry<String, String> e : substitutions.entrySet()) {
        if (key.equals(e.getKey())) {
          params.put(acName, new String[] {e.getValue() });
        }
      }
    }
  }

  /**
   * Returns a trivial assignment of roles to hosts for HDFS
   */
  static List<String> getHdfsRoleTypeHostIds(List<DbHost> hosts) {
    // Needs at least four hosts; fewer throws IndexOutOfBoundsException. Each entry has the form
    // role name, dash, host id.
    List<String> roleTypeHostIds = Lists.newLinkedList();
    roleTypeHostIds.add(HdfsServiceHandler.RoleNames.NAMENODE.toString() + "-" +
        hosts.get(0).getId());
    roleTypeHostIds.add(HdfsServiceHandler.RoleNames.DATANODE.toString() + "-" +
        hosts.get(1).getId());
    roleTypeHostIds.add(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.toString() + "-" +
        hosts.get(2).getId());
    roleTypeHostIds.add(HdfsServiceHandler.RoleNames.BALANCER.toString() + "-" +
        hosts.get(3).getId());
    return roleTypeHostIds;
  }

  /**
   * Returns a trivial assignment of roles to hosts for MapReduce
   */
  static List<String> getMRRoleTypeHostIds(List<DbHost> hosts) {
    // Needs at least two hosts: JobTracker on the first, TaskTracker on the second.
    List<String> roleTypeHostIds = Lists.newLinkedList();
    roleTypeHostIds.add(MapReduceServiceHandler.RoleNames.JOBTRACKER.toString() + "-" +
        hosts.get(0).getId());
    roleTypeHostIds.add(MapReduceServiceHandler.RoleNames.TASKTRACKER.toString() + "-" +
        hosts.get(1).getId());
    return roleTypeHostIds;
  }

  /**
   * Returns a trivial assignment of roles to hosts for HUE
   */
  static List<String> getHueRoleTypeHostIds(List<DbHost> hosts) {
    List<String> roleTypeHostIds = Lists.newLinkedList();
    // Every Hue role type goes to the first host, so adding a role type to the enum adds an entry
    // here without any change.
    HueServiceHandler.RoleNames roleTypes[] = HueServiceHandler.RoleNames.values();
    for (int i = 0; i < roleTypes.length; i++) {
      roleTypeHostIds.add(roleTypes[i].toString() + "-" + hosts.get(0).getId());
    }
    return roleTypeHostIds;
  }

  /**
   * Finds the ID of the first service with the given type
   */
  static long findServiceId(String serviceType) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is read-only and rolled back, so lookups never change test data; close
      // runs even if no service matches.
      cmfEM.beginForRollbackAndReadonly();
      // Throws IndexOutOfBoundsException when no service of this type exists.
      return cmfEM.findServicesByType(serviceType).get(0).getId();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Finds the heapsize of the NN. Tries looking for an explicit
   * value. Otherwise resorts to default value.
   */
  static String getNNHeap() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService hdfs = cmfEM.findServiceByName("hdfs");
      // An explicit value on the NameNode base role config group wins; otherwise the default for
      // the service's own version is returned.
      DbConfig config = hdfs.getServiceConfig(
          hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.NAMENODE.name()),
          HdfsParams.NAMENODE_HEAPSIZE.getTemplateName());
      if (config != null) {
        return config.getValue();
      }

      return HdfsParams.NAMENODE_HEAPSIZE.getDefaultValue(hdfs.getServiceVersion()).toString();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Finds the heapsize of the JT. Tries looking for an explicit
   * value. Otherwise resorts to default value.
   */
  static String getJTHeap() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService mr = cmfEM.findServiceByName("mapreduce");
      // Same lookup order as getNNHeap: explicit JobTracker base-group value first, then the
      // version default.
      DbConfig config = mr.getServiceConfig(
          mr.getBaseRoleConfigGroup(MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
          MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE.getTemplateName());
      if (config != null) {
        return config.getValue();
      }

      return MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE.getDefaultValue(mr.getServiceVersion()).toString();
    } finally {
      cmfEM.close();
    }
  }
}
