/*
 * Checks how HostRackGroupCache groups hosts by rack. Eight DummyHosts are built, with host i at
 * address 10.10.10.i, in rack /rack(i mod 2), and with flood port i. updateHosts passes every host
 * to cache.updateHost in index order and records each returned HostState. One test compares those
 * states' string forms over three passes. The other compares rack membership before and after
 * moving Joda's clock forward.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for HostRackGroupCache
 */
public class HostRackGroupCacheTest {

  /**
   * Reduces an entry to its address, dropping the port.
   */
  static final Function<HostRackGroupCache.HostEntry, String> TO_HOST_IP =
      new Function<HostRackGroupCache.HostEntry, String>() {
        @Override
        public String apply(
            HostRackGroupCache.HostEntry input) {
          return input.hostAddress;
        }
      };
  /**
   * Sorts the addresses so that two rack snapshots compare equal regardless of member order.
   */
  static final Function<Collection<HostRackGroupCache.HostEntry>, Collection<String>>
      TO_HOSTS_IP_COLLECTION =
      new Function<Collection<HostRackGroupCache.HostEntry>, Collection<String>>() {
        @Override
        public Collection<String> apply(
            Collection<HostRackGroupCache.HostEntry> input) {
          ArrayList<String> result =
              Lists.newArrayList(Collections2.transform(input, TO_HOST_IP));
          Collections.sort(result);
          return result;
        }
      };

  /**
   * With 8 hosts over 2 racks, even indices land in /rack0 and odd ones in /rack1, four each.
   */
  static final long NUM_HOSTS = 8;
  static final long NUM_RACKS = 2;

  /**
   * A DbHost whose only configuration is the flood port, which the cache reports next to each
   * address.
   */
  static class DummyHost extends DbHost {
    long floodPort;
    /**
     * Every HostState the cache returned for this host, in call order.
     */
    public ArrayList<HostRackGroupCache.HostState> responses = new ArrayList<>();
    public DummyHost(String hostId, String name, String ipAddress, String rackId,
        long floodPort) {
      super(hostId, name, ipAddress, rackId);
      this.floodPort = floodPort;
    }
    @Override
    public Map<String, String> getConfigsMap() {
      // A double-brace anonymous HashMap built on each call, holding the single flood-port entry
      // as text.
      return new HashMap<String, String>() {{
          put(HostParams.FLOOD_TORRENT_PORT.getTemplateName(),
              Long.toString(floodPort));
        }};
    }
  }

  static Logger LOG = LoggerFactory.getLogger(HostRackGroupCacheTest.class);
  private HostRackGroupCache cache;

  ArrayList<DummyHost> hosts;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {}

  @AfterClass
  public static void tearDownAfterClass() throws Exception {}

  /**
   * A fresh host list and cache per test, so nothing carries over between tests.
   */
  @Before
  public void setUp() throws Exception {
    LOG.info("setup");
    hosts = new ArrayList<>();
    for (int i = 0; i < NUM_HOSTS; i++) {
      String addr = String.format("10.10.10.%d", i);
      String name = String.format("host%d", i);
      String rackId = String.format("/rack%d", (i % NUM_RACKS));
      hosts.add(i, new DummyHost(name, name, addr, rackId, i));
    }
    cache = new HostRackGroupCache();
  }

  @After
  public void tearDown() throws Exception {
  }

  /**
   * Index order matters, because each host sees only the rack members registered before it on the
   * first pass.
   */
  private void updateHosts() {
    for (DummyHost host : hosts) {
      HostRackGroupCache.HostState hs = cache.updateHost(host);
      LOG.info("Host: {} hs: {}", host.getName(), hs);
      host.responses.add(hs);
    }
  }

  /**
   * Checks only the newest state, by exact match of its toString.
   */
  private void assertLastResponse(int hostIdx, String value) {
    DummyHost h = hosts.get(hostIdx);
    HostRackGroupCache.HostState hs = h.responses.get(h.responses.size()-1);
    LOG.debug("Host: {} {}", hostIdx, hs.toString());
    Assert.assertTrue(hs.toString().equals(value));
  }

  /**
   * Test method for {@link HostRackGroupCache#updateHost(com.wellerix.cmf.model.DbHost)}.
   */
  @Test
  public void testUpdateHost() {
    updateHosts();
    // First pass: the first number grows by one per host within a rack, so host 4 gets 2 as the
    // third member of /rack0. The second number equals the index, and the list holds the rack's
    // members so far as address:port.
    assertLastResponse(0, "{0 0 [10.10.10.0:0]}");
    assertLastResponse(1, "{0 1 [10.10.10.1:1]}");
    assertLastResponse(2, "{1 2 [10.10.10.0:0, 10.10.10.2:2]}");
    assertLastResponse(3, "{1 3 [10.10.10.1:1, 10.10.10.3:3]}");
    assertLastResponse(4, "{2 4 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4]}");
    assertLastResponse(5, "{2 5 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5]}");
    assertLastResponse(6, "{3 6 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(7, "{3 7 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");

    // Once every host is known, each one gets its rack's full four-member list, and the two
    // numbers stay the same.
    updateHosts();
    assertLastResponse(0, "{0 0 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(1, "{0 1 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    assertLastResponse(2, "{1 2 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(3, "{1 3 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    assertLastResponse(4, "{2 4 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(5, "{2 5 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    assertLastResponse(6, "{3 6 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(7, "{3 7 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");

    // A third pass repeats the second exactly, so the grouping is stable.
    updateHosts();
    assertLastResponse(0, "{0 0 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(1, "{0 1 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    assertLastResponse(2, "{1 2 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(3, "{1 3 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    assertLastResponse(4, "{2 4 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(5, "{2 5 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    assertLastResponse(6, "{3 6 [10.10.10.0:0, 10.10.10.2:2, 10.10.10.4:4, 10.10.10.6:6]}");
    assertLastResponse(7, "{3 7 [10.10.10.1:1, 10.10.10.3:3, 10.10.10.5:5, 10.10.10.7:7]}");
    LOG.info("Test complete");
  }

  /**
   * Rack groups should stay the same after 32 minutes have passed.
   */
  @Test
  public void testUpdateHostExpiry() {
    // The finally block puts Joda back on the system clock, so the fixed time cannot leak into
    // other tests.
    try {
      updateHosts();
      // Copies a view of the racks map into a HashMap, so later updates cannot change this
      // snapshot.
      Map<String, Collection<String>> copy1 = Maps.newHashMap(Maps.transformValues(cache.racks.asMap(), TO_HOSTS_IP_COLLECTION));
      // Freezes Joda's current time 32 minutes ahead before the second pass.
      DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + Duration.standardMinutes(32).getMillis());
      updateHosts();
      Map<String, Collection<String>> copy2 = Maps.newHashMap(Maps.transformValues(cache.racks.asMap(), TO_HOSTS_IP_COLLECTION));
      // Equal maps need the same rack keys and the same sorted address lists.
      Assert.assertEquals(copy1, copy2);
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
  }
}
