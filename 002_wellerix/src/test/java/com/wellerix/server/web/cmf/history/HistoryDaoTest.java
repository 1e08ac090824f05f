/*
 * Tests HistoryDao over a mocked entity manager factory and service data provider. setUpHistoryDao
 * sets up the license and builds the DAO first, so every test calls it before anything else. The
 * DAO is a Mockito spy whose isNavigatorRunning answers with the same flag the license was set up
 * with. One test compares the DAO's history filters with the SCM collector factory's filter
 * definitions. The other two feed mock data into the DAO's collector factories and read events
 * back through findHistoryEvents.
 */
package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.web.cmf.history.scm.ScmHistoryEventCollectorFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Historical data test.
 */
public class HistoryDaoTest extends AbstractHistoryTest {

  /**
   * Set by setUpHistoryDao on each call and handed to the DAO constructor along with
   * serviceDataProvider.
   */
  EntityManagerFactory entityManagerFactory;
  ServiceDataProvider serviceDataProvider;

  protected HistoryDao setUpHistoryDao(boolean withNavigator) {
    setUpLicense(withNavigator);
    entityManagerFactory = createMockEntityManagerFactory();
    serviceDataProvider = createMockServiceDataProvider();
    HistoryDao dao = new HistoryDao(entityManagerFactory, serviceDataProvider);
    // The DAO is spied so isNavigatorRunning can be stubbed; doReturn keeps the real method from
    // running while the stub is set up.
    dao = Mockito.spy(dao);
    Mockito.doReturn(withNavigator).when(dao).isNavigatorRunning();
    return dao;
  }

  @Test
  public void testHistoryFiltersWithNavigator() {
    Set<FilterDefinition> historyFilters = setUpHistoryDao(true).historyFilters();

    ScmHistoryEventCollectorFactory scmFactory = new ScmHistoryEventCollectorFactory(null);

    Set<FilterDefinition> filterDefinitions =
        Sets.newHashSet(scmFactory.getFilterDefinitions(null, null));

    // The symmetric difference is empty only when both sets hold exactly the same definitions, so
    // a size of 0 means the sets are equal.
    Sets.SetView<FilterDefinition> diff = Sets.symmetricDifference(historyFilters, filterDefinitions);

    Assert.assertEquals("The contents of the historyFilters set should match the FilterDefinitions of " +
        "ScmHistoryEventCollectorFactory, HiveHistoryEventCollectorFactory, " +
        "HdfsHistoryEventCollectorFactory and HBaseHistoryEventCollectorFactory.",
        0, diff.size());
  }

  @Test
  public void testHistory() throws Exception {
    List<Filter> filters = Lists.newArrayList();
    HistoryDao historyDao = setUpHistoryDao(false);
    // Mock data has to be attached to the DAO's own collectorFactories before findHistoryEvents is
    // called.
    setUpMockData(historyDao.collectorFactories);
    HistoryEventIterator iterator = historyDao.findHistoryEvents(filters, 0L, 50L, 0, 25, false, null);
    // Starts at 49 and drops by one per event, so the events must come back newest first with
    // consecutive timestamps.
    Long expected = 49L;
    while (iterator.hasNext()) {
      HistoryEvent historyEvent = iterator.next();
      Long timestamp = historyEvent.getTimestamp();
      Assert.assertEquals(expected, timestamp);
      --expected;
    }
  }

  @Test
  public void testHistoryOffsetOutRange() throws Exception {
    List<Filter> filters = Lists.newArrayList();
    HistoryDao historyDao = setUpHistoryDao(false);
    setUpMockData(historyDao.collectorFactories);
    // Here 100 stands where testHistory passes 0, and the iterator must be empty from the start.
    HistoryEventIterator iterator = historyDao.findHistoryEvents(filters, 0L, 50L, 100, 25, false, null);
    Assert.assertFalse(iterator.hasNext());
  }
}
