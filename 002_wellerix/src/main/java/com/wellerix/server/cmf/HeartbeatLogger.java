package com.wellerix.server.cmf;

import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * Utility class for logging heartbeat request and response to a file.
 */
public class HeartbeatLogger {
  /*
   * Check if that logDir exists, and can be written to.
   */
  private void checkLogDir(String logDir) throws IOException {
    File logDirPath = new File(logDir);
    if (!logDirPath.exists()) {
      throw new IOException(logDir + " does not exist");
    }
    if (!logDirPath.canWrite()) {
      throw new IOException("Cannot write to " + logDir);
    }
  }

  /*
   * Check that logPath resolves to a location inside logDir.
   */
  private void checkInLogDir(String logDir, File logPath) throws IOException {
    // Canonical paths resolve ".." and symbolic links before the prefix comparison. A host id such
    // as "../x" ends up outside logDir and is rejected.
    File base = new File(logDir).getCanonicalFile();
    File target = logPath.getCanonicalFile();
    // Path.startsWith compares whole path segments, so "/logs2/a" is not inside "/logs".
    if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
      throw new IOException(logPath + " is not inside " + logDir);
    }
  }

  /**
   * Write avro records to a new avro data file.
   */
  private void logRecords(File logPath, Schema schema, SpecificRecord... records)
      throws IOException {
    DataFileWriter<SpecificRecord> writer =
        new DataFileWriter<SpecificRecord>(new SpecificDatumWriter<SpecificRecord>(schema));
    try {
      // create starts a new file at logPath; an existing file for the same host is overwritten
      // rather than appended to.
      writer.create(schema, logPath);
      for (SpecificRecord record : records) {
        writer.append(record);
      }
    } finally {
      writer.close();
    }
  }

  /**
   * Log a heartbeat request and response to a file named after the host id.
   */
  public void log(String logDir, HeartbeatRequest req, HeartbeatResponse resp)
      throws IOException {
    Preconditions.checkNotNull(logDir);
    Preconditions.checkNotNull(req);
    Preconditions.checkNotNull(resp);
    checkLogDir(logDir);

    // One file per host id, so each call keeps only the latest request and response.
    File logPath = new File(logDir, req.getHostId() + ".avro");
    checkInLogDir(logDir, logPath);
    // A union schema lets the request and the response records share a single data file.
    Schema union = Schema.createUnion(ImmutableList.of(req.getSchema(), resp.getSchema()));
    logRecords(logPath, union, req, resp);
  }
}
