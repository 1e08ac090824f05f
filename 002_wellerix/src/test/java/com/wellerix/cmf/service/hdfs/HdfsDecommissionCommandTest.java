/*
 * Before each test, builds one HDFS cluster from CLI-style commands: a NameNode and
 * SecondaryNameNode on host foo, DataNodes on bar and baz, and a NameNode data directory. It then
 * marks only nn1 as started.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Before;

public class HdfsDecommissionCommandTest extends
    AbstractHdfsDecommissionCommandTest {

  @Before
  public void createService() {
      TestUtils.interpretCli(sdp, ImmutableList.of(
      "createcluster cdh560 5.6.0",
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createhost baz baz 3.3.3.3 /default",
      "createservice hdfs1 HDFS",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createrole dn2 hdfs1 baz DATANODE",
      "createconfig dfs_name_dir_list /data hdfs1 NAMENODE"
          ));
    // Starting nn1 happens after the CLI setup, inside a transaction with an entity manager,
    // because the role must already exist to be looked up by name.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        TestUtils.simulateStartRole(cmfEM, "nn1", shr);
      }
    });
  }
}
