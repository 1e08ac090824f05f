package com.wellerix.api.dao;

import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventQueryResult;

/**
 * Interface that defines the EventStore DAO layer instances. Implementations should provide
 * fully functional instances of the DAO layer.
 * 
 */
public interface EventStoreDao {

  /** Executes a query to the event store. */
  public ApiEventQueryResult executeQuery(EventStoreDaoQuery query);

  /** Fetches the event identified by the given id. */
  public ApiEvent fetchEvent(String id);
}
