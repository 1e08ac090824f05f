/*
 * Holds one run's outcome: column names, rows as strings, error and log messages, and named
 * counters kept in key order.
 */
package com.wellerix.syssql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class SysSQLResult {
  public List<String> logs = Lists.newArrayList();
  public List<String> errors = Lists.newArrayList();
  public List<List<String>> data = Lists.newArrayList();
  public List<String> columns = Lists.newArrayList();
  public Map<String, Double> counters = Maps.newTreeMap();
}
