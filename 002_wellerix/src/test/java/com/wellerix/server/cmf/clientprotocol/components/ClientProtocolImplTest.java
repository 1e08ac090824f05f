/*
 * Tests the CLI command path against the database: commands go through TestUtils.interpretCli with
 * sdp, and the stored state is read back through CliUtil.exportCLI or a read-only transaction.
 * testRoundTrip requires the export, minus its header lines, to hold exactly the input lines,
 * compared as sets so order is free and duplicate lines collapse. testCreateDataContextNameservice
 * checks one stored field of a data context and clears the database in a finally block.
 */
package com.wellerix.server.cmf.clientprotocol.components;

import com.wellerix.cmf.persist.CliUtil;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientProtocolImplTest extends BaseTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(ClientProtocolImplTest.class);

  @Test
  public void testRoundTrip() throws Exception {
    // Later commands name things made by earlier ones (hosts h1 to h4, cluster, services hdfs and
    // mr, groups dn and tt), and the last argument of createconfig names a service, a role config
    // group such as dn, or a single role such as tt4.
    List<String> input = ImmutableList.of(
      "createhost h1 host1 1.1.1.1 /default",
      "createhost h2 host2 1.1.1.2 /default",
      "createhost h3 host3 1.1.1.3 /default",
      "createhost h4 host4 1.1.1.4 /default",
      "createcluster cluster 5",
      "createservice hdfs HDFS cluster",
      "createroleconfiggroup dn DATANODE hdfs",
      "createrole dn1 hdfs h1 DATANODE dn",
      "createrole dn2 hdfs h2 DATANODE dn",
      "createrole dn3 hdfs h3 DATANODE dn",
      "createrole dn4 hdfs h4 DATANODE dn",
      "createconfig fc_authorization_secret_key fcauth_secret_key hdfs",
      "createconfig http_auth_signature_secret http_authsecret hdfs",
      "createconfig dfs_ha_fencing_cloudera_manager_secret_key dfs_fencing_secret hdfs",
      "createconfig dfs_data_dir_list /data1,/data2 hdfs dn",
      "createconfig dfs_namenode_servicerpc_address 8022 hdfs hdfs-NAMENODE-BASE",
      "createservice mr MAPREDUCE cluster",
      "createroleconfiggroup tt TASKTRACKER mr",
      "createrole tt1 mr h1 TASKTRACKER tt",
      "createrole tt2 mr h2 TASKTRACKER tt",
      "createrole tt3 mr h3 TASKTRACKER tt",
      "createrole tt4 mr h4 TASKTRACKER tt",
      "createconfig hdfs_service hdfs mr",
      "createconfig fc_authorization_secret_key fcauth_secret_mr mr",
      "createconfig tasktracker_mapred_local_dir_list /data1 mr tt",
      "createconfig tasktracker_mapred_local_dir_list /data2 mr tt4"
    );
    LOG.info("BEGIN INPUT");
    for (String s : input) {
      LOG.info(s);
    }
    LOG.info("END INPUT");
    TestUtils.interpretCli(sdp, input);
    // The export is one string, and splitting on newline gives one entry per line so each can be
    // matched against an input command.
    String[] output = CliUtil.exportCLI(emf).split("\n");
    LOG.info("BEGIN OUTPUT");
    for (String s : output) {
      LOG.info(s);
    }
    LOG.info("END OUTPUT");
    // Skip the first three lines of the export, which are headers
    Set<String> outputLines = Sets.newHashSet();
    // Since i++ > 2 tests the old value, indexes 0, 1 and 2 are skipped and index 3 is the first
    // line kept; an export of three lines or fewer leaves the set empty and the assertion fails.
    int i = 0;
    for (String s : output) {
      if (i++ > 2) {
        outputLines.add(s);
      }
    }
    // Set equality lets the export list its lines in any order but fails on any missing or extra
    // line.
    Assert.assertEquals(ImmutableSet.copyOf(input), outputLines);
  }

  @Test
  public void testCreateDataContextNameservice() throws Exception {
    try {
      TestUtils.interpretCli(sdp, ImmutableList.of(
          "createhost dch1 dchost1 1.1.2.1 /default",
          "createcluster dccluster 7",
          "createservice dchdfs HDFS dccluster",
          "createdatacontext dc dc dccluster ns1 dchdfs"));
      // The check runs in a transaction that is rolled back, so it writes nothing of its own.
      runInRollbackAndReadOnlyTransaction((em) -> {
        Assert.assertEquals("ns1", em.findDataContextByName("dc").getNameservice());
      });
    } finally {
      // Cleaning in finally runs whether the commands or the assertion throw.
      cleanDatabase();
    }
  }
}
