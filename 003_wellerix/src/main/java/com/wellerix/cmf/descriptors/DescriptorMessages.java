/*
 * Status markers whose text form is the constant name between double underscores, e.g.
 * __DESCRIPTOR_HASHES_MATCHED__; fromMsg maps such text back, or returns null.
 */
package com.wellerix.cmf.descriptors;

public enum DescriptorMessages {
  DESCRIPTOR_HASHES_MATCHED,
  DESCRIPTOR_FETCH_TIMED_OUT,
  DESCRIPTOR_GENERATION_ERROR;

  public String getMsg() {
    return String.format("__%s__", new Object[] {
      name()});
  }
  public static DescriptorMessages fromMsg(String msg) {
    for (DescriptorMessages dm : values()) {
      if (dm.getMsg().equals(msg)) {
        return dm;
      }
    }
    return null;
  }
}
