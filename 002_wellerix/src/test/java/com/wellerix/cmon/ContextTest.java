/*
 * Checks that Context equality and hashing use both the id and the ContextType. Equal pairs
 * collapse to one HashSet entry, a change in either field breaks both equals and the hash, and the
 * exact toString text is pinned.
 */
package com.wellerix.cmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Test;

public class ContextTest {

  @Test
  public void testHashEquals() {
    Context ctx1 = new Context("context1", ContextType.ACTIVITY);
    Context anotherCtx1 = new Context("context1", ContextType.ACTIVITY);
    Context ctx2 = new Context("context2", ContextType.ACTIVITY);
    // Same id as ctx1 with only the type changed, so the type's part in equals and hashCode is
    // tested on its own.
    Context ctx3 = new Context("context1", ContextType.ATTEMPT);

    assertEquals(ctx1, anotherCtx1);
    assertTrue(ctx1.hashCode() == anotherCtx1.hashCode());

    Set<Context> contexts = Sets.newHashSet();
    contexts.add(ctx1);
    contexts.add(anotherCtx1);
    assertEquals(1L, contexts.size());

    assertFalse(ctx1.equals(ctx2));
    assertFalse(ctx1.hashCode() == ctx2.hashCode());
    assertFalse(ctx1.equals(ctx3));
    assertFalse(ctx1.hashCode() == ctx3.hashCode());

    String test = ctx1.toString();
    assertEquals(test, "Context{contextType=ACTIVITY, ctxId=context1}");
  }
}
