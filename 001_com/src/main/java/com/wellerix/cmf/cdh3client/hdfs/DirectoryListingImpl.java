/*
 * Adapts one batch of an HDFS directory listing to the common DirectoryListing interface. The
 * paging methods pass straight through to the wrapped listing. getPartialListing copies each entry
 * into a common FileStatus whose permission and path are wrapped again.
 */
package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.DirectoryListing;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;

import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;

public class DirectoryListingImpl implements DirectoryListing {

  private org.apache.hadoop.hdfs.protocol.DirectoryListing dirListing;

  public DirectoryListingImpl(org.apache.hadoop.hdfs.protocol.DirectoryListing dirListing) {
    this.dirListing = dirListing;
  }

  @Override
  public FileStatus[] getPartialListing(String parent) {
    HdfsFileStatus[] partialListing = dirListing.getPartialListing();
    // One slot per entry in this batch; an empty batch gives an empty array.
    FileStatus[] result = new FileStatus[partialListing.length];

    for (int i = 0; i < partialListing.length; i++) {
      HdfsFileStatus hfs = partialListing[i];
      // getFullName joins the given parent with the entry's own name, so parent must be the
      // directory that was listed.
      result[i] = new FileStatus(hfs.getLen(), hfs.isDir(), hfs.getReplication(),
          hfs.getBlockSize(), hfs.getModificationTime(), hfs.getAccessTime(),
          new FsPermissionImpl(hfs.getPermission()), hfs.getOwner(), hfs.getGroup(),
          new PathImpl(hfs.getFullName(parent)));
    }
    return result;
  }

  @Override
  public int getRemainingEntries() {
    return dirListing.getRemainingEntries();
  }

  @Override
  public boolean hasMore() {
    return dirListing.hasMore();
  }

  @Override
  public byte[] getLastName() {
    return dirListing.getLastName();
  }
}
