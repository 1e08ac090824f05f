/*
 * Serves cluster-wide tag queries, capping each requested page size before handing it to a tags
 * manager DAO made from the factory.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiTagToEntitiesList;
import com.wellerix.api.v41.TagsResourceV41;

public class TagsResourceV41Impl implements TagsResourceV41 {

  protected final DAOFactory daoFactory;

  /**
   * Leaves daoFactory null, so both query methods need the one-argument constructor.
   */
  public TagsResourceV41Impl() {
    daoFactory = null;
  }

  public TagsResourceV41Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiTagToEntitiesList getTags(int offset, int limit) {
    // Math.min caps the page size: 5000 becomes 1000 and 50 stays 50, while negative values pass
    // through unchanged.
    limit = Math.min(limit, 1000);
    return daoFactory.newTagsManagerDao().getTags(offset, limit);
  }

  @Override
  public ApiTagToEntitiesList readTagsByName(String tagName, int offset, int limit) {
    limit = Math.min(limit, 1000);
    return daoFactory.newTagsManagerDao().readByTagName(tagName, offset, limit);
  }
}
