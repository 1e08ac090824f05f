/*
 * Holds one CDH version with its Hadoop and HBase object factories, fixed at construction by a
 * subclass and exposed only through getters. getCurrentContext finds the context for the calling
 * thread: a test context, once set, takes priority; otherwise the thread's context class loader
 * must be a CDHUrlClassLoader, which supplies the context.
 */
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.annotations.VisibleForTesting;

/**
 * Base class for CDH version-specific object factories.
 *
 */
public abstract class CdhContext {

  /**
   * Static and shared by every thread, so once set it overrides the class-loader lookup everywhere
   * until reset to null.
   */
  private static CdhContext testContext;

  /**
   * Returns the current context. This can only be called from code running in a CdhExecutor,
   * unless a test context has been set.
   */
  public static CdhContext getCurrentContext() {
    if (testContext != null) {
      return testContext;
    }

    // A thread whose context class loader is null or of any other type fails the instanceof check
    // and gets IllegalStateException.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader instanceof CDHUrlClassLoader) {
      return ((CDHUrlClassLoader)loader).getContext();
    } else {
      throw new IllegalStateException("Current thread not running in a CDH client context.");
    }
  }

  @VisibleForTesting
  static void setTestContext(CdhContext ctx) {
    testContext = ctx;
  }

  public static CdhContext getTestContext() {
    return testContext;
  }

  private final CdhVersion contextVersion;
  private final CdhHadoopObjectFactory hadoopFactory;
  private final CdhHbaseObjectFactory hbaseFactory;

  protected CdhContext(CdhVersion contextVersion, CdhHadoopObjectFactory hadoopFactory, CdhHbaseObjectFactory hbaseFactory) {
    this.contextVersion = contextVersion;
    this.hadoopFactory = hadoopFactory;
    this.hbaseFactory = hbaseFactory;
  }

  public CdhVersion getVersion() {
    return contextVersion;
  }

  public CdhHadoopObjectFactory getHadoopFactory() {
    return hadoopFactory;
  }

  public CdhHbaseObjectFactory getHbaseFactory() {
    return hbaseFactory;
  }

}
