/*
 * Checks that ExceptionWorkOutput reports FAILURE and puts the exception's class name and message
 * among its message arguments, both directly and after a JSON round trip through JsonUtil2.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class ExceptionWorkOutputTest {
  @Test
  public void testBasic() {
    RuntimeException ex = new NullPointerException("boo");
    ExceptionWorkOutput out = new ExceptionWorkOutput(ex);
    assertEquals(WorkOutputType.FAILURE, out.getType());

    List<String> args = Lists.newArrayList(out.getMessage().args);
    assertTrue(args.contains(ex.getClass().getName()));
    assertTrue(args.contains(ex.getMessage()));

    // Check that the message survives a serialization round trip
    byte[] json = JsonUtil2.valueAsBytes(out);
    // Reading back through the WorkOutput interface and then casting relies on the JSON carrying
    // enough type information to rebuild an ExceptionWorkOutput.
    ExceptionWorkOutput desOut = (ExceptionWorkOutput) JsonUtil2.valueFromBytes(WorkOutput.class,
        json);
    args = Lists.newArrayList(desOut.getMessage().args);
    assertTrue(args.contains(ex.getClass().getName()));
    assertTrue(args.contains(ex.getMessage()));
  }
}
