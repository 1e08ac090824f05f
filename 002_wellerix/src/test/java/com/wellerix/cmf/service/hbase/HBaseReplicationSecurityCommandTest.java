/*
 * Checks that the replication security tool work puts the HBase user password from the command
 * arguments into the environment as SYSTEM_USER_PASSWORD. Before each test, a CLI script creates a
 * host and a cluster. It adds HBase, HDFS and ZooKeeper services, a master role and a name node
 * role, and the configs that link HBase to HDFS and ZooKeeper. The test runs in a rollback
 * transaction, starts the master role and looks up the HBase service handler. The database is
 * cleaned after each test.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HBaseReplicationSecurityCommandTest extends BaseTest {
  @Before
  public void before() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 2.2.2.2 /default",
        "createcluster cdh7 7.0.0",
        "createservice hbase7 HBASE cdh7",
        "createservice hdfs7 HDFS cdh7",
        "createservice zk7 ZOOKEEPER cdh7",
        "createrole m7 hbase7 foo MASTER",
        "createrole nn7 hdfs7 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs7 nn7",
        "createconfig zookeeper_service zk7 hbase7",
        "createconfig hdfs_service hdfs7 hbase7",
        "createconfig hdfs_rootdir /foo hbase7"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testSeqCmdWork() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m7", shr);

        DbService service = cmfEM.findServiceByName("hbase7");
        DbRole role1 = cmfEM.findRoleByName("m7");

        HbaseServiceHandler sh = (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);

        // The constructed command is discarded; the work comes from the static of factory below.
        new HBaseReplicationSecurityCommand(sh, sdp);
        String hbaseUserPass = "test-hbase-pass";
        String keystoreFilePath = "/tmp/creds.jceks";
        // The arguments are positional: the password first, then the keystore path.
        SvcCmdArgs cmdArgs = SvcCmdArgs.of(new String[]{hbaseUserPass, keystoreFilePath});
        HBaseRunReplicationSecurityTool work = HBaseReplicationSecurityCommand.of(service, cmdArgs);

        // The context carries no command, only the provider and the entity manager.
        CmdWorkCtx ctx = CmdWorkCtx.of((DbCommand) null, sdp, cmfEM);
        Map<String, String> env = new HashMap<>();
        // getAdditionalConfig fills the given map in place, and only the password entry is read
        // back.
        work.getAdditionalConfig(ctx, role1, env);
        String systemUserPass = env.get("SYSTEM_USER_PASSWORD");
        Assert.assertEquals("SYSTEM_USER_PASSWORD incorrectly set", systemUserPass, hbaseUserPass);
      }
    });
  }
}
