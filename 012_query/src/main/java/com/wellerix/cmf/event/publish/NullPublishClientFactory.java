package com.wellerix.cmf.event.publish;

/**
 * A client factory for running without an event store; it always gives a
 * {@link NullEventPublisher}.
 */
public class NullPublishClientFactory implements EventPublishClientFactory {

  private final EventStorePublishAPI publisher = new NullEventPublisher();

  @Override
  public EventStorePublishAPI getPublishAPI() {
    return publisher;
  }
}
