/*
 * Runs a CXF JAX-RS server for tests that serves one ApiRootResourceImpl over HTTP, HTTPS or CXF's
 * in-process local transport, and builds clients that point at it. The constructor sets up the
 * factory bean and creates the server but does not start it, so callers must call start before
 * asking for a proxy. Both proxy methods go through newBuilder, which requires a started server on
 * a network transport. stop always halts the server and, unless told otherwise, also destroys it
 * and shuts down the factory's bus.
 */
package com.wellerix.api.test;

import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiExceptionMapper;
import com.wellerix.api.ApiInvoker;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.ApiRootResource;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiRootResourceInternal;
import com.wellerix.api.ClouderaManagerClientBuilder;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.feature.AbstractFeature;
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.springframework.context.ApplicationContext;

public class ApiTestServer {
  public enum TransportType {
    HTTP,
    HTTPS,
    LOCAL,
  }

  private final TransportType transportType;
  private final String baseUrl;
  /**
   * Null for LOCAL, where no socket is bound; set for HTTP and HTTPS.
   */
  private final Integer port;
  private final Server server;
  /**
   * Kept as a field so stop can reach the bus it created.
   */
  private final JAXRSServerFactoryBean sf = new JAXRSServerFactoryBean();

  public ApiTestServer(CurrentUserManager um, FeatureManager fm,
                         ApplicationContext ac) throws IOException {
    this(TransportType.HTTP, um, fm, ac);
  }

  public ApiTestServer(TransportType tType, CurrentUserManager um,
                         FeatureManager fm, ApplicationContext ac)
      throws IOException {
    sf.setResourceClasses(ApiRootResourceImpl.class);
    // SingletonResourceProvider makes every request use this one resource instance.
    sf.setResourceProvider(ApiRootResourceImpl.class,
        new SingletonResourceProvider(
            new ApiRootResourceImpl(ScmDAOFactory.getSingleton())));

    String url;
    switch (tType) {
    case HTTP:
    case HTTPS:
      // Binding port 0 asks the OS for a free port; the socket is closed right away so the server
      // can bind that port itself.
      ServerSocket serverSocket = new ServerSocket(0);
      port = serverSocket.getLocalPort();
      serverSocket.close();
      String protocol = (tType == TransportType.HTTPS) ? "https" : "http";
      baseUrl = String.format("%s://localhost:%d/", protocol, port);
      url = String.format("%sapi", baseUrl);
      break;
    case LOCAL:
      // In-process CXF transport; no network port is used.
      port = null;
      baseUrl = "local://api";
      url = baseUrl;
      // This transport id makes CXF use its local transport instead of Jetty.
      sf.setTransportId("http://cxf.apache.org/transports/local");
      break;
    default:
      throw new IllegalArgumentException("Unknown transport type: " + tType);
    }

    transportType = tType;
    sf.setAddress(url);
    sf.setStaticSubresourceResolution(false);
    // Responses are written as JSON with ApiObjectMapper, and ApiExceptionMapper turns exceptions
    // into responses.
    sf.setProviders(Arrays.asList(new JacksonJsonProvider(new ApiObjectMapper()),
        new ApiExceptionMapper()));
    sf.setFeatures(Arrays.<AbstractFeature>asList(new LoggingFeature()));
    // Calls reach the resource through ApiInvoker, which receives the user manager, feature
    // manager and application context.
    sf.setInvoker(new ApiInvoker(um, fm, ac));
    if (transportType == TransportType.HTTPS) {
      try {
        TLSServerParameters tlsParams = new TLSServerParameters();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The keystore is loaded from the test classpath resource, and the same password unlocks
        // both the store and its keys.
        keyStore.load(
            getClass().getClassLoader().getResourceAsStream("test.keystore"),
            "cloudera".toCharArray());
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
        keyFactory.init(keyStore, "cloudera".toCharArray());
        tlsParams.setKeyManagers(keyFactory.getKeyManagers());
        JettyHTTPServerEngineFactory factory = new JettyHTTPServerEngineFactory();
        // The TLS settings are registered for this port before sf.create, so the Jetty engine for
        // that port is built with them.
        factory.setTLSServerParametersForPort(port, tlsParams);
      } catch (IOException ioe) {
        throw ioe;
      } catch (Exception e) {
        // Other checked exceptions from keystore setup are wrapped so the constructor only needs
        // to declare IOException.
        throw new IOException(e);
      }
    }
    server = sf.create();
  }

  private ClouderaManagerClientBuilder newBuilder() {
    Preconditions.checkState(server.isStarted());
    // A LOCAL server has no host port, so a network client cannot be built for it.
    Preconditions.checkState(transportType != TransportType.LOCAL);

    ClouderaManagerClientBuilder builder = new ClouderaManagerClientBuilder()
        .withHost("localhost")
        .withPort(port)
        .enableLogging();
    if (transportType == TransportType.HTTPS) {
      // The client turns on TLS but skips certificate and CN checks against the test server's key.
      builder.enableTLS()
          .disableTlsCertValidation()
          .disableTlsCnValidation();
    }
    return builder;
  }

  public ApiRootResourceInternal newProxy() {
    // Proxy for the internal resource tree, built from the same host, port and TLS settings as the
    // external client.
    return ApiClient.ApiRootResourceInternalProxyGenerator.newProxy(newBuilder());
  }

  public ApiRootResource newProxyForExternalAPI() {
    return newBuilder().build();
  }

  public TransportType getTransportType() {
    return transportType;
  }

  public String getUrl() {
    // For HTTP and HTTPS this is the base without the api suffix; for LOCAL it is the local
    // endpoint address itself.
    return baseUrl;
  }

  public void start() {
    server.start();
  }

  public void stop() {
    stop(true);
  }

  /**
   * With destroy false the server is only stopped; its resources and the factory's bus stay alive.
   */
  public void stop(boolean destroy) {
    server.stop();

    if (destroy) {
      server.destroy();
      // Shuts down the bus that served this factory; it runs after destroy.
      sf.getBus().shutdown(true);
    }
  }
}
