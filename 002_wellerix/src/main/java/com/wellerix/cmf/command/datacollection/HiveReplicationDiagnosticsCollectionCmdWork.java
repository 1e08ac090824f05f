/*
 * Builds the command work that gathers Hive replication diagnostics through role log collection.
 * It mirrors the HDFS variant and changes only which safety valve parameter can turn log
 * collection off. Instances come either from the factory method or from JSON through the private
 * creator.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.WorkOutput;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveReplicationDiagnosticsCollectionCmdWork extends AbstractRoleLogCollectionCmdWork {
  public static final Logger LOG = LoggerFactory.getLogger(HiveReplicationDiagnosticsCollectionCmdWork.class);
  private static final String SV_SKIP_HIVE_LOG_COLLECTION = "SKIP_HIVE_LOG_COLLECTION";

  /**
   * The annotated parameter names are the JSON keys Jackson uses when it rebuilds this work.
   */
  @JsonCreator
  private HiveReplicationDiagnosticsCollectionCmdWork(
      @JsonProperty("scheduleId") long scheduleId,
      @JsonProperty("start") Instant start,
      @JsonProperty("end") Instant end,
      @JsonProperty("resultsStorageLocation") String resultsLocation) {
    super(scheduleId, start, end, resultsLocation);
  }

  /**
   * Supplies the nested output, so the Hive skip parameter governs this work.
   */
  @Override
  protected WorkOutput createCollectionWorkOutput(long scheduleId, Instant start, Instant end, String resultsLocation) {
    return new CollectionWorkOutput(scheduleId, start, end, resultsLocation);
  }

  /**
   * The scheduleId is unboxed to long for the private constructor, so passing null throws
   * NullPointerException.
   */
  public static HiveReplicationDiagnosticsCollectionCmdWork of(
      Long scheduleId,
      Instant start,
      Instant end,
      String baseStorageLocation) {
    return new HiveReplicationDiagnosticsCollectionCmdWork(scheduleId, start, end, baseStorageLocation);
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
     * Returns the value of SKIP_HIVE_LOG_COLLECTION with false as the default, so only a true
     * setting skips the logs.
     */
    @Override
    protected boolean skipLogCollection(SafetyValveParameterExtractor parameterExtractor) {
      return parameterExtractor.extract(SV_SKIP_HIVE_LOG_COLLECTION, false);
    }
  }
}
