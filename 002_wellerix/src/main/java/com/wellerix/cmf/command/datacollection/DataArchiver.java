package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.UrlUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cloudera.log4j.redactor.StringRedactor;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an operation to collect some kind of data and write
 * it to an archive.
 */
public abstract class DataArchiver implements Callable<Void> {

  /**
   * Directory into which data from this operation should be written.
   */
  protected File archiveDir;

  protected ServiceDataProvider sdp;

  /**
   * Redactor applied to the data written to the archive,
   * built from the diagnostic bundle redaction policy.
   */
  protected StringRedactor redactor;

  private static final Logger LOG = LoggerFactory.getLogger(DataArchiver.class);

  /**
   * 1MB. If free space drops below this, we can't
   * write any more results to this archive.
   */
  protected static final long FREE_SPACE_THRESHOLD_BYTES = 1024 * 1024;
  public static final ObjectMapper MAPPER = new ObjectMapper();
  public static final ApiObjectMapper API_MAPPER = new ApiObjectMapper();

  static {
    // Indented, alphabetically sorted output keeps the JSON files in the archive readable and
    // stable between runs.
    MAPPER.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    MAPPER.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    MAPPER.registerModule(JsonUtil.MODULE);
  }

  protected DataArchiver(File archiveDir, ServiceDataProvider sdp) {
    this.archiveDir = archiveDir;
    this.sdp = sdp;
    this.redactor = getRedactor(sdp);
  }

  private static StringRedactor getRedactor(ServiceDataProvider sdp) {
    // The redaction policy is read once, at construction time; later changes to the parameter do
    // not affect an archiver that already exists.
    String json = sdp.getScmParamTrackerStore().get(ScmParams.DIAG_BUNDLE_REDACTION_POLICY);
    try {
      StringRedactor redactor = StringRedactor.createFromJsonString(json);
      return redactor;
    } catch (IOException e) {
      LOG.error("Malformed diagnostic bundle redaction parameter");
      // A malformed policy stops the whole collection, so no data is ever written without
      // redaction.
      throw new UnrecoverableCollectionException(e);
    }

  }

  /**
   * Calls the {@link DataArchiver#archive()} method and records its
   * elapsed time as performance data.
   */
  @Override
  public Void call() throws Exception {
    LOG.info("Starting data archiver: {}", this);
    // Elapsed time is recorded only when archive() returns normally; an exception skips the perf
    // data and the finish log.
    Stopwatch s = Stopwatch.createUnstarted();
    s.start();
    archive();
    s.stop();

    addPerfData("elapsedTimeMillis", s.elapsed(TimeUnit.MILLISECONDS));
    LOG.info("Finished data archiver: {}", this);
    return null;
  }

  protected abstract void archive() throws Exception;

  public void setPerformanceReporter(PerformanceDataReporter reporter) {
    this.performanceReporter = reporter;
  }

  /**
   * Writes the data from an InputStream to a file under the given directory.
   * 
   * @param archiveDir directory into which the file is written
   * @param filename  the path of the file, relative to archiveDir,
   *   for example foo/bar/baz.txt.
   * @param is Provides the data
   * @param closeInputStream if true, will close the input stream that is
   *   read in this call.
   */
  private void addToArchive(File archiveDir, String filename,
      InputStream is, boolean closeInputStream) {
    File outFile = new File(archiveDir, filename);
    // Missing parent directories are created so that nested names such as foo/bar/baz.txt can be
    // written.
    outFile.getParentFile().mkdirs();
    OutputStream os = null;
    try {
      os = new FileOutputStream(outFile);
      // Archive formats are copied byte for byte, because reading them line by line through a text
      // reader would corrupt binary content.
      if (doNotRedact(filename)) {
        IOUtils.copy(is, os);
      } else {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
        try {
          copyWithRedaction(br, bw);
        } finally {
          IOUtils.closeQuietly(br);
          IOUtils.closeQuietly(bw);
        }
      }
    } catch (IOException e) {
      LOG.error("Could not add " + outFile + " to archive.");
      // A write failure is fatal to the whole collection only when the disk is nearly full; any
      // other I/O error is logged and this one file is skipped.
      if (outFile.getFreeSpace() < FREE_SPACE_THRESHOLD_BYTES) {
        throw new UnrecoverableCollectionException(e);
      } else {
        LOG.error("Non-free-space error:", e);
      }
    } finally {
      // The output stream is always closed here, even after the redacting writer has already
      // closed it; closing twice is quiet and harmless.
      IOUtils.closeQuietly(os);
      // The input stream is closed only when the caller hands over ownership; otherwise the caller
      // must close it.
      if (closeInputStream) {
        IOUtils.closeQuietly(is);
      }
    }
  }

  protected void addToArchive(String filename, Object obj)
    throws IOException {
    File outFile = new File(archiveDir, filename);
    outFile.getParentFile().mkdirs();
    BufferedWriter br = new BufferedWriter(new FileWriter(outFile));
    try {
         // The whole JSON text is built in memory and redacted as one string, not line by line.
         br.write(redactor.redact(MAPPER.writeValueAsString(obj)));
       } finally {
        IOUtils.closeQuietly(br);
       }
  }

  protected void addToArchive(String filename, InputStream is) {
    addToArchive(filename, is, true);
  }
  protected void addToArchive(File sourceDir, boolean move) throws IOException {
	// The directory is copied under its own name in the archive and must not already be there, so
	// two sources with the same name cannot merge.
	Preconditions.checkArgument(sourceDir.isDirectory());
	File targetDir = new File(archiveDir, sourceDir.getName());
	Preconditions.checkArgument(!targetDir.exists());
    copyFilesAndDirs(sourceDir, targetDir);
    if (move) {
  	  // The source is deleted only after the full copy succeeds; a failed copy throws first and
  	  // leaves the source in place.
  	  FileUtils.deleteDirectory(sourceDir);	
    }
  }

  protected void addToArchive(String filename, InputStream is, boolean closeInputStream) {
    addToArchive(archiveDir, filename, is, closeInputStream);
  } 
  protected void addApiObjectToArchive(String filename, Object obj)
          throws JsonGenerationException, JsonMappingException, IOException {
	    File outFile = new File(archiveDir, filename);
	    outFile.getParentFile().mkdirs();
	    BufferedWriter br = new BufferedWriter(new FileWriter(outFile));
	    try {
	         br.write(redactor.redact(API_MAPPER.writeValueAsString(obj)));
	       } finally {
	        IOUtils.closeQuietly(br);
	       }
	  }

  protected void addToArchive(String filename, String data) {
    // The data is encoded as UTF-8 bytes, but the redacting path decodes it with the platform
    // charset, so non-ASCII text can change where the two differ.
    addToArchive(filename, new ByteArrayInputStream(data.getBytes(Charsets.UTF_8)));
  }

  protected void addToArchiveFromUrl(String filename, String url)
    throws IOException {
      // The URL body is streamed into the archive, and the stream is closed afterwards.
      addToArchive(filename, UrlUtil.readUrlWithTimeouts(
          url, UrlUtil.DEFAULT_CONNECTION_TIMEOUT, UrlUtil.DEFAULT_READ_TIMEOUT,
          UrlUtil.NO_CONNECTION_CONFIGURATOR, UrlUtil.EMPTY_REQUEST_PROPERTIES, false));
  }

  protected ObjectMapper getObjectMapper() {
    return MAPPER;
  }

  public interface PerformanceDataReporter {
    void addPerfData(String key, long millis);
  }

  private PerformanceDataReporter performanceReporter;

  /**
   * Perf data is dropped silently if no reporter has been set.
   */
  protected void addPerfData(String partialKey, long millis) {
    if (performanceReporter != null) {
      performanceReporter.addPerfData(getPerfDataKey(partialKey), millis);
    }
  }

  /**
   * Returns the performance data key to use when storing the
   * performance data.
   */
  private String getPerfDataKey(String key) {
    // Example: an archiver class LogArchiver with id "host1" and key elapsedTimeMillis gives
    // "LogArchiver.host1.elapsedTimeMillis"; with a null id it gives
    // "LogArchiver.elapsedTimeMillis".
    String archiverId = getArchiverId();
    if (archiverId == null) {
      key = this.getClass().getSimpleName() + "." + key;
    } else {
      key = this.getClass().getSimpleName() + "." + archiverId + "." + key;
    }
    return key;
  }

  /**
   * Identity used for performance logging. If this returns null,
   * a default is used.
   */
  protected String getArchiverId() {
    return null;
  }

  /**
   * Recursively copies source files to the destination directory,
   * redacting the files that need it.
   */
  private void copyFilesAndDirs(File sourceDir, File destDir)
    throws IOException {
	Preconditions.checkArgument(sourceDir.isDirectory());
    Preconditions.checkArgument(!destDir.exists());

    if (!destDir.mkdir()) {
      throw new IOException("Unable to make directory " + destDir);
    }
    File[] entries = sourceDir.listFiles();
    // listFiles returns null on an I/O error even after the isDirectory check passes.
    if (entries == null) {
      throw new IllegalArgumentException("Source directory isn't really a directory?");
    }
    for (File entry : entries) {
      File destEntry = new File(destDir, entry.getName());
      if (entry.isDirectory()) {
        copyFilesAndDirs(entry, destEntry);
      } else {
        // The skip-redaction check goes by file name suffix only, not by the file's content.
        if (doNotRedact(destEntry.getName())) {
          FileUtils.copyFile(entry, destEntry);
        } else {
          copyWithRedaction(entry, destEntry);
        }
      }
    }
  }

  /**
   * Copies the contents from the source file to the
   * destination file with redaction. 
   */
  protected void copyWithRedaction(File src, File dest) throws IOException {
    BufferedReader br = null;
    BufferedWriter bw = null;
    try {
      br = new BufferedReader(new FileReader(src));
      bw = new BufferedWriter(new FileWriter(dest));
      copyWithRedaction(br, bw);
    } finally {
      IOUtils.closeQuietly(br);
      IOUtils.closeQuietly(bw);
    }
  }

  /**
   * Copies the contents from the reader to the
   * writer with redaction. 
   */
  private void copyWithRedaction(BufferedReader br, BufferedWriter bw)
      throws IOException {
    String line;
    // Each line is written with '\n', so CRLF line endings become LF and a final newline is always
    // present, even if the source had none.
    while ((line = br.readLine()) != null) {
      line = redactor.redact(line);
      bw.write(line);
      bw.write('\n');
    }
    bw.flush();
  }

  /**
   * Certain file types do not need redaction and we can save the free CPU cycles
   * by copying them as is 
   */
  private static boolean doNotRedact(String filename) {
    // The check is case-sensitive: a name ending in ".GZ" is still redacted.
    return filename.endsWith(".gz") ||
      filename.endsWith(".zip") ||
      filename.endsWith(".tgz") ||
      filename.endsWith(".avro");
  }

  /**
   * For unit tests
   */
  @VisibleForTesting
  public void setRedactor(StringRedactor sr) {
    this.redactor = sr;
  }
}
