/*
 * Each hourly run makes sure that every configured entity class has its current partition and the
 * next PARTITIONS_AHEAD ones. It gets the wanted names from PartitionDesignator and asks a
 * PartitionEntityManager which tables exist. For each missing name it creates an empty copy of the
 * base table, then one index per listed column. All statements run between a single begin and
 * commit, and close sits in finally.
 */
package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the partitions of partitioned tables before they are needed: the
 * current one and the next two, with the indexes given per table. Runs
 * every hour.
 */
public class PartitionService extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(PartitionService.class);
  /**
   * The range runs from the start of the span holding now to now plus two spans, so it yields
   * three names; a daily rollup at 15:00 gives today, tomorrow and the day after.
   */
  static final int PARTITIONS_AHEAD = 2;

  private final EntityManagerFactory emf;
  private final Map<Class<?>, List<String>> indexedColumns;
  private final PartitionDesignator designator;

  /**
   * @param indexedColumns the partitioned entity classes and the columns to index.
   */
  public PartitionService(EntityManagerFactory emf, Map<Class<?>, List<String>> indexedColumns,
      PartitionDesignator designator) {
    super(Duration.standardHours(1), PartitionService.class.getSimpleName());
    this.emf = emf;
    // The keys decide which classes get partitions; an empty column list creates the partition
    // with no indexes.
    this.indexedColumns = ImmutableMap.copyOf(indexedColumns);
    this.designator = designator;
  }

  /** The statement creating an empty copy of the base table. */
  static String createTableSql(DbType type, String partition, String baseTable) {
    // PostgreSQL and MySQL copy the column definitions with LIKE; other databases take the columns
    // from a query that returns no rows.
    switch (type) {
      case POSTGRESQL:
        return "CREATE TABLE " + partition + " (LIKE " + baseTable + " INCLUDING DEFAULTS)";
      case MYSQL:
        return "CREATE TABLE " + partition + " LIKE " + baseTable;
      default:
        return "CREATE TABLE " + partition + " AS SELECT * FROM " + baseTable + " WHERE 1 = 0";
    }
  }

  @Override
  public void run() {
    final DbType type = DbType.getDatabaseType(emf);
    PartitionEntityManager pem = new PartitionEntityManager(emf) { };
    try {
      pem.begin();
      for (Map.Entry<Class<?>, List<String>> e : indexedColumns.entrySet()) {
        Class<?> clazz = e.getKey();
        String baseTable = PartitionDesignator.baseTable(clazz);
        Instant now = new Instant();
        long span = designator.getRollup(clazz).millis;
        Set<String> wanted = designator.getPartitionRange(clazz, now,
            now.plus(span * PARTITIONS_AHEAD));
        Set<String> existing = pem.getAllAvailablePartitions(clazz);
        for (String partition : wanted) {
          // Existing names come back upper-cased, which matches the upper-case base table and
          // digit suffix of the wanted names.
          if (existing.contains(partition)) {
            continue;
          }
          // Each name is checked before it is concatenated into DDL.
          DbUtil.checkSafeName(partition);
          LOG.info("Creating partition {}", partition);
          pem.executeUpdate(createTableSql(type, partition, baseTable));
          for (String column : e.getValue()) {
            DbUtil.checkSafeName(column);
            pem.executeUpdate("CREATE INDEX " + partition + "_" + column + "_IDX ON "
                + partition + " (" + column + ")");
          }
        }
      }
      pem.commit();
    } finally {
      pem.close();
    }
  }
}
