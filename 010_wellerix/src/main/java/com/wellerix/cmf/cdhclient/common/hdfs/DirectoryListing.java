/*
 * One page of a directory listing, telling whether more entries follow and what the last name was.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Interface class for DirectoryListings
 */
public interface DirectoryListing {
  FileStatus[] getPartialListing(String childPrefix);

  int getRemainingEntries();

  boolean hasMore();

  byte[] getLastName();
}
