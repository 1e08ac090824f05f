/*
 * Answers event queries by turning the paging parameters and query string into an
 * EventStoreDaoQuery and running it on a new event store DAO. Single events are fetched by UUID.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.EventStoreDaoQuery;
import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventQueryResult;
import com.wellerix.api.v1.EventsResource;
import com.google.common.annotations.VisibleForTesting;

public class EventsResourceImpl implements EventsResource {

  private final DAOFactory daoFactory;

  public EventsResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * The query string is set even when it is null, but paging values are set only when non-null.
   * Omitted paging values therefore keep the defaults EventStoreDaoQuery starts with. The method
   * is package-visible for tests.
   */
  @VisibleForTesting
  static EventStoreDaoQuery newQueryFromParams(Integer maxResults,
      Integer resultOffset, String query) {
    EventStoreDaoQuery eventDaoQuery = new EventStoreDaoQuery();
    eventDaoQuery.setQuery(query);
    
    if (maxResults != null) {
      eventDaoQuery.setMaxResults(maxResults);
    }
    if (resultOffset != null) {
      eventDaoQuery.setResultOffset(resultOffset);
    }
    
    return eventDaoQuery;
  }

  @Override
  public ApiEventQueryResult readEvents(Integer maxResults, Integer resultOffset,
      String query) {
    return daoFactory.newEventStoreDao().executeQuery(
        newQueryFromParams(maxResults, resultOffset, query));
  }

  @Override
  public ApiEvent readEvent(String eventUUID) {
    return daoFactory.newEventStoreDao().fetchEvent(eventUUID);
  }

}
