/*
 * Checks that a ConfigUpdateListener receives every entry of a multimap holding several changes
 * under one ParamSpec key.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConfigUpdateListenerTest {

  @Test
  public void testUpdatesAreNotDropped() {
    // The expected count matches the three entries built below, and the anonymous listener asserts
    // against it.
    final AtomicInteger expectedEntries = new AtomicInteger(3);
    ConfigUpdateListener cul = new ConfigUpdateListener() {

      @Override
      public void onConfigUpdate(CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
        assertEquals(expectedEntries.get(), configChanges.size());
      }
    };

    // Three changes under the same key must all reach the listener.
    ParamSpec<?> ps = mock(ParamSpec.class);
    // ImmutableMultimap keeps all three pairs under the same key, so size() counts 3 rather than
    // 1.
    Multimap<ParamSpec<?>, ConfigChange> changes = ImmutableMultimap.of(
        ps,
        new ConfigChange(ps, mock(DbConfig.class), mock(DbConfig.class)),
        ps,
        new ConfigChange(ps, mock(DbConfig.class), mock(DbConfig.class)),
        ps,
        new ConfigChange(ps, mock(DbConfig.class), mock(DbConfig.class)));

    // Called directly with a null entity manager, which this listener never touches.
    cul.onConfigUpdate(null, changes);
  }
}
