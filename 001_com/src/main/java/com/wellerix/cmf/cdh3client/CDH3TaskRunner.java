package com.wellerix.cmf.cdh3client;

import com.wellerix.cmf.cdhclient.cdh3.CDH3ClientTask;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.base.Preconditions;

/**
 * Runs a CDH3 task with both static factories installed, and then clears them.
 */
public class CDH3TaskRunner implements Runnable {
  private final CDH3ClientTask cdh3Task;
  private final String contextKey;
  
  public CDH3TaskRunner(CDH3ClientTask cdh3Task, String contextKey) {
    Preconditions.checkNotNull(cdh3Task);
    // contextKey selects the configuration resources that CDH3ObjectFactoryImpl registers, so an
    // empty key is rejected.
    Preconditions.checkArgument(null != contextKey && !contextKey.isEmpty(), "Context key cannot be null or empty");

    // Sanity check that we're ready to be loaded into a CDHUrlClassLoader
    Preconditions.checkState(getClass().getClassLoader() instanceof CDHUrlClassLoader);
    
    this.cdh3Task = cdh3Task;
    this.contextKey = contextKey;
  }
  
  @Override
  public void run() {
    // Check that we're in the classloader we need to be, no sense continuing if we're not
    Preconditions.checkState(Thread.currentThread().getContextClassLoader() instanceof CDHUrlClassLoader);
    
    // Set the factory and the hbase factory
    CDH3ClientTask.setFactory(new com.wellerix.cmf.cdh3client.CDH3ObjectFactoryImpl(contextKey));
    // Factories are created here, on the running thread, so their construction happens under the
    // CDHUrlClassLoader check.
    CDH3ClientTask.setHbaseFactory(new com.wellerix.cmf.cdh3client.CDH3HbaseObjectFactoryImpl());
    
    // Run the task
    cdh3Task.run();
    
    // Unset the factories
    CDH3ClientTask.unsetFactory();
    // Not in a finally block: if the task throws, both factories stay set.
    CDH3ClientTask.unsetHbaseFactory();
  }
}
