/*
 * Extends FileSystem with HDFS administration: safe mode, quotas, cache pool and directive
 * listings, and snapshottable directories.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;

import java.io.IOException;
import java.util.List;

public interface DistributedFileSystem extends FileSystem {


  /**
   * The umask property name differs between releases, and CONF_FS_PERMISSION_UMASK_MODE uses the
   * newer one.
   */
  public static final String UMASK_LABEL_CDH3 = "dfs.umaskmode";
  public static final String UMASK_LABEL_CDH5 = "fs.permissions.umask-mode";

  public static final String CONF_FS_PERMISSION_UMASK_MODE = UMASK_LABEL_CDH5;

  /**
   * A umask of 000 masks no permission bits.
   */
  public static final String IGNORE_UMASK = "000";

  
  public boolean setSafeMode(FsConstants.SafeModeAction action) throws IOException;

  
  public void setQuota(String path, long namespaceQuota, long diskspaceQuota) throws
      IOException;

  
  public List<HdfsCachePoolInfo> listCachePools() throws IOException;

  
  public List<HdfsCacheDirectiveInfo> listCacheDirectives() throws IOException;

  
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws
      IOException;

}
