/*
 * Estimates compressed size in whole megabytes: bytes are divided by 12, then by 1048576, rounding
 * up, so 12582924 bytes becomes 1048577 and then 2.
 */
package com.wellerix.cmf.command.datacollection;

/**
 * General Utilities for DataCollection.
 */
public class DataCollectionUtils {

  public static long bytesToCompressedMb(long byteCount) {
    final long estimatedArchiveSize =
        byteCount / DataCollectionConstants.LOG_COMPRESSION_ESTIMATE;

    long totalMBs = estimatedArchiveSize / 1048576; // 1024*1024
    if (estimatedArchiveSize % 1048576 > 0) {
      totalMBs++;
    }
    return totalMBs;
  }

}
