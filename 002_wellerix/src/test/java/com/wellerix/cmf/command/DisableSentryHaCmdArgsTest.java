/*
 * Checks that a JSON form of DisableSentryHaCmdArgs, with a class marker, a string role id and
 * nested rolling restart args, deserializes through JsonUtil2 into an object equal to one built by
 * hand.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.SimpleRollingRestartClusterCmdArgs;
import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Test;

public class DisableSentryHaCmdArgsTest {
  /**
   * The id comes in as the string "123" and must come out as the long 123. The nested rrcArgs must
   * equal a default SimpleRollingRestartClusterCmdArgs.
   */
  private static final String COMMAND_ARGS = " {\"@class\":\"com.wellerix.cmf" +
      ".command.DisableSentryHaCmdArgs\",\"args\":[],\"activeSentryRoleId\":\"123\"," +
      "\"rrcArgs\":{\"slaveBatchSize\":1,\"slaveFailCountThreshold\":0,\"sleepSeconds\":0}}";

  @Test
  public void testCommandArgsParseProperly() {
    DisableSentryHaCmdArgs expected = new DisableSentryHaCmdArgs();
    expected.activeSentryRoleId = 123L;
    expected.rrcArgs = new SimpleRollingRestartClusterCmdArgs();

    CmdArgs parsed = JsonUtil2.valueFromString(DisableSentryHaCmdArgs.class, COMMAND_ARGS);

    Assert.assertNotNull(parsed);
    Assert.assertEquals(expected, parsed);
  }

}
