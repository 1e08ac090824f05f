package com.wellerix.api;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxrs.JAXRSServiceFactoryBean;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * Builds client proxies for a server's REST API. The server is given by host (and port, else
 * the default port of the scheme) or by its base URL; the proxies talk JSON through the API's
 * mapper, with HTTP basic authentication when credentials are given.
 */
public class ClouderaManagerClientBuilder {
  public static final int DEFAULT_TCP_PORT = 7180;
  public static final int DEFAULT_TLS_PORT = 7183;

  private static final String API_PATH = "/api";
  private static final String AUTO_CLOSE_STREAM = "response.stream.auto.close";
  /**
   * The resource model of each root type, built once and shared by its proxies, which add each
   * sub-resource's model when they first reach it.
   */
  private static final Map<Class<?>, ClassResourceInfo> MODELS =
      new ConcurrentHashMap<Class<?>, ClassResourceInfo>();

  private URL baseUrl;
  private String hostname;
  private int port = -1;
  private boolean enableTLS = false;
  private boolean enableLogging = false;
  private boolean validateCerts = true;
  private boolean validateCn = true;
  private boolean threadSafe = false;
  private boolean autoCloseStream = false;
  private boolean autoRedirect = true;
  private TrustManager[] trustManagers;
  private String username;
  private String password;
  private long connectionTimeoutMs = TimeUnit.SECONDS.toMillis(30);
  private long receiveTimeoutMs = TimeUnit.MINUTES.toMillis(2);

  /**
   * The server's base URL (scheme, host and port, without the API path); it wins over host, port
   * and TLS settings.
   */
  public ClouderaManagerClientBuilder withBaseURL(URL baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public ClouderaManagerClientBuilder withHost(String hostname) {
    this.hostname = hostname;
    return this;
  }

  public ClouderaManagerClientBuilder withPort(int port) {
    Preconditions.checkArgument(port > 0 && port < 65536, "Invalid port: %s", port);
    this.port = port;
    return this;
  }

  public ClouderaManagerClientBuilder withUsernamePassword(String username, String password) {
    this.username = username;
    this.password = password;
    return this;
  }

  public ClouderaManagerClientBuilder withConnectionTimeout(long value, TimeUnit unit) {
    this.connectionTimeoutMs = unit.toMillis(value);
    return this;
  }

  public ClouderaManagerClientBuilder withReceiveTimeout(long value, TimeUnit unit) {
    this.receiveTimeoutMs = unit.toMillis(value);
    return this;
  }

  /**
   * Trust the server's certificate only through these trust managers instead of the JVM's.
   */
  public ClouderaManagerClientBuilder withTrustManagers(TrustManager[] trustManagers) {
    this.trustManagers = trustManagers;
    return this;
  }

  public ClouderaManagerClientBuilder enableTLS() {
    this.enableTLS = true;
    return this;
  }

  public ClouderaManagerClientBuilder enableLogging() {
    this.enableLogging = true;
    return this;
  }

  /**
   * Accept any server certificate.
   */
  public ClouderaManagerClientBuilder disableTlsCertValidation() {
    this.validateCerts = false;
    return this;
  }

  /**
   * Accept a server certificate whose name does not match the host.
   */
  public ClouderaManagerClientBuilder disableTlsCnValidation() {
    this.validateCn = false;
    return this;
  }

  /**
   * Proxies that many threads may share.
   */
  public ClouderaManagerClientBuilder setThreadSafe(boolean threadSafe) {
    this.threadSafe = threadSafe;
    return this;
  }

  /**
   * Close the response stream as soon as the response is read, so that the connection goes back
   * at once; callers that read streamed responses themselves leave it off.
   */
  public ClouderaManagerClientBuilder setAutoCloseStream(boolean autoCloseStream) {
    this.autoCloseStream = autoCloseStream;
    return this;
  }

  public ClouderaManagerClientBuilder setAutoRedirect(boolean autoRedirect) {
    this.autoRedirect = autoRedirect;
    return this;
  }

  /**
   * A proxy of the API's root resource.
   */
  public ApiRootResource build() {
    return build(ApiRootResource.class);
  }

  /**
   * A proxy of the given root resource type.
   */
  <T> T build(Class<T> rootType) {
    URL url = generateAddress();
    JAXRSServiceFactoryBean factory = new JAXRSServiceFactoryBean() {
      @Override
      protected ClassResourceInfo createResourceInfo(Class<?> cls, boolean isRoot) {
        ClassResourceInfo cri = MODELS.get(cls);
        if (cri == null) {
          cri = super.createResourceInfo(cls, isRoot);
          if (cri != null) {
            MODELS.put(cls, cri);
          }
        } else {
          classResourceInfos.add(cri);
        }
        return cri;
      }
    };
    JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean(factory);
    // Sub-resources are modelled on first use, as the server does; modelled ahead, each path
    // through the versions' resources would get its own copy of the model.
    factory.setEnableStaticResolution(false);
    bean.setAddress(url.toExternalForm());
    bean.setResourceClass(rootType);
    bean.setThreadSafe(threadSafe);
    if (username != null) {
      bean.setUsername(username);
      bean.setPassword(password);
    }
    bean.setProviders(ImmutableList.of(new JacksonJsonProvider(new ApiObjectMapper())));
    if (enableLogging) {
      bean.getInInterceptors().add(new LoggingInInterceptor());
      bean.getOutInterceptors().add(new LoggingOutInterceptor());
    }
    T root = bean.create(rootType);

    ClientConfiguration config = WebClient.getConfig(root);
    if (autoCloseStream) {
      config.getRequestContext().put(AUTO_CLOSE_STREAM, Boolean.TRUE);
    }
    HTTPConduit conduit = config.getHttpConduit();
    HTTPClientPolicy policy = new HTTPClientPolicy();
    policy.setConnectionTimeout(connectionTimeoutMs);
    policy.setReceiveTimeout(receiveTimeoutMs);
    policy.setAutoRedirect(autoRedirect);
    // Bodies go with a length: the JDK's chunked request stream is closed under the conduit once
    // the answer arrives, and closing it again fails the call ("closed").
    policy.setAllowChunking(false);
    conduit.setClient(policy);
    if ("https".equalsIgnoreCase(url.getProtocol())) {
      TLSClientParameters tls = new TLSClientParameters();
      if (!validateCerts) {
        tls.setTrustManagers(new TrustManager[] { new AcceptAllTrustManager() });
      } else if (trustManagers != null) {
        tls.setTrustManagers(trustManagers);
      }
      tls.setDisableCNCheck(!validateCn);
      conduit.setTlsClientParameters(tls);
    }
    return root;
  }

  private URL generateAddress() {
    try {
      if (baseUrl != null) {
        String base = baseUrl.toExternalForm();
        while (base.endsWith("/")) {
          base = base.substring(0, base.length() - 1);
        }
        return new URL(base + API_PATH);
      }
      Preconditions.checkState(hostname != null, "A host or base URL is required");
      String scheme = enableTLS ? "https" : "http";
      int p = port > 0 ? port : (enableTLS ? DEFAULT_TLS_PORT : DEFAULT_TCP_PORT);
      return new URL(scheme, hostname, p, API_PATH);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Invalid API address: " + e.getMessage(), e);
    }
  }

  /**
   * Closes the connection of a proxy built here.
   */
  public static void closeClient(Object root) {
    WebClient.client(root).close();
  }

  private static class AcceptAllTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
