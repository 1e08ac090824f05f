/*
 * Tests MetricsArchiver end to end against a temporary directory: mocked MetricsRequest objects
 * return canned Avro time-series responses from makeRequest, archive() writes them out, and each
 * resulting Avro data file is read back and compared with the one element it should hold.
 * getMockRequest and getGroups build the mocks and their named groups, where each group name is a
 * prefix plus an index. assertValuesEqual resolves the archiver's relative path under the archive
 * directory and decodes the file. The static metrics and the start/end instants are built once and
 * shared by every request. The two IMPALA requests check that data for one service, split across
 * separate requests, ends up merged in a single file.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroQueryTraceInfo;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.io.DatumReader;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.junit.Test;

public class MetricsArchiverTest {

  /**
   * Every response element in the test gets this same empty list, so expected and read-back
   * elements also compare equal on their trace-info field.
   */
  private static final List<AvroQueryTraceInfo> emptyTraceInfo =
      Lists.newArrayList();

  /**
   * metric1 and metric2 share one values list and differ only in metric id (3 versus 4), so
   * element equality hinges on which metric ids an element holds and in what order.
   */
  private static final SingleMetricData metric1;
  private static final SingleMetricData metric2;

  private static final Instant start;
  private static final Instant end;

  static {
    // Two metrics to use for testing
    DoubleMetricValue value1 =
        DoubleMetricValue.newBuilder().setTimestampSeconds(1000).setValue(1.0d)
            .build();
    DoubleMetricValue value2 =
        DoubleMetricValue.newBuilder().setTimestampSeconds(2000).setValue(2.0d)
            .build();
    // Both values are at timestamps of 1000 and 2000 seconds, with values 1.0 and 2.0.
    List<DoubleMetricValue> values = Lists.newArrayList(value1, value2);
    metric1 =
        SingleMetricData.newBuilder().setMetricId(3).setValues(values).build();
    metric2 =
        SingleMetricData.newBuilder().setMetricId(4).setValues(values).build();

    // Joda's Instant(long) takes milliseconds, so every mocked request reports a window from 1000
    // ms to 2000 ms.
    start = new Instant(1000);
    end = new Instant(2000);
  }

  @Test
  public void testMetricsArchiver() throws Exception {
    // Declared outside the try so the finally block can remove the temporary directory.
    File archiveDir = null;
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    try {
      archiveDir = Files.createTempDir();

      // Set up service-level metrics
      MetricsRequest request1 =
          getMockRequest(ContextType.SERVICE, "service", 1, "service", "HDFS");
      // The service request has a single group, "service0", so this one element holding both
      // metrics is expected in the file for service0.
      List<AvroTimeSeries2ResponseElement> serviceResponseElements =
          Lists.newArrayList(AvroTimeSeries2ResponseElement.newBuilder()
              .setData(Lists.newArrayList(metric1, metric2))
              .setQueryTraceInfo(emptyTraceInfo).build());
      when(request1.makeRequest(isA(MgmtServiceLocator.class))).thenReturn(
          AvroTimeSeries2Response.newBuilder()
              .setElements(serviceResponseElements).build());

      // Set up role-level metrics
      MetricsRequest request2 =
          getMockRequest(ContextType.ROLE, "role", 2, "role", "DATANODE");
      // The role request has two groups, role0 and role1, and two elements; the checks below
      // expect element i in the file for group "role" plus i, so element order matters.
      List<AvroTimeSeries2ResponseElement> roleResponseElements =
          Lists.newArrayList(
              AvroTimeSeries2ResponseElement.newBuilder()
                  .setData(Lists.newArrayList(metric1))
                  .setQueryTraceInfo(emptyTraceInfo).build(),
              AvroTimeSeries2ResponseElement.newBuilder()
                  .setData(Lists.newArrayList(metric1))
                  .setQueryTraceInfo(emptyTraceInfo).build());
      when(request2.makeRequest(isA(MgmtServiceLocator.class))).thenReturn(
          AvroTimeSeries2Response.newBuilder()
              .setElements(roleResponseElements).build());

      // Set up host-level metrics
      MetricsRequest request3 =
          getMockRequest(ContextType.HOST, "host", 1, "host", null);
      // The host group is named "host0", but its file is looked up by HOST_ID, because the mocked
      // DbHost maps the name "host0" to that id.
      List<AvroTimeSeries2ResponseElement> hostResponseElements =
          Lists.newArrayList(AvroTimeSeries2ResponseElement.newBuilder()
              .setData(Lists.newArrayList(metric1))
              .setQueryTraceInfo(emptyTraceInfo).build());
      when(request3.makeRequest(isA(MgmtServiceLocator.class))).thenReturn(
          AvroTimeSeries2Response.newBuilder()
              .setElements(hostResponseElements).build());

      // request4 and request5 reuse the HOST context and group name "host0" but use the entity
      // types "directory" and "nic", so their files are told apart only by type.
      MetricsRequest request4 =
          getMockRequest(ContextType.HOST, "host", 1, "directory", null);
      List<AvroTimeSeries2ResponseElement> directoryResponseElements =
          Lists.newArrayList(AvroTimeSeries2ResponseElement.newBuilder()
              .setData(Lists.newArrayList(metric1))
              .setQueryTraceInfo(emptyTraceInfo).build());
      when(request4.makeRequest(isA(MgmtServiceLocator.class))).thenReturn(
          AvroTimeSeries2Response.newBuilder()
              .setElements(directoryResponseElements).build());

      MetricsRequest request5 =
          getMockRequest(ContextType.HOST, "host", 1, "nic", null);
      List<AvroTimeSeries2ResponseElement> nicResponseElements =
          Lists.newArrayList(AvroTimeSeries2ResponseElement.newBuilder()
              .setData(Lists.newArrayList(metric1))
              .setQueryTraceInfo(emptyTraceInfo).build());
      when(request5.makeRequest(isA(MgmtServiceLocator.class))).thenReturn(
          AvroTimeSeries2Response.newBuilder().setElements(nicResponseElements)
              .build());

      // Set up Impala metrics. Impala is a special case, where two different chunks
      // of data for the same service should be coalesced into a single file
      final String impalaServiceName = "IMPALA";
      // Both IMPALA requests share the group "IMPALA0", type "service" and subtype "IMPALA"; one
      // carries only metric1 and the other only metric2.
      MetricsRequest impalaRequest1 =
          getMockRequest(ContextType.SERVICE, impalaServiceName, 1, "service", impalaServiceName);
      List<AvroTimeSeries2ResponseElement> impalaResponseElement1 =
          Lists.newArrayList(AvroTimeSeries2ResponseElement.newBuilder()
              .setData(Lists.newArrayList(metric1)).setQueryTraceInfo(emptyTraceInfo).build());
      when(impalaRequest1.makeRequest(isA(MgmtServiceLocator.class)))
          .thenReturn(AvroTimeSeries2Response.newBuilder().setElements(impalaResponseElement1).build());
      MetricsRequest impalaRequest2 =
          getMockRequest(ContextType.SERVICE, impalaServiceName, 1, "service", impalaServiceName);
      List<AvroTimeSeries2ResponseElement> impalaResponseElement2 =
          Lists.newArrayList(AvroTimeSeries2ResponseElement.newBuilder()
              .setData(Lists.newArrayList(metric2)).setQueryTraceInfo(emptyTraceInfo).build());
      when(impalaRequest2.makeRequest(isA(MgmtServiceLocator.class)))
          .thenReturn(AvroTimeSeries2Response.newBuilder().setElements(impalaResponseElement2).build());
      // Since we expect impala request results to be coalesced, create an element with both metrics in it
      AvroTimeSeries2ResponseElement mergedElement =
          AvroTimeSeries2ResponseElement.newBuilder().setData(Lists.newArrayList(metric1, metric2))
              .setQueryTraceInfo(emptyTraceInfo).build();

      // Put our requests together
      List<MetricsRequest> metricsRequests =
          Lists.newArrayList(request1, request2, request3, request4, request5, impalaRequest1, impalaRequest2);

      final String HOST_ID = "4408db0d-6545-4f08-8d22-2bf199e176aa";
      // The archiver gets this host list; a host-context group named "host0" matches getName,
      // which is why host files are keyed by the id.
      DbHost host = mock(DbHost.class);
      when(host.getName()).thenReturn("host0");
      when(host.getHostId()).thenReturn(HOST_ID);
      List<DbHost> hosts = ImmutableList.of(host);

      // Create archiver and write our result files
      MetricsArchiver archiver =
          new MetricsArchiver(archiveDir, sdp, metricsRequests,
              mock(MgmtServiceLocator.class), hosts);
      // The isA matcher in each stub makes makeRequest answer for whatever locator the archiver
      // passes, including the mock given here.
      archiver.archive();

      // Check that the values are correct
      File fileInArchive =
          archiver.getFileForMetrics(request1.getDbEntityType(),
              request1.getDbEntitySubtype(), "service0");
      // getFileForMetrics returns a path relative to the archive directory; assertValuesEqual
      // resolves it against archiveDir.
      assertValuesEqual(archiveDir, fileInArchive, serviceResponseElements.get(0));

      fileInArchive =
          archiver.getFileForMetrics(request2.getDbEntityType(),
              request2.getDbEntitySubtype(), "role0");
      assertValuesEqual(archiveDir, fileInArchive, roleResponseElements.get(0));

      fileInArchive =
          archiver.getFileForMetrics(request2.getDbEntityType(),
              request2.getDbEntitySubtype(), "role1");
      assertValuesEqual(archiveDir, fileInArchive, roleResponseElements.get(1));

      fileInArchive =
          archiver.getFileForMetrics(request3.getDbEntityType(),
              request3.getDbEntitySubtype(), HOST_ID);
      assertValuesEqual(archiveDir, fileInArchive, hostResponseElements.get(0));

      fileInArchive =
          archiver.getFileForMetrics(request4.getDbEntityType(),
              request4.getDbEntitySubtype(), HOST_ID);
      assertValuesEqual(archiveDir, fileInArchive, directoryResponseElements.get(0));

      fileInArchive =
          archiver.getFileForMetrics(request5.getDbEntityType(),
              request5.getDbEntitySubtype(), HOST_ID);
      assertValuesEqual(archiveDir, fileInArchive, nicResponseElements.get(0));

      fileInArchive =
          archiver.getFileForMetrics(impalaRequest1.getDbEntityType(),
              impalaRequest1.getDbEntitySubtype(), impalaServiceName.concat("0"));
      // The expected merged element lists metric1 before metric2, matching the order of
      // impalaRequest1 and impalaRequest2 in the request list.
      assertValuesEqual(archiveDir, fileInArchive, mergedElement);
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  /**
   * Passes only if the file exists and decodes to exactly one record equal to expectedValue; an
   * empty file or extra records fail the size check.
   */
  private void assertValuesEqual(File archiveDir, File fileInArchive,
      AvroTimeSeries2ResponseElement expectedValue)
      throws IOException {
    // Joins the relative path from getFileForMetrics onto the temporary archive directory.
    File file = new File(archiveDir, fileInArchive.getPath());
    assertTrue(file.exists());

    DatumReader<AvroTimeSeries2ResponseElement> datumReader =
        new SpecificDatumReader<AvroTimeSeries2ResponseElement>(
            AvroTimeSeries2ResponseElement.class);
    DataFileReader<AvroTimeSeries2ResponseElement> reader =
        new DataFileReader<AvroTimeSeries2ResponseElement>(file, datumReader);
    try {
      DataFileReader.openReader(file, datumReader);
      // We expect one element
      List<AvroTimeSeries2ResponseElement> actualValues = Lists.newArrayList();
      // Iterating the DataFileReader yields every record in the Avro container file.
      for (AvroTimeSeries2ResponseElement value : reader) {
        actualValues.add(value);
      }

      assertEquals(1, actualValues.size());
      assertEquals(expectedValue, actualValues.get(0));
    } finally {
      try {
        // Any AvroRuntimeException on close is swallowed, so a close error cannot replace the
        // assertion outcome of the try block.
        IOUtils.closeQuietly(reader);
      } catch (AvroRuntimeException e) {
        // don't care
      }
    }
  }

  /**
   * Returns a mock whose groups, entity type, subtype and shared start/end are stubbed; callers
   * stub makeRequest themselves.
   */
  private MetricsRequest getMockRequest(ContextType contextType,
      String namePrefix, int numGroups, String dbEntityType,
      String dbEntitySubtype) {
    MetricsRequest request = mock(MetricsRequest.class);
    when(request.getGroups()).thenReturn(
        getGroups(contextType, namePrefix, numGroups));
    when(request.getDbEntityType()).thenReturn(dbEntityType);
    when(request.getDbEntitySubtype()).thenReturn(dbEntitySubtype);
    when(request.getStart()).thenReturn(start);
    when(request.getEnd()).thenReturn(end);
    return request;
  }

  /**
   * Builds num groups named prefix plus index with null attributes; for example, prefix "role" and
   * num 2 give role0 and role1.
   */
  private AvroTimeSeriesGroup[] getGroups(ContextType contextType,
      String namePrefix, int num) {
    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[num];
    for (int i = 0; i < num; ++i) {
      AvroTimeSeriesGroup group =
          AvroTimeSeriesGroup.newBuilder().setContext(contextType)
              .setName(namePrefix + i).setAttributes(null).build();
      groups[i] = group;
    }
    return groups;
  }
}
