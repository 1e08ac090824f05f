package com.wellerix.api.dao.impl.snapshots;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHBaseSnapshotError;
import com.wellerix.api.model.ApiHBaseSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHBaseSnapshotResult;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.hbase.HBaseUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Snapshot policy handler for HBase policies.
 */
public class HBaseSnapshotPolicyHandler extends SnapshotPolicyHandler {

  /**
   * The returned name is used to run this policy as a command, so it must match the registered
   * HBase scheduled snapshots command.
   */
  @Override
  public String getCommandName() {
    return "HBaseScheduledSnapshotsCommand";
  }

  @Override
  public void deserializeApiServiceArgs(String serializedSvcArgs,
      ApiSnapshotPolicy policy) {
    // Storage is normalized for the caller's API version, so an older client sees LOCAL as null,
    // and a REMOTE_S3 policy read through too old a version throws.
    policy.setHBaseArguments(createApiServiceArgs(serializedSvcArgs));
  }

  @Override
  public String serializeApiServiceArgs(ApiSnapshotPolicy policy) {
    Preconditions.checkNotNull(policy);
    // Null HBase arguments are rejected here so a policy is never stored without its table
    // patterns and storage.
    Preconditions.checkArgument(policy.getHBaseArguments() != null);
    return JsonUtil2.valueAsString(policy.getHBaseArguments());
  }

  @Override
  protected ScheduledSnapshotsCmdArgs createServiceCmdArgs(DbService service,
      String serializedSvcArgs) {
    ApiHBaseSnapshotPolicyArguments hbaseArgs =
        JsonUtil2.valueFromString(ApiHBaseSnapshotPolicyArguments.class,
            serializedSvcArgs);
    ScheduledSnapshotsCmdArgs cmdArgs = new ScheduledSnapshotsCmdArgs();
    cmdArgs.setEntitiesToSnapshot(hbaseArgs.getTableRegExps());

    // A null storage resolves the same way as LOCAL. The S3 path lookup runs before setRemote so
    // that a service with no S3 path configured fails here and no remote command is built.
    if (getCompatibleStorage(hbaseArgs.getStorage()) == ApiHBaseSnapshot.Storage.REMOTE_S3) {
      // called only to check that the S3 path is configured for the service
      HBaseUtils.getS3Path(service);

      // if this doesn't throw, the policy is remote
      cmdArgs.setRemote(true);
    }

    return cmdArgs;
  }

  @Override
  public void createCmdResult(File resultFile, ApiSnapshotCommand apiCmd, DataView view) {
    try {
      ApiHBaseSnapshotResult result =
          JsonUtil2.valueFromStream(ApiHBaseSnapshotResult.class, new FileInputStream(resultFile));
      if (result != null) {
        // The SUMMARY view keeps only the counts and status of the result and drops every
        // per-table and per-snapshot list.
        if (view == DataView.SUMMARY) {
          result.setCreatedSnapshots(null);
          result.setCreationErrors(null);
          result.setDeletedSnapshots(null);
          result.setDeletionErrors(null);
          result.setProcessedTables(null);
          result.setUnprocessedTables(null);
        } else {
          // handle mapping data from results for compat
          ensureCompatForSnapshots(result.getCreatedSnapshots());
          ensureCompatForSnapshots(result.getDeletedSnapshots());
          ensureCompatForSnapshotErrors(result.getCreationErrors());
          ensureCompatForSnapshotErrors(result.getDeletionErrors());
        }
      }
      // A null result, such as an empty JSON file, is stored as is. An IOException from opening or
      // reading the file is rethrown unchecked.
      apiCmd.setHBaseResult(result);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public void checkPolicyUpdate(ApiSnapshotPolicy policy, String oldApiServiceArgs) {
    Preconditions.checkNotNull(policy);
    Preconditions.checkArgument(policy.getHBaseArguments() != null);
    Preconditions.checkNotNull(oldApiServiceArgs);
    // Old storage is normalized by createApiServiceArgs and then treated as LOCAL when null, so a
    // null on either side compares equal to LOCAL.
    ApiHBaseSnapshotPolicyArguments oldHbaseArgs = createApiServiceArgs(oldApiServiceArgs);
    ApiHBaseSnapshot.Storage oldStorage =
        oldHbaseArgs.getStorage() == null ? ApiHBaseSnapshot.Storage.LOCAL : oldHbaseArgs
            .getStorage();

    ApiHBaseSnapshot.Storage newStorage = policy.getHBaseArguments().getStorage();
    newStorage = newStorage == null ? ApiHBaseSnapshot.Storage.LOCAL : newStorage;

    // Storage is fixed once the policy exists, so a LOCAL policy cannot become REMOTE_S3 or back
    // through an update.
    if (oldStorage != newStorage) {
      throw new IllegalArgumentException("Snapshot storage cannot be updated");
    }
  }

  @Override
  public int getMinimumApiVersion(DbSnapshotPolicy policy) {
    // This reads the raw stored JSON with no compat mapping, so the version check cannot throw for
    // an S3 policy here.
    ApiHBaseSnapshot.Storage storage =
        JsonUtil2.valueFromString(ApiHBaseSnapshotPolicyArguments.class,
            policy.getEntitiesToSnapshot()).getStorage();
    return getMinimumApiVersion(storage);
  }

  /**
   * Returns the minimum API version required for the given storage type.
   */
  private int getMinimumApiVersion(ApiHBaseSnapshot.Storage storage) {
    // A missing storage means LOCAL, so it needs only the base snapshot policy version.
    if (storage == null || storage == ApiHBaseSnapshot.Storage.LOCAL) {
      return SNAPSHOT_POLICY_MIN_API_VERSION;
    } else if (storage == ApiHBaseSnapshot.Storage.REMOTE_S3) {
      return ApiFeature.HBASE_SNAPSHOT_POLICY_S3.getMinVersion();
    } else {
      throw new IllegalArgumentException("Unknown storage type : " + storage);
    }
  }

  // Parse the serialized service args into the API model and resolve the
  // storage if missing.
  private ApiHBaseSnapshotPolicyArguments createApiServiceArgs(String serializedSvcArgs) {
    ApiHBaseSnapshotPolicyArguments hbaseArgs =
        JsonUtil2.valueFromString(
            ApiHBaseSnapshotPolicyArguments.class, serializedSvcArgs);
    // Storage is rewritten into the form the caller's API version expects, so it may become null
    // or LOCAL depending on feature availability.
    hbaseArgs.setStorage(getCompatibleStorage(hbaseArgs.getStorage()));
    return hbaseArgs;
  }

  // Resolve storage in snapshot results if the client's API version is too old to support
  // the new storage enumeration value.
  private void ensureCompatForSnapshots(List<ApiHBaseSnapshot> snapshots) {
    if (snapshots == null) {
      return;
    }
    // The loop returns at the first element that needs no change, assuming every element in the
    // list shares one storage value.
    for (ApiHBaseSnapshot s : snapshots) {
      ApiHBaseSnapshot.Storage fixedUpStorage = getCompatibleStorage(s.getStorage());
      if (fixedUpStorage == s.getStorage()) {
        return;
      }
      s.setStorage(fixedUpStorage);
    }
  }

  // Resolve storage in snapshot error results if the client's API version is too old to support
  // the new storage enumeration value.
  private void ensureCompatForSnapshotErrors(List<ApiHBaseSnapshotError> errors) {
    if (errors == null) {
      return;
    }
    // As with snapshots, the loop stops at the first error whose storage is already compatible.
    for (ApiHBaseSnapshotError e : errors) {
      ApiHBaseSnapshot.Storage fixedUpStorage = getCompatibleStorage(e.getStorage());
      if (fixedUpStorage == e.getStorage()) {
        return;
      }
      e.setStorage(fixedUpStorage);
    }
  }

  // Resolve the storage if not set, and throw an illegal argument exception if the API
  // version is too low for the snapshot storage type.
  private ApiHBaseSnapshot.Storage getCompatibleStorage(ApiHBaseSnapshot.Storage storage) {
    // The version check comes first, so a client below the S3 feature version gets an
    // IllegalArgumentException for REMOTE_S3 rather than a remapped value.
    int minVersion = getMinimumApiVersion(storage);
    if (ApiVersionContext.getVersion() < minVersion) {
      throw new IllegalArgumentException(String.format("Operations involving snapshot storage type "
          + "'%s' require at least v%s of the CM API", storage, minVersion));
    }
    //If the feature that allows storing snapshots on S3 is unavailable,
    //LOCAL storage is reported as null.
    if (ApiFeature.HBASE_SNAPSHOT_POLICY_S3.isAvailable()) {
      // When the S3 feature is available, null is shown as LOCAL. When it is not, LOCAL is shown
      // as null for older clients, and REMOTE_S3 is unchanged in both cases.
      return storage == null ? ApiHBaseSnapshot.Storage.LOCAL : storage;
    } else {
      return (storage == ApiHBaseSnapshot.Storage.LOCAL) ? null : storage;
    }
  }
}
