package com.wellerix.cmf.cdhclient.cdh3u4x;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;

/**
 * A task that uses the CDH3u4x client. The CDH3u4x task runner, loaded by the CDH3u4x class loader,
 * installs the factories on the thread that runs the task and removes them afterwards; the task
 * reaches them through {@link #getFactory()} and {@link #getHbaseFactory()}.
 */
public abstract class CDH3U4xClientTask implements Runnable {

  private static final ThreadLocal<CDH3U4xObjectFactory> FACTORY =
      new ThreadLocal<CDH3U4xObjectFactory>();
  private static final ThreadLocal<CdhHbaseObjectFactory> HBASE_FACTORY =
      new ThreadLocal<CdhHbaseObjectFactory>();

  public static void setFactory(CDH3U4xObjectFactory factory) {
    FACTORY.set(factory);
  }

  public static void unsetFactory() {
    FACTORY.remove();
  }

  public static void setHbaseFactory(CdhHbaseObjectFactory factory) {
    HBASE_FACTORY.set(factory);
  }

  public static void unsetHbaseFactory() {
    HBASE_FACTORY.remove();
  }

  /**
   * The factory installed for the running task.
   *
   * @throws IllegalStateException outside a task run by the CDH3u4x task runner
   */
  protected static CDH3U4xObjectFactory getFactory() {
    CDH3U4xObjectFactory factory = FACTORY.get();
    if (factory == null) {
      throw new IllegalStateException("No CDH3u4x factory installed on this thread.");
    }
    return factory;
  }

  /**
   * The HBase factory installed for the running task.
   *
   * @throws IllegalStateException outside a task run by the CDH3u4x task runner
   */
  protected static CdhHbaseObjectFactory getHbaseFactory() {
    CdhHbaseObjectFactory factory = HBASE_FACTORY.get();
    if (factory == null) {
      throw new IllegalStateException("No CDH3u4x HBase factory installed on this thread.");
    }
    return factory;
  }
}
