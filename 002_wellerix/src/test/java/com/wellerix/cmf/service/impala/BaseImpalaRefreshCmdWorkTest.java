/*
 * Before each test, builds a one-host cluster through TestUtils CLI commands, with HDFS, YARN,
 * Hive and Impala including a Llama role, and clears the database after each test. Null is
 * returned for both the expected process name and the expected command argument.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;

/**
 * Base test class for refresh commands in Impala.
 */
public abstract class BaseImpalaRefreshCmdWorkTest extends
    AbstractRefreshCmdWorkTest {

  @Before
  public void setupBaseImpalaTest() {
    // The commands run in order, and later ones name the host, cluster and services created by
    // earlier ones, so reordering them breaks setup. Every role is placed on host foo.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createservice yarn1 YARN cluster1",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole nm1 yarn1 foo NODEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createconfig hdfs_service hdfs1 yarn1",
        "createservice hive1 HIVE cluster1",
        "createrole hm1 hive1 foo HIVEMETASTORE",
        "createrole hs21 hive1 foo HIVESERVER2",
        "createservice impala1 IMPALA cluster1",
        "createrole impalad1 impala1 foo IMPALAD",
        "createrole statestore1 impala1 foo STATESTORE",
        "createconfig yarn_service yarn1 impala1",
        "createconfig hive_service hive1 impala1",
        "createrole llama1 impala1 foo LLAMA"
    ));
  }

  @After
  public void tearDown() {
    // Clearing the database after each test lets the next @Before recreate the same names and
    // roles.
    cleanDatabase();
  }

  @Override
  protected String getExpectedProcessName() {
    return null;
  }

  @Override
  protected String getExpectedCmdArgument() {
    return null;
  }
}
