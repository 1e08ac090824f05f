/*
 * Converts inspector input, per-host output and merged results to and from JSON through JsonUtil,
 * using one shared instance. Every writer passes the PRETTY flag (true) except writeValue, which
 * streams a merge with the UGLY flag (false).
 */
package com.wellerix.cmf.inspector;

import com.wellerix.enterprise.JsonUtil;

import java.io.OutputStream;

public class InspectorSerialization {
  /**
   * The constructor is private, so this is the only instance; it holds no per-call state.
   */
  public final static InspectorSerialization INSTANCE = new InspectorSerialization();

  private static final boolean PRETTY = true;
  private static final boolean UGLY = false;

  private InspectorSerialization() {
  }

  public String toJson(InspectorInput o) {
    return JsonUtil.valueAsString(o, PRETTY);
  }

  public String toJson(InspectorOutput o) {
    return JsonUtil.valueAsString(o, PRETTY);
  }

  public byte[] toJsonBytes(InspectorOutput o) {
    return JsonUtil.valueAsBytes(o, PRETTY);
  }

  public InspectorInput toInspectorInput(String json) {
    return JsonUtil.valueFromString(InspectorInput.class, json);
  }

  public InspectorOutput toInspectorOutput(String json) {
    return JsonUtil.valueFromString(InspectorOutput.class, json);
  }

  public InspectorOutput toInspectorOutput(byte[] resultData) {
    return JsonUtil.valueFromBytes(InspectorOutput.class, resultData);
  }

  public byte[] toJsonBytes(InspectorMerge m) {
    return JsonUtil.valueAsBytes(m, PRETTY);
  }

  /**
   * Reads back the form produced by toJsonBytes(InspectorMerge) or writeValue.
   */
  public InspectorMerge toInspectorMerge(byte[] data) {
    return JsonUtil.valueFromBytes(InspectorMerge.class, data);
  }

  public void writeValue(OutputStream os, InspectorMerge m) {
    JsonUtil.writeValue(os, m, UGLY);
  }
}
