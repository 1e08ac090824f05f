package com.wellerix.cmf.event;

/**
 * Fields that the event store adds to the documents it indexes. Their names cannot clash with
 * the names of {@link EventAttribute}s.
 */
public enum SystemTag {
  /** Unique id of an event, set when it is written to the index. */
  UUID("__uuid"),
  /** Time (ms) at which the event store wrote the event. */
  PERSIST_TIMESTAMP("__persist_timestamp"),
  /** Field holding all the searchable text of an event; the default search field. */
  CATCH_ALL("__catch_all"),
  /** Names of the index upgrade steps that failed on an event. */
  FAILED_UPGRADE_STEPS("__failed_upgrade_steps");

  private final String tagName;

  private SystemTag(String tagName) {
    this.tagName = tagName;
  }

  public String getTagName() {
    return tagName;
  }

  /**
   * Whether the given field name is the name of a system tag.
   */
  public static boolean isSystemTag(String name) {
    for (SystemTag tag : values()) {
      if (tag.tagName.equals(name)) {
        return true;
      }
    }
    return false;
  }
}
