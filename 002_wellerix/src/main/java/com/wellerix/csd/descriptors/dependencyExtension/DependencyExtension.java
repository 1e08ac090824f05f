package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Configuration that a service gets from a service it depends on. The "type" property of the JSON
 * object names the kind of extension.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = LineageExtension.class, name = "lineage"),
    @JsonSubTypes.Type(value = ClassAndConfigsExtension.class, name = "classAndConfigs"),
    @JsonSubTypes.Type(value = ClusterInfoExtension.class, name = "clusterInfo"),
    @JsonSubTypes.Type(value = RangerPluginExtension.class, name = "rangerPlugin"),
    @JsonSubTypes.Type(value = KafkaDependencyExtension.class, name = "kafkaDependency"),
    @JsonSubTypes.Type(value = AtlasDependencyExtension.class, name = "atlasDependency")
})
public interface DependencyExtension {

  /** How the service that supplies the extension is found. */
  enum LookupStrategy {
    DEPENDENCY_CHAIN,
    LOCAL_OR_DATA_CONTEXT,
    INVERTED_DEPENDENCY_CHAIN
  }

  LookupStrategy DEFAULT_LOOKUP_STRATEGY = LookupStrategy.DEPENDENCY_CHAIN;

  /** Which extension this is, for example "ranger_plugin". */
  String getExtensionId();
}
