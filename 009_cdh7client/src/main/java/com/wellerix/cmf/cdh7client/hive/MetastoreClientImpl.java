/*
 * Adapts this module's own Hive metastore model (catalogs, databases, tables, partitions) to a
 * HiveMetaStoreClient built from a flat map of string settings. Each public operation null-checks
 * its arguments and copies the caller's object field by field into the matching metastore API
 * object through the private to/from converters. It then calls the client and copies any result
 * back the same way. Metastore AlreadyExists and NoSuchObject errors are rethrown as the module's
 * own types carrying only the message, and any other exception is logged through a shared
 * throttled logger and rethrown as the module's MetaException. One client is opened in the
 * constructor and used by every call until close.
 */
package com.wellerix.cmf.cdh7client.hive;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.cdh7client.CDH7ObjectFactoryImpl;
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
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetastoreClientImpl implements MetastoreClient {

  private static final Logger LOG =
      LoggerFactory.getLogger(MetastoreClientImpl.class);

  /**
   * Static, so every instance shares it; it wraps LOG with a 15-minute duration and is used for
   * all warnings in this class.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Opened once in the constructor and never replaced, so all operations on one instance share a
   * single metastore connection.
   */
  private final HiveMetaStoreClient client;

  private final HiveConf hiveConf;

  /**
   * A null map fails fast with NullPointerException from checkNotNull, before any configuration is
   * built.
   */
  public MetastoreClientImpl(ImmutableMap<String, String> conf) throws MetaException {
    checkNotNull(conf);
    Configuration hadoopConf =
        CDH7ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
    // Hive settings are layered on the Hadoop configuration converted from the caller's map.
    hiveConf = new HiveConf(hadoopConf, this.getClass());

    try {
      this.client = new HiveMetaStoreClient(hiveConf);
    } catch (org.apache.hadoop.hive.metastore.api.MetaException ex) {
      THROTTLING_LOGGER.warn("Could not create hive metastroe client", ex);
      // Only the message of the metastore exception crosses into the module's MetaException; the
      // cause and stack trace survive only in the throttled log.
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public void createDatabase(final Database db)
      throws AlreadyExistsException, MetaException {
    checkNotNull(db);
    // Only name, location URI, description and catalog name are sent; any other metastore database
    // fields stay at their defaults.
    org.apache.hadoop.hive.metastore.api.Database database =
        new org.apache.hadoop.hive.metastore.api.Database();
    database.setName(db.getName());
    database.setLocationUri(db.getLocationUri());
    database.setDescription(db.getDescription());
    database.setCatalogName(db.getCatalogName());

    try {
      client.createDatabase(database);
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      // Not logged: an existing database is reported to the caller as AlreadyExistsException keyed
      // by the requested name.
      throw new AlreadyExistsException(db.getName(), ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not create a hive database " + db.getName(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public Database getDatabase(final String catName, final String dbName)
      throws NoSuchObjectException, MetaException {
    checkNotNull(catName);
    checkNotNull(dbName);
    try {
      org.apache.hadoop.hive.metastore.api.Database database = client.getDatabase(catName, dbName);
      // The result holds name, description and catalog name; the location URI returned by the
      // metastore is not copied into it.
      Database ret = new Database();
      ret.setName(database.getName());
      ret.setDescription(database.getDescription());
      ret.setCatalogName(database.getCatalogName());
      return ret;
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      // Wrap and rethrow
      THROTTLING_LOGGER.warn("Could not retrieve hive database " + dbName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public void createTable(final Table tbl) throws AlreadyExistsException, MetaException {
    checkNotNull(tbl);
    // Converts catalog, database, table name, storage descriptor and partition keys; the next two
    // lines set catalog and table name on the same object.
    org.apache.hadoop.hive.metastore.api.Table table = to(tbl);
    table.setCatName(tbl.getCatalogName());
    table.setTableName(tbl.getTableName());
    // Parameters are replaced by the single entry EXTERNAL=true and the type forced to
    // EXTERNAL_TABLE, so every table created here is registered as an external table.
    table.setParameters(ImmutableMap.of("EXTERNAL", "true"));
    table.setTableType(TableType.EXTERNAL_TABLE.toString());

    try {
      client.createTable(table);
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      throw new AlreadyExistsException(tbl.getTableName(), ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not create a hive table " + tbl.getTableName() + " in db " + tbl.getDbName(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public Table getTable(final String catName, final String dbName,
      final String tableName)
      throws NoSuchObjectException, MetaException {
    checkNotNull(catName);
    checkNotNull(dbName);
    checkNotNull(tableName);
    try {
      org.apache.hadoop.hive.metastore.api.Table tbl = client.getTable(catName, dbName, tableName);
      // The returned Table carries database, catalog, storage descriptor and partition keys, but
      // from(Table) does not copy the table name.
      return from(tbl);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      // Wrap and rethrow
      THROTTLING_LOGGER.warn("Could not retrieve hive table " + tableName + " for database: " + dbName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public void dropTable(final String catName, final String dbName,
      final String tableName, boolean deleteData, boolean ignoreUnknownTab)
      throws MetaException, NoSuchObjectException {
    checkNotNull(dbName);
    checkNotNull(tableName);
    checkNotNull(catName);
    try {
      // deleteData and ignoreUnknownTab are passed through unchanged, so whether a missing table
      // raises NoSuchObjectException is decided by the metastore client.
      client.dropTable(catName, dbName, tableName, deleteData, ignoreUnknownTab);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not drop hive table " + tableName + " for database: " + dbName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public void dropDatabase(final String catName, final String dbName, boolean deleteData, boolean ignoreUnknownDb,
      boolean cascade)
      throws NoSuchObjectException, MetaException {
    checkNotNull(dbName);
    checkNotNull(catName);
    try {
      // deleteData, ignoreUnknownDb and cascade go straight to the metastore client without
      // interpretation here.
      client.dropDatabase(catName, dbName, deleteData, ignoreUnknownDb, cascade);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not drop hive database: " + dbName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public Partition addPartition(final Partition partition)
      throws AlreadyExistsException, MetaException {
    checkNotNull(partition);
    // Conversion runs outside the try, so a partition with a null storage descriptor, serde info
    // or sort-column list throws NullPointerException unwrapped rather than MetaException.
    org.apache.hadoop.hive.metastore.api.Partition newPartition = to(partition);
    try {
      // The partition the metastore returns is converted back, so the result reflects server-side
      // values rather than the argument.
      return from(client.add_partition(newPartition));
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      // The conflict is reported by the partition's storage location instead of by its values.
      throw new AlreadyExistsException(
          partition.getSd().getLocation(), ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not add partition to database: "
              + partition.getDbName() + ", in table: " + partition.getTableName() + ", at location: "
              + partition.getSd().getLocation(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public void createCatalog(Catalog cat)
      throws AlreadyExistsException, MetaException {
    checkNotNull(cat);
    org.apache.hadoop.hive.metastore.api.Catalog catalog =
        new org.apache.hadoop.hive.metastore.api.Catalog();
    // Only name and location URI are sent to the metastore.
    catalog.setName(cat.getName());
    catalog.setLocationUri(cat.getLocationUri());

    try {
      client.createCatalog(catalog);
    } catch (org.apache.hadoop.hive.metastore.api.AlreadyExistsException ex) {
      throw new AlreadyExistsException(cat.getName(), ex.getMessage());
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not create a hive catalog " + cat.getName(), ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public Catalog getCatalog(final String catName)
      throws NoSuchObjectException, MetaException {
    checkNotNull(catName);
    try {
      org.apache.hadoop.hive.metastore.api.Catalog catalog = client.getCatalog(catName);
      Catalog ret = new Catalog();
      ret.setName(catalog.getName());
      ret.setLocationUri(catalog.getLocationUri());
      return ret;
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      throw new NoSuchObjectException(ex.getMessage());
    } catch (Exception ex) {
      // Wrap and rethrow
      THROTTLING_LOGGER.warn("Could not retrieve hive catalog " + catName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  @Override
  public void dropCatalog(final String catName, boolean ifExists)
      throws NoSuchObjectException, MetaException {
    checkNotNull(catName);
    try {
      // ifExists is not passed to the client; it is applied below by swallowing the
      // missing-catalog error.
      client.dropCatalog(catName);
    } catch (org.apache.hadoop.hive.metastore.api.NoSuchObjectException ex) {
      // Example: dropCatalog("c", true) on a missing catalog returns normally, while
      // dropCatalog("c", false) throws NoSuchObjectException.
      if (!ifExists) {
        throw new NoSuchObjectException(ex.getMessage());
      }
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not drop hive catalog: " + catName, ex);
      throw new MetaException(ex.getMessage());
    }
  }

  /**
   * Copies database, table, values, parameters and storage descriptor; the catalog name is not
   * carried back, unlike in to(Partition).
   */
  private Partition from(org.apache.hadoop.hive.metastore.api.Partition partition) {
    checkNotNull(partition);
    Partition ret = new Partition();
    ret.setDbName(partition.getDbName());
    ret.setTableName(partition.getTableName());
    ret.setValues(partition.getValues());
    ret.setParameters(partition.getParameters());
    ret.setSd(from(partition.getSd()));
    return ret;
  }

  /**
   * Builds the metastore partition sent by addPartition; the values and parameters collections are
   * handed over as the same references, not copied.
   */
  private org.apache.hadoop.hive.metastore.api.Partition to(
      Partition partition) {
    checkNotNull(partition);
    org.apache.hadoop.hive.metastore.api.Partition ret
        = new org.apache.hadoop.hive.metastore.api.Partition();
    ret.setDbName(partition.getDbName());
    ret.setCatName(partition.getCatalogName());
    ret.setTableName(partition.getTableName());
    ret.setValues(partition.getValues());
    ret.setParameters(partition.getParameters());
    ret.setSd(to(partition.getSd()));
    return ret;
  }

  /**
   * No null check on sd: it, its serde info and its sort-column list must all be non-null.
   * Columns, bucket columns, compression flag, bucket count, parameters, serde and sort columns
   * are copied, and nothing else.
   */
  private StorageDescriptor to(
      com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor sd) {
    StorageDescriptor ret = new StorageDescriptor();
    // Column conversion reuses the FieldSchema list converter, which keeps null as null.
    ret.setCols(to(sd.getCols()));
    ret.setBucketCols(sd.getBucketCols());
    ret.setCompressed(sd.isCompressed());
    ret.setNumBuckets(sd.getNumBuckets());
    ret.setParameters(sd.getParameters());
    SerDeInfo serDeInfo = new SerDeInfo(sd.getSerDeInfo().getName(),
        sd.getSerDeInfo().getSerializationLib(), sd.getSerDeInfo().getParameters());
    ret.setSerdeInfo(serDeInfo);
    // Each sort column becomes a new metastore Order with the same column and order value; an
    // empty list yields an empty list.
    List<Order> colOrder = Lists.newArrayList();
    for (com.wellerix.cmf.cdhclient.common.hive.Order order : sd.getSortCols()) {
      colOrder.add(new Order(order.getCol(), order.getOrder()));
    }
    ret.setSortCols(colOrder);

    return ret;
  }

  /**
   * Mirror of the converter above for results from the metastore; a descriptor whose serde info or
   * sort-column list is unset makes this throw NullPointerException.
   */
  private com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor from(
      StorageDescriptor sd) {
    com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor ret = new com.wellerix.cmf.cdhclient.common.hive.StorageDescriptor();
    ret.setCols(from(sd.getCols()));
    ret.setBucketCols(sd.getBucketCols());
    ret.setCompressed(sd.isCompressed());
    ret.setNumBuckets(sd.getNumBuckets());
    ret.setParameters(sd.getParameters());
    com.wellerix.cmf.cdhclient.common.hive.SerDeInfo serDeInfo =
        new com.wellerix.cmf.cdhclient.common.hive.SerDeInfo(sd.getSerdeInfo().getName(),
            sd.getSerdeInfo().getSerializationLib(), sd.getSerdeInfo().getParameters());
    ret.setSerDeInfo(serDeInfo);
    // A fresh list is built, so the returned model does not share the sort-column list with the
    // metastore object.
    List<com.wellerix.cmf.cdhclient.common.hive.Order> colOrder = Lists.newArrayList();
    for (Order order : sd.getSortCols()) {
      colOrder.add(new com.wellerix.cmf.cdhclient.common.hive.Order(order.getCol(), order.getOrder()));
    }
    ret.setSortCols(colOrder);

    return ret;
  }

  /**
   * Carries only catalog, database, table name, storage descriptor and partition keys; createTable
   * adds the external-table parameters and type afterwards.
   */
  private org.apache.hadoop.hive.metastore.api.Table to(Table tbl) {
    checkNotNull(tbl);
    org.apache.hadoop.hive.metastore.api.Table ret
        = new org.apache.hadoop.hive.metastore.api.Table();
    ret.setCatName(tbl.getCatalogName());
    ret.setDbName(tbl.getDbName());
    ret.setTableName(tbl.getTableName());
    ret.setSd(to(tbl.getSd()));
    ret.setPartitionKeys(to(tbl.getPartitionKeys()));
    return ret;
  }

  /**
   * Copies database, catalog, storage descriptor and partition keys; owner, parameters, type and
   * table name are not read.
   */
  private Table from(org.apache.hadoop.hive.metastore.api.Table tbl) {
    checkNotNull(tbl);
    Table ret = new Table();
    ret.setDbName(tbl.getDbName());
    ret.setCatalogName(tbl.getCatName());
    ret.setSd(from(tbl.getSd()));
    ret.setPartitionKeys(from(tbl.getPartitionKeys()));
    return ret;
  }

  /**
   * Serves both storage-descriptor columns and partition keys. Null stays null so an absent list
   * is kept distinct from an empty one, e.g. null gives null and [] gives [].
   */
  private List<org.apache.hadoop.hive.metastore.api.FieldSchema> to(
      List<FieldSchema> partitionKeys) {
    if (null == partitionKeys) {
      return null;
    }
    // Each entry becomes a new metastore FieldSchema with name, type and comment copied; list
    // order is kept.
    List<org.apache.hadoop.hive.metastore.api.FieldSchema> ret = Lists.newArrayList();
    for (FieldSchema col : partitionKeys) {
      org.apache.hadoop.hive.metastore.api.FieldSchema partitionKey
          = new org.apache.hadoop.hive.metastore.api.FieldSchema();
      partitionKey.setName(col.getName());
      partitionKey.setType(col.getType());
      partitionKey.setComment(col.getComment());
      ret.add(partitionKey);
    }
    return ret;
  }

  /**
   * Reverse of the converter above with the same null-in, null-out rule, used for table partition
   * keys and descriptor columns read back from the metastore.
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

  @Override
  public void close() throws IOException {
    // The field is final and never reopened, so the instance is not meant to be used after close.
    if (null != client) {
      client.close();
    }
  }
}
