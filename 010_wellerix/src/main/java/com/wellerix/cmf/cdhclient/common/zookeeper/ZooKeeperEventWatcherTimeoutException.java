package com.wellerix.cmf.cdhclient.common.zookeeper;

/**
 * Thrown by ZooKeeperEventWatcher.await when the latch does not reach zero in time.
 */
public class ZooKeeperEventWatcherTimeoutException extends ZooKeeperException {
  private static final long serialVersionUID = -7849785280176540442L;

  /**
   * Creates a ZooKeeperEventWatcherTimeoutException, with null as its error detail
   * message
   */
  public ZooKeeperEventWatcherTimeoutException() {
  }

  /**
   * Creates a ZooKeeperEventWatcherTimeoutException, with the given detail message.
   *
   * @param message The detail message
   */
  public ZooKeeperEventWatcherTimeoutException(String message) {
    super(message);
  }

  /**
   * Creates a ZooKeeperEventWatcherTimeoutException, with the given detail message and throwable
   *
   * @param message   The detail message
   * @param throwable the throwable
   */
  public ZooKeeperEventWatcherTimeoutException(String message, Exception throwable) {
    super(message, throwable);
  }
}
