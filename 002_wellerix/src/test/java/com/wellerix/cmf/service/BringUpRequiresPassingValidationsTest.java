/*
 * Tests that starting an HDFS service runs a start for each role and that a role failing config
 * validation fails alone. hdfs2 is built with no dfs_name_dir_list, so the NameNode start fails
 * while the DataNode start stays active. The database is cleaned after each test.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class BringUpRequiresPassingValidationsTest extends AbstractServiceTest {

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testBringUpServiceSuccessfully() throws CommandException {
    // Creates a service and starts it.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost air2 air2 127.0.0.1 /rack",
        "createcluster cluster1 5",
        "createservice hdfs2 HDFS cluster1",
        "createrole hdfs2_nn1 hdfs2 air2 NAMENODE",
        "createrole hdfs2_dn1 hdfs2 air2 DATANODE",
        "createconfig dfs_data_dir_list /tmp/hadoopDN1 hdfs2 DATANODE",
        "createrole hdfs2_snn1 hdfs2 air2 SECONDARYNAMENODE"));

    // A new entity manager is built from emf and a transaction is begun by hand; it is committed
    // on success and always closed in the finally block.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      DbService service = cmfEM.findServiceByName("hdfs2");
      DbCommand cmd = shr.executeCommand(service, "Start",
          SvcCmdArgs.of(service.getRoles()));

      // Top level command is still running.
      Assert.assertTrue(cmd.isActive());
      Set<String> seen = Sets.newHashSet();
      // Each child command is tied to one role; the role type is recorded so the size check below
      // can confirm all three role types got a child.
      for (DbCommand child: cmd.getChildren()) {
        seen.add(child.getRole().getRoleType());
        if (child.getRole().getRoleType().equals("DATANODE")) {
          Assert.assertTrue(child.isActive());
        }
        // We expect this guy to fail
        if (child.getRole().getRoleType().equals("NAMENODE")) {
          // The NameNode child must have finished unsuccessfully, with a message naming the
          // missing config by its localized display name from I18n.
          Assert.assertFalse(child.isActive());
          Assert.assertFalse(child.isSuccess());
          Assert.assertTrue(child.getResultMessage().contains(
              "Missing required value: " +
                  I18n.t("config.hdfs.namenode.dfs_name_dir_list.display_name")));
        }
      }
      // Should have 3 roles.
      Assert.assertEquals(3L, seen.size());
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }
}
