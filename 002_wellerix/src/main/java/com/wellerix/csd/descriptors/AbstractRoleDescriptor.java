package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.parameters.BasicParameter;

import java.util.List;

/**
 * What daemon roles and the gateway role have in common.
 */
public interface AbstractRoleDescriptor {

  List<BasicParameter<?>> getParameters();

  ConfigWriter getConfigWriter();

  List<DependencyExtension> getDependencyExtensions();
}
