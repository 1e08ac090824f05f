/*
 * Tests HuePluginValidator against a cluster built from CLI commands, once with Oozie and Hive
 * using MapReduce and once with them using YARN. The JobTracker starts with the Hue plugin
 * enabled, and runTest first checks the number and kind of validations Hue gets. It then turns the
 * plugin off inside a rollback transaction and checks again. checkPlugins checks MapReduce first
 * and HDFS only when two results are expected, returning early for counts of 0 or 1.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.After;
import org.junit.Test;

public class HuePluginValidatorTest extends AbstractServiceTest {

  /**
   * One instance, built once, is shared by both tests.
   */
  private static final HuePluginValidator validator = new HuePluginValidator(sdp);

  @Test
  public void testValidationCDHMR1() {
    // With version 5 and MapReduce, runTest expects one validation, for the JobTracker plugin.
    runTest(5, false);
  }

  @Test
  public void testValidationCDHYarn() {
    // With version 5 and YARN, runTest expects no validations, so turning off the JobTracker
    // plugin later changes nothing.
    runTest(5, true);
  }

  private void runTest(final long serviceVersion, final boolean isYarn) {
    // The version is appended to the createcluster command; the last line of the batch turns the
    // Hue plugin on for JobTracker jt, which later steps rely on.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster " + serviceVersion,
        "createservice hdfs HDFS testcluster",
        "createservice mr MAPREDUCE testcluster",
        "createservice hue HUE testcluster",
        "createconfig hdfs_service hdfs mr",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole nn hdfs host1 NAMENODE",
        "createrole jt mr host1 JOBTRACKER",
        "createconfig hue_jobtracker_plugin true mr jt",
        "createservice hive HIVE testcluster", "createconfig hive_service hive hue"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice oozie OOZIE testcluster",
        "createconfig oozie_service oozie hue"));
    // The same two mapreduce_yarn_service configs point Oozie and Hive at either yarn or mr; this
    // choice is the only difference between the two tests.
    if (isYarn) {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createservice yarn YARN testcluster",
          "createconfig hdfs_service hdfs yarn",
          "createconfig mapreduce_yarn_service yarn oozie",
          "createconfig mapreduce_yarn_service yarn hive"));
    } else {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig mapreduce_yarn_service mr oozie",
          "createconfig mapreduce_yarn_service mr hive"));
    }

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // For example, version 5 with YARN leaves 0, version 5 without YARN gives 1, and version 3
        // gives 2.
        int expectedCount = 0;
        if (serviceVersion == 3) {
          expectedCount = 2;
        } else if (!isYarn) {
          expectedCount = 1;
        }

        DbService hue = cmfEM.findServiceByName("hue");
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        DbService mr = cmfEM.findServiceByName("mr");
        checkPlugins(hue, hdfs, mr, expectedCount, true, true);

        om.beginConfigWork(cmfEM, "Test Hue");
        // Reverses the hue_jobtracker_plugin true set during setup on mr and jt, so the JobTracker
        // result becomes a failure.
        om.setConfig(cmfEM, MapReduceParams.HUE_JOBTRACKER_PLUGIN, false,
            cmfEM.findServiceByName("mr"),
            cmfEM.findRoleByName("jt"),
            null,
            null, null);
        // The count stays the same; only the MapReduce result changes from success to error.
        // validHDFS is false here but is only read when two results are expected.
        checkPlugins(hue, hdfs, mr, expectedCount, false, false);
      }
    });
  }

  private void checkPlugins(DbService hue, DbService hdfs, DbService mr, int expectedCount,
      boolean validHDFS, boolean validMR) {
    // Only counts 0 to 2 are accepted, matching the MapReduce and HDFS checks that follow.
    Preconditions.checkArgument(expectedCount >= 0 && expectedCount <= 2);

    ValidationContext context = ValidationContext.of(hue);
    Collection<Validation> validations = validator.validate(shr, context);
    assertEquals(expectedCount, validations.size());

    if (expectedCount == 0) {
      return;
    }

    // Check MR
    String[] msgArgs = validator.getValidationMessageArgs(mr);
    if (validMR) {
      // MR JT plugin is enabled and so validation is okay
      assertTrue(validations.contains(Validation.check(context,
          MessageWithArgs.of("message.huePluginValidator.validationSuccess", msgArgs))));
    } else {
      // MR JT plugin is disabled and so Hue cannot submit jobs to MR
      assertTrue(validations.contains(Validation.error(context,
          MessageWithArgs.of("message.huePluginValidator.validationFailure", msgArgs))));
    }
    if (expectedCount == 1) {
      return;
    }

    // Check HDFS
    msgArgs = validator.getValidationMessageArgs(hdfs);
    if (validHDFS) {
      assertTrue(validations.contains(Validation.check(context,
          MessageWithArgs.of("message.huePluginValidator.validationSuccess", msgArgs))));
    } else {
      assertTrue(validations.contains(Validation.error(context,
          MessageWithArgs.of("message.huePluginValidator.validationFailure", msgArgs))));
    }
  }

  /**
   * Both tests create the same cluster, service and role names through the CLI, so the database is
   * cleared after each one.
   */
  @After
  public void tearDown() {
    cleanDatabase();
  }

}
