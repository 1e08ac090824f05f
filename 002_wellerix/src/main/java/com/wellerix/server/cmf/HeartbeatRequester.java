package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Hex;
import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatRequester {

  /**
   * Maximum number of requests we'll queue up.
   */
  private static final int MAX_QUEUE_SIZE = 5120;

  /**
   * The maximum number of concurrent requests the {@link HeartbeatRequester} will
   * have in flight.
   */
  private static final int MAX_OUTSTANDING_REQUESTS = 32;

  private static Logger LOG = LoggerFactory.getLogger(HeartbeatRequester.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LoggerFactory.getLogger(HeartbeatRequester.class), Duration.standardSeconds(5));


  private AsyncHttpClient httpClient;
  private final AtomicInteger outstandingRequests;

  @VisibleForTesting
  protected final Map<String, Request> requests = Maps.newLinkedHashMap();

  @VisibleForTesting
  protected final Set<String> notConnected = Sets.newHashSet();

  @VisibleForTesting
  protected final Map<CmfEntityManager, HBRequest> uncommittedRequests = Maps.newConcurrentMap();

  /**
   * Initialize the {@link HeartbeatRequester}.
   *
   * @param sslContextFactory The {@link SslContextFactory} to use for heartbeat
   *                          requests over https, or null.
   */
  public HeartbeatRequester(SslContextFactory sslContextFactory) {
    this.outstandingRequests = new AtomicInteger();
    this.reinit(sslContextFactory);
    LOG.info("Eager heartbeat initialized");
  }

  /**
   * Reinitialize the HTTP client of the {@link HeartbeatRequester}.
   *
   * @param sslContextFactory The {@link SslContextFactory} to use for heartbeat
   *                          requests over https, or null.
   */
  public void reinit(SslContextFactory sslContextFactory) {
    final DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig
        .Builder()
        .setKeepAlive(false) //Disable HTTP persistent connections
        .setConnectTimeout(1000)
        .setRequestTimeout(5000)
        .setMaxConnectionsPerHost(1) // There'll only be one connection per agent
        .setFollowRedirect(true)
        .setMaxRequestRetry(0); //Do not retry any requests
    if (sslContextFactory != null) {
      builder
          .setSslContext(
              new JdkSslContext(
                  sslContextFactory.getSslContext(),
                  true,
                  /* ciphers */ null,
                  IdentityCipherSuiteFilter.INSTANCE,
                  ApplicationProtocolConfig.DISABLED,
                  ClientAuth.NONE,
                  /* protocols */ null,
                  false));
    }
    httpClient = Dsl.asyncHttpClient(builder.build());
  }

  /**
   * Add a command to be considered for heartbeat requests. Usually this is only
   * necessary on major status changes. The request is executed after commit of {@param em}.
   * @param em The active {@link  CmfEntityManager}.
   * @param cmd The {@link DbCommand} to trigger a heartbeat request on.
   */
  public void addCommand(CmfEntityManager em, DbCommand cmd) {
    DbHost host = null;
    // Only host- and role-scoped commands map to a host. Other scopes give a null host, which
    // addHost ignores, but their children are still walked.
    switch(cmd.getCommandScope()) {
      case HOST:
        host = cmd.getHost();
        break;
      case ROLE:
        host = cmd.getRole().getHost();
        break;
      default:
        break;
    }
    this.addHost(em, host);
    for (DbCommand child : cmd.getChildren()) {
      this.addCommand(em, child);
    }
  }

  /**
   * Add a process to be considered for heartbeat requests. Usually this is only
   * necessary on major status changes. The request is executed after commit of {@param em}.
   * @param em The active {@link  CmfEntityManager}.
   * @param process The {@link DbProcess} to trigger a heartbeat request on.
   */
  public void addProcess(CmfEntityManager em, DbProcess process) {
    addHost(em, process.getHost());
  }

  /**
   * Add all hosts of a cluster to be considered for heartbeat requests. Usually this is only
   * necessary on major status changes. The request is executed after commit of {@param em}.
   * @param em The active {@link  CmfEntityManager}.
   * @param cluster The {@link DbCluster} to trigger a heartbeat request on.
   */
  public void addCluster(CmfEntityManager em, DbCluster cluster) {
    for (DbHost host : cluster.getHosts()) {
      addHost(em, host);
    }
  }

  /**
   * Add a host to be considered for heartbeat requests. Usually this is only
   * necessary on major status changes. The request is executed after commit of {@param em}.
   * @param em The active {@link  CmfEntityManager}.
   * @param host The {@link DbHost} to trigger a heartbeat request on.
   */
  public void addHost(CmfEntityManager em, DbHost host) {
    // Callers are inconsistent (sometimes there are no hosts attached).
    if (host == null) {
      return;
    }

    // Skip hosts which have not sent a first heartbeat yet.
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null) {
      return;
    }

    // Skip hosts that do not speak the new protocol.
    if (hb.getAgentProtocolVersion() < 3) {
      return;
    }

    // Skip hosts without the necessary information in their status.
    HostStatus status = hb.getHostStatus();
    if (status == null || status.getAgentToken() == null) {
      return;
    }

    // The first host added under a given entity manager registers both handlers; later hosts join
    // the same batch.
    HBRequest req = uncommittedRequests.get(em);
    if (req == null) {
      req = new HBRequest();
      uncommittedRequests.put(em, req);
      em.addPostCommitHandler(req);
      em.addCloseHandler(new CmfEntityManager.CmfEMEventHandler() {
        @Override public void handleCmfEmEvent(CmfEntityManager em) {
          uncommittedRequests.remove(em);
        }
      });
    }
    req.addRequest(host);
  }

  void stop() throws IOException {
    this.httpClient.close();
  }

  /**
   * Process queued requests. Executes up to {@link #MAX_OUTSTANDING_REQUESTS}
   * in parallel.
   */
  @VisibleForTesting
  void pump() {
    synchronized(requests) {
      Iterator<Map.Entry<String, Request>> iter = requests.entrySet().iterator();
      // At most 32 requests are in flight. Anything left stays queued until a later pump, which
      // also runs when a request completes.
      while (iter.hasNext() && outstandingRequests.get() < MAX_OUTSTANDING_REQUESTS) {
        Map.Entry<String, Request> entry = iter.next();
        // The entry is removed before execution, so a request that fails to start is dropped
        // rather than retried.
        iter.remove();

        try {
          // The host is marked before execution because onHeadersWritten may run on another thread
          // before executeRequest returns.
          notConnected.add(entry.getKey());
          httpClient.executeRequest(entry.getValue(), new RequestCompletionHandler(entry.getKey()));
          // Incremented only after a successful start, so a failed start never needs a matching
          // decrement.
          outstandingRequests.incrementAndGet();
          LOG.debug("Executed heartbeat request" + entry.getKey() + " req: " + entry.getValue().getUrl());
        } catch (Exception e) {
          notConnected.remove(entry.getKey());
          LOG.warn("Failed to start heartbeat request.", e);
        }
      }
    }
  }

  /**
   * {@link CmfEntityManager} event handler for adding heartbeat requests that should be
   * processed after commit.
   */
  @VisibleForTesting
  class HBRequest implements CmfEntityManager.CmfEMEventHandler {
    private final Map<String, Request> toRequest = Maps.newHashMap();

    public void addRequest(DbHost host) {
      String hostId = host.getHostId();

      // Using a map ensures that we get at most one outstanding heartbeat request
      // per host.
      if (toRequest.containsKey(hostId)) {
        return;
      }

      HostStatus status = host.getHeartbeat().getHostStatus();
      // Send the agent token as a cookie with the request.
      Request request = new RequestBuilder("GET")
          .setUrl(status.getAgentUrl() + "heartbeat")
          .addHeader("Cookie", "token=" + Hex.encodeHexString(status.getAgentToken().array()))
          .build();

      toRequest.put(hostId, request);
    }

    public void handleCmfEmEvent(CmfEntityManager cmfEM) {
      synchronized(requests) {
        int added = 0;
        for (Map.Entry<String, Request> entry : this.toRequest.entrySet()) {
          String hostId = entry.getKey();
          Request request = entry.getValue();

          // Only add the request to the requests map if a heartbeat for this
          // host is not already queued up.
          if (!requests.containsKey(hostId) && !notConnected.contains(hostId)) {
            // Once the queue holds 5120 entries, this and all remaining hosts in the batch are
            // dropped.
            if (requests.size() >= MAX_QUEUE_SIZE) {
              THROTTLED_LOG.warn("Dropping heartbeat request because request queue is full.");
              break;
            }
            if (requests.put(hostId, request) == null) {
              added++;
            }
            continue;
          }
          LOG.debug(String.format("Ignoring request %s.", request.getUrl()));
        }

        if (added > 0) {
          // Runs while still holding the requests lock, which pump also takes; the same thread can
          // enter it again.
          pump();
        }
      }
    }
  }

  /**
   * Async handler for the completion of a heartbeat request to the agent of a
   * given hostId.
   */
  private class RequestCompletionHandler extends AsyncCompletionHandler<Response> {

    private final String hostId;

    RequestCompletionHandler(String hostId) {
      this.hostId = hostId;
    }


    private void done() {
      HeartbeatRequester.this.outstandingRequests.decrementAndGet();
      pump();
    }

    @Override
    public Response onCompleted(Response response) throws IOException {
      if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
        LOG.warn("Unexpected status code from agent {}: {}",
                 response.getUri().getHost(),
                 response.getStatusCode());
      }
      LOG.debug(String.format("Completed processing a response. Response code = %s.", response.getStatusCode()));
      // Every started request ends in either onCompleted or onThrowable, and each path decrements
      // once, keeping the count balanced.
      done();
      return response;
    }

    public AsyncHandler.State onHeadersWritten() {
      // The headers have been written to the agent, so the host is connected and
      // may get new requests queued again.
      LOG.debug(String.format("Completed writing headers on the IO socket for hostId %s.", hostId.toString()));
      synchronized(requests) {
        notConnected.remove(hostId);
      }
      return AsyncHandler.State.CONTINUE;
    }

    @Override
    public void onThrowable(Throwable t) {
      THROTTLED_LOG.warn("Error requesting heartbeat of host id " + this.hostId, t);
      synchronized(requests) {
        // The host is unmarked on error as well, so a failure does not block future requests for
        // it.
        notConnected.remove(hostId);
      }
      done();
    }
  }
}
