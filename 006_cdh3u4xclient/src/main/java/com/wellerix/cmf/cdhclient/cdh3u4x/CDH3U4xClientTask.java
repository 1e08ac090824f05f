package com.wellerix.cmf.cdhclient.cdh3u4x;

import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.google.common.base.Preconditions;

/**
 * A unit of work against a CDH3u4x cluster. The task runner of the CDH3u4x client library installs the
 * factories before it calls {@link #run()} and clears them afterwards; the task reaches the
 * cluster only through them.
 */
public abstract class CDH3U4xClientTask implements Runnable {
  private static volatile CDH3U4xObjectFactory factory;
  private static volatile CdhHbaseObjectFactory hbaseFactory;

  public static void setFactory(CDH3U4xObjectFactory f) {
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
  protected static CDH3U4xObjectFactory getFactory() {
    Preconditions.checkState(factory != null, "No CDH3u4x object factory installed");
    return factory;
  }

  protected static CdhHbaseObjectFactory getHbaseFactory() {
    Preconditions.checkState(hbaseFactory != null, "No CDH3u4x HBase object factory installed");
    return hbaseFactory;
  }
}
