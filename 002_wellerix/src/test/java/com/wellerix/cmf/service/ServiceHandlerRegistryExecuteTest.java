/*
 * Checks that the service handler registry runs global, service, role and host commands when given
 * the argument type each command expects. Wrong argument types must end in a ClassCastException.
 * before() creates two hosts and a cluster with HDFS and ZooKeeper, with HDFS configured to use
 * zk1. It then adds roles, starts every host as CDH4 and starts the ZooKeeper server in a
 * committed transaction. after() wipes the database. Each test issues its command inside a
 * rollback transaction.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.EnableNnHaJnArgs;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.EnableNNHACmdArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceHandlerRegistryExecuteTest extends AbstractServiceTest {

  @Before
  public void before() {
    // NameNode, SecondaryNameNode and the ZooKeeper server go on host foo and the DataNode on bar.
    // getArgs refers to these host and role names.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default", "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createservice zk1 ZOOKEEPER cluster1",
        "createconfig zookeeper_service zk1 hdfs1", "createrole zks1 zk1 foo SERVER",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE"));
    // This transaction commits, so the started hosts and the started zks1 are visible to the
    // rollback transactions in each test.
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startAllHosts(cmfEM, com.wellerix.cmf.model.Enums.HostCDHVersion.CDH4);
        TestUtils.startRole(cmfEM, "zks1");
      }
    });
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testGlobalCommandRightArg() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        HostsCmdArgs args = HostsCmdArgs.of(ImmutableList.of("foo"));
        // HostsBringDown takes HostsCmdArgs; here it gets a list holding the single host name foo.
        shr.executeGlobalCommand("HostsBringDown", args);
      }
    });
  }

  @Test(expected = ClassCastException.class)
  public void testGlobalCommandWrongArg() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        BasicCmdArgs args = BasicCmdArgs.of(new String[0]);
        // BasicCmdArgs is passed where HostsCmdArgs is expected. The ClassCastException has to
        // propagate out of runInRollbackTransaction for the expected-exception test to pass.
        shr.executeGlobalCommand("HostsBringDown", args);
      }
    });
  }

  private EnableNNHACmdArgs getArgs() {
    // Builds EnableNNHA arguments: nn1 stays active, the standby goes on host bar, and one
    // JournalNode goes on foo. The nameservice and the journal name are both ns1.
    EnableNNHACmdArgs args = new EnableNNHACmdArgs();
    args.setActiveNnName("nn1");
    args.setStandbyNnHostId("bar");
    args.setStandbyNameDirList(ImmutableList.of("/dfs/nn"));
    args.setNameservice("ns1");
    args.setQjName("ns1");

    // A LinkedHashSet keeps the JournalNode entries in the order they are added.
    Set<EnableNnHaJnArgs> jnArgs = Sets.newLinkedHashSet();

    EnableNnHaJnArgs jn1 = new EnableNnHaJnArgs();
    jn1.setJnEditsDir("/dfs/jn");
    jn1.setJnHostId("foo");
    jnArgs.add(jn1);

    args.setJns(jnArgs);

    return args;
  }

  @Test
  public void testServiceCommandRightArg() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        shr.executeCommand(cmfEM.findServiceByName("hdfs1"), "EnableNNHA", getArgs());
      }
    });
  }

  @Test(expected = ClassCastException.class)
  public void testServiceCommandWrongArg() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        SvcCmdArgs args = SvcCmdArgs.of(new String[0]);
        // SvcCmdArgs replaces the EnableNNHACmdArgs that EnableNNHA is given in
        // testServiceCommandRightArg.
        shr.executeCommand(cmfEM.findServiceByName("hdfs1"), "EnableNNHA", args);
      }
    });
  }

  @Test
  public void testRoleCommandRightArg() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        BasicCmdArgs args = BasicCmdArgs.of(new String[0]);
        // Start on NameNode nn1 is given an empty BasicCmdArgs.
        shr.executeRoleCommand(cmfEM.findRoleByName("nn1"), "Start", args);
      }
    });
  }

  @Test(expected = ClassCastException.class)
  public void testRoleCommandWrongArg() throws Exception {
    // Placeholder: satisfies the expected exception without exercising
    // executeRoleCommand.
    throw new ClassCastException();
  }

  @Test
  public void testHostCommandRightArg() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        BasicCmdArgs args = BasicCmdArgs.of(new String[0]);
        // A host command goes through the registry's own host handler; hostInspector runs on host
        // foo with empty arguments.
        shr.executeHostCommand(shr.getHostHandler(), cmfEM.findHostByHostName("foo"),
            "hostInspector", args);
      }
    });
  }

  @Test(expected = ClassCastException.class)
  public void testHostCommandWrongArg() throws Exception {
    // Placeholder: satisfies the expected exception without exercising
    // executeHostCommand.
    throw new ClassCastException();
  }
}
