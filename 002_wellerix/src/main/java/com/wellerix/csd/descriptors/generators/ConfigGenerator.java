package com.wellerix.csd.descriptors.generators;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Set;

/**
 * A configuration file generated for a role's process. The "configFormat" property of the JSON
 * object names the format.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY,
    property = "configFormat")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ConfigGenerator.HadoopXMLGenerator.class, name = "hadoop_xml"),
    @JsonSubTypes.Type(value = ConfigGenerator.PropertiesGenerator.class, name = "properties"),
    @JsonSubTypes.Type(value = ConfigGenerator.GFlagsGenerator.class, name = "gflags"),
    @JsonSubTypes.Type(value = ConfigGenerator.JinjaGenerator.class, name = "jinja")
})
public interface ConfigGenerator {

  interface HadoopXMLGenerator extends ConfigGenerator {
  }

  interface PropertiesGenerator extends ConfigGenerator {
  }

  interface GFlagsGenerator extends ConfigGenerator {
  }

  /** A file made from a template in the CSD's aux directory. */
  interface JinjaGenerator extends ConfigGenerator {

    String getTemplate();
  }

  /** The name of the file, relative to the process directory. */
  String getFilename();

  /** Parameters written to the file; all when null. */
  Set<String> getIncludedParams();

  Set<String> getExcludedParams();

  List<ConfigEntry> getAdditionalConfigs();

  List<KerberosPrincipalConfigEntry> getKerberosPrincipals();

  /** True when the file may be refreshed without restarting the role. */
  boolean isRefreshable();
}
