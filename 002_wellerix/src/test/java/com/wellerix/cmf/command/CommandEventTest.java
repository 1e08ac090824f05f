package com.wellerix.cmf.command;

import com.wellerix.cmf.event.CommandEventCode;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for the {@link CommandEventCode} class.
 */
public class CommandEventTest {

  /**
   * Tests that each known {@link CommandEventCode} can be mapped to an
   * event code, in {@link CommandEventCode#getEventCode()}.
   */
  @Test
  public void testAllCommandEventsHaveEventCodes() {
    List<CommandEventCode> failed = Lists.newArrayList();
    // getEventCode signals an unmapped value with IllegalArgumentException, so every missing value
    // is collected before one failure lists them all.
    for (CommandEventCode cec : CommandEventCode.values()) {
      try {
        cec.getEventCode();
      } catch (IllegalArgumentException e) {
        failed.add(cec);
      }
    }
    if (!failed.isEmpty()) {
      Assert.fail("The following CommandEventCodes do not have corresponding EventCodes: " + failed);
    }
  }

}
