package com.wellerix.cmon.kaiser.solr;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the Solr health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class SolrThresholdConstants {

  public static final double SOLR_CORE_STATUS_COLLECTION_CRITICAL_DEFAULT = -1.0;

  public static final DualThreshold.Relation SOLR_CORE_STATUS_COLLECTION_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String SOLR_CORE_STATUS_COLLECTION_THRESHOLDS_NAME =
      "solr_core_status_collection_thresholds";

  public static final double SOLR_CORE_STATUS_COLLECTION_WARNING_DEFAULT = -2.0;

  private SolrThresholdConstants() {
  }
}
