package com.wellerix.cmon;

import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.MoreObjects;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context identifies an entity (e.g. disk, filesystem) by its ID together with
 * its context type (e.g. DISK, FILESYSTEM). Pretty IDs are derived for the context
 * types DISK, DIRECTORY, FILESYSTEM, and NETWORK_INTERFACE.
 *
 */
public class Context {
  private static final Logger LOG = LoggerFactory.getLogger(Context.class);
  /**
   * Parse failures are logged at most once every 30 minutes, so a bad ID seen repeatedly does not
   * flood the log.
   */
  private static final Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final ContextType ctxType;
  private final String ctxId;

  /**
   * Constructs a Context object.
   *
   * @param ctxId The full ID of the entity
   * @param ctxType The type of the entity as an enum
   */
  public Context(String ctxId, ContextType ctxType) {
    this.ctxType = ctxType;
    this.ctxId = ctxId;
  }

  /**
   * Get the pretty version of the context ID for the given context type. Falls back to
   * the unchanged ID for other types or if the ID cannot be parsed.
   * @param ctxId
   * @param ctxType
   * @return Pretty version of the context ID
   */
  public static String getPrettyId(String ctxId, ContextType ctxType) {
    // Any parse failure falls back to the raw ID, so callers always get a usable display string.
    try {
      // A null ctxType throws inside the try, is caught, and returns the raw ID.
      switch (ctxType) {
        case DISK:
          return ContextNameUtils.getDiskNameFromContextName(ctxId);
        case DIRECTORY:
          return ContextNameUtils.getDirectoryNameFromContextName(ctxId);
        case FILESYSTEM:
          return ContextNameUtils.getFilesystemNameFromContextName(ctxId);
        case NETWORK_INTERFACE:
          return ContextNameUtils.getNetworkInterfaceNameFromContextName(ctxId);
        default:
          return ctxId;
      }
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Failed to parse context ID " + ctxId + " of type " + ctxType);
      return ctxId;
    }
  }

  public ContextType getType() {
    return ctxType;
  }

  public String getId() {
    return ctxId;
  }

  public String getPrettyId() {
    return getPrettyId(ctxId, ctxType);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Nulls hash as 0 so that a context with a missing ID or type can still be placed in hash
    // collections.
    result = prime * result + ((ctxId == null) ? 0 : ctxId.hashCode());
    result = prime * result + ((ctxType == null) ? 0 : ctxType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison: a subclass instance is never equal to a plain Context.
    if (getClass() != obj.getClass()) {
      return false;
    }
    Context other = (Context) obj;
    if (ctxId == null) {
      if (other.ctxId != null) {
        return false;
      }
    } else if (!ctxId.equals(other.ctxId)) {
      return false;
    }
    // Enum constants are singletons, so identity comparison is enough.
    if (ctxType != other.ctxType) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("contextType", ctxType)
        .add("ctxId", ctxId)
        .toString();
  }
}
