package com.wellerix.cmf.rules;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.kie.api.runtime.rule.AccumulateFunction;

/**
 * Simple implementation of a sum function over long values, for use
 * in rules with the 'accumulate' function.
 */
public class LongSumAccumulateFunction implements AccumulateFunction {

  public void readExternal(ObjectInput in) {
    // there is no data to read.
  }

  public void writeExternal(ObjectOutput out) {
    // there is no data to write.
  }

  private static class LongSumData implements Externalizable {
    private long total = 0;

    public LongSumData() {
      this.total = 0;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException {
      total = in.readLong();
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(this.total);
    }
  }

  public Serializable createContext() {
    return new LongSumData();
  }

  public void init(Serializable context) {
    LongSumData data = (LongSumData) context;
    // An empty input sums to 0. The addition can overflow silently.
    data.total = 0;
  }

  public void accumulate(Serializable context, Object value) {
    LongSumData data = (LongSumData) context;
    data.total += ((Number) value).longValue();
  }

  public void reverse(Serializable context, Object value) {
    LongSumData data = (LongSumData) context;
    // Subtracting the retracted value keeps the total exact, so reversal is supported.
    data.total -= ((Number) value).longValue();
  }

  public Object getResult(Serializable context) {
    LongSumData data = (LongSumData) context;
    // Boxed as a Long to match getResultType.
    return new Long(data.total);
  }

  public boolean supportsReverse() {
    return true;
  }

  public Class<?> getResultType() {
    return Long.class;
  }

}
