/*
 * Exercises ResultFetcherWorkOutput, which wraps another work output and stays in wait until a
 * result fetch through the context's AgentResultFetcher completes. One shared wrapped mock, inner
 * work output and mocked context run through three scenarios in order: a successful fetch with a
 * successful wrapped type, a successful fetch with a failed wrapped type, and a fetch that keeps
 * returning an error. A second test checks the class's i18n keys.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;

import java.io.File;

import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Simple tests for ResultFetcherWorkOutput.
 */
public class ResultFetcherWorkOutputTest {

  @Test
  public void testFetcher() {
    MessageWithArgs SUCCESS = MessageWithArgs.of("__TEST_SUCCESS__");
    WrappedWorkOutput mock = mock(WrappedWorkOutput.class);
    when(mock.inWait()).thenReturn(false);
    when(mock.getMessage()).thenReturn(SUCCESS);
    // Returning the same mock from update keeps the wrapped output fixed, so the wrapper's result
    // depends only on the stubbed type and messages.
    when(mock.update(any(CmdWorkCtx.class))).thenReturn(mock);

    when(mock.getType()).thenReturn(WorkOutputType.SUCCESS);

    WorkOutput innerWo = mock(WorkOutput.class);
    when(innerWo.getMessage()).thenReturn(SUCCESS);
    when(mock.getWrappedWorkOutput()).thenReturn(innerWo);

    CmdWorkCtx mockCtx = MockUtil.mockCmdWorkCtx();
    AgentResultFetcher mockFetcher = mock(AgentResultFetcher.class);
    DbHost host = mock(DbHost.class);
    DbProcess proc = MockUtil.mockProc("EXITED", 0);
    when(proc.getHost()).thenReturn(host);
    when(host.getHeartbeat()).thenReturn(null);
    // The mocked entity manager resolves the process id given to the wrapper to this EXITED
    // process, whose host has no heartbeat.
    when(mockCtx.getCmfEM().findProcess(proc.getId())).thenReturn(proc);
    when(mockCtx.getServiceDataProvider().getAgentResultFetcher())
        .thenReturn(mockFetcher);
    when(mockFetcher.fetchAndEnqueue(
        any(CmfEntityManager.class),
        any(ServiceDataProvider.class),
        any(DbCommand.class),
        any(String.class),
        any(String.class),
        any(DbHostHeartbeat.class)))
        .thenReturn(null);

    AgentResultFetcher.ResultValue mockResult = 
        new AgentResultFetcher.ResultValue(new File(""), 1);
    // This later stub replaces the earlier one, so every fetch now yields a file result with count
    // 1 and the first update completes.
    when(mockFetcher.fetchAndEnqueue(
        any(CmfEntityManager.class),
        any(ServiceDataProvider.class),
        any(DbCommand.class),
        any(String.class),
        any(String.class),
        any(DbHostHeartbeat.class)))
        .thenReturn(mockResult);

    WorkOutput fetcher = new ResultFetcherWorkOutput(
        mock, proc.getId(), "foo/bar");
    assertTrue(fetcher.inWait());  // Until we've succeeded

    // Successful fetch
    fetcher = fetcher.update(mockCtx);
    assertFalse(fetcher.inWait());
    assertEquals(WorkOutputType.SUCCESS, fetcher.getType());
    // The expected message is the inner work output's message, which the verify below confirms was
    // read once.
    assertEquals(SUCCESS, fetcher.getMessage());
    verify(innerWo).getMessage();

    // With a failure
    when(mock.getType()).thenReturn(WorkOutputType.FAILURE);
    fetcher = new ResultFetcherWorkOutput(
        mock, proc.getId(), "foo/bar");
    assertTrue(fetcher.inWait());  // Until we've succeeded

    fetcher = fetcher.update(mockCtx);
    assertFalse(fetcher.inWait());
    assertEquals(WorkOutputType.FAILURE, fetcher.getType());
    assertEquals(SUCCESS, fetcher.getMessage());
    // The count is cumulative because the same inner mock is reused across scenarios: one read per
    // finished scenario.
    verify(innerWo, times(2)).getMessage();

    // Failure to fetch
    when(mockFetcher.fetchAndEnqueue(
        any(CmfEntityManager.class),
        any(ServiceDataProvider.class),
        any(DbCommand.class),
        any(String.class),
        any(String.class),
        any(DbHostHeartbeat.class)))
        .thenAnswer(new Answer<AgentResultFetcher.ResultValue>() {
          // This counter lives in the single Answer instance, so successive fetches report 1, 2, 3
          // and so on across all updates below.
          long fetchCount = 0;
          Exception error = new RuntimeException("Mock error");

          @Override
          public AgentResultFetcher.ResultValue answer(InvocationOnMock invocation) {
            return new AgentResultFetcher.ResultValue(error, ++fetchCount);
          }
        });
    // Restoring SUCCESS leaves the fetch error as the only failure in this scenario.
    when(mock.getType()).thenReturn(WorkOutputType.SUCCESS);
    fetcher = new ResultFetcherWorkOutput(
        mock, proc.getId(), "foo/bar");
    assertTrue(fetcher.inWait());
    // Ten updates see error results with counts 1 through 10, and the wrapper stays in wait after
    // each.
    for (int i = 0; i < 10; ++i) {
      fetcher = fetcher.update(mockCtx);
      assertTrue(fetcher.inWait());  // Keeps trying
    }
    // The eleventh update gets count 11 and ends the wait with the FETCH_FAILED message.
    fetcher = fetcher.update(mockCtx);
    assertFalse(fetcher.inWait());
    assertEquals(ResultFetcherWorkOutput.I18nKeys.FETCH_FAILED.getKey(),
        fetcher.getMessage().messageId);
    // The inner message is still read once more in this failed-fetch scenario, bringing the total
    // to three.
    verify(innerWo, times(3)).getMessage();
  }

  @Test
  public void testI18n() {
    // Passes every I18nKeys value to the shared helper.
    I18nKeyTestHelper.test(ResultFetcherWorkOutput.I18nKeys.values());
  }
}
