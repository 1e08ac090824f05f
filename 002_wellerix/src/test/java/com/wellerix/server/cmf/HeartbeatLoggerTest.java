/*
 * Tests HeartbeatLogger.log, which takes a directory path plus one heartbeat request and response.
 * A missing directory and a non-writable temporary directory must each raise IOException. In the
 * success case the file written for the host is read back with Avro, and each record is compared
 * in order through a reflective call to Avro's record comparison. Temporary directories are
 * deleted in finally blocks whether or not the test passes.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HostStats;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecord;
import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

public class HeartbeatLoggerTest {

  private final HeartbeatLogger logger = new HeartbeatLogger();

  @Test(expected=IOException.class)
  public void testLogDirDoesNotExist() throws IOException {
    logger.log(
        "/does-not-exist",
        mock(HeartbeatRequest.class),
        mock(HeartbeatResponse.class)
    );
  }

  @Test(expected = IOException.class)
  public void testLogDirIsNotWritable() throws IOException {
    File tempDir = Files.createTempDir();
    try {
      // Removing write permission before logging is what makes log fail; the finally block still
      // deletes the directory.
      tempDir.setWritable(false);
      logger.log(
          tempDir.getPath(),
          mock(HeartbeatRequest.class),
          mock(HeartbeatResponse.class));
    } finally {
      FileUtils.forceDelete(tempDir);
    }
  }

  private void assertRecordsEqual(SpecificRecord r1, SpecificRecord r2)
      throws Exception {
    // getDeclaredMethod finds only the compare method declared on SpecificData itself, with the
    // four-argument signature; setAccessible lets the test call it whatever its access.
    Method compare = SpecificData.class.getDeclaredMethod(
        "compare", Object.class, Object.class, Schema.class, boolean.class);
    compare.setAccessible(true);
    // The expected record's schema is used for both records, and with equals set to true a result
    // of 0 means the records match.
    Object result = compare.invoke(SpecificData.get(), r1, r2, r1.getSchema(), true);
    assertEquals(0, result);
  }

  private void checkRecords(
      File path,
      SpecificRecord... expectedRecords) throws Exception {
    DataFileReader<SpecificRecord> reader = new DataFileReader<SpecificRecord>(
        path,
        new SpecificDatumReader<SpecificRecord>());
    try {
      for (SpecificRecord expected : expectedRecords) {
        SpecificRecord actual = reader.next();
        assertRecordsEqual(expected, actual);
      }
      // After one record per expected value, no more may remain, so extra records written by log
      // fail the test.
      Assert.assertFalse(reader.hasNext());
    } finally {
      reader.close();
    }
  }

  @Test
  public void testLogging() throws Exception {
    String hostId = "asdf";

    // Zeros, empty lists and empty buffers fill the record fields with the smallest values; the
    // host id decides the output file name.
    HeartbeatRequest request = HeartbeatRequest.newBuilder()
        .setHostId(hostId)
        .setHostStats(
            HostStats.newBuilder()
                .setLoadAvg(Collections.emptyList())
                .setVirtualMemoryUsed(0L)
                .setVirtualMemoryTotal(0L)
                .setPhysicalMemoryUsed(0L)
                .setPhysicalMemoryTotal(0L)
                .build())
        .setProcessStats(Collections.emptyList())
        .setStatus(null)
        .setStatusHash(ByteBuffer.allocate(0))
        .setLastResponseHash(ByteBuffer.allocate(0))
        .build();

    HeartbeatResponse response = HeartbeatResponse.newBuilder()
        .setData(null)
        .setDataHash(ByteBuffer.allocate(0))
        .setLastRequestHash(ByteBuffer.allocate(0))
        .build();

    File tempDir = Files.createTempDir();
    try {
      logger.log(tempDir.getPath(), request, response);

      // log writes to a file named after the host id with an .avro suffix, holding the request and
      // then the response in that order.
      File path = new File(tempDir, hostId + ".avro");
      checkRecords(path, request, response);
    } finally {
      FileUtils.forceDelete(tempDir);
    }
  }
}
