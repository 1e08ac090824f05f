/*
 * Runs a task after installing fresh CDH3U4x object and HBase factories as static state on
 * CDH3U4xClientTask, then clears both. The constructor checks that this class was loaded by a
 * CDHUrlClassLoader. run checks that the current thread's context loader is one.
 */
package com.wellerix.cmf.cdh3u4xclient;

import com.wellerix.cmf.cdhclient.cdh3u4x.CDH3U4xClientTask;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.base.Preconditions;

/**
 * Runs a CDH3U4xClientTask with the CDH3U4x factories for the given
 * context installed.
 */
public class CDH3U4xTaskRunner implements Runnable {
  private final CDH3U4xClientTask cdh3u4xTask;
  private final String contextKey;
  
  public CDH3U4xTaskRunner(CDH3U4xClientTask cdh3u4xTask, String contextKey) {
    Preconditions.checkNotNull(cdh3u4xTask);
    Preconditions.checkArgument(null != contextKey && !contextKey.isEmpty(), "Context key cannot be null or empty");
    Preconditions.checkState(this.getClass().getClassLoader() instanceof CDHUrlClassLoader);
    
    this.cdh3u4xTask = cdh3u4xTask;
    this.contextKey = contextKey; 
  }
  
  @Override
  public void run() {
    Preconditions.checkState(Thread.currentThread().getContextClassLoader() instanceof CDHUrlClassLoader);
    // A new factory is built on every run, so the context's resources are registered again each
    // time.
    CDH3U4xClientTask.setFactory(new CDH3U4xObjectFactoryImpl(contextKey));
    CDH3U4xClientTask.setHbaseFactory(new CDH3U4xHbaseObjectFactoryImpl());
    cdh3u4xTask.run();
    CDH3U4xClientTask.unsetFactory();
    CDH3U4xClientTask.unsetHbaseFactory();
  }
}
