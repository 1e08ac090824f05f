package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * HBase internal api
 */
public class HBaseClient {
  private final GenericServiceCdhClient hbaseClient;

  /**
   * Rejects any service whose type is not exactly "HBASE", so every task below talks to an HBase
   * master's client config.
   */
  public HBaseClient(ServiceDataProvider sdp,
                     DbService hbaseService) {
    Preconditions.checkArgument("HBASE".equals(hbaseService.getServiceType()),
        "Not an HBase service.");
    hbaseClient = new GenericServiceCdhClient(sdp, hbaseService,
        HbaseServiceHandler.RoleNames.MASTER.name());
  }

  /**
   * Retrieve list of table in HBase
   */
  public List<HTableDescriptor> getTables() {
    HBaseTask<List<HTableDescriptor>> task =
        new HBaseTask<List<HTableDescriptor>>() {
          @Override
          public List<HTableDescriptor> doTask() throws IOException {
            // A new connection is opened per call and closed in the finally block, so no
            // connection outlives a single task even when listing throws.
            HConnection conn =
                CdhContext.getCurrentContext().getHbaseFactory().
                getConnection(hbaseClient.getConfig().asStringMap());
            try {
              // Only user tables are listed; the admin call is told to leave out internal tables.
              boolean includeInternalTables = false;
              return Arrays.asList(
                  conn.getAdmin().listTables(includeInternalTables));
            } finally {
              conn.close();
            }
          }
        };
    return runTask(task);
  }

  /**
   * List local snapshots for tables in HBase
   */
  public List<HBaseSnapshotDescriptor> getSnapshots() {
    HBaseTask<List<HBaseSnapshotDescriptor>> task =
        new HBaseTask<List<HBaseSnapshotDescriptor>>() {
          @Override
          public List<HBaseSnapshotDescriptor> doTask() throws IOException {
            HConnection conn =
                CdhContext.getCurrentContext().getHbaseFactory().
                    getConnection(hbaseClient.getConfig().asStringMap());
            try {
              return Arrays.asList(conn.getAdmin().listSnapshots());
            } finally {
              conn.close();
            }
          }
        };
    return runTask(task);
  }

  /**
   * List remote snapshots for tables in HBase
   */
  public List<HBaseSnapshotDescriptor> getRemoteSnapshots(
      final String snapshotRootDir,
      final ImmutableMap<String, String> conf) {
    HBaseTask<List<HBaseSnapshotDescriptor>> task =
        new HBaseTask<List<HBaseSnapshotDescriptor>>() {
          @Override
          public List<HBaseSnapshotDescriptor> doTask() throws IOException {
            // Reads snapshots straight from the given root directory with the caller's config; no
            // HBase connection is opened, so nothing needs closing.
            return Arrays.asList(CdhContext.
                getCurrentContext().getHbaseFactory()
                .getSnapshotInfo().getSnapshotList(snapshotRootDir, conf));
          }
        };
    return runTask(task);
  }

  /**
   * Run as an HBase task returning its return value.
   *
   * @param task The HBase task to be run.
   * @param <T> The type of task's return value.
   * @return The task's return value.
   */
  private <T> T runTask(HBaseTask<T> task) {
    try {
      // Blocks until the task finishes. A failure inside the task arrives wrapped, so the cause is
      // unwrapped and rethrown unchecked; if there is no cause the exception itself is rethrown.
      return hbaseClient.runTask(task).get();
    } catch (Exception e) {
      throw Throwables.propagate(e.getCause() != null ? e.getCause() : e);
    }
  }

  /**
   * A convenient class that rethrows any exception of the task unchecked.
   *
   * @param <T> The type of task's return value.
   */
  private static abstract class HBaseTask<T>
      implements Callable<T> {
    /**
     * Wraps any checked exception from doTask so the Callable signature needs no throws clause.
     */
    @Override
    public T call() {
      try {
        return doTask();
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }

    // Implementation of your HBase task should put within it.
    public abstract T doTask() throws Exception;
  }
}
