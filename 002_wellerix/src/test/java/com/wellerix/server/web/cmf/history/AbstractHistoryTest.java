/*
 * Shared helpers for history controller tests: mocks for the entity manager factory, service data
 * provider and client protocol, plus an in-memory path from generated events to collector
 * factories. generateHistoryEvents builds events whose timestamps count down. setUpMockData
 * scatters 50 of those events at random over three lists. toHistoryEventCollectorFactory wraps
 * each list in a factory whose collectors return a plain iterator over it through
 * toHistoryEventIterator. setUpLicense must be called before createMockServiceDataProvider,
 * because the withNavigator flag is read only while that mock is being stubbed.
 */
package com.wellerix.server.web.cmf.history;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;

public abstract class AbstractHistoryTest {
  /**
   * False by default, so unless setUpLicense(true) runs first, the mocked FeatureManager reports
   * no NAVIGATOR feature.
   */
  private boolean withNavigator=false;

  protected void setUpLicense(boolean withNavigator) {
    this.withNavigator = withNavigator;  
  }

  /**
   * Creates a mock entity manager factory.
   */
  protected EntityManagerFactory createMockEntityManagerFactory() {
    return mock(EntityManagerFactory.class);
  }

  /**
   * Sets up a mock data provider.  The mock data provider will return a new ServiceHandlerRegistry.
   * Configured With:
   * - FeatureManager (reports the navigator feature when the navigator license is set up)
   */
  protected ServiceDataProvider createMockServiceDataProvider() {
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);

    ServiceHandlerRegistry registry = new ServiceHandlerRegistry();

    // The registry is a real object, and the same instance is returned on every call.
    when(sdp.getServiceHandlerRegistry()).thenReturn(registry);

    FeatureManager fm = mock(FeatureManager.class);
    when(sdp.getFeatureManager()).thenReturn(fm);

    // An unstubbed Mockito boolean method returns false, so hasFeature is true only for NAVIGATOR
    // and only when the flag is set.
    if(withNavigator) {
      when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(true);
    }
    return sdp;
  }

  protected ClientProtocol createMockClientProtocol() {
    return mock(ClientProtocol.class);
  }

  /**
   * Mock history event collector factory which returns a single history event collector
   * for the HistoryControllerTest.
   */
  protected HistoryEventCollectorFactory toHistoryEventCollectorFactory(
    final List<HistoryEvent> historyEvents) {
    // Every collector from this factory serves the whole list and ignores offset, limit, time
    // range, filters and SSL helper; it offers no filter definitions.
    return new HistoryEventCollectorFactory() {
      @Override
      public List<FilterDefinition> getFilterDefinitions(String entityType, String serviceType) {
        return Lists.newArrayList();
      }

      @Override
      public HistoryEventCollector newInstance(Integer offset,
                                               Integer limit,
                                               Instant startTime,
                                               Instant endTime,
                                               Collection<Filter> filters,
                                               SslHelper sslHelper) {

        return new HistoryEventCollector(){
          @Override
          public HistoryEventIterator call() throws Exception {
            // Each call builds a fresh iterator, so repeated calls restart at the first event.
            // Going through the outer instance means a subclass override of toHistoryEventIterator
            // is used.
            return AbstractHistoryTest.this.toHistoryEventIterator(historyEvents);
          }

          @Override
          public boolean isApplicable() {
            return true;
          }
        };
      }
    };
  }

  /**
   * Converts a List<HistoryEvent> to a HistoryEventIterator.
   */
  protected HistoryEventIterator toHistoryEventIterator(List<HistoryEvent> historyEvents) {
    // The iterator is taken once, and the returned object only delegates hasNext and next to it;
    // nothing needs closing, and remove is refused.
    final Iterator<HistoryEvent> iterator = historyEvents.iterator();
    return new HistoryEventIterator() {
      @Override
      public void close() throws IOException {
        // No resources to close.
      }
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
      @Override
      public HistoryEvent next() {
        return iterator.next();
      }
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }
    };
  }

  /**
   * Generates a list of history events.
   */
  protected List<HistoryEvent> generateHistoryEvents(int count) {
    List<HistoryEvent> historyEvents = Lists.newArrayListWithCapacity(count);

    // The post-decrement compares the old value and then decrements, so count 3 yields events 2,
    // 1, 0 in that order; count 0 yields an empty list.
    Long event = (long) count;
    while(event-->0){
      TestHistoryEvent historyEvent = new TestHistoryEvent();

      historyEvent.setService("Service " + event);
      historyEvent.setUsername("Username " + event);
      historyEvent.setImpersonator("Imp " + event);
      historyEvent.setCommand("Command" + event);
      historyEvent.setIpAddress("IP Address " + event);
      // The timestamp equals the loop index in epoch milliseconds, so for 50 events the values run
      // from 49 down to 0.
      historyEvent.setTimestamp(event);
      historyEvent.setAllowed(true);
      historyEvent.setOperationText("Operation text " + event);

      historyEvents.add(historyEvent);
    }
    return historyEvents;
  }

  protected void setUpMockData(List<HistoryEventCollectorFactory> collectorFactories) throws Exception {
    List<HistoryEvent> list1 = Lists.newArrayList();
    List<HistoryEvent> list2 = Lists.newArrayList();
    List<HistoryEvent> list3 = Lists.newArrayList();

    List<List<HistoryEvent>> historyEventLists = Lists.newArrayList(list1, list2, list3);

    List<HistoryEvent> historyEvents = generateHistoryEvents(50);

    for(HistoryEvent historyEvent : historyEvents){
      // Math.random() is in [0,1), so times 3 and floored it picks index 0, 1 or 2. List sizes
      // vary between runs, but each list keeps descending timestamps because events are appended
      // in generation order.
      historyEventLists.get(((int)Math.floor(historyEventLists.size()*Math.random()))).add(historyEvent);
    }

    // The caller's list is cleared and refilled in place, so a list held by the code under test
    // sees the three new factories.
    collectorFactories.clear();
    collectorFactories.add(toHistoryEventCollectorFactory(list1));
    collectorFactories.add(toHistoryEventCollectorFactory(list2));
    collectorFactories.add(toHistoryEventCollectorFactory(list3));
  }

  /**
   * An implementation of the HistoryEvent interface for testing purposes.
   */
  protected static class TestHistoryEvent implements HistoryEvent {
    /**
     * Plain holder for the fields the HistoryEvent interface exposes; setters exist so Jackson can
     * rebuild instances from serialized test output.
     */
    private String service;
    private String username;
    private String impersonator;
    private String command;
    private String ipAddress;
    private String resource;
    /**
     * Stored as an Instant but exposed as epoch millis, so getTimestamp fails with a
     * NullPointerException if the timestamp was never set.
     */
    private Instant timestamp;
    private boolean allowed;
    private String operationText;

    public void setService(String service) {
      this.service = service;
    }

    @Override
    public String getService() {
      return service;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    @Override
    public String getUsername() {
      return username;
    }

    public void setCommand(String command){
      this.command = command;
    }

    @Override
    public String getImpersonator() {
      return impersonator;
    }

    public void setImpersonator(String impersonator){
      this.impersonator = impersonator;
    }

    @Override
    public String getCommand() {
      return command;
    }

    public void setResource(String resource){
      this.resource = resource;
    }

    @Override
    public String getResource() {
      return resource;
    }

    public void setIpAddress(String ipAddress){
      this.ipAddress = ipAddress;
    }

    @Override
    public String getIpAddress() {
      return ipAddress;
    }

    /**
     * When Jackson deserializes, the JSON value goes through UtcToTimestampDeserializer first, and
     * this setter receives the resulting millis.
     */
    @JsonDeserialize(using = UtcToTimestampDeserializer.class)
    public void setTimestamp(Long timestamp){
      this.timestamp = new Instant(timestamp);
    }

    @Override
    public Long getTimestamp() {
      return timestamp.getMillis();
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setAllowed(Boolean allowed) {
      this.allowed = allowed;
    }

    @Override
    public boolean getAllowed() {
      return allowed;
    }

    public void setOperationText(String operationText) {
      this.operationText = operationText;
    }

    @Override
    public String getOperationText() {
      return operationText;
    }

    @Override
    public Map<String, String> getExtraValues() {
      // Returns null rather than an empty map.
      return null;
    }
  }

  /**
   * Custom deserializer for TestHistoryEvents that converts a UTC time string into
   * a millisecond timestamp.
   */
  private static class UtcToTimestampDeserializer extends JsonDeserializer<Long> {
    @Override
    public Long deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      // The token's text is handed to Joda's Instant constructor, which parses it as a time string
      // before it is converted to epoch millis.
      String utc = jp.getText();
      Instant instant = new Instant(utc);
      return instant.getMillis();
    }
  }
}
