/*
 * Declares listing, adding and removing watched directories for a cluster and service, where
 * removal is keyed by path and returns an ApiWatchedDir.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiWatchedDir;
import com.wellerix.api.model.ApiWatchedDirList;

public interface WatchedDirManagerDao {
  ApiWatchedDirList listWatchedDirectories(String clusterName, String name);
  ApiWatchedDir addWatchedDirectory(String clusterName, String serviceName, ApiWatchedDir watchedDir);
  ApiWatchedDir removeWatchedDirectory(String clusterName, String serviceName, String path);

}
