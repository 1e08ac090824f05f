package com.wellerix.api.v15.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiShutdownReadiness.ShutdownReadinessState;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that relays shutdown readiness requests to the Telemetry Publisher.
 */
public class ShutdownRelay {
  private static final Logger LOG = LoggerFactory.getLogger(ShutdownRelay.class);
  private final DAOFactory daoFactory;

  public ShutdownRelay(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  // Helper method that retrieves shutdown readiness via the relay.
  public ShutdownReadinessState getShutdownReadiness(long lastActivityTime) {
    // Any failure to look up the URL is treated as the Telemetry Publisher being absent.
    String telepubUrl;
    try {
      telepubUrl = daoFactory.newCmsManager().getTelemetryPublisherUrl();
    } catch (Exception e) {
      // If there's no Telemetry Publisher, just say the CM management server is ready.
      if (e instanceof IllegalStateException) {
        // Only log the message for an IllegalStateException.
        LOG.info(e.getMessage());
      } else {
        // Unexpected exceptions keep their stack trace; IllegalStateException logs only its
        // message.
        LOG.info("Could not retrieve Telemetry Publisher URL", e);
      }
      // Readiness defaults to READY when no publisher can be located.
      return ShutdownReadinessState.READY;
    }
    return getCdxShutdownReadiness(telepubUrl, lastActivityTime);
  }

  // Contacts the CDX service to discover shutdown readiness.
  private ShutdownReadinessState getCdxShutdownReadiness(String telepubUrl,
          long lastActivityTime) {
    // An empty URL string from the manager fails here with IllegalArgumentException, not READY.
    Preconditions.checkArgument(StringUtils.isNotEmpty(telepubUrl));
    TelemetryPublisherClient cdxClient =
            createClient(
                    TelemetryPublisherClient.class,
                    telepubUrl);
    // Any Throwable from the remote call, including errors, yields NOT_READY rather than
    // propagating.
    try {
      return (cdxClient.isShutdownReady(lastActivityTime)) ?
              ShutdownReadinessState.READY :
              ShutdownReadinessState.NOT_READY;
    } catch (Throwable t) {
      LOG.error("Error check Telemetry Publisher shutdown readiness", t);
      return ShutdownReadinessState.NOT_READY;
    } finally {
      // The conduit is closed on every path; if closing throws, that exception replaces the
      // returned state.
      closeClient(cdxClient);
    }
  }

  // Creates a client with the supplied class and url.
  @VisibleForTesting
  <T> T createClient(Class<T> klass, String url) {
    // Builds a typed proxy whose calls map to the JAX-RS annotations on klass, rooted at url.
    JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean();
    bean.setAddress(url);
    bean.setResourceClass(klass);
    // Use Jackson to serialize.
    bean.setProvider(new JacksonJsonProvider(new ObjectMapper()));
    // Request and response bodies are logged for each call.
    bean.getInInterceptors().add(new LoggingInInterceptor());
    bean.getOutInterceptors().add(new LoggingOutInterceptor());
    return bean.create(klass);
  }

  /**
   * Closes the HTTP conduit of the given proxy client.
   */
  @VisibleForTesting
  void closeClient(Object client) {
    ClientConfiguration config = WebClient.getConfig(client);
    HTTPConduit conduit = config.getHttpConduit();
    // Only HTTP-backed proxies can be closed here; other transports are rejected.
    if (conduit == null) {
      throw new IllegalArgumentException("Client is not using the HTTP transport");
    }
    conduit.close();
  }
}
