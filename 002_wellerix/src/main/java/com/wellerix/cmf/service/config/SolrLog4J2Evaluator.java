package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;

/**
 * Log4j 2 settings of Solr: the release from which the Solr server and gateway are configured
 * through log4j2.properties instead of log4j.properties (the Solr 7.1.1 upgrade comments out the
 * old log4j safety valves).
 */
public final class SolrLog4J2Evaluator {

  public static final Release FIRST_CDH_VERSION_TO_USE_LOG4J2_FOR_SOLR = CdhReleases.CDH7_1_1;

  private SolrLog4J2Evaluator() {
  }
}
