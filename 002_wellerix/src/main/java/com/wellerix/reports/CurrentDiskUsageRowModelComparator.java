/*
 * Orders disk-usage rows by the one measure the DiskGraphValue names: bytes, file count, or raw
 * bytes for any other value. The reverse flag flips the order so the largest row comes first,
 * which is how the current disk usage model sorts before picking its top bars.
 */
package com.wellerix.reports;

import com.wellerix.headlamp.api.DiskGraphValue;

import java.io.Serializable;
import java.util.Comparator;

/**
 * For sorting CurrentDiskUsageRowModels.
 */
public final class CurrentDiskUsageRowModelComparator 
implements Comparator<CurrentDiskUsageRowModel>, Serializable {

  private static final long serialVersionUID = -2998198829850857665L;
  private DiskGraphValue diskGraphValue;
  private int sign;

  public CurrentDiskUsageRowModelComparator(DiskGraphValue diskGraphValue,
      boolean reverseOrder) {
    this.diskGraphValue = diskGraphValue;
    this.sign = reverseOrder ? -1 : 1;
  }

  @Override
  public int compare(CurrentDiskUsageRowModel arg0, CurrentDiskUsageRowModel arg1) {
    long value0;
    long value1;

    switch (diskGraphValue) {
      case BYTES:
        value0 = arg0.getBytes();
        value1 = arg1.getBytes();
        break;
      case FILE_COUNT:
        value0 = arg0.getCount();
        value1 = arg1.getCount();
        break;
      default: // raw bytes
        value0 = arg0.getRawBytes();
        value1 = arg1.getRawBytes();
        break;
    }

    // Compares directly instead of subtracting, so large long values cannot overflow an int; e.g.
    // with sign -1, values 5 and 9 return 1, putting the 9 row first.
    return value0 < value1 ? -sign : value0 > value1 ? sign : 0;
  }
}
