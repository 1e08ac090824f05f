package com.wellerix.cmf.rules;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.kie.api.runtime.rule.AccumulateFunction;

/**
 * Simple implementation of a max function over long values, for use
 * in rules with the 'accumulate' function.
 */
public class LongMaxAccumulateFunction implements AccumulateFunction {

  public void readExternal(ObjectInput in) {
    // there is no data to read.
  }

  public void writeExternal(ObjectOutput out) {
    // there is no data to write.
  }

  private static class LongMaxData implements Externalizable {
    /**
     * Initial 0 is replaced by init, so a negative-only input is still reported correctly.
     */
    private long max = 0;

    public LongMaxData() {
      this.max = 0;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException {
      max = in.readLong();
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(this.max);
    }
  }

  public Serializable createContext() {
    return new LongMaxData();
  }

  public void init(Serializable context) {
    LongMaxData data = (LongMaxData) context;
    // maximum of any number is, at least, the smallest number.
    data.max = Long.MIN_VALUE;
  }

  public void accumulate(Serializable context, Object value) {
    LongMaxData data = (LongMaxData) context;
    // no checking for bogus inputs.
    data.max = Math.max(data.max, ((Number) value).longValue());
  }

  // needed to implement interface; reversal is not supported, so this
  // is not expected to be called.
  public void reverse(Serializable context, Object value) {}

  public Object getResult(Serializable context) {
    LongMaxData data = (LongMaxData) context;
    return new Long(data.max);
  }

  public boolean supportsReverse() {
    // A max cannot be undone from one value, so the engine must recompute on retraction.
    return false;
  }

  public Class<?> getResultType() {
    return Long.class;
  }

}
