package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * CmdWork that always returns the same {@link WorkOutput} specified in the
 * constructor.
 *
 */
public class PassThruCmdWork extends AbstractCmdWork {

  private final WorkOutput output;

  private final MessageWithArgs desc;

  @JsonCreator
  private PassThruCmdWork(@JsonProperty("output") WorkOutput output,
      @JsonProperty("desc") MessageWithArgs desc) {
    this.output = output;
    this.desc = desc;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    return output;
  }

  /**
   * Only output takes part in hashCode and equals; two instances with different descriptions
   * compare equal.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(output);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final PassThruCmdWork that = (PassThruCmdWork) obj;
    return Objects.equal(this.output, that.output);
  }

  /**
   * Creates a {@link PassThruCmdWork}.
   *
   * @param output the output to always return
   * @param desc the description of the work
   * @return a {@link PassThruCmdWork} object
   */
  public static PassThruCmdWork of(WorkOutput output, MessageWithArgs desc) {
    Preconditions.checkNotNull(output);
    Preconditions.checkNotNull(desc);

    return new PassThruCmdWork(output, desc);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return desc;
  }

  /**
   * Does nothing on finish, as there is no underlying work to notify.
   */
  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }
}
