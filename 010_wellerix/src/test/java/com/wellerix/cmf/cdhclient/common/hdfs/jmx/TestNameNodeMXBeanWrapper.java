/*
 * Checks that NameNodeMXBeanWrapper.create turns NameNode JMX JSON text into typed accessors for
 * safe mode, name directories, live, dead and decommissioning data nodes, journal transaction ids,
 * rolling upgrade status and erasure coding verification. Each test loads a JSON fixture from the
 * test classpath into a string, builds one wrapper from it, and asserts on values that must match
 * that fixture exactly. The tests share no state, so they can run in any order.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class TestNameNodeMXBeanWrapper {

  @Test
  public void testNameNodeMXBeanWrapper() throws Exception {
    // The leading slash resolves the fixture from the classpath root; getResource returns null
    // when it is absent, and the next line then fails with a NullPointerException instead of an
    // assertion.
    URL url = getClass().getResource("/nameNodeMXBean.json");
    File jmxHttpReply = new File(url.getFile());
    // The whole fixture is read into a single string because create takes JSON text rather than a
    // stream.
    String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));
    
    // Every later assertion in this test reads from this one wrapper, so each expected number
    // below must match this fixture.
    NameNodeMXBeanWrapper namenode = NameNodeMXBeanWrapper.create(jsonContent);

    Assert.assertFalse(namenode.inSafeMode());
    Assert.assertTrue(namenode.isUpgradeFinalized());
    // Both lists are expected to hold two entries in this fixture; a count change means the
    // fixture changed.
    Assert.assertTrue(namenode.getFailedNameDirectories().size() == 2);
    Assert.assertTrue(namenode.getActiveNameDirectories().size() == 2);
    
    // Data node maps are keyed by the node name as reported in the JSON.
    Map<String, NameNodeMXBeanWrapper.LiveDataNode> liveDataNodes = namenode.getLiveDataNodes();
    Assert.assertEquals(4, liveDataNodes.size());
    
    // Map.get returns null for a missing key, so renaming the node in the fixture shows up as a
    // NullPointerException on the next line rather than as an assertion failure.
    NameNodeMXBeanWrapper.LiveDataNode liveDataNode = liveDataNodes.get("node-8.internal.example");
    Assert.assertTrue(liveDataNode.getUsedSpace() == 24576);
    Assert.assertTrue(liveDataNode.getLastContact() == 0);
    Assert.assertEquals("In Service", liveDataNode.getAdminState());
    // For this node the fixture gives a capacity of 12023945, with 24576 used by DFS and 500 used
    // outside DFS.
    Assert.assertTrue(liveDataNode.getCapacity() == 12023945);
    Assert.assertTrue(liveDataNode.getUsedSpace() == 24576);
    Assert.assertTrue(liveDataNode.getNonDfsUsedSpace() == 500);
    // Capacity and space values are present in this fixture, so the node reports having space
    // information.
    Assert.assertTrue(liveDataNode.hasSpaceInformation());
    Assert.assertTrue(liveDataNode.getNumBlocks() == 4);
    
    Map<String, NameNodeMXBeanWrapper.DeadDataNode> deadDataNodes = namenode.getDeadDataNodes();
    Assert.assertEquals(1, deadDataNodes.size());
    
    // Dead nodes are looked up by node name, just as live nodes are.
    NameNodeMXBeanWrapper.DeadDataNode deadDataNode = deadDataNodes.get("node-49.internal.example");
    Assert.assertTrue(deadDataNode.getLastContact() == 0);
    // The getter name is spelled as in the wrapper and must stay so.
    Assert.assertFalse(deadDataNode.getDecomissioned());
    
    Map<String, NameNodeMXBeanWrapper.DecomissioningDataNode> decomissioningDataNodes = namenode.getDecomissioningDataNodes();
    Assert.assertEquals(1, decomissioningDataNodes.size());
    
    // Decommissioning nodes expose block counts (57 under-replicated, 32 with replicas only on
    // decommissioning nodes, 45 under-replicated in open files) rather than space figures.
    NameNodeMXBeanWrapper.DecomissioningDataNode decomissioningDataNode = decomissioningDataNodes.get("node-50.internal.example");
    Assert.assertTrue(decomissioningDataNode.getUnderReplicatedBlocks() == 57);
    Assert.assertTrue(decomissioningDataNode.getDecommissionOnlyReplicas() == 32);
    Assert.assertTrue(decomissioningDataNode.getUnderReplicateInOpenFiles() == 45);
    
    // The last applied or written transaction id is one ahead of the most recent checkpoint here:
    // 10679 versus 10678.
    Assert.assertTrue(10679 == namenode.getJournalTransactionLastAppliedOrWrittenTxId());
    Assert.assertTrue(10678 == namenode.getJournalTransactionMostRecentCheckpointTxId());
    
    // This fixture carries no rolling upgrade information, so the status is null rather than an
    // empty object.
    Assert.assertNull(namenode.getRollingUpgradeStatus());
  }
  
  /**
   * Test that unknown attributes are ignored.
   */
  @Test
  public void testNameNodeMXBeanWrapperIgnoresUnknown() throws Exception {
    // This fixture holds attributes the wrapper does not know; the test passes only if create
    // neither throws nor returns null for them.
    URL url = getClass().getResource("/nameNodeMXBeanWithUnknown.json");
    File jmxHttpReply = new File(url.getFile());
    String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

    NameNodeMXBeanWrapper namenode = NameNodeMXBeanWrapper.create(jsonContent);
    Assert.assertNotNull(namenode);
    Assert.assertFalse(namenode.inSafeMode());
  }

  @Test
  public void testNameNodeMXBeanWrapperNullRollingRestart() throws Exception {
    // This fixture sets the rolling upgrade entry explicitly, and the wrapper must map it to null
    // as well.
    URL url = getClass().getResource("/nameNodeMXBeanNullRollingRestart.json");
    File jmxHttpReply = new File(url.getFile());
    String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

    NameNodeMXBeanWrapper namenode = NameNodeMXBeanWrapper.create(jsonContent);
    Assert.assertNotNull(namenode);
    Assert.assertNull(namenode.getRollingUpgradeStatus());
  }

  @Test
  public void testNameNodeMXBeanWrapperNonNullRollingRestart() throws Exception {
    // With rolling upgrade data present, the status must be a non-null object; its fields are not
    // checked here.
    URL url = getClass().getResource("/nameNodeMXBeanNonNullRollingRestart.json");
    File jmxHttpReply = new File(url.getFile());
    String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

    NameNodeMXBeanWrapper namenode = NameNodeMXBeanWrapper.create(jsonContent);
    Assert.assertNotNull(namenode);
    Assert.assertNotNull(namenode.getRollingUpgradeStatus());
  }
  
  @Test
  public void testLiveNodesKeyedByHostAndPort() throws Exception {
    // In this fixture the live node keys are host and port strings rather than bare names.
    URL url = getClass().getResource("/nameNodeMXBeanHostAndPort.json");
    File jmxHttpReply = new File(url.getFile());
    String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

    NameNodeMXBeanWrapper namenode = NameNodeMXBeanWrapper.create(jsonContent);
    Assert.assertNotNull(namenode);
    Assert.assertEquals(3, namenode.getLiveDataNodes().size());
    // Hosts are collected into a set so the check does not depend on map iteration order.
    Set<String> hosts = Sets.newHashSet();
    for (String node : namenode.getLiveDataNodes().keySet()) {
      // parseNodeIdentifier splits one live node key into separate hostname and port strings; the
      // port stays a string, so it is compared with "20002" and not with a number.
      NameNodeMXBeanWrapper.HostAndPortStrings hostAndPortStrings = namenode.parseNodeIdentifier(node);
      
      // All three hosts should have port 20002
      Assert.assertEquals("20002", hostAndPortStrings.port);
      hosts.add(hostAndPortStrings.hostname);
    }
    
    Assert.assertTrue(hosts.contains("nightly-2.vpc.example"));
    Assert.assertTrue(hosts.contains("nightly-3.vpc.example"));
    Assert.assertTrue(hosts.contains("nightly-4.vpc.example"));
  }

  @Test
  public void testNameNodeMXBeanWrapperErasureCodingVerify() throws Exception {
    URL url = getClass().getResource("/nameNodeMXBean-ecverify.json");
    File jmxHttpReply = new File(url.getFile());
    String jsonContent = CharStreams.toString(new InputStreamReader(new FileInputStream(jmxHttpReply)));

    NameNodeMXBeanWrapper namenode = NameNodeMXBeanWrapper.create(jsonContent);

    // The check is reported as supported even though no erasure coding policy is enabled, so
    // support and the result message are separate fields.
    Assert.assertTrue(namenode.getVerifyECWithTopologyResult().isSupported());
    Assert.assertEquals("No erasure coding policy is enabled.", namenode.getVerifyECWithTopologyResult().getResultMessage());
  }

}
