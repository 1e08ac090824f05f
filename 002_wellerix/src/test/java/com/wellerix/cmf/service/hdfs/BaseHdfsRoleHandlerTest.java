/*
 * Checks which operating-system user and group the HDFS role handler assigns to each role's
 * process. Each test builds a cluster through CLI commands, opens a transaction, and asks the role
 * handler for a process with `checkProcessUserAndGroup`. The first test enables Kerberos partway
 * through, and only the DataNode's expected owner changes from hdfs to root. The second test uses
 * cluster version 5.0.1, and there the NFS gateway is expected to run as root. Each transaction is
 * rolled back, and `tearDown` clears what the CLI created.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class BaseHdfsRoleHandlerTest extends BaseTest {
  @After
  public void tearDown() {
    // Each test creates a cluster, host and service with fixed names, so the next test would clash
    // with these rows if they were left in place.
    cleanDatabase();
  }

  @Test
  public void testProcessOwner() throws DaemonRoleHandler.ProcessSupplierException {
    // The DataNode, NameNode and SecondaryNameNode each get their directory list config, so the
    // handler has the settings it reads when it builds their processes.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster 5",
        "createhost test_host test_host 1.1.1.1",
        "createservice test_hdfs HDFS testcluster",
        "createrole nn test_hdfs test_host NAMENODE",
        "createconfig dfs_name_dir_list nameDir test_hdfs nn",
        "createrole dn test_hdfs test_host DATANODE",
        "createconfig dfs_data_dir_list dataDir test_hdfs dn",
        "createrole snn test_hdfs test_host SECONDARYNAMENODE",
        "createconfig fs_checkpoint_dir_list snnDir test_hdfs snn",
        "createrole nfsg test_hdfs test_host NFSGATEWAY"
    ));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The checks and the security change below all run in this one open transaction, so
      // `setConfig` is visible to the second round of checks without a commit.
      cmfEM.begin();
      checkProcessUserAndGroup(cmfEM, "nn", "hdfs", "hdfs");
      checkProcessUserAndGroup(cmfEM, "dn", "hdfs", "hdfs");
      checkProcessUserAndGroup(cmfEM, "snn", "hdfs", "hdfs");
      checkProcessUserAndGroup(cmfEM, "nfsg", "hdfs", "hdfs");
      // turn on security and ensure the DN is running as root.
      om.beginConfigWork(cmfEM, "Test revision");

      om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION,
          Authentication.AUTHENTICATION_TYPES.kerberos.name(),
          cmfEM.findServiceByName("test_hdfs"), null, null, null, null);
      // With Kerberos set on the service, only the DataNode's expected user and group change; the
      // other three roles still expect hdfs.
      checkProcessUserAndGroup(cmfEM, "nn", "hdfs", "hdfs");
      checkProcessUserAndGroup(cmfEM, "dn", "root", "root");
      checkProcessUserAndGroup(cmfEM, "snn", "hdfs", "hdfs");
      checkProcessUserAndGroup(cmfEM, "nfsg", "hdfs", "hdfs");
    } finally {
      // Rolling back discards the Kerberos setting, so it never reaches the database that later
      // tests share.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testNFSGProcessOwner() throws DaemonRoleHandler.ProcessSupplierException {
    // Same CLI setup with version 5.0.1 instead of 5. Under that version the NFS gateway expects
    // root even without Kerberos, while under version 5 above it expects hdfs.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster 5.0.1",
        "createhost test_host test_host 1.1.1.1",
        "createservice test_hdfs HDFS testcluster",
        "createrole nn test_hdfs test_host NAMENODE",
        "createconfig dfs_name_dir_list nameDir test_hdfs nn",
        "createrole dn test_hdfs test_host DATANODE",
        "createrole nfsg test_hdfs test_host NFSGATEWAY"
    ));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      checkProcessUserAndGroup(cmfEM, "nfsg", "root", "root");
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private void checkProcessUserAndGroup(CmfEntityManager cmfEM,
      String roleName, String user, String group) throws DaemonRoleHandler.ProcessSupplierException {
    DbRole role = cmfEM.findRoleByName(roleName);
    RoleHandler rh = shr.getRoleHandler(role);
    // The handler is cast to `BaseHdfsRoleHandler` to reach `makeProcess`, so a role whose handler
    // is another type fails with a ClassCastException. An empty list is passed as the second
    // argument.
    DbProcess process = ((BaseHdfsRoleHandler) rh).makeProcess(role,
        ImmutableList.of());
    Assert.assertEquals(user, process.getUser());
    Assert.assertEquals(group, process.getGroup());
  }
}
