package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface ClassAndConfigsExtension extends DependencyExtension {

  String getClassName();

  /** The id the extension is registered under; blank means one is generated. */
  String getName();

  /** Extra classpath of the class, if any. */
  String getClasspath();

  List<ExtensionConfigEntry> getConfigs();
}
