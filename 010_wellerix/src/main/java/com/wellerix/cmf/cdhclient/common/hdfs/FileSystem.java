package com.wellerix.cmf.cdhclient.common.hdfs;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Common interface for a FileSystem client
 */
public interface FileSystem extends Closeable {
  /**
   * Check whether the given path exists.
   */
  public boolean exists(String path) throws IOException;
  /**
   * Sentinels for listStatus: BEGINNING is offset 0, UNLIMITED is a limit of -1 for no cap.
   */
  public static final long BEGINNING = 0;
  public static final int UNLIMITED = -1;

  /**
   * Get a FileStatus object for the given file or directory.
   *
   * @param path The HDFS path to the file/directory, a string version of a URI.
   *
   * @return A FileStatus object that encapsulates FS status data
   *
   * @throws IOException if the directory does not exist, the user does not have proper permission,
   *         etc.
   */
  public FileStatus getFileStatus(String path) throws IOException;

  /**
   * return the {@link ContentSummary} of a given path.
   * @param path path to use
   */
  public ContentSummary getContentSummary(String path) throws IOException;

  /**
   * Create a file and return the data stream.
   *
   * @param src The HDFS path to the file, a string version of a URI
   * @param createParent Whether or not the parent should be created.  If false, an exception will
   *        be thrown if the parent does not exist.
   *
   * @return An OutputStream to which data can be written
   *
   * @throws IOException if the file already exists, the parent does not
   *         exist (unless createParent is true), the user does not have proper permission, etc.
   */
  public OutputStream create(String src, boolean createParent)
      throws IOException;

  /**
   * Open a file and return the data stream.
   *
   * @param src The HDFS path to the file, a string version of a URI
   *
   * @return An InputStream corresponding to the given path
   *
   * @throws IOException if the path is a directory, does not exist, the user does not have proper
   *         permission, etc.
   */
  public FSDataInputStream open(String src) throws IOException;

  /**
   * Delete a file or directory.
   *
   * @param path The HDFS path to the file or directory, a string version of a URI
   * @param recursive Whether or not to delete the contents of the directory (will fail if
   *        directory is not empty and not recursive)
   *
   * @return True if deleted; False if the file/directory did not exist or the user lacks
   *         permission
   */
  public boolean delete(String path, boolean recursive) throws IOException;
  
  /**
   * Creates the directory with the given permission, as a mode string or as an FsPermission.
   */
  public boolean mkdirs(String path, String permission) throws IOException;
  public boolean mkdirs(String path, FsPermission permission) throws IOException;

  /**
   * Create a directory.
   *
   * @param path The HDFS path to the directory, a string version of a URI
   *
   * @return True if able to create directory or it already exists
   *
   * @throws IOException if the path exists but is not a directory, the user lacks permission, etc.
   */
  public boolean mkdirs(String path) throws IOException;

  /**
   * Get a FsStatus object that encapsulates HDFS disk status data.
   *
   * @return A FsStatus object containing disk status
   *
   * @throws IOException if the user lacks permission, etc.
   */
  FsStatus getStatus() throws IOException;

  /**
   * Get a DistributedFileSystem view of a FileSystem object, or null if this not possible
   *
   * @return A DistributedFileSystem interface to the FileSystem object if possible, null otherwise
   */
  DistributedFileSystem safeGetDistributedFileSystem();

  /**
   * Set the owner of a file or directory.
   *
   * @param src The HDFS path to the file/directory, a string version of a URI
   * @param username The new owner
   * @param group The new group
   *
   * @throws IOException if the file/directory does not exist, the user lacks permission, etc.
   */
  public void setOwner(String src, String username, String group)
      throws IOException;

  /**
   * Move a file or directory.
   *
   * @param src The HDFS path to the existing file/directory, a string version of a URI
   * @param dst The new HDFS path to the file/directory, a string version of a URI
   *
   * @return True if the file/directory was moved successfully
   *
   * @throws IOException if the current file/directory does not exist, the user lacks permission,
   *         etc.
   */
  public boolean rename(String src, String dst) throws IOException;

  /**
   * Copy src to dst between hdfs clsuters, or hdfs clusters and local file systems
   * @param srcAddress the srcURI
   * @param srcConfig the src file system configuration
   * @param dstAddress the dstURI
   * @param dstConfig the dst file system configuration
   * @param srcUgi UserGroupInformation for src cluster
   * @param dstUgi UserGroupInformation for dst cluster
   * @param deleteOnSuccess delete src when copy succeeds
   * @return if copy succeeded
   * @throws IOException
   * @throws InterruptedException
   */

  public boolean copy(String srcAddress,
             Map<String, String> srcConfig,
             String dstAddress,
             Map<String, String> dstConfig,
             UserGroupInformation srcUgi,
             UserGroupInformation dstUgi,
             boolean deleteOnSuccess)
    throws IOException, InterruptedException;

  /**
   * Sets one configuration key on this client after creation.
   */
  void setConf(String key, String value) throws IOException;

  /**
   * Gets an array of statuses for all the children of the given path.
   *
   * @param path The HDFS path to the specified directory, a string version of a URI
   *
   * @return An array of statuses for each child of path
   *
   * @throws IOException if the path does not exist, the path is not a directory, the user lacks
   *         permission, etc.
   */
  FileStatus[] listStatus(String path) throws FileNotFoundException, IOException;

  /**
   * Gets an array of statuses for the children of the given path that lexicographically follow
   * a starting point (prefix).
   *
   * @param path The HDFS path to the specified directory, a string version of a URI
   * @param prefix The prefix, only directories that come after this (in lexicographical order) are
   *        returned
   *
   * @return An array of statuses for each child of path that match the selection criteria
   *
   * @throws IOException if the path does not exist, the path is not a directory, the user lacks
   *         permission, etc.
   */
  FileStatus[] listStatus(String path, String prefix) throws FileNotFoundException, IOException;

  /**
   * Gets a limited-size segment of an array of statuses for the children of the given path.
   *
   * @param path The HDFS path to the specified directory, a string version of a URI
   * @param offset The offset at which to start the listing
   * @param limit The number of listings to return
   *
   * @return An array of statuses for the given segment of children of path
   *
   * @throws IOException if the path does not exist, the path is not a directory, the user lacks
   *         permission, etc.
   */
  FileStatus[] listStatus(String path, long offset, int limit) throws FileNotFoundException, IOException;

  /**
   * Set the permission of a file or directory.
   */
  public void setPermission(String path, FsPermission fsPermission) throws IOException;
}
