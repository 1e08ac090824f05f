package com.wellerix.enterprise.config;

import java.util.Locale;

/**
 * Names of configuration templates (parameters) shared by several services.
 */
public class TemplateConstants {

  private TemplateConstants() {
  }

  /** Whether Hadoop's web servers of the service use TLS, e.g. "hdfs_hadoop_ssl_enabled". */
  public static String getHadoopSSLEnabledTemplateName(String serviceType) {
    return serviceType.toLowerCase(Locale.ENGLISH) + "_hadoop_ssl_enabled";
  }
}
