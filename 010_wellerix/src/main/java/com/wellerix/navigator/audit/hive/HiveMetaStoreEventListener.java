/*
 * Turns successful Hive metastore changes (creating, dropping and altering tables, partitions and
 * databases, plus partition-load completion) into audit records handed to a shared pipeline. Each
 * callback first checks the event status and returns silently on failure. It then builds three
 * parts: user info from the listener's configuration and the event's client address, operation
 * info with a name and the current time, and object info from the affected table, partition or
 * database. The three buildObjectInfo overloads lower-case the names and pick the object type. The
 * pipeline is fetched once in the constructor and reused by every callback.
 */
package com.wellerix.navigator.audit.hive;

import com.wellerix.navigator.audit.UserInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.MetaStoreEventListener;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.events.AddPartitionEvent;
import org.apache.hadoop.hive.metastore.events.AlterPartitionEvent;
import org.apache.hadoop.hive.metastore.events.AlterTableEvent;
import org.apache.hadoop.hive.metastore.events.CreateDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.CreateTableEvent;
import org.apache.hadoop.hive.metastore.events.DropDatabaseEvent;
import org.apache.hadoop.hive.metastore.events.DropPartitionEvent;
import org.apache.hadoop.hive.metastore.events.DropTableEvent;
import org.apache.hadoop.hive.metastore.events.ListenerEvent;
import org.apache.hadoop.hive.metastore.events.LoadPartitionDoneEvent;
import org.apache.hadoop.hive.ql.plan.HiveOperation;

/**
 * Captures events like CREATE DATABASE, DROP TABLE and writes it to an audit
 * log through {@link HiveAuditPipeline}
 */
public class HiveMetaStoreEventListener extends MetaStoreEventListener {
  /**
   * Obtained once per listener through HiveAuditPipeline.getInstance, so every callback on this
   * instance writes to the same pipeline.
   */
  private final HiveAuditPipeline pipeline;

  public HiveMetaStoreEventListener(Configuration config) {
    super(config);
    // The configuration value read here is passed straight to the pipeline factory; if the key is
    // unset, Configuration.get returns null and the factory receives that null.
    pipeline = HiveAuditPipeline.getInstance(config.get("cloudera.navigator.client.config"));
  }

  /**
   * getStatus reports whether the metastore operation succeeded; every callback uses this check to
   * return early, so failed operations produce no audit record.
   */
  private boolean successfulEvent(ListenerEvent event) {
    return event.getStatus();
  }

  /**
   * @see MetaStoreEventListener#onCreateTable
   */
  @Override
  public void onCreateTable(CreateTableEvent tableEvent) throws MetaException {
    if (!successfulEvent(tableEvent)) {
      return;
    }
    // The user info is built first and the operation info second, so the operation timestamp is
    // taken after the user lookup; the same order is repeated in every callback.
    EventDetails.HiveUserInfo userInfo = buildUserInfo(tableEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.CREATETABLE.getOperationName());
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(tableEvent.getTable());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onDropTable
   */
  @Override
  public void onDropTable(DropTableEvent tableEvent) throws MetaException {
    if (!successfulEvent(tableEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(tableEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.DROPTABLE.getOperationName());
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(tableEvent.getTable());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onAlterTable
   */
  @Override
  public void onAlterTable(AlterTableEvent tableEvent) throws MetaException {
    if (!successfulEvent(tableEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(tableEvent);
    // A literal operation name is passed here instead of a HiveOperation name.
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo("ALTERTABLE");
    // The record describes the table as it was before the alter, so a rename is logged under the
    // old database and table names.
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(tableEvent.getOldTable());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onAddPartition
   */
  @Override
  public void onAddPartition(AddPartitionEvent partitionEvent)
      throws MetaException {
    if (!successfulEvent(partitionEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(partitionEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.ALTERTABLE_ADDPARTS.getOperationName());
    // Only the partition returned by getPartition is recorded, with type PARTITION.
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(partitionEvent.getPartition());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onDropPartition
   */
  @Override
  public void onDropPartition(DropPartitionEvent partitionEvent)
      throws MetaException {
    if (!successfulEvent(partitionEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(partitionEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.ALTERTABLE_DROPPARTS.getOperationName());
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(partitionEvent.getPartition());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onAlterPartition
   */
  @Override
  public void onAlterPartition(AlterPartitionEvent partitionEvent)
      throws MetaException {
    if (!successfulEvent(partitionEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(partitionEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo("ALTERPART");
    // As with tables, the pre-alter partition is recorded, so its old database and table names
    // appear in the log.
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(partitionEvent.getOldPartition());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onCreateDatabase
   */
  @Override
  public void onCreateDatabase(CreateDatabaseEvent dbEvent)
      throws MetaException {
    if (!successfulEvent(dbEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(dbEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.CREATEDATABASE.getOperationName());
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(dbEvent.getDatabase());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onDropDatabase
   */
  @Override
  public void onDropDatabase(DropDatabaseEvent dbEvent) throws MetaException {
    if (!successfulEvent(dbEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(dbEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.DROPDATABASE.getOperationName());
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(dbEvent.getDatabase());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * @see MetaStoreEventListener#onLoadPartitionDone
   */
  @Override
  public void onLoadPartitionDone(LoadPartitionDoneEvent partSetDoneEvent)
      throws MetaException {
    // TODO: Verify the number of fields for partition
    if (!successfulEvent(partSetDoneEvent)) {
      return;
    }
    EventDetails.HiveUserInfo userInfo = buildUserInfo(partSetDoneEvent);
    EventDetails.OperationInfo operationInfo =
        buildOperationInfo(HiveOperation.LOAD.getOperationName());
    // Load completion is recorded against the table, so the Table overload runs and the type is
    // TABLE or VIEW rather than PARTITION.
    EventDetails.ObjectInfo objectInfo =
        buildObjectInfo(partSetDoneEvent.getTable());
    pipeline.generateEvent(userInfo, objectInfo, operationInfo);
  }

  /**
   * Needs non-null database name, table name and table type, or toLowerCase or equals throws
   * NullPointerException. Only a type string equal to VIRTUAL_VIEW's name becomes VIEW; every
   * other type becomes TABLE. For example, an EXTERNAL_TABLE named Sales.Orders yields database
   * sales, table orders, type TABLE.
   */
  private EventDetails.ObjectInfo buildObjectInfo(Table table) {
    // Note: These fields needs to be lower case to maintain same standard across sources
    // since user input in HiveQL can have mixed data
    String databaseName = table.getDbName().toLowerCase();
    String tableName = table.getTableName().toLowerCase();
    // No path information is filled in for any object type in this listener.
    String partitionPath = "";
    String resourcePath = "";
    // TODO: External Table support
    HiveConstants.ObjectType type = table.getTableType().equals(
        TableType.VIRTUAL_VIEW.name()) ?
        HiveConstants.ObjectType.VIEW :
        HiveConstants.ObjectType.TABLE;

    return new EventDetails.ObjectInfo(databaseName, tableName, type, partitionPath,
        resourcePath);
  }

  /**
   * Every callback shares this builder, so operation text and allowed status never differ between
   * events; only the name and time vary.
   */
  private EventDetails.OperationInfo buildOperationInfo(String operationName) {
    // TODO: Verify if we can get the operation status, text, errormsg, perms
    String operationText = "";
    // Every record is marked allowed, because failed events return before reaching this builder.
    boolean allowed = true;
    // The time comes from HiveAuditListenerHelper.getTime when the record is built, not from any
    // timestamp on the event.
    long operationTime = HiveAuditListenerHelper.getTime();
    return new EventDetails.OperationInfo(operationName, operationText, allowed,
        operationTime);
  }

  /**
   * User name and impersonator are resolved from this listener's own configuration through
   * getConf, while the address is taken from the event itself.
   */
  private EventDetails.HiveUserInfo buildUserInfo(ListenerEvent event) {
    UserInfo userInfo =
        HiveAuditListenerHelper.getUserInfo(getConf());
    String address = HiveAuditListenerHelper.getIpAddress(event);
    return new EventDetails.HiveUserInfo(userInfo.getUsername(),
        userInfo.getImpersonator(), address);
  }

  /**
   * Partition records carry only the database and table names; the partition's values are not
   * copied into the ObjectInfo, so different partitions of one table look the same.
   */
  private EventDetails.ObjectInfo buildObjectInfo(Partition partition) {
    // Note: These fields needs to be lower case to maintain same standard across sources
    // since user input in HiveQL can have mixed data
    String databaseName = partition.getDbName().toLowerCase();
    String tableName = partition.getTableName().toLowerCase();
    String partitionPath = "";
    String resourcePath = "";

    return new EventDetails.ObjectInfo(databaseName, tableName,
        HiveConstants.ObjectType.PARTITION, partitionPath, resourcePath);
  }

  /**
   * Database records use type DATABASE with the table name left blank, so only the lower-cased
   * database name identifies the object.
   */
  private EventDetails.ObjectInfo buildObjectInfo(Database database) {
    // Note: These fields needs to be lower case to maintain same standard across sources
    // since user input in HiveQL can have mixed data
    String databaseName = database.getName().toLowerCase();
    String tableName = "";
    String partitionPath = "";
    String resourcePath = "";

    return new EventDetails.ObjectInfo(databaseName, tableName,
        HiveConstants.ObjectType.DATABASE, partitionPath, resourcePath);
  }
}
