/*
 * Checks that a DataArchiverCmdWork created for COLLECT_REPLICATION_HISTORY hands that category
 * and its context to dduh.runArchivers, and that getFutures then returns the list that call
 * produced. dduh and sdp come from BaseTest, and before() stubs them so no real archivers run.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.server.cmf.BaseTest;

import java.util.List;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests methods of {@link DataArchiverCmdWork}
 */
@RunWith(MockitoJUnitRunner.class)
public class DataArchiverCmdWorkTest extends BaseTest {
  @Mock
  private CmdWorkCtx ctx;

  /**
   * A mocked list stands in as a marker whose identity is compared at the end; none of its
   * contents are ever used.
   */
  @Mock
  private List<Future<Void>> futures;

  @Before
  public void before() throws ConfigGenException, InterruptedException {
    // The doReturn form sets the stub without calling runArchivers. The any() matchers make it
    // answer for every category and context.
    Mockito.doReturn(futures).when(dduh)
        .runArchivers(Mockito.any(DataArchiverCategory.class), Mockito.any(CmdWorkCtx.class));
    // doWork reaches sdp only through the context, so the mock context has to return it.
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
  }

  @Test
  public void testDoWork() throws InterruptedException {
    DataArchiverCmdWork work =
        DataArchiverCmdWork.of(DataArchiverCategory.COLLECT_REPLICATION_HISTORY);
    work.doWork(ctx);

    // getFutures is read after doWork, so it shows whatever doWork stored from its runArchivers
    // call.
    List<Future<Void>> generatedFutures = work.getFutures(ctx);
    Mockito.verify(dduh).runArchivers(DataArchiverCategory.COLLECT_REPLICATION_HISTORY, ctx);
    Assert.assertEquals(futures, generatedFutures);
  }
}
