package com.wellerix.server.web.cmf.search;

import com.wellerix.cmf.model.DbBase;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Represents an entity in the search index. More specifically, a holder for the metadata associated
 * with a search document. It is a projection of a "real" entity, which may not be materialized. So,
 * from a design standpoint, it's the in-memory state from which the SearchDocuments will be
 * generated.
 */
public class SearchEntity {
  /**
   * The type of the entry.
   */
  SearchEntityType type;

  /**
   * In case of a service/role etc, we keep the original entity here. In other cases, such as
   * global entities, this is null.
   */
  DbBase dbEntity;

  /**
   * Attributes for this document.
   */
  Map<String, Object> attributes = Maps.newHashMap();
}
