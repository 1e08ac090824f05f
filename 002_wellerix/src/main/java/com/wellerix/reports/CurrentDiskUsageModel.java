package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.UserGroupPair;
import com.wellerix.server.common.CsvInMemoryGenerator;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.BarData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Core data model (the equivalent of an MVC model) for the Current Disk Usage report. This class
 * knows how to transform responses from headlamp.api into the form appropriate for display in the
 * current disk usage views.
 */
public class CurrentDiskUsageModel {

  private final DbService service;
  private final String nameservice;
  private SummaryMap summaryMap;
  private List<FileSearchResult> watchedDirectories;
  private ReportGroupBy groupBy;
  private boolean allowDiskUsageLink;

  /**
   * Create the model, using a SummaryMap. This is used when groupBy is either User or Group, in
   * which case the response from headlamp is a SummaryMap.
   *
   * @param service the HDFS service to which this report pertains.
   * @param nameservice the nameservice to which this report pertains.
   * @param summaryMap the SummaryMap returned by headlamp.
   * @param groupBy whether this report is Grouped by User or Group.
   */
  public CurrentDiskUsageModel(DbService service, String nameservice, SummaryMap summaryMap,
      ReportGroupBy groupBy) {
    this.service = service;
    this.nameservice = nameservice;
    this.summaryMap = summaryMap;
    this.groupBy = groupBy;
    this.watchedDirectories = null;
    // Links to the directory listing are only built for users holding ROLE_ADMIN on this service;
    // the check runs once, at construction.
    this.allowDiskUsageLink = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
  }

  /**
   * Create the model, using a list of FileSearchResults. This is used when groupBy is Directory,
   * in which case the response from headlamp is a list of watched directories.
   *
   * @param service the HDFS service to which this report pertains.
   * @param nameservice the nameservice to which this report pertains.
   * @param watchedDirectories the watched directories returned by headlamp.
   * @param groupBy how this report is grouped.
   */
  public CurrentDiskUsageModel(DbService service, String nameservice,
      List<FileSearchResult> watchedDirectories, ReportGroupBy groupBy) {
    this.service = service;
    this.nameservice = nameservice;
    this.watchedDirectories = watchedDirectories;
    this.groupBy = groupBy;
    // Exactly one of summaryMap and watchedDirectories is set, chosen by constructor; getData
    // picks the branch by groupBy, so a mismatched groupBy dereferences the null one.
    this.summaryMap = null;
    this.allowDiskUsageLink = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
  }

  /**
   * Put a value into a map. If the key already exists, add to the existing value. If not, just set
   * the new value.
   *
   * @param map the map to put the value in
   * @param key the key for the value
   * @param value the value
   */
  private static void putValue(Map<String, Long> map, String key, Long value) {
    // Sums values for repeated keys, e.g. two user/group pairs sharing user "a" with 5 and 7 bytes
    // give a = 12. A null value would fail on unboxing.
    if (map.containsKey(key)) {
      map.put(key, map.get(key) + value);
    } else {
      map.put(key, value);
    }
  }

  /**
   * Get the data to be shown in the current disk usage report.
   *
   * @return a List of CurrentDiskUsageRowModels
   */
  public List<CurrentDiskUsageRowModel> getData() {
    List<CurrentDiskUsageRowModel> reportData = Lists.newArrayList();

    Map<String, Long> name2Bytes = Maps.newHashMap();
    Map<String, Long> name2RawBytes = Maps.newHashMap();
    Map<String, Long> name2Count = Maps.newHashMap();
    // USER and GROUP read from summaryMap; every other groupBy, including DIRECTORY, reads
    // watchedDirectories.
    if (groupBy == ReportGroupBy.USER || groupBy == ReportGroupBy.GROUP) {
      getDataForUsersAndGroups(name2Bytes, name2RawBytes, name2Count);
    } else {
      getDataForDirectories(name2Bytes, name2RawBytes, name2Count);
    }

    // All three maps receive the same keys in every branch, so the lookups below always find a
    // value. Row order follows HashMap iteration and is unspecified.
    for (Map.Entry<String, Long> entry : name2Count.entrySet()) {
      String key = entry.getKey();
      long bytes = name2Bytes.get(key);
      long rawBytes = name2RawBytes.get(key);
      long count = entry.getValue();

      CurrentDiskUsageRowModel row = new CurrentDiskUsageRowModel(service, nameservice, groupBy,
          key, bytes, rawBytes, count, allowDiskUsageLink);
      reportData.add(row);
    }

    return reportData;
  }

  /**
   * Get the data for the MVC model when groupBy is User or Group.
   *
   * @param name2Bytes A map where the values will be inserted. The keys are users/groups and the
   *                   values are total bytes.
   * @param name2RawBytes A map where the values will be inserted. The keys are users/groups and the
   *                      values are total raw bytes.
   * @param name2Count A map where the values will be inserted. The keys are users/groups and the
   *                   values are total files.
   */
  private void getDataForUsersAndGroups(Map<String, Long> name2Bytes,
      Map<String, Long> name2RawBytes, Map<String, Long> name2Count) {
    // One entry per user/group pair; pairs collapse onto the user or the group name, so a user in
    // several groups appears once with summed totals.
    Set<Map.Entry<UserGroupPair, Summary>> mapEntries = summaryMap.getSummary().entrySet();
    for (Map.Entry<UserGroupPair, Summary> entry : mapEntries) {
      String key = entry.getKey().getUser();
      if (ReportGroupBy.GROUP.equals(groupBy)) {
        key = entry.getKey().getGroup();
      }

      putValue(name2Bytes, key, entry.getValue().getBytes());
      putValue(name2RawBytes, key, entry.getValue().getRawBytes());
      putValue(name2Count, key, entry.getValue().getCount());
    }
  }

  /**
   * Get the data for the MVC model when groupBy is Directory.
   *
   * @param name2Bytes A map where the values will be inserted. The keys are directories and the
   *                   values are total bytes.
   * @param name2RawBytes A map where the values will be inserted. The keys are directories and the
   *                      values are total raw bytes.
   * @param name2Count A map where the values will be inserted. The keys are directories and the
   *                   values are total files.
   */
  private void getDataForDirectories(Map<String, Long> name2Bytes,
      Map<String, Long> name2RawBytes, Map<String, Long> name2Count) {

    for (FileSearchResult watchedDir : watchedDirectories) {
      // Duplicate paths would be merged into a single row with summed sizes and counts.
      String key = watchedDir.getPath();
      putValue(name2Bytes, key, watchedDir.getSize());
      putValue(name2RawBytes, key, watchedDir.getRawSize());
      putValue(name2Count, key, watchedDir.getFileCount());
    }
  }

  /**
   * Get the CSV representation of the data in this report.
   *
   * @return the CSV representation of the data in this report.
   */
  public CsvInMemoryGenerator getCSVData() {
    // Rows come from getData, so CSV row order is unspecified.
    List<CurrentDiskUsageRowModel> reportData = getData();

    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    // header row. The hdfs name goes in the top-left corner
    csv.currentRow().addCell(service.getDisplayName());
    if (nameservice != null) {
      // The nameservice cell is present only for federated services, so the first line may have
      // one or two cells.
      csv.currentRow().addCell(nameservice);
    }
    csv.addNewLine();
    csv.currentRow()
        .addCell(I18n.t("label.name"))
        .addCell(I18n.t("label.bytes"))
        .addCell(I18n.t("label.rawBytes"))
        .addCell(I18n.t("label.fileCount"));
    csv.addNewLine();

    // one row per report row
    for (CurrentDiskUsageRowModel reportRow : reportData) {
      csv.currentRow()
          .addCell(reportRow.getKey())
          .addCell(reportRow.getBytes())
          .addCell(reportRow.getRawBytes())
          .addCell(reportRow.getCount());
      csv.addNewLine();
    }

    return csv;
  }

  /**
   * Get the top N bars and an average of the remaining bars to feed to a bar chart.
   *
   * @param reportData the data to display in the chart.
   * @param diskGraphValue is the chart displaying bytes or files?
   * @param isAdmin is the user an admin?
   *
   * @return a list of BarData objects that can be fed to a bar chart.
   */
  public List<BarData> populateBarData(List<CurrentDiskUsageRowModel> reportData,
      DiskGraphValue diskGraphValue, boolean isAdmin) {
    final int NUMBER_OF_TOP_USERS = 10;
    final boolean REVERSE_ORDER = true;

    // Sorts the caller's list in place, largest value first by the chosen measure, so the first
    // ten rows are the biggest.
    Collections.sort(reportData, new CurrentDiskUsageRowModelComparator(diskGraphValue, REVERSE_ORDER));

    List<BarData> output = Lists.newArrayList();
    long sumOfOther = 0;
    int numOfOther = 0;
    for (int i = 0; i < reportData.size(); ++i) {
      CurrentDiskUsageRowModel row = reportData.get(i);
      long value = 0;
      String url = null;
      FileSearchType sortBy = FileSearchType.SIZE;

      // The selected measure also picks the sort key used in the per-row link.
      switch (diskGraphValue) {
        case BYTES:
          value = row.getBytes();
          sortBy = FileSearchType.SIZE;
          break;
        case FILE_COUNT:
          value = row.getCount();
          sortBy = FileSearchType.FILECOUNT;
          break;
        default: // raw bytes
          value = row.getRawBytes();
          sortBy = FileSearchType.RAW_SIZE;
          break;
      }

      // Example: 13 rows give 10 bars plus one bar for the remaining 3.
      if (i < NUMBER_OF_TOP_USERS) {
        // the top N users get their own bars
        url = row.getUrl(service, nameservice, groupBy, sortBy);
        output.add(new BarData(row.getKey(), value, url));
      } else {
        // the remaining users get averaged together
        sumOfOther += value;
        numOfOther++;
      }
    }

    if (numOfOther > 0) {
      // Integer division truncates: values 5, 6, 6 give an average of 5. The averaged bar has no
      // link. isAdmin is not used here; linking depends on allowDiskUsageLink.
      output.add(new BarData(I18n.t("label.othersAverage"), sumOfOther / numOfOther, null));
    }

    return output;
  }
}
