package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface ClassAndConfigsExtension extends DependencyExtension {

  String getClassName();

  List<ExtensionConfigEntry> getConfigs();
}
