package com.wellerix.cmf.event.publish;

/**
 * Gives the publish API of the event store currently in use.
 */
public interface EventPublishClientFactory {

  EventStorePublishAPI getPublishAPI();
}
