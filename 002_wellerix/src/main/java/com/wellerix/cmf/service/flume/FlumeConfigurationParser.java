package com.wellerix.cmf.service.flume;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.flume.conf.FlumeConfiguration;

/**
 * Reads a flume.conf, given as Java properties, with the Flume configuration parser. Keys have the
 * form "agent.component...", so the agent names are the key parts before the first dot.
 */
public class FlumeConfigurationParser {

  private FlumeConfigurationParser() {
  }

  /**
   * Parses the properties into a Flume configuration. Faults of the text are not thrown: they are
   * held by the result as its configuration errors, and by each component.
   */
  public static FlumeConfiguration parseConfiguration(Properties properties) {
    Map<String, String> map = Maps.newLinkedHashMap();
    for (Map.Entry<Object, Object> e : properties.entrySet()) {
      map.put(e.getKey().toString(), e.getValue().toString());
    }
    return new FlumeConfiguration(map);
  }

  /**
   * The agent names that the keys name, in key order. A key without an agent part (no dot, or a
   * leading dot) names no agent.
   */
  public static Set<String> getAgentNamesFromProperties(Properties properties) {
    Set<String> names = Sets.newLinkedHashSet();
    for (String key : properties.stringPropertyNames()) {
      int dot = key.indexOf('.');
      if (dot > 0) {
        names.add(key.substring(0, dot));
      }
    }
    return names;
  }
}
