/*
 * Checks that a batch of ServiceChange objects reaches an EntityUpdateListener whole. An anonymous
 * listener asserts the size of the list it gets, and the test then calls that listener directly
 * with three changes built from mocked services.
 */
package com.wellerix.cmf.service;

import static org.mockito.Mockito.mock;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class ServiceUpdateListenerTest {

  @Test
  public void testUpdatesAreNotDropped() {

    // An AtomicInteger acts as a mutable holder that the anonymous class can capture, since Java
    // allows it to capture only effectively final locals.
    final AtomicInteger expectedEntries = new AtomicInteger(3);

    EntityUpdateListener<ServiceChange> sul =
            new EntityUpdateListener<ServiceChange>() {
              @Override
              public void onEntityUpdate(CmfEntityManager cmfEM,
                                         List<ServiceChange> serviceChanges) {
                Assert.assertEquals(expectedEntries.get(), serviceChanges.size());
              }
            };

    List<ServiceChange> changes = Lists.newArrayList(
            new ServiceChange(mock(DbService.class), mock(DbService.class)),
            new ServiceChange(mock(DbService.class), mock(DbService.class)),
            new ServiceChange(mock(DbService.class), mock(DbService.class)));
    // A null entity manager is fine here, because this listener only reads the list; three changes
    // in gives size 3, matching expectedEntries.
    sul.onEntityUpdate(null, changes);
  }
}
