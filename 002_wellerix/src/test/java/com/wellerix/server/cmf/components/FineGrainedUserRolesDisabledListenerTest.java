/*
 * Checks that calling disabled() on FineGrainedUserRolesDisabledListener leads to exactly one
 * downgradeUsers call on the CmfEntityManager mock. The listener is built by @InjectMocks from the
 * mocked feature manager, operations manager, entity manager factory and entity manager.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.spring.components.PrototypeFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class FineGrainedUserRolesDisabledListenerTest {
  @Mock
  private FeatureManager fm;
  @Mock
  private OperationsManager om;
  @Mock
  private PrototypeFactory<CmfEntityManager> emFact;
  @Mock
  private CmfEntityManager em;

  @InjectMocks
  private FineGrainedUserRolesDisabledListener listener;

  @Before
  public void before() {
    // The prototype factory is stubbed to return the same em mock on which the downgrade call is
    // verified.
    Mockito.when(emFact.create(CmfEntityManager.class)).thenReturn(em);
  }

  @Test
  public void testListener() {
    test();
  }

  private void test() {
    listener.disabled();
    Mockito.verify(em, Mockito.times(1)).downgradeUsers();
  }
}
