/*
 * Builds a small cluster with HDFS, YARN and Oozie through CLI commands, then checks which
 * configuration files the Oozie server role generates. The YARN service is linked to HDFS, and
 * Oozie to YARN, by createconfig lines. The role's handler prepares and generates a zip, which is
 * unpacked and filtered to names without "yarn". That set must equal exactly the five expected
 * files.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * General Oozie tests.
 */
public class OozieServiceTest extends AbstractServiceTest {

  @Test
  public void testConfigurationGeneration() throws Exception {
    TestUtils.interpretCli(sdp,
        ImmutableList.of("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cdh5 5",
            // Services
            "createservice hdfs1 HDFS cdh5",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            // Roles
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 foo DATANODE",
            "createrole dn2 hdfs1 bar DATANODE",
            // Services
            "createservice yarn1 YARN cdh5",
            // Roles
            "createrole rm1 yarn1 foo RESOURCEMANAGER",
            "createrole jh1 yarn1 foo JOBHISTORY",
            "createrole nm1 yarn1 foo NODEMANAGER",
            "createrole nm2 yarn1 bar NODEMANAGER",
            "createconfig hdfs_service hdfs1 yarn1",
            // Oozie
            "createservice oozie1 OOZIE cdh5",
            "createconfig mapreduce_yarn_service yarn1 oozie1",
            // Roles
            "createrole os1 oozie1 foo OOZIE_SERVER"));

    // The entity-manager lookups and generation run inside runInRollbackTransaction with the
    // manager it supplies.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM(){
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("os1");
        OozieServerRoleHandler osRh = (OozieServerRoleHandler) shr
            .getRoleHandler(role);

        // prepareConfiguration runs first and its result feeds generateConfiguration, which
        // returns the configuration as zipped bytes.
        byte[] conf = osRh.generateConfiguration(role,
            osRh.prepareConfiguration(role));
        Map<String, String> confData;
        try {
          // Unpacks into a map keyed by file name inside the archive.
          confData = ZipUtil.unzip(conf);
        } catch (IOException e) {
          // run cannot throw checked exceptions, so the IOException is wrapped to still fail the
          // test.
          throw new RuntimeException(e);
        }
        // Only the files not related to YARN are checked.
        Set<String> nonYarnFiles = Sets.newHashSet();
        for (String file : confData.keySet()) {
          // Any name containing "yarn" is dropped, so added or removed YARN files do not affect
          // the assertion.
          if (!file.contains("yarn")) {
            nonYarnFiles.add(file);
          }
        }
        // Set equality fails on any extra or missing non-YARN file, not only on a missing one.
        Assert.assertEquals(ImmutableSet.of("oozie-site.xml",
                "log4j.properties",
                "oozie.keytab",
                "cloudera-monitor.properties",
                "cloudera-stack-monitor.properties"),
            nonYarnFiles);
      }
    });
  }
}
