/*
 * Runs every NameNodeSafemodeCommand operation against NameNode nn1 of an HDFS service built
 * through CLI setup. For each operation, a fresh rollback transaction starts the whole service and
 * executes the operation's role command. It then asserts that the command handler's timeout equals
 * the operation's timeout. It also asserts that the role has its own process plus one more, and
 * that the extra process's arguments contain the operation's argument.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class NameNodeSafemodeCommandTest extends AbstractServiceTest {

  @Before
  public void before() {
    List<String> cmds = Lists.newArrayList(
        "createhost host1 host1 1.1.1.1 /default", "createhost host2 host2 1.1.1.2 /default",
        "createcluster cluster1 5", "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 host1 NAMENODE", "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createrole snn1 hdfs1 host1 SECONDARYNAMENODE", "createrole dn1 hdfs1 host2 DATANODE"
        );
    TestUtils.interpretCli(sdp, cmds);
  }

  @Test
  public void testAllOps() {
    for (final NameNodeSafemodeCommand.Operation op : NameNodeSafemodeCommand.Operation.values()) {
      // A separate transaction per operation keeps processes from one operation from adding to the
      // count checked for the next.
      runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          TestUtils.startService(em, "hdfs1", shr);
          DbRole role = em.findRoleByName("nn1");
          NameNodeRoleHandler rh = (NameNodeRoleHandler) shr.getRoleHandler(role);
          DbCommand cmd = shr.executeRoleCommand(role, op.getCommandName(), BasicCmdArgs.of());
          CommandHandler ch = shr.getCommandHandler(cmd);
          assertEquals(op.getTimeout(), ch.getTimeoutInSeconds(cmd));
          // Two processes: the NameNode's own, started with the service, and the one created by
          // the safemode command.
          assertEquals(2, role.getImmutableProcesses().size());
          for (DbProcess p : role.getImmutableProcesses()) {
            // The role's main process is recognized by the name the handler gives it and skipped,
            // so only the command's process is checked for the argument.
            if (p.getName().equals(rh.makeProcessName(role))) {
              continue;
            }
            assertTrue(p.getArgumentsAsList().contains(op.getArg()));
          }
        }
      });
    }
  }
}
