/*
 * Builds an aborted work output that wraps a success output with a timeout. It checks the type,
 * the timeout message id and the timeout value, then round-trips the output through JSON and
 * checks that the same three facts survive.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.JsonUtil2;

import org.junit.Test;

public class AbortedWorkOutputTest {

  /**
   * Verify the serialization/deserialization works.
   */
  @Test
  public void testSerialization() {
    Long timeout = 12345L;
    AbortedWorkOutput out =
        new AbortedWorkOutput(WorkOutputs.success("foo"), timeout);
    assertEquals(WorkOutputType.ABORTED, out.getType());
    assertEquals("message.command.flow.step.timeout", out.getMessage().messageId);
    assertEquals(timeout.longValue(), out.getTimeout().longValue());

    byte[] json = JsonUtil2.valueAsBytes(out);
    // Reading back through the base WorkOutput class and casting only works if the JSON carries
    // enough type information to rebuild the aborted subclass.
    AbortedWorkOutput desOut =
        (AbortedWorkOutput) JsonUtil2.valueFromBytes(WorkOutput.class, json);
    assertEquals(WorkOutputType.ABORTED, desOut.getType());
    assertEquals("message.command.flow.step.timeout", desOut.getMessage().messageId);
    assertEquals(timeout.longValue(), desOut.getTimeout().longValue());
  }
}
