package com.wellerix.server.web.cmf.search;

/**
 * An enumeration of the entities that can be searched for.
 */
public enum SearchEntityType {
  /**
   * The names are indexed as the category and read back with valueOf, so renaming a constant
   * breaks lookups of documents already indexed.
   */
  GLOBAL, SERVICE, ROLE, CONFIG, HOST, METRIC, LINK, COMMAND, CHART, CLUSTER,
}
