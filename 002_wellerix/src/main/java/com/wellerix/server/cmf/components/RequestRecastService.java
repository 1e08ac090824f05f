package com.wellerix.server.cmf.components;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapMaker;

import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PreDestroy;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Request recasting service.
 *
 * Resends an HTTP request to the CM nodes known in the database and copies the response of the
 * first node that answers successfully back to the original client. The resent request carries the
 * CM-Request-Recast header ("castId:total") so a receiving node can tell it has been recast and
 * is not recast again.
 *
 * BROADCAST tries the nodes one after another until one of them answers successfully; if none does,
 * NotFoundException is thrown. UNICAST_LEADER sends the request to the first node of the list only.
 */
@Component
public class RequestRecastService {
  private static final Logger LOG = LoggerFactory.getLogger(RequestRecastService.class);
  private static final long EXECUTION_INTERVAL_SECONDS = Long.getLong("com.wellerix.server.cmf.components.CmServerStateSynchronizer.EXECUTION_INTERVAL_SECONDS", 5l);
  private static final long TERMINATION_GRACE_PERIOD_SECONDS = Long.getLong("com.wellerix.server.cmf.components.CmServerStateSynchronizer.TERMINATION_GRACE_PERIOD_SECONDS", 2l);

  public static enum RECAST_TYPE {
    BROADCAST, // try each CM node in turn until one succeeds
    UNICAST_LEADER // send to the first CM node in the list
  }

  /**
   * The recast header which inserted into outgoing HTTP request header.
   */
  static class RecastHeader {
    public static final int INIT_CAST_ID = 0;
    private Integer castId;
    private Integer total;

    public RecastHeader(Integer castId, Integer total) {
      this.castId = castId;
      this.total = total;
    }

    public RecastHeader(String text) {
      fromString(text);
    }

    public Integer getCastId() {
      return castId;
    }

    public Integer getTotal() {
      return total;
    }

    @Override
    public String toString() {
      return castId + ":" + total;
    }

    public void fromString(String text) {
      String[] tokens = StringUtils.split(text, ':');
      castId = Integer.parseInt(tokens[0]);
      total = Integer.parseInt(tokens[1]);
    }
  }

  /**
   * Holds the recast header per thread. The map has weak keys, so entries of finished threads
   * are dropped. This lets the header reach later callers on the same thread without passing it
   * as a parameter.
   */
  final Map<Thread, RecastHeader> recastHeaderStorage = new MapMaker().weakKeys().makeMap();

  public static final String REQUEST_RECAST_HEADER = "CM-Request-Recast";

  /**
   * Recasting header storage entry to be stored.
   * @param req original HTTP servlet request
   */
  public void storeRecastHeader(HttpServletRequest req) {
    RecastHeader cmRecastHeader = new RecastHeader(
        req.getHeader(REQUEST_RECAST_HEADER));
    recastHeaderStorage.put(Thread.currentThread(), cmRecastHeader);
  }

  /**
   * Fetch the recast header in the currently running thread storage. This might return a null if
   * there is no RecastHeader stored. Callers need to check a presence of this value on hand.
   *
   * @return the header of current recasting request.
   */
  public RecastHeader fetchRecastHeader() {
    return recastHeaderStorage.get(Thread.currentThread());
  }

  public boolean isFirstCast() {
    final RecastHeader header = fetchRecastHeader();
    // No recast header is stored for this thread.
    if (header == null) {
      return false;
    }
    return header.getCastId() == RecastHeader.INIT_CAST_ID;
  }

  public void clearRecastHeader() {
    recastHeaderStorage.remove(Thread.currentThread());
  }

  /**
   * The list which contains server hostname can be routed with the request.
   */
  @VisibleForTesting
  static class ServerHostnameList {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private volatile List<String> hostnames = ImmutableList.of();
    private final EntityManagerFactory emf;

    ServerHostnameList(EntityManagerFactory emf) {
      checkNotNull(emf);
      this.emf = emf;
      executor.scheduleAtFixedRate(this::fillUp,0l, EXECUTION_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @PreDestroy
    private void preDestroy() {
      executor.shutdown();
      try {
        if (!executor.awaitTermination(TERMINATION_GRACE_PERIOD_SECONDS, TimeUnit.SECONDS)) {
          executor.shutdownNow();
        }
      } catch (InterruptedException e) {
        executor.shutdownNow();
      }
      LOG.debug("RequestRecastService has been stopped.");
    }

    /**
     * Fetches CM node hostnames from the database and makes a list
     */
    @VisibleForTesting
    void fillUp() {
      checkNotNull(emf);
      LOG.debug("fillUp() is being started.");
      CmfEntityManager cmfEm = new CmfEntityManager(emf);
      try {
        cmfEm.begin();
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (DbCmServer cmServer : cmfEm.findAllCmServer()) {
          builder.add(cmServer.getName());
        }
        hostnames = builder.build();
      } catch (RuntimeException e) {
        LOG.error("Failed on fillUp() : " + e.getMessage());
      } finally {
        cmfEm.rollback();
        cmfEm.close();
      }
    }

    public List<String> fetch() {
      return hostnames;
    }
  }

  /**
   * Build a HttpURLConnection to the target host carrying the HTTP method, path, query string
   * and headers of the original HttpServletRequest.
   */
  static class ConnectionBuilder {
    private final RecastHeader header;
    private final String hostname;
    private final HttpServletRequest request;
    private final SSLSocketFactory sslSocketFactory;

    public ConnectionBuilder(RecastHeader header, String hostname, HttpServletRequest request, SSLSocketFactory sslSocketFactory) {
      checkNotNull(header);
      checkNotNull(hostname);
      checkNotNull(request);
      this.header = header;
      this.hostname = hostname;
      this.request = request;
      this.sslSocketFactory = sslSocketFactory;
    }

    public HttpURLConnection build() throws IOException {
      URL url = buildTargetUrl(hostname, request);

      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      // Populate HttpURLConnection
      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setDoOutput(methodsWithBody.contains(request.getMethod()));
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod(request.getMethod());
      conn.addRequestProperty(REQUEST_RECAST_HEADER, header.toString());

      if (StringUtils.equalsIgnoreCase(url.getProtocol(), "https")) {
        if (sslSocketFactory == null) {
            throw new IOException("The truststore is not set. It is unable to recast HTTPS request.");
        } else {
          HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
          httpsConn.setSSLSocketFactory(sslSocketFactory);
        }
      }

      // Set all headers in the original request
      Enumeration<String> headers = request.getHeaderNames();
      while (headers.hasMoreElements()) {
        String header = headers.nextElement();
        Enumeration<String> values = request.getHeaders(header);
        while (values.hasMoreElements()) {
          String value = values.nextElement();
          conn.addRequestProperty(header, value);
        }
      }
      return conn;
    }

    private URL buildTargetUrl(String hostname, HttpServletRequest req) throws MalformedURLException {
      URL here = new URL(req.getRequestURL().toString() + (req.getQueryString() != null ? "?" + req.getQueryString() : ""));
      int port = 7180;
      if (StringUtils.equalsIgnoreCase(here.getProtocol(), "https")) {
        port = 7183;
      }
      return new URL(here.getProtocol(), hostname, port, here.getFile());
    }
  }

  /**
   * Performs the HTTP request recasting to other CM nodes, passing the HTTP request method,
   * path, query string and headers to the target node.
   */
  static class Recaster {
    private final ServerHostnameList serverHostnameList;

    Recaster(ServerHostnameList list) {
      serverHostnameList = list;
    }

    /**
     * Recasts the request according to the given recast type.
     *
     * @param recastType
     * @param req
     * @param receiver
     * @param sslSocketFactory
     * @throws NotFoundException
     */
    public void cast(RECAST_TYPE recastType, HttpServletRequest req, Function<HttpURLConnection, Exception> receiver, SSLSocketFactory sslSocketFactory) throws NotFoundException {
      if (RECAST_TYPE.BROADCAST.equals(recastType)) {
        broadcast(req, receiver, sslSocketFactory);
      } else if (RECAST_TYPE.UNICAST_LEADER.equals(recastType)) {
        unicast(req, receiver, sslSocketFactory, 0);
      }
    }

    public void broadcast(HttpServletRequest req, Function<HttpURLConnection, Exception> receiver, SSLSocketFactory sslSocketFactory) throws NotFoundException {
      final List<String> targets = serverHostnameList.fetch();
      Preconditions.checkArgument(targets.size() > 0);
      Integer castId = 0;
      for (String hostname : targets) {
        if (request(new RecastHeader(castId, targets.size()), hostname, req, receiver, sslSocketFactory)) {
          return;
        }
        castId++;
      }
      // All tries have been failed.
      throw new NotFoundException();
    }

    public void unicast(HttpServletRequest req, Function<HttpURLConnection, Exception> receiver, SSLSocketFactory sslSocketFactory, int offset) throws NotFoundException {
      final List<String> targets = serverHostnameList.fetch();
      Preconditions.checkArgument(targets.size() > offset);
      String hostname = targets.get(offset);
      if (!request(new RecastHeader(offset, targets.size()), hostname, req, receiver,
          sslSocketFactory)) {
        throw new NotFoundException();
      }
    }

    private boolean request(RecastHeader header, String hostname, HttpServletRequest req, Function<HttpURLConnection, Exception> receiver, SSLSocketFactory sslSocketFactory) {
      HttpURLConnection conn = null;
      try {
        try {
          conn = buildConnection(header, hostname, req, sslSocketFactory);
          conn.connect();
        } catch (IOException e) {
          LOG.info("Failed on building HttpURLConnection", e);
          return false;
        }

        Exception e = receiver.apply(conn);
        if (e != null) {
          LOG.info("Received an empty response for the broadcast request:" + e.getClass().getSimpleName() + ":" + e.getMessage());
          return false;
        }
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
      return true;
    }

    @VisibleForTesting
    HttpURLConnection buildConnection(RecastHeader header, String hostname, HttpServletRequest req, SSLSocketFactory sslSocketFactory) throws IOException {
      return new ConnectionBuilder(header, hostname, req, sslSocketFactory).build();
    }
  }

  private final Recaster recaster;
  private final EntityManagerFactory emf;
  private final RequestRecastTable recastTable = RequestRecastTable.of();

  /**
   * Buffer size used while copying the recast response body to the client.
   */
  private static final int STREAM_COPY_BUFFER_SIZE = 64 * 1024;

  /**
   * Any of these status code should be passed to the response of requesting client.
   */
  private static final Set<HttpStatus> okStatus = ImmutableSet.of(HttpStatus.OK, HttpStatus.PARTIAL_CONTENT, HttpStatus.FOUND);

  /**
   * Any HTTP method having body context to be forwarded to the destination node.
   */
  private static final Set<String> methodsWithBody = ImmutableSet.of("POST", "PUT");

  @Autowired
  public RequestRecastService(EntityManagerFactory emf) {
    checkNotNull(emf);
    this.emf = emf;
    recaster = new Recaster(new ServerHostnameList(emf));
  }

  @PreDestroy
  private void stopServerHostnameList() {
    recaster.serverHostnameList.preDestroy();
  }

  @VisibleForTesting
  SSLSocketFactory getSslSocketFactory(EntityManagerFactory emf) {
    try (CmfEntityManager cmfEm = new CmfEntityManager(emf)) {
      cmfEm.beginForRollbackAndReadonly();
      JdkSslContext sslContext = new ArtifactDownloaderHelper().getCustomSslContext(cmfEm);
      if (sslContext == null) {
        return null;
      }
      return sslContext.context().getSocketFactory();
    }
  }

  /**
   * Pass through the HTTP request to the other CM node and reply the response copy.
   *
   * @param req
   * @param resp
   * @param castType
   * @throws NotFoundException thrown when all recasting has failed.
   */
  public void recast(HttpServletRequest req, HttpServletResponse resp, RECAST_TYPE castType) throws NotFoundException {
    // Pass recasting parameters to the destination and pass the response to the original request
    Function<HttpURLConnection, Exception> receiver = conn -> {
      try {
        // Transmitting HTTP method payload to the destination node.
        if (methodsWithBody.contains(req.getMethod())) {
          // All parameter should be parsed for recasting.
          Enumeration<String> params = req.getParameterNames();
          while (params.hasMoreElements()) {
            String name = params.nextElement();
            for (String value : req.getParameterValues(name)) {
              IOUtils.write(name + "=" + value + "&", conn.getOutputStream());
            }
          }

          // Copy payload if it exists
          try {
            IOUtils.copy(req.getInputStream(), conn.getOutputStream());
          } catch (IllegalStateException getReaderHasBeenCalledAlready) {
            IOUtils.copy(req.getReader(), conn.getOutputStream());
          }
        }

        // A response flagged with the exception header counts as a failure.
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers.get("WEBCONTROLLER_EXCEPTION") != null) {
          return new NotFoundException("WEBCONTROLLER_EXCEPTION" + ":" + conn.getURL().toString());
        }

        // Check the status code, if it is the ones which can be replied to the original client, just pass.
        HttpStatus httpStatus = HttpStatus.valueOf(conn.getResponseCode());

        if (!okStatus.contains(httpStatus)) {
          return new NotFoundException(httpStatus + ":" + conn.getURL().toString());
        }

        // Populate status code and header prior to the file payload transmission.
        resp.setStatus(httpStatus.value());
        resp.setCharacterEncoding(conn.getContentEncoding());
        resp.setContentType(conn.getContentType());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
          if (entry.getKey() == null) {
            continue;
          }
          for (String value : entry.getValue()) {
            resp.addHeader(entry.getKey(), value);
          }
        }

        // Pass the body of response to the caller
        InputStream is = conn.getInputStream();
        OutputStream os = resp.getOutputStream();
        byte[] buffer = new byte[STREAM_COPY_BUFFER_SIZE];
        IOUtils.copyLarge(is, os, buffer);
        os.flush();
      } catch (Exception e) {
        return e;
      }
      return null;
    };

    recaster.cast(castType, req, receiver, getSslSocketFactory(emf));
  }

  /**
   * Checks the request is should be recasted or not.
   *
   * @param request http servlet request
   * @return an object indicating recasting operation or an empty object
   */
  public Optional<RECAST_TYPE> recastable(HttpServletRequest request) {
    if (!Constants.SCM_HA_MODE) {
      return Optional.empty();
    }

    // A request that has already been recast is not recast again.
    if (request.getHeader(REQUEST_RECAST_HEADER) != null) {
      return Optional.empty();
    }

    return recastTable.hasPath(request.getPathInfo());
  }

  /**
   * Checks this request has already been recasted and passed here. This does not
   * differentiate the leader node or the followers but capable of checking the
   * CM node can get any recasting request.
   */
  public Optional<RECAST_TYPE> recasted(HttpServletRequest request) {
    if (!Constants.SCM_HA_MODE) {
      return Optional.empty();
    }
    if (request.getHeader(REQUEST_RECAST_HEADER) == null) {
      return Optional.empty();
    }
    return recastTable.hasPath(request.getPathInfo());
  }
}
