package com.wellerix.cmf.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.model.DbRole;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class RollingRestartCmdArgsTest {

  @Test
  public void testInvalidIfBothRoleAndRoleTypesSpecified() {
    // validate returns null when the arguments are valid and a non-null message otherwise.
    RollingRestartCmdArgs rrArgs = new RollingRestartCmdArgs();
    // OK since neither roles nor roletypes are specified
    assertNull(rrArgs.validate());

    // Still OK since only roles are specified
    rrArgs.targetRoles = ImmutableSet.of(new DbRole("foo", "fooType"));
    assertNull(rrArgs.validate());

    // Specifying both roles and roletypes should be invalid now
    rrArgs.setRestartRoleTypes(ImmutableSet.of("fooType"));
    // Roles and role types together are rejected even when the role's type is the listed type.
    assertNotNull(rrArgs.validate());

    // Still OK because only roletypes are specified
    rrArgs.targetRoles = null;
    assertNull(rrArgs.validate());
  }

  @Test
  public void testValidSlaveBatchSize() {
    RollingRestartCmdArgs rrArgs = new RollingRestartCmdArgs();
    // OK because no slaveBatchSize is specified
    assertNull(rrArgs.validate());

    // Still OK because valid slaveBatchSize is specified
    rrArgs.setSlaveBatchSize(5);
    assertNull(rrArgs.validate());

    // Invalid because slaveBatchSize is 0
    rrArgs.setSlaveBatchSize(0);
    // The batch size must be at least 1; zero is rejected along with negatives.
    assertNotNull(rrArgs.validate());

    // Invalid because slaveBatchSize is < 0
    rrArgs.setSlaveBatchSize(-10);
    assertNotNull(rrArgs.validate());
  }

  @Test
  public void testValidSleepSeconds() {
    RollingRestartCmdArgs rrArgs = new RollingRestartCmdArgs();
    // OK because no sleepSeconds is specified
    assertNull(rrArgs.validate());

    // Still OK because valid sleepSeconds is specified
    rrArgs.setSleepSeconds(5);
    // Unlike the batch size, zero is not tested here; only negative sleep values are shown as
    // rejected.
    assertNull(rrArgs.validate());

    // Invalid because sleepSeconds is < 0
    rrArgs.setSleepSeconds(-10);
    assertNotNull(rrArgs.validate());
  }

  @Test
  public void testValidFailCountThreshold() {
    RollingRestartCmdArgs rrArgs = new RollingRestartCmdArgs();
    // OK because no slaveFailCountThreshold is specified
    assertNull(rrArgs.validate());

    // Still OK because valid slaveFailCountThreshold is specified
    rrArgs.setSlaveFailCountThreshold(5);
    assertNull(rrArgs.validate());

    // Invalid because slaveFailCountThreshold is < 0
    rrArgs.setSlaveFailCountThreshold(-10);
    assertNotNull(rrArgs.validate());
  }
}
