package com.wellerix.navigator.audit.hive;

import javax.annotation.Nullable;

/**
 * The parts of a Hive audit event, as a hook or listener gathers them: who ran the operation,
 * what it was, and the object it acted on.
 */
public class EventDetails {

  private EventDetails() {
  }

  /** The user of an operation, with the address that the call came from. */
  public static class HiveUserInfo {
    private final String username;
    @Nullable private final String impersonator;
    @Nullable private final String ipAddress;

    public HiveUserInfo(String username, @Nullable String impersonator,
        @Nullable String ipAddress) {
      this.username = username;
      this.impersonator = impersonator;
      this.ipAddress = ipAddress;
    }

    public String getUsername() {
      return username;
    }

    @Nullable
    public String getImpersonator() {
      return impersonator;
    }

    @Nullable
    public String getIpAddress() {
      return ipAddress;
    }
  }

  /** The operation: its name, its text (the statement), whether it was allowed, and its time. */
  public static class OperationInfo {
    private final String operationName;
    private final String operationText;
    private final boolean allowed;
    private final long operationTime;

    public OperationInfo(String operationName, String operationText, boolean allowed,
        long operationTime) {
      this.operationName = operationName;
      this.operationText = operationText;
      this.allowed = allowed;
      this.operationTime = operationTime;
    }

    public String getOperationName() {
      return operationName;
    }

    public String getOperationText() {
      return operationText;
    }

    public boolean isAllowed() {
      return allowed;
    }

    /** Milliseconds since the epoch. */
    public long getOperationTime() {
      return operationTime;
    }
  }

  /**
   * The object of an operation: a database, or a table, view or partition in it, with the path of
   * the resource (a file or directory) where the operation names one. The audit event has no
   * field for a partition's path, so that is not kept.
   */
  public static class ObjectInfo {
    private final String databaseName;
    private final String tableName;
    private final HiveConstants.ObjectType objectType;
    private final String resourcePath;

    public ObjectInfo(String databaseName, String tableName, HiveConstants.ObjectType objectType,
        String partitionPath, String resourcePath) {
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.objectType = objectType;
      this.resourcePath = resourcePath;
    }

    public String getDatabaseName() {
      return databaseName;
    }

    public String getTableName() {
      return tableName;
    }

    public HiveConstants.ObjectType getObjectType() {
      return objectType;
    }

    public String getResourcePath() {
      return resourcePath;
    }
  }
}
