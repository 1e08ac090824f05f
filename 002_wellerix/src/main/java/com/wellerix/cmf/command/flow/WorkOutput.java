package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

/**
 * The output of a {@link CmdWork}. An output is either final (success,
 * failure or aborted), or in wait for some underlying task; an output in wait
 * is polled through {@link #update(CmdWorkCtx)} until it is final. Outputs
 * are kept in the command's internal state as JSON, so they carry their class.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.ANY)
public interface WorkOutput {

  /**
   * Returns the result type. Only meaningful once the output is no longer in
   * wait.
   */
  WorkOutputType getType();

  /**
   * Returns the message describing the result, or the progress while in wait.
   */
  MessageWithArgs getMessage();

  /**
   * Returns whether the output still waits for an underlying task.
   */
  boolean inWait();

  /**
   * Polls the underlying task of an output in wait.
   *
   * @param ctx The work process context.
   * @return The new output, which may be this object or a replacement.
   */
  WorkOutput update(CmdWorkCtx ctx);

  /**
   * Called when the command is aborted while this output is in wait.
   *
   * @param ctx The work process context.
   * @return true if the output needs to keep waiting for the abort to
   *         complete; false otherwise.
   */
  boolean onAbort(CmdWorkCtx ctx);

  /**
   * Ends the output with the given message and outcome. Outputs that wait on
   * work of their own override this to stop waiting; by default a final
   * output with the message is returned.
   *
   * @return The final output.
   */
  default WorkOutput finish(MessageWithArgs msg, boolean success) {
    return WorkOutputs.of(
        success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE, msg);
  }
}
