/*
 * Builds the command work that gathers HDFS replication diagnostics through role log collection.
 * It differs from its base class only in the work output it creates and in the safety valve
 * parameter that decides whether log collection is skipped. Instances come either from the static
 * factory or from JSON through the private creator, and both routes pass the schedule ID, time
 * window and storage location to the base constructor.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.WorkOutput;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsReplicationDiagnosticsCollectionCmdWork extends AbstractRoleLogCollectionCmdWork {
  public static final Logger LOG = LoggerFactory.getLogger(HdfsReplicationDiagnosticsCollectionCmdWork.class);
  private static final String SV_SKIP_HDFS_LOG_COLLECTION = "SKIP_HDFS_LOG_COLLECTION";

  /**
   * Jackson calls this constructor when reading the work back from JSON, and the annotated names
   * are the JSON keys it reads.
   */
  @JsonCreator
  private HdfsReplicationDiagnosticsCollectionCmdWork(
      @JsonProperty("scheduleId") long scheduleId,
      @JsonProperty("start") Instant start,
      @JsonProperty("end") Instant end,
      @JsonProperty("resultsStorageLocation") String resultsLocation) {
    super(scheduleId, start, end, resultsLocation);
  }

  /**
   * Returns the nested output type, so the HDFS-specific skip check below is the one applied to
   * this work.
   */
  @Override
  protected WorkOutput createCollectionWorkOutput(long scheduleId,
                                                  Instant start,
                                                  Instant end,
                                                  String resultsLocation) {
    return new CollectionWorkOutput(scheduleId, start, end, resultsLocation);
  }

  /**
   * The boxed scheduleId is unboxed to long for the private constructor, so a null ID throws
   * NullPointerException here.
   */
  public static HdfsReplicationDiagnosticsCollectionCmdWork of(Long scheduleId,
                                                               Instant start,
                                                               Instant end,
                                                               String baseStorageLocation) {
    return new HdfsReplicationDiagnosticsCollectionCmdWork(scheduleId, start, end, baseStorageLocation);
  }

  @VisibleForTesting
  static class CollectionWorkOutput extends AbstractRoleLogCollectionWorkOutput {
    @VisibleForTesting
    CollectionWorkOutput(@JsonProperty("scheduleId") Long scheduleId,
                         @JsonProperty("start") Instant start,
                         @JsonProperty("end") org.joda.time.Instant end,
                         @JsonProperty("resultsStorageLocation") String resultsStorageLocation) {
      super(scheduleId, start, end, resultsStorageLocation);
    }

    /**
     * Reads SKIP_HDFS_LOG_COLLECTION through the extractor with false as the default, so logs are
     * collected unless that parameter yields true.
     */
    @Override
    protected boolean skipLogCollection(SafetyValveParameterExtractor parameterExtractor) {
      return parameterExtractor.extract(SV_SKIP_HDFS_LOG_COLLECTION, false);
    }
  }
}
