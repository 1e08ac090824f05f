/*
 * Declares tag reads and edits for entities. Paged reads by offset and limit return
 * ApiTagToEntitiesList, per-entity reads return lists of ApiEntityTag for an entity given by id or
 * by name with ApiEntityType, and the add and delete calls take a tag list and return one.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiTagToEntitiesList;

import java.util.List;

public interface TagsManagerDao {

  public ApiTagToEntitiesList getTags(final int offset, final int limit);

  public ApiTagToEntitiesList readByTagName(final String tagName,
          final int offset, final int limit);

  /**
   * This overload is keyed by a Long id and, unlike the name-keyed version below, takes no offset
   * or limit.
   */
  public List<ApiEntityTag> getEntityTags(final Long entityId,
          final ApiEntityType entityType);

  public List<ApiEntityTag> getEntityTags(final String entityName,
          final ApiEntityType entityType, final int offset,
          final int limit);

  public List<ApiEntityTag> readTags(final String entityName,
          final ApiEntityType entityType, final int offset,
          final int limit);

  public List<ApiEntityTag> deleteTags(final String entityName,
          final ApiEntityType entityType,
          final List<ApiEntityTag> entityTagList);

  public List<ApiEntityTag> addTags(final String entityName,
          final ApiEntityType entityType,
          final List<ApiEntityTag> entityTagList);
}
