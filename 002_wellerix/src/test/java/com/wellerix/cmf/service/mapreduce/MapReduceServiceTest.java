/*
 * Builds a host, a cluster, an HDFS service and a MapReduce service with CLI commands, then
 * generates JobTracker and TaskTracker configuration zips inside a transaction. Generation is
 * expected to fail until the MapReduce-to-HDFS dependency is set. After that, the test checks that
 * both zips contain mapred-site.xml and that the audit logger appears in log4j.properties for the
 * JobTracker only. It also checks that client override properties are written, marked final, only
 * when set to true or false, and not for no_override or an unset value.
 */
package com.wellerix.cmf.service.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.junit.Test;

public class MapReduceServiceTest extends AbstractServiceTest {
  @Test
  public void testConfigurationGeneration() throws Exception {
    // Of the four client override params checked later, three are set on the TaskTracker (true,
    // false and no_override) and the output-compress override is left unset.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost h1 myhost 5.5.5.5 /default", // host
            "createcluster test 5", // cluster
            "createservice hdfs1 HDFS test", // hdfs
            "createrole hdfs1_nn hdfs1 h1 NAMENODE", // hdfs namenode
            "createrole hdfs1_dn hdfs1 h1 DATANODE", // hdfs datanode
            "createservice mapreduce1 MAPREDUCE test", // mapreduce
            "createrole mapreduce_host1_jobtracker mapreduce1 h1 JOBTRACKER", // mapreduce
                                                                              // jt
            "createrole mapreduce_host1_tasktracker mapreduce1 h1 TASKTRACKER", // mapreduce
                                                                                // tt
            "createconfig " + HdfsParams.DFS_NAME_DIR_LIST.getTemplateName() + " /nn hdfs1 hdfs1_nn",
            "createconfig job_tracker_port 2121 mapreduce1 mapreduce_host1_jobtracker ", // mapreduce
                                                                                         // port
            "createconfig hadoop_job_history_dir /tmp/blabla mapreduce1 mapreduce_host1_jobtracker",
            "createconfig jobtracker_mapred_local_dir_list /foo/ mapreduce1 mapreduce_host1_jobtracker",
            "createconfig tasktracker_mapred_local_dir_list /bar/ mapreduce1 mapreduce_host1_tasktracker",
            "createconfig " + MapReduceParams.CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT.getTemplateName() +
                " true mapreduce1 mapreduce_host1_tasktracker",
            "createconfig " + MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION.getTemplateName() +
                " false mapreduce1 mapreduce_host1_tasktracker",
            "createconfig " + MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION.getTemplateName() +
                " no_override mapreduce1 mapreduce_host1_tasktracker"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The host is initialized as CDH5 and both HDFS roles are started before any configuration
        // is generated.
        TestUtils.initHost(cmfEM, "h1", Enums.HostCDHVersion.CDH5);
        TestUtils.startRole(cmfEM, "hdfs1_nn");
        TestUtils.startRole(cmfEM, "hdfs1_dn");

        DbService service = cmfEM.findServiceByName("mapreduce1");
        MapReduceServiceHandler mrServiceHandler =
            (MapReduceServiceHandler) sdp.getServiceHandlerRegistry().get(service);
        byte[] zipbuf1 = null;
        byte[] zipbuf2 = null;

        DbRole jtRole = null;
        DbRole ttRole = null;
        // Any role that is not a JobTracker is taken as the TaskTracker; this service has exactly
        // one of each.
        for (DbRole r : service.getRoles()) {
          if (r.getRoleType().equals(MapReduceServiceHandler.RoleNames.JOBTRACKER.name())) {
            jtRole = r;
          } else {
            ttRole = r;
          }
        }

        // Missing dependency; cannot generate JT or TT configs.
        try {
          // The dependency on HDFS is not set yet, so generation must throw a RuntimeException;
          // fail() throws an AssertionError, which is not a RuntimeException and so escapes the
          // catch.
          RoleHandler rh = mrServiceHandler.getJobTrackerRoleHandler();
          zipbuf1 = rh.generateConfiguration(jtRole,
              rh.prepareConfiguration(jtRole));
          fail("should not be reached as dependency is missing");
        } catch (RuntimeException e) {
          // Expected
        }

        // Add dependency, JT and TT configs should be generated.
        om.beginConfigWork(cmfEM, "Set MR->HDFS dependency");
        // Sets the DFS_CONNECTOR on mapreduce1 to hdfs1, within the config work begun on the line
        // above.
        om.setConfig(cmfEM, MapReduceParams.DFS_CONNECTOR, cmfEM.findServiceByName("hdfs1"), service, null, null,
            null, null);
        RoleHandler rh = mrServiceHandler.getJobTrackerRoleHandler();
        assertNotNull(rh.getConfigSpec());
        zipbuf1 = rh.generateConfiguration(jtRole,
            rh.prepareConfiguration(jtRole));
        // Only the JobTracker config is expected to contain the audit logger; the TaskTracker
        // config below must not.
        checkLog4jProperties(zipbuf1, true);

        rh = mrServiceHandler.getTaskTrackerRoleHandler();
        assertNotNull(rh.getConfigSpec());
        zipbuf2 = rh.generateConfiguration(ttRole,
            rh.prepareConfiguration(ttRole));
        checkLog4jProperties(zipbuf2, false);

        try {
          // Both zips must contain mapred-site.xml, and the override checks read the TaskTracker's
          // copy.
          assertTrue(ZipUtil.unzip(zipbuf1).containsKey("mapred-site.xml"));
          assertTrue(ZipUtil.unzip(zipbuf2).containsKey("mapred-site.xml"));

          // Check that client override properties are emitted only when set.
          checkClientOverrides(ZipUtil.unzip(zipbuf2).get("mapred-site.xml"));
        } catch (IOException e) {
          // run cannot throw a checked exception, so the IOException is rethrown unchecked.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Fails the test if the zip cannot be unzipped or has no log4j.properties entry, then requires
   * the AuditLogger logger key to be present exactly when containsAudit is true.
   */
  private void checkLog4jProperties(byte[] zipbuf, boolean containsAudit) {
    String log4jContent = null;
    try {
      log4jContent = ZipUtil.unzip(zipbuf).get("log4j.properties");
    } catch (IOException e) {
      fail("Failed to unzip config: " + e);
    }
    assertNotNull("log4j.properties not generated", log4jContent);
    boolean hasAuditLogger =
        log4jContent.contains("log4j.logger.org.apache.hadoop.mapred.AuditLogger");
    assertEquals(containsAudit, hasAuditLogger);
  }

  /**
   * The match is on an exact XML snippet, including indentation and the final flag, so a change in
   * the generator's whitespace or layout makes these checks fail.
   */
  private void checkClientOverrides(String configFile) {
    assertTrue(configFile.contains(makeOverrideString(
        MapReduceParams.CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT.getPropertyName(
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE), "true")));

    assertTrue(configFile.contains(makeOverrideString(
        MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION.getPropertyName(
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE), "false")));

    // "no_override" should not cause the property to be emitted.
    assertFalse(configFile.contains(
        MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION.getPropertyName(
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE)));

    // No override provided means no property should be emitted.
    assertFalse(configFile.contains(
        MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS.getPropertyName(
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE)));
  }

  /**
   * For example, ("p", "true") yields "<property>", a name line with p, a value line with true, a
   * final line with true, and "</property>", joined by newlines with the indentation shown.
   */
  private String makeOverrideString(String prop, String val) {
    return String.format("<property>\n" +
                         "    <name>%s</name>\n" +
                         "    <value>%s</value>\n" +
                         "    <final>true</final>\n" +
                         "  </property>", prop, val);
  }
}
