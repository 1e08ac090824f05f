package com.wellerix.reports;

import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.server.common.CsvInMemoryGenerator;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.TimeSeriesPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * MVC model for the Historical Disk Usage report. This data object
 * is what drives both the main table and the chart.
 *
 * This report knows how to read data from headlamp.api's response format
 * and transform that data into the form required by the report views.
 */
public class HistoricalDiskUsageModel {

  private final String hdfsName; 
  private final String nameservice;
  /**
   * Sorted by most recent raw bytes, descending; column order, chart series and the top-N cut all
   * follow it.
   */
  private List<String> names; // the legend of the chart
  private DiskGraphValue diskGraphValue;
  private TimeAggregation timeAggregation;
  private HistoricalDiskUsageResult diskUsage;

  public HistoricalDiskUsageModel(String hdfsName, String nameservice,
      HistoricalDiskUsageResult diskUsage, DiskGraphValue diskGraphValue,
      TimeAggregation timeAggregation) {
    this.hdfsName = hdfsName;
    this.nameservice = nameservice;
    this.diskGraphValue = diskGraphValue;
    this.timeAggregation = timeAggregation;
    this.diskUsage = diskUsage;
    this.names = getNamesFromHistoricalDiskUsageResult(diskUsage);

  }

  /**
   * @return a list of the owner names in the disk usage result, ordered by the raw bytes of their
   *         last snapshot entry, in descending order.
   */
  private List<String> getNamesFromHistoricalDiskUsageResult(HistoricalDiskUsageResult diskUsage) {
    if (diskUsage.getEntries().isEmpty()) {
      return com.google.common.collect.Lists.newArrayList();
    }
    List<String> ret = com.google.common.collect.Lists.newArrayList();
    final Map<String, Long> nameAndRawBytes = com.google.common.collect.Maps.newHashMap();
    for (HistoricalDiskUsageSnapshot snapshot : diskUsage.getEntries()) {
      for (String name : snapshot.getByOwner().keySet()) {
        // Later snapshots overwrite earlier ones, so each name keeps the raw bytes from the last
        // snapshot containing it, assuming entries are in time order. Raw bytes are used even when
        // the graph shows bytes or file count.
        Long recentValue = snapshot.getByOwner().get(name).getRawBytes();
        nameAndRawBytes.put(name, recentValue);
      }
    }
    ret.addAll(nameAndRawBytes.keySet());
    Collections.sort(ret, Ordering.from(new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        long bytes1 = nameAndRawBytes.get(o1).longValue();
        long bytes2 = nameAndRawBytes.get(o2).longValue();
        // Negated to sort descending; Long.compareTo avoids overflow. Ties keep unspecified
        // HashMap order.
        return -1 * Long.valueOf(bytes1).compareTo(Long.valueOf(bytes2));
      }
    }));
    return ret;
  }

  /**
   * @return number of entries in the model.
   */
  public int getNumSnapshots() {
    return diskUsage.getEntriesSize();
  }

  /**
   * @return a List of HistoricalDiskUsageRowModels with all columns present
   */
  public List<HistoricalDiskUsageRowModel> getData() {
    return getData(this.names.size());
  }

  /**
   * Return a List of HistoricalDiskUsageRowModels, one per snapshot, limited to the first
   * names.
   *
   * @param numberOfColumns the number of columns (user or group names) for the model to return.
   * @return a List of HistoricalDiskUsageRowModels
   */
  public List<HistoricalDiskUsageRowModel> getData(int numberOfColumns) {
    List<HistoricalDiskUsageRowModel> reportData = com.google.common.collect.Lists.newArrayList();

    for (HistoricalDiskUsageSnapshot s : this.diskUsage.getEntries()) {
      // Every row is limited to the same leading names; a count above names.size() is clamped.
      reportData.add(new HistoricalDiskUsageRowModel(s,
              this.names.subList(0, Math.min(this.names.size(), numberOfColumns)),
              this.diskGraphValue));
    }
    return reportData;
  }

  /**
   * @return the names (user or column names)
   */
  public List<String> getNames() {
    return this.names;
  }

  /**
   * @param n the number of names to return
   * @return the first n names in the list
   */
  public List<String> getFirstNNames(int n) {
    // n must be positive; requesting zero top names throws IllegalStateException.
    Preconditions.checkState(n > 0);
    return this.names.subList(0, Math.min(n, this.names.size()));
  }

  /**
   * @return Map from a user/group name to a List holding each report run for that user
   */
  public Map<String, List<TimeSeriesPoint>> getChartData(List<HistoricalDiskUsageRowModel> reportData, int numberOfTopUsers) {
    Map<String, List<TimeSeriesPoint>> allSeries = Maps.newLinkedHashMap();

    List<String> allNames = this.getNames();
    List<String> firstNNames = this.getFirstNNames(numberOfTopUsers);
    for (String name : firstNNames) {
      List<TimeSeriesPoint> series = Lists.newArrayList();
      for (HistoricalDiskUsageRowModel row : reportData) {
        // Missing snapshots are skipped so the chart has no point for them instead of a zero.
        if (row.isMissing()) {
          continue;
        }

        series.add(
          new TimeSeriesPoint(row.getDate(), row.getValueByName(name)));
      }
      allSeries.put(name, series);
    }

    // only if there are more names in allNames than in firstNNames
    if (allNames.size() > firstNNames.size()) {
      List<TimeSeriesPoint> series = Lists.newArrayList();
      for (HistoricalDiskUsageRowModel row : reportData) {
        if (row.isMissing()) {
          continue;
        }

        series.add(
          new TimeSeriesPoint(row.getDate(), row.getOtherValue()));
      }
      // Added last; the LinkedHashMap keeps the legend in ranking order with others at the end.
      allSeries.put(I18n.t("label.othersAverage"), series);
    }

    return allSeries;
  }

  /**
   * Get the CSV data for the report. In this case the report has a row per date, and a column per
   * user/group. Thus this table can be very wide.
   *
   * @return the CSV data for the report.
   */
  public CsvInMemoryGenerator getCSVData() {
    List<HistoricalDiskUsageRowModel> reportData = this.getData();

    // reverse the order of the rows
    Collections.reverse(reportData);

    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    // header row. The hdfs name goes in the top-left corner
    csv.currentRow().addCell(this.hdfsName);
    if (this.nameservice != null) {
      csv.currentRow().addCell(this.nameservice);
    }
    csv.addNewLine();
    csv.currentRow().addCell(I18n.t("label.date"));
    for (String name : this.names) {
      csv.currentRow().addCell(name);
    }
    csv.addNewLine();

    // one row per report row
    for (HistoricalDiskUsageRowModel reportRow : reportData) {
      // Dates are written as epoch milliseconds, not formatted text.
      csv.currentRow().addCell(reportRow.getDate().getMillis());
      for (String name : this.names) {
        csv.currentRow().addCell(reportRow.getValueByName(name));
      }
      csv.addNewLine();
    }

    return csv;
  }
}
