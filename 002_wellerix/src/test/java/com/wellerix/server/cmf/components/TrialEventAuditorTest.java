/*
 * Tests that the trial auditor persists one license audit when a trial begins and one when it
 * expires. Mockito supplies the operations manager, entity manager factory and entity manager, so
 * the audit passed to persistAudit can be captured and inspected: its message must name TRIAL for
 * a trial that begins and FREE for one that expires.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.spring.components.PrototypeFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TrialEventAuditorTest {
  @Mock private TrialManager trialMgr;
  @Mock private PrototypeFactory<CmfEntityManager> emFactory;
  @Mock private OperationsManager om;
  @Mock private DbUser loggedInUser;
  @Mock private CmfEntityManager em;
  @InjectMocks private TrialEventAuditor auditor;

  @Before
  public void before() {
    // Stubbed only for this exact em instance, so the lookup returns loggedInUser only if the
    // auditor passes the entity manager that the factory handed out.
    when(om.getLoggedInUser(em)).thenReturn(loggedInUser);
    // Makes every factory call return the same mocked em, so the audit written through it can be
    // verified on em in checkAudit.
    doReturn(em).when(emFactory).create(CmfEntityManager.class);
  }

  @Test
  public void testBegan() throws Exception {
    auditor.began();
    checkAudit(Enums.LicenseType.TRIAL);
  }

  @Test
  public void testExpired() throws Exception {
    auditor.expired();
    checkAudit(Enums.LicenseType.FREE);
  }

  private void checkAudit(Enums.LicenseType licenseType) {

    ArgumentCaptor<DbAudit> audit = ArgumentCaptor.forClass(DbAudit.class);
    // verify with no count fails unless persistAudit was called exactly once; the captor keeps the
    // audit that was passed.
    verify(em).persistAudit(audit.capture());

    assertEquals(Enums.AuditType.LICENSE.name(), audit.getValue().getAuditType());
    // Only checks that the message contains the enum name, such as "TRIAL", not the message's
    // exact wording.
    assertTrue(audit.getValue().getMessage().contains(licenseType.name()));
  }
}
