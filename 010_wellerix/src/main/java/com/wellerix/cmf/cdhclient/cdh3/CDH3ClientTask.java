package com.wellerix.cmf.cdhclient.cdh3;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;

/**
 * A task that uses the CDH3 client. The CDH3 task runner, loaded by the CDH3 class loader,
 * installs the factories on the thread that runs the task and removes them afterwards; the task
 * reaches them through {@link #getFactory()} and {@link #getHbaseFactory()}.
 */
public abstract class CDH3ClientTask implements Runnable {

  private static final ThreadLocal<CDH3ObjectFactory> FACTORY =
      new ThreadLocal<CDH3ObjectFactory>();
  private static final ThreadLocal<CdhHbaseObjectFactory> HBASE_FACTORY =
      new ThreadLocal<CdhHbaseObjectFactory>();

  public static void setFactory(CDH3ObjectFactory factory) {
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
   * @throws IllegalStateException outside a task run by the CDH3 task runner
   */
  protected static CDH3ObjectFactory getFactory() {
    CDH3ObjectFactory factory = FACTORY.get();
    if (factory == null) {
      throw new IllegalStateException("No CDH3 factory installed on this thread.");
    }
    return factory;
  }

  /**
   * The HBase factory installed for the running task.
   *
   * @throws IllegalStateException outside a task run by the CDH3 task runner
   */
  protected static CdhHbaseObjectFactory getHbaseFactory() {
    CdhHbaseObjectFactory factory = HBASE_FACTORY.get();
    if (factory == null) {
      throw new IllegalStateException("No CDH3 HBase factory installed on this thread.");
    }
    return factory;
  }
}
