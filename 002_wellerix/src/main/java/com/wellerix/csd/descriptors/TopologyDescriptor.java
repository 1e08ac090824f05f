package com.wellerix.csd.descriptors;

import java.util.List;

/**
 * How many roles of a type a service may have, and where they may be placed.
 */
public interface TopologyDescriptor {

  Integer getMinInstances();

  Integer getMaxInstances();

  Integer getSoftMinInstances();

  Integer getSoftMaxInstances();

  Boolean getRequiresOddNumberOfInstances();

  List<PlacementRuleDescriptor> getPlacementRules();
}
