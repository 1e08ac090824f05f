/*
 * Runs a Callable, a Runnable or a CdhExecutor.Work as a named user. doWork asks the current
 * CdhContext's Hadoop factory for either a proxy user or a remote user, then runs the task inside
 * that user's doAs. The lifecycle hooks reach the task only when it is a Work.
 */
package com.wellerix.cmf.cdhclient.util;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.base.Preconditions;

import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

/**
 * A wrapper to run a task as another user, either as a proxy user or
 * as a remote user.
 *
 */
public class ImpersonatingTaskWrapper<T> implements CdhExecutor.Work<T> {
  /**
   * Exactly one of the three task fields is non-null, set by whichever constructor was used.
   */
  private final Callable<T> callable;
  private final Runnable runnable;
  private final CdhExecutor.Work<T> work;
  private final String userToImpersonate;
  private final boolean createProxyUser;
  /**
   * Only the Work constructor can set this; the other two constructors fix it to false.
   */
  private final boolean useRealUserToImpersonate;

  public ImpersonatingTaskWrapper(Callable<T> callable, String userToImpersonate, boolean createProxyUser) {
    Preconditions.checkNotNull(callable);
    Preconditions.checkNotNull(userToImpersonate);

    this.callable = callable;
    this.runnable = null;
    this.work = null;
    this.userToImpersonate = userToImpersonate;
    this.createProxyUser = createProxyUser;
    this.useRealUserToImpersonate = false;
  }

  public ImpersonatingTaskWrapper(Runnable runnable, String userToImpersonate, boolean createProxyUser) {
    Preconditions.checkNotNull(runnable);
    Preconditions.checkNotNull(userToImpersonate);

    this.callable = null;
    this.work = null;
    this.runnable = runnable;
    this.userToImpersonate = userToImpersonate;
    this.createProxyUser = createProxyUser;
    this.useRealUserToImpersonate = false;
  }

  public ImpersonatingTaskWrapper(CdhExecutor.Work<T> work, String userToImpersonate, boolean createProxyUser,
    boolean useRealUserToImpersonate) {
    Preconditions.checkNotNull(work);
    Preconditions.checkNotNull(userToImpersonate);

    this.callable = null;
    this.work = work;
    this.runnable = null;
    this.userToImpersonate = userToImpersonate;
    this.createProxyUser = createProxyUser;
    this.useRealUserToImpersonate = useRealUserToImpersonate;
  }

  /**
   * Checks work, then callable, then runnable; a Runnable yields null as its result.
   */
  private T runTask() throws Exception {
    if (work != null) {
      return work.doWork();
    } else if (callable != null) {
      return callable.call();
    } else {
      runnable.run();
      return null;
    }
  }

  @Override
  public T doWork() throws Exception {
    UserGroupInformation ugi;

    // The proxy user is backed by the factory's real user when useRealUserToImpersonate is set,
    // otherwise by its current user.
    if (createProxyUser) {
      CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
      UserGroupInformation realUser = useRealUserToImpersonate ? factory.getRealUser() : factory.getCurrentUser();
      ugi = CdhContext.getCurrentContext().getHadoopFactory().createProxyUser(userToImpersonate, realUser);
    } else {
      ugi = CdhContext.getCurrentContext().getHadoopFactory().createRemoteUser(userToImpersonate);
    }
    // If the factory returns no UGI, the task runs directly under the caller's own identity.
    return (ugi != null)?
      ugi.doAs(new PrivilegedExceptionAction<T>() {
          @Override
          public T run() throws Exception {
            return runTask();
          }
        }) : runTask();
  }

  @Override
  public void preWork() {
    // Hooks are forwarded only to a wrapped Work; Callable and Runnable tasks get no hook calls.
    if (null != work) work.preWork();
  }

  @Override
  public void postWork() {
    if (null != work) work.postWork();

  }

  @Override
  public void reloginFailureNotification(Throwable throwable) {
    if (null != work) work.reloginFailureNotification(throwable);
  }
}
