/*
 * Unit tests for the audit DAO, which turns semicolon-separated query strings into filters and
 * reads history events into an API audit list. Setup builds the DAO over mocked collaborators: a
 * service data provider whose feature manager reports every feature enabled, and a history DAO
 * stubbed to return one generated event for any lookup. generateHistoryEvents fills
 * TestHistoryEvent beans and wraps them in an in-memory HistoryEventIterator, so the readAudits
 * results can be checked field by field against the generated values.
 */
package com.wellerix.api.dao.impl;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.history.HistoryDao;
import com.wellerix.server.web.cmf.history.HistoryEvent;
import com.wellerix.server.web.cmf.history.HistoryEventIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.persistence.EntityManagerFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class AuditsDaoImplTest {


  private AuditsDaoImpl auditsDao;
  private ServiceDataProvider serviceDataProvider;

  // The list of valid search keys.
  private static final Set<String> validSearchArgs = ImmutableSet.of(
      "qualifier", "source", "hostIpAddress", "role", "service",
      "command", "username", "impersonator",
      "family", "table", "database", "ipAddress", "destination", "allowed");

  @Before
  public void setUpAuditsDao() throws InterruptedException,
      ExecutionException, TimeoutException {
    // Built first because the DAO constructor below takes it as an argument.
    this.serviceDataProvider = createMockServiceDataProvider();

    // History DAO.
    HistoryDao historyDao = mock(HistoryDao.class);
    // The stub below returns the same iterator instance on each call, so this method rebuilds the
    // DAO and its stubbed events before every test and no test sees an iterator another test
    // already consumed.
    auditsDao = new AuditsDaoImpl(ScmDAOFactory.getSingleton(),
        serviceDataProvider, historyDao, validSearchArgs);

    // Return one generated history event for any lookup
    doReturn(generateHistoryEvents(1))
         .when(historyDao).findHistoryEvents(Mockito.anyList(),
            Mockito.anyLong(), Mockito.anyLong(), Mockito.anyInt(),
            Mockito.anyInt(), Mockito.anyBoolean(),
            (SslHelper) Mockito.anyObject());
  }

  private ServiceDataProvider createMockServiceDataProvider() {
    // Service data provider.
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    // A real registry instance rather than a mock, returned whenever the DAO asks the provider for
    // it.
    ServiceHandlerRegistry registry = new ServiceHandlerRegistry();
    when(sdp.getServiceHandlerRegistry()).thenReturn(registry);

    // Entity manager factory.
    EntityManagerFactory emf = mock(EntityManagerFactory.class);
    when(sdp.getEntityManagerFactory()).thenReturn(emf);

    // Feature manager.
    FeatureManager fm = mock(FeatureManager.class);
    // Any Feature value matches, so every feature check made through this manager answers true.
    when(fm.hasFeature(Mockito.any(ProductState.Feature.class)))
        .thenReturn(true);
    when(sdp.getFeatureManager()).thenReturn(fm);

    return sdp;
  }

  // Generate a set of history events with decrementing timestamps.
  private HistoryEventIterator generateHistoryEvents(int count) {
    // The list is sized to count up front because exactly count events are added.
    List<HistoryEvent> historyEvents = Lists.newArrayListWithCapacity(count);
    // The post-decrement tests i before lowering it, so the body sees count-1 down to 0; for count
    // 1 it runs once with i = 0, giving Service 0 and timestamp 0, which the tests expect.
    for (Long i = Long.valueOf(count); i-- > 0;) {
      TestHistoryEvent historyEvent = new TestHistoryEvent();
      historyEvent.setService("Service " + i);
      historyEvent.setUsername("Username " + i);
      historyEvent.setImpersonator("Imp " + i);
      historyEvent.setCommand("Command " + i);
      historyEvent.setIpAddress("IP Address " + i);
      historyEvent.setTimestamp(i);
      historyEvent.setAllowed(true);
      historyEvent.setOperationText(("Operation text " + i));
      historyEvents.add(historyEvent);
    }

    // Create the HistoryEventIterator from the list of history events.
    final Iterator<HistoryEvent> iterator = historyEvents.iterator();
    // Adapts the list iterator to HistoryEventIterator; close has nothing to release and remove is
    // refused.
    return new HistoryEventIterator() {
      public void close() throws IOException {
      }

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
   * Plain bean implementation of HistoryEvent; the generator never sets resource, so it stays
   * null, and getExtraValues always returns null.
   */
  private static class TestHistoryEvent implements HistoryEvent {
    private String service;
    private String username;
    private String impersonator;
    private String command;
    private String ipAddress;
    private String resource;
    private Long timestamp;
    private boolean allowed;
    private String operationText;

    public void setService(String service) {
      this.service = service;
    }

    public String getService() {
      return service;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getUsername() {
      return username;
    }

    public void setImpersonator(String impersonator) {
      this.impersonator = impersonator;
    }

    public String getImpersonator() {
      return impersonator;
    }

    public void setCommand(String command) {
      this.command = command;
    }

    public String getCommand() {
      return command;
    }

    public void setResource(String resource) {
      this.resource = resource; 
    }

    public String getResource() {
      return resource;
    }

    public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
      return ipAddress;
    }

    public void setTimestamp(Long timestamp) {
      this.timestamp = timestamp;
    }

    @Override
    public Long getTimestamp() {
      return timestamp;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setAllowed(Boolean allowed) {
      this.allowed =  allowed;
    }

    public boolean getAllowed() {
      return allowed;
    }

    public void setOperationText(String operationText) {
      this.operationText = operationText;
    }

    public String getOperationText() {
      return this.operationText;
    }

    public Map<String, String> getExtraValues() {
      return null;
    }
  }

  @Test
  public void testFIQLToFilterConversion() throws Exception {
    boolean illegalArgExceptionCaught = false;
    // A null query yields an empty filter list rather than an exception.
    List<Filter> filters = auditsDao.makeAuditFilters(null);
    Assert.assertEquals(0, filters.size());

    try {
      // A bare key with no comparison operator is rejected with IllegalArgumentException, so
      // reaching fail means the parse wrongly succeeded.
      filters = auditsDao.makeAuditFilters("username");
      Assert.fail();
    } catch (IllegalArgumentException iae) {}

    // Clauses split on semicolons keep their order in the result; == maps to EQ and != maps to NE,
    // with the right-hand side as the first value.
    filters = auditsDao.makeAuditFilters("username==foo;command!=RESTART;impersonator==bar");
    Assert.assertEquals("username", filters.get(0).getPropertyName());
    Assert.assertEquals(CompareType.EQ, filters.get(0).getCompareType());
    Assert.assertEquals("foo", filters.get(0).getValues().get(0));
    Assert.assertEquals("command", filters.get(1).getPropertyName());
    Assert.assertEquals(CompareType.NE, filters.get(1).getCompareType());
    Assert.assertEquals("RESTART", filters.get(1).getValues().get(0));
    Assert.assertEquals("impersonator", filters.get(2).getPropertyName());
    Assert.assertEquals(CompareType.EQ, filters.get(2).getCompareType());
    Assert.assertEquals("bar", filters.get(2).getValues().get(0));

    // A trailing * turns the comparison into LIKE with the wildcard rewritten to %, so HDFS*
    // becomes HDFS%.
    filters = auditsDao.makeAuditFilters("service==HDFS*");
    Assert.assertEquals("service", filters.get(0).getPropertyName());
    Assert.assertEquals(CompareType.LIKE, filters.get(0).getCompareType());
    Assert.assertEquals("HDFS%", filters.get(0).getValues().get(0));

    illegalArgExceptionCaught = false;
    try {
      // funnyProperty is not in validSearchArgs, so the whole query is rejected even though the
      // service clause on its own would be valid.
      filters = auditsDao.makeAuditFilters("funnyProperty==foo;service!=bar");
    } catch (IllegalArgumentException e) {
      illegalArgExceptionCaught = true;
    }
    Assert.assertEquals(true, illegalArgExceptionCaught);
  }

  @Test
  public void testApiAuditList() throws Exception {
    // The history stub ignores every argument, so the single generated event with index 0 comes
    // back; its timestamp 0 must map to the same date as newDateFromMillis(0L).
    ApiAuditList auditList = auditsDao.readAudits(1, 0, 12345678L, 3456789L, null, null);
    Assert.assertEquals("Service 0", auditList.get(0).getService());
    Assert.assertEquals("Username 0", auditList.get(0).getUsername());
    Assert.assertEquals("Imp 0", auditList.get(0).getImpersonator());
    Assert.assertEquals("Command 0", auditList.get(0).getCommand());
    Assert.assertEquals("IP Address 0", auditList.get(0).getIpAddress());
    Assert.assertEquals(ApiUtils.newDateFromMillis(0L), auditList.get(0).getTimestamp());
    Assert.assertEquals(true, auditList.get(0).getAllowed());
  }

  @Test
  public void testApiAuditList2() throws Exception {
    // With allowed==true as the query, the generated event, whose allowed flag is true, is still
    // returned; the cast gives the null argument the SslHelper type.
    ApiAuditList auditList = auditsDao.readAudits(1, 0, 12345678L, 3456789L, "allowed==true", (SslHelper) null);
    Assert.assertEquals("Service 0", auditList.get(0).getService());
    Assert.assertEquals(true, auditList.get(0).getAllowed());
  }

}
