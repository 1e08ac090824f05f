/*
 * Tests the request-recasting component through its nested parts: a server hostname list read from
 * persisted server rows, a connection builder that retargets an incoming servlet request to
 * another host, a recaster that hands connections to a receiver, and per-thread storage of the
 * recast header. Requests, addresses and connections are Mockito mocks. The recaster is a spy
 * whose buildConnection is stubbed, so it opens no real connection. Server rows written by a test
 * are removed after it by the teardown.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.SSLSocketFactory;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.directory.api.util.DummySSLSocketFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class RequestRecastServiceTest extends BaseTest {
  /**
   * Runs after every test so that server rows persisted by testServerHostnameList are not seen by
   * later tests.
   */
  @After
  public void localTeardown() {
    this.cleanDatabase();
  }

  private final List<String> hostnameList = ImmutableList.of("hostname-a", "hostname-b", "hostname-c",
          "hostname-d");
  private final Map<String, String> headerKV = ImmutableMap.of(
    "Accept-Charset", "UTF-8",
    "User-Agent", "Mozilla/5.0",
    "Content-Type", "text/html; charset=UTF-8"
  );

  private Enumeration<String> getHeaderList() {
    return Collections.enumeration(headerKV.keySet());
  }
  private Enumeration<String> getHeader(String key) {
    return Collections.enumeration(ImmutableList.of(headerKV.get(key)));
  }
  /**
   * Every mock address shares one IP and differs only in canonical host name, so the hostname list
   * test passes only if names, not addresses, come back from fetch.
   */
  private InetAddress getMockInetAddress(String hostname) {
    final String defaultIpAddress = "1.2.3.4";
    InetAddress inetAddress = mock(InetAddress.class);
    when(inetAddress.getHostAddress()).thenReturn(defaultIpAddress);
    when(inetAddress.getCanonicalHostName()).thenReturn(hostname);
    return inetAddress;
  }

  private HttpServletRequest getMockHttpServletRequest() {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getRequestURL()).thenReturn(new StringBuffer("http://host-before:12345/path/"));
    when(request.getQueryString()).thenReturn("q1=v1&q2=v2");
    when(request.getMethod()).thenReturn("GET");
    // Mockito returns this same enumeration object on every call, so it can be walked only once;
    // each caller here builds its own mock request.
    when(request.getHeaderNames()).thenReturn(getHeaderList());
    Enumeration<String> hl = getHeaderList();
    while (hl.hasMoreElements()) {
      String headerName = hl.nextElement();
      when(request.getHeaders(headerName))
        .thenReturn(getHeader(headerName));
    }
    return request;
  }

  private final HttpURLConnection connection = mock(HttpURLConnection.class);
  private final SSLSocketFactory sslSocketFactory = new DummySSLSocketFactory();
  private RequestRecastService.Recaster spyRequestBroadcaster() throws Exception {
    RequestRecastService.Recaster broadcaster = spy(
      new RequestRecastService.Recaster(getMockServerHostnameList())
    );
    // doReturn(...).when(spy) stubs buildConnection without running the real method, so any
    // header, host, request and socket factory yield the mocked connection.
    doReturn(connection)
      .when(broadcaster)
      .buildConnection((RequestRecastService.RecastHeader) any(),
          anyString(), (HttpServletRequest) any(), (SSLSocketFactory) any());
    return broadcaster;
  }
  private RequestRecastService.ServerHostnameList getMockServerHostnameList() {
    RequestRecastService.ServerHostnameList list =
            mock(RequestRecastService.ServerHostnameList.class);
    when(list.fetch()).thenReturn(hostnameList);
    return list;
  }
  
  @Test
  public void testServerHostnameList() {
    runInTransaction((CmfEntityManager cmfEm) -> {
      EntityManager em = cmfEm.getEntityManager();
      hostnameList.forEach(hostname -> {
        em.persist(new DbCmServer(getMockInetAddress(hostname), UUID.randomUUID()));
      });
    });
    RequestRecastService.ServerHostnameList hostnames =
            new RequestRecastService.ServerHostnameList(emf);
    hostnames.fillUp();
    List<String> actual = hostnames.fetch();
    List<String> expected = hostnameList;
    // With four distinct expected names, equal sizes plus equal sets mean each name appears
    // exactly once, in any order.
    Assert.assertEquals(actual.size(), expected.size());
    Assert.assertEquals(new HashSet(actual), new HashSet(expected));
  }
  @Test
  public void testConnectionBuilder() throws Exception {
    RequestRecastService.ConnectionBuilder builder =
            new RequestRecastService.ConnectionBuilder(
              new RequestRecastService.RecastHeader("0:1"),
              "host-after", getMockHttpServletRequest(), sslSocketFactory
            );
    HttpURLConnection conn = builder.build();
    Enumeration<String> k = getHeaderList();
    while (k.hasMoreElements()) {
      String headerName = k.nextElement();
      Enumeration<String> en = getHeader(headerName);
      String headerValue = en.nextElement();
      // Each request header must reach the outgoing connection as a request property with the same
      // value.
      Assert.assertEquals(headerValue, conn.getRequestProperty(headerName));
    }
    Assert.assertEquals("GET", conn.getRequestMethod());
    Assert.assertEquals("http://host-after:7180/path/?q1=v1&q2=v2", conn.getURL().toString());
  }
  @Test
  public void testRequestRecaster() throws Exception {
    RequestRecastService.Recaster recaster = spyRequestBroadcaster();
    // Checks that cast hands over the connection from the stubbed buildConnection, and returns
    // null in place of an Exception.
    Function<HttpURLConnection, Exception> receiver = (HttpURLConnection conn) -> {
      Assert.assertEquals(connection, conn);
      return null;
    };
    try {
      recaster.cast(RequestRecastService.RECAST_TYPE.BROADCAST,
        getMockHttpServletRequest(), receiver,
        sslSocketFactory
      );
    } catch (Exception e) {
      // An assertion failing inside the receiver raises an AssertionError, which is not an
      // Exception and so is not caught here.
      Assert.fail();
    }
  }
  @Test
  public void testBroadcastHeaderAndTheStorage() throws Exception {
    final int THREAD_COUNT = 100;
    final RequestRecastService rbs = new RequestRecastService(emf);
    // Threads store, then wait on startSignal until all 100 have stored, so every entry exists at
    // once before any is read or cleared; doneEvent then waits for all clears.
    CountDownLatch readyEvent = new CountDownLatch(THREAD_COUNT);
    CountDownLatch startSignal = new CountDownLatch(1);
    CountDownLatch doneEvent = new CountDownLatch(THREAD_COUNT);
    AtomicInteger countFirst = new AtomicInteger();
    for (int i = 0; i < THREAD_COUNT; i++) {
      final int j = i;
      Thread t = new Thread(() -> {
        HttpServletRequest req = getMockHttpServletRequest();
        // Even j sends "0:2" and odd j sends "1:2", so castId is j & 1 and total is 2.
        when(req.getHeader("CM-Request-Recast")).thenReturn((j & 1) + ":2");
        rbs.storeRecastHeader(req);
        readyEvent.countDown();
        try {
          startSignal.await();
        } catch (Exception e) {
          // The checks below run even if the wait was interrupted.
        } finally {
          // Each thread must read back its own header while others hold different ones; castId 0
          // counts as the first cast, so only the 50 even threads increment countFirst.
          Assert.assertEquals((j % 2 == 0), rbs.isFirstCast());
          Assert.assertEquals(Integer.valueOf(j & 1), rbs.fetchRecastHeader().getCastId());
          Assert.assertEquals(Integer.valueOf(2), rbs.fetchRecastHeader().getTotal());
          if (rbs.isFirstCast()) countFirst.incrementAndGet();
          rbs.clearRecastHeader();
          doneEvent.countDown();
        }
      });
      t.start();
    }
    readyEvent.await();
    Assert.assertEquals((long)THREAD_COUNT, rbs.recastHeaderStorage.size());
    startSignal.countDown();
    doneEvent.await();
    // Once every thread has cleared, storage must be empty and 100 / 2 = 50 threads must have seen
    // a first cast.
    Assert.assertEquals(0, rbs.recastHeaderStorage.size());
    Assert.assertEquals((long)THREAD_COUNT/2, (long)countFirst.get());
  }
}
