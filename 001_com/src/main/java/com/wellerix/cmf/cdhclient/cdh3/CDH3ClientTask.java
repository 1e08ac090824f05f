package com.wellerix.cmf.cdhclient.cdh3;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.google.common.base.Preconditions;

/**
 * A unit of work against a CDH3 cluster. The task runner of the CDH3 client library installs the
 * factories before it calls {@link #run()} and clears them afterwards; the task reaches the
 * cluster only through them.
 */
public abstract class CDH3ClientTask implements Runnable {
  private static volatile CDH3ObjectFactory factory;
  private static volatile CdhHbaseObjectFactory hbaseFactory;

  public static void setFactory(CDH3ObjectFactory f) {
    factory = f;
  }

  public static void unsetFactory() {
    factory = null;
  }

  public static void setHbaseFactory(CdhHbaseObjectFactory f) {
    hbaseFactory = f;
  }

  public static void unsetHbaseFactory() {
    hbaseFactory = null;
  }

  /**
   * The installed factory; fails when the task runs outside its task runner.
   */
  protected static CDH3ObjectFactory getFactory() {
    Preconditions.checkState(factory != null, "No CDH3 object factory installed");
    return factory;
  }

  protected static CdhHbaseObjectFactory getHbaseFactory() {
    Preconditions.checkState(hbaseFactory != null, "No CDH3 HBase object factory installed");
    return hbaseFactory;
  }
}
