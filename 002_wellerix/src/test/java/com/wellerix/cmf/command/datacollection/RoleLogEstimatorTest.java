/*
 * Tests for RoleLogEstimator. Each test builds a mocked cluster of hosts, each with one HDFS
 * NameNode role and a chosen health value, and stubs the async HTTP client either to throw or to
 * act as a replying agent. It then calls estimate() and checks the returned byte total and the
 * failure messages gathered by the collector spy. setup must run before a test stubs mockClient,
 * because it replaces that mock and then builds the estimator around the new instance. A test that
 * stubs createCountDownLatch hands the estimator the same latch that answerAgentRequestSuccess
 * counts down.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.cmf.log.estimation.AgentEstimateAsyncHandler;
import com.wellerix.server.cmf.log.estimation.LogEstimateEvent;
import com.wellerix.server.cmf.log.estimation.LogEstimateEventsCollectorImpl;
import com.wellerix.server.cmf.log.estimation.LogEstimateEventsCollectorWritable;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Request;
import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class RoleLogEstimatorTest extends MockBaseTest {
  /**
   * Used both as the estimator's max bytes and as each simulated agent's estimate, so the expected
   * total is this value times the number of successful hosts, e.g. 9 hosts gives 900.
   */
  private static final long DEFAULT_ESTIMATED_BYTES_PER_HOST = 100;

  /**
   * setup reassigns these fields, so every test works on fresh objects sized to its own host
   * count.
   */
  private @Mock MockTestCluster cluster;
  private @Mock AsyncHttpClient mockClient;
  private @Mock Map<DbHost, Set<LogInfo>> logs;
  private @Spy RoleLogEstimator estimatorSpy;
  @Spy LogEstimateEventsCollectorWritable collectorSpy;

  /**
   * Pass either one health value for all hosts or exactly one per host; a longer list must match
   * the host count, and at least one value is needed because the per-host branch indexes the
   * array.
   */
  private void setup(int hosts, Enums.ScmHealth... hostHealth) {
    if (hostHealth.length > 1) {
      Preconditions.checkArgument(hosts == hostHealth.length);
    }
    cluster = MockTestCluster.builder(this).hostCount(hosts).services("HDFS").build();

    HostStatus mockStatus = mock(HostStatus.class);
    // Every host shares this one heartbeat, so each reports the same agent URL and token.
    when(mockStatus.getAgentUrl()).thenReturn("http://agent:9000/");
    when(mockStatus.getAgentToken()).thenReturn(ByteBuffer.wrap("random_token".getBytes()));

    DbHostHeartbeat mockHeartbeat = mock(DbHostHeartbeat.class);
    when(mockHeartbeat.getHostStatus()).thenReturn(mockStatus);

    HostHandler mockHostHandler = mock(HostHandler.class);
    // shr comes from the base test; health lookups through its host handler return the per-host
    // values stubbed in the loop below.
    when(shr.getHostHandler()).thenReturn(mockHostHandler);

    // Hosts are named from host1 up to hostN, so index - 1 maps host1 to the first health value.
    for (int index = 1; index <= hosts; index++) {
      cluster.addRole("hdfs1", "host" + index, MockTestCluster.NN_RT);
      when(cluster.getHost("host" + index).getHeartbeat()).thenReturn(mockHeartbeat);
      Enums.ScmHealth health;
      if (hostHealth.length == 1) {
        health = hostHealth[0];
      } else {
        health = hostHealth[index - 1];
      }
      when(mockHostHandler.health(cluster.getHost("host" + index))).thenReturn(health);
    }
    // A new client mock is created before setupSpies so the estimator is built around it, and
    // tests stub this same instance afterwards.
    mockClient = mock(AsyncHttpClient.class);
    // Search parameters cover every role added above.
    logs = LogSearcher.getSearchParams(shr, new ArrayList<>(cluster.getAllRoles()));
    setupSpies();
  }

  private void setupSpies() {
    // Joda Instant takes milliseconds, so the estimation window here is 3600 ms long.
    long startTime = System.currentTimeMillis();
    collectorSpy = spy(new LogEstimateEventsCollectorImpl());
    estimatorSpy = spy(RoleLogEstimator.builder().setStartTime(new Instant(startTime)).setEndTime(new Instant(startTime + 3600)).setMaxBytes(
        DEFAULT_ESTIMATED_BYTES_PER_HOST).setSearchParams(logs).setHosts((Set) cluster.getAllHosts()).setShr(shr).setEmf(
        sdp.getEntityManagerFactory()).setAsyncHttpClient(mockClient).setCollector(collectorSpy).build());
    // The spy hands back the base test's entity manager instead of creating one.
    when(estimatorSpy.createCmfEntityManager()).thenReturn(em);
  }

  /**
   * Stands in for an agent reply to executeRequest: it records a successful estimate for the
   * request's host in the collector spy and counts the latch down. It returns null, not a future.
   */
  private Answer<Object> answerAgentRequestSuccess(final long estimatedBytesPerHost,
      final CountDownLatch countDownLatch) {
    return new Answer<Object>() {
      @Override
      public Object answer(final InvocationOnMock invocation) throws Throwable {
        LogEstimateEvent mockLogEstimateEvent = mock(LogEstimateEvent.class);
        when(mockLogEstimateEvent.isSuccess()).thenReturn(true);
        when(mockLogEstimateEvent.getEstimate()).thenReturn(estimatedBytesPerHost);
        // The second argument of executeRequest(request, handler) is the handler, which carries
        // the hostname the request targets.
        AgentEstimateAsyncHandler asyncHandler = (AgentEstimateAsyncHandler) invocation.getArguments()[1];
        RoleLogEstimatorTest.this.collectorSpy.addLogEstimate(mockLogEstimateEvent, asyncHandler.getHostname());
        countDownLatch.countDown();
        return null;
      }
    };
  }

  /**
   * Success is counted from the collector's succeeded host names, and the expected total is the
   * per-host estimate times that count.
   */
  private void verifyEstimatedBytes(int expectedSuccessfulHosts, long actualEstimatedBytes) {
    assertEquals(collectorSpy.getSucceededHostNames().size(), expectedSuccessfulHosts);
    assertEquals(DEFAULT_ESTIMATED_BYTES_PER_HOST * expectedSuccessfulHosts, actualEstimatedBytes);
  }

  /**
   * Expects exactly one entry under the delay-failure key, so it only fits a single failed host,
   * which is matched by its display name.
   */
  private void verifyFailureDueToDelays(Map<String, List<String>> actualMessages,
      ImmutableList<String> failedHosts) {
    String expectedKey = I18n.t("message.sendDiagnostics.estimation.delays.failure");
    assertTrue(actualMessages.keySet().contains(expectedKey));
    assertEquals(1, actualMessages.get(expectedKey).size());
    assertEquals(failedHosts.size(), actualMessages.get(expectedKey).size());
    for (String host : failedHosts) {
      assertTrue(actualMessages.get(expectedKey).contains(cluster.getHost(host).getDisplayName()));
    }
  }

  /**
   * The health-failure key is formatted with the BAD health name, and it must list exactly one
   * display name per failed host.
   */
  private void verifyFailureDueToHealth(Map<String, List<String>> actualMessages,
      List<String> failedHosts) {
    String expectedKey = I18n.t("message.sendDiagnostics.estimation.health.failure", Enums.ScmHealth.BAD.name());
    assertTrue(actualMessages.keySet().contains(expectedKey));
    assertEquals(failedHosts.size(), actualMessages.get(expectedKey).size());
    for (String host : failedHosts) {
      assertTrue(actualMessages.get(expectedKey).contains(cluster.getHost(host).getDisplayName()));
    }
  }

  /**
   * The message gets the failed and total counts as strings, e.g. 10 hosts with 8 successes gives
   * "2" and "10".
   */
  private void verifyFailureDueToAcceptableFailureRate(int totalHosts, int expectedSuccessfulHosts, CommandException e) {
    String expectedFailureMessage = I18n.t("message.sendDiagnostics.estimation.acceptableFailureRate.failure",
        String.valueOf(totalHosts - expectedSuccessfulHosts), String.valueOf(totalHosts));
    assertEquals(expectedFailureMessage, e.getMessage());
  }

  @Test
  public void testEstimationFailureOnAgentException() throws Exception {
    // One healthy host whose single request throws, so 0 of 1 succeed.
    int totalHosts = 1;
    setup(1, Enums.ScmHealth.GOOD);
    when(mockClient.executeRequest(any(Request.class), any())).thenThrow(IOException.class);

    // estimate() will be blocked until all hosts failed, times out, or succeeded. Once return, our collector
    // should contain failed host.
    try {
      estimatorSpy.estimate();
    } catch (CommandException e) {
      // Verify failure reason is due to acceptable failure rate.
      verifyFailureDueToAcceptableFailureRate(totalHosts, 0, e);

      // Verify there is only 1 message and it's from host failed due to HTTP delays
      Map<String, List<String>> actualMessages = collectorSpy.getMessages();
      assertEquals(1, actualMessages.size());
      verifyFailureDueToDelays(actualMessages, ImmutableList.of("host1"));
    }
  }

  @Test
  public void testEstimationFailureOnAcceptableFailureRate() throws Exception {
    // The stub chain makes the first two requests throw and every later one succeed, leaving 8 of
    // 10 hosts with estimates.
    int totalHosts = 10;
    int expectedSuccessfulHosts = 8;
    long estimatedBytesPerHost = 100;
    setup(totalHosts, Enums.ScmHealth.GOOD);
    // RoleLogEstimator waits on this latch; each successful agent request counts it down.
    CountDownLatch countDownLatch = new CountDownLatch(cluster.getAllHosts().size());
    when(estimatorSpy.createCountDownLatch(anyInt())).thenReturn(countDownLatch);

    when(mockClient.executeRequest(any(Request.class), any())).thenThrow(
        IOException.class).thenThrow(IOException.class).thenAnswer(
        answerAgentRequestSuccess(estimatedBytesPerHost, countDownLatch));
    try {
      estimatorSpy.estimate();
    } catch (CommandException e) {
      // 2 unsuccessful out of 10 total hosts exceeds acceptable failure rate.
      verifyFailureDueToAcceptableFailureRate(totalHosts, expectedSuccessfulHosts, e);
    }
  }

  @Test
  public void testEstimationFailureWithAllBadHealthHosts() throws Exception {
    // Both hosts are BAD and the client is never stubbed; estimate() is expected to return
    // normally, with only a health message naming both hosts.
    setup(2, Enums.ScmHealth.BAD);
    estimatorSpy.estimate();
    Map<String, List<String>> actualMessages = collectorSpy.getMessages();
    assertEquals(1, actualMessages.size());
    verifyFailureDueToHealth(actualMessages, ImmutableList.of("host1", "host2"));
  }

  @Test
  public void testEstimationSuccessWithMixedHealthHosts() throws Exception {
    // host1 is GOOD and host2 is BAD, so only one estimate of 100 bytes is expected.
    setup(2, Enums.ScmHealth.GOOD, Enums.ScmHealth.BAD);
    CountDownLatch countDownLatch = new CountDownLatch(cluster.getAllHosts().size());
    when(estimatorSpy.createCountDownLatch(anyInt())).thenReturn(countDownLatch);
    when(mockClient.executeRequest(any(Request.class), any())).thenAnswer(
        answerAgentRequestSuccess(DEFAULT_ESTIMATED_BYTES_PER_HOST, countDownLatch));

    long estimatedBytes = estimatorSpy.estimate();
    // It's a success; the bad health host is only reported in the messages.
    verifyEstimatedBytes(1, estimatedBytes);

    Map<String, List<String>> actualMessages = collectorSpy.getMessages();
    assertEquals(1, actualMessages.size());
    verifyFailureDueToHealth(actualMessages, ImmutableList.of("host2"));
  }

  @Test
  public void testEstimationSuccessOnPartialAgentFailure() throws Exception {
    // Only the first request throws, and the test expects that request to be for host1, giving 9
    // successes and 900 bytes.
    setup(10, Enums.ScmHealth.GOOD);
    CountDownLatch countDownLatch = new CountDownLatch(cluster.getAllHosts().size());
    when(estimatorSpy.createCountDownLatch(anyInt())).thenReturn(countDownLatch);
    when(mockClient.executeRequest(any(Request.class), any())).thenThrow(
        IOException.class).thenAnswer(
        answerAgentRequestSuccess(DEFAULT_ESTIMATED_BYTES_PER_HOST, countDownLatch));

    long estimatedBytes = estimatorSpy.estimate();
    // It's a success despite the single failed agent request.
    verifyEstimatedBytes(9, estimatedBytes);

    Map<String, List<String>> actualMessages = collectorSpy.getMessages();
    assertEquals(1, actualMessages.size());
    verifyFailureDueToDelays(actualMessages, ImmutableList.of("host1"));
  }

  @Test
  public void testEstimationSuccessWithNoAgentFailure() throws Exception {
    // Every request succeeds, so 10 hosts give 1000 bytes.
    setup(10, Enums.ScmHealth.GOOD);
    CountDownLatch countDownLatch = new CountDownLatch(cluster.getAllHosts().size());
    when(estimatorSpy.createCountDownLatch(anyInt())).thenReturn(countDownLatch);
    when(mockClient.executeRequest(any(Request.class), any())).thenAnswer(
        answerAgentRequestSuccess(DEFAULT_ESTIMATED_BYTES_PER_HOST, countDownLatch));
    long estimatedBytes = estimatorSpy.estimate();
    verifyEstimatedBytes(10, estimatedBytes);
  }
}
