/*
 * Checks how the runner in CmfEmBaseTest sets up each test. Mocks are set up every time, getEm()
 * gives a manager only under @CmfEm, and readOnly decides whether that manager is rollback-only.
 */
package com.wellerix.server.cmf;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mock;

public class CmfEmTest extends CmfEmBaseTest {

  @Mock
  private Object mock;

  @Test
  public void testNoEm() {
    // Without @CmfEm the runner evaluates the test directly and never sets em.
    Assert.assertNull(getEm());
    Assert.assertNotNull(mock);
  }

  @Test
  @CmfEm
  public void testRwEm() {
    Assert.assertNotNull(mock);
    Assert.assertNotNull(getEm());
    // A read-write manager is opened with begin(), so it is not marked rollback-only.
    Assert.assertFalse(getEm().getRollbackOnly());
  }

  @Test
  @CmfEm(readOnly = true)
  public void testRoEm() {
    Assert.assertNotNull(mock);
    Assert.assertNotNull(getEm());
    // readOnly opens the manager through beginForRollbackAndReadonly, which marks it
    // rollback-only.
    Assert.assertTrue(getEm().getRollbackOnly());
  }
}
