/*
 * Reads the logs that a finished HDFS or Hive replication command left on HDFS. The constructor
 * parses the command's result data, which is either inline bytes or a local file, to find the
 * DistCp log directory and the HDFS service. From these it derives the listing, status and perf
 * paths and then builds an HDFS client. Each public read or write method wraps an inner Callable:
 * an Avro page reader, an Avro-to-CSV writer, or a perf text-line reader. It runs that Callable
 * through the client's runTask, blocks on the future and unwraps IOException from
 * ExecutionException. Each task opens its own FileSystem and closes it, unless testFs was
 * supplied, in which case that one instance is used and never closed.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.Path;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveCmdWork;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.wellerix.server.common.CsvStreamGenerator;
import com.wellerix.server.common.ReplicationReportGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches DistCp logs from HDFS depending on whether the command was HDFS replication or Hive replication
 * and returns them.
 * The caller must know the type of DistCpLog in order to call the right read function.
 */
public class DistCpLogFetcher {
  private static Logger LOG = LoggerFactory.getLogger(DistCpLogFetcher.class);
  /**
   * Wraps LOG with a 15-minute duration; used for the missing-log-path notice and client-creation
   * failures, which can recur for every fetcher built.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Upper bound on a page in readContents: a requested limit of 5000 becomes 1000, while 20 stays
   * 20.
   */
  private static final int MAX_LIMIT = 1000;
  /**
   * Compiled as a regex and matched against whole file names in the Hive perf directory, so the
   * dot here matches any single character.
   */
  private static final String HIVE_PERF_LOG_FILE_NAME = "perfLogHiveImport.log";
  /**
   * Matched with matches(), so the whole file name must fit: "perfData-0.log" matches with the
   * group capturing "-0.", while "perfData-0.log.bak" does not.
   */
  private static final String HDFS_PERF_LOG_FILE_PATTERN = "perfData(.*)log";

  /**
   * SUMMARY_PERF keeps only the last line of each perf file; FULL_PERF keeps every line.
   */
  public enum PerfReportType {
    FULL_PERF,
    SUMMARY_PERF
  };

  private final GenericServiceCdhClient hdfsClient;
  /**
   * Null when the result data had no logPath; readListing and readStatus then return an empty list
   * instead of touching HDFS.
   */
  private final String listingPath;
  private final String statusPath;
  /**
   * The DistCp log directory itself, which is listed for files matching
   * HDFS_PERF_LOG_FILE_PATTERN; it may be null.
   */
  private final String hdfsPerfLogPath;
  private final String hivePerfLogPath;
  private final DbCommand command;
  /**
   * Stays null if the HDFS process user name cannot be parsed from the service configs.
   */
  private String user = null;
  /**
   * When non-null, every task reads from this FileSystem instead of creating and closing its own.
   */
  private final FileSystem testFs;

  /**
   * Creates a new log fetcher for the DistCp command.
   *
   * @param serviceDataProvider SDP instance.
   * @param distCp DistCp command from which to fetch log files.
   */
  public DistCpLogFetcher(ServiceDataProvider serviceDataProvider, DbCommand distCp) {
    this(serviceDataProvider, distCp, null);
  }

  /**
   * Package-private entry point that lets a FileSystem be injected; the public constructor passes
   * null.
   */
  @VisibleForTesting
  DistCpLogFetcher(ServiceDataProvider serviceDataProvider, DbCommand distCp, FileSystem testFs) {
    this.command = distCp;

    // Only the two replication command names are accepted; any other command fails here before its
    // result data is parsed.
    Preconditions.checkArgument(
        distCp.getName().equals("HdfsReplicationCommand") ||
        distCp.getName().equals("HiveReplicationCommand"), "Not a distcp command.");

    final Map<?, ?> result;
    // Result JSON lives either inline on the command or in a local file named by
    // getResultDataPath; the file wins whenever that path is non-empty.
    if (StringUtils.isEmpty(distCp.getResultDataPath())) {
      byte[] resultData = distCp.getResultData();
      Preconditions.checkState(resultData != null, "Command has no result data.");
      result = JsonUtil2.valueFromBytes(HashMap.class, resultData);
    } else {
      try {
        result = JsonUtil2.valueFromStream(HashMap.class,
            new FileInputStream(distCp.getResultDataPath()));
      } catch (IOException ioe) {
        // A failure to read the result file surfaces as an unchecked exception from the
        // constructor.
        throw Throwables.propagate(ioe);
      }
    }

    String logPath = null;
    DbService hdfsService = null;
    // Hive results nest logPath inside the map under the DATA work-type key, and the HDFS service
    // is found from the Hive service. HDFS results carry logPath at the top level and use the
    // command's own service.
    if (distCp.getName().equals("HiveReplicationCommand")) {
      if (result.containsKey(HiveCmdWork.Type.DATA.name())) {
        @SuppressWarnings("unchecked")
        Map<String, Object> dataResult = (Map<String, Object>)result.get(HiveCmdWork.Type.DATA.name());
        logPath = (String)dataResult.get("logPath");
      }
      hdfsService = ReplicationUtils.findHdfsService(CmfEntityManager.currentCmfEntityManager(), distCp.getService());
    } else {
      logPath = (String)result.get("logPath");
      hdfsService = distCp.getService();
    }

    LOG.trace("DistCp logPath is ["+logPath+"] for command with id ["+distCp.getId()+"].");
    // A missing logPath is not fatal: listing and status reads then return empty lists, and perf
    // reads run against a null directory.
    if(logPath == null){
      THROTTLED_LOG.info("DistCp logPath is not set for command with id: "+distCp.getId());
    }

    // Checked after both branches so that it also covers a failed lookup of the HDFS service for
    // Hive.
    Preconditions.checkArgument(hdfsService != null, "Failed to locate HDFS service.");
    Map<String, String> serviceConfigs = hdfsService.getServiceConfigsMap();
    Release serviceVersion = hdfsService.getServiceVersion();
    try {
      this.user = HdfsParams.HDFS_PROCESS_USER_NAME.extractFromStringMap(serviceConfigs, serviceVersion);
    } catch (ParamParseException e) {
      // Only logged, so a service without a parseable user name can still be read.
      LOG.warn("Unable to determine user, continue as we may not need it");
    }
    LOG.trace("DistCp user is ["+this.user+"].");

    // For logPath "/tmp/run1" this gives "/tmp/run1/source.listing" and "/tmp/run1/job.status".
    this.listingPath = logPath != null ? logPath + "/source.listing" : null;
    this.statusPath = logPath != null ? logPath + "/job.status" : null;

    // TODO: Should we check for existence of hdfsPerfLogPath?
    this.hdfsPerfLogPath = logPath;
    LOG.info("HDFS Perf path=" + hdfsPerfLogPath);
    this.hivePerfLogPath = ReplicationUtils.buildHiveLogPath(distCp);
    LOG.info("Hive Perf path=" + hivePerfLogPath);

    this.testFs = testFs;

    // Built last, once the HDFS service is known; createHdfsClient may throw
    // IllegalStateException, which aborts construction.
    this.hdfsClient = createHdfsClient(serviceDataProvider, hdfsService);
  }

  /**
   * When the service needs credentials and both a custom keytab and a principal are configured,
   * the client authenticates with them. Otherwise, including secure services missing either value,
   * it falls back to a client bound to a chosen DFS source role's type. checkNotNull throws if no
   * source role is found, and an IOException becomes IllegalStateException.
   */
  public static GenericServiceCdhClient createHdfsClient(
      ServiceDataProvider sdp, DbService hdfsService) {
    // Use the custom Kerberos credentials if the service is secure, otherwise a source role.
    ScmParamTrackerStore scmParamTrackerStore = sdp.getScmParamTrackerStore();
    try {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      boolean secure = sdp.getServiceHandlerRegistry().get(hdfsService).requiresCredentials(em, hdfsService);
      if (secure) {
        byte[] keytab = ReplicationUtils.getCustomKerberosKeytab(scmParamTrackerStore);
        String principalName = ReplicationUtils.getCustomPrincipalName(scmParamTrackerStore);
        if (keytab!= null && principalName != null) {
          LOG.trace("Creating secure HDFS client. principalName=["+principalName+"]");
          return new GenericServiceCdhClient(sdp, hdfsService, principalName, keytab);
        }
      }
      LOG.trace("Creating unsecure HDFS client.");
      return new GenericServiceCdhClient(sdp, hdfsService,
          Preconditions.checkNotNull(ReplicationUtils.chooseDfsSourceRole(hdfsService,
              sdp.getServiceHandlerRegistry())).getRoleType());
    } catch (IOException e) {
      THROTTLED_LOG.error("Unable to create HDFS client: ", e);
      throw new IllegalStateException(e);
    }
  }

  /*
   * Provides paged access to the DistCp listing file stored on HDFS.
   * The limit will be capped at MAX_LIMIT.
   */
  public List<InputPath> readListing(long offset, int limit) throws IOException {
    // Listing is read only after the command stops; an active command fails with
    // IllegalStateException.
    Preconditions.checkState(!command.isActive(), "Command is still active.");

    if(LOG.isDebugEnabled()){
      LOG.debug("Reading DistCp listing with offset ["+offset+"] and limit ["+limit+"].");
    }

    // Returns a new mutable empty list when there is no listing path.
    return listingPath != null? readContents(listingPath, InputPath.class, offset, limit) : new ArrayList<InputPath>();
  }

  /**
   * Streams up to maxRecords source-listing records as CSV lines into bufferedWriter rather than
   * returning them.
   */
  public void writeListingCsv(ReplicationReportGenerator.CsvWriter csvWriter,
      CsvStreamGenerator csv,
      BufferedWriter bufferedWriter, long maxRecords) throws IOException {
    Preconditions.checkState(!command.isActive(), "Command is still active.");

    writeCsv(listingPath, InputPath.class, csvWriter, csv, bufferedWriter, maxRecords);
  }

  /**
   * Same contract as readListing, but over job.status records of type FileCopyStatus.
   */
  public List<FileCopyStatus> readStatus(long offset, int limit) throws IOException {
    Preconditions.checkState(!command.isActive(), "Command is still active.");

    if(LOG.isDebugEnabled()){
      LOG.debug("Reading DistCp status with offset ["+offset+"] and limit ["+limit+"].");
    }

    return statusPath != null ? readContents(statusPath, FileCopyStatus.class, offset, limit) : new ArrayList<FileCopyStatus>();
  }

  /**
   * CSV counterpart of readStatus; rows go to bufferedWriter, capped at maxRecords.
   */
  public void writeStatusCsv(ReplicationReportGenerator.CsvWriter csvWriter,
      CsvStreamGenerator csv, BufferedWriter bufferedWriter, long maxRecords) throws IOException {
    Preconditions.checkState(!command.isActive(), "Command is still active.");

    writeCsv(statusPath, FileCopyStatus.class, csvWriter, csv, bufferedWriter, maxRecords);
  }

  // A generic method to return data fetched from HDFS according to the desired parameters.
  private <T> List<T> readContents(String path, Class<T> klass, long offset, int limit) throws IOException{
    // Zero is accepted despite the message; only negative offsets are rejected.
    Preconditions.checkArgument(offset>=0, "Offset must be positive.");
    Preconditions.checkArgument(limit>0, "Limit must be greater than 0.");
    limit = Math.min(MAX_LIMIT, limit);

    LOG.debug("Reading DistCp contents with path ["+path+
        "], offset ["+offset+"] and limit ["+limit+"].");

    HdfsLogFetcher<T> fetcher = new HdfsLogFetcher<>(path, klass, offset,limit);
    try {
      // runTask returns a future; get blocks until the Avro read finishes on the client's side.
      List<T> contents = hdfsClient.runTask(fetcher).get();

      if(LOG.isDebugEnabled()){
        LOG.debug("DistCp contents of size ["+contents.size()+"] read successfully.");
      }

      return contents;
    } catch (ExecutionException ioe) {
      // Unwraps the task's own IOException so callers see the HDFS error directly; any other cause
      // is rethrown unchecked.
      Throwable inner = ioe.getCause();
      if (inner instanceof IOException) {
        throw (IOException)inner;
      }
      throw Throwables.propagate(inner != null ? inner : ioe);
    } catch (InterruptedException e) {
      // Interruption is logged and yields an empty immutable list instead of an exception.
      LOG.warn("readContents interrupted: ", e);
      return ImmutableList.of();
    }
  }

  private <T> void writeCsv(String path, Class<T> klass, ReplicationReportGenerator.CsvWriter csvWriter, CsvStreamGenerator csv,
      BufferedWriter bufferedWriter, long maxRecords) throws IOException {
    HdfsLogFetcherCsvWriter<T> fetcher = new HdfsLogFetcherCsvWriter<>(path, klass, csvWriter, csv, bufferedWriter, maxRecords);
    try {
      // The task's return value is ignored; its output is whatever it wrote to bufferedWriter.
      hdfsClient.runTask(fetcher).get();
    } catch (ExecutionException ioe) {
      Throwable inner = ioe.getCause();
      if (inner instanceof IOException) {
        throw (IOException)inner;
      }
      throw Throwables.propagate(inner != null ? inner : ioe);
    } catch (InterruptedException e) {
      LOG.warn("writeCsv interrupted: ", e);
    }
  }

  /**
   * Reads one page of Avro records of type T from a single HDFS file, skipping offset records and
   * returning at most limit of them.
   */
  private class HdfsLogFetcher<T> implements Callable<List<T>> {
    private final String path;
    private final Class<T> klass;

    private final long offset;
    private final int limit;

    private HdfsLogFetcher(String path, Class<T> klass, long offset, int limit) {
      this.path = path;
      this.klass = klass;
      this.offset = offset;
      this.limit = limit;
    }

    @Override
    public List<T> call() throws IOException {
      if (testFs == null) {
        return doTask();
      }
      return readContents(testFs);
    }

    /**
     * Builds a FileSystem from the client's configuration map and closes it in finally, even when
     * reading fails.
     */
    private List<T> doTask() throws IOException {
      LOG.trace("Fetching HDFS logs.");
      FileSystem fs = null;
      try {
        fs = CdhContext.getCurrentContext()
            .getHadoopFactory()
            .getFileSystem(hdfsClient.getConfig().asStringMap());
        List<T> contents = readContents(fs);
        LOG.trace("Fetched ["+contents.size()+"] entries of HDFS logs.");
        return contents;
      } finally {
        if (fs != null) {
          fs.close();
        }
      }
    }

    /**
     * Avro data files can only be read sequentially here, so the skipped records are still decoded
     * one by one. For example, offset 10 and limit 5 over a 12-record file skip 10 records, read
     * 2, and return 2.
     */
    private List<T> readContents(FileSystem client) throws IOException {
      LOG.trace("Reading HDFS contents on path ["+path+"], offset ["+offset+"] and limit ["+limit+"].");

      FSDataInputStream dfsIn = client.open(path);
      // A null stream from open becomes an IOException, which readContents on the outer class
      // rethrows unchanged.
      if (dfsIn == null) {
        throw new IOException("Could not open path: " + path);
      }
      InputStream in = dfsIn.getInputStream();

      DataFileStream<T> reader = null;
      List<T> ret = Lists.newArrayList();
      try {
        SpecificDatumReader<T> datumReader = new SpecificDatumReader<>(klass);
        reader = new DataFileStream<>(in, datumReader);

        LOG.trace("Skipping [" + offset + "] entries.");
        for (long i = 0; i < offset && reader.hasNext(); i++) {
          reader.next();
        }
        LOG.trace("Skipped [" + offset + "] entries.");

        int i = 0;
        for (i=0; i < limit && reader.hasNext(); i++) {
          ret.add(reader.next());
        }
        LOG.trace("Read [" + i + "] HDFS entries.");
      } finally {
        // reader is null if the DataFileStream constructor failed, for example on a bad header;
        // the raw stream is still closed afterwards.
        if (reader != null) {
          reader.close();
        }
        in.close();
      }
      LOG.trace("HDFS contents read. Total [" + ret.size() + "] entries.");
      return ret;
    }
  }

  /**
   * Variant of HdfsLogFetcher that converts each record to a CSV line instead of collecting it;
   * its result list is always empty.
   */
  private class HdfsLogFetcherCsvWriter<T> implements Callable<List<T>> {
    private final String path;
    private final Class<T> klass;

    private final CsvStreamGenerator csv;
    private final ReplicationReportGenerator.CsvWriter csvWriter;
    private final BufferedWriter bufferedWriter;
    private final long limit;

    private HdfsLogFetcherCsvWriter(String path, Class<T> klass,
        ReplicationReportGenerator.CsvWriter csvWriter,
        CsvStreamGenerator csv,
        BufferedWriter bufferedWriter, long limit) {
      this.path = path;
      this.klass = klass;
      this.csv = csv;
      this.bufferedWriter = bufferedWriter;
      this.csvWriter = csvWriter;
      this.limit = limit;
    }

    @Override
    public List<T> call() throws IOException {
      if (testFs == null) {
        return initFsReadAndWriteCsv();
      }
      return readContentsWriteCsv(testFs);
    }

    private List<T> initFsReadAndWriteCsv() throws IOException {
      LOG.trace("Fetching HDFS logs and writing to Csv");
      FileSystem fs = null;
      try {
        fs = CdhContext.getCurrentContext()
            .getHadoopFactory()
            .getFileSystem(hdfsClient.getConfig().asStringMap());
        // A null FileSystem fails fast with NullPointerException here, before any open call.
        Preconditions.checkNotNull(fs, "fs is Null");

        readContentsWriteCsv(fs);
      } finally {
        if (fs != null) {
          fs.close();
        }
      }
      return Lists.newArrayList();
    }

    private List<T> readContentsWriteCsv(FileSystem client) throws IOException {
      FSDataInputStream dfsIn = client.open(path);
      if (dfsIn == null) {
        throw new IOException("Could not open path: " + path);
      }
      InputStream in = dfsIn.getInputStream();

      DataFileStream<T> reader = null;
      List<T> ret = Lists.newArrayList();
      try {
        SpecificDatumReader<T> datumReader = new SpecificDatumReader<>(klass);
        reader = new DataFileStream<>(in, datumReader);

        // limit is a long maxRecords count; each record fills the generator's current row through
        // processRow, which is then written as one line.
        for (long i=0; i < limit && reader.hasNext(); i++) {
          csvWriter.processRow(reader.next(), csv.currentRow());
          csv.writeLine(bufferedWriter);
        }
        // Flushes once after the last row, so buffered lines reach the underlying writer before
        // the task reports completion.
        bufferedWriter.flush();
      } finally {
        if (reader != null) {
          reader.close();
        }
        in.close();
      }
      return Lists.newArrayList();
    }
  }

  /**
   * Fetches the DistCp performance logs; only small files are expected.
   */
  public List<String> readPerfData(PerfReportType reportType) throws IOException {
    // Unlike listing and status reads, there is no check that the command has finished;
    // PerfDataFetcher adds a placeholder line while it is still running.
    LOG.debug("Reading DistCp performance data with hdfsPerfLogPath ["
        + hdfsPerfLogPath + "], reportType [" + reportType + "].");

    PerfDataFetcher fetcher = new PerfDataFetcher(
        hdfsPerfLogPath, reportType, HDFS_PERF_LOG_FILE_PATTERN);
    try {
      List<String> perfData = hdfsClient.runTask(fetcher).get();
      LOG.debug("DistCp performance data of size ["+ perfData.size()
          +"] read successfully.");
      return perfData;
    } catch (ExecutionException ioe) {
      Throwable inner = ioe.getCause();
      if (inner instanceof IOException) {
        throw (IOException)inner;
      }
      throw Throwables.propagate(inner != null ? inner : ioe);
    } catch (InterruptedException e) {
      LOG.warn("readHDFSPerf interrupted: ", e);
      return ImmutableList.of();
    }
  }

  /**
   * Fetches the Hive performance log; only small files are expected.
   */
  public List<String> readHivePerfData() throws IOException {
    // Provide full perf data for Hive.
    PerfReportType reportType = PerfReportType.FULL_PERF;
    // Hive perf data is always read in full, using the exact file name rather than a pattern.
    LOG.debug("Reading Hive performance data with hivePerfLogPath ["+hivePerfLogPath+"]");

    PerfDataFetcher fetcher = new PerfDataFetcher(hivePerfLogPath, reportType,
        HIVE_PERF_LOG_FILE_NAME);
    try {
      List<String> hivePerfData = hdfsClient.runTask(fetcher).get();
      LOG.debug("Hive performance data of size ["+hivePerfData.size()
          +"] read successfully.");
      return hivePerfData;
    } catch (ExecutionException ioe) {
      Throwable inner = ioe.getCause();
      if (inner instanceof IOException) {
        throw (IOException)inner;
      }
      throw Throwables.propagate(inner != null ? inner : ioe);
    } catch (InterruptedException e) {
      LOG.warn("readHivePerf interrupted: ", e);
      return ImmutableList.of();
    }
  }

  /**
   * Lists one directory, keeps the files whose names fully match the regex, and reads them as text
   * lines. The files are taken in the order listStatus returns them.
   */
  private class PerfDataFetcher implements Callable<List<String>> {
    private final String path;
    private final PerfReportType perfReportType;
    private final String fileNameOrPattern;

    private PerfDataFetcher(String p, PerfReportType type,
                            String fileNameOrPattern) {
      path = p;
      perfReportType = type;
      this.fileNameOrPattern = fileNameOrPattern;
    }

    @Override
    public List<String> call() throws IOException, IllegalArgumentException {
      if (testFs == null) {
        return doTask();
      }
      return readPerfData(testFs);
    }

    private List<String> doTask() throws IOException, IllegalArgumentException {
      FileSystem fs = null;
      try {
        fs = CdhContext.getCurrentContext()
            .getHadoopFactory()
            .getFileSystem(hdfsClient.getConfig().asStringMap());
        return readPerfData(fs);
      } finally {
        if (fs != null) {
          fs.close();
        }
      }
    }

    private List<String> readPerfData(FileSystem client) throws IOException {
      List<String> ret = Lists.newArrayList();

      List<String> perfFiles = Lists.newArrayList();
      Pattern fileNamePattern = Pattern.compile(fileNameOrPattern);
      FileStatus[] fsStats = null;
      try {
        // A missing directory is reported as a single message line in the result, not as an
        // exception.
        fsStats = client.listStatus(path);
      } catch (FileNotFoundException e) {
        // Notify user that no statistics path is available at this time
        ret.add("No performance statistics path available yet: please try again later.");
        return ret;
      }

      for (int i=0; i < fsStats.length; i++) {
        // for each file in dir
        Path filePath = fsStats[i].getPath();
        LOG.debug("readContents: read file path: " + filePath.toString());
        String fileName = filePath.getName();
        LOG.debug("readContents: read file name: " + fileName);
        Matcher fileNameMatcher = fileNamePattern.matcher(fileName);
        if (fileNameMatcher.matches()) {
          LOG.debug("readContents: file name: " + fileName + " is a performance log");
          // The full path is kept, because each file is opened by path in the loop below.
          perfFiles.add(filePath.toString());
        } else {
          LOG.debug("readContents: file name: " + fileName + " is NOT performance log");
        }
      }

      for (String currFilePath : perfFiles) {
        String lastLine = null;
        FSDataInputStream dfsIn = client.open(currFilePath);
        // Unlike the Avro readers, a perf file that cannot be opened is skipped with a warning
        // rather than failing the whole fetch.
        if (dfsIn == null) {
          LOG.warn("readContents: could not open file: " + currFilePath);
          continue;
        }

        InputStream in = dfsIn.getInputStream();
        // InputStreamReader here uses the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        // In the summary case keep only the last line of each file.
        // In the full perf case just output all lines.
        try {
          String line = br.readLine();
          while (line != null) {
            // A null report type matches neither branch and throws IllegalArgumentException on the
            // first line of the first non-empty file.
            if (perfReportType == PerfReportType.SUMMARY_PERF) {
              // If we're only providing summary perf just keep replacing
              // lastLine until we find the end (i.e. last line)
              lastLine = line;
            } else if (perfReportType == PerfReportType.FULL_PERF) {
              ret.add(line);
            } else {
              throw new IllegalArgumentException();
            }
            line = br.readLine();
          }
          // In summary mode each non-empty file contributes exactly one line, and empty files
          // contribute none. For example, three files of 10 lines give 3 lines in summary mode and
          // 30 in full mode.
          if (lastLine != null) {
            ret.add(lastLine);
          }

        } finally {
          br.close();
        }
      }

      // The placeholder is added only while the command is active; a finished command with no perf
      // lines returns an empty list.
      if (ret.size() == 0 && command.isActive()) {
        // Notify user that no statistics is available at this time
        ret.add("No performance statistics available yet: please try again later.");
      }

      return ret;
    }
  }
}
