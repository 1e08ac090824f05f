/*
 * Turns a stored replication command's results into CSV text on a Writer. Both
 * generateReplicationReportCSV overloads look up the command by id and write nothing if it has
 * neither a result path nor result data. Otherwise they build a DistCpLogFetcher and write the
 * handler's header row. A CsvHandler then has its records pulled here in batches and turned into
 * rows by processRow, while a CsvWriter receives the fetcher, generator and writer and streams the
 * rows itself. generateHiveReportCSV instead writes straight from an ApiReplicationCommand's Hive
 * result, and handlers only add cells to the row from csv.currentRow().
 */
package com.wellerix.server.common;

import com.wellerix.api.model.ApiHiveReplicationError;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiHiveUDF;
import com.wellerix.api.model.ApiImpalaUDF;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationReportGenerator {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationReportGenerator.class);

  private CmfEntityManager em;
  private ServiceDataProvider sdp;

  public ReplicationReportGenerator(CmfEntityManager em, ServiceDataProvider sdp) {
    this.em = em;
    this.sdp = sdp;
  }

  public static class HdfsListingCsvHandler implements CsvWriter<InputPath> {
    @Override
    public void processHeader(CsvRow row) {
      row.addCell("type").addCell("size").addCell("pathname");
    }

    @Override
    public boolean processRow(InputPath data, CsvRow row) {
      // Cells are the entry type, its length as a long and its source path, and it always returns
      // true, so every listing entry becomes a row.
      row.addCell(data.getType().toString()).addCell(data.getLength().longValue()).addCell(data.getSourcePath());
      return true;
    }

    @Override
    public void writeCsv(DistCpLogFetcher logFetcher, CsvStreamGenerator csv, BufferedWriter bufferedWriter, long maxRecords) throws IOException {
      // Streaming is left to the fetcher, which is given this handler together with the generator,
      // the writer and the record limit.
      logFetcher.writeListingCsv(this, csv, bufferedWriter, maxRecords);
    }
  }

  public static class HdfsStatusCsvHandler implements CsvWriter<FileCopyStatus> {
    /**
     * A null filter, as set by the no-argument constructor, accepts every status.
     */
    private CopyStatus statusFilter;

    public HdfsStatusCsvHandler() {
      this(null);
    }

    public HdfsStatusCsvHandler(CopyStatus filter) {
      this.statusFilter = filter;
    }

    @Override
    public void processHeader(CsvRow row) {
      row.addCell("status").addCell("pathname").addCell("message");
    }

    @Override
    public boolean processRow(FileCopyStatus data, CsvRow row) {
      // A false return tells the caller to skip the row, so only entries whose status equals the
      // filter are written.
      if (statusFilter != null && data.getStatus() != statusFilter) {
        return false;
      }

      row.addCell(data.getStatus().toString()).addCell(data.getPath()).addCell(data.getMessage());
      return true;
    }

    @Override
    public void writeCsv(DistCpLogFetcher logFetcher, CsvStreamGenerator csv, BufferedWriter bufferedWriter, long maxRecords) throws IOException {
      logFetcher.writeStatusCsv(this, csv, bufferedWriter, maxRecords);
    }
  }

  public static class HdfsPerformanceCsvHandler implements CsvHandler<String> {
    /**
     * Chooses which performance data readPerfData returns in fetchRecords.
     */
    DistCpLogFetcher.PerfReportType reportType;

    public HdfsPerformanceCsvHandler(DistCpLogFetcher.PerfReportType reportType) {
      this.reportType = reportType;
    }

    @Override
    public void processHeader(CsvRow row) {
      row.addCell("Timestamp")
              .addCell("Host")
              .addCell("Bytes Copied")
              .addCell("Time Elapsed (ms)")
              .addCell("Files Copied")
              .addCell("Avg Throughput (KB/s)")
              .addCell("Last file (bytes)")
              .addCell("Last file time (ms)")
              .addCell("Last file throughput (KB/s)");
    }

    @Override
    public List<String> fetchRecords(DistCpLogFetcher logFetcher) throws IOException {
      return logFetcher.readPerfData(reportType);
    }

    @Override
    public boolean processRow(String data, CsvRow row) {
      // Each comma-separated field becomes one cell in order, with no quote handling, and
      // String.split drops trailing empty fields, so "a,b,," yields two cells.
      List<String> itemList = Arrays.asList(data.split(","));
      for (String item : itemList) {
        row.addCell(item);
      }
      return true;
    }
  }

  public static class HivePerformanceCsvHandler implements CsvHandler<String> {
    @Override
    public void processHeader(CsvRow row) {
      row.addCell("Timestamp")
              .addCell("Host")
              .addCell("TotalElapsedTimeSecs")
              .addCell("TotalTableCount")
              .addCell("TotalPartitionCount")
              .addCell("DbCount")
              .addCell("DbErrorCount")
              .addCell("TableCount")
              .addCell("TableErrorCount")
              .addCell("PartitionCount")
              .addCell("PartitionSkippedCount")
              .addCell("IndexCount")
              .addCell("IndexSkippedCount")
              .addCell("HiveFunctionCount")
              .addCell("ImpalaObjCount");
    }

    @Override
    public List<String> fetchRecords(DistCpLogFetcher logFetcher) throws IOException {
      return logFetcher.readHivePerfData();
    }

    @Override
    public boolean processRow(String data, CsvRow row) {
      // Same comma splitting as the HDFS performance handler, so the field count depends on the
      // data line, not on the fifteen header cells.
      List<String> itemList = Arrays.asList(data.split(","));
      for (String item : itemList) {
        row.addCell(item);
      }
      return true;
    }
  }

  public <T> void generateReplicationReportCSV(Long commandId, Writer writer, CsvHandler<T> handler, long maxRecords) throws IOException {
    BufferedWriter bufferedWriter = new BufferedWriter(writer);
    CsvStreamGenerator csv = new CsvStreamGenerator();
    DbCommand command;

    command = em.findCommand(commandId);
    // An unknown id fails here with a NullPointerException carrying the id.
    Preconditions.checkNotNull(command, "Command not found!, id=" + commandId);
    LOG.debug("Generating replication report for command with id ["+commandId+"].");

    // Returning before the header means the output stays completely empty when no results exist.
    if (StringUtils.isEmpty(command.getResultDataPath()) && command.getResultData() == null) {
      // Nothing to do, results aren't available.
      return;
    }

    DistCpLogFetcher logFetcher = new DistCpLogFetcher(sdp, command);

    // The header is always the first line written, before any record is fetched.
    handler.processHeader(csv.currentRow());
    csv.writeLine(bufferedWriter);

    final int FETCH_SIZE = 1000;
    int fetchCount = FETCH_SIZE;
    long fetchedRecords = 0;
    long offset = 0;

    // fetchCount starts at FETCH_SIZE so the loop runs at least once, and it stops after the first
    // batch smaller than 1000, e.g. batches of 1000 then 400 give two passes.
    while (fetchCount == FETCH_SIZE) {
      LOG.trace(new StringBuilder().append("Fetching records for offset [").append(offset).append("] and limit [").append(FETCH_SIZE).append("].").toString());
      List<T> records = handler.fetchRecords(logFetcher);
      LOG.trace("Records fetched successfully.");
      for (T data : records) {
        if (handler.processRow(data, csv.currentRow())) {
          csv.writeLine(bufferedWriter);
        }
      }
      // Flushing after each batch pushes rows to the underlying writer as they are produced
      // instead of at the end.
      bufferedWriter.flush();

      fetchCount = records.size();
      fetchedRecords += fetchCount;
      // A maxRecords of zero or less means no limit, and the limit counts fetched rather than
      // written records and is only checked per batch, so a limit of 1500 with full batches stops
      // after 2000.
      if (maxRecords > 0 && fetchedRecords >= maxRecords) {
        break;
      }

      offset += FETCH_SIZE;
    }

    LOG.debug("Replication report generated.");
  }

  public <T> void generateReplicationReportCSV(Long commandId, Writer writer, CsvWriter<T> handler, long maxRecords) throws IOException {
    BufferedWriter bufferedWriter = new BufferedWriter(writer);
    CsvStreamGenerator csv = new CsvStreamGenerator();
    DbCommand command;

    command = em.findCommand(commandId);
    Preconditions.checkNotNull(command, "Command not found!, id=" + commandId);
    LOG.debug("Generating replication report for command with id ["+commandId+"].");

    if (StringUtils.isEmpty(command.getResultDataPath()) && command.getResultData() == null) {
      // Nothing to do, results aren't available.
      LOG.debug("Can't create a DistCpLogFetcher if there is no command or there are no results yet");
      return;
    }

    DistCpLogFetcher logFetcher = new DistCpLogFetcher(sdp, command);

    handler.processHeader(csv.currentRow());
    csv.writeLine(bufferedWriter);
    // The header is flushed before control passes to the handler's own writing.
    bufferedWriter.flush();

    // A negative limit becomes Long.MAX_VALUE so writeCsv receives a positive bound, while zero is
    // passed through unchanged.
    if (maxRecords < 0) {
      maxRecords = Long.MAX_VALUE;
    }
    handler.writeCsv(logFetcher, csv, bufferedWriter, maxRecords);

    LOG.debug("Replication report generated.");
  }

  public void generateHiveReportCSV(ApiReplicationCommand command, Writer writer) throws IOException {
    // Without a Hive result nothing is written, not even the header.
    if (command.getHiveResult() == null) {
      return;
    }

    BufferedWriter bufferedWriter = new BufferedWriter(writer);
    CsvStreamGenerator csv = new CsvStreamGenerator();

    // These four columns are shared by every section below, so each row must fill exactly
    // database, type, name and message.
    csv.currentRow().addCell("database").addCell("type").addCell("name").addCell("message");
    csv.writeLine(bufferedWriter);

    List<ApiHiveReplicationError> errors = command.getHiveResult().getErrors();
    if (errors != null) {
      for(ApiHiveReplicationError err: errors) {
        CsvRow row = csv.currentRow();
        row.addCell(err.getDatabase())
                .addCell("ERROR");

        // A non-empty Impala UDF name takes precedence, otherwise the table name is used, each
        // prefixed with a marker so the name column shows the object kind.
        if (StringUtils.isNotEmpty(err.getImpalaUDF())) {
          row.addCell("<UDF> " + err.getImpalaUDF());
        } else {
          row.addCell("<table> " + err.getTableName());
        }

        row.addCell(err.getError());
        csv.writeLine(bufferedWriter);
      }
      bufferedWriter.flush();
    }

    // Sections follow a fixed order of errors, tables, Impala UDFs and Hive UDFs, a null list
    // skips its section, and each written section is flushed.
    List<ApiHiveTable> tables = command.getHiveResult().getTables();
    if (tables != null) {
      for(ApiHiveTable t: tables) {
        csv.currentRow().addCell(t.getDatabase())
                .addCell("table")
                .addCell(t.getTableName())
                .addCell("ok");
        csv.writeLine(bufferedWriter);
      }

      bufferedWriter.flush();
    }

    List<ApiImpalaUDF> impalaUDFs = command.getHiveResult().getImpalaUDFs();
    if (impalaUDFs != null) {
      for(ApiImpalaUDF udf: impalaUDFs) {
        csv.currentRow().addCell(udf.getDatabase())
                .addCell("UDF")
                .addCell(udf.getSignature())
                .addCell("ok");
        csv.writeLine(bufferedWriter);
      }

      bufferedWriter.flush();
    }

    List<ApiHiveUDF> hiveUDFs = command.getHiveResult().getHiveUDFs();
    if (hiveUDFs != null) {
      for(ApiHiveUDF udf: hiveUDFs) {
        csv.currentRow().addCell(udf.getDatabase())
                .addCell("HiveUDF")
                .addCell(udf.getSignature())
                .addCell("ok");
        csv.writeLine(bufferedWriter);
      }

      bufferedWriter.flush();
    }
  }

  /**
   * Used by the batching overload, which repeatedly calls fetchRecords and drives row writing
   * itself.
   */
  public interface CsvHandler<T> {
    public List<T> fetchRecords(DistCpLogFetcher logFetcher) throws IOException;
    public boolean processRow(T data, CsvRow row);
    public void processHeader(CsvRow row);
  }

  /**
   * Used by the other overload, where writeCsv does the fetching and writing and the caller only
   * writes the header.
   */
  public interface CsvWriter<T> {
    public boolean processRow(T data, CsvRow row);
    public void processHeader(CsvRow row);
    public void writeCsv(DistCpLogFetcher logFetcher, CsvStreamGenerator csv, BufferedWriter bufferedWriter, long maxRecords) throws IOException;
  }
}
