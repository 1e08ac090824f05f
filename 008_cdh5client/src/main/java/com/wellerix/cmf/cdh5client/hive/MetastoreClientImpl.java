/*
 * Adapts the program's own Hive metastore model to Hive's HiveMetaStoreClient. Each public
 * operation first checks its arguments. It then converts the program's Database, Table, Partition
 * and related objects into the Hive API types through the private to/from overloads, calls the one
 * client built in the constructor, and converts any result back. Hive's not-found and
 * already-exists exceptions become the program's equivalents, while any other exception is warned
 * through the throttled logger and rethrown as the program's MetaException carrying only the
 * message. Catalog operations always throw, and close hands shutdown to the shared client.
 */
package com.wellerix.cmf.cdh5client.hive;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hive.AlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hive.Catalog;
import com.wellerix.cmf.cdhclient.common.hive.Database;
import com.wellerix.cmf.cdhclient.common.hive.FieldSchema;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.hive.NoSuchObjectException;
import com.wellerix.cmf.cdhclient.common.hive.Partition;
import com.wellerix.cmf.cdhclient.common.hive.Table;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetastoreClientImpl implements MetastoreClient {

  private final static Logger LOG = LoggerFactory
      .getLogger(MetastoreClientImpl.class);
  /**
   * Shared by all instances; wraps LOG with a 15-minute Duration, and every failure path in this
   * class warns through it rather than through LOG directly.
   */
  private final static ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * The one metastore client every operation uses; assigned only in the constructor and shut down
   * only through close.
   */
  private final HiveMetaStoreClient client;
  private final HiveConf hiveConf;

  /**
   * Converts the map to a Hadoop Configuration through the factory, wraps it in a HiveConf tied to
   * this class, then opens the client. Only Hive's MetaException is caught here; it is warned and
   * replaced by the program's MetaException with the same message, so the original exception is
   * not attached as a cause.
   */
  public MetastoreClientImpl(ImmutableMap<String, String> conf)
      throws MetaException {
    Preconditions.checkNotNull(conf);
    Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(
        conf, true);
    this.hiveConf = new HiveConf(hadoopConf, this.getClass());
    try {
      this.client = new HiveMetaStoreClient(hiveConf);
    } catch (org.apache.hadoop.hive.metastore.api.MetaException ex) {
      THROTTLING_LOGGER
          .warn("Could not create hive metastroe client", ex);
      throw new MetaException(ex.getMessage());
    }
  }

  /**
   * Copies only name, location URI and description into the Hive Database. The specific
   * already-exists catch must stay before the generic one, or duplicates would surface as
   * MetaException; any other exception, including unchecked ones from the client, becomes
   * MetaException.
   */
  @Override
  public void createDatabase(com.wellerix.cmf.cdhclient.common.hive.Database db)
      throws AlreadyExistsException, MetaException {
    Preconditions.checkNotNull(db);
    org.apache.hadoop.hive.metastore.api.Database database = new org.apache.hadoop.hive.metastore.api.Database();
    database.setName(db.getName());
    database.setLocationUri(db.getLocationUri());
    database.setDescription(db.getDescription());
    try {
      client.createDatabase(database);
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      throw new AlreadyExistsException(db.getName(), ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not create a hive database "
          + db.getName(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  /**
   * catName is ignored and only dbName is sent to the client. The returned Database carries just
   * name and description, so a location URI set through createDatabase does not come back here.
   */
  @Override
  public Database getDatabase(String catName, String dbName)
      throws NoSuchObjectException, MetaException {
    Preconditions.checkNotNull(dbName);

    try {
      org.apache.hadoop.hive.metastore.api.Database database = client
          .getDatabase(dbName);
      Database ret = new Database();
      ret.setName(database.getName());
      ret.setDescription(database.getDescription());
      return ret;
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not retrieve hive database "
          + dbName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  /**
   * The Hive Table is built by to(tbl), which needs a non-null storage descriptor; a missing one
   * fails with NullPointerException before the try block, not as MetaException.
   */
  @Override
  public void createTable(com.wellerix.cmf.cdhclient.common.hive.Table tbl)
      throws AlreadyExistsException, MetaException {
    Preconditions.checkNotNull(tbl);
    org.apache.hadoop.hive.metastore.api.Table table = to(tbl);
    table.setTableName(tbl.getTableName());
    try {
      client.createTable(table);
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      throw new AlreadyExistsException(tbl.getTableName(), ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not create a hive table "
          + tbl.getTableName() + " in db " + tbl.getDbName(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  /**
   * catName is ignored. The result comes from from(tbl), which fills the database name, storage
   * descriptor and partition keys but not the table name.
   */
  @Override
  public com.wellerix.cmf.cdhclient.common.hive.Table getTable(
      String catName, String dbName, String tableName) throws NoSuchObjectException, MetaException {
    Preconditions.checkNotNull(dbName);
    Preconditions.checkNotNull(tableName);
    try {
      org.apache.hadoop.hive.metastore.api.Table tbl = client.getTable(dbName, tableName);
      return from(tbl);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not retrieve hive table "
          + tableName + " for database: " + dbName, ex);
      throw new MetaException(ex.getMessage());
    }

  }

  /**
   * catName is ignored; deleteData and ignoreUnknownTab are passed to the client unchanged, and
   * only the client's not-found exception is reported as NoSuchObjectException.
   */
  @Override
  public void dropTable(String catName, String dbName, String tableName, boolean deleteData,
      boolean ignoreUnknownTab) throws MetaException, NoSuchObjectException {
    Preconditions.checkNotNull(dbName);
    Preconditions.checkNotNull(tableName);
    try {
      client.dropTable(dbName, tableName, deleteData, ignoreUnknownTab);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not drop hive table "
          + tableName + " for database: " + dbName, ex);
      throw new MetaException(ex.getMessage());
    }

  }

  /**
   * catName is ignored; deleteData, ignoreUnknownDb and cascade go to the client unchanged.
   */
  @Override
  public void dropDatabase(String catName, String dbName, boolean deleteData, boolean ignoreUnknownDb,
      boolean cascade) throws NoSuchObjectException, MetaException {
    Preconditions.checkNotNull(dbName);
    try {
      client.dropDatabase(dbName, deleteData, ignoreUnknownDb, cascade);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not drop hive database: "
          + dbName, ex);
      throw new MetaException(ex.getMessage());
    }

  }

  /**
   * Returns the partition the metastore hands back, converted by from, rather than the caller's
   * object. Conversion runs outside the try, so a partition without storage descriptor or serde
   * info throws NullPointerException directly. The already-exists case is reported under the
   * partition's storage location, read from the caller's input.
   */
  @Override
  public Partition addPartition(Partition partition)
      throws AlreadyExistsException, MetaException {
    Preconditions.checkNotNull(partition);
    org.apache.hadoop.hive.metastore.api.Partition newPartition = to(partition);
    try {
      return from(client.add_partition(newPartition));
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      throw new AlreadyExistsException(partition.getSd().getLocation(),
          ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not add partition to database: " + partition
          .getDbName() + ", in table: " + partition.getTableName()
          + ", at location: " + partition.getSd().getLocation(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  /**
   * Each catalog operation throws the unchecked UnsupportedOperationException, never
   * MetaException, so callers catching only the declared exceptions will not see it.
   */
  @Override
  public void createCatalog(Catalog catalog) throws AlreadyExistsException, MetaException {
    throw new UnsupportedOperationException("Catalogs are not supported in cdh5 Hive.");
  }

  @Override
  public Catalog getCatalog(String catName) throws NoSuchObjectException, MetaException {
    throw new UnsupportedOperationException("Catalogs are not supported in cdh5 Hive.");
  }

  @Override
  public void dropCatalog(String catName, boolean ifExists) throws NoSuchObjectException, MetaException {
    throw new UnsupportedOperationException("Catalogs are not supported in cdh5 Hive.");
  }

  /**
   * Values and parameters are handed over as the getters return them; only the storage descriptor
   * and its nested parts are rebuilt through from.
   */
  private com.wellerix.cmf.cdhclient.common.hive.Partition from(org.apache.hadoop.hive.metastore.api.Partition partition) {
    Preconditions.checkNotNull(partition);
    com.wellerix.cmf.cdhclient.common.hive.Partition ret =
        new com.wellerix.cmf.cdhclient.common.hive.Partition();
    ret.setDbName(partition.getDbName());
    ret.setTableName(partition.getTableName());
    ret.setValues(partition.getValues());
    ret.setParameters(partition.getParameters());
    ret.setSd(from(partition.getSd()));
    return ret;
  }

  private org.apache.hadoop.hive.metastore.api.Partition to(
      com.wellerix.cmf.cdhclient.common.hive.Partition partition) {
    Preconditions.checkNotNull(partition);
    org.apache.hadoop.hive.metastore.api.Partition ret = new org.apache.hadoop.hive.metastore.api.Partition();
    ret.setDbName(partition.getDbName());
    ret.setTableName(partition.getTableName());
    ret.setValues(partition.getValues());
    ret.setParameters(partition.getParameters());
    ret.setSd(to(partition.getSd()));
    return ret;
  }

  /**
   * Copies columns, bucket columns, compression flag, bucket count, parameters, serde info and
   * sort columns; fields not set here, such as location, stay unset on the Hive object. sd, its
   * serde info and its sort-columns list are dereferenced without null checks.
   */
  private StorageDescriptor to(
      com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor sd) {
    StorageDescriptor ret = new StorageDescriptor();
    ret.setCols(to(sd.getCols()));
    ret.setBucketCols(sd.getBucketCols());
    ret.setCompressed(sd.isCompressed());
    ret.setNumBuckets(sd.getNumBuckets());
    ret.setParameters(sd.getParameters());
    SerDeInfo serDeInfo = new SerDeInfo(sd.getSerDeInfo().getName(), sd
        .getSerDeInfo().getSerializationLib(), sd.getSerDeInfo()
        .getParameters());
    ret.setSerdeInfo(serDeInfo);
    List<Order> colOrder = Lists.newArrayList();
    // Each sort column is rebuilt with its column name and integer order unchanged, e.g. ("ts", 1)
    // becomes a Hive Order("ts", 1); an empty list yields an empty list.
    for (com.wellerix.cmf.cdhclient.common.hive.Order order : sd.getSortCols()) {
      colOrder.add(new Order(order.getCol(), order.getOrder()));
    }
    ret.setSortCols(colOrder);
    return ret;
  }

  /**
   * Mirror of the conversion above for descriptors read from the metastore, copying the same
   * fields; the Hive descriptor's serde info and sort columns are dereferenced without checks.
   */
  private com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor from(StorageDescriptor sd) {
    com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor ret = new com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor();
    ret.setCols(from(sd.getCols()));
    ret.setBucketCols(sd.getBucketCols());
    ret.setCompressed(sd.isCompressed());
    ret.setNumBuckets(sd.getNumBuckets());
    ret.setParameters(sd.getParameters());
    com.wellerix.cmf.cdhclient.common.hive.SerDeInfo serDeInfo = new com.wellerix.cmf.cdhclient.common.hive.SerDeInfo(sd
        .getSerdeInfo().getName(), sd.getSerdeInfo()
        .getSerializationLib(), sd.getSerdeInfo().getParameters());
    ret.setSerDeInfo(serDeInfo);
    List<com.wellerix.cmf.cdhclient.common.hive.Order> colOrder = Lists.newArrayList();
    for (Order order : sd.getSortCols()) {
      colOrder.add(new com.wellerix.cmf.cdhclient.common.hive.Order(order.getCol(), order.getOrder()));
    }
    ret.setSortCols(colOrder);
    return ret;
  }

  /**
   * Sets only database name, table name, storage descriptor and partition keys; other Hive Table
   * fields keep their defaults.
   */
  private org.apache.hadoop.hive.metastore.api.Table to(
      com.wellerix.cmf.cdhclient.common.hive.Table tbl) {
    Preconditions.checkNotNull(tbl);
    org.apache.hadoop.hive.metastore.api.Table ret = new org.apache.hadoop.hive.metastore.api.Table();
    ret.setDbName(tbl.getDbName());
    ret.setTableName(tbl.getTableName());
    ret.setSd(to(tbl.getSd()));
    ret.setPartitionKeys(to(tbl.getPartitionKeys()));
    return ret;
  }

  /**
   * Copies database name, storage descriptor and partition keys; the table name is left unset on
   * the returned object.
   */
  private com.wellerix.cmf.cdhclient.common.hive.Table from(org.apache.hadoop.hive.metastore.api.Table tbl) {
    Preconditions.checkNotNull(tbl);
    com.wellerix.cmf.cdhclient.common.hive.Table ret = new com.wellerix.cmf.cdhclient.common.hive.Table();
    ret.setDbName(tbl.getDbName());
    ret.setSd(from(tbl.getSd()));
    ret.setPartitionKeys(from(tbl.getPartitionKeys()));
    return ret;
  }

  /**
   * Used for both storage-descriptor columns and partition keys. A null list stays null, while an
   * empty list becomes an empty list. For example, one key named dt of type string with a null
   * comment becomes one Hive FieldSchema with those three values.
   */
  private List<org.apache.hadoop.hive.metastore.api.FieldSchema> to(List<FieldSchema> partitionKeys) {
    if (null == partitionKeys) {
      return null;
    }
    List<org.apache.hadoop.hive.metastore.api.FieldSchema> ret = Lists.newArrayList();
    for (FieldSchema col : partitionKeys) {
      org.apache.hadoop.hive.metastore.api.FieldSchema partitionKey = new org.apache.hadoop.hive.metastore.api.FieldSchema();
      partitionKey.setName(col.getName());
      partitionKey.setType(col.getType());
      partitionKey.setComment(col.getComment());
      ret.add(partitionKey);
    }
    return ret;
  }

  /**
   * Reverse of the conversion above, with the same null and empty behaviour and the same three
   * fields copied per column.
   */
  private List<FieldSchema> from(List<org.apache.hadoop.hive.metastore.api.FieldSchema> partitionKeys) {
    if (null == partitionKeys) {
      return null;
    }
    List<FieldSchema> ret = Lists.newArrayList();
    for (org.apache.hadoop.hive.metastore.api.FieldSchema col : partitionKeys) {
      FieldSchema partitionKey = new FieldSchema();
      partitionKey.setName(col.getName());
      partitionKey.setType(col.getType());
      partitionKey.setComment(col.getComment());
      ret.add(partitionKey);
    }
    return ret;
  }

  /**
   * Delegates to HiveMetaStoreClient.close; the guard skips the call when no client is held.
   */
  @Override
  public void close() throws IOException {
    if (null != this.client) {
      this.client.close();
    }
  }
}
