package com.wellerix.server.web.cmf.charts.amon;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class represents a query to the Activity Monitoring Nozzle, into which the json
 * query
 * from the UI will be translated.
 */
public class AmonJsonQuery {
  /**
   * Fields are bound straight from the UI's json query. Linked sets keep first-seen order and drop
   * duplicate ids.
   */
  @JsonProperty
  @VisibleForTesting
  String serviceName = null;

  @JsonProperty
  @VisibleForTesting
  Set<String> activityIds = Sets.newLinkedHashSet();

  @JsonProperty
  @VisibleForTesting
  Set<Integer> activityMetricIds = Sets.newLinkedHashSet();

  @JsonProperty
  @VisibleForTesting
  Set<Integer> clusterMetricIds = Sets.newLinkedHashSet();

}
