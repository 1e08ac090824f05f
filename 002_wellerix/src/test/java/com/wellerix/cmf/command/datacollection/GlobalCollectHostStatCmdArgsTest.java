/*
 * Builds GlobalCollectHostStatCmdArgs in two shapes and passes each to CmdArgsTest.testJson, once
 * with an end time and once without.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.CmdArgsTest;

import org.joda.time.Instant;
import org.junit.Test;

public class GlobalCollectHostStatCmdArgsTest {

  @Test
  public void testGlobalCollectHostStatisticsCmdArgs() {
    final GlobalCollectHostStatCmdArgs args =
        new GlobalCollectHostStatCmdArgs();
    args.setComments("heh");
    args.setEndTime(Instant.now());
    args.setBundleSizeBytes(500L);
    args.setLicenseKey("warez");
    args.setPhoneHome(true);
    args.setTicketNumber("abc");
    CmdArgsTest.testJson(args);
  }

  /**
   * Same as the test above, but no end time is set, so the arguments are checked with that field
   * left unset.
   */
  @Test
  public void testGlobalCollectHostStatisticsDurationCmdArgs() {
    final GlobalCollectHostStatCmdArgs args =
        new GlobalCollectHostStatCmdArgs();
    args.setComments("heh");
    args.setBundleSizeBytes(500L);
    args.setLicenseKey("warez");
    args.setPhoneHome(true);
    args.setTicketNumber("abc");
    CmdArgsTest.testJson(args);
  }
}
