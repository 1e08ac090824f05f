package com.wellerix.navigator.audit.hive;

/**
 * Constants of the Hive audit events.
 */
public class HiveConstants {

  /** The kind of object that a Hive operation acts on; sent as the event's object type. */
  public enum ObjectType {
    DATABASE,
    TABLE,
    VIEW,
    PARTITION
  }

  private HiveConstants() {
  }
}
