package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

/**
 * Something to be done. This interface should be used by command developer to
 * chain different CmdWorks conditionally or sequenced. It can either represent
 * an underlying process/command or a single task or anything in between.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@id")
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, 
      property = "@class")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.ANY)
public interface CmdWork {

  /**
   * Execute the work, which may involve starting an underlying task/command.
   * 
   * @param ctx The work process context.
   * @return The work output could be either a final result, or one that needs
   *         to wait for underlying task(s).
   */
  public WorkOutput doWork(CmdWorkCtx ctx);

  /**
   * Returns the description of step.
   */
  MessageWithArgs getDescription(CmdWorkCtx ctx);
  
  /**
   * Called when the work is complete, either successfully or with an error. This
   * may allow a work to act upon commands or do clean-up.
   * 
   * @param output The work output.
   * @param ctx The work process context.
   */
  public void onFinish(WorkOutput output, CmdWorkCtx ctx);

  /**
   * Represents an attempt to re-try a work.
   *
   * @param ctx The work process context.
   * @param dryRun Whether this is a dry run of the retry.
   */
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun);
}
