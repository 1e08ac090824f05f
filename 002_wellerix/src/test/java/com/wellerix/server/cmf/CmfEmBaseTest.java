package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.CmfEntityManager;

import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

/**
 * Base class for tests that use an entity manager
 */
@RunWith(CmfEmBaseTest.TestRunner.class)
public abstract class CmfEmBaseTest extends BaseTest {
  private CmfEntityManager em;

  // Get the entity manager for testing. This will be null unless the test was
  // annotated for using an entity manager.
  protected CmfEntityManager getEm() {
    return em;
  }


  public static class TestRunner extends BlockJUnit4ClassRunner {
    public TestRunner(Class<?> testClass) throws InitializationError {
      super(testClass);
    }

    /**
     * Every test method is wrapped, whether or not it has the CmfEm annotation. The annotation is
     * null when it is absent.
     */
    @Override
    protected Statement methodInvoker(FrameworkMethod method, Object test) {
      CmfEm emcfg = method.getAnnotation(CmfEm.class);
      CmfEmBaseTest baseTest = (CmfEmBaseTest) test;
      Statement s = super.methodInvoker(method, test);
      return new WrappedStatement(baseTest, emcfg, s);
    }
  }

  private static class WrappedStatement extends Statement {
    private final CmfEmBaseTest test;
    private final CmfEm emcfg;
    private final Statement statement;

    WrappedStatement(CmfEmBaseTest test, CmfEm emcfg, Statement s) {
      this.test = test;
      this.emcfg = emcfg;
      this.statement = s;
    }

    @Override
    public void evaluate() throws Throwable {
      try {
        // Mocks are set up on each run, even when there is no entity manager. Mockito usage is
        // then checked in the finally block, whatever the outcome.
        MockitoAnnotations.initMocks(test);
        if (emcfg != null) {
          runWithCmfEm();
        } else {
          statement.evaluate();
        }
      } finally {
        Mockito.validateMockitoUsage();
      }
    }

    // Running the test within a CmfEntityManager. If the test is intended to
    // mutate the database then it is run on a rolledback transaction.
    private void runWithCmfEm() throws Throwable {
      // This uses the shared entity manager factory, emf, from the base setup.
      CmfEntityManager em = new CmfEntityManager(emf);

      try {
        if (emcfg.readOnly()) {
          em.beginForRollbackAndReadonly();
        } else {
          em.begin();
        }
        // The entity manager is set on the test instance only while the test body runs, and it is
        // cleared in the finally block. So getEm() is null outside an annotated test.
        test.em = em;
        statement.evaluate();
      } finally {
        // A read-write transaction is always rolled back, so no test writes last. A read-only
        // transaction was opened for rollback already, so it is only closed.
        if (!emcfg.readOnly()) {
          em.rollback();
        }
        em.close();;
        test.em = null;
      }
    }
  }
}
