package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the metrics requests of a diagnostic bundle and writes the response of each time series
 * group into its own Avro file, metrics/TYPE[/SUBTYPE]/NAME.avro. Host-level groups are filed
 * under the host's id. Responses of several requests for the same group (Impala's metrics come in
 * more than one request) are merged into one element of that group's file.
 */
public class MetricsArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(MetricsArchiver.class);
  private static final String METRICS_DIR = "metrics";

  private final Collection<MetricsRequest> requests;
  private final MgmtServiceLocator mgmtServiceLocator;
  /** Host name and host id, each to the host id. */
  private final Map<String, String> hostIds = Maps.newHashMap();

  public MetricsArchiver(File archiveDir, ServiceDataProvider sdp,
      Collection<MetricsRequest> requests, MgmtServiceLocator mgmtServiceLocator,
      List<DbHost> hosts) {
    super(archiveDir, sdp);
    this.requests = requests;
    this.mgmtServiceLocator = mgmtServiceLocator;
    for (DbHost host : hosts) {
      hostIds.put(host.getName(), host.getHostId());
      hostIds.put(host.getHostId(), host.getHostId());
    }
  }

  @Override
  protected void archive() throws Exception {
    // Files in request order; a later element for the same file is merged into the first.
    Map<File, AvroTimeSeries2ResponseElement> elements = Maps.newLinkedHashMap();
    for (MetricsRequest request : requests) {
      Stopwatch s = Stopwatch.createStarted();
      AvroTimeSeries2Response response;
      try {
        response = request.makeRequest(mgmtServiceLocator);
      } catch (MetricsRequestException e) {
        // One failed request leaves the other entity types' metrics in the bundle.
        LOG.warn("Could not collect metrics " + request, e);
        continue;
      }
      addPerfData(request.getDbEntityType() + "." + request.getDbEntitySubtype()
          + ".elapsedTimeMillis", s.elapsed(TimeUnit.MILLISECONDS));
      if (MetricsRequest.isEmptyResponse(response)) {
        LOG.info("No metrics data for " + request);
        continue;
      }
      AvroTimeSeriesGroup[] groups = request.getGroups();
      List<AvroTimeSeries2ResponseElement> responseElements = response.getElements();
      if (responseElements.size() != groups.length) {
        LOG.warn("Metrics response for " + request + " has " + responseElements.size()
            + " elements for " + groups.length + " groups");
      }
      for (int i = 0; i < Math.min(groups.length, responseElements.size()); i++) {
        File file = getFileForMetrics(request.getDbEntityType(), request.getDbEntitySubtype(),
            getFileName(groups[i]));
        AvroTimeSeries2ResponseElement previous = elements.get(file);
        elements.put(file, previous == null ? responseElements.get(i)
            : merge(previous, responseElements.get(i)));
      }
    }
    for (Map.Entry<File, AvroTimeSeries2ResponseElement> e : elements.entrySet()) {
      write(e.getKey(), e.getValue());
    }
  }

  private String getFileName(AvroTimeSeriesGroup group) {
    String name = group.getName().toString();
    if (group.getContext() == ContextType.HOST && hostIds.containsKey(name)) {
      return hostIds.get(name);
    }
    return name;
  }

  private static AvroTimeSeries2ResponseElement merge(AvroTimeSeries2ResponseElement a,
      AvroTimeSeries2ResponseElement b) {
    return AvroTimeSeries2ResponseElement.newBuilder(a)
        .setData(ImmutableList.copyOf(concat(a.getData(), b.getData())))
        .setQueryTraceInfo(ImmutableList.copyOf(
            concat(a.getQueryTraceInfo(), b.getQueryTraceInfo())))
        .build();
  }

  private static <T> List<T> concat(List<T> a, List<T> b) {
    List<T> all = Lists.newArrayList();
    if (a != null) {
      all.addAll(a);
    }
    if (b != null) {
      all.addAll(b);
    }
    return all;
  }

  private void write(File relativeFile, AvroTimeSeries2ResponseElement element)
      throws IOException {
    File file = new File(archiveDir, relativeFile.getPath());
    file.getParentFile().mkdirs();
    DataFileWriter<AvroTimeSeries2ResponseElement> writer =
        new DataFileWriter<AvroTimeSeries2ResponseElement>(
            new SpecificDatumWriter<AvroTimeSeries2ResponseElement>(
                AvroTimeSeries2ResponseElement.class));
    try {
      writer.create(AvroTimeSeries2ResponseElement.getClassSchema(), file);
      writer.append(element);
    } finally {
      writer.close();
    }
  }

  /**
   * The file, relative to the archive directory, that holds the metrics of one time series group.
   */
  @VisibleForTesting
  File getFileForMetrics(String dbEntityType, String dbEntitySubtype, String name) {
    File dir = new File(METRICS_DIR, dbEntityType);
    if (dbEntitySubtype != null) {
      dir = new File(dir, dbEntitySubtype);
    }
    return new File(dir, name.replace(File.separatorChar, '_') + ".avro");
  }
}
