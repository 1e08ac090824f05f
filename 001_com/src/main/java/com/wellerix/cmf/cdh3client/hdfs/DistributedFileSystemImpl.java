/*
 * Puts a Hadoop DistributedFileSystem behind the common interface, getting it from FileSystem.get
 * on a converted configuration. String paths become Hadoop Paths, and Hadoop statuses are turned
 * into common FileStatus objects by convert. The paged listStatus loads the whole directory and
 * hands an iterator to listStatusImpl, which calls back into getNextFileStatus for each entry.
 * copy resolves separate source and target file systems, optionally under given users, runs
 * FileUtil.copy and then checks that the target length matches the source. Cache and snapshot
 * operations throw UnsupportedOperationException.
 */
package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdh3client.CDH3ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.ContentSummary;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystemAbstract;
import com.wellerix.cmf.cdhclient.common.hdfs.FsConstants;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.hdfs.FsStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsCachePoolInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.RemoteIterator;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem.DiskStatus;
import org.apache.hadoop.hdfs.protocol.FSConstants;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CDH3 HDFS file system behind the common DistributedFileSystem interface. CDH3 has no cache
 * pools, cache directives or snapshots.
 */
public class DistributedFileSystemImpl extends FileSystemAbstract implements DistributedFileSystem {
  private static final Logger LOG = LoggerFactory.getLogger(DistributedFileSystemImpl.class);
  /**
   * Set up with a 30 minute duration; it is used only for the warning about an unknown safe mode
   * action.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  /**
   * FileSystem.get may return a cached instance shared within the JVM, so closing it can affect
   * other holders of the same instance.
   */
  final org.apache.hadoop.hdfs.DistributedFileSystem dfs;

  public DistributedFileSystemImpl(ImmutableMap<String, String> conf) throws IOException {
    // A null map fails here with NullPointerException, before any conversion starts.
    Preconditions.checkNotNull(conf);
    Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
    // The cast assumes the configuration names an HDFS file system.
    this.dfs = (org.apache.hadoop.hdfs.DistributedFileSystem)
        org.apache.hadoop.fs.FileSystem.get(hadoopConf);
  }

  @Override
  public boolean setSafeMode(FsConstants.SafeModeAction action) throws IOException {
    // Returns Hadoop's result; for SAFEMODE_GET that result reports whether safe mode is on.
    return dfs.setSafeMode(translateSafeModeAction(action));
  }

  private FSConstants.SafeModeAction translateSafeModeAction(FsConstants.SafeModeAction action)
      throws IOException {
    // Each common constant maps to the Hadoop constant of the same name; a null action throws
    // NullPointerException at the switch.
    switch (action) {
    case SAFEMODE_ENTER:
      return FSConstants.SafeModeAction.SAFEMODE_ENTER;
    case SAFEMODE_GET:
      return FSConstants.SafeModeAction.SAFEMODE_GET;
    case SAFEMODE_LEAVE:
      return FSConstants.SafeModeAction.SAFEMODE_LEAVE;
    default:
      // This is reached only by a common constant that is not listed above; the warning is
      // throttled, and the IOException is always thrown.
      THROTTLING_LOGGER.warn("Unknown safemode action: {}", action);
      throw new IOException("Unknown safemode action");
    }
  }

  @Override
  public void setQuota(String path, long nsQuota, long dsQuota) throws IOException {
    // Both quotas go to Hadoop unchanged.
    dfs.setQuota(new Path(path), nsQuota, dsQuota);
  }

  @Override
  public List<HdfsCachePoolInfo> listCachePools() throws IOException {
    // Throws an unchecked exception, not the declared IOException.
    throw new UnsupportedOperationException("HDFS caching is not available in CDH3");
  }

  @Override
  public List<HdfsCacheDirectiveInfo> listCacheDirectives() throws IOException {
    throw new UnsupportedOperationException("HDFS caching is not available in CDH3");
  }

  @Override
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws IOException {
    throw new UnsupportedOperationException("HDFS snapshots are not available in CDH3");
  }

  @Override
  public void close() throws IOException {
    dfs.close();
  }

  @Override
  public FileStatus getFileStatus(String path) throws IOException {
    // Hadoop throws FileNotFoundException for a missing path instead of returning null, which
    // differs from DFSClientImpl.getFileInfo.
    return convert(dfs.getFileStatus(new Path(path)));
  }

  @Override
  public ContentSummary getContentSummary(String path) throws IOException {
    org.apache.hadoop.fs.ContentSummary summary = dfs.getContentSummary(new Path(path));
    // The arguments follow the ContentSummary constructor order: length, file count, directory
    // count, quota, space consumed and space quota.
    return new ContentSummary(summary.getLength(), summary.getFileCount(),
        summary.getDirectoryCount(), summary.getQuota(), summary.getSpaceConsumed(),
        summary.getSpaceQuota());
  }

  @Override
  public boolean exists(String src) throws IOException {
    return dfs.exists(new Path(src));
  }

  @Override
  public OutputStream create(String src, boolean overwrite) throws IOException {
    return dfs.create(new Path(src), overwrite);
  }

  @Override
  public FSDataInputStream open(String src) throws IOException {
    return new FSDataInputStreamImpl(dfs.open(new Path(src)));
  }

  @Override
  public boolean delete(String src, boolean recursive) throws IOException {
    return dfs.delete(new Path(src), recursive);
  }

  @Override
  public boolean mkdirs(String src, String permissions) throws IOException {
    // The string goes to Hadoop's FsPermission(String) constructor, not to the valueOf parsing
    // that FsPermissionImpl(String) uses.
    return mkdirs(src, new org.apache.hadoop.fs.permission.FsPermission(permissions));
  }

  @Override
  public boolean mkdirs(String src, FsPermission permissions) throws IOException {
    // The cast only works for FsPermissionImpl; any other FsPermission implementation raises
    // ClassCastException.
    return mkdirs(src, ((FsPermissionImpl) permissions).permission);
  }

  @Override
  public boolean mkdirs(String src) throws IOException {
    // The cast of null selects the private overload; a bare null would be ambiguous between the
    // String and the two FsPermission overloads.
    return mkdirs(src, (org.apache.hadoop.fs.permission.FsPermission) null);
  }

  private boolean mkdirs(String src, org.apache.hadoop.fs.permission.FsPermission permission)
      throws IOException {
    try {
      return permission == null ? dfs.mkdirs(new Path(src)) : dfs.mkdirs(new Path(src), permission);
    } catch (FileAlreadyExistsException ex) {
      // Hadoop's exception is translated to the common type, keeping the path and message, so
      // callers need no Hadoop classes.
      throw new com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException(
          src, ex.getMessage());
    }
  }

  @Override
  public FsStatus getStatus() throws IOException {
    DiskStatus status = dfs.getDiskStatus();
    return new FsStatus(status.getCapacity(), status.getDfsUsed(), status.getRemaining());
  }

  @Override
  public DistributedFileSystem safeGetDistributedFileSystem() {
    // This object already is the distributed file system, so no lookup or cast is needed.
    return this;
  }

  @Override
  public void setOwner(String path, String user, String group) throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);
    // Null arguments are rejected above with NullPointerException before any call is made.
    dfs.setOwner(new Path(path), user, group);
  }

  @Override
  public boolean rename(String srcPath, String destPath) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(srcPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(destPath));
    // Null or empty paths are rejected above with IllegalArgumentException.
    return dfs.rename(new Path(srcPath), new Path(destPath));
  }

  @Override
  public boolean copy(final String srcPath, Map<String, String> srcConf,
      final String tgtPath, Map<String, String> tgtConf,
      UserGroupInformation srcUgi, UserGroupInformation tgtUgi,
      final boolean deleteSrc) throws IOException, InterruptedException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(srcPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(tgtPath));

    // Each file system is resolved from its own path's URI and configuration, under its own user
    // when one is given.
    final org.apache.hadoop.fs.FileSystem srcFs = getFileSystem(srcPath, srcUgi, srcConf);
    final org.apache.hadoop.fs.FileSystem tgtFs = getFileSystem(tgtPath, tgtUgi, tgtConf);
    // The source status is read before the copy, so its length is still available after deleteSrc
    // has removed the source.
    org.apache.hadoop.fs.FileStatus srcFileStatus = srcFs.getFileStatus(new Path(srcPath));

    PrivilegedExceptionAction<Boolean> copyAction = new PrivilegedExceptionAction<Boolean>() {
      @Override
      public Boolean run() throws Exception {
        // The boolean arguments to FileUtil.copy are deleteSource and then overwrite, which is
        // always true here, so an existing target is replaced.
        return FileUtil.copy(srcFs, new Path(srcPath), tgtFs, new Path(tgtPath),
            deleteSrc, true, tgtFs.getConf());
      }
    };
    // The copy runs as the target user when one is given, and otherwise directly in the current
    // context; the source user is used only to obtain srcFs.
    boolean copySuccess = tgtUgi != null ? tgtUgi.doAs(copyAction) : run(copyAction);
    if (!copySuccess) {
      LOG.error("HDFS copy() is NOT successful.");
      return false;
    }

    Path path = new Path(tgtPath);
    if (tgtFs.exists(path)) {
      // Sanity check: the copy must have the source's length.
      boolean fileLenMatch = srcFileStatus.getLen() == tgtFs.getFileStatus(path).getLen();
      if (!fileLenMatch) {
        LOG.error("target file size is not the same as source file size after HDFS copy()");
      }
      return fileLenMatch;
    }
    LOG.error("HDFS copy() is successful, but target file is not present at destination.");
    return false;
  }

  private static org.apache.hadoop.fs.FileSystem getFileSystem(final String path,
      UserGroupInformation ugi, Map<String, String> confMap)
      throws IOException, InterruptedException {
    // ImmutableMap.copyOf rejects a null map and null keys or values with NullPointerException.
    final Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(
        ImmutableMap.copyOf(confMap), true);
    PrivilegedExceptionAction<org.apache.hadoop.fs.FileSystem> getAction =
        new PrivilegedExceptionAction<org.apache.hadoop.fs.FileSystem>() {
          @Override
          public org.apache.hadoop.fs.FileSystem run() throws IOException {
            // A path with no scheme resolves to the default file system named in hadoopConf.
            return org.apache.hadoop.fs.FileSystem.get(new Path(path).toUri(), hadoopConf);
          }
        };
    // This follows the same user rule as the copy step: doAs when a user is given, and a direct
    // run otherwise.
    return ugi != null ? ugi.doAs(getAction) : run(getAction);
  }

  /**
   * IOException and RuntimeException are rethrown unchanged, and any other checked exception is
   * wrapped in IOException so it fits the declared signature.
   */
  private static <T> T run(PrivilegedExceptionAction<T> action) throws IOException {
    try {
      return action.run();
    } catch (IOException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public void setConf(String key, String value) throws IOException {
    // The key is set on the Configuration object held by dfs; nothing is re-initialised.
    dfs.getConf().set(key, value);
  }

  @Override
  public FileStatus[] listStatus(String path) throws FileNotFoundException, IOException {
    // Delegates to the paged overload with offset 0 and limit -1.
    return listStatus(path, 0, -1);
  }

  @Override
  public FileStatus[] listStatus(String path, String filenameFilter)
      throws FileNotFoundException, IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(filenameFilter);
    List<FileStatus> ret = Lists.newArrayList();
    // CDH3 keeps its glob filter private; the glob of the pattern under the directory selects the
    // same children.
    org.apache.hadoop.fs.FileStatus[] statuses = dfs.globStatus(new Path(path, filenameFilter));
    // Only a null from globStatus is reported as missing; an empty array gives an empty result.
    if (statuses == null) {
      throw new FileNotFoundException("File " + path + " does not exist.");
    }
    for (org.apache.hadoop.fs.FileStatus status : statuses) {
      ret.add(convert(status));
    }
    return ret.toArray(new FileStatus[ret.size()]);
  }

  /**
   * CDH3 lists a directory in one call; the page is cut from that listing.
   */
  @Override
  public FileStatus[] listStatus(String path, long offset, int limit)
      throws FileNotFoundException, IOException {
    Preconditions.checkNotNull(path);
    // The whole directory is fetched in one call; offset and limit are applied only afterwards.
    org.apache.hadoop.fs.FileStatus[] statuses = dfs.listStatus(new Path(path));
    if (statuses == null) {
      throw new FileNotFoundException("File " + path + " does not exist.");
    }
    // The array is copied into a list iterator and adapted to RemoteIterator so that
    // listStatusImpl can page over it; conversion of each entry is left to getNextFileStatus.
    final java.util.Iterator<org.apache.hadoop.fs.FileStatus> it =
        Lists.newArrayList(statuses).iterator();
    return listStatusImpl(new RemoteIterator<org.apache.hadoop.fs.FileStatus>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public org.apache.hadoop.fs.FileStatus next() {
        return it.next();
      }
    }, offset, limit);
  }

  @Override
  protected FileStatus getNextFileStatus(RemoteIterator<?> iterator) throws IOException {
    // The cast holds for the iterator built in listStatus, which yields only Hadoop FileStatus
    // objects.
    return convert((org.apache.hadoop.fs.FileStatus) iterator.next());
  }

  @Override
  public void setPermission(String path, FsPermission permission) throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(permission);
    // As in mkdirs, the permission must be an FsPermissionImpl or the cast fails.
    dfs.setPermission(new Path(path), ((FsPermissionImpl) permission).permission);
  }

  private static FileStatus convert(org.apache.hadoop.fs.FileStatus status) {
    // Sometimes getPermission() can return null.
    FsPermissionImpl permission = new FsPermissionImpl(status.getPermission() == null
        ? org.apache.hadoop.fs.permission.FsPermission.getDefault() : status.getPermission());
    // The path comes from the Hadoop status, so it is the full path, unlike
    // DFSClientImpl.getFileInfo, which reuses the caller's string.
    return new FileStatus(status.getLen(), status.isDir(), status.getReplication(),
        status.getBlockSize(), status.getModificationTime(), status.getAccessTime(), permission,
        status.getOwner(), status.getGroup(), new PathImpl(status.getPath()));
  }
}
