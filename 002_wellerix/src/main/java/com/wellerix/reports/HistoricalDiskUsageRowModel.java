package com.wellerix.reports;

import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * One row of the Historical Disk Usage report: one snapshot of the reports server, with the chosen
 * measure (bytes, raw bytes or file count) of each owner. The owners outside the report's columns
 * are folded into one "other" value, their average.
 */
public class HistoricalDiskUsageRowModel {

  private final Instant date;
  private final boolean missing;
  private final List<String> names;
  private final DiskGraphValue diskGraphValue;
  private final Map<String, HistoricalDiskUsageEntry> byOwner;

  /**
   * @param snapshot the snapshot; its date is in epoch seconds
   * @param names the owners shown as columns
   * @param diskGraphValue the measure of each owner the row reports
   */
  public HistoricalDiskUsageRowModel(HistoricalDiskUsageSnapshot snapshot, List<String> names,
      DiskGraphValue diskGraphValue) {
    this.date = new Instant(snapshot.getDate() * 1000L);
    this.missing = snapshot.isMissing();
    this.names = ImmutableList.copyOf(names);
    this.diskGraphValue = diskGraphValue;
    this.byOwner = snapshot.getByOwner() == null
        ? ImmutableMap.<String, HistoricalDiskUsageEntry>of() : snapshot.getByOwner();
  }

  public Instant getDate() {
    return date;
  }

  /** True when the reports server has no data for this snapshot's date. */
  public boolean isMissing() {
    return missing;
  }

  /** The measure of one owner, 0 when the snapshot does not hold it. */
  public long getValueByName(String name) {
    HistoricalDiskUsageEntry entry = byOwner.get(name);
    return entry == null ? 0L : getValue(entry);
  }

  /** The average measure of the owners that are not among the columns, 0 when there are none. */
  public long getOtherValue() {
    long total = 0L;
    int count = 0;
    for (Map.Entry<String, HistoricalDiskUsageEntry> e : byOwner.entrySet()) {
      if (!names.contains(e.getKey())) {
        total += getValue(e.getValue());
        count++;
      }
    }
    return count == 0 ? 0L : total / count;
  }

  private long getValue(HistoricalDiskUsageEntry entry) {
    switch (diskGraphValue) {
      case BYTES:
        return entry.getBytes();
      case FILE_COUNT:
        return entry.getFiles();
      case RAW_BYTES:
      default:
        return entry.getRawBytes();
    }
  }
}
