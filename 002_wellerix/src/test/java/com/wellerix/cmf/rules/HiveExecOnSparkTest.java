package com.wellerix.cmf.rules;

import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;

import org.junit.Before;

/**
 * A test class for the HIVE_EXEC variant of the HIVE_ON_SPARK test class.
 */
public class HiveExecOnSparkTest extends HiveOnSparkTest {

  /**
   * Replaces the parent setup, so the inherited Hive-on-Spark tests run against HIVE_EXEC with its
   * HiveServer2 role instead.
   */
  @Override
  @Before
  public void localSetup() {
    setupWithService(
        "HIVE_EXEC",
        HiveExecutionServiceHandler.RoleNames.HIVESERVER2.name());
  }

}
