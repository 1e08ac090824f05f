/*
 * Exercises the transaction proxies that ManagerDaoBase.createProxy builds around DAO objects
 * whose methods carry @TxReadOnly, @TxCommit or @TxRollback. Small tester classes nest one
 * annotated call inside another, either through the instance helper newDao or through the static
 * Commit, ReadOnly and Rollback wrappers. The tests fix which nestings run and which throw
 * IllegalStateException. Other testers override the retry limits to show that an
 * OptimisticLockException is retried within both an attempt count and a time budget, while a
 * NullPointerException comes out unchanged. After every wrapped run, ManagerDaoBase.currentTxType
 * must read null.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;

import javax.persistence.EntityManagerFactory;
import javax.persistence.OptimisticLockException;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ManagerDaoBaseTest {

  /**
   * A single entity manager factory, created when the class loads and handed to every proxy the
   * helpers build.
   */
  private static EntityManagerFactory em = BaseTest.createEntityManagerFactoryWithProperties();

  // Task that does nothing.
  private static final Runnable NO_OP = new Runnable() {
    @Override
    public void run() {}
  };

  /**
   * The three annotated entry points every tester implements; newDao returns proxies typed to this
   * interface, so calls pass through the transaction handling instead of reaching the object
   * directly.
   */
  private interface DaoTestInterface  {

    void readOnlyMethod();

    void commitMethod();

    void rollbackMethod();
  }

  /**
   * Empty bodies make this the nested target in most testers, so that only the caller's
   * transaction type is under test.
   */
  private class NoOp extends ManagerDaoBase implements DaoTestInterface {

    NoOp() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() { }

    @Override @TxCommit
    public void commitMethod() { }

    @Override @TxRollback
    public void rollbackMethod() { }

  }

  /**
   * Opens a commit call inside a read-only one; callCommitFromReadonly expects
   * IllegalStateException.
   */
  private class CallCommitFromReadonly extends ManagerDaoBase implements DaoTestInterface {

    CallCommitFromReadonly() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() {
      newDao(new NoOp()).commitMethod();
    }

    @Override @TxCommit
    public void commitMethod() { }

    @Override @TxRollback
    public void rollbackMethod() { }

  }

  /**
   * Read-only nested inside commit, which callReadonlyFromCommit expects to succeed.
   */
  private class CallReadonlyFromCommit extends ManagerDaoBase implements DaoTestInterface {

    CallReadonlyFromCommit() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() { }

    @Override @TxCommit
    public void commitMethod() {
      newDao(new NoOp()).readOnlyMethod();
    }

    @Override @TxRollback
    public void rollbackMethod() { }

  }

  /**
   * Read-only inside read-only, expected to succeed.
   */
  private class CallReadonlyFromReadonly extends ManagerDaoBase implements DaoTestInterface {

    CallReadonlyFromReadonly() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() {
      newDao(new NoOp()).readOnlyMethod();
    }

    @Override @TxCommit
    public void commitMethod() { }

    @Override @TxRollback
    public void rollbackMethod() { }

  }

  /**
   * Commit inside commit, expected to succeed.
   */
  private class CallCommitFromCommit extends ManagerDaoBase implements DaoTestInterface {

    CallCommitFromCommit() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() { }

    @Override @TxCommit
    public void commitMethod() {
      newDao(new NoOp()).commitMethod();
    }

    @Override @TxRollback
    public void rollbackMethod() { }

  }

  /**
   * A {@link DaoTestInterface} implementation whose readOnlyMethod always throws.
   *
   * The first commitMethod attempt calls that throwing readOnlyMethod on a new DAO; a retried
   * attempt calls a no-op readOnlyMethod instead, unless the retryFail flag is set, in which
   * case every attempt fails.
   */
  private class CallReadonlyFromCommitTestRetry
      extends ManagerDaoBase
      implements DaoTestInterface {

    /**
     * Cleared during the first attempt, so a retried attempt on this object takes the no-op
     * branch.
     */
    boolean firstReadInvocation = true;
    boolean retryFail = false;

    CallReadonlyFromCommitTestRetry() {
      this(false);
    }

    CallReadonlyFromCommitTestRetry(boolean retryFail) {
      super(ScmDAOFactory.getSingleton());
      this.retryFail = retryFail;
    }

    @Override @TxReadOnly
    public void readOnlyMethod() {
      throw new OptimisticLockException();
    }

    @Override @TxCommit
    public void commitMethod() {
      if (firstReadInvocation || retryFail) {
        // First attempt, or any attempt with retryFail set: the nested call throws
        firstReadInvocation = false;
        // The nested instance always throws from readOnlyMethod; retryTestsReadOnlyFromCommit
        // passes only if that OptimisticLockException reaches this commit attempt and the attempt
        // is then retried.
        newDao(new CallReadonlyFromCommitTestRetry()).readOnlyMethod();
      } else {
        // Retried attempt: the nested call succeeds
        newDao(new NoOp()).readOnlyMethod();
      }
    }

    /**
     * One retry: the first attempt fails and the second must succeed, unless retryFail is set, in
     * which case retryAttemptsFail2 expects the exception to escape.
     */
    int getMaxRetryAttempts() {
      return 1;
    }

    @Override @TxRollback
    public void rollbackMethod() { }
  }

  /**
   * A {@link DaoTestInterface} implementation that throws on the first invocation and succeeds
   * when retried.
   *
   * If the retryFail flag is set, then the retried invocation also fails.
   */
  private class CallReadonlyFromReadonlyTestRetry
      extends ManagerDaoBase
      implements DaoTestInterface {

    CallReadonlyFromReadonlyTestRetry() {
      this(false);
    }

    /**
     * Field initializers below run before this body, even though they are declared later, so the
     * retryFail value assigned here is kept.
     */
    CallReadonlyFromReadonlyTestRetry(boolean retryFail) {
      super(ScmDAOFactory.getSingleton());
      this.retryFail = retryFail;
    }

    boolean firstInvocation = true;
    boolean retryFail = false;

    @Override @TxReadOnly
    public void readOnlyMethod() {
      // The first call throws to trigger the single retry; with retryFail every call throws and
      // retryAttemptsFail1 sees the exception.
      if (firstInvocation || retryFail) {
        firstInvocation = false;
        throw new OptimisticLockException();
      } else {
        newDao(new NoOp()).readOnlyMethod();
        return;
      }
    }

    @Override @TxCommit
    public void commitMethod() { }

    int getMaxRetryAttempts() {
      return 1;
    }

    @Override @TxRollback
    public void rollbackMethod() { }
  }

  /**
   * A {@link DaoTestInterface} implementation that fails the first time; every attempt sleeps
   * longer than the maximum retry time, so the failure is not retried.
   */
  private class RetrySleepTester extends ManagerDaoBase implements DaoTestInterface {
    private int numAttempts = 0;

    protected RetrySleepTester() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() { }

    @Override @TxCommit
    public void commitMethod() {
      // sleep for more time than the max retry time
      try {
        // Each attempt takes at least 100 ms against a 10 ms retry budget.
        Thread.sleep(getMaxRetryTimeMs() * 10);
      } catch (InterruptedException ex) {
      }

      // Only attempt zero throws, so any retry would succeed; retryTimeFail sees the exception
      // only if the spent time, not the 30-attempt limit, stops the retry.
      if (numAttempts++ == 0) {
        throw new OptimisticLockException();
      }
    }

    long getMaxRetryTimeMs() {
      return 10L;
    }

    int getMaxRetryAttempts() {
      return 30;
    }

    @Override @TxRollback
    public void rollbackMethod() { }
  }

  /**
   * A {@link DaoTestInterface} implementation that fails with an exception.
   */
  private class RetryExceptionTester extends ManagerDaoBase implements DaoTestInterface {

    protected RetryExceptionTester() {
      super(ScmDAOFactory.getSingleton());
    }

    @Override @TxReadOnly
    public void readOnlyMethod() { }

    @Override @TxCommit
    public void commitMethod() {
      // Thrown on every attempt; retryExceptionFail requires it to come out as a
      // NullPointerException, not wrapped or replaced.
      throw new NullPointerException();
    }

    int getMaxRetryAttempts() {
      return 1;
    }

    @Override @TxRollback
    public void rollbackMethod() { }
  }

  /**
   * A {@link DaoTestInterface} implementation that fails the first time and succeeds a second
   * time, depending on the value of {@code numRetries}
   */
  private class DisableRetryTester extends ManagerDaoBase implements DaoTestInterface {
    /**
     * Returned as the retry limit: 1 lets the second attempt succeed, while 0 lets the first
     * OptimisticLockException propagate, as retryDisabled checks.
     */
    private final int numRetries;
    int numAttempts = 0;

    protected DisableRetryTester(int numRetries) {
      super(ScmDAOFactory.getSingleton());
      this.numRetries = numRetries;
    }

    @Override @TxReadOnly
    public void readOnlyMethod() { }

    @Override @TxCommit
    public void commitMethod() {
      if (numAttempts++ == 0) {
        throw new OptimisticLockException();
      }
    }

    int getMaxRetryAttempts() {
      return numRetries;
    }

    @Override @TxRollback
    public void rollbackMethod() { }
  }

  /**
   * Its run opens a commit call around del; of returns the proxy, so wrappers nest as
   * Commit.of(ReadOnly.of(...)). The class is static because the static op builds it.
   */
  private static class Commit extends ManagerDaoBase implements Runnable {
    private final Runnable del;

    static Runnable of(Runnable del) {
      return op(new Commit(del));
    }

    public Commit(Runnable del) {
      super(ScmDAOFactory.getSingleton());
      this.del = del;
    }

    @Override @TxCommit
    public void run() {
      del.run();
    }
  }

  /**
   * Same wrapper shape as Commit, with a read-only transaction.
   */
  private static class ReadOnly extends ManagerDaoBase implements Runnable {
    private final Runnable del;

    static Runnable of(Runnable del) {
      return op(new ReadOnly(del));
    }

    public ReadOnly(Runnable del) {
      super(ScmDAOFactory.getSingleton());
      this.del = del;
    }

    @Override @TxReadOnly
    public void run() {
      del.run();
    }
  }

  /**
   * Same wrapper shape as Commit, with a rollback transaction.
   */
  private static class Rollback extends ManagerDaoBase implements Runnable {
    private final Runnable del;

    static Runnable of(Runnable del) {
      return op(new Rollback(del));
    }

    public Rollback(Runnable del) {
      super(ScmDAOFactory.getSingleton());
      this.del = del;
    }

    @Override @TxRollback
    public void run() {
      del.run();
    }
  }

  /**
   * Instance helper for the inner tester classes, which reach it from their own methods to build
   * nested proxies.
   */
  DaoTestInterface newDao(ManagerDaoBase daoBase) {
    return newDao2(daoBase, DaoTestInterface.class);
  }

  static <T extends ManagerDaoBase> Runnable op(T daoBase) {
    return newDao2(daoBase, Runnable.class);
  }

  /**
   * Each call makes a new ServiceDataProvider mock that supplies the shared factory plus mocked
   * OperationsManager and ServiceHandlerRegistry, then lets createProxy wrap daoBase. The cast to
   * R is unchecked, so interfaceCls only fixes the static type and must be an interface daoBase
   * implements.
   */
  static <T extends ManagerDaoBase, R> R newDao2(T daoBase, Class<R> interfaceCls) {
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getEntityManagerFactory()).thenReturn(em);
    OperationsManager om = Mockito.mock(OperationsManager.class);
    Mockito.when(sdp.getOperationsManager()).thenReturn(om);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    R r = (R) daoBase.createProxy(sdp);
    return r;
  }

  /**
   * Commit nested inside read-only is rejected.
   */
  @Test(expected=IllegalStateException.class)
  public void callCommitFromReadonly() {
    newDao(new CallCommitFromReadonly()).readOnlyMethod();
  }

  @Test
  public void callReadonlyFromCommit() {
    newDao(new CallReadonlyFromCommit()).commitMethod();
  }

  @Test
  public void callReadonlyFromReadonly() {
    newDao(new CallReadonlyFromReadonly()).readOnlyMethod();
  }

  @Test
  public void callCommitFromCommit() {
    newDao(new CallCommitFromCommit()).commitMethod();
  }

  @Test
  public void retryReadOnlyFromReadOnly() {
    // Passes only because the first OptimisticLockException is retried once.
    newDao(new CallReadonlyFromReadonlyTestRetry()).readOnlyMethod();
  }

  @Test
  public void retryTestsReadOnlyFromCommit() {
    newDao(new CallReadonlyFromCommitTestRetry()).commitMethod();
  }

  @Test(expected=OptimisticLockException.class)
  public void retryAttemptsFail1() {
    newDao(new CallReadonlyFromReadonlyTestRetry(true)).readOnlyMethod();
  }

  @Test(expected=OptimisticLockException.class)
  public void retryAttemptsFail2() {
    newDao(new CallReadonlyFromCommitTestRetry(true)).commitMethod();
  }

  @Test(expected=OptimisticLockException.class)
  public void retryTimeFail() {
    newDao(new RetrySleepTester()).commitMethod();
  }

  @Test(expected=NullPointerException.class)
  public void retryExceptionFail() {
    newDao(new RetryExceptionTester()).commitMethod();
  }

  @Test
  public void retryDisabled() {

    // Ensure that "normal" tests succeed (so that failure
    // indicates the retry portion is happening)
    newDao(new DisableRetryTester(1)).commitMethod();

    try {
      newDao(new DisableRetryTester(0)).commitMethod();
      Assert.fail();
    } catch (OptimisticLockException ex) {
      //expected
    }
  }

  /**
   * Any transaction type may run inside rollback; call also checks that the type marker is cleared
   * afterward.
   */
  @Test
  public void callRollbackFromRollback() {
    call(Rollback.of(Rollback.of(NO_OP)));
  }

  @Test
  public void callReadOnlyFromRollback() {
    call(Rollback.of(ReadOnly.of(NO_OP)));
  }

  @Test
  public void callCommitFromRollback() {
    call(Rollback.of(Commit.of(NO_OP)));
  }

  @Test
  public void seqCommitReadOnly() {
    // origin run starts at Commit and supports nesting
    callFromTx(false, Commit.of(ReadOnly.of(NO_OP)));
  }

  @Test
  public void seqReadOnlyReadOnly() {
    callFromTx(true, ReadOnly.of(ReadOnly.of(NO_OP)));
  }

  @Test
  public void seqCommitCommit() {
    callFromTx(false, Commit.of(Commit.of(NO_OP)));
  }

  @Test
  public void seqCommitCommitCommit() {
    callFromTx(false, Commit.of(Commit.of(Commit.of(NO_OP))));
  }

  /**
   * Commit below a read-only layer is accepted when a commit sits above it, unlike
   * seqReadOnlyCommit, where read-only is the outermost layer.
   */
  @Test
  public void seqCommitReadOnlyCommit() {
    callFromTx(false, Commit.of(ReadOnly.of(Commit.of(NO_OP))));
  }

  @Test
  public void seqCommitReadOnlyCommitReadOnly() {
    callFromTx(false, Commit.of(ReadOnly.of(Commit.of(ReadOnly.of(NO_OP)))));
  }

  /**
   * Rollback cannot be nested inside commit or read-only, with or without an outer transaction.
   */
  @Test(expected=IllegalStateException.class)
  public void callRollbackFromCommit() {
    call(Commit.of(Rollback.of(NO_OP)));
  }

  @Test(expected=IllegalStateException.class)
  public void callRollbackFromReadOnly() {
    call(ReadOnly.of(Rollback.of(NO_OP)));
  }

  @Test(expected=IllegalStateException.class)
  public void seqCommitRollback() {
    callFromTx(false, Commit.of(Rollback.of(NO_OP)));
  }

  @Test(expected=IllegalStateException.class)
  public void seqCommitCommitRollback() {
    callFromTx(false, Commit.of(Commit.of(Rollback.of(NO_OP))));
  }

  @Test(expected=IllegalStateException.class)
  public void seqReadOnlyCommit() {
    callFromTx(true, ReadOnly.of(Commit.of(NO_OP)));
  }

  @Test(expected=IllegalStateException.class)
  public void seqReadOnlyRollback() {
    callFromTx(true, ReadOnly.of(Rollback.of(NO_OP)));
  }

  /**
   * Opens a CmfEntityManager transaction on the shared factory before any proxy runs, read-only or
   * normal, so the wrapper chain starts inside an outer transaction. The finally checks that the
   * proxies cleared currentTxType while that transaction is still open, then closes the manager.
   */
  private void callFromTx(boolean readOnly, Runnable task) {
    CmfEntityManager cmfEM = null;
    try {
      cmfEM = new CmfEntityManager(em);
      if (readOnly) {
        cmfEM.beginForRollbackAndReadonly();
      } else {
        cmfEM.begin();
      }
      task.run();
    } finally {
      Assert.assertNull(ManagerDaoBase.currentTxType.get());
      if (cmfEM != null) {
        cmfEM.close();
      }
    }
  }

  /**
   * Runs a wrapper chain with no outer transaction; the finally asserts that currentTxType is null
   * even when the task throws, as in the IllegalStateException tests.
   */
  private void call(Runnable task) {
    try {
      task.run();
    } finally {
      Assert.assertNull(ManagerDaoBase.currentTxType.get());
    }
  }
}
