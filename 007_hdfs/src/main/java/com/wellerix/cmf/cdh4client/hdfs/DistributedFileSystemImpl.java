/*
 * Implements the common DistributedFileSystem interface on top of a Hadoop DistributedFileSystem
 * obtained from a string-map configuration. Most methods turn string paths into Hadoop Paths, call
 * the one shared file system, and copy Hadoop results into the interface's value types. Null
 * permissions are replaced by Hadoop's default, and Hadoop's FileAlreadyExistsException is
 * rethrown as the interface's own type. copy() builds separate source and target file systems,
 * each from its own map and user. It runs the copy under the target user and then checks that the
 * target's length matches the source's. Paged listing hands an adapted iterator to listStatusImpl,
 * inherited from FileSystemAbstract, which calls getNextFileStatus for each entry.
 */
package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdh4client.CDH4ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;
import com.wellerix.cmf.cdhclient.common.hdfs.ContentSummary;
import com.wellerix.cmf.cdhclient.common.hdfs.DatanodeInfo;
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
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.GlobFilter;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedFileSystemImpl extends FileSystemAbstract
    implements DistributedFileSystem {
  private static final Logger LOG = LoggerFactory
      .getLogger(DistributedFileSystemImpl.class);
  /**
   * Used only by the unknown safe-mode action and report type branches; the 30-minute duration is
   * handed to the throttling logger.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(
      LOG, Duration.standardMinutes(30));

  /**
   * This object may come from Hadoop's FileSystem cache, so it can be the same instance other code
   * in the process uses.
   */
  final org.apache.hadoop.hdfs.DistributedFileSystem dfs;

  /**
   * Constructor.
   *
   * @param conf
   *          The Configuration with which to create this FileSystem.
   * @throws IOException
   *           On I/O error.
   */
  public DistributedFileSystemImpl(ImmutableMap<String, String> conf)
      throws IOException {
    Configuration hadoopConf = CDH4ObjectFactoryImpl.convertMapToHadoopConf(conf,
        true);
    // The cast throws ClassCastException if the configured default file system is not HDFS.
    this.dfs = (org.apache.hadoop.hdfs.DistributedFileSystem) FileSystem
        .get(hadoopConf);
  }

  @Override
  public boolean setSafeMode(FsConstants.SafeModeAction action) throws IOException {
    // The boolean is Hadoop's answer for whether safe mode is on after the action; for
    // SAFEMODE_GET it only reports the state.
    return this.dfs.setSafeMode(translateSafeModeAction(action));
  }

  private HdfsConstants.SafeModeAction translateSafeModeAction(
      FsConstants.SafeModeAction action) throws IOException {
    // A null action throws NullPointerException at the switch. An enum value with no case here is
    // logged and rejected with IOException.
    switch (action) {
    case SAFEMODE_ENTER:
      return HdfsConstants.SafeModeAction.SAFEMODE_ENTER;
    case SAFEMODE_GET:
      return HdfsConstants.SafeModeAction.SAFEMODE_GET;
    case SAFEMODE_LEAVE:
      return HdfsConstants.SafeModeAction.SAFEMODE_LEAVE;
    default:
      THROTTLING_LOGGER.warn("Unknown safemode action: {}", action);
      throw new IOException("Unknown safemode action");
    }
  }

  @Override
  public void setQuota(String path, long nsQuota, long dsQuota)
      throws IOException {
    // Both quota values are passed to Hadoop unchanged; nothing here checks them.
    this.dfs.setQuota(new Path(path), nsQuota, dsQuota);
  }

  @Override
  public ContentSummary getContentSummary(String path) throws IOException {
    org.apache.hadoop.fs.ContentSummary summary =
        this.dfs.getContentSummary(new Path(path));
    return new ContentSummary(
        summary.getLength(),
        summary.getFileCount(),
        summary.getDirectoryCount(),
        summary.getQuota(),
        summary.getSpaceConsumed(),
        summary.getSpaceQuota());
  }

  @Override
  public FileStatus getFileStatus(String path) throws IOException {
    org.apache.hadoop.fs.FileStatus fileStatus =
        this.dfs.getFileStatus(new Path(path));
    // Hadoop can return a null permission, so the default permission takes its place and the
    // wrapper never holds null.
    FsPermission permission = new FsPermissionImpl(
        (fileStatus.getPermission() == null)
          ? org.apache.hadoop.fs.permission.FsPermission.getDefault()
          : fileStatus.getPermission());
    // Unlike DFSClientImpl.getFileInfo, the path comes from the returned status, which Hadoop
    // qualifies, rather than from the argument.
    return new FileStatus(
        fileStatus.getLen(),
        fileStatus.isDirectory(),
        fileStatus.getReplication(),
        fileStatus.getBlockSize(),
        fileStatus.getModificationTime(),
        fileStatus.getAccessTime(),
        permission,
        fileStatus.getOwner(),
        fileStatus.getGroup(),
        new PathImpl(fileStatus.getPath()));
  }

  @Override
  public void close() throws IOException {
    // Because the instance may be shared through Hadoop's FileSystem cache, closing it also closes
    // it for other holders of that cached instance.
    this.dfs.close();
  }

  @Override
  public boolean exists(String src) throws IOException {
    return this.dfs.exists(new Path(src));
  }

  @Override
  public OutputStream create(String src, boolean overwrite)
      throws IOException {
    return this.dfs.create(new Path(src), overwrite);
  }

  @Override
  public FSDataInputStream open(String src) throws IOException {
    return new FSDataInputStreamImpl(this.dfs.open(new Path(src)));
  }

  @Override
  public boolean delete(String src, boolean recursive) throws IOException {
    return this.dfs.delete(new Path(src), recursive);
  }

  @Override
  public boolean mkdirs(String src, String permissions) throws IOException {
    // The permission string is parsed by Hadoop's FsPermission string constructor. Unlike the two
    // overloads below, a FileAlreadyExistsException from this call reaches the caller as Hadoop's
    // own type.
    return this.dfs.mkdirs(new Path(src),
        new org.apache.hadoop.fs.permission.FsPermission(permissions));
  }

  @Override
  public FsStatus getStatus() throws IOException {
    org.apache.hadoop.fs.FsStatus fsStatus = this.dfs.getStatus();
    return new FsStatus(
        fsStatus.getCapacity(),
        fsStatus.getUsed(),
        fsStatus.getRemaining());
  }

  public DatanodeInfo[] getDataNodeStats(FsConstants.DatanodeReportType type)
      throws IOException {
    org.apache.hadoop.hdfs.protocol.DatanodeInfo[] dnodeInfos = this.dfs
        .getDataNodeStats(translateDatanodeReportType(type));
    // Output keeps Hadoop's order and length, and an empty report yields an empty array.
    DatanodeInfo[] ret = new DatanodeInfo[dnodeInfos.length];
    for (int ii = 0; ii < dnodeInfos.length; ii++) {
      org.apache.hadoop.hdfs.protocol.DatanodeInfo info = dnodeInfos[ii];
      ret[ii] = new DatanodeInfo(
        info.getCapacity(),
        info.getDfsUsed(),
        info.getRemaining(),
        info.getLastUpdate(),
        info.getXceiverCount(),
        info.getNetworkLocation(),
        info.getHostName(),
        info.getName(),
        info.getStorageID(),
        info.getInfoPort(),
        info.getIpcPort());
    }
    return ret;
  }

  private HdfsConstants.DatanodeReportType translateDatanodeReportType(
      FsConstants.DatanodeReportType type) throws IOException {
    switch (type) {
    case ALL:
      return HdfsConstants.DatanodeReportType.ALL;
    case LIVE:
      return HdfsConstants.DatanodeReportType.LIVE;
    case DEAD:
      return HdfsConstants.DatanodeReportType.DEAD;
    default:
      THROTTLING_LOGGER.warn("Unknown DatanodeReportType {}", type);
      throw new IOException("Unknown DatanodeReportType");
    }
  }

  @Override
  public List<HdfsCachePoolInfo> listCachePools() throws IOException {
    // Always throws an unchecked UnsupportedOperationException, as do the next two methods.
    throw new UnsupportedOperationException("HDFS caching is not available in CDH4");
  }

  @Override
  public List<HdfsCacheDirectiveInfo> listCacheDirectives() throws IOException {
    throw new UnsupportedOperationException("HDFS caching is not available in CDH4");
  }

  @Override
  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() throws IOException {
    throw new UnsupportedOperationException("HDFS snapshots are not available in CDH4");
  }

  @Override
  public boolean mkdirs(String src, FsPermission permission) throws IOException {
    try {
      // The cast means only FsPermissionImpl instances are accepted; any other implementation
      // throws ClassCastException. It reads the package-private field directly.
      return this.dfs.mkdirs(new Path(src), ((FsPermissionImpl) permission).permission);
    } catch (FileAlreadyExistsException ex) {
      // The exception is rethrown as the interface's own type, carrying the path and Hadoop's
      // message, so callers need no Hadoop classes to catch it.
      throw new com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException(
          src, ex.getMessage());
    }
  }

  @Override
  public boolean mkdirs(String src) throws IOException {
    try {
      return this.dfs.mkdirs(new Path(src));
    } catch (FileAlreadyExistsException ex) {
      throw new com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException(
          src, ex.getMessage());
    }
  }

  @Override
  public DistributedFileSystem safeGetDistributedFileSystem() {
    // This class already implements the interface, so it returns itself.
    return this;
  }

  @Override
  public void setOwner(String path, String user, String group) throws IOException {
    // These checks throw NullPointerException before any remote call is made.
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);
    this.dfs.setOwner(new Path(path), user, group);
  }

  @Override
  public boolean rename(String srcPath, String destPath) throws IOException {
    // A null or empty path fails with IllegalArgumentException, because the Hadoop Path
    // constructor cannot take an empty string.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(srcPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(destPath));
    return this.dfs.rename(new Path(srcPath), new Path(destPath));
  }

  @Override
  public boolean copy(final String srcPath, Map<String, String> srcConf,
      final String tgtPath, Map<String, String> tgtConf,
      UserGroupInformation srcUgi, UserGroupInformation tgtUgi,
      final boolean deleteSrc) throws IOException, InterruptedException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(srcPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(tgtPath));

    // The two file systems are built separately, each with its own configuration and user, so
    // source and target can be different clusters or schemes.
    final FileSystem srcFs = getFileSystem(srcPath, srcUgi, srcConf);
    final FileSystem tgtFs = getFileSystem(tgtPath, tgtUgi, tgtConf);
    // The source status is read before copying because with deleteSrc true the source may be gone
    // afterwards, and its length is needed for the check below.
    org.apache.hadoop.fs.FileStatus srcFileStatus = srcFs.getFileStatus(new Path(srcPath));

    PrivilegedExceptionAction<Boolean> copyAction = new PrivilegedExceptionAction<Boolean>() {
      @Override
      public Boolean run() throws Exception {
        // The true argument lets the copy overwrite an existing target; the target's configuration
        // is used for the copy.
        return FileUtil.copy(srcFs, new Path(srcPath), tgtFs, new Path(tgtPath),
            deleteSrc, true, tgtFs.getConf());
      }
    };
    // The whole copy runs as the target user when one is given; otherwise it runs directly as the
    // current user through run().
    boolean copySuccess = tgtUgi != null ? tgtUgi.doAs(copyAction) : run(copyAction);
    if (!copySuccess) {
      LOG.error("HDFS copy() is NOT successful.");
      return false;
    }
    Path path = new Path(tgtPath);
    // Example: a 1024-byte source and a 1024-byte target return true. A 1000-byte target is logged
    // as an error and returns false even though FileUtil reported success.
    if (tgtFs.exists(path)) {
      // Sanity check: the copy must have the source's length.
      boolean fileLenMatch = srcFileStatus.getLen() == tgtFs.getFileStatus(path).getLen();
      if (!fileLenMatch) {
        LOG.error("target file size is not the same as source file size after HDFS copy()");
      }
      return fileLenMatch;
    }
    // FileUtil reported success but the target path does not exist, so the copy is treated as
    // failed.
    LOG.error("HDFS copy() is successful, but target file is not present at destination.");
    return false;
  }

  private static FileSystem getFileSystem(final String path, UserGroupInformation ugi,
      Map<String, String> confMap) throws IOException, InterruptedException {
    // copyOf throws NullPointerException for a null map or any null key or value.
    final Configuration hadoopConf = CDH4ObjectFactoryImpl.convertMapToHadoopConf(
        ImmutableMap.copyOf(confMap), true);
    PrivilegedExceptionAction<FileSystem> getAction = new PrivilegedExceptionAction<FileSystem>() {
      @Override
      public FileSystem run() throws IOException {
        // The scheme and authority of the path pick the file system; a path without them falls
        // back to the default file system in the given configuration. Running inside doAs makes
        // Hadoop's cache key the file system by that user.
        return FileSystem.get(new Path(path).toUri(), hadoopConf);
      }
    };
    // With no user given, the lookup runs as the current user.
    return ugi != null ? ugi.doAs(getAction) : run(getAction);
  }

  /**
   * Runs the action in the current thread, without any doAs.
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
    // Changes the file system's own Configuration object in place, so any other holder of the same
    // cached instance sees the change too.
    this.dfs.getConf().set(key, value);
  }

  @Override
  public FileStatus[] listStatus(String path) throws FileNotFoundException, IOException {
    // Starts at offset 0 and passes -1 as the limit to the paged overload below.
    return listStatus(path, 0, -1);
  }

  @Override
  public FileStatus[] listStatus(String path, String filenameFilter)
      throws FileNotFoundException, IOException {
    // Neither path nor pattern may be null. The glob is matched against each entry's name; for
    // example, "*.log" keeps "a.log" and drops "b.txt".
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(filenameFilter);
    List<FileStatus> ret = Lists.newArrayList();
    for (org.apache.hadoop.fs.FileStatus status :
        this.dfs.listStatus(new Path(path), new GlobFilter(filenameFilter))) {
      ret.add(convert(status));
    }
    return ret.toArray(new FileStatus[ret.size()]);
  }

  @Override
  public FileStatus[] listStatus(String path, long offset, int limit)
      throws FileNotFoundException, IOException {
    Preconditions.checkNotNull(path);
    // Hadoop's iterator is adapted to the interface's RemoteIterator, so entries are fetched
    // lazily while listStatusImpl applies the offset and limit.
    final org.apache.hadoop.fs.RemoteIterator<LocatedFileStatus> it =
        this.dfs.listLocatedStatus(new Path(path));
    return listStatusImpl(new RemoteIterator<LocatedFileStatus>() {
      @Override
      public boolean hasNext() throws IOException {
        return it.hasNext();
      }

      @Override
      public LocatedFileStatus next() throws IOException {
        return it.next();
      }
    }, offset, limit);
  }

  @Override
  protected FileStatus getNextFileStatus(RemoteIterator<?> iterator) throws IOException {
    // The cast holds for iterators built by listStatus, since LocatedFileStatus is a subclass of
    // Hadoop's FileStatus.
    return convert((org.apache.hadoop.fs.FileStatus) iterator.next());
  }

  @Override
  public void setPermission(String path, FsPermission permission) throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(permission);
    // Non-null checks come first; then the cast accepts only FsPermissionImpl, as in mkdirs.
    this.dfs.setPermission(new Path(path), ((FsPermissionImpl) permission).permission);
  }

  /**
   * Shares the null-permission fallback and path handling with getFileStatus, so listed entries
   * and single lookups look the same.
   */
  private static FileStatus convert(org.apache.hadoop.fs.FileStatus status) {
    // Sometimes getPermission() can return null.
    FsPermissionImpl permission = new FsPermissionImpl(status.getPermission() == null
        ? org.apache.hadoop.fs.permission.FsPermission.getDefault() : status.getPermission());
    return new FileStatus(status.getLen(), status.isDirectory(), status.getReplication(),
        status.getBlockSize(), status.getModificationTime(), status.getAccessTime(), permission,
        status.getOwner(), status.getGroup(), new PathImpl(status.getPath()));
  }
}
