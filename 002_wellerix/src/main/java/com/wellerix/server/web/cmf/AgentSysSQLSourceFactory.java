/*
 * Builds one SysSQLSource per DbHost, keeping the host order, so callers can fetch system tables
 * from each host's agent. A host without a heartbeat, host status, agent URL or agent token gets a
 * source that answers at once with a "not available" log line per table. Every other host gets a
 * source that sends an async HTTP GET to its agent and parses the JSON reply into a
 * MultiTableFetchResult with byte and success counters. HTTP clients are cached per timeout and
 * all run on one shared daemon thread pool.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.syssql.SysSQLSource;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.FluentStringsMap;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that creates {@link SysSQLSource}s for Agents.
 */
public class AgentSysSQLSourceFactory {
  private static final Logger LOG = LoggerFactory.getLogger(AgentSysSQLSourceFactory.class);

  /**
   * Both connection limits can be overridden by JVM system properties and default to 1000 in total
   * and 5 per host.
   */
  private static final int SYSSQL_MAX_TOTAL_CONNECTIONS = Integer.getInteger("com.wellerix.enterprise.syssql.Fetcher.MAX_TOTAL_CONNECTIONS",
      1000);
  private static final int MAX_CONNECTIONS_PER_HOST = Integer.getInteger("com.wellerix.enterprise.syssql.Fetcher.MAX_CONNECTIONS_PER_HOST",
      5);

  /**
   * Every cached client runs its callbacks on this one pool, and its threads are daemons so
   * pending requests do not keep the JVM alive.
   */
  private final ExecutorService clientPool = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("SysSQLRequestor-%d").build());

  /**
   * Clients built by this factory, one per timeout, reused across calls to create.
   */
  private final Map<Integer, AsyncHttpClient> clients = new HashMap<Integer, AsyncHttpClient>();

  AgentSysSQLSourceFactory() {
  }

  /**
   * Pooling is off, so each request opens its own connection, and a retry count of zero means a
   * failed request fails its future at once; the same seconds value sets both timeouts, for
   * example 30 becomes 30000 ms.
   */
  AsyncHttpClient createClient(int timeoutSeconds) {
    return new AsyncHttpClient(new AsyncHttpClientConfig.Builder()
      .setAllowPoolingConnections(false)
      .setExecutorService(clientPool)
      .setConnectTimeout(timeoutSeconds * 1000)
      .setRequestTimeout(timeoutSeconds * 1000)
      .setMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST)
      .setMaxConnections(SYSSQL_MAX_TOTAL_CONNECTIONS)
      .setMaxRequestRetry(0) // Never try a request twice.
      .build());
  }

  /**
   * Synchronized because the map is a plain HashMap; without the lock two concurrent calls could
   * each build and store a client for the same timeout.
   */
  private synchronized AsyncHttpClient clientFor(int timeoutSeconds) {
    AsyncHttpClient client = clients.get(timeoutSeconds);
    if (client == null) {
      client = createClient(timeoutSeconds);
      clients.put(timeoutSeconds, client);
    }
    return client;
  }

  /**
   * The list is parallel to the input: element i is always the source for hosts.get(i), whether it
   * is a real agent source or the fallback.
   */
  List<SysSQLSource> create(List<DbHost> hosts, int timeoutSeconds) {
    AsyncHttpClient client = clientFor(timeoutSeconds);

    List<SysSQLSource> ret = Lists.newArrayListWithExpectedSize(hosts.size());
    for (DbHost host : hosts) {
      DbHostHeartbeat hb = host.getHeartbeat();
      if (hb == null) {
        ret.add(new NullAgentSysSQLSource(host));
        continue;
      }
      HostStatus hs = hb.getHostStatus();
      if (hs == null) {
        ret.add(new NullAgentSysSQLSource(host));
        continue;
      }
      String url = hs.getAgentUrl();
      if (url == null) {
        ret.add(new NullAgentSysSQLSource(host));
        continue;
      }
      ByteBuffer agentToken = hs.getAgentToken();
      if (agentToken == null) {
        ret.add(new NullAgentSysSQLSource(host));
        continue;
      }
      // The backing array of the token buffer is what gets hex-encoded into the request cookie.
      byte[] token = agentToken.array();
      ret.add(new AgentSysSQLSource(client, host.getName(), url, token));
    }
    return ret;
  }

  /**
   * A {@link SysSQLSource} that always generates an error.
   */
  private class NullAgentSysSQLSource implements SysSQLSource {
    // hostname for this source.
    private String hostname;

    public NullAgentSysSQLSource(DbHost host) {
      this.hostname = host.getName();
    }

    /**
     * The future is already complete, and an empty table collection yields a result with only the
     * source set and no tables.
     */
    @Override
    public ListenableFuture<MultiTableFetchResult> getTableData(
        final Collection<String> tablesToFetch) {
      MultiTableFetchResult res = new MultiTableFetchResult();
      res.source = hostname;
      for (String table : tablesToFetch) {
        SingleTableFetchResult s = new SingleTableFetchResult();
        s.table = table;
        s.logs.add("Host " + hostname + " is not available.");
        res.tables.add(s);
      }
      return Futures.<MultiTableFetchResult> immediateFuture(res);
    }
  }

  private static class AgentSysSQLSource implements SysSQLSource {
    private final String host;
    private final String url;
    private final byte[] token;
    private final AsyncHttpClient client;

    AgentSysSQLSource(AsyncHttpClient client, String host, String url, byte[] token) {
      this.client = client;
      this.host = host;
      this.url = url;
      this.token = token;
    }

    @Override
    public ListenableFuture<MultiTableFetchResult> getTableData(Collection<String> tables) {
      // No request is sent for an empty collection, and unlike the fallback source, this result
      // has no source name.
      if (tables.isEmpty()) {
        return Futures.immediateFuture(new MultiTableFetchResult());
      }
      // The path is appended with no separator, so the agent URL must end with "/" (for example
      // ".../" becomes ".../syssql"); each table becomes a "tables" query value, and a token of
      // bytes 0x0a 0xff is sent as cookie "token=0aff".
      Request request = new RequestBuilder("GET").setUrl(this.url + "syssql")
          .setQueryParams(new FluentStringsMap(ImmutableMap.of("tables", tables)))
          .addHeader("Cookie", "token=" + Hex.encodeHexString(this.token))
          .build();
      com.ning.http.client.ListenableFuture<Response> httpFuture = client.executeRequest(request);
      // The HTTP client returns its own future type; wrapping it as a Guava future lets
      // Futures.transform chain the parsing step.
      com.google.common.util.concurrent.ListenableFuture<Response> adapted = new ListenableFutureAdapter<Response>(
          httpFuture);

      // The function runs once the response arrives, and any exception it throws fails the
      // returned future instead of reaching the caller directly.
      com.google.common.util.concurrent.ListenableFuture<MultiTableFetchResult> result = Futures.transform(adapted,
          new Function<Response, SysSQLSource.MultiTableFetchResult>() {
            public SysSQLSource.MultiTableFetchResult apply(Response input) {
              try {
                // Any status outside the 2xx family, such as 404 or 500, is turned into a failure
                // that names the URL, code and status text.
                if (javax.ws.rs.core.Response.Status.fromStatusCode(input.getStatusCode()).getFamily()
                    != javax.ws.rs.core.Response.Status.Family.SUCCESSFUL) {
                  throw new RuntimeException(String.format("Url %s returned non-success error messsage: %d %s",
                      url,
                      input.getStatusCode(),
                      input.getStatusText()));
                }
                String response = input.getResponseBody();
                try {
                  MultiTableFetchResult result = JsonUtil2.valueFromString(MultiTableFetchResult.class, response);
                  // The counters use the string length of the body, stored both in total and under
                  // "bytes:" plus the host name, and each parsed reply adds 1.0 to
                  // "remotes_success".
                  result.counters.put("bytes", (double) response.length());
                  result.counters.put("bytes:" + host, (double) response.length());
                  result.counters.put("remotes_success", 1.0);
                  result.source = host;
                  return result;
                } catch (JsonUtil2.JsonRuntimeException e) {
                  // The whole body is logged before the parse error is rethrown, so the failed
                  // future still carries the original exception.
                  LOG.error("Could not parse response: " + response);
                  throw e;
                }
              } catch (IOException e) {
                // Reading the body can throw IOException, which a Function cannot declare, so it
                // is wrapped.
                throw new RuntimeException(e);
              }
            }
          });
      return result;
    }
    @Override
    public String toString() {
      return "Agent(" + host + ")";
    }
  }
}
