package com.wellerix.cmon.kaiser.kafka;

/**
 * Whether a Kafka broker is the active controller. Reported by its int value; its label is looked
 * up under
 * "label.kafkaBrokerControllerStatus." and the lower-cased name.
 */
public enum KafkaBrokerControllerStatus {
  UNKNOWN(0),
  ACTIVE(1),
  INACTIVE(2);

  public final int value;
  public final String resourceId;

  KafkaBrokerControllerStatus(int value) {
    this.value = value;
    this.resourceId = "label.kafkaBrokerControllerStatus." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static KafkaBrokerControllerStatus safeFromInt(int value) {
    for (KafkaBrokerControllerStatus s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
