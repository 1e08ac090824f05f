package com.wellerix.syssql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SysSQLSource {

  /**
   * Asynchronously fetch table data for the given table names.
   * @param tables names of the tables to fetch
   * @return {@link ListenableFuture} wrapping a {@link MultiTableFetchResult} for the result.
   */
  ListenableFuture<MultiTableFetchResult> getTableData(Collection<String> tables);

  /**
   * Rows of one table; each inner list holds values in that table's column order.
   */
  static class SingleTableFetchResult {
    public String table;
    public List<List<Object>> data = Lists.newArrayList();
    public List<String> logs = Lists.newArrayList();
    public Map<String, Double> counters = Maps.newTreeMap();
  }

  static class MultiTableFetchResult {
    /**
     * The source name prefixes every log line copied from its tables.
     */
    public String source;
    public List<SingleTableFetchResult> tables = Lists.newArrayList();
    public Map<String, Double> counters = Maps.newTreeMap();
  }

}
