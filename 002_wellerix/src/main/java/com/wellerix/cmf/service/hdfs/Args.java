/*
 * Immutable pair of a tolerated failed-volume count and a data directory count, both fixed at
 * construction.
 */
package com.wellerix.cmf.service.hdfs;

final class Args {
  final long failedVolumesTolerated;
  final int numDataDirs;

  Args(long failedVolumesTolerated, int numDataDirs) {
    this.failedVolumesTolerated = failedVolumesTolerated;
    this.numDataDirs = numDataDirs;
  }
}
