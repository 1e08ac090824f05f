/*
 * Tests the Oozie share-library upload command: the argument list it builds, its timeout setting,
 * its availability in several role states, and the truststore environment and TLS files given to
 * its process. Clusters are built from command strings passed to interpretCli with sdp, and the
 * command is taken from the Oozie server role handler in the shared registry shr. The database is
 * cleared after each test, and argument checks run in rollback transactions, so timeout changes
 * made there do not carry over into later checks.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UploadOozieShareLibCommandTest extends BaseTest {
  /**
   * Every test creates cluster1, h1 and os1 under the same names, so the database must be cleared
   * before the next test runs.
   */
  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testInstallOozieShareLibCommandProcessCDH5_9() {
    checkCommandProcess(CdhReleases.CDH5_9_0);
  }

  /**
   * The same command is checked four times as Oozie's config changes: MapReduce service mr1, then
   * yarn1, then yarn1 with Kerberos on HDFS, then mr1 again; only the share-lib name and the third
   * argument change with the service and version.
   */
  private void checkCommandProcess(Release version) {
    interpretCli(
        sdp,
        newArrayList("createcluster cluster1 " + version.major() + "." + version.minor(),
            "createservice hdfs1 HDFS cluster1",
            "createservice mr1 MAPREDUCE cluster1",
            "createservice yarn1 YARN cluster1",
            "createservice oozie1 OOZIE cluster1",
            "createhost h1 h1 1.1.1.1 /default",
            "createrole nn1 hdfs1 h1 NAMENODE",
            "createrole dn1 hdfs1 h1 DATANODE",
            "createrole jt1 mr1 h1 JOBTRACKER",
            "createrole rm1 yarn1 h1 RESOURCEMANAGER",
            "createrole jh1 yarn1 h1 JOBHISTORY",
            "createrole os1 oozie1 h1 OOZIE_SERVER",
            "createconfig dfs_name_dir_list /data hdfs1 nn1",
            "createconfig mapreduce_yarn_service mr1 oozie1",
            "createconfig hdfs_service hdfs1 mr1",
            "createconfig hdfs_service hdfs1 yarn1"));

    // This instance is passed to checkArgs, which also fetches the command again from the role it
    // loads inside its transaction.
    UploadOozieShareLibCommand ch =
        (UploadOozieShareLibCommand) shr.get("OOZIE", version)
            .getRoleHandler("OOZIE_SERVER")
            .getRoleCommand("UploadOozieShareLib");
    // The version set decides whether the share-lib name is the bare name or carries a .tar.gz
    // suffix.
    String secondArg = Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(version) ?
        "oozie-sharelib-mr1" : "oozie-sharelib-mr1.tar.gz";
    // For releases in the CDH5 set the third argument is the NameNode address on h1 at port 8020;
    // for others it is a config directory name.
    String thirdArg = Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(version) ?
        "hdfs://h1:8020" : "hadoop-conf";
    String fourthArg = "775";
    String fifthArg = "/user/oozie";
    String sixthArg = null;
    // The concurrency argument is expected only from 5.9.0 on; for older releases it stays null
    // and checkArgs expects just five arguments.
    if (version.atLeast(CdhReleases.CDH5_9_0)) {
      sixthArg = String.valueOf(OozieParams.OOZIE_UPLOAD_SHARELIB_CONCURRENCY.getDefaultValue(version));
    }
    checkArgs(ch, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);

    // Pointing Oozie at yarn1 swaps the share-lib name to the yarn variant; the config directory
    // changes only when the release is outside the CDH5 set.
    interpretCli(sdp, newArrayList("createconfig mapreduce_yarn_service yarn1 oozie1"));
    // Oozie now points at Yarn; we should get the oozie-sharelib-yarn file with yarn-conf
    secondArg = Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(version) ?
        "oozie-sharelib-yarn" : "oozie-sharelib-yarn.tar.gz";
    thirdArg = Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(version) ?
        "hdfs://h1:8020" : "yarn-conf";
    checkArgs(ch, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);

    // Kerberos is turned on for HDFS and the same arguments are expected, so the security mode
    // does not change the argument list.
    interpretCli(sdp, newArrayList("createconfig hadoop_security_authentication kerberos hdfs1"));

    checkArgs(ch, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);

    interpretCli(sdp, newArrayList("createconfig mapreduce_yarn_service mr1 oozie1"));
    // Pointing Oozie back at MR should give us oozie-sharelib-mr1 with hadoop-conf
    secondArg = Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(version) ?
        "oozie-sharelib-mr1" : "oozie-sharelib-mr1.tar.gz";
    thirdArg = Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(version) ?
        "hdfs://h1:8020" : "hadoop-conf";
    checkArgs(ch, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);
  }

  /**
   * Inside a rollback transaction, checks the process arguments and then the timeout: the default
   * before and after makeProcess, 100 once set to 100, and 0 once set to 0, so zero is returned as
   * given rather than replaced by the default.
   */
  private void checkArgs(final UploadOozieShareLibCommand ch,
      final String expectedSecondArg,
      final String expectedThirdArg,
      final String expectedFourthArg,
      final String expectedFifthArg,
      final String expectedSixthArg) {

    runInRollbackTransaction(
        new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbRole role = cmfEM.findRoleByName("os1");
            UploadOozieShareLibCommand ch =
                (UploadOozieShareLibCommand)UploadOozieShareLibCommandTest.shr.getRoleHandler(role)
                .getRoleCommand("UploadOozieShareLib");
            DbCommand cmd = CommandUtils.createCommand(role.getService(), "cmdname");

            // The default is read without a version, and the command must return it while no
            // timeout is set on the service.
            long defaultUploadShareLibCmdTimeout = OozieParams.OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT.getDefaultValueNoVersion();
            assertEquals(defaultUploadShareLibCmdTimeout, ch.getTimeoutInSeconds(cmd));

            // No timeout specified -- the default should be used.
            DbProcess proc = ch.makeProcess(role, ImmutableList.of());
            List<String> expectedArgsList =
                    Lists.newArrayList("install-sharelib",
                            expectedSecondArg,
                            expectedThirdArg,
                            expectedFourthArg,
                            expectedFifthArg);
            // The list has six entries only when a concurrency value is expected, for example from
            // 5.9.0 on; otherwise it has five.
            if (expectedSixthArg != null) {
              expectedArgsList.add(expectedSixthArg);
            }
            assertEquals(expectedArgsList,
                proc.getArgumentsAsList());
            assertEquals(defaultUploadShareLibCmdTimeout, ch.getTimeoutInSeconds(cmd));

            // The timeout is set at service level, which is what getTimeoutInSeconds reads here.
            UploadOozieShareLibCommandTest.om.setConfig(cmfEM, OozieParams.OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT, 100L, role.getService(),
                null, null, null, null);
            assertEquals(100L, ch.getTimeoutInSeconds(cmd));

            UploadOozieShareLibCommandTest.om.setConfig(cmfEM, OozieParams.OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT, 0L, role.getService(),
                null, null, null, null);
            assertEquals(0L, ch.getTimeoutInSeconds(cmd));
          }
        });
  }

  @Test
  public void testInstallOozieShareLibIsAvailable() {
    // A minimal cluster with only HDFS and an Oozie server is enough to check availability.
    interpretCli(sdp,
        newArrayList("createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createservice oozie1 OOZIE cluster1",
            "createhost h1 h1 1.1.1.1 /default",
            "createrole os1 oozie1 h1 OOZIE_SERVER"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("os1");
        // The command must report itself available whether the role's configured status is
        // unknown, running or stopped.
        UploadOozieShareLibCommand ch =
            (UploadOozieShareLibCommand)UploadOozieShareLibCommandTest.shr.getRoleHandler(role)
            .getRoleCommand("UploadOozieShareLib");

        // role configured status is UNKNOWN
        assertTrue(ch.isAvailable(role));
        // going to RUNNING
        role.setConfiguredStatusEnum(RoleState.RUNNING);
        assertTrue(ch.isAvailable(role));
        // Going to STOPPED
        role.setConfiguredStatusEnum(RoleState.STOPPED);
        assertTrue(ch.isAvailable(role));
      }
    });
  }

  @Test
  public void testInstallOozieShareLibTrustStoreEnvironmentCDH5_14() {
    checkProcessTrustStoreEnvironment(CdhReleases.CDH5_14_0, false, false);
  }

  @Test
  public void testInstallOozieShareLibTrustStoreEnvironmentCDH6_0() {
    checkProcessTrustStoreEnvironment(CdhReleases.CDH6_0_0, false, false);
  }

  @Test
  public void testInstallOozieShareLibTrustStoreEnvironmentCDH6_0_WithSafetyValves() {
    checkProcessTrustStoreEnvironment(CdhReleases.CDH6_0_0, true, false);
  }

  @Test
  public void testInstallOozieShareLibTrustStoreEnvironmentCDH6_0_WithAutoTLS() {
    checkProcessTrustStoreEnvironment(CdhReleases.CDH6_0_0, false, true);
  }

  /**
   * Builds an HDFS, YARN and Oozie cluster with Kerberos on and truststore file and password set
   * on os1. It can also add environment safety-valve entries for the same variables and can turn
   * on auto-TLS. It then checks the environment of the upload process and which TLS files the
   * process installs.
   */
  private void checkProcessTrustStoreEnvironment(Release version,
                                                 boolean addSafetyValves,
                                                 boolean usingAutoTLS) {
    interpretCli(
        sdp,
        newArrayList("createcluster cluster1 " + version.major() + "." + version.minor(),
            "createservice hdfs1 HDFS cluster1",
            "createservice yarn1 YARN cluster1",
            "createservice oozie1 OOZIE cluster1",
            "createhost h1 h1 1.1.1.1 /default",
            "createrole nn1 hdfs1 h1 NAMENODE",
            "createrole dn1 hdfs1 h1 DATANODE",
            "createrole rm1 yarn1 h1 RESOURCEMANAGER",
            "createrole jh1 yarn1 h1 JOBHISTORY",
            "createrole os1 oozie1 h1 OOZIE_SERVER",
            "createconfig dfs_name_dir_list /data hdfs1 nn1",
            "createconfig mapreduce_yarn_service yarn1 oozie1",
            "createconfig hdfs_service hdfs1 yarn1"));

    // Gives, for 6.0.0, the command createconfig yarn_hadoop_mapreduce_version CDH6 yarn1.
    StringBuilder sb = new StringBuilder();
    sb.append("createconfig yarn_hadoop_mapreduce_version ");
    sb.append("CDH" + version.major());
    sb.append(" yarn1");

    // The config values and the safety-valve values differ, so the assertions show which source
    // set each variable.
    final String truststoreFilename = "/a/b/c/d";
    final String truststorePassword = "tspassword";

    final String svTruststoreFilename = "/x/y/z/a/b";
    final String svTruststorePassword = "svtspassword";

    interpretCli(
        sdp,
        newArrayList("createconfig hadoop_security_authentication kerberos hdfs1",
            "createconfig oozie_https_truststore_file " + truststoreFilename + " oozie1 os1",
            "createconfig oozie_https_truststore_password " + truststorePassword + " oozie1 os1",
            sb.toString()));

    // Auto-TLS is switched on only in that case, and it decides whether the TLS files are expected
    // among the installs.
    if (usingAutoTLS) {
      interpretCli(sdp, newArrayList("setsettings AUTO_TLS_TYPE ALL"));
    }

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Start Oozie, YARN, and the hosts
        DbRole os = cmfEM.findRoleByName("os1");
        // Oozie server and ResourceManager are set to RUNNING before the process is built.
        TestUtils.startRole(cmfEM, os, UploadOozieShareLibCommandTest.shr, RoleState.RUNNING);
        DbRole rm = cmfEM.findRoleByName("rm1");
        TestUtils.startRole(cmfEM, rm, UploadOozieShareLibCommandTest.shr, RoleState.RUNNING);

        if (addSafetyValves) {
          // Add the safety valve configs
          AbstractDaemonRoleHandler arh =
              (AbstractDaemonRoleHandler)UploadOozieShareLibCommandTest.shr.getRoleHandler(os);
          // The safety-valve parameter is found by the handler's environment safety-valve template
          // name and set on os1's role config group as a map from variable name to value.
          ParamSpec ps = arh.getConfigSpec().getParam(arh.getEnvironmentSafetyValveTemplateName());

          Map<String, String> sv =
              ImmutableMap.of("OOZIE_HTTPS_TRUSTSTORE_FILE", svTruststoreFilename,
                  "OOZIE_HTTPS_TRUSTSTORE_PASSWORD", svTruststorePassword);

          UploadOozieShareLibCommandTest.sdp.getOperationsManager().setConfig(cmfEM, ps, sv,
              os.getService(), null, os.getRoleConfigGroup(), null, null);
        }

        // Hosts are started for the same release before makeProcess builds the process.
        TestUtils.startAllHosts(cmfEM, version);

        UploadOozieShareLibCommand ch = (UploadOozieShareLibCommand)
            UploadOozieShareLibCommandTest.shr.getRoleHandler(os).getRoleCommand(
                "UploadOozieShareLib");
        DbProcess p  = ch.makeProcess(os, ImmutableList.of());

        if (!addSafetyValves) {
          // With no SVs, these settings should be equal to the config values
          assertTrue(p.getEnvironment().containsKey("OOZIE_HTTPS_TRUSTSTORE_FILE"));
          assertTrue(p.getEnvironment().containsKey("OOZIE_HTTPS_TRUSTSTORE_PASSWORD"));

          assertEquals(truststoreFilename, p.getEnvironment().get("OOZIE_HTTPS_TRUSTSTORE_FILE"));
          assertEquals(truststorePassword, p.getEnvironment().get("OOZIE_HTTPS_TRUSTSTORE_PASSWORD"));
        } else {
          // With SVs, these settings should be equal to the SV values
          assertEquals(svTruststoreFilename, p.getEnvironment().get("OOZIE_HTTPS_TRUSTSTORE_FILE"));
          assertEquals(svTruststorePassword, p.getEnvironment().get("OOZIE_HTTPS_TRUSTSTORE_PASSWORD"));
        }

        Assert.assertTrue(p.getResources() != null);
        Set<String> installedFiles = new HashSet<String>();
        // Only resources that carry an install part are collected; any other resource kind is
        // skipped.
        for (ResourceUnion resource : p.getResources()) {
          if (resource.getInstall() != null) {
            installedFiles.add(resource.getInstall().getPath());
          }
        }
        // Each path in the TLS permission map must be installed when auto-TLS is on and must be
        // absent when it is off, so the loop checks both presence and absence.
        for (Map.Entry<String, Integer> entry : AutoTLSPathParamSpecEvaluator.TLS_CERT_PERMISSION_MAP.entrySet()) {
          Assert.assertTrue(installedFiles.contains(entry.getKey()) == usingAutoTLS);
        }
      }
    });
  }
}
