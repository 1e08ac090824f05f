/*
 * Wraps a Hadoop path and forwards name, URI, depth and string queries to it; getParent wraps the
 * result again.
 */
package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.Path;

import java.net.URI;

/**
 * Path implementation backed by a Hadoop path.
 */
public class PathImpl implements Path {
  final org.apache.hadoop.fs.Path path;

  /**
   * Constructor.
   *
   * @param path Path
   */
  public PathImpl(String path) {
    this.path = new org.apache.hadoop.fs.Path(path);
  }

  /**
   * Used by DirectoryListingImpl to wrap a path it already has.
   */
  PathImpl(org.apache.hadoop.fs.Path path) {
    this.path = path;
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public Path getParent() {
    org.apache.hadoop.fs.Path parent = path.getParent();
    // Hadoop gives null for the root, and null is returned unwrapped.
    if (parent == null) {
      return null;
    }
    return new PathImpl(parent);
  }

  @Override
  public URI toUri() {
    return path.toUri();
  }

  @Override
  public int depth() {
    // Counts components: "/a/b" gives 2, "/" gives 0.
    return path.depth();
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
