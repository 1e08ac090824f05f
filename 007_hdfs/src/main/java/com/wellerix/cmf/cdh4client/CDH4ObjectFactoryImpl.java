package com.wellerix.cmf.cdh4client;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * The CDH4 object factory of this client library; its clients build their Hadoop configuration
 * through it.
 */
public class CDH4ObjectFactoryImpl {

  /**
   * Copies every map entry into a new Configuration. With loadDefaults false, only the map's
   * values are present; with true, the default resources are loaded too, and map entries override
   * them.
   */
  public static Configuration convertMapToHadoopConf(ImmutableMap<String, String> conf,
      boolean loadDefaults) {
    Configuration hadoopConf = new Configuration(loadDefaults);
    for (Map.Entry<String, String> entry : conf.entrySet()) {
      hadoopConf.set(entry.getKey(), entry.getValue());
    }
    return hadoopConf;
  }
}
