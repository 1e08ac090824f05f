/*
 * Tests TopologyMapEvaluator and TopologyMapConfigFileGenerator using Mockito mocks and spies.
 * Before each test, twenty-five hosts are split into five groups of five. Each group is spied so
 * that getRoles returns one mocked role tied to one of four mocked services, and each service has
 * its own mocked cluster. The tests call evaluateConfig on a service and check that only hosts
 * with non-gateway roles appear, in name order, with two entries per host. Setup installs the
 * mocked entity manager as the current one and tearDown clears it.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TopologyMapEvaluatorTest {
  /**
   * Number of hosts per group; five groups give 25 hosts, and verifyResults expects 2 * HOST_COUNT
   * = 10 entries per service.
   */
  private static final int HOST_COUNT = 5;
  @Mock
  CmfEntityManager cmfEM;
  @Mock
  DbCluster cluster1;
  @Mock
  DbCluster cluster2;
  @Mock
  DbCluster cluster3;
  @Mock
  DbCluster cluster4;
  @Mock
  DbService service1;
  @Mock
  DbService service2;
  @Mock
  DbService service3;
  @Mock
  DbService service4;
  @Mock
  RoleHandler rh;
  @Mock
  ServiceHandler sh;
  @Mock
  ServiceDataProvider sdp;
  @Mock
  ServiceHandlerRegistry shr;

  private List<DbHost> hosts1, hosts2, hosts3, hosts4;

  @Before
  public void setupCluster() {
    when(rh.getServiceHandler()).thenReturn(sh);
    when(sh.getVersion()).thenReturn(Release.NULL);

    when(service1.getCluster()).thenReturn(cluster1);
    when(service2.getCluster()).thenReturn(cluster2);
    when(service3.getCluster()).thenReturn(cluster3);
    when(service4.getCluster()).thenReturn(cluster4);

    when(service1.getServiceType()).thenReturn("HDFS");
    when(service2.getServiceType()).thenReturn("YARN");
    when(service3.getServiceType()).thenReturn("HIVE");
    when(service4.getServiceType()).thenReturn("MAPREDUCE");

    // Lists.partition yields five consecutive hosts per group: group 0 goes to service1, group 1
    // to service2, group 2 to service3, and groups 3 and 4 to service4. The assertions expect
    // these hosts to be named h0 to h24 in this order.
    List<List<DbHost>> partitionedHosts = Lists.partition(TestClusterSetupUtils.setupHosts(5 * HOST_COUNT), HOST_COUNT);

    // Normal case - no anomalies
    hosts1 = mockHosts(partitionedHosts.get(0), service1, false);
    hosts2 = mockHosts(partitionedHosts.get(1), service2, false);

    // Add additional hosts being used to run other non-Hadoop Roles. These should not be included in the topology map.
    hosts3 = mockHosts(partitionedHosts.get(2), service3, false);    // hive

    // The first five hosts carry a NAMENODE role and the last five a GATEWAY role, so the
    // evaluator must drop h20 to h24.
    hosts4 = Lists.newArrayList();
    hosts4.addAll(mockHosts(partitionedHosts.get(3), service4, false));    // mapreduce
    hosts4.addAll(mockHosts(partitionedHosts.get(4), service4, true));    // mr gateway

    // Shuffle the hosts so the evaluator has to sort them.
    List<DbHost> shuffledHosts1 = Lists.newArrayList(hosts1);
    List<DbHost> shuffledHosts2 = Lists.newArrayList(hosts2);
    // Fixed seeds give the same scrambled order on every run, and ImmutableSet.copyOf keeps
    // insertion order, so the evaluator receives the hosts unsorted.
    Collections.shuffle(shuffledHosts1, new Random(1234));
    Collections.shuffle(shuffledHosts2, new Random(2345));

    when(cluster1.getHosts()).thenReturn(ImmutableSet.copyOf(shuffledHosts1));
    when(cluster2.getHosts()).thenReturn(ImmutableSet.copyOf(shuffledHosts2));
    when(cluster3.getHosts()).thenReturn(ImmutableSet.copyOf(hosts3));
    when(cluster4.getHosts()).thenReturn(ImmutableSet.copyOf(hosts4));

    // tearDown resets this to null so the mock does not reach later tests.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(shr.get(any(DbService.class))).thenReturn(sh);
  }

  @After
  public void tearDown() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testHostsAreSorted() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    TopologyMapEvaluator evaluator = new TopologyMapEvaluator();
    // service1 owns h0 to h4 and service2 owns h5 to h9, hence offsets 0 and HOST_COUNT.
    verifyResults(0, evaluator.evaluateConfig(sdp, service1, null, rh, null));
    verifyResults(HOST_COUNT, evaluator.evaluateConfig(sdp, service2, null, rh, null));
  }

  @Test
  public void testHostsWithNonGatewayHadoopRoles() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    TopologyMapEvaluator evaluator = new TopologyMapEvaluator();
    // Nothing should be included since Hive will only have gateway roles and we don't track that in this evaluator.
    List<EvaluatedConfig> evaluateConfig = evaluator.evaluateConfig(sdp, service3, null, rh, null);
    assertTrue(evaluateConfig.isEmpty());

    // Only MR hosts with non-gateway roles should be included.
    verifyResults(3 * HOST_COUNT, evaluator.evaluateConfig(sdp, service4, null, rh, null));

    // Make sure this doesn't throw an error
    TopologyMapConfigFileGenerator fileGenerator
        = new TopologyMapConfigFileGenerator(evaluator, "does-not-really-matter");
    // evaluateConfig still holds the empty Hive result, so this only checks that generating from
    // no configs completes.
    ConfigFile configFile = mock(ConfigFile.class);
    when(configFile.getConfigs()).thenReturn(ImmutableList.copyOf(evaluateConfig));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    fileGenerator.generate(configFile, os, true);
  }

  @Test
  public void testHostsWithNonGatewayHadoopRolesConfigFile() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException, XMLStreamException {
    TopologyMapEvaluator evaluator = new TopologyMapEvaluator();
    List<EvaluatedConfig> evaluateConfig = evaluator.evaluateConfig(sdp, service4, null, rh, null);
    // Make sure this doesn't throw an error
    TopologyMapConfigFileGenerator fileGenerator
        = new TopologyMapConfigFileGenerator(null, "does-not-really-matter");
    // This time the generator gets a null evaluator and the ten service4 entries for h15 to h19.
    ConfigFile configFile = mock(ConfigFile.class);
    when(configFile.getConfigs()).thenReturn(ImmutableList.copyOf(evaluateConfig));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    fileGenerator.generate(configFile, os, true);

    System.out.println(new String(os.toByteArray()));

    XMLInputFactory xmlif = XMLInputFactory.newInstance();
    XMLStreamReader xmlr = xmlif.createXMLStreamReader(new StringReader(new String(os.toByteArray())));
    // Starts at 15 because h15 is the first non-gateway service4 host.
    int offset = 15;
    while (xmlr.hasNext()) {
      if (moveToNext(xmlr, XMLStreamReader.START_ELEMENT)) {
        if ("node".equals(xmlr.getLocalName())) {
          verifyNode(xmlr, offset++);
        }
      }
    }
    // Reaching 20 means exactly five host nodes were checked; the node that verifyNode reads after
    // each one is consumed there and not counted.
    assertEquals(20, offset);
  }

  /**
   * For offset 5 and i = 2, the entry at index 4 must be named h7.
   */
  private void verifyResults(int offset, List<EvaluatedConfig> evaluatedConfigs) {
    assertEquals(2 * HOST_COUNT, evaluatedConfigs.size());

    // Since each host is given both an ip address and a name, each host is in the list 2 times, and 0 offset is
    // hostname and 1 offset is ip address. Add the i + offset check here since offset can be non-zero
    for (int i = 0; i < HOST_COUNT; i++) {
      assertEquals(String.format("h%d", i + offset), evaluatedConfigs.get(i * 2).getName());
    }
  }

  /**
   * Spies keep each host's real getters but make getRoles return one mocked role bound to
   * dbService. The role type is an HDFS name, GATEWAY or NAMENODE, whatever the service type.
   */
  private static List<DbHost> mockHosts(List<DbHost> hosts, DbService dbService, boolean gatewayRole) {
    List<DbHost> result = Lists.newArrayList();
    String roleType = gatewayRole
        ? HdfsServiceHandler.RoleNames.GATEWAY.name()
        : HdfsServiceHandler.RoleNames.NAMENODE.name();
    for (DbHost dbHost : hosts) {
      DbHost spy = spy(dbHost);
      Set<DbRole> roles = Collections.singleton(mockDbRole(dbService, roleType));
      when(spy.getRoles()).thenReturn(roles);
      result.add(spy);
    }
    return result;
  }

  private static DbRole mockDbRole(DbService dbService, String roleType) {
    DbRole result = mock(DbRole.class);
    when(result.getService()).thenReturn(dbService);
    when(result.getRoleType()).thenReturn(roleType);
    return result;
  }

  /**
   * Expects the reader on a node start element named h<offset>. The next start element must be a
   * node whose name ends in a dot plus the offset, so offset 17 needs h17 followed by a name
   * ending in .17.
   */
  private void verifyNode(XMLStreamReader xmlr, int offset) throws XMLStreamException {
    assertEquals(String.format("h%d", offset), xmlr.getAttributeValue(null, "name"));
    assertTrue(moveToNext(xmlr, XMLStreamReader.START_ELEMENT));
    assertEquals("node", xmlr.getLocalName());
    assertTrue(xmlr.getAttributeValue(null, "name").endsWith("." + offset));
  }

  /**
   * Returns false if the stream ends before an event of the given type, leaving the reader at the
   * end of the document.
   */
  private boolean moveToNext(XMLStreamReader xmlr, int nextEventType) throws XMLStreamException {
    while (xmlr.hasNext()) {
      if (xmlr.next() == nextEventType) {
        return true;
      }
    }
    return false;
  }
}
