/*
 * Checks that the process built by NameNodeCreateDirCommand installs the auto-TLS certificate
 * files when the AUTO_TLS_TYPE setting is ALL, and does not install them when the setting is left
 * alone. setUp creates a small HDFS service, and each test may turn the setting on before calling
 * runMakeProcess. runMakeProcess builds the process for nn1 and hands it to assertAutoTlsFiles.
 * That method compares the install paths in the process against the keys of
 * TLS_CERT_PERMISSION_MAP.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NameNodeCreateDirCommandTest extends AbstractServiceTest {

  @Before
  public void setUp() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5", "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig oom_heap_dump_enabled false hdfs1 nn1",
        "createconfig oom_heap_dump_enabled false hdfs1 snn1",
        "createconfig oom_heap_dump_enabled false hdfs1 dn1"
    ));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testAutoTls() {
    // The setting must be stored before runMakeProcess so the process built there can see it.
    TestUtils.interpretCli(sdp, Lists.newArrayList("setsettings AUTO_TLS_TYPE ALL"));
    runMakeProcess(true);
  }

  @Test
  public void testNoAutoTls() {
    runMakeProcess(false);
  }

  private void runMakeProcess(boolean usingAutoTls) {
    // The transaction rolls back, so building the process leaves nothing in the database.
    runInRollbackAndReadOnlyTransaction((cmf) -> {
      NameNodeRoleHandler rh = (NameNodeRoleHandler) shr.get(cmf.findServiceByName("hdfs1")).getRoleHandler("NAMENODE");
      NameNodeCreateDirCommand cmd = new NameNodeCreateDirCommand(rh, sdp);
      // The arguments are the directory, owner user, owner group and mode, in that order.
      DbProcess process = cmd.makeProcess(cmf.findRoleByName("nn1"), ImmutableList.of("/dir", "user", "group", "0600"));
      assertAutoTlsFiles(process, usingAutoTls);
    });
  }

  private void assertAutoTlsFiles(DbProcess p, boolean usingAutoTls) {
    Assert.assertNotNull(p.getResources());
    Set<String> installedFiles = new HashSet<>();
    for (ResourceUnion resource : p.getResources()) {
      // Only install resources give file paths. Resources whose getInstall() is null are skipped.
      if (resource.getInstall() != null) {
        installedFiles.add(resource.getInstall().getPath());
      }
    }
    for (Map.Entry<String, Integer> entry : AutoTLSPathParamSpecEvaluator.TLS_CERT_PERMISSION_MAP.entrySet()) {
      // For every certificate path in the map, presence must equal the flag. With auto TLS off,
      // not one of them may be installed.
      Assert.assertEquals(usingAutoTls, installedFiles.contains(entry.getKey()));
    }
  }
}
