/*
 * Supplies MockCdhExecutor instances that all share one single-thread executor service, so tasks
 * from every executor this factory returns run in submission order on the same thread. The parent
 * is built with an empty version-path map, and both createExecutor overloads ignore configuration,
 * principal, keytab and pool size.
 */
package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.Configuration;

public class MockCdhExecutorFactory extends CdhExecutorFactory {

  /**
   * Shared by every executor created here; MockCdhExecutor.dispose does nothing, so only shutdown
   * ends this thread.
   */
  private final ExecutorService service = Executors.newSingleThreadExecutor();

  public MockCdhExecutorFactory() {
    super(ImmutableMap.<CdhVersion, String>of(), null, null);
  }

  @Override
  public CdhExecutor createExecutor(CdhVersion cdhVersion, Configuration config,
      String principal, String keytab, int threadPoolSize) {
    return new MockCdhExecutor(cdhVersion, service);
  }

  @Override
  public CdhExecutor createExecutor(CdhVersion cdhVersion, Configuration config,
      String principal, byte[] keytab, int threadPoolSize) {
    return new MockCdhExecutor(cdhVersion, service);
  }

  public void shutdown() {
    service.shutdownNow();
  }

  private static class MockCdhExecutor extends CdhExecutor {
    @SuppressWarnings("rawtypes")
    MockCdhExecutor(CdhVersion version, ExecutorService service) {
      // The class loader gets null inputs and the fixed key "mock", so every mock executor reports
      // that same loader key.
      super(version, new CDHUrlClassLoader(null, null, "mock"), false, service);
    }

    public void dispose(boolean now) {
    }
  }

}
