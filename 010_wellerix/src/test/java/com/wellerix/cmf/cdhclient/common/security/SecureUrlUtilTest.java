/*
 * Tests the per-server token cache of SecureUrlUtil, using a subclass whose connection and token
 * hooks return mocks or fresh objects, so nothing goes to the network. The connection whose
 * response code and streams the tests control is returned by a mocked UserGroupInformation.doAs,
 * and the inherited hadoopFactory hands out that user. Tokens live in the static
 * SecureUrlUtil.tokenCache, keyed by host and port. Because the cache is static and shared between
 * tests, it is invalidated before the failure cases and around the per-user test.
 */
package com.wellerix.cmf.cdhclient.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.junit.Test;

public class SecureUrlUtilTest extends AbstractCdhContextTest {
  
  /**
   * Overrides three hooks so that reads need no real server and each token is a distinct object.
   */
  public static class MockSecureUrlUtil extends SecureUrlUtil {
    @Override
    protected HttpURLConnection openConnection(
        URL url,
        Object authToken,
        Duration connectionTimeout,
        Duration readTimeout,
        HttpConnectionConfigurator connectionConfigurator,
        ImmutableMap<String, String> requestProperties) throws IOException, AuthenticationException {
      // Returns an unstubbed mock. The responses the tests set up come from the connection
      // returned by the mocked doAs.
      return mock(HttpURLConnection.class);
    }
    @Override
    protected Object createNewToken() {
      // A bare Object compares only by identity, so two tokens are equal only if they are the same
      // instance.
      return new Object(); 
    }

    @Override
    protected Object getUpdatedToken(HttpURLConnection conn, Object currentToken) {
      // return a brand new object every time
      return new Object();
    }
  }

  @Test
  public void testTicketCaching() throws IOException, InterruptedException {
    HttpURLConnection mockConnection = mock(HttpURLConnection.class);
    // Gives reads of the error stream a small body to consume.
    when(mockConnection.getErrorStream()).thenReturn(IOUtils.toInputStream("hello"));
    
    UserGroupInformation ugi = mock(UserGroupInformation.class);
    // The raw cast lets any() match every action, so each doAs call returns the stubbed
    // connection.
    when(ugi.doAs((PrivilegedExceptionAction)any())).thenReturn(mockConnection);
    when(hadoopFactory.getCurrentUser()).thenReturn(ugi);
    
    MockSecureUrlUtil urlUtil = new MockSecureUrlUtil();
    
    when(mockConnection.getInputStream()).thenReturn(mock(InputStream.class));
    when(mockConnection.getResponseCode()).thenReturn(200);
    // Two reads of the same host and port must leave one cache entry, not two.
    assertNotNull(urlUtil.readSecureUrlWithTimeouts("http://test:1234", Duration.ZERO, Duration.ZERO));
    assertNotNull(urlUtil.readSecureUrlWithTimeouts("http://test:1234", Duration.ZERO, Duration.ZERO));
    assertEquals(1, SecureUrlUtil.tokenCache.size());
    // The cache key is "host:port" with the scheme removed, as the lookup string shows.
    Object token = SecureUrlUtil.tokenCache.getIfPresent("test:1234");
    assertNotNull(token);
    
    // Check that the ticket is cached based on the URL
    assertNotNull(urlUtil.readSecureUrlWithTimeouts("http://test2:1234", Duration.ZERO, Duration.ZERO));
    // A different host adds a second entry, so entries are kept per server.
    assertEquals(2, SecureUrlUtil.tokenCache.size());
    token = SecureUrlUtil.tokenCache.getIfPresent("test2:1234");
    assertNotNull(token);
    
    // The cache is emptied so that each failure case below can show, through a size of 0, that a
    // failed read stores no token.
    SecureUrlUtil.tokenCache.invalidateAll();

    // Now induce an error: authentication exception.
    when(mockConnection.getResponseCode()).thenReturn(401);
    try {
      urlUtil.readSecureUrlWithTimeouts("test", Duration.ZERO, Duration.ZERO);
      fail();
    } catch (IOException ex) {
      assertEquals(0, SecureUrlUtil.tokenCache.size());
    }

    // The input stream is now null while the response code stays 401 from the previous case.
    when(mockConnection.getInputStream()).thenReturn(null);
    // Now induce an error: parse exception
    try {
      urlUtil.readSecureUrlWithTimeouts("test2", Duration.ZERO, Duration.ZERO);
      fail();
    } catch (IOException ex) {
      assertEquals(0, SecureUrlUtil.tokenCache.size());
    }
    
    // Now doAs itself throws, so no connection is obtained, and the cache must still stay empty.
    when(ugi.doAs((PrivilegedExceptionAction<?>)any())).thenThrow(new IOException());
    try {
      urlUtil.readSecureUrlWithTimeouts("test2", Duration.ZERO, Duration.ZERO);
      fail();
    } catch (IOException ex) {
      assertEquals(0, SecureUrlUtil.tokenCache.size());
    }
  }

  /**
   * A token made for one user is not presented when another user reads the same server.
   */
  @Test
  public void testTokenNotSharedBetweenUsers() throws IOException, InterruptedException {
    // The static cache may hold entries left by another test, so it is cleared before counting
    // token creations.
    SecureUrlUtil.tokenCache.invalidateAll();
    HttpURLConnection mockConnection = mock(HttpURLConnection.class);
    when(mockConnection.getInputStream()).thenReturn(mock(InputStream.class));
    when(mockConnection.getResponseCode()).thenReturn(200);
    UserGroupInformation alice = mock(UserGroupInformation.class);
    when(alice.getUserName()).thenReturn("alice");
    when(alice.doAs((PrivilegedExceptionAction)any())).thenReturn(mockConnection);
    UserGroupInformation bob = mock(UserGroupInformation.class);
    when(bob.getUserName()).thenReturn("bob");
    when(bob.doAs((PrivilegedExceptionAction)any())).thenReturn(mockConnection);
    // A one-element array lets the anonymous subclass increment a counter, because a captured
    // local must be effectively final.
    final int[] created = new int[1];
    MockSecureUrlUtil urlUtil = new MockSecureUrlUtil() {
      @Override
      protected Object createNewToken() {
        created[0]++;
        return super.createNewToken();
      }
    };

    when(hadoopFactory.getCurrentUser()).thenReturn(alice);
    // Alice's read misses the empty cache and creates token number 1.
    assertNotNull(urlUtil.readSecureUrlWithTimeouts("http://test:1234", Duration.ZERO, Duration.ZERO));
    when(hadoopFactory.getCurrentUser()).thenReturn(bob);
    assertNotNull(urlUtil.readSecureUrlWithTimeouts("http://test:1234", Duration.ZERO, Duration.ZERO));
    // Bob's request gets a token of its own rather than the one cached for alice.
    assertEquals(2, created[0]);
    // The cache is cleared again so these entries do not leak into later tests.
    SecureUrlUtil.tokenCache.invalidateAll();
  }
}
