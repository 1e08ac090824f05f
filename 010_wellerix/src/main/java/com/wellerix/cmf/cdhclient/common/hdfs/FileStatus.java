/*
 * Immutable status record built once from values the caller extracts. The ten-argument constructor
 * delegates to the full one with an empty immutable map. Getters return fields as stored, and
 * isDir, isDirectory and isFile are all derived from the one flag.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The status of a file or directory, copied out of the Hadoop client so it can cross class
 * loaders.
 */
public class FileStatus {
  private final long length;
  private final boolean isdir;
  private final int replication;
  private final long blocksize;
  private final long modificationTime;
  private final long accessTime;
  private final FsPermission permission;
  private final String owner;
  private final String group;
  private final Path path;
  private final Map<String, byte[]> xAttrs;

  /**
   * Delegating keeps a single place that assigns fields, and from this constructor getxAttrs is
   * never null, so callers can iterate it without a check.
   */
  public FileStatus(long length, boolean isdir, int replication, long blocksize,
      long modificationTime, long accessTime, FsPermission permission, String owner,
      String group, Path path) {
    this(length, isdir, replication, blocksize, modificationTime, accessTime, permission, owner,
        group, path, ImmutableMap.<String, byte[]>of());
  }

  /**
   * @param xAttrs the extended attributes, by "namespace.name"; empty when they were not fetched
   */
  public FileStatus(long length, boolean isdir, int replication, long blocksize,
      long modificationTime, long accessTime, FsPermission permission, String owner,
      String group, Path path, Map<String, byte[]> xAttrs) {
    this.length = length;
    this.isdir = isdir;
    this.replication = replication;
    this.blocksize = blocksize;
    this.modificationTime = modificationTime;
    this.accessTime = accessTime;
    this.permission = permission;
    this.owner = owner;
    this.group = group;
    this.path = path;
    // The map is stored by reference, not copied, so a mutable map passed in stays shared with the
    // caller.
    this.xAttrs = xAttrs;
  }

  public long getLen() {
    return length;
  }

  public boolean isDir() {
    return isdir;
  }

  public boolean isDirectory() {
    return isdir;
  }

  /**
   * Exactly the negation of isdir, so anything not marked as a directory counts as a file.
   */
  public boolean isFile() {
    return !isdir;
  }

  /**
   * Replication is kept as an int but returned as a short; the cast keeps only the low 16 bits, so
   * 70000 would come back as 4464.
   */
  public short getReplication() {
    return (short) replication;
  }

  public long getBlockSize() {
    return blocksize;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public long getAccessTime() {
    return accessTime;
  }

  public FsPermission getPermission() {
    return permission;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public Path getPath() {
    return path;
  }

  /**
   * The extended attributes, by "namespace.name"; empty unless they were fetched (see
   * {@link OfflineImageVisitor#fetchXAttrs()}).
   */
  public Map<String, byte[]> getxAttrs() {
    return xAttrs;
  }
}
