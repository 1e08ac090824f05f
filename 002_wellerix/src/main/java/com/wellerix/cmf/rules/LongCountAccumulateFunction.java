/*
 * Counts the values a rule accumulates. createContext makes a CountData holder, init zeroes it,
 * accumulate adds one per value whatever the value is, reverse subtracts one, and getResult boxes
 * the count as a Long. Because supportsReverse returns true, a value that leaves the match can be
 * taken back through reverse rather than by counting again. The function itself holds no state, so
 * its own readExternal and writeExternal do nothing; only CountData writes and reads its count as
 * one long.
 */
package com.wellerix.cmf.rules;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.kie.api.runtime.rule.AccumulateFunction;

/**
 * Long count accumulator. Simply counts the number of accumulated values.
 */
public class LongCountAccumulateFunction implements AccumulateFunction {

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // there is no data to read.
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // there is no data to write.
  }

  protected static class CountData implements Externalizable {
    public long count = 0;

    public CountData() {}

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      count = in.readLong();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeLong(count);
    }
  }

  public Serializable createContext() {
    return new CountData();
  }

  public void init(Serializable context) throws Exception {
    CountData data = (CountData) context;
    data.count = 0;
  }

  public void accumulate(Serializable context, Object value) {
    /* just increment the count */
    CountData data = (CountData) context;
    data.count += 1;
  }

  public void reverse(Serializable context, Object value) throws Exception {
    CountData data = (CountData) context;
    data.count -= 1;
  }

  public Object getResult(Serializable context) throws Exception {
    CountData data = (CountData) context;
    // For example, three accumulate calls followed by one reverse return 2.
    return new Long(data.count);
  }

  public boolean supportsReverse() {
    return true;
  }

  public Class<?> getResultType() {
    return Long.class;
  }

}
