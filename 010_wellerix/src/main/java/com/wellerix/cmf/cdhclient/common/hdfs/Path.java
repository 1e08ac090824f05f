package com.wellerix.cmf.cdhclient.common.hdfs;

import java.net.URI;

/**
 * Path abstraction kept separate from any concrete Hadoop Path type.
 */
public interface Path {

  /**
   * @return the parent of a path or null if at root
   */
  Path getParent();

  /**
   * @return the final component of a path
   */
  String getName();

  /**
   * Convert this path to a URI.
   *
   * @return this path as a URI
   */
  URI toUri();

  /**
   * Returns the number of elements in this path
   *
   * @return the number of elements in this path
   */
  int depth();

  /**
   * Returns the string representation of this path
   *
   * @return the string representation of this path
   */
  @Override
  String toString();

}
