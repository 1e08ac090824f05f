package com.wellerix.cmon.kaiser.impala;

/**
 * The high availability state of a Llama application master. Reported by its int value; its label
 * is looked up under
 * "label.hastate." and the lower-cased name.
 */
public enum LlamaApplicationMasterHAState {
  UNKNOWN(0),
  ACTIVE(1),
  STANDBY(2);

  public final int value;
  public final String resourceId;

  LlamaApplicationMasterHAState(int value) {
    this.value = value;
    this.resourceId = "label.hastate." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static LlamaApplicationMasterHAState safeFromInt(int value) {
    for (LlamaApplicationMasterHAState s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
