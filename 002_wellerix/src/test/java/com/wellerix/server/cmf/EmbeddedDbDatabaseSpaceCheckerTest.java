/*
 * Checks parseCmdline on raw process command lines, whose arguments are separated and ended by
 * zero bytes: a well-formed line yields the asserted path, and a line without the expected form
 * yields null.
 */
package com.wellerix.server.cmf;

import org.junit.Assert;
import org.junit.Test;

public class EmbeddedDbDatabaseSpaceCheckerTest {

  /**
   * JUnit creates a new test object for each test method, so every test gets its own checker.
   */
  EmbeddedDbDatabaseSpaceChecker checker = new EmbeddedDbDatabaseSpaceChecker();

  @Test
  public void testGoodParsing() {
    // Data is null-terminated array of Strings:
    // /usr/bin/postgres\0-D\0/var/lib/cloudera-scm-server-db/data\0
    byte[] good = { (byte) 0x2f, (byte) 0x75, (byte) 0x73, (byte) 0x72, (byte) 0x2f, (byte) 0x62, (byte) 0x69,
        (byte) 0x6e, (byte) 0x2f, (byte) 0x70, (byte) 0x6f, (byte) 0x73, (byte) 0x74, (byte) 0x67, (byte) 0x72,
        (byte) 0x65, (byte) 0x73, (byte) 0x00, (byte) 0x2d, (byte) 0x44, (byte) 0x00, (byte) 0x2f, (byte) 0x76,
        (byte) 0x61, (byte) 0x72, (byte) 0x2f, (byte) 0x6c, (byte) 0x69, (byte) 0x62, (byte) 0x2f, (byte) 0x63,
        (byte) 0x6c, (byte) 0x6f, (byte) 0x75, (byte) 0x64, (byte) 0x65, (byte) 0x72, (byte) 0x61, (byte) 0x2d,
        (byte) 0x73, (byte) 0x63, (byte) 0x6d, (byte) 0x2d, (byte) 0x73, (byte) 0x65, (byte) 0x72, (byte) 0x76,
        (byte) 0x65, (byte) 0x72, (byte) 0x2d, (byte) 0x64, (byte) 0x62, (byte) 0x2f, (byte) 0x64, (byte) 0x61,
        (byte) 0x74, (byte) 0x61, (byte) 0x00
    };
    Assert.assertEquals("/var/lib/cloudera-scm-server-db/data", checker.parseCmdline(good));
  }

  @Test
  public void testNotPostgresqlParsing() {
    // Data is null-terminated array of Strings:
    // /us\0/us\0
    byte[] good = { (byte) 0x2f, (byte) 0x75, (byte) 0x73, (byte) 0x00, (byte) 0x2f, (byte) 0x75, (byte) 0x73,
        (byte) 0x00
    };
    // When the line does not match, parseCmdline is expected to return null rather than throw.
    Assert.assertEquals(null, checker.parseCmdline(good));
  }
}
