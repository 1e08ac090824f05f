/*
 * Tests WorkOutputMsgWrapper. The wrapper picks the success or failure message from the wrapped
 * output's type, ignoring the child's own message. A JSON round trip must keep the wrapped output
 * and both messages.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;

import org.junit.Test;

public class WorkOutputMsgWrapperTest {

  private static final MessageWithArgs SUCCESS = MessageWithArgs.of("success", "successArg");

  private static final MessageWithArgs FAILURE = MessageWithArgs.of("failure", "failureArg");

  private static final MessageWithArgs OTHER = MessageWithArgs.of("other", "otherArg");

  @Test
  public void testWrapper() {
    WorkOutput output = mock(WorkOutput.class);
    when(output.inWait()).thenReturn(false);
    when(output.getMessage()).thenReturn(OTHER);
    WorkOutput wrapper = WorkOutputs.withMessages(output, SUCCESS, FAILURE);
    // The first getType call returns SUCCESS and later calls return FAILURE. So the two getMessage
    // calls expect the success message and then the failure message, never the child's OTHER.
    when(output.getType()).thenReturn(WorkOutputType.SUCCESS,
        WorkOutputType.FAILURE);
    assertEquals(SUCCESS, wrapper.getMessage());
    assertEquals(FAILURE, wrapper.getMessage());
  }

  @Test
  public void testSerialization() {
    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    DbCommand cmd = CommandUtils.createCommand("TEST_COMMAND");
    cmd.setId(1L);

    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();

    CommandHandler ch = mock(CommandHandler.class);
    when(ch.getDisplayName()).thenReturn("Mock Command Handler");
    // A handler with a display name is stubbed for this command before the CmdWaitOutput is built
    // from the context.
    when(shr.getCommandHandler(cmd)).thenReturn(ch);

    WorkOutput output = new CmdWaitOutput(ctx, cmd, false);
    WorkOutputMsgWrapper wrapper = new WorkOutputMsgWrapper(output, SUCCESS, FAILURE);

    // The round trip goes through JsonUtil2. The wrapped output is compared by equals, so the
    // deserialized CmdWaitOutput must match the one that was serialized.
    String json = JsonUtil2.valueAsString(wrapper);
    WorkOutputMsgWrapper deserializedWrapper =
        JsonUtil2.valueFromString(WorkOutputMsgWrapper.class, json);

    assertEquals(output, deserializedWrapper.getWrappedWorkOutput());
    assertEquals(wrapper.getSuccessMsg(), deserializedWrapper.getSuccessMsg());
    assertEquals(wrapper.getFailureMsg(), deserializedWrapper.getFailureMsg());
  }

}
