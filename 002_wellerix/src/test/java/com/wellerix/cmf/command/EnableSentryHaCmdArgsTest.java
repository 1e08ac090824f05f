/*
 * Checks that JsonUtil2 turns a JSON form of EnableSentryHaCmdArgs with null ids and default
 * rolling restart args into an object equal to a freshly built one.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Test;

public class EnableSentryHaCmdArgsTest {
  /**
   * The explicit nulls must match fields left unset on a new EnableSentryHaCmdArgs, and rrcArgs
   * must equal a default SimpleRollingRestartClusterCmdArgs.
   */
  public static final String COMMAND_ARGS = " {\"@class\":\"com.wellerix.cmf" +
      ".command.EnableSentryHaCmdArgs\",\"args\":[],\"newSentryHostId\":null," +
      "\"newSentryRoleName\":null," +
      "\"rrcArgs\":{\"slaveBatchSize\":1,\"slaveFailCountThreshold\":0,\"sleepSeconds\":0},\"zkServiceId\":null}";

  @Test
  public void testCommandArgsParseProperly() {
    EnableSentryHaCmdArgs expected = new EnableSentryHaCmdArgs();
    expected.rrcArgs = new SimpleRollingRestartClusterCmdArgs();

    CmdArgs parsed = JsonUtil2.valueFromString(EnableSentryHaCmdArgs.class, COMMAND_ARGS);

    // The type check also fails on a null result.
    Assert.assertTrue(parsed instanceof EnableSentryHaCmdArgs);
    Assert.assertEquals(expected, parsed);
  }
}
