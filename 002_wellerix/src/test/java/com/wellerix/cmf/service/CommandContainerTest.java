/*
 * Unit tests for the registration rules of CommandContainerImpl, using Mockito handlers. Setup
 * registers a handler named foo with purpose START. Each test then adds one more handler: a
 * repeated name or a repeated purpose must throw IllegalStateException, while a new name with a
 * new purpose is accepted.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class CommandContainerTest {
  private CommandContainerImpl<CommandHandler> cc;

  @Before
  public void setup() {
    cc = new CommandContainerImpl<CommandHandler>();
    CommandHandler c1 = Mockito.mock(CommandHandler.class);
    Mockito.when(c1.getName()).thenReturn("foo");
    Mockito.when(c1.getPurpose()).thenReturn(CommandPurpose.START);
    cc.addCommand(c1);
  }

  @Test(expected = IllegalStateException.class)
  public void testNameUniqueness() {
    CommandHandler c2 = Mockito.mock(CommandHandler.class);
    Mockito.when(c2.getName()).thenReturn("foo");
    // The purpose is null, so only the clash with the name foo can cause the exception.
    Mockito.when(c2.getPurpose()).thenReturn(null);
    cc.addCommand(c2);
  }

  @Test(expected = IllegalStateException.class)
  public void testPurposeUniqueness() {
    CommandHandler c3 = Mockito.mock(CommandHandler.class);
    Mockito.when(c3.getName()).thenReturn("bar");
    Mockito.when(c3.getPurpose()).thenReturn(CommandPurpose.START);
    cc.addCommand(c3);
  }

  @Test
  public void testNewCommandAddition() {
    CommandHandler c4 = Mockito.mock(CommandHandler.class);
    Mockito.when(c4.getName()).thenReturn("bar");
    // Both the name bar and the purpose STOP are unused, so no exception is expected.
    Mockito.when(c4.getPurpose()).thenReturn(CommandPurpose.STOP);
    cc.addCommand(c4);
  }
}
