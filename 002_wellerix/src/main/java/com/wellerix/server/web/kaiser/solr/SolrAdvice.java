package com.wellerix.server.web.kaiser.solr;

import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

/**
 * Registry of health advice for Solr tests, keyed by each test descriptor's unique name. Solr has
 * only common tests (its servers' health and the Solr server's role tests), whose advice
 * {@code AdviceMap} builds for every service and role type; so this map has no entry of its own.
 */
public class SolrAdvice {

  public static final ImmutableMap<String, HealthAdvice> all = ImmutableMap.of();

}
