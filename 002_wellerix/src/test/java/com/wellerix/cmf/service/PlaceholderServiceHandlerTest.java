/*
 * Checks that PlaceholderServiceHandler, built from the provider sdp and an in-memory service,
 * copies the service's type and generation while offering almost no behaviour of its own. It has
 * only a STOP command, no listed role handlers, no init support and no steps around start.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Before;
import org.junit.Test;

/**
 * Basic test coverage of the PlaceholderServiceHandler class.
 */
public class PlaceholderServiceHandlerTest extends MockBaseTest {

  private DbService service;
  private DbRole role;

  /**
   * Set up an in-memory service with one role.
   */
  @Before
  public void setupCluster() {
    service = new DbService("foo1", "FOO");
    // 12345 gives the handler a distinct generation to copy, which testBasic compares.
    service.setGeneration(12345L);
    role = new DbRole("bar1", "BAR");
    // One role of type BAR, so the getRoleHandler call below asks about a type the service really
    // has.
    service.addRole(role);
  }

  @Test
  public void testBasic() {
    PlaceholderServiceHandler sh = new PlaceholderServiceHandler(sdp, service);

    assertTrue(sh.isPlaceholder());
    assertEquals(service.getServiceType(), sh.getServiceType());
    assertEquals(service.getGeneration(), sh.getGeneration());

    // STOP is the only purpose checked that returns a command; START and RESTART give null.
    assertNotNull(sh.getServiceCommand(CommandPurpose.STOP));
    assertNull(sh.getServiceCommand(CommandPurpose.START));
    assertNull(sh.getServiceCommand(CommandPurpose.RESTART));
    assertTrue(sh.getRoleHandlers().isEmpty());
    // getRoleHandlers is empty, yet a lookup by the role's type still returns a handler.
    assertNotNull(sh.getRoleHandler(role.getRoleType()));

    assertFalse(sh.supportsInit());

    assertTrue(sh.getStepsBeforeStart(service).values().isEmpty());
    assertTrue(sh.getStepsAfterStart(service).values().isEmpty());
  }
}
