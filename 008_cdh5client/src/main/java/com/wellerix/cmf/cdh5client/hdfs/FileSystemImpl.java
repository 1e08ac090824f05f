/*
 * Adapts a Hadoop FileSystem to the common FileSystemAbstract API. Callers pass string paths and
 * get back the common FileStatus, ContentSummary, FsStatus and stream types. Each instance wraps
 * one Hadoop file system, fixed in the constructor. Most operations turn the strings into Hadoop
 * Paths, delegate to it and convert the result. The copy method works differently: it opens its
 * own source and target file systems from separate maps, optionally as given users, and then
 * checks the target's length.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.ContentSummary;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystemAbstract;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.hdfs.FsStatus;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.common.FsPermissionImpl;
import com.wellerix.cmf.common.PathImpl;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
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
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system implementation that delegates to a Hadoop {@link FileSystem}.
 */
public class FileSystemImpl extends FileSystemAbstract {
  private final Logger LOG = LoggerFactory.getLogger(FileSystemImpl.class);
  /**
   * Every instance method except copy goes through this wrapped file system; close() closes it for
   * good.
   */
  protected final org.apache.hadoop.fs.FileSystem fs;

  /**
   * Expects a single parameter, the FileSystem configuration that defines
   * the default FS as well as the high availability configs.
   *
   * @param conf
   *          the configuration as a map
   * @throws IOException
   */
  public FileSystemImpl(ImmutableMap<String, String> conf) throws IOException {
    Preconditions.checkNotNull(conf);

    // Use the FileSystem Configuration. This configuration contains cluster
    // configurations
    Configuration hadoopConf =
        CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);

    // FileSystem.get(Configuration) chooses the file system named by the map's default file system
    // URI, so the map must define one.
    fs = org.apache.hadoop.fs.FileSystem.get(hadoopConf);
  }

  /**
   * Constructor that expects both a {@link URI} to the file system and the
   * configuration.
   *
   * @param uri
   *          the {@link URI} of the file system
   * @param conf
   *          the configuration as a map
   * @throws IOException
   */
  public FileSystemImpl(URI uri, ImmutableMap<String, String> conf) throws IOException {
    Preconditions.checkNotNull(conf);
    Preconditions.checkNotNull(uri);

    // Use the FileSystem Configuration.
    Configuration hadoopConf =
        CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);

    // Here the URI's scheme and authority choose the file system instead of the map's default; the
    // map supplies the other settings.
    fs = org.apache.hadoop.fs.FileSystem.get(uri, hadoopConf);
  }

  /**
   * Constructor that assigns the file system instance.
   *
   * @param fs
   *          the file system
   */
  protected FileSystemImpl(org.apache.hadoop.fs.FileSystem fs) {
    Preconditions.checkNotNull(fs);

    this.fs = fs;
  }

  /**
   * Close this filesystem and release all resources associated with it.
   *
   * @throws IOException
   */
  @Override
  public void close() throws IOException {
    fs.close();
  }

  /**
   * @inheritDoc
   */
  @Override
  public FileStatus getFileStatus(String path) throws IOException {
      // A missing path fails inside Hadoop's getFileStatus; a found one goes through convert, so a
      // null permission becomes Hadoop's default.
      org.apache.hadoop.fs.FileStatus fileStatus = fs.getFileStatus(new Path(path));
      return convert(fileStatus);
  }

  /**
   * @inheritDoc
   */
  @Override
  public FileStatus[] listStatus(String path, String filenameFilter)
                                    throws FileNotFoundException, IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(filenameFilter);

    List<FileStatus> ret = Lists.newArrayList();
    // GlobFilter matches each entry name against the glob, so "*.log" keeps "a.log" and drops
    // "a.txt"; the array keeps Hadoop's order and is empty when nothing matches.
    for (org.apache.hadoop.fs.FileStatus fsIter :
           fs.listStatus(new Path(path), new GlobFilter(filenameFilter))) {
      ret.add(convert(fsIter));
    }
    return ret.toArray(new FileStatus[ret.size()]);
  }

  /**
   * Maps ten Hadoop fields onto the common FileStatus; getNextFileStatus repeats this mapping, so
   * both must change together to keep the two listings alike.
   */
  private FileStatus convert(org.apache.hadoop.fs.FileStatus fileStatus) {
      // Sometimes getPermission() can return null. Protect against that
      FsPermission permission = new FsPermissionImpl(fileStatus.getPermission() == null ?
              org.apache.hadoop.fs.permission.FsPermission.getDefault() :
                  fileStatus.getPermission());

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

  /**
   * @inheritDoc
   */
  @Override
  public ContentSummary getContentSummary(String path)
      throws IOException {
    // Passes the six values in constructor order: length, file count, directory count, quota,
    // space consumed, space quota.
    org.apache.hadoop.fs.ContentSummary summary = fs.getContentSummary(new Path(path));
    return new ContentSummary(summary.getLength(), summary.getFileCount(),
        summary.getDirectoryCount(), summary.getQuota(), summary.getSpaceConsumed(),
        summary.getSpaceQuota());
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean exists(String src) throws IOException {
    return fs.exists(new Path(src));
  }

  /**
   * @inheritDoc
   */
  @Override
  public OutputStream create(String src, boolean overwrite) throws IOException {
    // Hadoop's stream is returned unwrapped; with overwrite false, an existing file makes Hadoop's
    // create fail instead of replacing it.
    return fs.create(new Path(src), overwrite);
  }

  /**
   * @inheritDoc
   */
  @Override
  public FSDataInputStream open(String src) throws IOException {
    return new FSDataInputStreamImpl(fs.open(new Path(src)));
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean delete(String src, boolean recursive) throws IOException {
    return fs.delete(new Path(src), recursive);
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean mkdirs(String src, String permissions) throws IOException {
    try {
      // The string is parsed by Hadoop's FsPermission(String) constructor before mkdirs runs, so a
      // bad string fails before any directory is made.
      return fs.mkdirs(new Path(src), new org.apache.hadoop.fs.permission.FsPermission(permissions));
    }
    catch (FileAlreadyExistsException ex) {
      // All three mkdirs overloads rethrow the common module's FileAlreadyExistsException,
      // carrying src and Hadoop's message, so callers catch one non-Hadoop type.
      throw new com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException(
          src, ex.getMessage());
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean mkdirs(String src, FsPermission permissions) throws IOException {
    try {
      // The cast requires an FsPermissionImpl; any other FsPermission implementation throws
      // ClassCastException before Hadoop is called.
      return fs.mkdirs(new Path(src), ((FsPermissionImpl) permissions).getPermission());
    }
    catch (FileAlreadyExistsException ex) {
      throw new com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException(
          src, ex.getMessage());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean mkdirs(String src) throws IOException {
    try{
      return fs.mkdirs(new Path(src));
    }
    catch (FileAlreadyExistsException ex) {
      throw new com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException(
          src, ex.getMessage());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public FsStatus getStatus() throws IOException {
    org.apache.hadoop.fs.FsStatus fsStatus= fs.getStatus();
    return new FsStatus(fsStatus.getCapacity(), fsStatus.getUsed(),
        fsStatus.getRemaining());
  }


  /**
   * @inheritDoc
   */
  @Override
  public DistributedFileSystem safeGetDistributedFileSystem() {
    // Only an HDFS DistributedFileSystem qualifies, and each call builds a new wrapper around the
    // same fs.
    if (fs instanceof org.apache.hadoop.hdfs.DistributedFileSystem) {
      return new DistributedFileSystemImpl(
          (org.apache.hadoop.hdfs.DistributedFileSystem) fs);
    }
    // Any other file system type yields null, so callers must check the result.
    return null;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setOwner(String path, String user, String group)
      throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);

    this.fs.setOwner(new Path(path), user, group);
  }


  /**
   * @inheritDoc
   */
  @Override
  public boolean rename(String srcPath, String destPath) throws IOException {
    // A null or empty path throws IllegalArgumentException; Hadoop's false return for a failed
    // rename is passed through.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(srcPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(destPath));

    return fs.rename(new Path(srcPath), new Path(destPath));
  }

  /**
   * Returns true only if FileUtil.copy succeeds and the target then exists with the source's
   * earlier length. For example, 4096 bytes copied to 4096 bytes returns true, while a 4000-byte
   * target is logged and returns false. The instance's fs is not used.
   */
  @Override
  public boolean copy(String srcPath, Map<String, String> srcConf,
      String tgtPath, Map<String, String> tgtConf,
      UserGroupInformation srcUgi, UserGroupInformation tgtUgi,
      boolean deleteSrc) throws IOException, InterruptedException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(srcPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(tgtPath));

    // Each side gets its own file system from its own map and optional user, so the two sides may
    // be different file systems with different credentials.
    FileSystem srcFs = getFileSystem(srcPath, srcUgi, srcConf);
    FileSystem tgtFs = getFileSystem(tgtPath, tgtUgi, tgtConf);

    // Get source file status first, since the copy may delete the source.
    org.apache.hadoop.fs.FileStatus srcFileStatus = srcFs.getFileStatus(new Path(srcPath));

    boolean copySuccess = false;
    // Use whatever UGI the caller passes in.
    if (tgtUgi != null) {
      // The copy runs as tgtUgi even if the source file system was obtained as another user; doAs
      // may also raise InterruptedException.
      copySuccess = tgtUgi.doAs(new PrivilegedExceptionAction<Boolean>() {
        public Boolean run() throws Exception {
          // The sixth argument, true, lets FileUtil.copy overwrite an existing target; deleteSrc
          // asks it to remove the source after copying.
          return FileUtil.copy(
              srcFs, new Path(srcPath),
              tgtFs, new Path(tgtPath),
              deleteSrc, true, tgtFs.getConf());
        }
      });
    } else {
      copySuccess = FileUtil.copy(
          srcFs, new Path(srcPath),
          tgtFs, new Path(tgtPath),
          deleteSrc, true, tgtFs.getConf());
    }

    if (!copySuccess) {
      LOG.error("HDFS copy() is NOT successful.");
      return false;
    }

    // verify copied content exists with the correct size.
    Path path = new Path(tgtPath);
    if (tgtFs.exists(path)) { // do sanity check
      org.apache.hadoop.fs.FileStatus tgtFileStatus = tgtFs.getFileStatus(path);
      // Compares against the length saved before copying, since with deleteSrc the source may be
      // gone by now.
      boolean fileLenMatch = (srcFileStatus.getLen() == tgtFileStatus.getLen());
      if (!fileLenMatch) {
        LOG.error("target file size is not the same as source file size after HDFS copy()");
      }
      return fileLenMatch;
    } else {
      LOG.error("HDFS copy() is successful, but target file is not present at destination.");
      return false;
    }
  }

  private static FileSystem getFileSystem(final String path,
      UserGroupInformation ugi, Map<String, String> confMap)
      throws IOException, InterruptedException {
    final Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(
        ImmutableMap.copyOf(confMap), true);
    FileSystem fs;
    // With a user given, the lookup runs inside doAs, so the file system is obtained with that
    // user's credentials.
    if (ugi != null) {
      fs = ugi.doAs(new PrivilegedExceptionAction<FileSystem> () {
        public FileSystem run () throws IOException {
          return FileSystem.get(new Path(path).toUri(), hadoopConf);
        }
      });
    } else {
      fs = FileSystem.get(new Path(path).toUri(), hadoopConf);
    }

    return fs;
  }

  @Override
  public void setConf(String key, String value) throws IOException {
    // Changes the wrapped file system's Configuration object in place; fs is not rebuilt, and the
    // file systems copy opens are unaffected.
    fs.getConf().set(key, value);
  }

  @Override
  public FileStatus[] listStatus(String path)
      throws FileNotFoundException, IOException {
    // Starts at offset 0 with limit -1; listStatusImpl, inherited from FileSystemAbstract, applies
    // both.
    return listStatus(path, 0, -1);
  }

  @Override
  public FileStatus[] listStatus(String path, long offset, int limit)
      throws FileNotFoundException, IOException {
    Preconditions.checkNotNull(path);

    // The Hadoop iterator is wrapped so the inherited listStatusImpl can walk it through the
    // common RemoteIterator type.
    RemoteIterator<org.apache.hadoop.fs.LocatedFileStatus> locStatusIter = fs.listLocatedStatus(
        new Path(path));
    com.wellerix.cmf.cdhclient.common.hdfs.RemoteIterator<LocatedFileStatus> ite =
        new RemoteIteratorImpl<LocatedFileStatus>(locStatusIter);

    return listStatusImpl(ite, offset, limit);
  }

  /**
   * Takes one element and converts it as convert does, including the default for a null
   * permission; Hadoop's next fails when no element remains.
   */
  @Override
  protected FileStatus getNextFileStatus(com.wellerix.cmf.cdhclient.common.hdfs.RemoteIterator<?> iterator)
      throws IOException {
    // The cast holds for iterators from listStatus above, whose LocatedFileStatus elements
    // subclass FileStatus; other element types throw ClassCastException.
    org.apache.hadoop.fs.FileStatus status = (org.apache.hadoop.fs.FileStatus) iterator.next();
    // Sometimes getPermission() can return null. Protect against that
    FsPermission permission = new FsPermissionImpl(status.getPermission() == null ?
        org.apache.hadoop.fs.permission.FsPermission.getDefault() : status.getPermission());
    return new FileStatus(
          status.getLen(),
          status.isDirectory(),
          status.getReplication(),
          status.getBlockSize(),
          status.getModificationTime(),
          status.getAccessTime(),
          permission,
          status.getOwner(),
          status.getGroup(),
          new PathImpl(status.getPath()));
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setPermission(String path, FsPermission permission)
      throws IOException {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(permission);

    // As with mkdirs, anything other than an FsPermissionImpl fails the cast; the unwrapped Hadoop
    // permission is then set on the path.
    this.fs.setPermission(new Path(path), ((FsPermissionImpl) permission).getPermission());
  }
}
