/*
 * Returns snapshot descriptors for a given snId and an immutable string map of settings.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public interface SnapshotInfo {
  public HBaseSnapshotDescriptor[] getSnapshotList(String snId, ImmutableMap<String, String> snConfigs) throws IOException;
}
