/*
 * Drives AgentResultFetcher through one fetch, read and expiry for a single key. The anonymous
 * subclass replaces read with fixed bytes and runs submitted tasks on the calling thread, so no
 * network or background pool is used. The test expects the first fetchAndEnqueue for a key to
 * return null. A call after drainForTesting should return a result whose file holds those bytes,
 * and a call after expire should return null again.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test for the AgentResultFetcher class
 */
public class AgentResultFetcherTest extends BaseTest {

  @Test
  public void testFetcher() throws IOException, InterruptedException {
    final byte back[] = { 97, 98 };

    AgentResultFetcher fetcher = new AgentResultFetcher() {
      @Override
      InputStream read(URL url, DbHostHeartbeat hb) throws IOException {
        return new ByteArrayInputStream(back);
      }

      @Override
      void submitTask(Runnable task) {
        task.run();
      }
    };

    // The entity manager is a plain mock; only the data provider's param store is stubbed, giving
    // a heartbeat interval of 15.
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    DbCommand cmd = CommandUtils.createCommand("foo");
    // Id 1 is the same value passed to expire below.
    cmd.setId(1L);
    DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    HostStatus hs = new HostStatus();
    hs.setAgentUrl("http://foo:1234/");
    heartbeat.setHostStatus(hs);

    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    ScmParamTrackerStore store = Mockito.mock(ScmParamTrackerStore.class);
    Mockito.when(sdp.getScmParamTrackerStore()).thenReturn(store);
    Mockito.when(store.get(ScmParams.HEARTBEAT_INTERVAL)).thenReturn(15L);

    AgentResultFetcher.ResultValue rv1 = fetcher.fetchAndEnqueue(em, sdp,
                                                      cmd,
                                                      "key", "xxx", heartbeat);
    Assert.assertNull(rv1);
    fetcher.drainForTesting();

    AgentResultFetcher.ResultValue rv2 = fetcher.fetchAndEnqueue(em, sdp,
                                                      cmd,
                                                      "key", "xxx", heartbeat);
    Assert.assertNotNull(rv2);
    // The result file must contain exactly the bytes that the overridden read returned.
    Assert.assertArrayEquals(back, FileUtils.readFileToByteArray(rv2.path));
    fetcher.drainForTesting();

    fetcher.expire(1, "key");
    AgentResultFetcher.ResultValue rv3 = fetcher.fetchAndEnqueue(em, sdp,
                                                      cmd,
                                                      "key", "xxx", heartbeat);
    Assert.assertNull(rv3);
  }
}
