/*
 * Supplies the event publish client, re-resolving the Event Store host and ingest port from the
 * management service handler on every getPublishAPI call. The lookup reads event server configs
 * through a CmfEntityManager, reusing the thread's current one or opening a read-only,
 * rollback-only one of its own. When the resolved address differs from the last one, the old
 * client is closed and replaced under the instance lock. The replacement is an Avro RPC publisher
 * with retry or, when no address is known, a shared no-op publisher. No setup call is needed
 * first: the factory starts with the no-op publisher and a null address.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmf.event.publish.NullEventPublisher;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mgmt.EventServerConfigs;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class produces the publish client which we use to talk to the Event
 * Store. The client is recreated whenever the Event Store address changes.
 */
public class ReusableEventStoreClientFactory implements
  EventPublishClientFactory {

  private static final Logger LOG = LoggerFactory.getLogger(EventPublishClientFactory.class);

  private final static EventStorePublishAPI nullPublisher =
    new NullEventPublisher();
  private final EntityManagerFactory emf;
  private final ServiceHandlerRegistry serviceHandlerRegistry;
  /**
   * Last resolved address, null until a lookup yields one; each new lookup is compared against it
   * to decide whether the client must be rebuilt.
   */
  private InetSocketAddress currentSocketAddress;

  private EventStorePublishAPI publishAPI;

  public ReusableEventStoreClientFactory(EntityManagerFactory emf,
    ServiceHandlerRegistry serviceHandlerRegistry) {
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(serviceHandlerRegistry);

    this.emf = emf;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.publishAPI = nullPublisher;
    this.currentSocketAddress = null;
  }

  private InetSocketAddress lookupEventStoreAddress() {
    MgmtServiceHandler mgmtServiceHandler =
      serviceHandlerRegistry.getMgmtHandler();
    if (mgmtServiceHandler == null) { // no management service handler available
      return null;
    }

    EventServerConfigs eventConfigs =
      null;
    boolean myManager = false;
    // Only an entity manager created here is begun and closed here; one already current on the
    // thread is left open for its owner.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    if (cmfEM == null) {
      cmfEM = new CmfEntityManager(emf);
      myManager = true;
    }
    try {
      if (myManager) {
        cmfEM.beginForRollbackAndReadonly();
      }
      eventConfigs = mgmtServiceHandler.lookupEventServer(cmfEM);
    } finally {
      if (myManager) {
        cmfEM.close();
      }
    }

    return eventConfigs == null ?
      null :
      new InetSocketAddress(eventConfigs.getHost(), eventConfigs.getIngestPort());
  }

  private void updateProxy() {
    // The lookup runs before the lock is taken, so the database read does not block other callers;
    // only the compare-and-replace is serialized.
    InetSocketAddress newAddress = lookupEventStoreAddress();

    synchronized (this) {
      if (!Objects.equal(currentSocketAddress, newAddress)) {
        this.currentSocketAddress = newAddress;
        try {
          this.publishAPI.closePublishAPI();
        } catch (IOException e) {
          // A failure to close the old client is only logged.
          LOG.warn("Unexpected IOException closing publish client", e);
        }
        this.publishAPI =
          newAddress == null ?
            nullPublisher :
            EventStorePublisherWithRetry
              .createWithAvroRpc(newAddress.getHostName(), newAddress.getPort(),
                new Duration(5000L)
                  .getMillis());
      }
    }
  }

  @Override
  public EventStorePublishAPI getPublishAPI() {
    updateProxy();
    return publishAPI;
  }
}
