/*
 * Runs a SQL query over an in-memory SQLite database that it fills with rows fetched from a list
 * of sources. execute opens the connection, registers the sleep and clear_cache SQL functions,
 * creates every table, picks the tables whose names appear in the query text, and fetches those
 * tables from all sources in parallel. It then splits the query on unquoted semicolons and runs
 * each part in turn. Columns, rows, errors, logs and timing counters all collect in one result
 * object, which is returned. The connection is closed when execute returns, and the table set,
 * result and reload flag are never reset.
 */
package com.wellerix.syssql;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.Function;

public class SysSQLDriver {
  private static final Logger LOG = LoggerFactory.getLogger(SysSQLDriver.class);

  /**
   * Upper limit for the sleep() SQL function, compared in seconds, so 600.
   */
  private static final int MAX_SLEEP_MINUTES = 10;
  private static final int DEFAULT_QUERY_EXECUTION_TIMEOUT_SECONDS = 10;
  /**
   * fetchData waits at most twice this many seconds for all sources together.
   */
  private static final long DEFAULT_SOURCE_TIMEOUT_SECONDS = 10;

  static {
    try {
      // Loading the class registers the driver with DriverManager so the jdbc:sqlite URL resolves;
      // a failure is only logged, and the later getConnection call then throws.
      Class.forName("org.sqlite.JDBC");
    } catch (Exception e) {
      LOG.error("Could not load sqlite-jdbc.", e);
    }
  }

  private Connection connection;
  private final String query;
  /**
   * Table names found in the query text; filled once and reused whenever clear_cache forces a
   * refetch.
   */
  private final Set<String> tablesToFetch = Sets.newHashSet();
  /**
   * Shared by all subqueries: each SELECT appends its columns and rows here.
   */
  private final SysSQLResult result = new SysSQLResult();
  private final List<SysSQLSource> sources;
  private int queryExecutionTimeoutSeconds = DEFAULT_QUERY_EXECUTION_TIMEOUT_SECONDS;
  private long sourceTimeoutSeconds = DEFAULT_SOURCE_TIMEOUT_SECONDS;
  /**
   * Set by clear_cache() while a subquery runs and never cleared, so every later subquery in the
   * same run refetches its tables first.
   */
  private boolean forceReload = false;

  public SysSQLDriver(String query, List<SysSQLSource> sources) {
    this.query = query;
    this.sources = sources;
  }

  /**
   * cleanup runs in finally, so the connection is closed even when a step throws.
   */
  public SysSQLResult execute() throws SQLException, InterruptedException, ExecutionException, TimeoutException {
    try {
      LOG.debug("Executing: {}", query);
      return executeInternal();
    } finally {
      cleanup();
    }
  }

  private SysSQLResult executeInternal() throws SQLException, InterruptedException, ExecutionException, TimeoutException {
    Instant start = new Instant();
    // Order matters: the connection must exist before functions and tables are added, and tables
    // must exist before fetchData inserts rows.
    createTemporaryDb();
    registerCustomFunctions();
    createTables();
    determineTablesToFetch();
    fetchData();
    List<String> queries = parseQueryIntoMultiple(query);
    for (String subquery : queries) {
      // The flag is checked before each subquery, so clear_cache() takes effect for the next one.
      // For "select clear_cache(); select * from processes", the first part sets the flag, then
      // processes is emptied and refetched before the second runs.
      if (forceReload) {
        for (String table : tablesToFetch) {
          truncateTable(table);
        }
        fetchData();
      }
      executeQuery(subquery);
    }
    Duration duration = new Duration(start, new Instant());
    // Unlike incrCounter this overwrites; 1500 ms becomes 1.5.
    result.counters.put("query_duration_seconds", duration.getMillis() / 1000.0);
    return result;
  }

  void truncateTable(String table) throws SQLException {
    // Removes the rows but keeps the table so fetchData can refill it.
    connection.createStatement().executeUpdate("DELETE FROM " + table);
  }

  private void fetchData() throws InterruptedException, ExecutionException, SQLException {
    Instant start = new Instant();
    List<ListenableFuture<SysSQLSource.MultiTableFetchResult>> futures = Lists.newArrayList();
    // All sources are asked at once; their futures are then awaited in list order.
    for (SysSQLSource source : sources) {
      futures.add(source.getTableData(tablesToFetch));
    }
    incrCounter("remotes_total", (double) futures.size());
    // One deadline for all sources: each get waits only for the time left. With a 10-second source
    // timeout, a first source taking 15 s leaves the second at most 5 s; once the deadline passes,
    // only futures already done succeed.
    Instant deadline = start.plus(Duration.standardSeconds(sourceTimeoutSeconds * 2));
    int i = 0;
    for (ListenableFuture<SysSQLSource.MultiTableFetchResult> fut : futures) {
      try {
        long availableTime = Math.max(0L, new Duration(new Instant(), deadline).getMillis());
        SysSQLSource.MultiTableFetchResult s = fut.get(availableTime, TimeUnit.MILLISECONDS);
        insert(s);
      } catch (Exception e) {
        LOG.error("Failure in getting result from source: " + sources.get(i), e);
        result.logs.add(String.format("Failed to fetch tables %s from %s: %s",
            tablesToFetch, sources.get(i), e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        fut.cancel(false);
      }
      i++;
    }
    Duration duration = new Duration(start, new Instant());
    incrCounter("fetch_seconds", duration.getMillis() / 1000.0);
  }

  /**
   * SQL errors go into result.errors rather than being thrown, so later subqueries still run.
   */
  private void executeQuery(String query) throws SQLException {
    Instant start = new Instant();
    try {
      Statement stmt = connection.createStatement();
      stmt.setQueryTimeout(queryExecutionTimeoutSeconds);
      if (stmt.execute(query)) {
        ResultSet resultSet = stmt.getResultSet();
        Preconditions.checkState(resultSet != null);
        ResultSetMetaData meta = resultSet.getMetaData();
        // Only names beyond those already present are added: if an earlier SELECT had 2 columns
        // and this one has 3, only the third name is appended, and the first two are not checked
        // against the earlier names.
        for (int i = result.columns.size(); i < meta.getColumnCount(); i++) {
          result.columns.add(meta.getColumnName(i + 1));
        }
        int originalRowCount = result.data.size();
        boolean columnsAdded = false;
        while (resultSet.next()) {
          List<String> row = Lists.newArrayList();
          for (int i = 0; i < meta.getColumnCount(); i++) {
            Object o = resultSet.getObject(i + 1);
            // Values are kept as strings; SQL NULL stays a Java null.
            row.add(o == null ? null : o.toString());
            columnsAdded = true;
          }
          result.data.add(row);
        }
        // Set once any row with a column was read, not only when new columns appeared. Earlier
        // rows are padded with nulls to the header width, e.g. rows of 2 values get one null when
        // the header grows to 3; rows already at full width are left unchanged.
        if (columnsAdded) {
          for (int i = 0; i < originalRowCount; i++) {
            List<String> row = result.data.get(i);
            for (int j = row.size(); j < result.columns.size(); j++) {
              row.add(null);
            }
          }
        }
      } else {
        LOG.debug("Update count: {}", stmt.getUpdateCount());
      }
    } catch (SQLException sqle) {
      LOG.info("Encountered sql exception on query: {}", query, sqle);
      result.errors.add("SQL Exception: " + sqle.getMessage());
    }
    Duration elapsed = new Duration(start, new Instant());
    incrCounter("execute_query", elapsed.getMillis() / 1000.0);
  }

  /**
   * Splits the query on semicolons that are outside of quotes; a backslash
   * causes the following character to be ignored.
   */
  @VisibleForTesting
  static List<String> parseQueryIntoMultiple(String q) {
    // Walks by code point so a surrogate pair is handled as one character.
    int offset = 0;
    int startOfCurrentQuery = 0;
    int len = q.length();
    boolean skipNext = false;
    // Holds the opening quote while inside a quoted span; only the same character closes it, so a
    // ' inside double quotes doesn't end the quote.
    Integer quoting = null;
    List<String> ret = Lists.newArrayList();
    while (offset < len) {
      int cur = q.codePointAt(offset);
      if (!skipNext) {
        switch (cur) {
        case '`':
        case '\'':
        case '"':
          if (quoting == null) {
            quoting = cur;
          } else if (quoting == cur) {
            quoting = null;
          }
          break;
        // The next code point is skipped even inside quotes, so \; does not split and \' does not
        // open or close a quote; the backslash stays in the output.
        case '\\':
          skipNext = true;
          break;
        case ';':
          if (quoting == null) {
            // The semicolon is dropped and empty pieces are kept: "a;;b" gives "a", "", "b".
            ret.add(q.substring(startOfCurrentQuery, offset));
            startOfCurrentQuery = offset + 1;
          }
        default:
          break;
        }
      } else {
        skipNext = false;
      }
      offset += Character.charCount(cur);
    }
    Preconditions.checkState(offset == len);
    // A trailing semicolon leaves nothing to add, so "a;" gives just "a", and an empty query gives
    // an empty list.
    if (startOfCurrentQuery < offset) {
      ret.add(q.substring(startOfCurrentQuery, offset));
    }
    return ret;
  }

  private void insert(SysSQLSource.MultiTableFetchResult s) throws SQLException {
    for (SysSQLSource.SingleTableFetchResult res : s.tables) {
      insert(res);
      updateCounters(res.counters);
      for (String log : res.logs) {
        // Each log line is prefixed with the source, as "source:message".
        result.logs.add(String.format("%s:%s", s.source, log));
      }
    }
    updateCounters(s.counters);
  }

  /**
   * Sums into any existing value, starting from 0.0, so the same counter from several sources or
   * tables adds up.
   */
  private void incrCounter(String name, Double value) {
    Double current = result.counters.get(name);
    if (current == null) {
      current = 0.0;
    }
    current += value;
    result.counters.put(name, current);
  }

  private void updateCounters(Map<String, Double> counters) {
    for (Map.Entry<String, Double> counter : counters.entrySet()) {
      incrCounter(counter.getKey(), counter.getValue());
    }
  }

  private void insert(SysSQLSource.SingleTableFetchResult s) throws SQLException {
    // The enum constant is found from the upper-cased table name; an unknown name makes valueOf
    // throw, which fetchData records as that source's failure. Values bind by position, so each
    // row must follow the table's column order.
    PreparedStatement stmt = connection.prepareStatement(SysSQLTable.valueOf(s.table.toUpperCase()).getInsertStatement());
    for (List<Object> row : s.data) {
      int i = 1;
      for (Object val : row) {
        stmt.setObject(i++, val);
      }
      stmt.addBatch();
    }
    // All rows of one table go to the database in a single batch.
    stmt.executeBatch();
  }

  private void determineTablesToFetch() {
    for (SysSQLTable table : SysSQLTable.values()) {
      // A plain substring test on the lower-cased query, so a name inside a string literal or a
      // longer word also causes a fetch.
      if (query.toLowerCase().contains(table.getName().toLowerCase())) {
        tablesToFetch.add(table.getName());
      }
    }
  }

  private void createTables() throws SQLException {
    // Every table is created whatever the query names, so a table that was not fetched is still
    // there, just empty.
    Statement stmt = connection.createStatement();
    for (SysSQLTable table : SysSQLTable.values()) {
      stmt.execute(table.getCreation());
    }
  }

  void cleanup() {
    // Does nothing if no connection was opened; close errors are logged, not thrown.
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        LOG.error("Failed to cleanup.", e);
      }
    }
  }

  private void createTemporaryDb() throws SQLException {
    connection = DriverManager.getConnection("jdbc:sqlite::memory:");
  }

  private void registerCustomFunctions() throws SQLException {
    // Functions are registered on this connection only, so each run registers them again.
    Function.create(connection, "sleep", new Function() {
      @Override
      protected void xFunc() throws SQLException {
        int numArgs = args();
        if (numArgs != 1) {
          throw new SQLException("Wrong number of arguments to sleep(seconds) function.");
        }
        double duration = super.value_double(0);
        if (duration > Duration.standardMinutes(MAX_SLEEP_MINUTES).getStandardSeconds()) {
          throw new SQLException("May sleep a maximum of 10 minutes");
        }
        try {
          // Fractional seconds are allowed: 0.25 sleeps 250 ms.
          Thread.sleep((long) (duration * 1000.0));
        } catch (InterruptedException e) {
          Thread.interrupted();
        }
      }
    });
    Function.create(connection, "clear_cache", new Function() {
      @Override
      protected void xFunc() throws SQLException {
        int numArgs = args();
        if (numArgs != 0) {
          throw new SQLException("Wrong number of arguments to clear_cache() function.");
        }
        // Writes the driver's own field; fetchData runs before the next subquery, not during this
        // one.
        forceReload = true;
      }
    });
  }

  public int getQueryExecutionTimeoutSeconds() {
    return queryExecutionTimeoutSeconds;
  }

  public void setQueryExecutionTimeoutSeconds(int queryExecutionTimeoutSeconds) {
    // Applied through setQueryTimeout to each subquery, so it must be set before execute.
    this.queryExecutionTimeoutSeconds = queryExecutionTimeoutSeconds;
  }

  public long getSourceTimeoutSeconds() {
    return sourceTimeoutSeconds;
  }

  public void setSourceTimeoutSeconds(long sourceTimeoutSeconds) {
    // Must be set before execute; the fetch deadline is twice this value.
    this.sourceTimeoutSeconds = sourceTimeoutSeconds;
  }
}
