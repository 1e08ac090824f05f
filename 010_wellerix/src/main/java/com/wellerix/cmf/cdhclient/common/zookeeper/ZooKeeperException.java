package com.wellerix.cmf.cdhclient.common.zookeeper;

/**
 * Checked exception used across ZooKeeperClient operations; subclassed for watcher timeouts.
 */
public class ZooKeeperException extends Exception {

  private static final long serialVersionUID = -5436834339279179864L;

  /**
   * Creates a ZooKeeperException, with null as its error detail message
   */
  public ZooKeeperException() {
  }

  /**
   * Creates a ZooKeeperException, with the given detail message.
   *
   * @param message The detail message
   */
  public ZooKeeperException(String message) {
    super(message);
  }

  /**
   * Creates a ZooKeeperException, with the given detail message and throwable
   *
   * @param message   The detail message
   * @param throwable the throwable
   */
  public ZooKeeperException(String message, Exception throwable) {
    super(message, throwable);
  }
}
