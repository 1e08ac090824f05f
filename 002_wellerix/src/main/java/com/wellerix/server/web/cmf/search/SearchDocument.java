package com.wellerix.server.web.cmf.search;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A document in the search index, and a search result. {@link SearchTemplate} makes one from a
 * {@link SearchEntity}; a {@link SearchRepository} indexes it and hands it back, with its score,
 * from a query.
 */
public class SearchDocument {
  /**
   * The type of entity the document was made from; it becomes the result's category.
   */
  public SearchEntityType type;

  /**
   * How well the document matched the query; set by the repository on the documents it returns.
   */
  public float score;

  /**
   * The weight of the template that made the document; a heavier document ranks higher.
   */
  public float weight;

  /**
   * The document's attributes, such as "display" and "link". A value is a string, a number, or a
   * nested map of attributes.
   */
  public Map<String, Object> attributes = Maps.newHashMap();
}
