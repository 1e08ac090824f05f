package com.wellerix.csd.descriptors;

import java.util.List;

/**
 * A kind of entity that metrics are collected for, defined by a CSD.
 */
public interface MetricEntityTypeDescriptor {

  String getName();

  String getLabel();

  String getLabelPlural();

  String getDescription();

  String getNameForCrossEntityAggregateMetrics();

  /** The attributes that build the name of an entity of this type, in order. */
  List<String> getEntityNameFormat();

  /** A format, with attribute names in braces, for the label of an entity. */
  String getEntityLabelFormat();

  List<String> getParentMetricEntityTypeNames();

  List<String> getImmutableAttributeNames();

  List<String> getMutableAttributeNames();

  List<MetricDescriptor> getMetricDefinitions();
}
