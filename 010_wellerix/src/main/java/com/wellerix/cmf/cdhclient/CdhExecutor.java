package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.CDHThreadFactory;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a command (<code>Runnable</code> or <code>Callable</code>) in a separate thread,
 * for use in environments that bundle multiple versions of CDH in the same class path. The
 * executor threads use the class loader for the configured CDH version.
 */
public class CdhExecutor {

  /**
   * Describes a task that needs to be run in an environment that potentially has a
   * different hadoop version loaded in the same VM.
   *
   * @param <T> The type returned by the work.
   */
  public static interface Work<T> {

    /**
     * Called before the task is run, in the context of the executor thread.
     */
    void preWork();

    /**
     * Does the actual work of the task.
     */
    T doWork() throws Exception;

    /**
     * Called after the task, regardless of whether there was an error, in the context the
     * executor thread.
     */
    void postWork();

    /**
     * Notification from the framework that re-login failed; give the handler an
     * opportunity to fail gracefully.
     * @param t The Throwable encountered during relogin attempt
     */
    void reloginFailureNotification(Throwable t);
  }

  private final boolean isSecure;
  private final CdhVersion cdhVersion;
  private final CDHUrlClassLoader loader;
  private final ExecutorService executor;

  CdhExecutor(CdhVersion cdhVersion, CDHUrlClassLoader loader, boolean isSecure, int maxThreadCount) {
    this(cdhVersion, loader, isSecure, Executors.newFixedThreadPool(
        maxThreadCount, new CDHThreadFactory(loader, "CDHExecutor")));
  }

  @VisibleForTesting
  CdhExecutor(CdhVersion cdhVersion, CDHUrlClassLoader loader,
      boolean isSecure, ExecutorService executor) {
    this.isSecure = isSecure;
    this.cdhVersion = cdhVersion;
    this.loader = loader;
    this.executor = executor;
  }

  public CdhVersion getCdhVersion() {
    return cdhVersion;
  }

  /**
   * Submits a task to be run in a separate thread.
   *
   * @return A future representing the task's execution.
   */
  public Future<?> runTask(Runnable task) throws IOException {
    return runTask(new RunnableWrapper(task));
  }

  /**
   * Submits a task to be run in a separate thread.
   *
   * @return A future representing the task's execution.
   */
  public <T> Future<T> runTask(Callable<T> task) throws IOException {
    return runTask(new CallableWrapper<T>(task));
  }

  /**
   * Submits a task to be run in a separate thread.
   *
   * @return A future representing the task's execution.
   */
  public <T> Future<T> runTask(Work<T> work) throws IOException {
    // The security wrapper is applied per task, so each secure task re-checks the login before
    // running.
    Work<T> wrappedWork = isSecure ? new SecurityWrapper<T>(work) : work;
    return this.executor.submit(new Callable<T>() {
      @Override
      public T call() throws Exception {
        // preWork runs outside the try, so if it throws, postWork is not called for that task.
        wrappedWork.preWork();
        try {
          return wrappedWork.doWork();
        } finally {
          // postWork runs even when doWork throws; the exception still propagates through the
          // returned future.
          wrappedWork.postWork();
        }
      }
    });
  }

  /**
   * Disposes of the executor. If the executor has been disposed, this is a no-op.
   */
  public void dispose() {
    dispose(false);
  }

  /**
   * Disposes of the executor. If the executor has been disposed, this is a no-op.
   *
   * @param now If true and the task executor has not been shut down, will attempt to
   *          cancel any running tasks and shut down immediately.
   */
  public void dispose(boolean now) {
    // The shutdown check makes repeat calls no-ops, so the loader reference taken at creation is
    // released exactly once.
    if (!executor.isShutdown()) {
      if (now) {
        executor.shutdownNow();
      } else {
        executor.shutdown();

      }
      // Releases this executor's hold on the shared class loader; the loader may be disposed once
      // all holders and the cache let go.
      loader.unref();
    }
  }

  // Submits the task as is, without the security wrapper.
  Future<?> runTaskDirect(Runnable task) throws IOException {
    // Used for setup work that must run on the loader's threads before any login exists, so
    // wrapping it would try to relogin too early.
    return executor.submit(task);
  }

  @VisibleForTesting
  CDHUrlClassLoader getCdhClassLoader() {
    return loader;
  }

  private static class SecurityWrapper<T> implements Work<T> {

    private final Work<T> task;

    SecurityWrapper(Work<T> task) {
      this.task = task;
    }

    @Override
    public T doWork() throws Exception {
      // Runs on an executor thread, so the current context resolves to this executor's CDH loader.
      CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
      UserGroupInformation currentUser = factory.getCurrentUser();
      CdhExecutorFactory.LOG.debug("Running task {} as user {}", task.getClass().getName(), currentUser.getUserName());
      try {
        // Relogin happens before every task; a failure is reported to the task first and then
        // rethrown to the caller's future.
        SecurityUtil.reloginFromKeytab();
      } catch (Exception ex) {
        task.reloginFailureNotification(ex);
        throw ex;
      }
      PrivilegedExceptionAction<T> action = new PrivilegedExceptionAction<T>() {
        @Override
        public T run() throws Exception {
          return task.doWork();
        }
      };

      // The work runs under the login user's identity, not the identity of the thread that
      // submitted it.
      return currentUser.doAs(action);
    }

    @Override
    public void preWork() {
      task.preWork();
    }

    @Override
    public void postWork() {
      task.postWork();
    }

    @Override
    public void reloginFailureNotification(Throwable t) {
      task.reloginFailureNotification(t);
    }
  }

  /**
   * Adapts a Runnable to a Callable so it takes the same path, including the security wrapper,
   * with a null result.
   */
  private static class RunnableWrapper implements Callable<Void> {
    private final Runnable task;

    public RunnableWrapper(Runnable task) {
      this.task = task;
    }

    @Override
    public Void call() {
      task.run();
      return null;
    }
  }

  /**
   * Plain Callables have no lifecycle hooks, so all callbacks are empty.
   */
  private static class CallableWrapper<T> implements Work<T> {
    private final Callable<T> task;

    public CallableWrapper(Callable<T> task) {
      this.task = task;
    }

    @Override
    public T doWork() throws Exception {
      return task.call();
    }

    @Override
    public void preWork() {
      // Nothing.
    }

    @Override
    public void postWork() {
      // Nothing.
    }

    @Override
    public void reloginFailureNotification(Throwable t) {
      // Nothing
    }
  }

}
