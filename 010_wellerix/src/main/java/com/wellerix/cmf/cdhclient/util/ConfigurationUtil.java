package com.wellerix.cmf.cdhclient.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The configuration resources that the oldest (CDH3) client factories register as default
 * resources of Hadoop's Configuration. Hadoop 0.20 only adds the core resources by itself; the
 * HDFS and MapReduce ones are added when their classes load, so the factories add them all, in
 * Hadoop's order, each site file after its defaults so that it overrides them.
 */
public class ConfigurationUtil {

  private static final List<String> DEFAULT_RESOURCES = ImmutableList.of(
      "core-default.xml",
      "core-site.xml",
      "hdfs-default.xml",
      "hdfs-site.xml",
      "mapred-default.xml",
      "mapred-site.xml");

  private static final List<String> SITE_FILES = ImmutableList.of(
      "core-site.xml",
      "hdfs-site.xml",
      "mapred-site.xml");

  private ConfigurationUtil() {
  }

  public static List<String> getDefaultResources() {
    return DEFAULT_RESOURCES;
  }

  /**
   * The site files of one client context: the files of the same names in the resource folder
   * named by the context key. They are added after the defaults, so they override them.
   */
  public static List<String> getResourcesForContext(String contextKey) {
    Preconditions.checkArgument(contextKey != null && !contextKey.isEmpty(),
        "Context key cannot be null or empty");
    ImmutableList.Builder<String> resources = ImmutableList.builder();
    for (String file : SITE_FILES) {
      resources.add(contextKey + "/" + file);
    }
    return resources.build();
  }
}
