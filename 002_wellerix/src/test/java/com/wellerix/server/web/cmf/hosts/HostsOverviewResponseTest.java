/*
 * Checks that a hosts overview response, built from a two-host status map with hand-set memory,
 * load, core, rack and cluster values, serializes through Jackson to JSON that contains the text
 * of a stored resource file. The Joda clock is frozen at zero before each test and restored after
 * it, so time-derived output repeats from run to run. The msSinceLastSeen value is also rewritten
 * to a fixed number before matching. Both config lookups on the helper are mocked to return one
 * response whose parameter spec property list is empty.
 */
package com.wellerix.server.web.cmf.hosts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.web.cmf.HostJSONGeneratorTest;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hamcrest.CoreMatchers;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

  public class HostsOverviewResponseTest {

    /**
     * Indented output uses Jackson's default pretty printer, which writes fields as "name" : value
     * with spaces around the colon; the msSinceLastSeen regex below and the multi-line expected
     * resource both rely on that layout.
     */
    private ObjectMapper objectMapper;

    public HostsOverviewResponseTest() {
      objectMapper =
          new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    @Before
    public void setup() {
      // Code reading the time through DateTimeUtils sees epoch zero here; the matching reset in
      // tearDown must run, or later tests in the same JVM inherit the frozen clock.
      DateTimeUtils.setCurrentMillisFixed(0);
    }

    @After
    public void tearDown() {
      // Restores the real clock so the fixed value from setup does not leak past this test.
      DateTimeUtils.setCurrentMillisSystem();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testSimpleCase() throws IOException {
      Map<DbHost, HostStatus> hostStatusMap = HostJSONGeneratorTest.createDummyDbHostHostStatusMap();

      // Get the 2 hosts to play with
      Set<DbHost> hostSet = hostStatusMap.keySet();
      // The map must hold at least two hosts, since a third next() is never called but a second
      // one on a one-entry set would throw NoSuchElementException; which key becomes host and
      // which host2 follows the set's iteration order.
      Iterator<DbHost> hostIterator = hostSet.iterator();
      DbHost host;
      DbHost host2;

      host = hostIterator.next();
      host2 = hostIterator.next();

      // Each host gets different memory figures: host uses 10000 of 500000 physical bytes and
      // host2 40000 of 200000, so the two hosts' entries in the serialized output can be told
      // apart.
      host.getHeartbeat().getHostStats().setPhysicalMemoryUsed(10000L);
      host.setTotalPhysMemBytes(500000L);
      host.setRackId("/rackId1");
      host2.setRackId("/rackId2");
      // After this, host2 holds every role host has, in addition to its own.
      host2.getRoles().addAll(host.getRoles());
      host2.getHeartbeat().getHostStats().setPhysicalMemoryUsed(40000L);
      host2.setTotalPhysMemBytes(200000L);

      host.getHeartbeat().getHostStats().setVirtualMemoryUsed(10000L);
      host.getHeartbeat().getHostStats().setVirtualMemoryTotal(20000L);
      host2.getHeartbeat().getHostStats().setVirtualMemoryUsed(40000L);
      host2.getHeartbeat().getHostStats().setVirtualMemoryTotal(50000L);

      host.setNumCores(3L);
      host2.setNumCores(4L);

      // Only getDisplayName is stubbed on the cluster; host2 is given a null cluster so the output
      // covers a host with no cluster as well.
      DbCluster cluster = Mockito.mock(DbCluster.class);
      Mockito.when(cluster.getDisplayName()).thenReturn("Cluster 1");
      host.setCluster(cluster);
      host2.setCluster(null);

      // host gets three load averages and host2 four; physical core counts of 3 and 4 are set on
      // the heartbeat status, matching the core counts set on the hosts above.
      host.getHeartbeat().getHostStats()
          .setLoadAvg(Arrays.asList(0.15f, 0.3f, 0.7f));
      host.getHeartbeat().getHostStatus().setNumPhysicalCores(3L);
      host2.getHeartbeat().getHostStats()
          .setLoadAvg(Arrays.asList(0.1f, 0.2f, 0.4f, 0.5f));
      host2.getHeartbeat().getHostStatus().setNumPhysicalCores(4L);

      GenericConfigHelper genericConfigHelper =
          Mockito.mock(GenericConfigHelper.class);
      GenericConfigResponse configResponse =
          Mockito.mock(GenericConfigResponse.class);
      // An empty property list keeps config-derived fields out of the expected output.
      Mockito.when(configResponse.getParamSpecProperties()).thenReturn(
          ImmutableList.of());
      // Mockito's any(Class) matchers also match null, so these stubs apply even though the
      // response is built with a null first argument.
      Mockito.when(
          genericConfigHelper.getConfigForSettings(Matchers
              .any(CmfEntityManager.class), Matchers
              .any(ConfigFilterStrategy.class))).thenReturn(configResponse);
      Mockito.when(
          genericConfigHelper.getConfigForAllHostsCascaded(Matchers
              .any(CmfEntityManager.class), Matchers.any(Collection.class),
              Matchers.any(ConfigFilterStrategy.class), Matchers
                  .any(GenericConfigHelper.OverridingOptions.class)))
          .thenReturn(configResponse);

      // The first constructor argument is null; the helper mocks answer whatever entity manager
      // argument they receive.
      HostsOverviewResponse response =
          new HostsOverviewResponse(null, hostStatusMap, genericConfigHelper);

      String actual = objectMapper.writeValueAsString(response);

      // This resolves to "/com/wellerix/server/web/cmf/HostsOverviewResponseTest1.txt", loaded
      // from the test classpath.
      String expectedResourceName = "/com/wellerix/server/web/cmf/"
          + HostsOverviewResponseTest.class.getSimpleName() + "1" + ".txt";
      String expectedNoHumanizedValues =
          TestUtils.getStringFromResource(expectedResourceName).trim();

      // Normalize msSinceLastSeen so the output can match the resource file
      actual =
          actual.replaceAll("\"msSinceLastSeen\" : [0-9]+", "\"msSinceLastSeen\" : 1234");

      // containsString, not equality, so the actual JSON may carry text around the expected block;
      // the expected text is trimmed so its surrounding whitespace cannot cause a miss.
      Assert.assertThat(actual, CoreMatchers.containsString(expectedNoHumanizedValues));
    }
  }
