/*
 * Checks that YarnApplicationsDao merges running and completed applications taken from a mocked
 * YarnDao into one response. Each stub returns one application and matches only its exact
 * arguments. The DAO must therefore make both calls with these values to get two results and no
 * warnings.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.model.ApiYarnApplicationResponse;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class YarnApplicationsDaoTest extends BaseTest {
  private static final String YARN_SERVICE = "yarn-1";

  @Test public void testGetApplicationsList()
      throws MgmtServiceLocatorException, IOException {
    // Both applications share the id "id"; the running one has a null end time and the completed
    // one ends at 100. Expecting 2 results means they are not merged by id.
    YarnApplication runningApp = new YarnApplication(AvroYarnApplication.newBuilder().setId("id").setName("name")
        .setStartTimeMs(0L).setEndTimeMs(null).setUser("user").setPool("queue").setServiceName(YARN_SERVICE)
        .setSyntheticAttributes(Maps.newHashMap()).build());
    YarnApplication completedApp = new YarnApplication(AvroYarnApplication.newBuilder().setId("id").setName("name")
        .setStartTimeMs(0L).setEndTimeMs(100L).setUser("user").setPool("queue").setServiceName(YARN_SERVICE)
        .setSyntheticAttributes(Maps.newHashMap()).build());

    WorkDaoResponse<YarnApplication> runningAppResponse = new WorkDaoResponse<>();
    runningAppResponse.setItems(ImmutableList.of(runningApp));
    WorkDaoResponse<YarnApplication> completedAppResponse = new WorkDaoResponse<>();
    completedAppResponse.setItems(ImmutableList.of(completedApp));

    // One Instant feeds both the stubs and the call, so the millisecond arguments match exactly.
    Instant now = new Instant();
    YarnDao mockYarnDao = Mockito.mock(YarnDao.class);
    YarnApplicationsDao applicationsDao = new YarnApplicationsDao(
        ScmDAOFactory.getSingleton(),sdp, mockYarnDao);

    Mockito.doReturn(runningAppResponse).when(mockYarnDao)
        .findExecutingWorkItems("", now.getMillis(), now.getMillis(), 0, 2, "en",
            null, YARN_SERVICE);
    // Differs from the executing stub in its fifth argument, 1 instead of the request's 2, so the
    // DAO must pass 1 here to get the completed application.
    Mockito.doReturn(completedAppResponse).when(mockYarnDao)
        .findCompletedWorkItems("", now.getMillis(), now.getMillis(), 0, 1, "en",
            null, YARN_SERVICE, ImmutableList.<String>of(), null);

    ApiYarnApplicationResponse response2 = applicationsDao
        .getYarnApplications("", now.getMillis(), now.getMillis(), 0, 2, "en",
            YARN_SERVICE, null);

    // One running plus one completed application gives 2.
    Assert.assertEquals(2, response2.getApplications().size());
    Assert.assertEquals(0, response2.getWarnings().size());
  }
}
