/*
 * Parses JSON carrying an @class type hint as the base CmdArgs type and expects a BasicCmdArgs
 * equal to a freshly constructed one, so the listed fields set to null must match its defaults.
 */
package com.wellerix.cmf.command;

import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for BasicCmdArgs.
 */
public class BasicCmdArgsTest {

  @Test
  public void testCommandArgsParseProperly() {
    BasicCmdArgs expected = new BasicCmdArgs();
    CmdArgs parsed = JsonUtil2.valueFromString(CmdArgs.class,
        "{\"@class\":\"com.cloudera.cmf.command.BasicCmdArgs\"," +
        "\"alertConfig\":null," +
        "\"args\":null," +
        "\"scheduleId\":null," +
        "\"scheduledTime\":null}");
    Assert.assertTrue(parsed instanceof BasicCmdArgs);
    Assert.assertEquals(expected, parsed);
  }

}
