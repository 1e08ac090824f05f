/*
 * Extends the version 3 replications implementation with schedule history and with the tables and
 * errors of each Hive command. The replication manager pages the history. Tables and errors are
 * read from a command's FULL-view Hive result and paged in memory by page.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHiveReplicationError;
import com.wellerix.api.model.ApiHiveReplicationResult;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.v3.impl.ReplicationsResourceImpl;
import com.wellerix.api.v4.ReplicationsResourceV4;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Adds the history of a schedule's commands and the tables and errors of a Hive replication.
 */
public class ReplicationsResourceV4Impl extends ReplicationsResourceImpl
    implements ReplicationsResourceV4 {

  public ReplicationsResourceV4Impl(DAOFactory daoFactory, String clusterName,
      String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiReplicationCommandList readHistory(long scheduleId, int limit, int offset,
      DataView view) {
    // Paging is checked before the manager call, so a bad offset or limit never reaches it.
    ApiUtils.checkOffsetAndLimit(offset, limit);
    return daoFactory.newReplicationManager().getReplicationHistory(clusterName, serviceName,
        scheduleId, offset, limit, view, false);
  }

  @Override
  public List<ApiHiveTable> readHiveTableList(long scheduleId, long commandId, int limit,
      int offset) {
    // A command with no Hive result gives an empty list rather than an error.
    ApiHiveReplicationResult result = readHiveResult(scheduleId, commandId);
    return page(result == null ? null : result.getTables(), limit, offset);
  }

  @Override
  public List<ApiHiveReplicationError> readHiveErrorList(long scheduleId, long commandId,
      int limit, int offset) {
    ApiHiveReplicationResult result = readHiveResult(scheduleId, commandId);
    return page(result == null ? null : result.getErrors(), limit, offset);
  }

  /**
   * Fetches the command in the FULL view and returns its Hive result, which may be null.
   */
  private ApiHiveReplicationResult readHiveResult(long scheduleId, long commandId) {
    ApiReplicationCommand cmd = daoFactory.newReplicationManager().getReplicationCommand(
        clusterName, serviceName, scheduleId, commandId, DataView.FULL);
    return cmd.getHiveResult();
  }

  /**
   * The entries from offset on, at most limit of them; empty past the end.
   */
  private static <T> List<T> page(List<T> all, int limit, int offset) {
    // This check runs first, so bad paging is refused even when there is nothing to page.
    ApiUtils.checkOffsetAndLimit(offset, limit);
    if (all == null || offset >= all.size()) {
      return ImmutableList.of();
    }
    // For example, 25 entries with offset 20 and limit 10 give subList(20, 25), which is five
    // entries. The copy is immutable.
    return ImmutableList.copyOf(all.subList(offset, Math.min(all.size(), offset + limit)));
  }
}
