/*
 * Unit-tests the static query builder of the events resource without a running server. Each call
 * sets one of the three parameters and leaves the other two null, then checks that the value
 * reaches the built query.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.dao.EventStoreDaoQuery;

import org.junit.Assert;
import org.junit.Test;

public class EventsResourceTest {

  @Test
  public void testOtherParams() {
    // The values themselves don't matter; each one is checked on its own query.
    int maxResults = 10;
    int resultOffset = 20;
    String queryString = "This is a query string";
    // set maxResult
    EventStoreDaoQuery query = EventsResourceImpl.newQueryFromParams(
        maxResults, null, null);
    Assert.assertEquals("maxResults should match", (long) maxResults,
        query.getMaxResults());
    // set resultOffset
    query = EventsResourceImpl.newQueryFromParams(null, resultOffset, null);
    Assert.assertEquals("resultOffset should match", (long) resultOffset,
        query.getResultOffset());
    // set query
    query = EventsResourceImpl.newQueryFromParams(null, null, queryString);
    Assert.assertEquals("query String should match", queryString, query.getQuery());
  }
}
