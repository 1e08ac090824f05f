/*
 * Builds one cluster, cdh4 at version 5, once for the class. It holds HDFS, ZooKeeper and HBase
 * services, with hbase1 wired to hdfs1 and zookeeper1. afterClass wipes the database. testFirstRun
 * calls the v7 firstRun on hdfs1 and compares the command it gets back, by name and args, through
 * validateCmd.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Tests ServicesResourceV7Impl.
 */
public class ServicesResourceV7Test extends ApiBaseTest {
  @BeforeClass
  public static void beforeClass() {
    // The hdfs_service and zookeeper_service configs make hdfs1 and zookeeper1 the dependencies of
    // hbase1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 1.1.1.2 /default",
            "createhost baz baz 1.1.1.3 /default",
            "createhost bat bat 1.1.1.4 /default",

            // First cluster
            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole sbn1 hdfs1 bar NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createservice zookeeper1 ZOOKEEPER cdh4",
            "createrole zs1 zookeeper1 foo SERVER",
            "createservice hbase1 HBASE cdh4",
            "createrole m1 hbase1 foo MASTER",
            "createrole rs1 hbase1 foo REGIONSERVER",
            "createrole rs2 hbase1 foo REGIONSERVER",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zookeeper1 hbase1"
            ));
  }
  
  @AfterClass
  public static void afterClass() {
    cleanDatabase();
  }
  
  /**
   * Returns the v7 services resource scoped to the cdh4 cluster.
   */
  private ServicesResourceV7Impl getCDH4Proxy() {
    return getRootProxy().getRootV7().getClustersResource().getServicesResource("cdh4");
  }
  
  public void testFirstRun() {
    ApiCommand apiCmd = getCDH4Proxy().firstRun("hdfs1");
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    // The expected args list holds only the service name, the same name passed to firstRun.
    cmdArgs.args = ImmutableList.of("hdfs1");
    validateCmd(apiCmd, "First Run", cmdArgs);    
  }
}
