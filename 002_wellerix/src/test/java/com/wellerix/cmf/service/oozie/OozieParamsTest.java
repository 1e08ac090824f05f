/*
 * Checks the release-dependent defaults of three Oozie parameters by calling getDefaultValue with
 * specific CDH releases and comparing the results against literal expectations. The list
 * comparisons use List equality, so both content and order must match.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import java.util.List;

import joptsimple.internal.Strings;

import org.junit.Assert;
import org.junit.Test;

public class OozieParamsTest {
  @Test
  public void testExecutorExtensionClasses() throws Exception {
    // Expected executor classes for CDH 5.0.0. The 5.2.0 list below holds the same five followed
    // by the Hive2 executor.
    List<String> expectedValues1 = ImmutableList.of(
        "org.apache.oozie.action.hadoop.HiveActionExecutor",
        "org.apache.oozie.action.hadoop.SqoopActionExecutor",
        "org.apache.oozie.action.email.EmailActionExecutor",
        "org.apache.oozie.action.hadoop.ShellActionExecutor",
        "org.apache.oozie.action.hadoop.DistcpActionExecutor");
    List<String> expectedValues2 = ImmutableList.of(
        "org.apache.oozie.action.hadoop.HiveActionExecutor",
        "org.apache.oozie.action.hadoop.SqoopActionExecutor",
        "org.apache.oozie.action.email.EmailActionExecutor",
        "org.apache.oozie.action.hadoop.ShellActionExecutor",
        "org.apache.oozie.action.hadoop.DistcpActionExecutor",
        "org.apache.oozie.action.hadoop.Hive2ActionExecutor");

    // assertEquals compares lists element by element, so a release that adds a class must append
    // it at the end for these expectations to hold.
    List<String> values = OozieParams.OOZIE_EXECUTOR_EXTENSION_CLASSES.getDefaultValue(CdhReleases.CDH5_0_0);
    Assert.assertEquals(expectedValues1, values);

    values = OozieParams.OOZIE_EXECUTOR_EXTENSION_CLASSES.getDefaultValue(CdhReleases.CDH5_2_0);
    Assert.assertEquals(expectedValues2, values);
  }

  @Test
  public void testWorkflowExtensionSchemas() throws Exception {
    ImmutableList.of(
        "hive-action-0.2.xsd",
        "sqoop-action-0.2.xsd",
        "email-action-0.1.xsd",
        "distcp-action-0.1.xsd",
        "shell-action-0.1.xsd",
        "ssh-action-0.1.xsd");
    // Expected schemas for both CDH 5.0.0 and 5.1.0: the six base schemas followed by eleven newer
    // versions, seventeen entries in all.
    List<String> expectedValues2 = ImmutableList.of(
        "hive-action-0.2.xsd",
        "sqoop-action-0.2.xsd",
        "email-action-0.1.xsd",
        "distcp-action-0.1.xsd",
        "shell-action-0.1.xsd",
        "ssh-action-0.1.xsd",
        "distcp-action-0.2.xsd",
        "hive-action-0.3.xsd",
        "hive-action-0.4.xsd",
        "hive-action-0.5.xsd",
        "oozie-sla-0.1.xsd",
        "oozie-sla-0.2.xsd",
        "sqoop-action-0.3.xsd",
        "sqoop-action-0.4.xsd",
        "shell-action-0.2.xsd",
        "shell-action-0.3.xsd",
        "ssh-action-0.2.xsd");
    // The CDH 5.2.0 list is the seventeen above with hive2-action-0.1.xsd appended.
    List<String> expectedValues3 = ImmutableList.of(
        "hive-action-0.2.xsd",
        "sqoop-action-0.2.xsd",
        "email-action-0.1.xsd",
        "distcp-action-0.1.xsd",
        "shell-action-0.1.xsd",
        "ssh-action-0.1.xsd",
        "distcp-action-0.2.xsd",
        "hive-action-0.3.xsd",
        "hive-action-0.4.xsd",
        "hive-action-0.5.xsd",
        "oozie-sla-0.1.xsd",
        "oozie-sla-0.2.xsd",
        "sqoop-action-0.3.xsd",
        "sqoop-action-0.4.xsd",
        "shell-action-0.2.xsd",
        "shell-action-0.3.xsd",
        "ssh-action-0.2.xsd",
        "hive2-action-0.1.xsd");
    List<String> values = OozieParams.OOZIE_WORKFLOW_EXTENSION_SCHEMAS.getDefaultValue(CdhReleases.CDH5_0_0);
    Assert.assertEquals(expectedValues2, values);

    // 5.1.0 returns the same list as 5.0.0, so among the releases tested the schema default
    // changes only at 5.2.0.
    values = OozieParams.OOZIE_WORKFLOW_EXTENSION_SCHEMAS.getDefaultValue(CdhReleases.CDH5_1_0);
    Assert.assertEquals(expectedValues2, values);

    values = OozieParams.OOZIE_WORKFLOW_EXTENSION_SCHEMAS.getDefaultValue(CdhReleases.CDH5_2_0);
    Assert.assertEquals(expectedValues3, values);
  }

  @Test
  public void testJavaOptsWithDifferentCdhVersions(){

      // Strings.isNullOrEmpty accepts either null or an empty string, so these checks allow both
      // for 5.16.0, for 5.16.2 built with CdhReleases.of, and for 6.0.0.
      Assert.assertTrue("Oozie Server java options mismatch",
          Strings.isNullOrEmpty(OozieParams.OOZIE_JAVA_OPTS.getDefaultValue(CdhReleases.CDH5_16_0)));

      Assert.assertTrue("Oozie Server java options mismatch",
          Strings.isNullOrEmpty(OozieParams.OOZIE_JAVA_OPTS.getDefaultValue(CdhReleases.of(5,16, 2))));

      Assert.assertTrue("Oozie Server java options mismatch",
          Strings.isNullOrEmpty(OozieParams.OOZIE_JAVA_OPTS.getDefaultValue(CdhReleases.CDH6_0_0)));

      // From CDH 6.2.0 the default is a fixed set of G1 collector options, compared as one exact
      // string with its spaces.
      Assert.assertEquals("Oozie Server java options mismatch",
          "-XX:+UseG1GC -XX:MaxGCPauseMillis=20 -XX:InitiatingHeapOccupancyPercent=35 -XX:G1HeapRegionSize=16M -XX:MinMetaspaceFreeRatio=50 -XX:MaxMetaspaceFreeRatio=80 -XX:+DisableExplicitGC",
          OozieParams.OOZIE_JAVA_OPTS.getDefaultValue(CdhReleases.CDH6_2_0));


  }
}
