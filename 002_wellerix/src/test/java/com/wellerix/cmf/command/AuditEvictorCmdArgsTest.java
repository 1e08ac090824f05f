/*
 * Builds AuditEvictorCmdArgs with a record count and a cutoff time in epoch milliseconds, once at
 * the current time and once at a fixed instant, and checks each with CmdArgsTest.testJson.
 */
package com.wellerix.cmf.command;

import org.joda.time.Instant;
import org.junit.Test;

/**
 * Test class for AuditEvictorCmdArgs
 *
 */

public class AuditEvictorCmdArgsTest {
 
  @Test
  public void testAuditEvictorCmdArgsTest1() {
   AuditEvictorCmdArgs args = new AuditEvictorCmdArgs();
    args.setNoOfRecords(10L);
    args.setRecordsOlderThanDate(new Instant().getMillis());
    CmdArgsTest.testJson(args);
  }

  @Test
  public void testAuditEvictorCmdArgsTest2() {
    AuditEvictorCmdArgs args = new AuditEvictorCmdArgs();
    args.setNoOfRecords(50L);
    args.setRecordsOlderThanDate(Instant.parse("2015-10-21T02:00:00").getMillis());
    CmdArgsTest.testJson(args);
  }
}
