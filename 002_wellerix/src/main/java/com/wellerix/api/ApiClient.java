package com.wellerix.api;

import com.wellerix.api.cdp.ResourceCdp;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.wellerix.cmf.security.components.SslHelper;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * A client of another server's API (a peer), as the server itself uses it: for replication,
 * status aggregation and peer checks. It reaches every API version through the internal view of
 * the root; which versions the peer serves is for the caller to check against
 * {@link #getCurrentVersion()}. With an SSL helper, the peer's certificate is checked against
 * the server's trust store for peers, or not at all where the helper says so. Close it when done.
 */
public class ApiClient implements ApiRootResourceInternal, Closeable {
  /** Time allowed to open a connection to the peer, in milliseconds. */
  public static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
  /** Time allowed to wait for the peer's answer, in milliseconds. */
  public static final long RECEIVE_TIMEOUT = TimeUnit.MINUTES.toMillis(2);

  private final ApiRootResourceInternal root;

  public ApiClient(ApiCmPeer peer) {
    this(peer, null);
  }

  public ApiClient(ApiCmPeer peer, SslHelper sslHelper) {
    this(peer.getUrl(), peer.getUsername(), peer.getPassword(), sslHelper);
  }

  public ApiClient(String url, String username, String password, SslHelper sslHelper) {
    this(url, username, password, RECEIVE_TIMEOUT, sslHelper);
  }

  public ApiClient(String url, String username, String password, long receiveTimeout,
      SslHelper sslHelper) {
    this(url, username, password, Long.valueOf(receiveTimeout), sslHelper, false);
  }

  public ApiClient(String url, String username, String password, Long receiveTimeout,
      SslHelper sslHelper, boolean autoCloseStream) {
    // Without an SSL helper there is no trust store for peers to check the certificate against.
    this(url, username, password, receiveTimeout, sslHelper, autoCloseStream, false,
        sslHelper != null, true, true, false);
  }

  /**
   * @param receiveTimeout milliseconds to wait for an answer; null for {@link #RECEIVE_TIMEOUT}
   * @param autoCloseStream close each response stream once read (see the client builder)
   * @param threadSafe whether threads may share the client
   * @param validateTlsCerts whether to check the peer's certificate
   * @param validateTlsCn whether to check that the certificate names the peer's host
   * @param autoRedirect whether to follow redirects
   * @param enableLogging whether to log requests and responses
   */
  public ApiClient(String url, String username, String password, Long receiveTimeout,
      SslHelper sslHelper, boolean autoCloseStream, boolean threadSafe,
      boolean validateTlsCerts, boolean validateTlsCn, boolean autoRedirect,
      boolean enableLogging) {
    Preconditions.checkArgument(url != null, "Peer URL is required");
    URL baseUrl;
    try {
      baseUrl = new URL(url);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Invalid peer URL '" + url + "': " + e.getMessage(), e);
    }
    ClouderaManagerClientBuilder builder = new ClouderaManagerClientBuilder()
        .withBaseURL(baseUrl)
        .withConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        .withReceiveTimeout(receiveTimeout != null ? receiveTimeout : RECEIVE_TIMEOUT,
            TimeUnit.MILLISECONDS)
        .setAutoCloseStream(autoCloseStream)
        .setThreadSafe(threadSafe)
        .setAutoRedirect(autoRedirect);
    if (username != null) {
      builder.withUsernamePassword(username, password);
    }
    if (enableLogging) {
      builder.enableLogging();
    }
    if (!validateTlsCerts) {
      builder.disableTlsCertValidation();
    }
    if (!validateTlsCn) {
      builder.disableTlsCnValidation();
    }
    if (sslHelper != null) {
      if (sslHelper.useAcceptAllCertificatesOnPeer()) {
        builder.disableTlsCertValidation().disableTlsCnValidation();
      } else {
        builder.withTrustManagers(sslHelper.getTrustManagers());
      }
    }
    this.root = ApiRootResourceInternalProxyGenerator.newProxy(builder);
  }

  /**
   * A client for replication (BDR) work, which threads of a command may share.
   */
  public static ApiClient forBdr(ApiCmPeer peer, SslHelper sslHelper) {
    return forBdr(peer.getUrl(), peer.getUsername(), peer.getPassword(), sslHelper);
  }

  public static ApiClient forBdr(String url, String username, String password,
      SslHelper sslHelper) {
    return forBdr(url, username, password, sslHelper, false);
  }

  public static ApiClient forBdr(String url, String username, String password,
      SslHelper sslHelper, boolean autoCloseStream) {
    return new ApiClient(url, username, password, null, sslHelper, autoCloseStream, true, true,
        true, true, false);
  }

  @Override
  public RootResourceV43Impl getRootV1() {
    return root.getRootV1();
  }

  @Override
  public RootResourceV43Impl getRootV2() {
    return root.getRootV2();
  }

  @Override
  public RootResourceV43Impl getRootV3() {
    return root.getRootV3();
  }

  @Override
  public RootResourceV43Impl getRootV4() {
    return root.getRootV4();
  }

  @Override
  public RootResourceV43Impl getRootV5() {
    return root.getRootV5();
  }

  @Override
  public RootResourceV43Impl getRootV6() {
    return root.getRootV6();
  }

  @Override
  public RootResourceV43Impl getRootV7() {
    return root.getRootV7();
  }

  @Override
  public RootResourceV43Impl getRootV8() {
    return root.getRootV8();
  }

  @Override
  public RootResourceV43Impl getRootV9() {
    return root.getRootV9();
  }

  @Override
  public RootResourceV43Impl getRootV10() {
    return root.getRootV10();
  }

  @Override
  public RootResourceV43Impl getRootV11() {
    return root.getRootV11();
  }

  @Override
  public RootResourceV43Impl getRootV12() {
    return root.getRootV12();
  }

  @Override
  public RootResourceV43Impl getRootV13() {
    return root.getRootV13();
  }

  @Override
  public RootResourceV43Impl getRootV14() {
    return root.getRootV14();
  }

  @Override
  public RootResourceV43Impl getRootV15() {
    return root.getRootV15();
  }

  @Override
  public RootResourceV43Impl getRootV16() {
    return root.getRootV16();
  }

  @Override
  public RootResourceV43Impl getRootV17() {
    return root.getRootV17();
  }

  @Override
  public RootResourceV43Impl getRootV18() {
    return root.getRootV18();
  }

  @Override
  public RootResourceV43Impl getRootV19() {
    return root.getRootV19();
  }

  @Override
  public RootResourceV43Impl getRootV30() {
    return root.getRootV30();
  }

  @Override
  public RootResourceV43Impl getRootV31() {
    return root.getRootV31();
  }

  @Override
  public RootResourceV43Impl getRootV32() {
    return root.getRootV32();
  }

  @Override
  public RootResourceV43Impl getRootV33() {
    return root.getRootV33();
  }

  @Override
  public RootResourceV43Impl getRootV40() {
    return root.getRootV40();
  }

  @Override
  public RootResourceV43Impl getRootV41() {
    return root.getRootV41();
  }

  @Override
  public RootResourceV43Impl getRootV42() {
    return root.getRootV42();
  }

  @Override
  public RootResourceV43Impl getRootV43() {
    return root.getRootV43();
  }

  @Override
  public String getCurrentVersion() {
    return root.getCurrentVersion();
  }

  @Override
  public ResourceCdp getCdpResource() {
    return root.getCdpResource();
  }

  @Override
  public void close() {
    ClouderaManagerClientBuilder.closeClient(root);
  }

  /**
   * Builds proxies of the internal view of the API root.
   */
  public static class ApiRootResourceInternalProxyGenerator {
    private ApiRootResourceInternalProxyGenerator() {
    }

    public static ApiRootResourceInternal newProxy(ClouderaManagerClientBuilder builder) {
      return builder.build(ApiRootResourceInternal.class);
    }
  }
}
