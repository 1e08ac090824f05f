/*
 * Builds a fixed cluster through CLI commands, runs ClusterUsageArchiver over it, and compares the
 * JSON it writes with a stored fixture. setupTest runs before testArchive, so the archiver reads
 * the services and roles created there from sdp, and emf is handed to it as well. Both files are
 * parsed into Jackson JsonNode trees before the comparison, so formatting differences between the
 * written file and the fixture do not matter.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClusterUsageArchiverTest extends AbstractServiceTest {

  @Before
  public void setupTest() {
    // The output is compared with a fixed fixture, so adding, removing or moving any service or
    // role here changes cluster_usage.json and means cluster-usage.json has to be updated too.
    // Roles are spread across hosts h1 to h10, and some hosts carry several roles, so the archiver
    // sees a mixed layout.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster mycluster 5",
        "createservice hdfs1 HDFS",
        "createservice hbase1 HBASE",
        "createservice impala1 IMPALA",
        "createservice zookeeper1 ZOOKEEPER",
        "createservice mgmt MGMT",
        "createservice flume FLUME",
        "createservice hive HIVE",
        "createservice solr SOLR",
        "createservice lily KS_INDEXER",
        "createrole hdfs1_nn1 hdfs1 h1 NAMENODE",
        "createrole hdfs1_dn1 hdfs1 h1 DATANODE",
        "createrole hdfs1_dn2 hdfs1 h2 DATANODE",
        "createrole hdfs1_dn3 hdfs1 h3 DATANODE",
        "createrole hdfs1_dn4 hdfs1 h4 DATANODE",
        "createrole hdfs1_dn5 hdfs1 h5 DATANODE",
        "createrole hdfs1_gateway hdfs1 h6 GATEWAY",
        "createrole hbase1_master1 hbase1 h1 MASTER",
        "createrole hbase1_rs1 hbase1 h1 REGIONSERVER",
        "createrole hbase1_rs2 hbase1 h2 REGIONSERVER",
        "createrole hbase1_rs3 hbase1 h3 REGIONSERVER",
        "createrole hbase1_rs4 hbase1 h4 REGIONSERVER",
        "createrole hbase1_gateway hbase1 h4 GATEWAY",
        "createrole impala1_ss1 impala1 h1 STATESTORE",
        "createrole impala1_d1 impala1 h1 IMPALAD",
        "createrole impala1_d2 impala1 h2 IMPALAD",
        "createrole impala1_d3 impala1 h3 IMPALAD",
        "createrole zookeeper_s1 zookeeper1 h1 SERVER",
        "createrole mgmt_nav mgmt h1 NAVIGATOR",
        "createrole flume_agent1 flume h5 AGENT",
        "createrole flume_agent2 flume h7 AGENT",
        "createrole solr1 solr h1 SOLR_SERVER",
        "createrole solr2 solr h2 SOLR_SERVER",
        "createrole lily1 lily h2 HBASE_INDEXER",
        "createrole lily2 lily h3 HBASE_INDEXER",
        "createrole hive_metastore hive h8 HIVEMETASTORE",
        "createrole hive_server2 hive h9 HIVESERVER2",
        "createrole hive_webhcat hive h10 WEBHCAT"));
  }

  @Test
  public void testArchive() throws Exception {
    // A fresh temporary directory keeps this run's output apart from other runs; the finally block
    // deletes it.
    File archiveDir = Files.createTempDir();
    // Both streams are declared outside the try so the finally block can reach them, and they
    // start as null so it can tell whether each one was ever opened.
    FileInputStream fis = null;
    FileInputStream fixtureIS = null;
    try {
      // The archiver writes cluster_usage.json directly under archiveDir, which is where the next
      // lines read it from.
      new ClusterUsageArchiver(archiveDir, sdp, emf).archive();

      ObjectMapper OBJECT_MAPPER = new ObjectMapper();
      fis = new FileInputStream(
          new File(archiveDir, "cluster_usage.json"));
      JsonNode generatedNode = OBJECT_MAPPER.readTree(fis);

      // The fixture is found on the classpath relative to this class's package and turned into a
      // File through FileUtils.toFile.
      fixtureIS = new FileInputStream(
          FileUtils.toFile(ClusterUsageArchiverTest.class.getResource(
              "fixtures/cluster-usage/cluster-usage.json")));
      JsonNode fixtureNode = OBJECT_MAPPER.readTree(fixtureIS);

      // Expected value first, generated value second, so an assertion failure shows the fixture as
      // the expected side.
      Assert.assertEquals(fixtureNode, generatedNode);
    } finally {
      TestUtils.deleteDirectory(archiveDir);
      if (fixtureIS != null) {
        fixtureIS.close();
      }
      if (fis != null) {
        fis.close();
      }
    }
  }
}
