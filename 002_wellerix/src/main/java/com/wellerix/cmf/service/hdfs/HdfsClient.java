package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.cdh5.hdfs.HdfsSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsUtil;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates all interactions with HDFS.
 * <p/>
 * All Hadoop library calls must happen with the proper classloader in place,
 * so every operation is run as a task through a GenericServiceCdhClient.
 */
public class HdfsClient {

  /**
   * Largest page size listPaths accepts; a limit of 0 or above this fails before any HDFS call is
   * made.
   */
  @VisibleForTesting
  static final int MAX_LIMIT = 1000;

  @VisibleForTesting
  static final String LIMIT_BOUNDARIES =
      String.format("Limit must be greater than 0 and a maximum of %d.",
          MAX_LIMIT);
  @VisibleForTesting
  static final String OFFSET_BOUNDARY = "Offset must be positive.";

  private final GenericServiceCdhClient hdfsClient;
  private DbService hdfs;
  private String nameService;
  private static final String ROOT_DIR = "/";

  /**
   * Rejects any service whose type is not exactly "HDFS". On a compute cluster the local
   * nameservice is resolved once here and reused by every later call.
   */
  public HdfsClient(ServiceDataProvider sdp, DbService hdfsService) {
    Preconditions.checkArgument("HDFS".equals(hdfsService.getServiceType()),
        "Not an HDFS service.");
    hdfs = hdfsService;
    hdfsClient = new GenericServiceCdhClient(sdp, hdfsService,
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    if (hdfs.getCluster().isCompute()) {
      // find the local nameservice id
      HdfsServiceHandler sh =
          (HdfsServiceHandler)sdp.getServiceHandlerRegistry().get(hdfsService);
      nameService = sh.getLocalNameService(hdfsService);
    }
  }

  private FileSystem getFileSystem() throws IOException, URISyntaxException {
    if (!hdfs.getCluster().isCompute())
      return CdhContext.getCurrentContext().getHadoopFactory()
          .getFileSystem(hdfsClient.getConfig().asStringMap());

    // if it's a compute cluster, we have the nameservice already. use that.
    return CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(
        new URI("hdfs://" + nameService),
        hdfsClient.getConfig().asStringMap());
  }

  /**
   * @return the file status of the specified path.
   *
   * @param src the path whose status is requested.
   */
  public FileStatus getFileInfo(final String src) {
    HdfsTask<FileStatus> task = new HdfsTask<FileStatus>() {
      @Override
      public FileStatus doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();

        FileStatus fileInfo = fs.getFileStatus(src);
        // A null status is turned into FileNotFoundException, so callers never receive null from
        // getFileInfo.
        if (fileInfo == null) {
          throw new FileNotFoundException(
              I18n.t("message.command.service.hdfs.directoryDoesNotExist", src));
        }
        return fileInfo;
      }
    };
    return runTask(task);
  }

  /**
   * @return whether the provided path exists or not.
   * @param src the path to be checked.
   */
  public boolean exists(final String src) {
    HdfsTask<Boolean> task = new HdfsTask<Boolean>() {
      @Override
      public Boolean doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();

        return fs.exists(src);
      }
    };
    return runTask(task);
  }

  /**
   * @return whether the specified HDFS directory is considered an empty
   * directory.
   *
   * @param hdfsDir the directory whose emptiness is in question.
   */
  public boolean isEmpty(final String hdfsDir) {
    HdfsTask<Boolean> task = new HdfsTask<Boolean>() {
      @Override
      public Boolean doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();

        // Only one entry, starting at offset 0, is requested, which is enough to tell empty from
        // non-empty without listing the whole directory.
        FileStatus[] fsArr = fs.listStatus(hdfsDir, 0, 1);
        return fsArr.length == 0;
      }
    };
    return runTask(task);
  }

  /**
   * Returns at most limit entries starting at offset. For example, offset 0 and limit 1000 is the
   * largest page allowed, and limit 1001 throws IllegalArgumentException on the caller's thread.
   */
  public FileStatus[] listPaths(final String src, final long offset, final int limit) {
    Preconditions.checkArgument(offset >= 0, OFFSET_BOUNDARY);
    Preconditions.checkArgument(limit > 0 && limit <= MAX_LIMIT, LIMIT_BOUNDARIES);
    HdfsTask<FileStatus[]> task = new HdfsTask<FileStatus[]>() {
      @Override
      public FileStatus[] doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();
        return listPaths(fs, src, offset, limit);
      }
    };

    return runTask(task);
  }

  private FileStatus[] listPaths(FileSystem fs, String src, long offset, int limit)
      throws FileNotFoundException, IOException {
    return fs.listStatus(src, offset, limit);
  }


  public SnapshottableDirectoryStatus[] getSnapshottableDirListing() {
    HdfsTask<SnapshottableDirectoryStatus[]> task = new HdfsTask<SnapshottableDirectoryStatus[]>() {
      @Override
      public SnapshottableDirectoryStatus[] doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();
        return getSnapshottableDirListing(fs);
      }
    };

    return runTask(task);

  }

  /*
   * Returns an empty listing when the file system is not a distributed file
   * system.
   */
  private SnapshottableDirectoryStatus[] getSnapshottableDirListing(FileSystem fs) throws IOException {
    // Only a distributed file system supports snapshots. Any other file system yields an empty
    // array rather than null.
    DistributedFileSystem dfs = fs.safeGetDistributedFileSystem();
    if (dfs != null) {
      return dfs.getSnapshottableDirListing();
    } else {
      return new SnapshottableDirectoryStatus[0];
    }
  }

  /**
   * Returns null when the path is not under any snapshottable directory.
   */
  public SnapshottableDirectoryStatus getSnapshotRootDir(final String path) {
    HdfsTask<SnapshottableDirectoryStatus> task = new HdfsTask<SnapshottableDirectoryStatus>() {
      @Override public SnapshottableDirectoryStatus doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();
        return getSnapshotRootDir(fs, path);
      }
    };

    return runTask(task);
  }

  /*
   * Returns the SnapshottableDirectoryStatus for the snapshot root dir
   * containing the path provided, if the snapshot root dir exists. If the
   * snapshot root dir does not exist null is returned.
   */
  private SnapshottableDirectoryStatus getSnapshotRootDir(FileSystem fs, String path) throws IOException {
    SnapshottableDirectoryStatus snapshotRootDir = null;
    SnapshottableDirectoryStatus[] statuses = getSnapshottableDirListing(fs);
    for (int i = 0; i < statuses.length; i++) {
      // Trailing separators are dropped so that "/a/b/" and "/a/b" compare equal. The trailing "/"
      // added next stops "/a/bc" from counting as a child of "/a/b".
      String parent = FilenameUtils.normalizeNoEndSeparator(statuses[i].getFullPath().toUri().getPath());
      String parentWithSeparator = ROOT_DIR.equals(parent) ? parent : parent + "/";
      // the path is either the snapshot root itself or lies below it
      if (FilenameUtils.equalsNormalized(parent, path)
          || FilenameUtils.directoryContains(parentWithSeparator, path)) {
        // The first matching root in listing order wins. Nested roots are not compared for the
        // closest match.
        snapshotRootDir = statuses[i];
        break;
      }
    }
    return snapshotRootDir;
  }

  /**
   * Rejects a null path up front. Otherwise the null would only fail inside the task, after the
   * classloader switch.
   */
  public HdfsSnapshotDescriptor[] listSnapshots(final String path) {
    Preconditions.checkNotNull(path);
    HdfsTask<HdfsSnapshotDescriptor[]> task = new HdfsTask<HdfsSnapshotDescriptor[]>() {
      @Override public HdfsSnapshotDescriptor[] doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();
        return listSnapshots(fs, path);
      }
    };

    return runTask(task);
  }

  public String createFile(final String path, final byte[] payload) {
    HdfsTask<String> task = new HdfsTask<String>() {
      @Override
      public String doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();

        // An existing file is never overwritten and is reported as "FILE_EXISTS". An existing
        // directory raises IllegalArgumentException instead.
        if (fs.exists(path)) {
          if (fs.getFileStatus(path).isDir()) {
            throw new IllegalArgumentException("The path is a directory");
          }
          return "FILE_EXISTS";
        }
        // The false argument refuses to overwrite, which guards against the file appearing between
        // the exists check and the create.
        OutputStream outputStream = fs.create(path, false);
        outputStream.write(payload);
        outputStream.close();
        return "CREATED";
      }
    };

    return runTask(task);
  }

  /**
   * Reads the file contents from HDFS.
   * 
   * @param path The HDFS path that we should read
   * @return The file contents
   */
  public byte[] readFile(final String path) {
    HdfsTask<byte[]> task = new HdfsTask<byte[]>() {
      @Override
      public byte[] doTask() throws IOException, URISyntaxException {
        FileSystem fs = getFileSystem();

        if (!fs.exists(path)) {
          throw new IllegalArgumentException(path + " doesn't exist");
        }
        if (fs.getFileStatus(path).isDir()) {
          throw new IllegalArgumentException(path + " is a directory");
        }
        long fileSize = fs.getFileStatus(path).getLen();
        // Reads are capped at 4096 bytes. This keeps the cast to int below exact and the whole
        // file small enough to hold in memory.
        if (fileSize > 4096) {
          throw new IllegalArgumentException(path + " is larger than "
                                             + 4096 + " bytes");
        }

        byte[] payload = new byte[(int) fileSize];

        // Using try with resources since FSDataInputStream implements AutoCloseable
        try (FSDataInputStream inputStream = fs.open(path)) {
          // readFully at position 0 either fills the whole buffer or throws, so a short read never
          // returns partial data.
          inputStream.readFully(0, payload);
          return payload;
        }
      }
    };

    return runTask(task);
  }
  /**
   * Lists the snapshots of the snapshottable directory containing the given
   * path, resolving the path inside each snapshot. Snapshots in which the
   * path does not exist are skipped.
   */
  private HdfsSnapshotDescriptor[] listSnapshots(FileSystem fs,
      String path) throws IOException {

    // Normalising first makes the later prefix removal and equality check insensitive to a
    // trailing separator.
    path = FilenameUtils.normalizeNoEndSeparator(path);
    HdfsSnapshotDescriptor[] emptySnapshots = new HdfsSnapshotDescriptor[0];

    SnapshottableDirectoryStatus snapshotRootDir = getSnapshotRootDir(fs, path);
    if (snapshotRootDir == null) {
      // the path is not inside a snapshottable directory
      return emptySnapshots;
    }

    // Snapshots are accessed via <snapshottable-root>/.snapshot. The path may
    // be the snapshot root itself or a subdirectory of it; in the latter case
    // the path relative to the root is looked up inside each snapshot.
    String snapshotRootDirPath =
        FilenameUtils.normalizeNoEndSeparator(snapshotRootDir.getFullPath().toUri().getPath());

    boolean isPathSnapshotRootDir = FilenameUtils.equalsNormalized(path, snapshotRootDirPath);

    String snapshotDir = FilenameUtils.concat(snapshotRootDirPath, ".snapshot");
    FileStatus[] fsArr = null;
    try {
      fsArr = fs.listStatus(snapshotDir);
    } catch (FileNotFoundException e) {
      String snapshotDirMissingMsg =
          String.format("Snapshottable directory %s does not contain a %s directory.",
              snapshotRootDirPath, ".snapshot");
      // Rethrown with a message that names the snapshottable root, not just the missing path.
      throw new FileNotFoundException(snapshotDirMissingMsg);
    }
    List<HdfsSnapshotDescriptor> snapshots = Lists.newArrayList();

    // childPath is the part of path below the snapshot root. For root "/data" and path "/data/x/y"
    // it is "/x/y". When the root is "/", the whole path is kept, because removing "/" would drop
    // the leading separator. When the path is the root itself, childPath is empty.
    String childPath = isPathSnapshotRootDir ? "" : "/".equals(snapshotRootDirPath) ?
        path : StringUtils.removeStart(path, snapshotRootDirPath);

    for (FileStatus snapshotNamedDir : fsArr) {
      // For example, "/data/.snapshot/s1" + "/x/y" gives "/data/.snapshot/s1/x/y".
      String snapshot = snapshotNamedDir.getPath().toUri().getPath() + childPath;
      FileStatus snapshotFS = null;
      if (isPathSnapshotRootDir) {
        // The folder has to be a snapshot directory, by definition of the
        // snapshot root dir path being the same as path.
        snapshotFS = snapshotNamedDir;
      } else {
        // Skip snapshots in which the path does not exist.
        if (fs.exists(snapshot)) {
          snapshotFS = fs.getFileStatus(snapshot);
        }
      }

      if (snapshotFS != null) {
        // The snapshot name comes from the directory name under .snapshot, and the time is the
        // modification time of the resolved entry.
        snapshots.add(new HdfsSnapshotDescriptor(snapshotNamedDir.getPath().getName(),
            path, snapshot,
            snapshotFS.getModificationTime()));
      }
    }
    return snapshots.toArray(new HdfsSnapshotDescriptor[snapshots.size()]);
  }

  /**
   * Changes configToTransform in place. It runs under the HDFS classloader like every other
   * operation here.
   */
  public void transformHdfsConfigToWebHdfs(
      final HadoopConfiguration configToTransform,
      final boolean retainHASupport) {
    Preconditions.checkNotNull(configToTransform);
    HdfsTask<Void> task = new HdfsTask<Void>() {
      @Override
      public Void doTask() throws IOException {
        HdfsUtil util = CdhContext.getCurrentContext().getHadoopFactory()
            .getHdfsUtil(hdfsClient.getConfig().asStringMap());
        util.transformHdfsConfigToWebHdfs(configToTransform, retainHASupport);
        return null;
      }
    };
    runTask(task);
  }

  /**
   * Run a task. All hadoop operations should go through this guy to ensure they
   * get the right classloader and ensure that any exceptions propagate
   * properly.
   */
  private <T> T runTask(HdfsTask<T> task) {
    try {
      return hdfsClient.runTask(task).get();
    } catch (Exception e) {
      // The future wraps failures, so the cause is unwrapped and rethrown. Checked exceptions come
      // back wrapped in RuntimeException.
      throw Throwables.propagate(e.getCause() != null ? e.getCause() : e);
    }
  }

  /**
   * A task running under the appropriate classloader.
   */
  private static abstract class HdfsTask<T> implements Callable<T> {
    @Override
    public T call() {
      try {
        return doTask();
      } catch (Exception e) {
        // Callable.call is declared without checked exceptions here, so any checked exception from
        // doTask is wrapped as unchecked.
        throw Throwables.propagate(e);
      }
    }

    abstract public T doTask() throws Exception;
  }
}
