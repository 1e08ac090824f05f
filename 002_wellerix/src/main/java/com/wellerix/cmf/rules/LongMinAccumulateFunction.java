package com.wellerix.cmf.rules;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.kie.api.runtime.rule.AccumulateFunction;

/**
 * Simple implementation of a min function over long values, for use
 * in rules with the 'accumulate' function.
 */
public class LongMinAccumulateFunction implements AccumulateFunction {

  public void readExternal(ObjectInput in) {
    // there is no data to read.
  }

  public void writeExternal(ObjectOutput out) {
    // there is no data to write.
  }

  private static class LongMinData implements Externalizable {
    /**
     * Initial 0 is replaced by init, so a positive-only input is still reported correctly.
     */
    private long min = 0;

    public LongMinData() {
      this.min = 0;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException {
      min = in.readLong();
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(this.min);
    }
  }

  public Serializable createContext() {
    return new LongMinData();
  }

  public void init(Serializable context) {
    LongMinData data = (LongMinData) context;
    // minimum of any number is, at most, the largest number.
    data.min = Long.MAX_VALUE;
  }

  public void accumulate(Serializable context, Object value) {
    LongMinData data = (LongMinData) context;
    // no checking for bogus inputs.
    data.min = Math.min(data.min, ((Number) value).longValue());
  }

  // needed to implement interface; reversal is not supported, so this
  // is not expected to be called.
  public void reverse(Serializable context, Object value) {}

  public Object getResult(Serializable context) {
    LongMinData data = (LongMinData) context;
    return new Long(data.min);
  }

  public boolean supportsReverse() {
    // A min cannot be undone from one value, so the engine must recompute on retraction.
    return false;
  }

  public Class<?> getResultType() {
    return Long.class;
  }

}
