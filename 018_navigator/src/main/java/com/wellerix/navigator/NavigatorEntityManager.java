/*
 * Stores and reads HDFS, HBase, Hive and Impala audit events kept in time-partitioned tables, and
 * also keeps activity records and per-service last poll times through JPA. Writes go through
 * persistWithJdbc, which takes the column list from the first event's type, sends each event to
 * the partition named by its event time, and batches raw JDBC inserts per partition. Reads go
 * through buildAuditQuery, which derives a time range from EVENT_TIME parts, keeps the existing
 * partitions in that range, and joins one SELECT per partition with UNION ALL. The typed query
 * methods bind the parameters and turn rows into response events. The dbType fixed at construction
 * decides Oracle clob wrapping and the SQL for offset and limit.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.HBaseQAEResponse;
import com.wellerix.navigator.ipc.HdfsQAEResponse;
import com.wellerix.navigator.ipc.HiveQAEResponse;
import com.wellerix.navigator.ipc.ImpalaQAEResponse;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryOrdering;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.navigator.model.DbActivityAudit;
import com.wellerix.navigator.model.DbActivityLastPollTime;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends PartitionEntityManager to include Navigator specific audit tables.
 */
@SuppressWarnings("unchecked")
public class NavigatorEntityManager extends PartitionEntityManager {

  private static Logger LOG =
      LoggerFactory.getLogger(NavigatorEntityManager.class);

  /**
   * Used only for the warning about a missing partition in persistWithJdbc, wrapping LOG with a
   * 30-minute duration.
   */
  private static ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Clob columns, which are selected differently on Oracle.
   */
  private static final Set<Enum<?>> CLOB_ENUMS = ImmutableSet.<Enum<?>>of(
      DbHdfsAuditEvent.HdfsAuditCols.SRC,
      DbHdfsAuditEvent.HdfsAuditCols.DEST,
      DbHiveAuditEvent.HiveAuditCols.OPERATION_TEXT,
      DbHiveAuditEvent.HiveAuditCols.RESOURCE_PATH,
      DbImpalaAuditEvent.ImpalaAuditCols.OPERATION_TEXT
  );

  /**
   * Derived from dbType; it builds the partition insert SQL and the offset/limit clause.
   */
  private final DatabaseHandler dbHandler;
  /**
   * Rows added to one partition's statement before that batch is executed. It is used as a
   * modulus, so it must not be zero.
   */
  private final int batchSize;
  private final DbType dbType;
  /**
   * Maps an event class and a time, or a time range, to partition table names.
   */
  private final PartitionDesignator partitionDesignator;

  /**
   * Plain enum names in declaration order, so the insert statement lists its columns in that
   * order.
   */
  private List<String> getColumnsForInsertQuery(Enum[] enums) {
    List<String> retList = Lists.newArrayListWithCapacity(enums.length);
    for (Enum e : enums) {
      retList.add(e.name());
    }

    return retList;
  }

  /**
   * Keeps the enum order so that, after the leading ID, each result row lines up with the columns
   * array. For example, on Oracle the HDFS SRC column becomes TO_CLOB(SRC), while other databases
   * and non-clob columns use the bare name.
   */
  private List<String> getColumnsForSelectQuery(Enum[] enums) {
    List<String> retList = Lists.newArrayListWithCapacity(enums.length);
    for (Enum e : enums) {
      if (this.dbType.isOracle() && CLOB_ENUMS.contains(e)) {
        // On Oracle, clob columns are wrapped in TO_CLOB.
        retList.add(String.format("TO_CLOB(%s)", e.name()));
      } else {
        retList.add(e.name());
      }
    }

    return retList;
  }

  /**
   * Uses a batch size of 1000 and a new PartitionDesignator.
   */
  public NavigatorEntityManager(EntityManagerFactory emf) {
    this(emf, 1000, new PartitionDesignator());
  }

  public NavigatorEntityManager(EntityManagerFactory emf, PartitionDesignator partitionDesignator) {
    this(emf, 1000, partitionDesignator);
  }

  public NavigatorEntityManager(EntityManagerFactory emf,
      int batchSize, PartitionDesignator partitionDesignator) {
    super(emf);
    // Detected once from the factory. Every later choice of SQL dialect rests on this value.
    this.dbType = DbType.getDatabaseType(emf);
    this.dbHandler = this.dbType.getDbHandler();
    this.batchSize = batchSize;
    this.partitionDesignator = partitionDesignator;
  }

  /** Runs the given work on the underlying Hibernate session. */
  void doWork(Work work) {
    em.unwrap(Session.class).doWork(work);
  }

  /**
   * Insert provided events in a batch using JDBC directly.
   */
  public void persistWithJdbc(final List<? extends NavigatorAuditEvent> events) {
    // Returns before any database access.
    if (events.isEmpty()) {
      // Nothing to do because the list is empty
      return;
    }

    // Use first element to get runtime type.  The list is expected to be
    // homogeneous.
    final NavigatorAuditEvent navigatorAuditEvent = events.get(0);
    // Only the first event decides the table, the partition naming and the insert columns for the
    // whole list.
    final Class<?> clazz;
    final List<String> tableCols;

    if (navigatorAuditEvent instanceof DbHdfsAuditEvent) {
      clazz = DbHdfsAuditEvent.class;
      tableCols = getColumnsForInsertQuery(DbHdfsAuditEvent.HdfsAuditCols.values());
    } else if (navigatorAuditEvent instanceof DbHBaseAuditEvent) {
      clazz = DbHBaseAuditEvent.class;
      tableCols = getColumnsForInsertQuery(DbHBaseAuditEvent.HBaseAuditCols.values());
    } else if (navigatorAuditEvent instanceof DbHiveAuditEvent) {
      clazz = DbHiveAuditEvent.class;
      tableCols = getColumnsForInsertQuery(DbHiveAuditEvent.HiveAuditCols.values());
    } else if (navigatorAuditEvent instanceof DbImpalaAuditEvent) {
      clazz = DbImpalaAuditEvent.class;
      tableCols = getColumnsForInsertQuery(DbImpalaAuditEvent.ImpalaAuditCols.values());
    } else {
      // Any other event type fails before any SQL is prepared.
      throw new RuntimeException("Unrecognized Audit event: " + navigatorAuditEvent.getClass().getName());
    }

    // Base table name, which getInsertSql combines with each partition name.
    final String baseTable = DatabaseManager.classToTable(clazz);

    doWork(new Work() {

      @Override
      public void execute(Connection connection) throws SQLException {
        // One prepared statement per partition, created lazily, each paired with the number of
        // rows added to it.
        Map<String, StatementAndCount> partitionStmts = Maps.newHashMap();
        // Fetched once per call rather than once per event.
        Set<String> availablePartitions = getAllAvailablePartitions(clazz);
        try {
          for (NavigatorAuditEvent ev : events) {

            Instant eventTime = ev.getEventTime();
            String partition = partitionDesignator.getPartitionName(clazz, eventTime);
            // An event whose partition does not exist is dropped with a warning, and the rest of
            // the list is still inserted.
            if (!availablePartitions.contains(partition)) {
              THROTTLED_LOG.warn("Attempted to insert data for time {} into a partition that does not exist: {}",
                  new Object[]{eventTime, partition});

              // we'll just skip this event
              continue;
            }

            // The statement is prepared on the first event for a partition and reused for the
            // later ones.
            if (partitionStmts.get(partition) == null) {
              StatementAndCount partitionStmt =
                  new StatementAndCount(connection.prepareStatement(
                          dbHandler.getInsertSql(baseTable, partition, tableCols)));
              partitionStmts.put(partition, partitionStmt);
            }

            StatementAndCount stmtAndCount = partitionStmts.get(partition);
            PreparedStatement partitionStmt = stmtAndCount.getStatement();

            setStatementArgs(partitionStmt, ev);

            partitionStmt.addBatch();

            stmtAndCount.increment();

            // With batchSize 1000 and 2500 events for one partition, batches run at counts 1000
            // and 2000. The last 500 rows wait for the final loop.
            if (stmtAndCount.getCount() % batchSize == 0) {
              LOG.trace("Inserted a batch of {} into partition {}",
                  batchSize, partition);

              partitionStmt.executeBatch();
            }
          }

          /* Finalize the remaining prepared statements. */
          for (Map.Entry<String, StatementAndCount> e : partitionStmts.entrySet()) {
            // A count that is an exact multiple was already flushed in the loop. For example, a
            // count of 2000 skips this, and a count of 2500 executes the pending 500.
            if (e.getValue().getCount() % batchSize != 0) {
              String partition = e.getKey();
              LOG.trace("Inserted a batch of {} into partition {}",
                  e.getValue().getCount() % batchSize, partition);

              e.getValue().getStatement().executeBatch();
            }
          }
        } finally {
          // Runs even when prepareStatement or executeBatch throws, so every statement created so
          // far gets closed.
          for (StatementAndCount stmt : partitionStmts.values()) {
            stmt.getStatement().close();
          }
        }
      }
    });
  }

  /**
   * Picks the bindParams of the event's runtime type, which fills the placeholders of the insert
   * statement.
   */
  private void setStatementArgs(PreparedStatement stmt, NavigatorAuditEvent ev)
      throws SQLException {
    if (ev instanceof DbHdfsAuditEvent) {
      DbHdfsAuditEvent.HdfsAuditCols.bindParams(stmt,
          (DbHdfsAuditEvent) ev);
    } else if (ev instanceof DbHBaseAuditEvent) {
      DbHBaseAuditEvent.HBaseAuditCols.bindParams(stmt,
          (DbHBaseAuditEvent) ev);
    } else if (ev instanceof DbHiveAuditEvent) {
      DbHiveAuditEvent.HiveAuditCols.bindParams(stmt,
          (DbHiveAuditEvent) ev);
    } else if (ev instanceof DbImpalaAuditEvent) {
      DbImpalaAuditEvent.ImpalaAuditCols.bindParams(stmt,
          (DbImpalaAuditEvent) ev);
    }
  }

  /* Generated SQL together with the number of partitions it spans. */
  static class NavigatorQuery {
    /**
     * The full SQL, one parenthesised SELECT per partition when more than one partition is used.
     */
    final String sql;
    /**
     * Equals the number of SELECTs joined in sql.
     */
    final int partitionCount;

    NavigatorQuery(String sql, int partitionCount) {
      this.sql = sql;
      this.partitionCount = partitionCount;
    }
  }

  /**
   * Build an audit query, or return null if no such query can be constructed.
   */
  public NavigatorQuery buildAuditQuery(Class<?> clazz, Enum[] columns,
      QAERequest request, boolean useArgNames, boolean addOffsetLimit) {

    // useArgNames chooses named :argN placeholders over positional ones. With named ones, the same
    // names repeat in every partition's SELECT, so one value per part is enough. addOffsetLimit
    // asks dbHandler to append the database's paging clause.
    List<String> tableCols = getColumnsForSelectQuery(columns);
    List<QueryPart> queryParts = request.getParts();

    /* Handle parts */
    Instant start = new Instant(0);
    // Without an EVENT_TIME part, the range runs from epoch 0 to the current time.
    Instant end = new Instant();

    /* infer start and end ranges */
    for (QueryPart part : queryParts) {
      if (part.getAttribute() == Attribute.EVENT_TIME) {
        Instant instant = (Instant) coerceValue(part);
        // An LT or LTE part sets end directly. Otherwise a zero start means no EVENT_TIME part has
        // been seen yet; the first one becomes the
        // start. A later earlier instant pushes the old start to end, a later one replaces end.
        // With parts at 500 and 200, start ends at 200 and end at 500. With only one lower-bound
        // part, end stays at the current time. More than two parts can overwrite end, so only the
        // first two reliably bound the range.
        if (part.getCompareType() == CompareType.LT
            || part.getCompareType() == CompareType.LTE) {
          end = instant;
        } else if (start.getMillis() == 0) {
          start = instant;
        } else if (start.isAfter(instant)) {
          end = start;
          start = instant;
        } else {
          end = instant;
        }
      }
    }

    /* Enumerate all of the partitions between the start and end times. */
    Set<String> partitions = null;
    // Every partition between start and end, which filterUnavailablePartitions then cuts to those
    // that exist.
    partitions = partitionDesignator.getPartitionRange(clazz, start, end);

    /* Remove unavailable partitions from the total partition list */
    partitions = filterUnavailablePartitions(clazz, partitions);

    // Callers treat null as an empty result.
    if (partitions.isEmpty()) {
      /* No partitions, no results. */
      return null;
    }

    String tableColsStr = Joiner.on(",").join(tableCols);

    /* Build the necessary query to extract data */
    StringBuilder builder = new StringBuilder();
    int i = 0;
    for (String partition : partitions) {

      if (i != 0) {
        builder.append(" UNION ALL ");
      }

      // A single partition gives a bare SELECT. Several partitions get parentheses so that the
      // ORDER BY below sorts the whole union.
      if (partitions.size() > 1) {
        builder.append("(");
      }

      builder.append("SELECT ID, ").append(tableColsStr);
      builder.append(" FROM ").append(partition).append(" a");
      builder.append(" WHERE 1 = 1"); // Let us add ANDs without checking

      // Restarts at 0 for each partition. With 3 parts and 2 partitions, :arg0, :arg1 and :arg2
      // each appear twice, so the caller's one loop of setParameter covers both SELECTs.
      int argN = 0;
      for (QueryPart p : queryParts) {
        Attribute attribute = p.getAttribute();
        String attributeName = attribute(attribute);
        Object value = p.getValue();
        CompareType compareType = p.getCompareType();
        // A USERNAME EQ part at index 0 gives " AND (a.USERNAME =  :arg0 ", which is closed below.
        String predicate = String.format(
            " AND (a.%s %s %s ",
            attributeName, compareType(compareType),
            useArgNames ? " :arg" + argN++ : " ? "
        );
        builder.append(predicate);

        // A null or empty value also matches rows where the column is null, or not null for NE.
        // For example, SOURCE NE "" adds "or SRC is not null". This check uses the bare column
        // name without the a. prefix.
        if (value == null || value.toString().isEmpty()) {
          String nullCheck = String.format("or %s is %s null",
              attributeName, compareType == CompareType.NE ? "not" : "");
          builder.append(nullCheck);
        }
        builder.append(")");
      }

      if (partitions.size() > 1) {
        builder.append(")");
      }

      i++;
    }

    // Now add the order by clause
    builder.append(" ORDER BY ");

    // Sorts with the same attribute-to-column mapping as the WHERE clauses, falling back to newest
    // event first.
    QueryOrdering orderBy = request.getOrderBy();
    if (orderBy != null) {
      builder.append(attribute(orderBy.getAttribute()))
          .append(" ").append(orderBy.getAscending() ? "ASC" : "DESC");
    } else {
      /* Default ordering */
      builder.append(" EVENT_TIME DESC");
    }

    // Add the offset limit clause
    String sql = builder.toString();
    // The Query overload passes false here and uses JPA paging instead.
    if (addOffsetLimit) {
      sql = this.dbHandler.addOffsetLimitClause(sql,
          request.getOffset(), request.getLimit());
    }
    return new NavigatorQuery(sql, partitions.size());
  }

  /**
   * Builds with named arguments and no SQL paging, then applies the offset and limit through
   * setFirstResult and setMaxResults. Returns null when no partition exists.
   */
  public Query buildAuditQuery(Class<?> clazz, Enum[] columns, QAERequest request) {
    NavigatorQuery navQuery = buildAuditQuery(clazz, columns, request, true, false);
    if (navQuery == null) {
      return null;
    }

    // A native query whose results come back as Object[] rows: ID first, then the columns in enum
    // order.
    Query query = em.createNativeQuery(navQuery.sql);

    /* Bind parameters */
    List<QueryPart> queryParts = request.getParts();
    // Index j matches argN because both walk request.getParts() in order. The raw part values are
    // bound, not the values from coerceValue.
    for (int j = 0; j < queryParts.size(); j++) {
      query.setParameter("arg" + j, queryParts.get(j).getValue());
    }

    /* Give the query a start and end */
    query.setFirstResult(request.getOffset());
    query.setMaxResults(request.getLimit());
    return query;
  }

  /**
   * With no partitions the response gets an empty list. Otherwise each row is turned into an event
   * by HdfsAuditCols.buildAuditEvent, keeping the SQL order.
   */
  public HdfsQAEResponse queryHdfsAudits(QAERequest request) {
    Query query = buildAuditQuery(DbHdfsAuditEvent.class,
        DbHdfsAuditEvent.HdfsAuditCols.values(), request);

    HdfsQAEResponse response = new HdfsQAEResponse();
    if (query == null) {
      response.setHdfsAudits(Collections.<AvroHdfsAuditEvent>emptyList());
      return response;
    }

    List<Object[]> results = (List<Object[]>) query.getResultList();
    response.setHdfsAudits(
        Lists.<AvroHdfsAuditEvent>newArrayListWithExpectedSize(results.size()));
    for (Object[] o : results) {
      AvroHdfsAuditEvent ev = DbHdfsAuditEvent.HdfsAuditCols.buildAuditEvent(o);
      response.getHdfsAudits().add(ev);
    }
    return response;
  }

  /**
   * Follows the same path as queryHdfsAudits, using the HBase table and HBaseAuditCols.
   */
  public HBaseQAEResponse queryHBaseAudits(QAERequest request) {
    Query query = buildAuditQuery(DbHBaseAuditEvent.class,
        DbHBaseAuditEvent.HBaseAuditCols.values(), request);

    HBaseQAEResponse response = new HBaseQAEResponse();
    if (query == null) {
      response.setHbaseAudits(Collections.<AvroHBaseAuditEvent>emptyList());
      return response;
    }

    List<Object[]> results = (List<Object[]>) query.getResultList();
    response.setHbaseAudits(
        Lists.<AvroHBaseAuditEvent>newArrayListWithExpectedSize(results.size()));
    for (Object[] o : results) {
      AvroHBaseAuditEvent ev = DbHBaseAuditEvent.HBaseAuditCols.buildAuditEvent(o);
      response.getHbaseAudits().add(ev);
    }
    return response;
  }


  /**
   * Follows the same path as queryHdfsAudits, using the Hive table, whose clob columns are
   * OPERATION_TEXT and RESOURCE_PATH.
   */
  public HiveQAEResponse queryHiveAudits(QAERequest request) {
    Query query = buildAuditQuery(DbHiveAuditEvent.class,
        DbHiveAuditEvent.HiveAuditCols.values(), request);

    HiveQAEResponse response = new HiveQAEResponse();
    if (query == null) {
      response.setHiveAudits(Collections.<AvroHiveAuditEvent>emptyList());
      return response;
    }

    List<Object[]> results = (List<Object[]>) query.getResultList();
    response.setHiveAudits(
        Lists.<AvroHiveAuditEvent>newArrayListWithExpectedSize(results.size()));
    for (Object[] o : results) {
      AvroHiveAuditEvent ev = DbHiveAuditEvent.HiveAuditCols.buildAuditEvent(o);
      response.getHiveAudits().add(ev);
    }
    return response;
  }

  /**
   * Follows the same path as queryHdfsAudits, using the Impala table.
   */
  public ImpalaQAEResponse queryImpalaAudits(QAERequest request) {
    Query query = buildAuditQuery(DbImpalaAuditEvent.class,
        DbImpalaAuditEvent.ImpalaAuditCols.values(), request);

    ImpalaQAEResponse response = new ImpalaQAEResponse();
    if (query == null) {
      response.setImpalaAudits(Collections.<AvroImpalaAuditEvent>emptyList());
      return response;
    }

    List<Object[]> results = (List<Object[]>) query.getResultList();
    response.setImpalaAudits(
        Lists.<AvroImpalaAuditEvent>newArrayListWithExpectedSize(results.size()));
    for (Object[] o : results) {
      AvroImpalaAuditEvent ev = DbImpalaAuditEvent.ImpalaAuditCols.buildAuditEvent(o);
      response.getImpalaAudits().add(ev);
    }
    return response;
  }

  /**
   * Matches on activityId alone. getOnlyElement returns null for no match and throws
   * IllegalArgumentException if more than one row matches.
   */
  public DbActivityAudit findNonLeafActivityByName(String name) {
    TypedQuery<DbActivityAudit> query = em.createQuery(
        String.format("SELECT act FROM %s act WHERE act.activityId = :actId",
            DbActivityAudit.class.getName()), DbActivityAudit.class);
    query.setParameter("actId", name);
    return Iterables.getOnlyElement(query.getResultList(), null);
  }

  /**
   * A null token needs "is null", because "= null" matches no row in SQL. For the same reason, :dt
   * is bound only when the token is present.
   */
  public DbActivityAudit findActivityByName(String name, String delegationTokenId) {
    TypedQuery<DbActivityAudit> query = em.createQuery(
        String.format("SELECT act FROM %s act WHERE act.activityId = :actId and act.delegationTokenId %s",
             DbActivityAudit.class.getName(),
             delegationTokenId == null ? "is null" : "= :dt"),
        DbActivityAudit.class);
    query.setParameter("actId", name);
    if (delegationTokenId != null) {
      query.setParameter("dt", delegationTokenId);
    }
    return Iterables.getOnlyElement(query.getResultList(), null);
  }

  public void persistActivity(DbActivityAudit activity) {
    em.persist(activity);
  }


  /**
   * At most one row per service name is expected. None gives null, and more than one throws.
   */
  public DbActivityLastPollTime findLastPollTime(String service) {
    TypedQuery<DbActivityLastPollTime> query = em.createQuery(
        String.format("SELECT alpt FROM %s alpt WHERE alpt.serviceName = :service",
            DbActivityLastPollTime.class.getName()), DbActivityLastPollTime.class);
    query.setParameter("service", service);
    return Iterables.getOnlyElement(query.getResultList(), null);
  }

  /**
   * Updates the managed entity in place when one is found, or creates and persists a new one for
   * the service otherwise.
   */
  public void updateLastPollTime(String service, Instant ts) {
    DbActivityLastPollTime lastPollTime = findLastPollTime(service);
    if (lastPollTime == null) {
      lastPollTime = new DbActivityLastPollTime();
      lastPollTime.setServiceName(service);
    }
    lastPollTime.setPollTime(ts);
    em.persist(lastPollTime);
  }

  /**
   * A bulk JPQL delete that includes activities beginning exactly at the cutoff and returns the
   * deleted count. Entities already loaded in em are not updated by it.
   */
  public int deleteActivitiesOlderThan(Instant cutoff) {
    Query query =
        em.createQuery(String.format("DELETE from %s act WHERE act.begin <= :cutoff",
                             DbActivityAudit.class.getName()));
    query.setParameter("cutoff", cutoff);
    return query.executeUpdate();
  }

  /**
   * buildAuditQuery calls this only for EVENT_TIME parts, turning the value into a Joda Instant.
   * The other listed attributes pass through unchanged. IMPERSONATOR and any other attribute not
   * listed throw.
   */
  private Object coerceValue(QueryPart queryPart) {
    switch(queryPart.getAttribute()) {
    case ALLOWED:
    case DESTINATION:
    case SOURCE:
    case IP_ADDRESS:
    case USERNAME:
    case OPERATION:
    case FAMILY:
    case SERVICE_NAME:
    case QUALIFIER:
    case TABLE_NAME:
    case DATABASE_NAME:
    case RESOURCE_PATH:
    case OPERATION_TEXT:
    case OBJECT_TYPE:
      return queryPart.getValue();
    case EVENT_TIME:
      return new Instant(queryPart.getValue());
    default:
      throw new IllegalArgumentException("Unrecognized attribute: " +
          queryPart.getAttribute());
    }
  }

  /**
   * Column names used in both the WHERE predicates and the ORDER BY. Only DESTINATION, SOURCE and
   * IP_ADDRESS differ from the attribute name.
   */
  private String attribute(Attribute attribute) {
    switch(attribute) {
    case DESTINATION:
      return "DEST";
    case SOURCE:
      return "SRC";
    case IP_ADDRESS:
      return "IP_ADDR";
    case USERNAME:
      return "USERNAME";
    case OPERATION:
      return "OPERATION";
    case FAMILY:
      return "FAMILY";
    case SERVICE_NAME:
      return "SERVICE_NAME";
    case QUALIFIER:
      return "QUALIFIER";
    case TABLE_NAME:
      return "TABLE_NAME";
    case DATABASE_NAME:
      return "DATABASE_NAME";
    case RESOURCE_PATH:
      return "RESOURCE_PATH";
    case OPERATION_TEXT:
      return "OPERATION_TEXT";
    case OBJECT_TYPE:
      return "OBJECT_TYPE";
    case ALLOWED:
      return "ALLOWED";
    case EVENT_TIME:
      return "EVENT_TIME";
    case IMPERSONATOR:
      return "IMPERSONATOR";
    default:
      throw new IllegalArgumentException("Unrecognized attribute: " + attribute);
    }
  }

  /**
   * SQL operator placed between the column and its placeholder. NE becomes !=, and it is also the
   * only type that turns the null check into "is not null".
   */
  private String compareType(CompareType compareType) {
    switch(compareType) {
    case EQ:
      return "=";
    case GT:
      return ">";
    case LT:
      return "<";
    case GTE:
      return ">=";
    case LTE:
      return "<=";
    case LIKE:
      return "LIKE";
    case NOTLIKE:
      return "NOT LIKE";
    case NE:
      return "!=";
    default:
      throw new IllegalArgumentException("Unexpected comparison type: " + compareType);
    }
  }
}
