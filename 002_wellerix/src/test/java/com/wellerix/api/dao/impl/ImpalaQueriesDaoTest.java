/*
 * Checks how ImpalaQueriesDao merges the two lookups of a mocked ImpalaDao into one page:
 * executing queries are fetched first with the caller's offset and limit, and completed queries
 * fill the remaining slots. Each case builds a fresh mock and DAO, stubs findExecutingWorkItems
 * and findCompletedWorkItems with exact argument lists, and asserts the merged count. A call whose
 * arguments differ from a stub gets Mockito's default null instead of the canned page. The three
 * canned responses are shared and mutated in place, so skipped counts and the next end time set in
 * one case carry into later cases.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.model.ApiImpalaQueryResponse;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.impala.components.ImpalaDao;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ImpalaQueriesDaoTest extends BaseTest {
  private static final String IMPALA_SERVICE = "IMPALA-1";

  @Test
  public void testMergeQueriesResults
      () throws MgmtServiceLocatorException, IOException {
    // One finished query reused as every item, so each asserted count is just how many times it
    // appears across the executing and completed pages.
    ImpalaQuery query = new ImpalaQuery(
        AvroImpalaQuery.newBuilder()
            .setQueryId("test")
            .setStatement("select")
            .setDefaultDatabase("db")
            .setEstimatedTimes(false)
            .setQueryState("FINISHED")
            .setQueryType("QUERY")
            .setRuntimeProfileAvailable(true)
            .setStartTimeMillis(0L)
            .setEndTimeMillis(null)
            .setRowsProduced(0L)
            .setUser("user")
            .setServiceName(IMPALA_SERVICE)
            .setFrontEndHostId("myHost")
            .setDurationMillis(10L)
            .setSyntheticAttributes(Maps.newHashMap())
            .build());

    // Canned pages of zero, one and two items; later cases change response0 and response1 through
    // setSkipped and setNextEndTime without rebuilding them.
    WorkDaoResponse<ImpalaQuery> response0 = new WorkDaoResponse<ImpalaQuery>();
    response0.setItems(ImmutableList.<ImpalaQuery>of());
    WorkDaoResponse<ImpalaQuery> response1 = new WorkDaoResponse<ImpalaQuery>();
    response1.setItems(ImmutableList.<ImpalaQuery>of(query));
    WorkDaoResponse<ImpalaQuery> response2 = new WorkDaoResponse<ImpalaQuery>();
    response2.setItems(ImmutableList.<ImpalaQuery>of(query, query));
    // The same instant serves as both time bounds in every stub and every real call, so the
    // argument lists can match exactly.
    Instant now = new Instant();

    // Page size 1: the executing find returns one result.
    ImpalaDao mockImpalaDao = Mockito.mock(ImpalaDao.class);
    ImpalaQueriesDao queriesDao = new ImpalaQueriesDao(
        ScmDAOFactory.getSingleton(), sdp, mockImpalaDao);

    // No completed-find stub in this case: the single executing item already fills the limit of 1.
    Mockito.doReturn(response1).when(mockImpalaDao).findExecutingWorkItems(
        "", now.getMillis(), now.getMillis(), 0, 1, "en", "IMPALA-1", null);
    ApiImpalaQueryResponse response = queriesDao.getImpalaQueries(
        "", now.getMillis(), now.getMillis(), 0, 1, "en", "IMPALA-1", null);
    Assert.assertEquals(1, response.getQueries().size());

    // Page size 3: the executing find returns two results, the completed find is asked for the
    // remaining one.
    mockImpalaDao = Mockito.mock(ImpalaDao.class);
    queriesDao = new ImpalaQueriesDao(
        ScmDAOFactory.getSingleton(), sdp, mockImpalaDao);

    Mockito.doReturn(response2).when(mockImpalaDao).findExecutingWorkItems(
        "", now.getMillis(), now.getMillis(), 0, 3, "en", "IMPALA-1", null);
    // The completed find is expected at offset 0 with limit 3 - 2 = 1, the one slot the two
    // executing items left open, giving 2 + 1 = 3.
    Mockito.doReturn(response1).when(mockImpalaDao).findCompletedWorkItems(
        "", now.getMillis(), now.getMillis(), 0, 1, "en", "IMPALA-1", null, ImmutableList.of(), null);
    response = queriesDao.getImpalaQueries(
        "", now.getMillis(), now.getMillis(), 0, 3, "en", "IMPALA-1", null);
    Assert.assertEquals(3, response.getQueries().size());

    // Offset 1: the executing find skips one and returns one, the completed find is asked for
    // two from offset 0.
    mockImpalaDao = Mockito.mock(ImpalaDao.class);
    queriesDao = new ImpalaQueriesDao(
        ScmDAOFactory.getSingleton(), sdp, mockImpalaDao);
    // Reports that the executing find used up one row of the offset of 1, so the completed find
    // starts at 1 - 1 = 0 with limit 3 - 1 = 2, giving 1 + 2 = 3.
    response1.setSkipped(1);
    Mockito.doReturn(response1).when(mockImpalaDao).findExecutingWorkItems(
        "", now.getMillis(), now.getMillis(), 1, 3, "en", "IMPALA-1", null);
    Mockito.doReturn(response2).when(mockImpalaDao).findCompletedWorkItems(
        "", now.getMillis(), now.getMillis(), 0, 2, "en", "IMPALA-1", null, ImmutableList.of(), null);
    response = queriesDao.getImpalaQueries(
        "", now.getMillis(), now.getMillis(), 1, 3, "en", "IMPALA-1", null);
    Assert.assertEquals(3, response.getQueries().size());

    // Offset 2: the executing find skips two and returns none, the completed find is asked for
    // three from offset 0.
    mockImpalaDao = Mockito.mock(ImpalaDao.class);
    queriesDao = new ImpalaQueriesDao(
        ScmDAOFactory.getSingleton(), sdp, mockImpalaDao);
    // Both rows of the offset of 2 were used by skipped executing queries: the completed offset is
    // 2 - 2 = 0, the limit 3 - 0 = 3, and the two completed items make the total 2.
    response0.setSkipped(2);
    Mockito.doReturn(response0).when(mockImpalaDao).findExecutingWorkItems(
        "", now.getMillis(), now.getMillis(), 2, 3, "en", "IMPALA-1", null);
    Mockito.doReturn(response2).when(mockImpalaDao).findCompletedWorkItems(
        "", now.getMillis(), now.getMillis(), 0, 3, "en", "IMPALA-1", null, ImmutableList.of(), null);
    response = queriesDao.getImpalaQueries(
        "", now.getMillis(), now.getMillis(), 2, 3, "en", "IMPALA-1", null);
    Assert.assertEquals(2, response.getQueries().size());

    // Offset 3, more than the two executing queries skipped; the completed find starts at
    // offset 1 and returns one result.
    mockImpalaDao = Mockito.mock(ImpalaDao.class);
    queriesDao = new ImpalaQueriesDao(
        ScmDAOFactory.getSingleton(), sdp, mockImpalaDao);
    // Only two executing queries exist, so one row of the offset of 3 is left over: the completed
    // find starts at 3 - 2 = 1 with the full limit of 3.
    response0.setSkipped(2);
    Mockito.doReturn(response0).when(mockImpalaDao).findExecutingWorkItems(
        "", now.getMillis(), now.getMillis(), 3, 3, "en", "IMPALA-1", null);
    Mockito.doReturn(response1).when(mockImpalaDao).findCompletedWorkItems(
        "", now.getMillis(), now.getMillis(), 1, 3, "en", "IMPALA-1", null, ImmutableList.of(), null);
    response = queriesDao.getImpalaQueries(
        "", now.getMillis(), now.getMillis(), 3, 3, "en", "IMPALA-1", null);
    Assert.assertEquals(1, response.getQueries().size());

    // A warning should be included if there is a next end time.
    Instant nextEndTime = new Instant();
    mockImpalaDao = Mockito.mock(ImpalaDao.class);
    queriesDao = new ImpalaQueriesDao(
        ScmDAOFactory.getSingleton(), sdp, mockImpalaDao);
    // response1 still carries skipped = 1 from an earlier case; here the next end time on the
    // completed page must yield exactly one warning whose text names that instant.
    response1.setNextEndTime(nextEndTime);
    Mockito.doReturn(response0).when(mockImpalaDao).findExecutingWorkItems(
        "", now.getMillis(), now.getMillis(), 3, 3, "en", "IMPALA-1", null);
    Mockito.doReturn(response1).when(mockImpalaDao).findCompletedWorkItems(
        "", now.getMillis(), now.getMillis(), 1, 3, "en", "IMPALA-1", null, ImmutableList.of(), null);
    response = queriesDao.getImpalaQueries(
        "", now.getMillis(), now.getMillis(), 3, 3, "en", "IMPALA-1", null);
    Assert.assertEquals(1, response.getQueries().size());
    Assert.assertEquals(1, response.getWarnings().size());
    Assert.assertEquals("Impala query scan limit reached. Last end time considered is " +
                 nextEndTime.toString(), response.getWarnings().get(0));
  }
}
