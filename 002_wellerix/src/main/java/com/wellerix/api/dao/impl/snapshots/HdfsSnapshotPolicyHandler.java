/*
 * Handles HDFS snapshot policies by turning their path-pattern arguments into JSON and back, and
 * checks the paths only when serializing. It builds the HDFS part of the command arguments from
 * the stored JSON. The base createCmdArgsFromPolicy then adds alerts, prefix and schedules. It
 * also loads the command's JSON result file into the API command.
 */
package com.wellerix.api.dao.impl.snapshots;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHdfsSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHdfsSnapshotResult;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Snapshot policy handler for HDFS policies.
 */
public class HdfsSnapshotPolicyHandler extends SnapshotPolicyHandler {

  @Override
  public String getCommandName() {
    return "HdfsScheduledSnapshotsCommand";
  }

  @Override
  public void deserializeApiServiceArgs(String serializedSvcArgs,
      ApiSnapshotPolicy policy) {
    ApiHdfsSnapshotPolicyArguments hdfsArgs =
        JsonUtil2.valueFromString(ApiHdfsSnapshotPolicyArguments.class,
            serializedSvcArgs);
    policy.setHdfsArguments(hdfsArgs);
  }

  @Override
  public String serializeApiServiceArgs(ApiSnapshotPolicy policy) {
    Preconditions.checkNotNull(policy);
    Preconditions.checkArgument(policy.getHdfsArguments() != null);
    // Paths are checked only here, before storing; the read paths below parse stored JSON without
    // rechecking it.
    checkPaths(policy.getHdfsArguments().getPathPatterns());
    return JsonUtil2.valueAsString(policy.getHdfsArguments());
  }

  @Override
  protected ScheduledSnapshotsCmdArgs createServiceCmdArgs(DbService service,
      String serializedSvcArgs) {
    ApiHdfsSnapshotPolicyArguments hdfsArgs =
        JsonUtil2.valueFromString(ApiHdfsSnapshotPolicyArguments.class,
            serializedSvcArgs);
    ScheduledSnapshotsCmdArgs cmdArgs = new ScheduledSnapshotsCmdArgs();
    // The path patterns are passed through unchanged as the entities to snapshot.
    cmdArgs.setEntitiesToSnapshot(hdfsArgs.getPathPatterns());
    return cmdArgs;
  }

  @Override
  public void createCmdResult(File resultFile, ApiSnapshotCommand apiCmd, DataView view) {
    try {
      ApiHdfsSnapshotResult result =
          JsonUtil2.valueFromStream(ApiHdfsSnapshotResult.class, new FileInputStream(resultFile));
      // A summary view nulls all six per-item lists and keeps only the result's other fields; a
      // null result is set on apiCmd as is.
      if (result != null && view == DataView.SUMMARY) {
        result.setCreatedSnapshots(null);
        result.setCreationErrors(null);
        result.setDeletedSnapshots(null);
        result.setDeletionErrors(null);
        result.setProcessedPaths(null);
        result.setUnprocessedPaths(null);
      }
      apiCmd.setHdfsResult(result);
    } catch (IOException ioe) {
      // IOException, including a missing result file, is rethrown unchecked.
      throw new RuntimeException(ioe);
    }
  }

  // Validate for HDFS paths.
  private void checkPaths(List<String> pathPatterns) {
    if (pathPatterns == null || pathPatterns.isEmpty()) {
      throw new IllegalArgumentException("Empty path params.");
    }
    HashSet<String> tmpSet = new HashSet<String>();
    for (String path : pathPatterns) {
      // Normalizing makes "/a/b/" and "/a/./b" both "/a/b", so they count as duplicates; a pattern
      // whose ".." climbs above its root, such as "/a/../..", yields null and is rejected.
      String normalPath = FilenameUtils.normalizeNoEndSeparator(path);
      if (normalPath == null || tmpSet.contains(normalPath)) {
        throw new IllegalArgumentException("Invalid or duplicate path params: " + path);
      }
      tmpSet.add(normalPath);
    }
  }
}
