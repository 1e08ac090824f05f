/*
 * Tests that the license event auditor writes an audit record only when the license hard-expires.
 * Mockito builds the auditor from the mocked feature manager, entity manager factory and
 * operations manager. A reduced duration and a plain expiry must leave both the operations manager
 * and the entity manager untouched. A hard expiry must persist one DbAudit of type LICENSE whose
 * message names the FREE license type.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.spring.components.PrototypeFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class LicenseEventAuditorTest {
  @Mock
  private FeatureManager featureManager;

  @Mock
  private PrototypeFactory<CmfEntityManager> emFactory;

  @Mock
  private OperationsManager om;

  @Mock
  private CmfEntityManager em;

  @Mock
  private DbUser loggedInUser;

  @InjectMocks
  private LicenseEventAuditor auditor;

  @Before
  public void before() {
    // This stub matches only when it is called with this exact em instance, so the factory stub
    // below must hand out that same mock.
    when(om.getLoggedInUser(em)).thenReturn(loggedInUser);
    doReturn(em).when(emFactory).create(CmfEntityManager.class);
  }

  @Test
  public void testDurationReduced() {
    auditor.licenseDurationReduced(1);
    verifyZeroInteractions(om);
    verifyZeroInteractions(em);
  }

  @Test
  public void testExpired() {
    auditor.licenseExpired();
    verifyZeroInteractions(om);
    verifyZeroInteractions(em);
  }

  @Test
  public void testHardExpired() {
    auditor.licenseHardExpired();
    // The captor holds the DbAudit the auditor built, so its type and message can be checked after
    // the single persistAudit call is verified.
    ArgumentCaptor<DbAudit> audit = ArgumentCaptor.forClass(DbAudit.class);
    verify(em).persistAudit(audit.capture());
    assertEquals(Enums.AuditType.LICENSE.name(), audit.getValue().getAuditType());
    assertTrue(audit.getValue().getMessage().contains(Enums.LicenseType.FREE.name()));
  }
}
