package com.wellerix.reports;

import com.wellerix.cmon.NozzleIPCWrapper.DisplayMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.server.common.CsvInMemoryGenerator;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * MVC model for the MapReduce usage report: the rows the activity monitor summed for the report's
 * spec, for the page and for the CSV and spreadsheet downloads.
 */
public class MRUsageReportModel {

  /** The column headings, in the order of the page's table and of the CSV columns. */
  private static final List<String> VALUE_LABELS = ImmutableList.of(
      "label.group", "label.jobCount", "label.totalTasks", "label.duration",
      "label.failedMaps", "label.totalMaps", "label.failedReduces", "label.totalReduces",
      "label.mapInputBytes", "label.mapOutputBytes", "label.hdfsBytesRead",
      "label.hdfsBytesWritten", "label.localBytesRead", "label.localBytesWritten",
      "label.dataLocalMaps", "label.rackLocalMaps", "label.totalCpuUsage",
      "label.physicalMemory");

  private final MRUsageReportSpec reportSpec;
  private final List<MRUsageReportRowModel> data;

  public MRUsageReportModel(MRUsageReportSpec reportSpec, DisplayMRUsageSummarization summary) {
    this.reportSpec = Preconditions.checkNotNull(reportSpec);
    this.data = Lists.newArrayList();
    for (AvroMRUsageRecord record : summary.getMRUsageRecords()) {
      data.add(new MRUsageReportRowModel(record));
    }
  }

  public MRUsageReportSpec getReportSpec() {
    return reportSpec;
  }

  public List<MRUsageReportRowModel> getData() {
    return data;
  }

  /** The message key of the column of the grouped value (such as the user). */
  public String getLabelForOtherGroupBy() {
    return reportSpec.getGroupBy().getLabelResourceId();
  }

  /** The report as CSV: a heading row, then one row per report row, in raw numbers. */
  public CsvInMemoryGenerator getCSVData() {
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();
    csv.currentRow().addCell(I18n.t("label.date"));
    csv.currentRow().addCell(I18n.t(getLabelForOtherGroupBy()));
    for (String label : VALUE_LABELS) {
      csv.currentRow().addCell(I18n.t(label));
    }
    csv.addNewLine();
    for (MRUsageReportRowModel row : data) {
      csv.currentRow().addCell(row.getTimeGroupBy());
      csv.currentRow().addCell(row.getGroupBy());
      csv.currentRow().addCell(row.getGroup());
      csv.currentRow().addCell(row.getJobCount());
      csv.currentRow().addCell(row.getTotalTasks());
      csv.currentRow().addCell(row.getDuration());
      csv.currentRow().addCell(row.getFailedMaps());
      csv.currentRow().addCell(row.getTotalMaps());
      csv.currentRow().addCell(row.getFailedReduces());
      csv.currentRow().addCell(row.getTotalReduces());
      csv.currentRow().addCell(row.getMapInputBytes());
      csv.currentRow().addCell(row.getMapOutputBytes());
      csv.currentRow().addCell(row.getHdfsBytesRead());
      csv.currentRow().addCell(row.getHdfsBytesWritten());
      csv.currentRow().addCell(row.getLocalBytesRead());
      csv.currentRow().addCell(row.getLocalBytesWritten());
      csv.currentRow().addCell(row.getDataLocalMaps());
      csv.currentRow().addCell(row.getRackLocalMaps());
      csv.currentRow().addCell(row.getCpuMilliseconds());
      csv.currentRow().addCell(row.getPhysicalMemoryBytes());
      csv.addNewLine();
    }
    return csv;
  }
}
